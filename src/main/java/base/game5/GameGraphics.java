/*
 * Abstract base for a screen that draws onto a MIDP Graphics and must handle key and pointer
 * press, drag and release events.
 */
package base.game5;

import javax.microedition.lcdui.Graphics;

public abstract class GameGraphics {
    /**
     * Does nothing unless a subclass overrides it.
     */
    public void update() {
    }

    protected abstract void paint(Graphics g);

    protected abstract void keyPressed(int code);

    protected abstract void keyReleased(int code);

    protected abstract void pointerPressed(int x, int y);

    protected abstract void pointerDragged(int x, int y);

    protected abstract void pointerReleased(int x, int y);
}
