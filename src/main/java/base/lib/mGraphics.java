package base.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bọc Graphics cho các hàm vẽ của game; màu dùng chung với gameAA. */
public class mGraphics {
    public Graphics gameAA;

    public mGraphics(Graphics g) {
        gameAA = g;
    }

    /** drawImage(img, x, y, anchor). */
    public void gameAA(Image img, int x, int y, int anchor) {
        if (img != null) gameAA.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor, img.getWidth(), img.getHeight());
    }

    /** Cả ảnh co giãn thành w x h, góc trái trên tại (x,y). */
    public void gameAA(Image img, int x, int y, int w, int h) {
        if (img != null) gameAA.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, 0, w, h);
    }

    /** drawRegion J2ME. */
    public void gameAA(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        gameAA.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor, sw, sh);
    }

    public void drawRegionScaled(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor, int w, int h) {
        gameAA.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor, w, h);
    }

    public void gameAA(int dx, int dy) {
        gameAA.translate(dx, dy);
    }

    public int gameAA() {
        return gameAA.getTranslateX();
    }

    public int gameAB() {
        return gameAA.getTranslateY();
    }

    public void gameAD(int x, int y, int w, int h) {
        gameAA.setClip(x, y, w, h);
    }

    public void gameAC(int x, int y, int w, int h) {
        gameAA.fillRect(x, y, w, h);
    }

    public void gameAB(int x, int y, int w, int h) {
        gameAA.drawRect(x, y, w, h);
    }

    public void gameAA(int rgb) {
        gameAA.setColor(rgb);
    }

    public void setCircleClip(int cx, int cy, float r) {
        gameAA.setCircleClip(cx, cy, r);
    }

    public void clearCircleClip() {
        gameAA.clearCircleClip();
    }
}
