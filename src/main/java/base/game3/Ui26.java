package base.game3;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Shared asset and draw helpers. Images come from /ls/ and are loaded lazily
 * once (a missing image is remembered and draws nothing). Also: 3- and 9-slice
 * drawing, text with optional shadow, pointer-down hover and one-shot tap
 * (blocked for a frame after an overlay closes), buttons, a choice list,
 * drifting sparkles and a scaled character avatar.
 */
public final class Ui26 {

    // shared palette
    public static final int NAVY   = 0x1E2438;
    public static final int CREAM  = 0xF6ECD0;
    public static final int GOLD   = 0xF2D48A;
    public static final int MUTED  = 0x5C6478;
    public static final int SKY    = 0xBED2EB;
    public static final int HINT   = 0x96AAC8;
    private static final int SHADOW = 0x78000000;

    /**
     * A missing image is stored as NONE rather than null because Hashtable rejects null values; a
     * null lookup result therefore means "not tried yet" and triggers one load.
     */
    private static final Hashtable imgs = new Hashtable();
    private static final Object NONE = new Object();
    /**
     * Starts far below any tick so inputOk() reports d > 1 on early frames without an overlay.
     */
    private static int overlayTick = -100;

    // ---- images ------------------------------------------------------------

    public static Image img(String name) {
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
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** draw an image centred on (cx, cy) */
    public static void drawC(mGraphics g, String name, int cx, int cy) {
        Image im = img(name);
        if (im != null) g.drawImage(im, cx - (im.getWidth() / 2), cy - (im.getHeight() / 2), 0);
    }

    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /**
     * Horizontal 3-slice: left cap, stretched centre, right cap (source cap width
     * cap), each scaled from the source art.
     */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Caps shrink to half the width when the target is narrower than two source caps; e.g. cap
        // 18, w 30 gives dc 15 and no centre part.
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);                              // left cap
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);  // centre
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);              // right cap
    }

    /**
     * 9-slice of image 'name' into (x,y,w,h) with corner inset c. Each part is
     * scaled from its source region; parts with no size are skipped.
     */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Corners are not clamped here: when w or h is below 2*c the middle part gets no size and
        // is skipped, and the corners overlap.
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + c, x + w - c}, dw = {c, w - 2 * c, c};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + c, y + h - c}, dh = {c, h - 2 * c, c};
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            if (dw[i] <= 0 || dh[j] <= 0) continue;
            g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
        }
    }

    // ---- text --------------------------------------------------------------

    public static int textW(String s, float size) {
        return s == null ? 0 : mFont.sized(0x00FFFFFF, size).getWidth(s);
    }

    /** single-line text (cy = vertical centre), optionally with a drop shadow */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align, boolean shadow) {
        if (s == null || s.length() == 0) return;
        // The shadow is the same string half a pixel down and right in translucent black, drawn
        // first so the text covers it.
        if (shadow) put(g, s, x + 0.5f, cy + 0.5f, mFont.sized(SHADOW, size), align);
        put(g, s, x, cy, mFont.sized(color, size), align);
    }

    private static void put(mGraphics g, String s, float x, float cy, mFont f, int align) {
        // Maps align 1, 2 and anything else to the drawString flags 16, 1 and 8.
        int al = align == 1 ? 16 : align == 2 ? 1 : 8;
        // Moves y up by half the cap height so callers pass a vertical centre rather than the
        // drawString y.
        g.graphics.drawString(s, x, cy - (f.f.capHeight() / 2f), f.f.font, al, false);
    }

    /** largest size from descending list that fits maxW; else the smallest */
    public static float fit(String s, int maxW, float[] sizes) {
        // sizes must be non-empty and in descending order; an empty array throws here.
        for (int i = 0; i < sizes.length; i++)
            if (textW(s, sizes[i]) <= maxW) return sizes[i];
        return sizes[sizes.length - 1];
    }

    // ---- hit / input -------------------------------------------------------

    /** false to block input below an open dialog / the system menu (and for a frame
     *  right after one closes, so one tap can't pass straight through it) */
    public static boolean inputOk() {
        // Any open overlay records the current tick, so input stays blocked on that frame and the
        // next.
        if (GameCanvas.currentDialog != null
                || (GameCanvas.menu != null && GameCanvas.menu.showMenu)
                || GameCanvas.isLoading) { overlayTick = GameCanvas.gameTick; return false; }
        int d = GameCanvas.gameTick - overlayTick;
        // d > 1 lets input through from the second tick after the overlay closed; d < 0 covers a
        // tick counter that went backwards.
        return d > 1 || d < 0;
    }

    /** pointer currently held over the rect (drives 'down' art) */
    public static boolean hover(int x, int y, int w, int h) {
        return GameCanvas.isPointerDown && GameCanvas.isPointerIn(x, y, w, h);
    }

    /** one-shot tap on the rect (consumes the release) */
    public static boolean tap(int x, int y, int w, int h) {
        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
                && GameCanvas.isPointerIn(x, y, w, h)) {
            // Clearing the flag means only the first tap() checked against this release succeeds,
            // so overlapping controls tested later in the frame do not also fire.
            GameCanvas.isPointerJustRelease = false;
            return true;
        }
        return false;
    }

    // ---- controls ----------------------------------------------------------

    /** primary button. x,y = rect top-left. lit = show the focused art. */
    public static void cta(mGraphics g, String label, int x, int y, int w, int h, boolean lit) {
        boolean pr = hover(x, y, w, h);
        // Pressed art drops by one pixel, and the label moves with it.
        int dy = pr ? 1 : 0;
        three(g, (pr || lit) ? "cta_f" : "cta", x, y + dy, w, h, 18);
        text(g, label, x + w / 2, y + h / 2 + dy, NAVY, h >= 36 ? 15 : 14, 2, false);
    }

    /** rounded pill button with an optional icon. x,y = top-left */
    public static void pill(mGraphics g, String label, String icon, int x, int y, int w, int h, boolean lit, int color) {
        boolean pr = hover(x, y, w, h);
        three(g, (pr || lit) ? "pill_f" : "pill", x, y, w, h, h / 2);
        int cx = x + w / 2;
        if (icon != null) { draw(g, icon, x + 9, y + (h - 13) / 2); cx += 6; }
        text(g, label, cx, y + h / 2, color, 9.5f, 2, true);
    }

    /** round 28x28 icon button with an optional label under it */
    public static void roundBtn(mGraphics g, String icon, String label, int x, int y) {
        boolean pr = hover(x, y, 28, 28);
        draw(g, pr ? ("rb_" + icon + "_f") : ("rb_" + icon), x, y + (pr ? 1 : 0));
        if (label != null) text(g, label, x + 14, y + 36, CREAM, 8, 2, true);
    }

    /** bottom-left back button (34x34, 42 from bottom) */
    public static void back(mGraphics g) {
        int y = GameCanvas.h - 42;
        boolean pr = hover(8, y, 34, 34);
        draw(g, pr ? "back_f" : "back", 8, y + (pr ? 1 : 0));
    }

    /** one-shot tap on the BACK button */
    public static boolean tapBack() { return tap(8, GameCanvas.h - 42, 34, 34); }

    // ---- central choice list -----------------------------------------------

    private static int choiceW() { return Math.min(240, GameCanvas.w - 24); }
    /**
     * Panel height is 60 plus 34 per row, centred vertically; e.g. h 320 and 3 rows gives (320 -
     * 162) / 2 = 79.
     */
    private static int choiceY(int n) { return (GameCanvas.h - (60 + n * 34)) / 2; }

    public static void choice(mGraphics g, String title, String[] rows, int sel) {
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2, y = choiceY(rows.length);
        nine(g, "glass", x, y, cw, 60 + rows.length * 34, 14);
        text(g, title, GameCanvas.w / 2, y + 16, CREAM, 13, 2, true);
        drawC(g, "orn", GameCanvas.w / 2, y + 31);
        for (int i = 0; i < rows.length; i++) {
            // Rows are 26 tall on a 34 pitch starting 44 below the panel top; choiceTap() must use
            // the same geometry or taps miss the drawn rows.
            int ry = y + 44 + i * 34;
            boolean on = i == sel || hover(x + 20, ry, cw - 40, 26);
            three(g, on ? "pill_f" : "pill", x + 20, ry, cw - 40, 26, 13);
            text(g, rows[i], GameCanvas.w / 2, ry + 13, on ? GOLD : CREAM, 10, 2, true);
        }
    }

    /** one-shot tap on a choice row: its index, else -1 */
    public static int choiceTap(int n) {
        int cw = choiceW();
        int x = GameCanvas.w / 2 - cw / 2, y = choiceY(n);
        for (int i = 0; i < n; i++)
            if (tap(x + 20, y + 44 + i * 34, cw - 40, 26)) return i;
        return -1;
    }

    /** 14 sparkles drifting up the screen with a slight sway */
    public static void sparks(mGraphics g) {
        int w = GameCanvas.w, h = GameCanvas.h;
        for (int i = 0; i < 14; i++) {
            // Each sparkle has its own period and phase so they don't rise in step; e.g. i 0,
            // period 260, h 320, t 130 gives y = 326 - 130*332/260 = 160.
            int period = 260 + i * 23;
            int t = (GameCanvas.gameTick + i * 61) % period;
            int y = h + 6 - (t * (h + 12)) / period;
            // The base column is spread by 97 per index, with a sine sway of up to 6 px either
            // side.
            int x = (i * 97 + 31) % w
                    + (int) (6 * Math.sin((GameCanvas.gameTick + i * 40) / 23.0));
            int sz = 4 + (i % 3) * 2;
            draw(g, "spark", x - sz / 2, y - sz / 2, sz, sz);
        }
    }

    // ---- character avatar (paper-doll parts, scaled) -----------------------

    public static Part part(int id) {
        // Out-of-range ids and an unloaded parts table both give null, which partAt() then draws
        // as nothing.
        return GameScr.parts != null && id >= 0 && id < GameScr.parts.length
                ? GameScr.parts[id] : null;
    }

    /** frame 0/1 stand bob. cx,feet = centre-bottom anchor, s = pixels per game px. */
    public static void hero(mGraphics g, Part head, Part leg, Part body, Part wp,
                            int cx, int feet, int s) {
        // Ticks 0-7 of each 16 use frame 0 and ticks 8-15 use frame 1.
        int f = (GameCanvas.gameTick % 16) < 8 ? 0 : 1;
        // Order is weapon, legs, body, head, so each later part covers the ones before it.
        partAt(g, wp, 3, f, cx, feet, s);
        partAt(g, leg, 1, f, cx, feet, s);
        partAt(g, body, 2, f, cx, feet, s);
        partAt(g, head, 0, f, cx, feet, s);
    }

    private static void partAt(mGraphics g, Part part, int slot, int frame,
                               int cx, int feet, int s) {
        if (part == null || part.pi == null) return;
        // ci[0] picks the image within the part, while ci[1] and ci[2] are frame offsets in game
        // pixels, scaled by s like the image offsets.
        int[] ci = Char.CharInfo[frame][slot];
        if (ci[0] >= part.pi.length || part.pi[ci[0]] == null) return;
        PartImage pi = part.pi[ci[0]];
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return;
        SmallImage.drawScaled(g, pi.id, cx + (ci[1] + pi.dx) * s,
                feet + (pi.dy - ci[2]) * s,
                0, 0, sz[0] * s, sz[1] * s);
    }

    // ---- finish a painting frame -------------------------------------------
    // undo the current translation, then setClip over the whole screen
    public static void endPaint(mGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h + 1);
    }
}
