package base.game6;

import javax.microedition.lcdui.Graphics;

/**
 * Base for Graphics-painted screens. update does nothing unless overridden.
 */
public abstract class GameGraphics {
    protected abstract void paint(Graphics g);
    public void update() {
    }
    protected abstract void setIputType(int iputType);
    protected abstract void gameAD(int y);
    protected abstract void gameAA(int x, int y);
    protected abstract void gameAB(int x, int y);
    protected abstract void gameAC(int x, int y);
}
