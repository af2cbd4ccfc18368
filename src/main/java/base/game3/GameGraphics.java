package base.game3;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply offset, size, position, input type, mode and painting; update is an empty
 * hook.
 */
public abstract class GameGraphics {
    public void update() {

    }

    protected abstract void setOffset(int x, int y);

    protected abstract void setSize(int width, int height);

    protected abstract void setPosition(int x, int y);

    protected abstract void setIputType(int type);

    protected abstract void paint(Graphics g);

    protected abstract void setMode(int mode);
}
