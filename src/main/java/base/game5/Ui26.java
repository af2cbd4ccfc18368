package base.game5;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Ve giao dien tu cac sprite trong /ls/: anh, 3-slice, 9-slice, chu, nut, hop chon va avatar.
 * Anh duoc cache mot lan; thieu anh thi bo qua, khong crash.
 */
public final class Ui26 {

    // ===== palette =====
    public static final int NAVY   = 0x1E2438;
    public static final int CREAM  = 0xF6ECD0;
    public static final int GOLD   = 0xF2D48A;
    public static final int MUTED  = 0x5C6478;
    public static final int SKY    = 0xBED2EB;
    public static final int HINT   = 0x96AAC8;

    // ===== cache anh (NONE = da thu tai nhung khong co) =====
    private static final java.util.Hashtable imgs =
            new java.util.Hashtable();
    /**
     * Hashtable cannot hold null values, so a failed load is cached as NONE, and later lookups
     * return null without trying to load again.
     */
    private static final Object NONE = new Object();

    public static Image img(String name) {
        Object o = imgs.get(name);
        if (o == null) {
            Image im = GameCanvas.loadImage("/ls/" + name + ".png");
            // The first call returns the loaded image directly; every later call for the same name
            // is answered from the cache.
            imgs.put(name, im == null ? NONE : im);
            return im;
        }
        return o == NONE ? null : (Image) o;
    }

