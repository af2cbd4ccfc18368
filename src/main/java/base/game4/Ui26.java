package base.game4;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Theme kit: images cached from /ls/ and drawn scaled, plus text, input and widget
 *  helpers. All animations are tick-based integer math. */
public final class Ui26 {

    public static final int NAVY      = 0x1E2438;
    public static final int CREAM     = 0xF6ECD0;
    public static final int GOLD      = 0xF2D48A;
    public static final int MUTED     = 0x5C6478;
    public static final int SKY       = 0xBED2EB;
    public static final int HINT      = 0x96AAC8;

    private static final int SHADOW    = 0x78000000;

    /**
     * Shared across all callers; each name is loaded from /ls/ once, then served from here.
     */
    private static final Hashtable imgs = new Hashtable();
    /**
     * Marks a name whose load returned null, because a Hashtable cannot store null values; the
     * asset is then never looked up again.
     */
    private static final Object NONE = new Object();
    /**
     * Starts far in the past, so inputOk() allows input from the first frame (d = gameTick + 100 >
     * 1).
     */
    private static int overlayTick = -100;


    // ====== images ======

    /** Cached /ls/<name>.png (null if missing — caller falls back to primitives). */
    public static Image img(String name) {
        Object c = imgs.get(name);
        if (c == null) {
            Image im = GameCanvas.loadImage("/ls/" + name + ".png");
            // The first call returns the loaded image directly; later calls unwrap the cached
            // entry.
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return c == NONE ? null : (Image) c;
    }

    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** Centers the image on (cx, cy) whatever the asset size. */
    public static void drawC(mGraphics g, String name, int cx, int cy) {
        Image im = img(name);
        if (im != null) g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /** Scaled blit of a whole image to (x, y, w, h). One blit call. */
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /** Horizontal 3-slice bar: the cap bands carry the ends, one scaled middle band
     *  spans the rest, so the same image works at every width.
     *
     *  If w < 2*cap the caps would overlap; the ends are capped at w/2. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // The ends are drawn at most w/2 wide. With w = 30 and cap = 18, dc = 15, and the middle
        // band is skipped.
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        // The middle band is drawn only when space is left between the two ends.
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /** Nine-slice for resizable panels (≤ 9 blits). */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        // There is no clamping here. When w ≤ 2c or h ≤ 2c, the middle column or row is skipped by
        // the dw/dh > 0 test below.
        int[] dx = {x, x + c, x + w - c}, dw = {c, w - 2 * c, c};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + c, y + h - c}, dh = {c, h - 2 * c, c};
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (dw[i] > 0 && dh[j] > 0)
                    g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
    }

    // ====== text ======

    public static int textW(String s, float size) {
        return s == null ? 0 : mFont.sized(0xFFFFFF, size).getWidth(s);
    }

