package base.game3;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * In-game UI helpers. Images come from /ig/ and are loaded lazily once; when an
 * image is missing the helpers draw nothing (or a flat fallback) and the
 * boolean ones return false.
 *
 * (x,y) is the top-left unless noted. three() = horizontal scaled 3-slice;
 * nine() = 9-slice with corners clamped to the target size.
 */
public final class UiGame {

    // shared tones
    public static final int CREAM  = 0xF6ECD0;
    public static final int GOLD   = 0xF2D48A;
    public static final int NAVY   = 0x1E2438;
    public static final int SKY    = 0xBED2EB;
    public static final int CYAN   = 0x8EE3F0;
    public static final int MUTED  = 0x96AAC8;

    private static final Hashtable imgs = new Hashtable();
    private static final Object NONE = new Object();

    public static Image img(String name) {
        Object o = imgs.get(name);
        if (o == null) {
            Image im = GameCanvas.loadImage("/ig/" + name + ".png");
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return o == NONE ? null : (Image) o;
    }

    /** true when the frame image is present */
    public static boolean ready() { return img("frame") != null; }

    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /** horizontal 3-slice (scaled slices of the source art) */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        // Unlike Ui26.three(), an empty target size draws nothing.
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /** 9-slice, corners clamped to half the target size */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Clamped corners keep the edges from crossing; e.g. c 14 and w 20 gives cx 10 and no
        // middle column.
        int cx = Math.min(c, w / 2), cy = Math.min(c, h / 2);
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + cx, x + w - cx}, dw = {cx, w - 2 * cx, cx};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + cy, y + h - cy}, dh = {cy, h - 2 * cy, cy};
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            if (dw[i] <= 0 || dh[j] <= 0) continue;
            g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
        }
    }

    // ---- surfaces ----------------------------------------------------------

    /**
     * The shared window: shadow slice -> fill.png cover-scaled into the rect
     * (centre crop, no distortion) -> frame border drawn 4 px outside the rect
     * -> optional crest on the top border.
     */
    public static void window(mGraphics g, int x, int y, int w, int h, boolean crest) {
        // drop shadow under the window
        nine(g, "shadow", x - 7, y - 5, w + 14, h + 14, 10);
        // cover-fit fill.png into the rect (centre-crop, never distort)
        Image fill = img("fill");
        // The aspect ratios are compared by cross-multiplying; e.g. a 200x100 fill in a 100x100
        // rect gives sw 100, cropped 50 px from the left.
        if (fill != null) {
            int fw = fill.getWidth(), fh = fill.getHeight();
            int sw = fw, sh = fh;             // largest centred subrect matching w:h
            // max(1, ...) keeps the source region from having no width for very thin targets.
            if (w * fh < h * fw) { sw = Math.max(1, (fh * w) / h); }
            else                 { sh = Math.max(1, (fw * h) / w); }
            g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0,
                               x, y, 0, w, h);
        } else {
            // no fill image: flat Paint.COLORBACKGROUND instead
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
        }
        // frame border, drawn on top of the fill
        nine(g, "frame", x - 4, y - 4, w + 8, h + 8, 14);
        // crest stamp centred on the TOP border
        if (crest && w >= 110) draw(g, "crest", x + w / 2 - 32, y - 13);
    }

    /** full-screen backdrop: fill.png cover-scaled, else a flat dark fill */
    public static void backdrop(mGraphics g) {
        Image fill = img("fill");
        int w = GameCanvas.w, h = GameCanvas.h;
        // Fallback colour matches nothing in the palette; the image path returns from this point
        // on.
        if (fill == null) { g.setColor(0x0C1426); g.fillRect(0, 0, w, h); return; }
        int fw = fill.getWidth(), fh = fill.getHeight();
        int sw = fw, sh = fh;
        if (w * fh < h * fw) sw = Math.max(1, (fh * w) / h);
        else                 sh = Math.max(1, (fw * h) / w);
        g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0,
                           0, 0, 0, w, h);
    }

    /** two-tone 1px hairline: dark outer, light inner */
    public static void hairline(mGraphics g, int x, int y, int w, int h) {
        // The dark rectangle is one pixel larger all round, leaving a dark outline outside the
        // light line.
        g.setColor(0x070C18); g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0xB89A5E); g.drawRect(x, y, w - 1, h - 1);
    }

    // ---- surfaces & fills --------------------------------------------------

    /** 9-slice card surface */
    public static void card(mGraphics g, int x, int y, int w, int h) {
        nine(g, "card", x, y, w, h, 9);
    }

    /** bordered field / content well */
    public static void well(mGraphics g, int x, int y, int w, int h) {
        // flat fill when the well image is missing
        if (img("well") == null) { g.setColor(Paint.COLORBACKGROUND); g.fillRect(x, y, w, h); return; }
        nine(g, "well", x, y, w, h, 6);
    }

    /** empty item-grid slot */
    public static void slot(mGraphics g, int x, int y, int w, int h) {
        Image im = img("cell");
        // Same as well(): the fallback fills with the colour already set.
        if (im == null) { g.fillRect(x, y, w, h); return; }   // flat fallback when missing
        g.drawImage(im, x, y, w, h);
    }

    /** section ribbon banner, centred on cx. Returns the width it placed (for
     *  callers stacking several). */
    public static int ribbon(mGraphics g, String title, int cx, int y) {
        float size = 9.5f;
        int tw = Ui26.textW(title, size);
        // At least 80 wide, with 22 px of padding each side of the text; e.g. 20 px of text still
        // gives 80.
        int w = Math.max(80, tw + 44);
        three(g, "ribbon", cx - w / 2, y, w, 22, 16);
        Ui26.text(g, title, cx, y + 11, NAVY, size, 2, false);
        return w;
    }

    /** header tab; 'on' = selected */
    public static void tab(mGraphics g, String label, int x, int y, int w, int h, boolean on) {
        three(g, on ? "tab_on" : "tab", x, y, w, h, Math.min(11, h / 2));
        float size = Ui26.fit(label, w - 10, new float[]{8.5f, 7.5f, 6.5f});
        // Unselected labels are shadowed and selected ones are not.
        Ui26.text(g, label, x + w / 2, y + h / 2, on ? NAVY : CREAM, size, 2, !on);
    }

    /** text button. 'focus' shows the focused art; label centred inside. */
    public static void pill(mGraphics g, String label, int x, int y, int w, int h, boolean focus) {
        three(g, focus ? "pill_f" : "pill", x, y, w, h, Math.min(11, h / 2));
        if (label != null && label.length() > 0) {
            float size = Ui26.fit(label, w - 14, new float[]{9f, 8f, 7f});
            Ui26.text(g, label, x + w / 2, y + h / 2,
                        focus ? GOLD : CREAM, size, 2, true);
        }
    }

    // ---- text passthrough (so callers need only UiGame) --------------------

    /** single-line text with shadow; align 2 centres on x */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align) {
        Ui26.text(g, s, x, cy, color, size, align, true);
    }

    // ---- HUD bars & character face -----------------------------------------

    /** HUD bar: track image ({name}_t) underneath with the fill ({name}) cropped
     *  to `cur/max` of the width. Draws no fill when the image is missing. */
    public static void bar(mGraphics g, String name, int x, int y, int w, int h, long cur, long max) {
        draw(g, name + "_t", x, y, w, h);                  // empty track plate
        Image im = img(name);
        if (im == null || max <= 0) return;
        // Multiply before dividing to keep precision; e.g. cur 30, max 120, w 80 gives fw 20, and
        // a source 160 wide is cropped to 40.
        long fw = (cur * w) / max;
        // Overfull values clamp to the full width, and a zero or negative cur draws no fill.
        if (fw > w) fw = w;
        if (fw <= 0) return;
        // crop the source proportionally, then scale to the fill width
        int sw = (int) Math.max(1, (im.getWidth() * fw) / w);
        g.drawRegionScaled(im, 0, 0, sw, im.getHeight(), 0, x, y, 0, (int) fw, h);
    }

    /** head part drawn scaled inside a circular clip centred on (ccx, ccy).
     *  Only image ids above 4 that SmallImage.isValid accepts are drawn.
     *  Returns false when nothing was drawn. */
    public static boolean face(mGraphics g, Part head, int ccx, int ccy, float r, int s) {
        if (head == null || head.pi == null || head.pi.length == 0) return false;
        int f = (GameCanvas.gameTick % 16) < 8 ? 0 : 1;   // two-frame stand bob
        int[] ci = Char.CharInfo[f][0];
        if (ci[0] >= head.pi.length || head.pi[ci[0]] == null) return false;
        PartImage pi = head.pi[ci[0]];
        if (pi.id > 4 && SmallImage.isValid(pi.id)) {
            int[] sz = SmallImage.sizeOf(pi.id);
            if (sz == null) return false;
            int x = ccx - (sz[0] * s) / 2, y = ccy - (sz[1] * s) / 2 + 2;  // face sits low in the cell
            // The clip is cleared right after the draw so it does not carry into later drawing.
            g.setCircleClip(ccx, ccy, r);
            SmallImage.drawScaled(g, pi.id, x, y, 0, 0, sz[0] * s, sz[1] * s);
            g.clearCircleClip();
            return true;
        }
        return false;
    }

    /**
     * Class mark: "cls1".."cls9" picked by the first keyword found in the
     * lower-cased class name, else the generic "emblem".
     */
    private static final String[] CLASS_KEYS =
        {"kiếm", "tiêu", "kunai", "cung", "đao", "quạt", "côn", "độc", "nhẫn"};
    public static void classEmblem(mGraphics g, Char c, int ccx, int ccy, int size) {
        int n = 0;
        String p = c != null && c.nClass != null && c.nClass.name != null
                ? c.nClass.name.toLowerCase() : null;
        // Keys are tried in array order and the first match wins, so a name holding two keywords
        // takes the earlier one; the index plus one gives the cls number.
        if (p != null) for (int i = 0; i < CLASS_KEYS.length; i++)
            if (p.indexOf(CLASS_KEYS[i]) >= 0) { n = i + 1; break; }
        Ui26.draw(g, n > 0 ? "cls" + n : "emblem",
                    ccx - size / 2, ccy - size / 2, size, size);
    }

    /** draws bundled art in place of a few small-image ids; false when not handled */
    public static boolean small(mGraphics g, int id, int x, int y, int anchor) {
        String name;
        switch (id) {
            case 154: {
                // item cell, centred on (x, y) at the current cell size
                Image im = img("cell");
                if (im == null) return false;
                // Case 154 ignores the anchor and is always drawn centred and scaled; the other
                // ids are drawn at their own size with the caller's anchor.
                int cs = GameScr.cellSize() - 2;
                g.drawImage(im, x - cs / 2, y - cs / 2, cs, cs);
                return true;
            }
            case 941: name = "tail"; break;
            case 942: name = "sel"; break;
            case 989: name = "deco"; break;
            default: return false;
        }
        Image im = img(name);
        if (im == null) return false;
        g.drawImage(im, x, y, anchor);
        return true;
    }

}
