package base.game3;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** UI helper drawing cached PNG assets from /mg/hd/.
 *
 * If an asset is missing, drawing calls do nothing.
 */
final class MgUI {
    /**
     * Maps a name to its Image, or to "" for an asset that failed to load, so a missing file is
     * not reloaded on every draw.
     */
    private static final Hashtable cache = new Hashtable();

    private MgUI() {}

    /** Loaded & cached Image, or null if the asset is missing. */
    static Image img(String n) {
        Object o = cache.get(n);
        if (o == null) {
            Image im = GameCanvas.loadImage("/mg/hd/" + n + ".png");
            cache.put(n, im == null ? "" : im);
            return im;
        }
        // The "" marker is not an Image, so a known-missing asset returns null.
        return (o instanceof Image) ? (Image) o : null;
    }

    static int w(String n) { Image im = img(n); return im == null ? 0 : im.getWidth(); }
    static int h(String n) { Image im = img(n); return im == null ? 0 : im.getHeight(); }

    /** Draw at natural size, anchored top-left. */
    static void draw(mGraphics g, String n, int x, int y) {
        Image im = img(n); if (im != null) g.drawImage(im, x, y, 0);
    }

    /** Draw at natural size, centered at (cx,cy). */
    static void drawC(mGraphics g, String n, int cx, int cy) {
        Image im = img(n); if (im != null) g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /** Stretch to exactly (w,h). */
    static void scaled(mGraphics g, String n, int x, int y, int w, int h) {
        Image im = img(n); if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    static void scaledC(mGraphics g, String n, int cx, int cy, int w, int h) {
        // Odd sizes lose the truncated half-pixel, so the image sits one pixel left or up of exact
        // center.
        scaled(g, n, cx - w / 2, cy - h / 2, w, h);
    }

    /** 9-slice: c px corners kept, edges/center stretched to (w,h) at (x,y). */
    static void nine(mGraphics g, String n, int x, int y, int w, int h, int c) {
        Image im = img(n); if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // The target corner is clamped to half the box so opposite corners never overlap. With
        // w=30, h=12, c=9, c becomes 6. The source corner is clamped to half the image separately.
        c = Math.min(c, Math.min(w / 2, h / 2));
        int cs = Math.min(c, Math.min(iw / 2, ih / 2));
        // The source middle strip and target middle span may be zero; part then skips those
        // pieces.
        int sw = iw - 2 * cs, sh = ih - 2 * cs;
        int mw = w - 2 * c, mh = h - 2 * c;
        // corners
        part(g, im,  0,        0,        cs, cs, x,           y,           c, c);
        part(g, im,  iw - cs,  0,        cs, cs, x + w - c,   y,           c, c);
        part(g, im,  0,        ih - cs,  cs, cs, x,           y + h - c,   c, c);
        part(g, im,  iw - cs,  ih - cs,  cs, cs, x + w - c,   y + h - c,   c, c);
        // edges + center (stretched)
        part(g, im,  cs, 0,        sw, cs, x + c,   y,         mw, c);
        part(g, im,  cs, ih - cs,  sw, cs, x + c,   y + h - c, mw, c);
        part(g, im,  0,  cs,       cs, sh, x,       y + c,     c,  mh);
        part(g, im,  iw - cs, cs,  cs, sh, x + w - c, y + c,   c,  mh);
        part(g, im,  cs, cs,       sw, sh, x + c,   y + c,     mw, mh);
    }

    private static void part(mGraphics g, Image im, int sx, int sy, int sw, int sh,
                             int dx, int dy, int dw, int dh) {
        // Skips empty regions, e.g. the middle column when w is exactly 2*c.
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) return;
        g.drawRegionScaled(im, sx, sy, sw, sh, 0, dx, dy, 0, dw, dh);
    }

    /** mFont-style text with 1-px dark shadow for legibility. */
    static void text(mGraphics g, mFont f, String s, int x, int y, int align) {
        // The three regular tahoma_7 colours get the regular black shadow; any other font gets the
        // bold black shadow.
        mFont sh = (f == mFont.tahoma_7_white || f == mFont.tahoma_7_yellow || f == mFont.tahoma_7_green)
                 ? mFont.tahoma_7_black : mFont.tahoma_7b_black;
        sh.drawString(g, s, x + 1, y + 1, align);
        f.drawString(g, s, x, y, align);
    }

    /** Convenience: a gray/colored pill button + centered label. */
    static void button(mGraphics g, String color, String label, int x, int y, int w, int h, boolean on) {
        // When off, the button always uses btn_gray and ignores color.
        nine(g, on ? color : "btn_gray", x, y, w, h, 9);
        // The label is centered on x + w/2, with its top 6 px above (h-2)/2.
        text(g, on ? mFont.tahoma_7b_white : mFont.tahoma_7_white, label,
            x + w / 2, y + (h - 2) / 2 - 6, 2);
    }

    /** Rounded pill shape (9-slice with 7 px corners). */
    static void pill(mGraphics g, String n, int x, int y, int w, int h) {
        nine(g, n, x, y, w, h, 7);
    }

    /** Measure text width. */
    static int textW(mFont f, String s) { return f.getWidth(s); }
}