    /** ve dung kich thuoc tu nhien tai (x,y = goc tren trai). */
    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** ve tam (cx,cy). */
    public static void drawC(mGraphics g, String name, int cx, int cy) {
        Image im = img(name);
        if (im != null) g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /** ve stretch vao (x,y,w,h). */
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    // ===== 3-slice ngang: 2 nap rong 'cap' o hai dau, doan giua keo gian theo w =====
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // The end caps shrink to half the width so they never overlap. For example, cap 18 and w
        // 30 give dc 15 and no middle strip.
        int dc = Math.min(cap, w / 2);
        // The source always reads full cap-wide columns and only the destination shrinks, so the
        // image must be at least 2*cap wide.
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0,
                    w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    // ===== 9-slice: goc c x c giu nguyen, vien va tam keo gian =====
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Corners are always drawn at c by c. When w or h is at most 2c, the middle column or row
        // has no size and is skipped.
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + c, x + w - c}, dw = {c, w - 2 * c, c};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + c, y + h - c}, dh = {c, h - 2 * c, c};
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                // Cells with zero or negative stretch size are skipped.
                if (dw[i] <= 0 || dh[j] <= 0) continue;
                g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0,
                        dw[i], dh[j]);
            }
    }

    // ===== Chu: mFont scalable + bong. cy = tam dong chu =====
    /** do rong chu o co size. */
    public static int textW(String s, float size) {
        return s == null ? 0 : mFont.sized(0xFFFFFF, size).getWidth(s);
    }

    public static void text(mGraphics g, String s, int x, int cy, int color, float size,
            int align, boolean shadow) {
        if (s == null || s.length() == 0) return;
        // The shadow is drawn first, half a pixel down and right, in translucent black, so the
        // real text lands on top of it.
        if (shadow) put(g, s, x + 0.5f, cy + 0.5f, mFont.sized(0x78000000, size), align);
        put(g, s, x, cy, mFont.sized(color, size), align);
    }

    private static void put(mGraphics g, String s, float x, float cy, mFont f, int align) {
        // align: 1 = phai, 2 = giua, con lai = trai
        int al = align == 1 ? 16
            : align == 2 ? 1
            : 8;
        // The baseline is raised by half the cap height, so cy is the visual middle of capital
        // letters.
        g.graphics.drawString(s, x, cy - f.f.capHeight() / 2.0f, f.f.font, al, false);
    }

    /** co chu dau tien trong sizes co rong <= maxW; khong co thi tra ve co cuoi cung. */
    public static float fit(String s, int maxW, float[] sizes) {
        // Sizes should run largest to smallest, because the first one that fits wins. An empty
        // array throws.
        for (int i = 0; i < sizes.length; i++)
            if (textW(s, sizes[i]) <= maxW) return sizes[i];
        return sizes[sizes.length - 1];
    }

    // ===== input =====
    /** khong nhan input khi co dialog/menu/loading, va ca tick ngay sau khi chung dong
     *  (de tap vua dong popup khong xuyen xuong man ben duoi). */
    private static int overlayTick = -100;
    public static boolean inputOk() {
        if (GameCanvas.currentDialog != null
                || (GameCanvas.menu != null && GameCanvas.menu.showMenu)
                || GameCanvas.isLoading) {
            // Remembers the last tick an overlay was up, so the next tick is still blocked.
            overlayTick = GameCanvas.gameTick;
            return false;
        }
        int d = GameCanvas.gameTick - overlayTick;
        // d of 0 or 1 blocks input on the closing tick and the one after it. A negative d, when
        // gameTick has gone below overlayTick, accepts input.
        return d > 1 || d < 0;
    }
    /** con tro dang nhan trong vung (x,y,w,h). */
    public static boolean hover(int x, int y, int w, int h) {
        return GameCanvas.isPointerDown && GameCanvas.isPointerIn(x, y, w, h);
    }
    /** bam+nha trong vung: xoa isPointerJustRelease truoc khi tra true de 1 tap chi an 1 lan. */
    public static boolean tap(int x, int y, int w, int h) {
        if (GameCanvas.isPointerJustRelease && GameCanvas.isPointerClick
                && GameCanvas.isPointerIn(x, y, w, h)) {
            // Clearing the release flag makes later tap() calls in the same tick fail, so
            // overlapping areas cannot both react.
            GameCanvas.isPointerJustRelease = false;
            return true;
        }
        return false;
    }

    // ===== widget rieng =====
    /** nut CTA: chu navy o giua, lun 1px khi bam. */
    public static void cta(mGraphics g, String label, int x, int y, int w, int h, boolean lit) {
        boolean pr = hover(x, y, w, h);
        int dy = pr ? 1 : 0;
        three(g, (pr || lit) ? "cta_f" : "cta", x, y + dy, w, h, 18);
        text(g, label, x + w / 2, y + h / 2 + dy, NAVY, h >= 36 ? 15 : 14, 2, false);
    }

    /** pill 3-slice; icon 13 o mep trai (neu co) day chu sang phai. */
    public static void pill(mGraphics g, String label, String icon, int x, int y, int w, int h,
            boolean lit, int color) {
        boolean pr = hover(x, y, w, h);
        three(g, (pr || lit) ? "pill_f" : "pill", x, y, w, h, h / 2);
        int cx = x + w / 2;
        if (icon != null) {
            // The 13 px icon is centred vertically, and the label centre moves 6 px right to make
            // room for it.
            draw(g, icon, x + 9, y + (h - 13) / 2);
            cx += 6;
        }
        text(g, label, cx, y + h / 2, color, 9.5f, 2, true);
    }

    /** nut tron 28, label tuy chon ben duoi. */
    public static void roundBtn(mGraphics g, String icon, String label, int x, int y) {
        boolean pr = hover(x, y, 28, 28);
        draw(g, pr ? "rb_" + icon + "_f" : "rb_" + icon, x, y + (pr ? 1 : 0));
        if (label != null)
            text(g, label, x + 14, y + 36, CREAM, 8, 2, true);
    }

    /** nut back 34 o goc duoi trai. */
    public static void back(mGraphics g) {
        int y = GameCanvas.h - 42;
        boolean pr = hover(8, y, 34, 34);
        draw(g, pr ? "back_f" : "back", 8, y + (pr ? 1 : 0));
    }

    public static boolean tapBack() {
        return tap(8, GameCanvas.h - 42, 34, 34);
    }

    // ===== hop chon: khung glass + tieu de + N hang pill =====
    private static int choiceW() {
        return Math.min(240, GameCanvas.w - 24);
    }

    private static int choiceY(int rows) {
        // The box is 60 px of header plus 34 px per row, centred vertically. For example, h 320
        // with 3 rows gives (320 - 162) / 2 = 79.
        return (GameCanvas.h - (60 + rows * 34)) / 2;
    }

    public static void choice(mGraphics g, String title, String[] rows, int sel) {
        int w = choiceW(), x = GameCanvas.w / 2 - w / 2, y = choiceY(rows.length);
        nine(g, "glass", x, y, w, 60 + rows.length * 34, 14);
        text(g, title, GameCanvas.w / 2, y + 16, CREAM, 13, 2, true);
        drawC(g, "orn", GameCanvas.w / 2, y + 31);
        for (int i = 0; i < rows.length; i++) {
            int ry = y + 44 + i * 34;
            // A row is highlighted when it is selected or currently pressed.
            boolean on = i == sel || hover(x + 20, ry, w - 40, 26);
            three(g, on ? "pill_f" : "pill", x + 20, ry, w - 40, 26, 13);
            text(g, rows[i], GameCanvas.w / 2, ry + 13, on ? GOLD : CREAM, 10, 2, true);
        }
    }

    /** index hang vua tap (-1 neu khong) — cung bo cuc voi choice(). */
    public static int choiceTap(int rows) {
        // These numbers must stay equal to the ones in choice(), or taps miss the drawn rows.
        int w = choiceW(), x = GameCanvas.w / 2 - w / 2, y = choiceY(rows);
        for (int i = 0; i < rows; i++)
            if (tap(x + 20, y + 44 + i * 34, w - 40, 26)) return i;
        return -1;
    }

    // ===== dom sang bay len tren nen =====
    public static void sparks(mGraphics g) {
        int w = GameCanvas.w, h = GameCanvas.h;
        for (int i = 0; i < 14; i++) {
            // Each spark has its own period of 260 to 559 ticks, and the 61-tick offset staggers
            // them.
            int period = 260 + i * 23;
            int t = (GameCanvas.gameTick + i * 61) % period;
            // y runs from h + 6 at t = 0 up to -6 at the end of the period, so each spark enters
            // and leaves off screen.
            int y = h + 6 - (t * (h + 12)) / period;
            // The sine term sways each spark up to 6 px sideways.
            int x = (i * 97 + 31) % w + (int) (6 * Math.sin((GameCanvas.gameTick + i * 40) / 23.0));
            int sz = 4 + (i % 3) * 2;
            draw(g, "spark", x - sz / 2, y - sz / 2, sz, sz);
        }
    }

    // ===== hero avatar: ghep part theo Char.CharInfo / SmallImage =====
    public static Part part(int id) {
        // Returns null when parts is null or the id is out of range; partAt then draws nothing.
        return (GameScr.parts != null && id >= 0 && id < GameScr.parts.length)
                ? GameScr.parts[id] : null;
    }

    /** ve nhan vat dung yen tai (cx, feet = y chan), s = he so phong to nguyen. */
    public static void hero(mGraphics g, Part head, Part leg, Part body, Part wp,
            int cx, int feet, int s) {
        int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1;     // doi frame moi 8 tick
        // Draw order is weapon, leg, body, head, so each later part covers the earlier ones.
        partAt(g, wp, 3, f, cx, feet, s);                 // vu khi ve truoc (nam sau than)
        partAt(g, leg, 1, f, cx, feet, s);
        partAt(g, body, 2, f, cx, feet, s);
        partAt(g, head, 0, f, cx, feet, s);
    }

    private static void partAt(mGraphics g, Part p, int k, int f, int cx, int feet, int s) {
        if (p == null || p.pi == null) return;
        // CharInfo[f][k] holds the pi index, the x offset and the height above the feet. For
        // example, offset -5 with pi.dx 2 and s 3 places the part at cx - 9.
        int[] ci = Char.CharInfo[f][k];
        if (ci[0] >= p.pi.length || p.pi[ci[0]] == null) return;
        PartImage pi = p.pi[ci[0]];
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return;
        SmallImage.drawScaled(g, pi.id, cx + (ci[1] + pi.dx) * s,
                feet + (pi.dy - ci[2]) * s, 0, 0, sz[0] * s, sz[1] * s);
    }

    /** cuoi moi man: reset translate va clip ve toan man hinh. */
    public static void endPaint(mGraphics g) {
        // Undoes the current translation by translating by its negative, then resets the clip to
        // the whole screen plus one row.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h + 1);
    }
}
