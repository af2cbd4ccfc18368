package base.game1;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * In-game UI skin drawn from PNG illustrations under /ig, a separate
 * set from Ui26's /ls. Widgets skip drawing, or fall back to a plain
 * fill, when their illustration is missing.
 */
public final class UiGame {
    /* ======================= Palette ======================= */
    public static final int CREAM  = 0xF6ECD0; // primary text
    public static final int GOLD   = 0xF2D48A; // selection
    public static final int NAVY   = 0x1E2438; // ribbon / tab text
    public static final int SKY    = 0xBED2EB;
    public static final int CYAN   = 0x8EE3F0;
    public static final int MUTED  = 0x96AAC8;

    /* ======================= Illustrations ======================= */
    private static final Hashtable imgs = new Hashtable();
    /**
     * Same not-found marker as Ui26, since Hashtable cannot hold null.
     */
    private static final Object NONE = new Object();

    /** Load-once illustration (null if the blob is missing). */
    public static Image img(String name) {
        Object o = imgs.get(name);
        if (o == null) {
            Image im = GameCanvas.loadImage("/ig/" + name + ".png");
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return o == NONE ? null : (Image) o;
    }

    /** Is the skin live? (the "frame" illustration loaded) */
    public static boolean ready() {
        // The "frame" image alone decides whether the whole skin counts as loaded.
        return img("frame") != null;
    }

    /* ======================= Primitives ======================= */

    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /** Horizontal 3-slice, caps of `cap` px, center stretched. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        // An empty or negative rect draws nothing.
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc) g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /**
     * Full 9-slice. Drawn corners shrink to half the rect when the rect is
     * smaller than two corners.
     */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Drawn corners are capped at half the rect. For example, c 14 and w 20 give cx 10 and a
        // zero-width middle, which is skipped. Source corners stay at c.
        int cx = Math.min(c, w / 2);
        int cy = Math.min(c, h / 2);
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + cx, x + w - cx}, dw = {cx, w - 2 * cx, cx};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + cy, y + h - cy}, dh = {cy, h - 2 * cy, cy};
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (dw[i] > 0 && dh[j] > 0)
                    g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
    }

    /* ======================= Frame windows ======================= */

    public static void window(mGraphics g, int x, int y, int w, int h, boolean crest) {
        // The shadow reaches 7px out at the sides, 5px above and 9px below.
        nine(g, "shadow", x - 7, y - 5, w + 14, h + 14, 10);
        Image fill = img("fill");
        if (fill != null) {
            // Center-crop: cut the source to the rect's aspect, then
            // scale it to cover the rect.
            int fw = fill.getWidth(), fh = fill.getHeight();
            int sw = fw, sh = fh;
            // For example, a 200x100 fill on a 100x100 rect gives 10000 < 20000, so sw is 100 and
            // the crop starts at x 50. max(1) keeps the source region non-empty.
            if (w * fh < h * fw) sw = Math.max(1, fh * w / h);
            else sh = Math.max(1, fw * h / w);
            g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, x, y, 0, w, h);
        } else {
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
        }
        // The frame sits 4px outside the window rect.
        nine(g, "frame", x - 4, y - 4, w + 8, h + 8, 14);
        // Crest only on windows at least 110px wide.
        if (crest && w >= 110) draw(g, "crest", x + w / 2 - 32, y - 13);
    }

    /**
     * Full-screen backdrop: the "fill" illustration center-cropped to the
     * screen, or a flat color when it is missing.
     */
    public static void backdrop(mGraphics g) {
        Image fill = img("fill");
        int w = GameCanvas.w, h = GameCanvas.h;
        if (fill == null) {
            g.setColor(0x0C1426);
            g.fillRect(0, 0, w, h);
            return;
        }
        int fw = fill.getWidth(), fh = fill.getHeight();
        int sw = fw, sh = fh;
        // Same center-crop as window(), sized to the whole screen.
        if (w * fh < h * fw) sw = Math.max(1, fh * w / h);
        else sh = Math.max(1, fw * h / w);
        g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, 0, 0, 0, w, h);
    }

    /**
     * Engraved two-tone outline: a dark outline offset up-left, then a
     * light one inside it.
     */
    public static void hairline(mGraphics g, int x, int y, int w, int h) {
        g.setColor(0x070C18);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0xB89A5E);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Panel for rows / inner plates. */
    public static void card(mGraphics g, int x, int y, int w, int h) {
        nine(g, "card", x, y, w, h, 9);
    }

    /** Sunken well; a plain fill when the illustration is missing. */
    public static void well(mGraphics g, int x, int y, int w, int h) {
        // The fallback fills with the window's flat background colour.
        if (img("well") == null) { g.setColor(Paint.COLORBACKGROUND); g.fillRect(x, y, w, h); return; }
        nine(g, "well", x, y, w, h, 6);
    }

    /** Slot cell scaled to the rect; a plain fill when the illustration is missing. */
    public static void slot(mGraphics g, int x, int y, int w, int h) {
        Image im = img("cell");
        // The fallback fills with whatever color the caller last set.
        if (im == null) { g.fillRect(x, y, w, h); return; }
        g.drawImage(im, x, y, w, h);
    }

    /* ======================= Ribbon / tabs / pills ======================= */

    /** Ribbon label centered on cx; returns the drawn width so callers can
     *  lay a line out around it. */
    public static int ribbon(mGraphics g, String title, int cx, int y) {
        float size = 9.5f;
        int tw = Ui26.textW(title, size);
        // At least 80 wide, with 22px of padding on each side of the text.
        int w = Math.max(80, tw + 44);
        three(g, "ribbon", cx - w / 2, y, w, 22, 16);
        Ui26.text(g, title, cx, y + 11, NAVY, size, 2, false);
        return w;
    }

    /** Tab: active art with navy text, idle art with shadowed cream text. */
    public static void tab(mGraphics g, String label, int x, int y, int w, int h, boolean on) {
        three(g, on ? "tab_on" : "tab", x, y, w, h, Math.min(11, h / 2));
        float size = Ui26.fit(label, w - 10, new float[]{8.5f, 7.5f, 6.5f});
        // Active tabs draw navy text without a shadow.
        Ui26.text(g, label, x + w / 2, y + h / 2, on ? NAVY : CREAM, size, 2, !on);
    }

    /** Button pill idle -> focus swap; the label shrinks to fit. */
    public static void pill(mGraphics g, String label, int x, int y, int w, int h, boolean focus) {
        three(g, focus ? "pill_f" : "pill", x, y, w, h, Math.min(11, h / 2));
        if (label != null && label.length() > 0) {
            float size = Ui26.fit(label, w - 14, new float[]{9f, 8f, 7f});
            Ui26.text(g, label, x + w / 2, y + h / 2, focus ? GOLD : CREAM, size, 2, true);
        }
    }

    /* ======================= Text ======================= */

    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align) {
        Ui26.text(g, s, x, cy, color, size, align, true);
    }

    /* ======================= Bars ======================= */

    /** Bar over its "_t" track, filled cur/max of the width (capped at full). */
    public static void bar(mGraphics g, String name, int x, int y, int w, int h, long cur, long max) {
        draw(g, name + "_t", x, y, w, h);
        Image im = img(name);
        if (im == null || max <= 0) return;
        // For example, cur 30, max 120 and w 100 give fw 25. The source is cut to the same
        // fraction, so the fill is cropped, not squashed.
        long fw = cur * w / max;
        // A cur above max draws a full bar; zero or negative cur draws only the track.
        if (fw > w) fw = w;
        if (fw <= 0) return;
        // max(1) keeps the source width non-empty for very small fills.
        int sw = (int) Math.max(1, im.getWidth() * fw / w);
        g.drawRegionScaled(im, 0, 0, sw, im.getHeight(), 0, x, y, 0, (int) fw, h);
    }

    /* ======================= Portraits ======================= */

    /**
     * Head part of the current idle frame, scaled by `s` and clipped to a
     * circle of radius r at (ccx,ccy). Returns false when nothing was drawn.
     */
    public static boolean face(mGraphics g, Part head, int ccx, int ccy, float r, int s) {
        if (head == null || head.pi == null || head.pi.length == 0) return false;
        // Same frame choice as Ui26.hero, so a portrait stays in step with the preview.
        int f = (GameCanvas.gameTick % 16 < 8) ? 0 : 1;
        int[] ci = Char.CharInfo[f][0];
        if (ci[0] >= head.pi.length || head.pi[ci[0]] == null) return false;
        PartImage pi = head.pi[ci[0]];
        // Ids of 4 or below, and ids SmallImage.isValid rejects, draw nothing and return false.
        if (pi.id <= 4 || !SmallImage.isValid(pi.id)) return false;
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return false;
        int x = ccx - sz[0] * s / 2;
        int y = ccy - sz[1] * s / 2 + 2;
        // The circle clip must be cleared right after, or later drawing stays clipped.
        g.setCircleClip(ccx, ccy, r);
        SmallImage.drawScaled(g, pi.id, x, y, 0, 0, sz[0] * s, sz[1] * s);
        g.clearCircleClip();
        return true;
    }

    /* ======================= Class emblem ======================= */

    // Lower-case class-name fragments; index + 1 picks the "cls" emblem.
    private static final String[] CLASS_KEYS = {
        "ki\u1ebfm", "ti\u00eau", "kunai", "cung", "\u0111ao",
        "qu\u1ea1t", "c\u00f4n", "\u0111\u1ed9c", "nh\u1eabn"
    };

    /**
     * Class emblem keyed by the character's class name, scaled into a
     * size x size rect centered on (ccx,ccy). Unknown classes get the
     * generic emblem.
     */
    public static void classEmblem(mGraphics g, Char c, int ccx, int ccy, int size) {
        int n = 0;
        String p = (c == null || c.nClass == null || c.nClass.name == null)
                ? null : c.nClass.name.toLowerCase();
        if (p != null) {
            for (int i = 0; i < CLASS_KEYS.length; i++) {
                // The first matching key wins, so the order of CLASS_KEYS decides overlapping
                // names; key i maps to "cls" + (i + 1).
                if (p.indexOf(CLASS_KEYS[i]) >= 0) { n = i + 1; break; }
            }
        }
        // Emblems come from Ui26's /ls set, not /ig.
        Ui26.draw(g, n > 0 ? ("cls" + n) : "emblem", ccx - size / 2, ccy - size / 2, size, size);
    }

    /* ======================= Generic small images ======================= */

    /**
     * Draws a skin illustration in place of a few small-image ids. Returns
     * false when the id has no replacement or its illustration is missing,
     * so the caller draws the original.
     */
    public static boolean small(mGraphics g, int id, int x, int y, int anchor) {
        String name;
        switch (id) {
            case 154: {
                // cell frame centered on (x,y), sized to the game's cell
                Image im = img("cell");
                if (im == null) return false;
                // The cell image is drawn 2px smaller than the game's cell size.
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
        // Drawn at natural size with the caller's anchor.
        g.drawImage(im, x, y, anchor);
        return true;
    }
}
