package base.game5;

import javax.microedition.lcdui.Graphics;

public abstract class GameGraphics {
    /**
     * This per-frame hook does nothing by default, so subclasses override it only when needed.
     */
    public void update() {
    }

    protected abstract void gameAA(Graphics g);

    protected abstract void setIputType(int type);

    protected abstract void gameAD(int value);

    protected abstract void gameAA(int x, int y);

    protected abstract void gameAB(int x, int y);

    protected abstract void gameAC(int x, int y);
}
