package base.game4;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses implement the abstract hooks. update does nothing unless overridden.
 */
public abstract class GameGraphics {
  protected abstract void paint(Graphics g);

  protected abstract void keyPressed(int type);

  protected abstract void keyReleased(int value);

  protected abstract void pointerPressed(int first, int second);

  protected abstract void pointerDragged(int first, int second);

  protected abstract void pointerReleased(int first, int second);

  public void update() {}
}
