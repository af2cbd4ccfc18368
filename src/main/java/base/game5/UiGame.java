package base.game5;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Ve khung giao dien trong game tu cac sprite trong /ig/: cua so, the, o, ribbon, tab, pill,
 * thanh, mat nhan vat va bieu tuong phai. Thieu anh thi bo qua hoac ve thay the don gian.
 * Chu ve qua Ui26.
 */
public final class UiGame {
    public static final int CREAM = 0xF6ECD0;
    public static final int GOLD  = 0xF2D48A;
    public static final int NAVY  = 0x1E2438;
    public static final int SKY   = 0xBED2EB;
    public static final int CYAN  = 0x8EE3F0;
    public static final int MUTED = 0x96AAC8;

    private static final java.util.Hashtable imgs =
            new java.util.Hashtable();
    /**
     * This cache is separate from Ui26 and reads from /ig/, so the same name can mean a different
     * sprite.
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

    /** bo sprite co san hay khong (thu sprite "frame"). */
    public static boolean ready() {
        // "frame" is the one sprite tested to decide whether the whole set is present.
        return img("frame") != null;
    }

    /** ve kich thuoc tu nhien tai (x,y). */
    public static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** ve stretch vao (x,y,w,h). */
    public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
        Image im = img(name);
        if (im != null && w > 0 && h > 0) g.drawImage(im, x, y, w, h);
    }

    /** 3 doan NGANG: 2 nap rong 'cap' o hai dau, doan giua keo gian. Thieu asset → bo qua. */
    public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
        Image im = img(name);
        // Unlike Ui26.three, an empty or negative box is rejected before anything is drawn.
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        int dc = Math.min(cap, w / 2);
        g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
        if (w > 2 * dc)
            g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
        g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
    }

    /**
     * 9-slice: goc giu kich thuoc (thu nho lai neu khung nho hon 2c), vien va tam keo gian.
     */
    public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
        Image im = img(name);
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Corners are clamped to half the box while the source still reads c px, so corners
        // shrink. For example, c 14 and w 20 give cx 10.
        int cx = Math.min(c, w / 2), cy = Math.min(c, h / 2);
        int[] sx = {0, c, iw - c}, sw = {c, iw - 2 * c, c};
        int[] dx = {x, x + cx, x + w - cx}, dw = {cx, w - 2 * cx, cx};
        int[] sy = {0, c, ih - c}, sh = {c, ih - 2 * c, c};
        int[] dy = {y, y + cy, y + h - cy}, dh = {cy, h - 2 * cy, cy};
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                if (dw[i] <= 0 || dh[j] <= 0) continue;
                g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0,
                        dx[i], dy[j], 0, dw[i], dh[j]);
            }
    }

    /** cua so: bong ben ngoai + nen "fill" (hoac mau nen) + khung "frame" + crest tuy chon
     *  (chi khi rong >= 110). */
    public static void window(mGraphics g, int x, int y, int w, int h, boolean crest) {
        // The shadow reaches 7 px left and right, 5 px above and 9 px below the box.
        nine(g, "shadow", x - 7, y - 5, w + 14, h + 14, 10);
        Image fill = img("fill");
        if (fill != null) {
            // crop-fill: giu ty le anh, cat phan thua o giua roi keo vua khung
            int fw = fill.getWidth(), fh = fill.getHeight();
            int sw = fw, sh = fh;
            // Compares aspect ratios by cross-multiplying. A 200x100 fill in a 100x100 box gives
            // sw 100, cropped from x 50. Math.max keeps the source at least 1 px.
            if (w * fh < h * fw) sw = Math.max(1, fh * w / h);  // khung hep hon → cat chieu rong
            else sh = Math.max(1, fw * h / w);
            g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0,
                    x, y, 0, w, h);
        } else {
            // With no fill sprite, the box is painted flat in Paint.COLORBACKGROUND.
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
        }
        nine(g, "frame", x - 4, y - 4, w + 8, h + 8, 14);
        // The offset of 32 centres a crest 64 px wide.
        if (crest && w >= 110)
            draw(g, "crest", x + w / 2 - 32, y - 13);
    }

    /** nen toan man bang "fill" (crop-fill); thieu sprite → to mau xanh dam. */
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
        if (w * fh < h * fw) sw = Math.max(1, fh * w / h);  // cung cong thuc crop-fill voi window()
        else sh = Math.max(1, fw * h / w);
        g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, 0, 0, 0, w, h);
    }

    /** vien manh: mot vien toi ben ngoai + mot vien sang ben trong. */
    public static void hairline(mGraphics g, int x, int y, int w, int h) {
        g.setColor(0x070C18);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0xB89A5E);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** the: sprite 9-slice 'card', goc 9. */
    public static void card(mGraphics g, int x, int y, int w, int h) {
        nine(g, "card", x, y, w, h, 9);
    }

    /** o lom: sprite 9-slice 'well', goc 6; thieu sprite → to phang. */
    public static void well(mGraphics g, int x, int y, int w, int h) {
        if (img("well") == null) {
            // The fallback fills with the window's flat background colour.
            g.setColor(Paint.COLORBACKGROUND);
            g.fillRect(x, y, w, h);
            return;
        }
        nine(g, "well", x, y, w, h, 6);
    }

    /**
     * Stretches "cell" to the exact box; without it, the box is filled in the current colour.
     */
    public static void slot(mGraphics g, int x, int y, int w, int h) {
        Image im = img("cell");
        if (im == null) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.drawImage(im, x, y, w, h);
    }

    /** ribbon tieu de can giua tai cx; tra ve do rong da ve. */
    public static int ribbon(mGraphics g, String title, int cx, int y) {
        float size = 9.5f;
        int tw = Ui26.textW(title, size);   // cung font voi Ui26.text → rong khop
        // The ribbon is at least 80 px wide with 22 px padding per side. For example, 60 px of
        // text gives 104.
        int w = Math.max(80, tw + 44);
        three(g, "ribbon", cx - w / 2, y, w, 22, 16);
        Ui26.text(g, title, cx, y + 11, NAVY, size, 2, false);
        return w;
    }

    /** tab: sprite tab/tab_on, chu navy khi chon, kem + bong khi khong chon. */
    public static void tab(mGraphics g, String label, int x, int y, int w, int h, boolean on) {
        three(g, on ? "tab_on" : "tab", x, y, w, h, Math.min(11, h / 2));
        // thu co chu 8.5 → 7.5 → 6.5 cho vua w
        float size = Ui26.fit(label, w - 10, new float[]{8.5f, 7.5f, 6.5f});
        Ui26.text(g, label, x + w / 2, y + h / 2, on ? NAVY : CREAM, size, 2, !on);
    }

    /** pill co chu tu thu nho cho vua. */
    public static void pill(mGraphics g, String label, int x, int y, int w, int h, boolean focus) {
        three(g, focus ? "pill_f" : "pill", x, y, w, h, Math.min(11, h / 2));
        if (label != null && label.length() > 0) {
            float size = Ui26.fit(label, w - 14, new float[]{9f, 8f, 7f});
            Ui26.text(g, label, x + w / 2, y + h / 2,
                    focus ? GOLD : CREAM, size, 2, true);
        }
    }

    /** chu mot dong co bong, cy = tam dong. Ve qua Ui26. */
    public static void text(mGraphics g, String s, int x, int cy, int color, float size, int align) {
        Ui26.text(g, s, x, cy, color, size, align, true);
    }

    /** thanh: ve nen "<name>_t" roi phan day "<name>" cat theo ti le cur/max. */
    public static void bar(mGraphics g, String name, int x, int y, int w, int h,
            long cur, long max) {
        draw(g, name + "_t", x, y, w, h);
        Image im = img(name);
        if (im == null || max <= 0) return;
        // Uses long maths so large values do not overflow. For example, cur 30, max 120 and w 80
        // give 20. The result is clamped to w, and a zero or negative fill draws nothing.
        long fw = cur * w / max;
        if (fw > w) fw = w;
        if (fw <= 0) return;
        // The source width is proportional to the fill, and at least 1 px.
        int sw = (int) Math.max(1, im.getWidth() * fw / w);
        g.drawRegionScaled(im, 0, 0, sw, im.getHeight(), 0, x, y, 0, (int) fw, h);
    }

    /** ve mat nhan vat trong vong tron (ccx,ccy,r), s = he so phong to. Tra false neu khong ve duoc. */
    public static boolean face(mGraphics g, Part head, int ccx, int ccy, float r, int s) {
        if (head == null || head.pi == null || head.pi.length == 0) return false;
        // Uses the same 8-tick frame switch as Ui26.hero, so the face matches the body.
        int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1;   // doi frame moi 8 tick
        int[] ci = Char.CharInfo[f][0];
        if (ci[0] >= head.pi.length || head.pi[ci[0]] == null) return false;
        PartImage pi = head.pi[ci[0]];
        // Ids up to 4, and ids that SmallImage.isValid rejects, return false so the caller can draw
        // something else.
        if (pi.id <= 4 || !SmallImage.isValid(pi.id)) return false;
        int[] sz = SmallImage.sizeOf(pi.id);
        if (sz == null) return false;
        // The extra 2 px shifts the face down inside the circle.
        int x = ccx - sz[0] * s / 2, y = ccy - sz[1] * s / 2 + 2;
        g.setCircleClip(ccx, ccy, r);
        SmallImage.drawScaled(g, pi.id, x, y, 0, 0, sz[0] * s, sz[1] * s);
        // The circle clip is cleared right away so later drawing is not masked.
        g.clearCircleClip();
        return true;
    }

    /** bieu tuong phai theo ten lop cua nhan vat ("cls1".."cls9"), khong khop → "emblem". */
    private static final String[] CLASS_KEYS = {"kiếm", "tiêu", "kunai", "cung",
            "đao", "quạt", "côn", "độc", "nhẫn"};
    public static void classEmblem(mGraphics g, Char c, int ccx, int ccy, int size) {
        int n = 0;
        // The lower-cased class name is matched by substring, and the first key found wins, so key
        // order matters. Its index plus one gives the cls number.
        String p = (c != null && c.nClass != null && c.nClass.name != null)
                ? c.nClass.name.toLowerCase() : null;
        if (p != null)
            for (int i = 0; i < CLASS_KEYS.length; i++)
                if (p.indexOf(CLASS_KEYS[i]) >= 0) { n = i + 1; break; }
        // Drawn through Ui26, so these sprites come from /ls/ and not /ig/.
        Ui26.draw(g, n > 0 ? "cls" + n : "emblem", ccx - size / 2, ccy - size / 2, size, size);
    }

    // ===== thay mot so small image cua game bang sprite; tra false neu khong thay =====
    public static boolean small(mGraphics g, int id, int x, int y, int anchor) {
        String name;
        // Ids with no sprite, or whose sprite failed to load, return false so the caller draws the
        // game's own image.
        switch (id) {
        case 989: name = "deco"; break;
        case 941: name = "tail"; break;
        case 942: name = "sel";  break;
        case 154: {                                 // o, ve can giua theo kich thuoc o cua GameScr
            Image im = img("cell");
            if (im == null) return false;
            // The cell is centred on (x,y) at cellSize minus 2, and the anchor is ignored.
            int cs = GameScr.cellSize() - 2;
            g.drawImage(im, x - cs / 2, y - cs / 2, cs, cs);
            return true;
        }
        default: return false;
        }
        Image im = img(name);
        if (im == null) return false;
        // Drawn at natural size with the caller's anchor.
        g.drawImage(im, x, y, anchor);
        return true;
    }
}