    /** Label vertically centered on cy, optionally shadowed. */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align, boolean shadow) {
        if (s == null || s.length() == 0) return;
        // The shadow goes first, half a pixel down-right, so the real label paints over it.
        if (shadow)
            put(g, s, x + 0.5f, cy + 0.5f, mFont.sized(SHADOW, size), align);
        put(g, s, x, cy, mFont.sized(color, size), align);
    }

    private static void put(mGraphics g, String s, float x, float cy, mFont f, int align) {
        // Every centered label in these files passes align 2, which maps to 1. Any align other
        // than 1 or 2 maps to 8.
        int al = align == 1 ? 16 : align == 2 ? 1 : 8;
        // Shifting up by half the cap height puts the capitals' middle on cy.
        g.graphics.drawString(s, x, cy - f.f.capHeight() / 2f, f.f.font, al, false);
    }

    /** Largest of `sizes` (descending) whose width ≤ maxW; the smallest if none fit. */
    public static float fit(String s, int maxW, float[] sizes) {
        // sizes must be descending and non-empty; an empty array throws on sizes[-1].
        for (int i = 0; i < sizes.length; i++)
            if (textW(s, sizes[i]) <= maxW) return sizes[i];
        return sizes[sizes.length - 1];
    }

    // ====== input ======

    /** False while a dialog/menu is up or a page opened on this very frame — the same
     *  touch must never fire a button underneath a freshly-opened page. */
    public static boolean inputOk() {
        if (GameCanvas.currentDialog != null || (GameCanvas.menu != null && GameCanvas.menu.showMenu) || GameCanvas.isLoading) {
            // Stamping the tick on every blocked frame makes the grace period count from the frame
            // the overlay closed.
            overlayTick = GameCanvas.gameTick;
            return false;
        }
        // Input is blocked for d of 0 or 1, so it returns two ticks after the last blocked frame
        // (blocked at 100, allowed at 102). A negative d, after the tick goes backwards, is
        // allowed.
        int d = GameCanvas.gameTick - overlayTick;
        return d > 1 || d < 0;
    }

    public static boolean hover(int x, int y, int w, int h) {
        // This is true only while the pointer is held, so it drives the pressed look and not
        // clicks.
        return GameCanvas.isPointerDown && GameCanvas.isPointerIn(x, y, w, h);
    }

    /** One touch = one action: a release-click on the area is consumed so it
     *  can never also reach a page behind this one. */
    public static boolean tap(int x, int y, int w, int h) {
        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick && GameCanvas.isPointerIn(x, y, w, h)) {
            // Clearing the flag consumes the release; every later tap() this frame returns false.
            GameCanvas.isPointerJustRelease = false;
            return true;
        }
        return false;
    }

    // ====== widgets ======

    public static void cta(mGraphics g, String label, int x, int y, int w, int h, boolean lit) {
        boolean pr = hover(x, y, w, h);
        // Pressed buttons sink by 1px, and the label moves with them.
        int dy = pr ? 1 : 0;
        three(g, (pr || lit) ? "cta_f" : "cta", x, y + dy, w, h, 18);
        text(g, label, x + w / 2, y + h / 2 + dy, NAVY, h >= 36 ? 15 : 14, 2, false);
    }

    public static void pill(mGraphics g, String label, String icon, int x, int y, int w, int h, boolean lit, int color) {
        boolean pr = hover(x, y, w, h);
        // A cap of h/2 gives fully rounded ends.
        three(g, (pr || lit) ? "pill_f" : "pill", x, y, w, h, h / 2);
        int cx = x + w / 2;
        if (icon != null) {
            // The icon sits 9px in, centered for a 13px-high image; the label moves 6px right to
            // clear it.
            draw(g, icon, x + 9, y + (h - 13) / 2);
            cx += 6;
        }
        text(g, label, cx, y + h / 2, color, 9.5f, 2, true);
    }

    public static void roundBtn(mGraphics g, String icon, String label, int x, int y) {
        // This hit box must match the 28×28 icon drawn below.
        boolean pr = hover(x, y, 28, 28);
        draw(g, pr ? "rb_" + icon + "_f" : "rb_" + icon, x, y + (pr ? 1 : 0));
        if (label != null) text(g, label, x + 14, y + 36, CREAM, 8, 2, true);
    }

    public static void back(mGraphics g) {
        // The bottom edge lands 8px above the screen bottom (h − 42 + 34). tapBack() must use the
        // same rectangle.
        int y = GameCanvas.h - 42;
        boolean pr = hover(8, y, 34, 34);
        draw(g, pr ? "back_f" : "back", 8, y + (pr ? 1 : 0));
    }

    public static boolean tapBack() {
        return tap(8, GameCanvas.h - 42, 34, 34);
    }

    // ====== centered choice card (shared) ======

    private static int choiceW() {
        // At most 240 wide, keeping a 12px margin on each side on narrow screens.
        return Math.min(240, GameCanvas.w - 24);
    }

    private static int choiceY(int n) {
        // The card is 60px of header plus 34px per row, centered vertically. For example, n = 3
        // gives 162 tall.
        return (GameCanvas.h - (60 + n * 34)) / 2;
    }

    public static void choice(mGraphics g, String title, String[] rows, int sel) {
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2, y = choiceY(rows.length);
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

    /** Row index tapped (consumed), or -1. */
    public static int choiceTap(int n) {
        // Must rebuild exactly the geometry of choice(). n must equal the rows.length that was
        // painted, or taps land on the wrong rows.
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2, y = choiceY(n);
        for (int i = 0; i < n; i++)
            if (tap(x + 20, y + 44 + i * 34, cw - 40, 26)) return i;
        return -1;
    }

    // ====== ambience ======

    /** Rising sparks — all integer math, zero allocation. */
    public static void sparks(mGraphics g) {
        int w = GameCanvas.w, h = GameCanvas.h;
        for (int i = 0; i < 14; i++) {
            // A different period for each spark keeps them from rising in step.
            int period = 260 + i * 23;
            int t = (GameCanvas.gameTick + i * 61) % period;
            // The spark travels from h+6 (t = 0) to −6 (t = period), so it appears and vanishes
            // off-screen.
            int y = h + 6 - t * (h + 12) / period;
            // Columns are spread by 97 modulo the width, plus a sway of up to ±6px.
            int x = (i * 97 + 31) % w + (int) (6 * Math.sin((GameCanvas.gameTick + i * 40) / 23.0));
            int sz = 4 + (i % 3) * 2;
            draw(g, "spark", x - sz / 2, y - sz / 2, sz, sz);
        }
    }

    // ====== sprites (parts / SmallImage) ======

    public static Part part(int id) {
        return (GameScr.parts != null && id >= 0 && id < GameScr.parts.length) ? GameScr.parts[id] : null;
    }

    /** Animated paper-doll at feet (cx,feet): weapon, then leg→body→head, Char.CharInfo rig. */
    public static void hero(mGraphics g, Part head, Part leg, Part body, Part wp, int cx, int feet, int s) {
        // Frame 0 for ticks 0–7 and frame 1 for ticks 8–15 of every 16.
        int f = (GameCanvas.gameTick % 16) < 8 ? 0 : 1;
        // Paint order is layering: the weapon is behind, and the head is drawn last, on top.
        partAt(g, wp, 3, f, cx, feet, s);
        partAt(g, leg, 1, f, cx, feet, s);
        partAt(g, body, 2, f, cx, feet, s);
        partAt(g, head, 0, f, cx, feet, s);
    }

    private static void partAt(mGraphics g, Part p, int k, int f, int cx, int feet, int s) {
        if (p == null || p.pi == null) return;
        int[] ci = Char.CharInfo[f][k];
        // Parts whose rig slot index has no image are skipped instead of throwing.
        if (ci[0] >= p.pi.length || p.pi[ci[0]] == null) return;
        PartImage pi = p.pi[ci[0]];
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return;
        // Rig and part offsets are in unscaled pixels, so both are multiplied by s; ci[2] raises
        // the part.
        SmallImage.drawScaled(g, pi.id, cx + (ci[1] + pi.dx) * s,
                feet + (pi.dy - ci[2]) * s, 0, 0, sz[0] * s, sz[1] * s);
    }

    /** Call last in every paint: undoes the current translation and resets the
     *  drawing area to the whole screen (plus one row). */
    public static void endPaint(mGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h + 1);
    }
}
