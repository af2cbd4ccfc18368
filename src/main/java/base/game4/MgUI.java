/*
 * Loads minigame images by name from /mg/hd/ on first use and keeps them in a shared cache, then
 * draws them plainly, centred, scaled or as stretchable nine-slice frames. Buttons and pills are
 * nine-slice frames drawn through the same path, and text is drawn twice, first one pixel
 * down-right as a black shadow. A missing image turns every drawing call into a no-op and makes
 * every size query return 0.
 */
package base.game4;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Tiện ích vẽ UI cho minigame, dùng ảnh /mg/hd. */
final class MgUI {
    /**
     * Maps each name to its Image, or to a non-Image marker when loading returned null, so a
     * missing file is looked up only once.
     */
    private static final Hashtable cache = new Hashtable();

    private MgUI() {
    }

    static Image img(String name) {
        Object cached = cache.get(name);
        if (cached == null) {
            Image image = GameCanvas.loadImage("/mg/hd/" + name + ".png");
            cache.put(name, image == null ? "" : image);
            return image;
        }
        // A cached marker reads as null.
        return cached instanceof Image ? (Image) cached : null;
    }

    static int w(String name) {
        Image image = img(name);
        return image == null ? 0 : image.getWidth();
    }

    static int h(String name) {
        Image image = img(name);
        return image == null ? 0 : image.getHeight();
    }

    static void draw(mGraphics g, String name, int x, int y) {
        Image image = img(name);
        if (image != null) g.drawImage(image, x, y, 0);
    }

    static void drawC(mGraphics g, String name, int cx, int cy) {
        Image image = img(name);
        // The top-left corner is the centre minus half the size; for example, a 40x20 image at
        // (100,50) starts at (80,40).
        if (image != null) g.drawImage(image, cx - image.getWidth() / 2, cy - image.getHeight() / 2, 0);
    }

    static void scaled(mGraphics g, String name, int x, int y, int w, int h) {
        Image image = img(name);
        // A target size of zero or less draws nothing.
        if (image == null || w <= 0 || h <= 0) return;
        g.drawImage(image, x, y, w, h);
    }

    static void scaledC(mGraphics g, String name, int cx, int cy, int w, int h) {
        scaled(g, name, cx - w / 2, cy - h / 2, w, h);
    }

    static void nine(mGraphics g, String name, int x, int y, int w, int h, int corner) {
        Image image = img(name);
        if (image == null) return;
        int iw = image.getWidth();
        int ih = image.getHeight();
        // Giới hạn góc theo vùng đích và theo ảnh nguồn để các vùng giữa không bị âm.
        corner = Math.min(corner, Math.min(w / 2, h / 2));
        // sc, the source corner size, is also capped at half the image, so a small image scales
        // its corners up to corner.
        int sc = Math.min(corner, Math.min(iw / 2, ih / 2));
        int mw = iw - sc * 2;
        int mh = ih - sc * 2;
        // For example, w=30, h=12 and corner 9 on a 20x20 image give corner 6, sc 6, mw 8, mh 8,
        // dw 18 and dh 0, so part skips the middle row of slices.
        int dw = w - corner * 2;
        int dh = h - corner * 2;

        // Four corners unscaled in size, then the top and bottom edges stretched across, the left
        // and right edges stretched down, and the centre stretched both ways.
        part(g, image, 0, 0, sc, sc, x, y, corner, corner);
        part(g, image, iw - sc, 0, sc, sc, x + w - corner, y, corner, corner);
        part(g, image, 0, ih - sc, sc, sc, x, y + h - corner, corner, corner);
        part(g, image, iw - sc, ih - sc, sc, sc, x + w - corner, y + h - corner, corner, corner);
        part(g, image, sc, 0, mw, sc, x + corner, y, dw, corner);
        part(g, image, sc, ih - sc, mw, sc, x + corner, y + h - corner, dw, corner);
        part(g, image, 0, sc, sc, mh, x, y + corner, corner, dh);
        part(g, image, iw - sc, sc, sc, mh, x + w - corner, y + corner, corner, dh);
        part(g, image, sc, sc, mw, mh, x + corner, y + corner, dw, dh);
    }

    private static void part(mGraphics g, Image image, int sx, int sy, int sw, int sh,
                             int dx, int dy, int dw, int dh) {
        // Skips any slice whose source or target is empty, as happens when the frame is no larger
        // than two corners.
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) return;
        g.drawRegionScaled(image, sx, sy, sw, sh, 0, dx, dy, 0, dw, dh);
    }

    static void text(mGraphics g, mFont font, String text, int x, int y, int anchor) {
        // The three plain light fonts get a plain black shadow, and every other font gets the bold
        // black one.
        boolean light = font == mFont.tahoma_7_white || font == mFont.tahoma_7_yellow || font == mFont.tahoma_7_green;
        mFont shadow = light ? mFont.tahoma_7_black : mFont.tahoma_7b_black;
        shadow.drawString(g, text, x + 1, y + 1, anchor);
        font.drawString(g, text, x, y, anchor);
    }

    static void button(mGraphics g, String themed, String label, int x, int y, int w, int h, boolean selected) {
        // An unselected button always uses btn_gray instead of the themed image.
        nine(g, selected ? themed : "btn_gray", x, y, w, h, 9);
        mFont font = selected ? mFont.tahoma_7b_white : mFont.tahoma_7_white;
        // The label's y is (h-2)/2 - 6 below the top, for example 8 when h=30.
        text(g, font, label, x + w / 2, y + (h - 2) / 2 - 6, 2);
    }

    static void pill(mGraphics g, String name, int x, int y, int w, int h) {
        nine(g, name, x, y, w, h, 7);
    }

    static int textW(mFont font, String text) {
        return font.getWidth(text);
    }
}
