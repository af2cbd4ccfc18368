package base.game4;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses implement the abstract hooks. update does nothing unless overridden.
 */
public abstract class GameGraphics {
  protected abstract void gameAA(Graphics g);

  protected abstract void setIputType(int type);

  protected abstract void gameAD(int value);

  protected abstract void gameAA(int first, int second);

  protected abstract void gameAB(int first, int second);

  protected abstract void gameAC(int first, int second);

  public void update() {}
}
