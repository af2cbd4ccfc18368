package base.game1;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Menu UI layer drawn from PNG illustrations under /ls. Widgets skip
 * drawing when their illustration is missing.
 */
public final class Ui26 {

    /* ======================= Palette ======================= */
    public static final int NAVY      = 0x1E2438;
    public static final int CREAM     = 0xF6ECD0;
    public static final int GOLD      = 0xF2D48A;
    public static final int MUTED     = 0x5C6478;
    public static final int SKY       = 0xBED2EB;
    public static final int HINT      = 0x96AAC8;
    private static final int SHADOW   = 0x78000000; // text drop shadow

    /* ======================= Illustrations ======================= */
    private static final Hashtable imgs = new Hashtable();
    /**
     * Hashtable cannot store null, so a missing image is cached as this marker and not looked up
     * again every frame.
     */
    private static final Object NONE = new Object();

    /** Load-once illustration (null if the blob is missing). */
    public static Image img(String name) {
        Object o = imgs.get(name);
        if (o == null) {
            Image im = GameCanvas.loadImage("/ls/" + name + ".png");
            // A failed load is remembered too, so a file that appears later is never picked up.
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return o == NONE ? null : (Image) o;
    }

    /** Draw an illustration at natural size by top-left. Returns silently if missing. */
    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** Draw an illustration centered at (cx,cy). */
    public static void drawC(mGraphics g, String name, int cx, int cy) {
        Image im = img(name);
        if (im != null) g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /** Draw an illustration scaled to (w,h). */
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /** Horizontal 3-slice: fixed caps of width `cap`, stretched middle. Returns silently if missing. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Drawn caps shrink to half the width on narrow rects. For example, cap 18 and w 30 give
        // dc 15 with no middle. The source caps are always read at full `cap` width.
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc) g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /** Full 9-slice with corner size `c`. Returns silently if missing. */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Corners are drawn at full c. When w or h is under 2c, the middle column or row has
        // non-positive size and the loop skips it.
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + c, x + w - c}, dw = {c, w - 2 * c, c};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + c, y + h - c}, dh = {c, h - 2 * c, c};
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (dw[i] > 0 && dh[j] > 0)
                    g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
    }

    /* ======================= Text ======================= */

    public static int textW(String s, float size) {
        // A null string measures as zero width.
        return s == null ? 0 : mFont.sized(0xFFFFFF, size).getWidth(s);
    }

    /** Text with optional drop shadow. */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align, boolean shadow) {
        if (s == null || s.length() == 0) return;
        // The shadow goes first, half a pixel down-right, so the real text paints over it.
        if (shadow) put(g, s, x + 0.5f, cy + 0.5f, mFont.sized(SHADOW, size), align);
        put(g, s, x, cy, mFont.sized(color, size), align);
    }

    // align: 1 = right, 2 = center, otherwise left
    private static void put(mGraphics g, String s, float x, float cy, mFont f, int align) {
        int al = align == 1 ? 16 : align == 2 ? 1 : 8;
        // cy is the text's vertical center, so half the cap height is taken off to get the draw
        // position.
        g.graphics.drawString(s, x, cy - f.f.capHeight() / 2f, f.f.font, al, false);
    }

    /** First size in `sizes` at which `s` fits maxW, else the last one. */
    public static float fit(String s, int maxW, float[] sizes) {
        // `sizes` should run largest first and must not be empty; an empty array throws on the
        // fallback below.
        for (int i = 0; i < sizes.length; i++)
            if (textW(s, sizes[i]) <= maxW) return sizes[i];
        return sizes[sizes.length - 1];
    }

    /* ======================= Input, frame-delayed ======================= */

    private static int overlayTick = -100;

    /**
     * Input gate: false while a dialog, menu or loading screen is up and
     * for the tick after it goes away.
     */
    public static boolean inputOk() {
        if (GameCanvas.currentDialog != null
                || (GameCanvas.menu != null && GameCanvas.menu.showMenu)
                || GameCanvas.isLoading) {
            overlayTick = GameCanvas.gameTick;
            return false;
        }
        // overlayTick starts at -100, so input is allowed right from startup.
        int d = GameCanvas.gameTick - overlayTick;
        // d is 0 or 1 on the tick the overlay was last seen and the tick after, and input is
        // refused then. A negative d, after gameTick goes back below the stamp, counts as allowed.
        return d > 1 || d < 0;
    }

    public static boolean hover(int x, int y, int w, int h) {
        return GameCanvas.isPointerDown && GameCanvas.isPointerIn(x, y, w, h);
    }

    public static boolean tap(int x, int y, int w, int h) {
        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
                && GameCanvas.isPointerIn(x, y, w, h)) {
            // The release is consumed, so only the first tap() checked in a frame fires; widgets
            // tested later in that frame see no tap.
            GameCanvas.isPointerJustRelease = false;
            return true;
        }
        return false;
    }

    /* ======================= Widgets ======================= */

    /** Call-to-action button; focus art when pressed or lit, nudged down 1px while pressed. */
    public static void cta(mGraphics g, String label, int x, int y, int w, int h, boolean lit) {
        boolean pr = hover(x, y, w, h);
        int dy = pr ? 1 : 0;
        three(g, (pr || lit) ? "cta_f" : "cta", x, y + dy, w, h, 18);
        // Buttons 36px or taller use the larger label size.
        text(g, label, x + w / 2, y + h / 2 + dy, NAVY, h >= 36 ? 15 : 14, 2, false);
    }

    /** Pill button with optional icon; focus art when pressed or lit. */
    public static void pill(mGraphics g, String label, String icon, int x, int y, int w, int h, boolean lit, int color) {
        boolean pr = hover(x, y, w, h);
        three(g, (pr || lit) ? "pill_f" : "pill", x, y, w, h, h / 2);
        int cx = x + w / 2;
        if (icon != null) {
            // The icon is placed as if 13px tall, and the label shifts 6px right to make room for
            // it.
            draw(g, icon, x + 9, y + (h - 13) / 2);
            cx += 6;
        }
        text(g, label, cx, y + h / 2, color, 9.5f, 2, true);
    }

    /** 28px round button with optional caption below; focus art while pressed. */
    public static void roundBtn(mGraphics g, String icon, String label, int x, int y) {
        boolean pr = hover(x, y, 28, 28);
        draw(g, pr ? ("rb_" + icon + "_f") : ("rb_" + icon), x, y + (pr ? 1 : 0));
        if (label != null) text(g, label, x + 14, y + 36, CREAM, 8, 2, true);
    }

    /** Back arrow button, bottom-left. */
    public static void back(mGraphics g) {
        // tapBack() must use this same 34x34 rect, 8px from the left and bottom edges.
        int y = GameCanvas.h - 42;
        boolean pr = hover(8, y, 34, 34);
        draw(g, pr ? "back_f" : "back", 8, y + (pr ? 1 : 0));
    }

    public static boolean tapBack() {
        return tap(8, GameCanvas.h - 42, 34, 34);
    }

    /* ======================= Illustrated choice cards ======================= */

    private static int choiceW() {
        // The card is at most 240 wide and keeps 12px free on each side.
        return Math.min(240, GameCanvas.w - 24);
    }

    /** Top of a card with n rows, centered vertically. */
    private static int choiceY(int n) {
        // The card is 60 tall plus 34 per row. For example, n 3 gives 162, and on a 320-high
        // screen the top is 79.
        return (GameCanvas.h - (60 + n * 34)) / 2;
    }

    /** Glass card with a title, an ornament and one pill per row; `sel` is highlighted. */
    public static void choice(mGraphics g, String title, String[] rows, int sel) {
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2;
        int y = choiceY(rows.length);
        nine(g, "glass", x, y, cw, 60 + rows.length * 34, 14);
        text(g, title, GameCanvas.w / 2, y + 16, CREAM, 13, 2, true);
        drawC(g, "orn", GameCanvas.w / 2, y + 31);
        for (int i = 0; i < rows.length; i++) {
            int ry = y + 44 + i * 34;
            boolean on = i == sel || hover(x + 20, ry, cw - 40, 26);
            three(g, on ? "pill_f" : "pill", x + 20, ry, cw - 40, 26, 13);
            text(g, rows[i], GameCanvas.w / 2, ry + 13, on ? GOLD : CREAM, 10, 2, true);
        }
    }

    /** Row tapped on a card of n rows, or -1; same geometry as choice(). */
    public static int choiceTap(int n) {
        // The geometry must stay identical to choice(), or taps land on the wrong row.
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2;
        int y = choiceY(n);
        for (int i = 0; i < n; i++)
            if (tap(x + 20, y + 44 + i * 34, cw - 40, 26)) return i;
        return -1;
    }

    /* ======================= Ambient ======================= */

    /** Sparks rising from the bottom edge with a sideways sway, each on its own loop. */
    public static void sparks(mGraphics g) {
        int w = GameCanvas.w, h = GameCanvas.h;
        for (int i = 0; i < 14; i++) {
            // Each spark has its own period (260 to 559 ticks) and phase, so they never move in
            // step.
            int period = 260 + i * 23;
            int t = (GameCanvas.gameTick + i * 61) % period;
            // y runs from h+6 at t 0 to -6 at t = period, so each spark starts below and leaves
            // above the screen.
            int y = h + 6 - t * (h + 12) / period;
            // Columns are spread by a step of 97 modulo the width, plus a sway of up to 6px either
            // side.
            int x = (i * 97 + 31) % w + (int) (6.0 * Math.sin((GameCanvas.gameTick + i * 40) / 23.0));
            // The size cycles through 4, 6 and 8px.
            int sz = 4 + i % 3 * 2;
            draw(g, "spark", x - sz / 2, y - sz / 2, sz, sz);
        }
    }

    /* ======================= Hero preview ======================= */

    /** Part by id, or null when the id is out of range or parts are not loaded. */
    public static Part part(int id) {
        return GameScr.parts != null && id >= 0 && id < GameScr.parts.length ? GameScr.parts[id] : null;
    }

    /** Idle hero at scale `s`, feet at (cx,feet); weapon, legs, body, then head. */
    public static void hero(mGraphics g, Part head, Part leg, Part body, Part wp, int cx, int feet, int s) {
        // A two-frame idle that switches every 8 ticks.
        int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1;
        // Draw order is back to front: weapon, legs, body, head.
        partAt(g, wp, 3, f, cx, feet, s);
        partAt(g, leg, 1, f, cx, feet, s);
        partAt(g, body, 2, f, cx, feet, s);
        partAt(g, head, 0, f, cx, feet, s);
    }

    /** One part placed by Char.CharInfo slot `k` of frame `f`, scaled by `s`. */
    private static void partAt(mGraphics g, Part p, int k, int f, int cx, int feet, int s) {
        if (p == null || p.pi == null) return;
        // ci[0] picks the part image, ci[1] is added to x and ci[2] is subtracted from y.
        int[] ci = Char.CharInfo[f][k];
        if (ci[0] >= p.pi.length || p.pi[ci[0]] == null) return;
        PartImage pi = p.pi[ci[0]];
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return;
        // The offsets are multiplied by s, so parts keep their relative places at any scale.
        SmallImage.drawScaled(g, pi.id, cx + (ci[1] + pi.dx) * s, feet + (pi.dy - ci[2]) * s, 0, 0,
                sz[0] * s, sz[1] * s);
    }

    /** Undo the translation and clip to the whole screen. */
    public static void endPaint(mGraphics g) {
        // Translating by the negated current offset brings the origin back to (0,0).
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h + 1);
    }
}
