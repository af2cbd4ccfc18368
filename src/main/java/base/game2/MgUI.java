/*
 * Draws UI graphics from PNG files under /mg/hd/. Images are looked up by bare name and kept in a
 * static cache, so each file is loaded only once. draw, drawC, scaled and nine paint an image as
 * it is, centred, stretched or nine-sliced. button and pill build on nine with fixed corner sizes,
 * and text draws a string over a one-pixel shadow. w and h give 0 for a missing image, and every
 * drawing call does nothing when the image is missing.
 */
package base.game2;

import base.lib.mFont;
import base.lib.mGraphics;

/**
 *  Cong cu giao dien dung Image .png (thu muc /mg/hd/): ve
 *  scale, 9-slice, nut, pill, chu co bong, canh giua. */
final class MgUI {

    private MgUI() {}

    /**
     * Maps each name to its Image, or to an empty string when loading failed, so a missing file is
     * not retried on every frame.
     */
    private static final java.util.Hashtable cache = new java.util.Hashtable();

    static javax.microedition.lcdui.Image img(String name) {
        Object o = cache.get(name);
        if (o == null) {
            javax.microedition.lcdui.Image im = GameCanvas.loadImage("/mg/hd/" + name + ".png");
            // Hashtable cannot hold null values, hence the empty-string marker for a failed load.
            cache.put(name, im == null ? "" : im);
            return im;
        }
        // A cached marker yields null, the same result the first failed load returned.
        return o instanceof javax.microedition.lcdui.Image ? (javax.microedition.lcdui.Image) o : null;
    }

    static int w(String name) {
        javax.microedition.lcdui.Image im = img(name);
        return im == null ? 0 : im.getWidth();
    }

    static int h(String name) {
        javax.microedition.lcdui.Image im = img(name);
        return im == null ? 0 : im.getHeight();
    }

    /** Ve Image tai goc (x,y). */
    static void draw(mGraphics g, String name, int x, int y) {
        javax.microedition.lcdui.Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** Ve Image canh giua tai (cx,cy). */
    static void drawC(mGraphics g, String name, int cx, int cy) {
        javax.microedition.lcdui.Image im = img(name);
        if (im != null) g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /** Ve Image scale ve kich thuoc sw x sh. */
    static void scaled(mGraphics g, String name, int x, int y, int sw, int sh) {
        javax.microedition.lcdui.Image im = img(name);
        // A zero or negative target size draws nothing.
        if (im != null && sw > 0 && sh > 0) g.drawImage(im, x, y, sw, sh);
    }

    static void scaledC(mGraphics g, String name, int cx, int cy, int sw, int sh) {
        scaled(g, name, cx - sw / 2, cy - sh / 2, sw, sh);
    }

    /**
     * 9-slice: 4 goc giu nguyen kich thuoc, 4 canh va giua keo theo.
     * {@code corner} = kich thuoc giu nguyen cua cac goc tren ban ve.
     */
    static void nine(mGraphics g, String name, int x, int y, int w, int h, int corner) {
        javax.microedition.lcdui.Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // The corner is clamped to half the target size, and sc to half the image size, so
        // opposite corners never overlap; a 30x30 image drawn at 100x40 with corner 9 keeps corner
        // 9 and sc 9, with 12-pixel source edges stretched to 82 wide and 22 tall.
        corner = Math.min(corner, Math.min(w / 2, h / 2));
        int sc = Math.min(corner, Math.min(iw / 2, ih / 2)); // patch lay tu anh goc
        int scw = iw - 2 * sc, sch = ih - 2 * sc;
        int dcw = w - 2 * corner, dch = h - 2 * corner;
        // 4 goc
        part(g, im, 0, 0, sc, sc, x, y, corner, corner);
        part(g, im, iw - sc, 0, sc, sc, x + w - corner, y, corner, corner);
        part(g, im, 0, ih - sc, sc, sc, x, y + h - corner, corner, corner);
        part(g, im, iw - sc, ih - sc, sc, sc, x + w - corner, y + h - corner, corner, corner);
        // 4 canh
        part(g, im, sc, 0, scw, sc, x + corner, y, dcw, corner);
        part(g, im, sc, ih - sc, scw, sc, x + corner, y + h - corner, dcw, corner);
        part(g, im, 0, sc, sc, sch, x, y + corner, corner, dch);
        part(g, im, iw - sc, sc, sc, sch, x + w - corner, y + corner, corner, dch);
        // giua
        part(g, im, sc, sc, scw, sch, x + corner, y + corner, dcw, dch);
    }

    private static void part(mGraphics g, javax.microedition.lcdui.Image im,
                             int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        // Empty regions are skipped; they occur when the target or the image is exactly twice the
        // corner size.
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) return;
        g.drawRegionScaled(im, sx, sy, sw, sh, 0, dx, dy, 0, dw, dh);
    }

    /** Chu co do bong nhe. */
    static void text(mGraphics g, mFont f, String s, int x, int y, int anchor) {
        // The regular white, yellow and green small fonts get a regular black shadow; any other
        // font gets the bold black one.
        mFont sh = f == mFont.tahoma_7_white || f == mFont.tahoma_7_yellow || f == mFont.tahoma_7_green
                ? mFont.tahoma_7_black : mFont.tahoma_7b_black;
        // The shadow is drawn first and offset one pixel down and right, so the main text stays on
        // top.
        sh.drawString(g, s, x + 1, y + 1, anchor);
        f.drawString(g, s, x, y, anchor);
    }

    /**
     * Nut bam: nine-slice {@code color} (hoac "btn_gray" khi on=false) + nhan CANH GIUA.
     */
    static void button(mGraphics g, String color, String label, int x, int y, int w, int h, boolean on) {
        // A disabled button ignores color, uses btn_gray and gets a regular-weight label instead
        // of bold.
        nine(g, on ? color : "btn_gray", x, y, w, h, 9);
        // The label x is the button's horizontal centre, and y sits 6 pixels above the middle of
        // h-2.
        text(g, on ? mFont.tahoma_7b_white : mFont.tahoma_7_white,
                label, x + w / 2, y + (h - 2) / 2 - 6, 2);
    }

    /** Pill tron ("tag/badge"): nine-slice voi corner=7. */
    static void pill(mGraphics g, String color, int x, int y, int w, int h) {
        nine(g, color, x, y, w, h, 7);
    }

    /** Chieu rong chu theo {@code f}. */
    static int textW(mFont f, String s) {
        return f.getWidth(s);
    }
}
