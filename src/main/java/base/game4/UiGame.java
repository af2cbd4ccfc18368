package base.game4;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Material kit for the game screens. Every chrome piece has an image (/ig/...),
 *  painted scaled; missing images fall back to primitives. No per-frame allocation. */
public final class UiGame {

    public static final int CREAM = 0xF6ECD0;
    public static final int GOLD  = 0xF2D48A;
    public static final int NAVY  = 0x1E2438;
    public static final int SKY   = 0xBED2EB;
    public static final int CYAN  = 0x8EE3F0;
    public static final int MUTED = 0x96AAC8;

    /**
     * This is a separate cache from Ui26 and reads /ig/, so identical names such as "pill_f" are
     * different files.
     */
    private static final Hashtable imgs = new Hashtable();
    private static final Object NONE = new Object();

    // ====== images ======

    public static Image img(String name) {
        Object c = imgs.get(name);
        if (c == null) {
            Image im = GameCanvas.loadImage("/ig/" + name + ".png");
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return c == NONE ? null : (Image) c;
    }

    public static boolean ready() {
        return img("frame") != null; // gate: missing assets → screens keep their fallbacks
    }

    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /** horizontal 3-slice scaled to w×h (2-3 blits). cap is also w/2 max. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        // Unlike Ui26.three, an empty target draws nothing at all.
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /** full nine-slice (≤9 blits). patches clamped so dw/dh stay positive for tiny boxes. */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // The destination corners shrink to half the box while source patches stay c. With w = 20
        // and c = 14, cx = 10, and the middle column (width 0) is skipped.
        int cx = Math.min(c, w / 2), cy = Math.min(c, h / 2);
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + cx, x + w - cx}, dw = {cx, w - 2 * cx, cx};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + cy, y + h - cy}, dh = {cy, h - 2 * cy, cy};
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (dw[i] > 0 && dh[j] > 0)
                    g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
    }

    /** Window: drop shadow + fill (or a flat background) + nine-slice frame + an
     *  optional crest when wide enough. */
    public static void window(mGraphics g, int x, int y, int w, int h, boolean crest) {
        // The shadow spreads 7px left and right, 5px above and 9px below, so it falls downward.
        nine(g, "shadow", x - 7, y - 5, w + 14, h + 14, 10);
        Image fill = img("fill");
        if (fill != null) {
            // center-crop the fill to the window aspect (keeps texture scale,
            // never squashes it)
            int fw = fill.getWidth(), fh = fill.getHeight();
            int sw = fw, sh = fh;
            // Crop the side that is too long. For example, a 256×256 fill in a 200×100 window
            // gives sh = 128, the middle rows 64–192.
            if (w * fh < h * fw) sw = Math.max(1, fh * w / h); else sh = Math.max(1, fw * h / w);
            g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, x, y, 0, w, h);
        } else {
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
        }
        // The frame sits 4px outside the window on every side.
        nine(g, "frame", x - 4, y - 4, w + 8, h + 8, 14);
        // The crest is placed as a 64px-wide piece, centered, 13px above the top.
        if (crest && w >= 110) draw(g, "crest", x + w / 2 - 32, y - 13);
    }

    /** Full-screen crop of the same fill image behind any page; flat color if missing. */
    public static void backdrop(mGraphics g) {
        Image fill = img("fill");
        int w = GameCanvas.w, h = GameCanvas.h;
        if (fill == null) {
            g.setColor(0x0C1426);
            g.fillRect(0, 0, w, h);
            return;
        }
        int fw = fill.getWidth(), fh = fill.getHeight(); // center-crop to screen aspect
        int sw = fw, sh = fh;
        if (w * fh < h * fw) sw = Math.max(1, fh * w / h); else sh = Math.max(1, fw * h / w);
        g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, 0, 0, 0, w, h);
    }

    // ====== panels ======

    /** 1px two-tone hairline frame. */
    public static void hairline(mGraphics g, int x, int y, int w, int h) {
        g.setColor(0x070C18);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0xB89A5E);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** row card. */
    public static void card(mGraphics g, int x, int y, int w, int h) {
        nine(g, "card", x, y, w, h, 9);
    }

    /** hole (bag / table body). */
    public static void well(mGraphics g, int x, int y, int w, int h) {
        if (img("well") == null) { g.setColor(Paint.COLORBACKGROUND); g.fillRect(x, y, w, h); return; } // flat hole fallback
        nine(g, "well", x, y, w, h, 6);
    }

    /** cell plate at (x,y,w,h). */
    public static void slot(mGraphics g, int x, int y, int w, int h) {
        Image im = img("cell");
        if (im == null) { g.fillRect(x, y, w, h); return; }
        g.drawImage(im, x, y, w, h);
    }

    /** ribbon header chip centered on cx at y; returns its width. */
    public static int ribbon(mGraphics g, String title, int cx, int y) {
        float size = 9.5f;
        int tw = Ui26.textW(title, size);
        // At least 80 wide, or the text plus 22px each side. The width is returned for layout
        // around it.
        int w = Math.max(80, tw + 44);
        three(g, "ribbon", cx - w / 2, y, w, 22, 16);
        Ui26.text(g, title, cx, y + 11, NAVY, size, 2, false);
        return w;
    }

    // ====== widgets ======

    /** tab pill. */
    public static void tab(mGraphics g, String label, int x, int y, int w, int h, boolean on) {
        // The cap is at most 11 and never more than half the height.
        three(g, on ? "tab_on" : "tab", x, y, w, h, Math.min(11, h / 2));
        float size = Ui26.fit(label, w - 10, new float[]{8.5f, 7.5f, 6.5f});
        // Only inactive tabs get a shadow; the active tab uses dark text.
        Ui26.text(g, label, x + w / 2, y + h / 2, on ? NAVY : CREAM, size, 2, !on);
    }

    /** pill button with an optional label; GOLD text when focused. */
    public static void pill(mGraphics g, String label, int x, int y, int w, int h, boolean focus) {
        three(g, focus ? "pill_f" : "pill", x, y, w, h, Math.min(11, h / 2));
        if (label != null && label.length() > 0) {
            float size = Ui26.fit(label, w - 14, new float[]{9f, 8f, 7f});
            Ui26.text(g, label, x + w / 2, y + h / 2, focus ? GOLD : CREAM, size, 2, true);
        }
    }

    /** label with drop shadow. */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align) {
        Ui26.text(g, s, x, cy, color, size, align, true);
    }

    /** progress bar: track image, then the fill image cropped to cur/max of the width. */
    public static void bar(mGraphics g, String name, int x, int y, int w, int h, long cur, long max) {
        draw(g, name + "_t", x, y, w, h);
        Image im = img(name);
        if (im == null || max <= 0) return;
        // long math avoids overflow for large values. For cur = 30, max = 120 and w = 200, fw =
        // 50. Negative cur draws no fill.
        long fw = cur * w / max;
        if (fw > w) fw = w;
        if (fw > 0) {
            // Takes the same fraction of the source width, at least 1px.
            int sw = (int) Math.max(1, im.getWidth() * fw / w);
            g.drawRegionScaled(im, 0, 0, sw, im.getHeight(), 0, x, y, 0, (int) fw, h);
        }
    }

    /** face cropped to a circle. true if drawn. */
    public static boolean face(mGraphics g, Part head, int ccx, int ccy, float r, int s) {
        if (head == null || head.pi == null || head.pi.length == 0) return false;
        int f = (GameCanvas.gameTick % 16) < 8 ? 0 : 1;
        int[] ci = Char.CharInfo[f][0];
        if (ci[0] >= head.pi.length || head.pi[ci[0]] == null) return false;
        PartImage pi = head.pi[ci[0]];
        if (pi.id <= 4 || !SmallImage.isValid(pi.id)) return false;
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return false;
        int x = ccx - sz[0] * s / 2;
        // Nudged 2px down inside the circle.
        int y = ccy - sz[1] * s / 2 + 2;
        g.setCircleClip(ccx, ccy, r);
        SmallImage.drawScaled(g, pi.id, x, y, 0, 0, sz[0] * s, sz[1] * s);
        // The clip is cleared right after the one draw, so nothing painted later is cut to the
        // circle.
        g.clearCircleClip();
        return true;
    }

    /** class emblem: cls<1-9> by the first key found in the class name; otherwise the
     *  neutral emblem. Centered on (ccx,ccy), size×size. */
    private static final String[] CLASS_KEYS = {"kiếm", "tiêu", "kunai", "cung", "đao", "quạt", "côn", "độc", "nhẫn"};

    public static void classEmblem(mGraphics g, Char c, int ccx, int ccy, int size) {
        int n = 0; // first matching key in CLASS_KEYS order wins
        String p = (c != null && c.nClass != null && c.nClass.name != null) ? c.nClass.name.toLowerCase() : null;
        if (p != null)
            for (int i = 0; i < CLASS_KEYS.length; i++)
                if (p.indexOf(CLASS_KEYS[i]) >= 0) { n = i + 1; break; }
        // This loads from Ui26's /ls/ cache, not /ig/.
        Ui26.draw(g, n > 0 ? "cls" + n : "emblem", ccx - size / 2, ccy - size / 2, size, size);
    }

    /** themed image for certain small-image ids (false otherwise). */
    public static boolean small(mGraphics g, int id, int x, int y, int anchor) {
        String name;
        switch (id) {
            case 941: name = "tail"; break;
            case 942: name = "sel"; break;
            case 989: name = "deco"; break;
            case 154: { // cell plate sized to the real cell
                Image im = img("cell");
                if (im == null) return false;
                // Sized to the live cell minus 2 and centered on (x, y); the anchor is ignored for
                // this id.
                int cs = GameScr.cellSize() - 2;
                g.drawImage(im, x - cs / 2, y - cs / 2, cs, cs);
                return true;
            }
            default: return false;
        }
        Image im = img(name);
        if (im == null) return false;
        g.drawImage(im, x, y, anchor);
        return true;
    }
}
