package base.game6;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 2.6.x in-game interface helpers.
 *
 * Artwork lives in /ig/*.png and is reached per-name through img(), cached,
 * so no screen re-decodes anything. Text goes through Ui26.
 *
 * Helpers DRAW and never gate input — hit-testing stays with the caller.
 */
public final class UiGame {

    // ---- palette -------------------------------------------------------
    public static final int CREAM = 0xF6ECD0;
    public static final int GOLD = 0xF2D48A;
    public static final int NAVY = 0x1E2438;
    public static final int SKY = 0xBED2EB;   // quiet body copy
    public static final int CYAN = 0x8EE3F0;  // live accents
    public static final int MUTED = 0x96AAC8; // placeholders, empty cells

    // ---- image loading (/ig/<name>.png, cached, null-safe) ------------

    private static final Hashtable imgs = new Hashtable();
    /**
     * The same miss sentinel as Ui26: a missing file is loaded only once.
     */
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

    /** true once the art loaded (probe = the 9-slice frame) */
    public static boolean ready() {
        // Only "frame" is checked, so other images may still be missing.
        return img("frame") != null;
    }

    // ---- raw draws -----------------------------------------------------

    /** blit at (x,y) with anchor 0 */
    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null)
            g.drawImage(im, x, y, 0);
    }

    /** stretch to exactly w x h at (x,y) */
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0)
            g.drawImage(im, x, y, w, h);
    }

    /** horizontal 3-slice: fixed-px caps at each end, middle stretches.
     *  Plain stretching would scale the caps and distort the pill ends. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        // Unlike Ui26.three, a non-positive size returns before any drawing.
        if (im == null || w <= 0 || h <= 0)
            return;
        int iw = im.getWidth(), ih = im.getHeight();
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /** 9-slice: the four `corner` px frame the stretched fill; the drawn
     *  corners shrink to half the rect when it is smaller than two corners. */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int corner) {
        Image im = img(name);
        if (im == null || w <= 0 || h <= 0)
            return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Clamped per axis. For example, corner 14 in a 20x40 rect gives corners 10 wide and 14
        // tall. The source corners keep full size, so they are scaled down.
        int cx = Math.min(corner, w / 2), cy = Math.min(corner, h / 2);
        int[] sx = { 0, corner, iw - corner }, sw = { corner, iw - 2 * corner, corner };
        int[] dx = { x, x + cx, x + w - cx }, dw = { cx, w - 2 * cx, cx };
        int[] sy = { 0, corner, ih - corner }, sh = { corner, ih - 2 * corner, corner };
        int[] dy = { y, y + cy, y + h - cy }, dh = { cy, h - 2 * cy, cy };
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (dw[i] > 0 && dh[j] > 0)
                    g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
    }

    // ---- composites ----------------------------------------------------

    /** Framed window: drop shadow, the parchment fill cover-cropped into the
     *  rect (solid background colour when the art is missing), a 9-sliced
     *  frame, and the crest on top when `crest` is set and the window is
     *  at least 110px wide. */
    public static void window(mGraphics g, int x, int y, int w, int h, boolean crest) {
        // The shadow extends 7px on each side, 5px above and 9px below, so it sits lower than the
        // window.
        nine(g, "shadow", x - 7, y - 5, w + 14, h + 14, 10); //drop shadow
        Image fill = img("fill");
        if (fill != null) { //COVER-crop the parchment into the rect
            int fw = fill.getWidth(), fh = fill.getHeight(), sw = fw, sh = fh;
            // Compares aspect ratios by cross-multiplying, then crops the longer source side. For
            // example, a 200x100 fill into 50x50 crops sw to 100, starting at x 50. Max(1) keeps
            // the region non-empty.
            if (w * fh < h * fw)
                sw = Math.max(1, fh * w / h);
            else
                sh = Math.max(1, fw * h / w);
            g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, x, y, 0, w, h);
        } else {
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
        }
        // The frame sits 4px outside the rect, so its border does not cover the content.
        nine(g, "frame", x - 4, y - 4, w + 8, h + 8, 14);
        if (crest && w >= 110)
            draw(g, "crest", x + w / 2 - 32, y - 13);
    }

    /** Full-screen canvas backdrop: the fill image, COVER-fit + centered;
     *  a solid dark fill when the art is missing. */
    public static void backdrop(mGraphics g) {
        Image fill = img("fill");
        int w = GameCanvas.w, h = GameCanvas.h;
        if (fill == null) {
            g.setColor(0x0C1426);
            g.fillRect(0, 0, w, h);
            return;
        }
        int fw = fill.getWidth(), fh = fill.getHeight(), sw = fw, sh = fh;
        if (w * fh < h * fw)
            sw = Math.max(1, fh * w / h);
        else
            sh = Math.max(1, fw * h / w);
        g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, 0, 0, 0, w, h);
    }

    /** Border strip: dark outer rect + 1px highlight, drawn around your own
     *  content rect. */
    public static void hairline(mGraphics g, int x, int y, int w, int h) {
        g.setColor(0x070C18);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0xB89A5E);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ---- widgets -------------------------------------------------------

    /** Mini card: a 9-sliced mini-panel, not a title window. */
    public static void card(mGraphics g, int x, int y, int w, int h) {
        nine(g, "card", x, y, w, h, 9);
    }

    /** Recessed inner panel, 9-sliced with 6px corners; a plain fill of the
     *  current colour when the art is missing. */
    public static void well(mGraphics g, int x, int y, int w, int h) {
        if (img("well") == null) {
            // The window's flat background colour.
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
            return;
        }
        nine(g, "well", x, y, w, h, 6);
    }

    /** Bag-grid slot: the cell art stretched to the rect. */
    public static void slot(mGraphics g, int x, int y, int w, int h) {
        Image im = img("cell");
        if (im == null) {
            // The same fallback: the caller's current colour fills the rect.
            g.fillRect(x, y, w, h);
            return;
        }
        g.drawImage(im, x, y, w, h);
    }

    /** Title ribbon centered on cx: returns its width. */
    public static int ribbon(mGraphics g, String title, int cx, int y) {
        float size = 9.5f;
        int tw = Ui26.textW(title, size);
        // At least 80 wide, with 22px on each side of the title. For example, a 50px title gives
        // 94.
        int w = Math.max(80, tw + 44);
        three(g, "ribbon", cx - w / 2, y, w, 22, 16);
        Ui26.text(g, title, cx, y + 11, NAVY, size, 2, false);
        return w;
    }

    /** Segmented tab: a 3-sliced pill; the active segment uses tab_on. */
    public static void tab(mGraphics g, String label, int x, int y, int w, int h, boolean on) {
    	
        three(g, on ? "tab_on" : "tab", x, y, w, h, Math.min(11, h / 2)); //cap at most 11px or half the height
        float size = Ui26.fit(label, w - 10, new float[] { 8.5f, 7.5f, 6.5f }); //tab labels shrink to fit the segment width
        Ui26.text(g, label, x + w / 2, y + h / 2, on ? NAVY : CREAM, size, 2, !on); //dark-on-cream reads without shadow
    }

    /** Rounded pill button — 3-sliced so small h keeps its round caps. */
    public static void pill(mGraphics g, String label, int x, int y, int w, int h, boolean focus) {
        three(g, focus ? "pill_f" : "pill", x, y, w, h, Math.min(11, h / 2));
        if (label != null && label.length() > 0) {
            float size = Ui26.fit(label, w - 14, new float[] { 9f, 8f, 7f }); //long labels SHRINK to fit instead of being clipped
            Ui26.text(g, label, x + w / 2, y + h / 2, focus ? GOLD : CREAM, size, 2, true);
        }
    }

    /** Shadowed text anchored by align (0=left 1=right 2=center) —
     *  thin Ui26.text delegate so call sites stay uniform. */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align) {
        Ui26.text(g, s, x, cy, color, size, align, true);
    }

    /** Fill bar: name_t = track stretched to the rect, name = fill drawn
     *  cur/max of the width. */
    public static void bar(mGraphics g, String name, int x, int y, int w, int h, long cur, long max) {
        draw(g, name + "_t", x, y, w, h);
        Image im = img(name);
        if (im != null && max > 0) {
            // Computed in long, so large values cannot overflow int. For example, cur 30, max 120,
            // w 100 gives 25. A negative cur draws nothing.
            long fw = cur * w / max;
            if (fw > w)
                fw = w;
            if (fw > 0) {
                int sw = (int) Math.max(1, im.getWidth() * fw / w); //source slice proportional to fw, so the fill art isn't stretched
                g.drawRegionScaled(im, 0, 0, sw, im.getHeight(), 0, x, y, 0, (int) fw, h);
            }
        }
    }

    // ---- character composites -----------------------------------------

    /**
     * Face portrait from a real head image: the stand frame scaled and
     * centered on (ccx, ccy), clipped to a circle of `radius`. Returns false
     * when nothing was drawn (no head, faceless head id<=4, or image not
     * available) — the caller draws its own fallback.
     */
    public static boolean face(mGraphics g, Part head, int ccx, int ccy, float radius, int scale) {
    	if (head == null || head.pi == null || head.pi.length == 0)
    			return false;
    	int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1; //stand frame
        int[] ci = Char.CharInfo[f][0];
        if (ci[0] >= head.pi.length || head.pi[ci[0]] == null)
            return false;
        PartImage pi = head.pi[ci[0]];
        // Ids at or below 4 are refused, as is any id for which SmallImage.isValid returns false.
        if (pi.id <= 4 || !SmallImage.isValid(pi.id))
            return false;
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null)
            return false;
        // The extra 2 lowers the face slightly inside the circle.
        int x = ccx - sz[0] * scale / 2, y = ccy - sz[1] * scale / 2 + 2;
        // The circle clip is set only on this path and must be cleared before returning, or later
        // draws stay clipped.
        g.setCircleClip(ccx, ccy, radius);
        SmallImage.drawScaled(g, pi.id, x, y, 0, 0, sz[0] * scale, sz[1] * scale);
        g.clearCircleClip();
        return true;
    }

    // ---- per-class emblem art (/ls/cls1..9.png) --------------------------

    /** Family keys in art order (= cls1..cls9). */
    private static final String[] CLASS_KEYS = { "kiếm", "tiêu", "kunai", "cung",
            "đao", "quạt", "côn", "độc", "nhẫn" };

    /** Draws the class emblem picked by the first key found in the class
     *  name, or the generic emblem when none matches, size x size centered
     *  at (ccx, ccy). */
    public static void classEmblem(mGraphics g, Char ch, int ccx, int ccy, int size) {
        int idx = 0; //0 = no match → emblem
        // The name is lowercased before matching, so the keys must be lowercase too.
        String clsName = ch != null && ch.nClass != null && ch.nClass.name != null
                ? ch.nClass.name.toLowerCase() : null;
        if (clsName != null)
            for (int i = 0; i < CLASS_KEYS.length; i++)
                if (clsName.indexOf(CLASS_KEYS[i]) >= 0) {
                    idx = i + 1; //art = CLASS_KEYS order + 1
                    break;
                }
        Ui26.draw(g, idx > 0 ? "cls" + idx : "emblem", ccx - size / 2, ccy - size / 2, size, size);
    }

    /** Draw ONE small image by id from the bundled art. Returns false for
     *  ids without art here (or when the art is missing), so the caller
     *  falls back to its own painter. */
    public static boolean small(mGraphics g, int id, int x, int y, int anchor) {
    	String name;
    	// Only these ids have art here. Any other id returns false.
    	switch (id) {
    		case 941:  name = "tail";  break;
    		case 942:  name = "sel";   break;
    		case 989:  name = "deco";  break;
    		case 154: { // slot background: cell art centered at (x,y), sized to the grid cell
    			Image im = img("cell");
    			if (im == null) return false;
    			// Two pixels smaller than the grid cell, and centred on (x,y) instead of using
    			// `anchor`.
    			int cs = GameScr.cellSize() - 2;
    			g.drawImage(im, x - cs / 2, y - cs / 2, cs, cs);
    			return true;
    		}
    		default:   return false;
    	}
    	Image im = img(name);
    	if (im == null) return false;
    	g.drawImage(im, x, y, anchor);
    	return true;
    }
}
