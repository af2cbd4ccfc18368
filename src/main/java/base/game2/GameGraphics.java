/*
 * Abstract contract: subclasses must implement painting plus key-code and pointer-coordinate
 * handlers, while update is an optional hook.
 */
package base.game2;

import javax.microedition.lcdui.Graphics;

public abstract class GameGraphics {
   protected abstract void paint(Graphics graphics);

   protected abstract void keyPressed(int code);

   protected abstract void keyReleased(int code);

   protected abstract void pointerPressed(int x, int y);

   protected abstract void pointerDragged(int x, int y);

   protected abstract void pointerReleased(int x, int y);

   /**
    * The empty body lets subclasses that need no update logic skip overriding it.
    */
   public void update() {
   }
}
