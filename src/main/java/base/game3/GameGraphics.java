package base.game3;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the pointer and key hooks and painting; update is an empty hook.
 */
public abstract class GameGraphics {
    public void update() {

    }

    protected abstract void pointerPressed(int x, int y);

    protected abstract void pointerDragged(int x, int y);

    protected abstract void pointerReleased(int x, int y);

    protected abstract void keyPressed(int code);

    protected abstract void paint(Graphics g);

    protected abstract void keyReleased(int code);
}
