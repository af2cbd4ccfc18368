package base.game1;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract drawing and input hooks; update does nothing unless a subclass overrides it.
 */
public abstract class GameGraphics {
   protected abstract void gameAA(Graphics graphics);

   protected abstract void setIputType(int inputType);

   protected abstract void gameAD(int value);

   protected abstract void gameAA(int x, int y);

   protected abstract void gameAB(int x, int y);

   protected abstract void gameAC(int x, int y);

   public void update() {
   }
}
