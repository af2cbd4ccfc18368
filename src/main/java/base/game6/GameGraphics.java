/*
 * Base for a screen that paints to a MIDP Graphics and receives key codes and pointer presses,
 * drags and releases.
 */
package base.game6;

import javax.microedition.lcdui.Graphics;

public abstract class GameGraphics {
    protected abstract void paint(Graphics g);
    /**
     * Does nothing by default, so a subclass overrides it only when it needs per-frame logic.
     */
    public void update() {
    }
    protected abstract void keyPressed(int code);
    protected abstract void keyReleased(int code);
    protected abstract void pointerPressed(int x, int y);
    protected abstract void pointerDragged(int x, int y);
    protected abstract void pointerReleased(int x, int y);
}
