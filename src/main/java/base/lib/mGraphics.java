/*
 * Thin wrapper over the lcdui-style Graphics in which every method forwards to graphics. The image
 * helpers all call its drawRegion form that takes an explicit destination size. Unscaled variants
 * pass the source size as the destination size.
 */
package base.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bọc Graphics cho các hàm vẽ của game; màu dùng chung với graphics. */
public class mGraphics {
    public Graphics graphics;

    public mGraphics(Graphics g) {
        graphics = g;
    }

    /** drawImage(img, x, y, anchor). */
    public void drawImage(Image img, int x, int y, int anchor) {
        // Null images are skipped; the whole image is drawn with transform 0.
        if (img != null) graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor, img.getWidth(), img.getHeight());
    }

    /** Cả ảnh co giãn thành w x h, góc trái trên tại (x,y). */
    public void drawImage(Image img, int x, int y, int w, int h) {
        // Anchor 0 and transform 0 are passed, so the image is drawn unchanged apart from the
        // resize to w x h.
        if (img != null) graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, 0, w, h);
    }

    /** drawRegion J2ME. */
    public void drawRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        // The destination equals the source size, so there is no scaling. Unlike drawImage, there
        // is no null check here.
        graphics.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor, sw, sh);
    }

    public void drawRegionScaled(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor, int w, int h) {
        // Same as drawRegion, but the region is stretched to w x h.
        graphics.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor, w, h);
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public int getTranslateX() {
        return graphics.getTranslateX();
    }

    public int getTranslateY() {
        return graphics.getTranslateY();
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void setCircleClip(int cx, int cy, float r) {
        graphics.setCircleClip(cx, cy, r);
    }

    public void clearCircleClip() {
        graphics.clearCircleClip();
    }
}
