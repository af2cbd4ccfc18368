package base.game6;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 2.6-style interface helpers: image loading, sliced drawing, text,
 * pointer hit-tests and the shared widgets.
 *
 * All artwork is reached through GameCanvas.loadImage; `img()` caches per
 * resource name, including misses.
 *
 * Overlay gating: when a dialog, the engine menu, or the loading screen owns
 * input, inputOk() reports it.
 */
public final class Ui26 {

    /* ----- palette ------------------------------------------------------ */
    public static final int NAVY = 0x1E2438;   // dark ink
    public static final int CREAM = 0xF6ECD0;  // parchment text
    public static final int GOLD = 0xF2D48A;   // accent
    public static final int MUTED = 0x5C6478;  // secondary text / inactive rail
    public static final int SKY = 0xBED2EB;
    public static final int HINT = 0x96AAC8;

    private static final int SHADOW = 0x78000000; // soft text drop-shadow (AARRGGBB)

    /* ----- image loading ------------------------------------------------ */

    private static final Hashtable imgs = new Hashtable();
    /**
     * Hashtable cannot hold null values, so a missing asset is cached as this marker. Without it,
     * every call would retry the load.
     */
    private static final Object NONE = new Object();

    /** loads /ls/<name>.png once; null-cached when the asset is missing */
    public static Image img(String name) {
        // A first lookup loads the image and records the result. Later lookups of a missing asset
        // return null without reading it again.
        Object o = imgs.get(name);
        if (o == null) {
            Image im = GameCanvas.loadImage("/ls/" + name + ".png");
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return o == NONE ? null : (Image) o;
    }

    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null)
            g.drawImage(im, x, y, 0);
    }

    /**
     * Integer halving puts odd-sized images half a pixel up and left. For example, a 13px-wide
     * image at cx=100 starts at x=94.
     */
    public static void drawC(mGraphics g, String name, int cx, int cy) {
        Image im = img(name);
        if (im != null)
            g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /**
     * A zero or negative size draws nothing.
     */
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0)
            g.drawImage(im, x, y, w, h);
    }

    /** Horizontal 3-slice: left/right caps keep their authored width, the
     *  middle stretches, so plain stretching doesn't distort the caps. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        if (im == null)
            return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Caps shrink to half the width when the rect is narrower than two caps. For example, cap
        // 18 with w 30 gives 15px caps and no middle. The source caps still span the full `cap`
        // px.
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        // The middle is drawn only when space is left between the caps.
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /**
     * 9-slice: the four corners keep their authored PIXEL size and only the
     * pieces between them stretch (like CSS border-image), so the artwork's
     * corners stay crisp.
     */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int corner) {
        Image im = img(name);
        if (im == null)
            return;
        int iw = im.getWidth(), ih = im.getHeight();
        int[] sx = { 0, corner, iw - corner };
        int[] sw = { corner, iw - 2 * corner, corner };
        // Corners are not clamped here. When w or h is under 2*corner, the middle pieces are
        // skipped by the dw/dh > 0 test and the corners overlap.
        int[] dx = { x, x + corner, x + w - corner };
        int[] dw = { corner, w - 2 * corner, corner };
        int[] sy = { 0, corner, ih - corner };
        int[] sh = { corner, ih - 2 * corner, corner };
        int[] dy = { y, y + corner, y + h - corner };
        int[] dh = { corner, h - 2 * corner, corner };
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (dw[i] > 0 && dh[j] > 0)
                    g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
    }

    /* ----- text --------------------------------------------------------- */

    public static int textW(String s, float size) {
        // A null string counts as 0 wide.
        return s == null ? 0 : mFont.sized(0xFFFFFF, size).getWidth(s);
    }

    /**
     * alignment: 0 = left, 1 = right, 2 = center. The text is vertically
     * centered on `cy`. With `shadow`, one call writes shadow+glyph, no
     * per-site pairing.
     */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size,
            int align, boolean shadow) {
        if (s == null || s.length() == 0)
            return;
        // The shadow is offset half a pixel down-right and drawn first, so the glyph paints over
        // it.
        if (shadow)
            put(g, s, x + 0.5f, cy + 0.5f, mFont.sized(SHADOW, size), align);
        put(g, s, x, cy, mFont.sized(color, size), align);
    }

    private static void put(mGraphics g, String s, float x, float cy, mFont fnt, int align) {
        // Any align value other than 1 or 2 is treated as left.
        int al = align == 1 ? 16 : (align == 2 ? 1 : 8);
        // The y is shifted by half the cap height, so cy is the vertical middle of capital
        // letters.
        g.graphics.drawString(s, x, cy - fnt.f.capHeight() / 2f, fnt.f.font, al, false);
    }

    /**
     * Font-fit: returns the first size from `sizes` whose width fits
     * `maxW`, clamped at the last.
     */
    public static float fit(String s, int maxW, float[] sizes) {
        // Sizes are tried in order, so list them largest first. `sizes` must hold at least one
        // entry.
        for (int i = 0; i < sizes.length; i++)
            if (textW(s, sizes[i]) <= maxW)
                return sizes[i];
        // When nothing fits, the last size is used and the text may run past maxW.
        return sizes[sizes.length - 1];
    }

    /* ----- pointer ------------------------------------------------------ */

    /** Game tick at which an overlay (dialog / menu / loading) last owned
     *  input; inputOk() stays false for one more tick after it closes, so
     *  the gesture that dismissed the overlay doesn't reach the screen
     *  underneath. */
    private static int overlayTick = -100;

    /* true when no dialog, the menu, or the loading screen owns input */
    public static boolean inputOk() {
        if (GameCanvas.currentDialog != null
                || (GameCanvas.menu != null && GameCanvas.menu.showMenu)
                || GameCanvas.isLoading) {
            // This is refreshed on every tick the overlay is up, so the grace period counts from
            // its last tick.
            overlayTick = GameCanvas.gameTick;
            return false;
        }
        // d is 0 or 1 on the closing tick and the one after. A negative d, from a reset tick
        // counter, passes rather than blocking.
        int d = GameCanvas.gameTick - overlayTick;
        return d > 1 || d < 0;
    }

    public static boolean hover(int x, int y, int w, int h) {
        // This is true only while the pointer is held, so it marks the pressed state.
        return GameCanvas.isPointerDown && GameCanvas.isPointerIn(x, y, w, h);
    }

    public static boolean tap(int x, int y, int w, int h) {
        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
                && GameCanvas.isPointerIn(x, y, w, h)) {
            // This consumes the release, so a later tap() in the same tick never also fires. Call
            // order decides which overlapping control wins.
            GameCanvas.isPointerJustRelease = false;
            return true;
        }
        return false;
    }

    /* =========================================================================
       Widgets
       ========================================================================= */

    /** Hero button: navy on the gold capsule. Pressed or lit paints _f. */
    public static void cta(mGraphics g, String label, int x, int y, int w, int h, boolean lit) {
        boolean pr = hover(x, y, w, h);
        // A pressed button sinks 1px, and its label moves with it.
        int dy = pr ? 1 : 0;
        three(g, (pr || lit) ? "cta_f" : "cta", x, y + dy, w, h, 18);
        text(g, label, x + w / 2, y + h / 2 + dy, NAVY, h >= 36 ? 15 : 14, 2, false);
    }

    /** Soft pill: filled when `lit` or pressed. 3-sliced so the round caps
     *  survive any label width. */
    public static void pill(mGraphics g, String label, String icon, int x, int y, int w, int h,
            boolean lit, int color) {
        boolean pr = hover(x, y, w, h);
        // A cap of h/2 gives fully round ends.
        three(g, (pr || lit) ? "pill_f" : "pill", x, y, w, h, h / 2);
        int cx = x + w / 2;
        if (icon != null) {
            // The icon is placed as if 13px tall. The label shifts 6px right to balance it.
            draw(g, icon, x + 9, y + (h - 13) / 2);
            cx += 6;
        }
        text(g, label, cx, y + h / 2, color, 9.5f, 2, true);
    }

    /** Round button (label below). */
    public static void roundBtn(mGraphics g, String icon, String label, int x, int y) {
        // The hit area is 28x28, and the label centre sits 36px below the top, under the button.
        boolean pr = hover(x, y, 28, 28);
        draw(g, pr ? "rb_" + icon + "_f" : "rb_" + icon, x, y + (pr ? 1 : 0));
        if (label != null)
            text(g, label, x + 14, y + 36, CREAM, 8, 2, true);
    }

    public static void back(mGraphics g) {
        // Must match the rect in tapBack() so the drawn button and its hit area agree.
        int y = GameCanvas.h - 42;
        boolean pr = hover(8, y, 34, 34);
        draw(g, pr ? "back_f" : "back", 8, y + (pr ? 1 : 0));
    }

    public static boolean tapBack() {
        return tap(8, GameCanvas.h - 42, 34, 34);
    }

    /* =========================================================================
       Popups — choice modal (fixed sizes, centered)
       ========================================================================= */

    private static final int PAD = 20;

    /**
     * At most 240 wide, keeping a 12px margin on each side of narrow screens.
     */
    private static int choiceW() {
        return Math.min(240, GameCanvas.w - 24);
    }

    /**
     * The height is 60 plus 34 per row, centred. For example, 3 rows with h=320 gives height 162
     * and y=79. choice() and choiceTap() both depend on this.
     */
    private static int choiceY(int n) {
        return (GameCanvas.h - (60 + n * 34)) / 2;
    }

    /**
     * Centered choice modal: glass card + title + pill rows.
     * `sel` is the committed choice (-1 = none).
     */
    public static void choice(mGraphics g, String title, String[] rows, int sel) {
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2;
        int y = choiceY(rows.length);
        nine(g, "glass", x, y, cw, 60 + rows.length * 34, 14);
        text(g, title, GameCanvas.w / 2, y + 16, CREAM, 13, 2, true);
        drawC(g, "orn", GameCanvas.w / 2, y + 31);
        for (int i = 0; i < rows.length; i++) {
            // Rows are 26px tall on a 34px pitch, starting 44px down, below the title (16) and
            // ornament (31).
            int ry = y + 44 + i * 34;
            boolean on = i == sel || hover(x + PAD, ry, cw - 2 * PAD, 26);
            three(g, on ? "pill_f" : "pill", x + PAD, ry, cw - 2 * PAD, 26, 13);
            text(g, rows[i], GameCanvas.w / 2, ry + 13, on ? GOLD : CREAM, 10, 2, true);
        }
    }

    /** Tap resolution for choice(): -1 none, 0..n-1 row. Call only while
     *  the modal is open. */
    public static int choiceTap(int n) {
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2;
        // n must equal the rows.length used in choice(), or the hit rects drift from the drawn
        // rows.
        int y = choiceY(n);
        for (int i = 0; i < n; i++)
            if (tap(x + PAD, y + 44 + i * 34, cw - 2 * PAD, 26))
                return i;
        return -1;
    }

    /* =========================================================================
       Backdrop deco + characters
       ========================================================================= */

    /**
     * Ambient spark specks over the backdrop: 14 specks rising from the
     * bottom edge to the top, each with its own period, swaying sideways.
     */
    public static void sparks(mGraphics g) {
        int w = GameCanvas.w, h = GameCanvas.h;
        for (int i = 0; i < 14; i++) {
            // Periods run from 260 to 559 ticks, so the specks drift out of step.
            int period = 260 + i * 23;
            // The i*61 offset staggers the starting heights.
            int t = (GameCanvas.gameTick + i * 61) % period;
            // y runs from h+6 at t=0 to about -6 at t=period, so each speck enters and leaves
            // off-screen.
            int y = h + 6 - t * (h + 12) / period;
            // Columns are spread by a stride of 97 mod w. The sway is ±6px, repeating about every
            // 145 ticks (2π·23).
            int x = (i * 97 + 31) % w + (int) (6.0 * Math.sin((GameCanvas.gameTick + i * 40) / 23.0));
            // Sizes cycle through 4, 6 and 8 px.
            int sz = 4 + i % 3 * 2;
            draw(g, "spark", x - sz / 2, y - sz / 2, sz, sz);
        }
    }

    /** Active GameScr.parts entry or null. */
    public static Part part(int id) {
        return (GameScr.parts != null && id >= 0 && id < GameScr.parts.length) ? GameScr.parts[id] : null;
    }

    /**
     * Composite an equipped hero from the real part images.
     * `cx` = horizontal anchor; `feet` = vertical anchor; `s` = scale.
     * Drawn weapon, leg, body, head.
     */
    public static void hero(mGraphics g, Part head, Part leg, Part body, Part wp,
            int cx, int feet, int s) {
        // Alternates between frames 0 and 1 every 8 ticks.
        int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1; // stand stride
        // Back to front: the weapon first, the head last so it sits on top.
        partAt(g, wp, 3, f, cx, feet, s);
        partAt(g, leg, 1, f, cx, feet, s);
        partAt(g, body, 2, f, cx, feet, s);
        partAt(g, head, 0, f, cx, feet, s);
    }

    private static void partAt(mGraphics g, Part p, int k, int f, int cx, int feet, int s) {
        if (p == null || p.pi == null)
            return;
        int[] ci = Char.CharInfo[f][k];
        // An index past the end or a null entry skips this part silently.
        if (ci[0] >= p.pi.length || p.pi[ci[0]] == null)
            return;
        PartImage pi = p.pi[ci[0]];
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null)
            return;
        /* top-left at (ci.dx + pi.dx, pi.dy - ci.dy), scaled by s */
        SmallImage.drawScaled(g, pi.id, cx + (ci[1] + pi.dx) * s, feet + (pi.dy - ci[2]) * s, 0, 0, sz[0] * s, sz[1] * s);
    }

    /**
     * Undo the current translate and reset the clip to the whole canvas.
     */
    public static void endPaint(mGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h + 1);
    }
}
