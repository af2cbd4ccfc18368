/*
 * Loads PNG images by name from the /mg/hd/ resource folder and caches them, then draws them
 * plainly, centred, stretched or as nine-slice panels, buttons and pills, plus shadowed text. A
 * missing image makes every drawing helper do nothing and makes w and h return 0.
 */
package base.game1;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class MgUI {
    private static final Hashtable cache = new Hashtable();

    private MgUI() {
    }

    static Image img(String n) {
        Object v = cache.get(n);
        if (v == null) {
            Image im = GameCanvas.loadImage("/mg/hd/" + n + ".png");
            // A failed load is cached as an empty string, because Hashtable rejects null values;
            // later calls then return null without loading again.
            cache.put(n, im == null ? "" : im);
            return im;
        }
        return v instanceof Image ? (Image) v : null;
    }

    static int w(String n) {
        Image im = img(n);
        return im == null ? 0 : im.getWidth();
    }

    static int h(String n) {
        Image im = img(n);
        return im == null ? 0 : im.getHeight();
    }

    static void draw(mGraphics g, String n, int x, int y) {
        Image im = img(n);
        if (im != null)
            g.drawImage(im, x, y, 0);
    }

    static void drawC(mGraphics g, String n, int cx, int cy) {
        Image im = img(n);
        if (im != null)
            g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    // Vẽ ảnh co giãn tới w×h
    static void scaled(mGraphics g, String n, int x, int y, int w, int h) {
        Image im = img(n);
        if (im == null || w <= 0 || h <= 0)
            return;
        g.drawImage(im, x, y, w, h);
    }

    static void scaledC(mGraphics g, String n, int cx, int cy, int w, int h) {
        scaled(g, n, cx - w / 2, cy - h / 2, w, h);
    }

    // Nền 9-slice: 4 góc giữ nguyên, 4 cạnh + tâm kéo giãn tới w×h.
    static void nine(mGraphics g, String n, int x, int y, int w, int h, int c) {
        Image im = img(n);
        if (im == null)
            return;
        int iw = im.getWidth(), ih = im.getHeight();
        // Destination corners are clamped to half the target and source corners to half the image.
        // For a 20x16 image drawn at 30x14 with c 9: c becomes 7 and cs becomes 7, so sw is 6, sh
        // is 2, mw is 16 and mh is 0, and the middle-row pieces are skipped.
        c = Math.min(c, Math.min(w / 2, h / 2));
        int cs = Math.min(c, Math.min(iw / 2, ih / 2)); // cỡ góc trong ảnh nguồn
        int sw = iw - 2 * cs, sh = ih - 2 * cs;
        int mw = w - 2 * c, mh = h - 2 * c;
        // Corners are drawn at fixed size c, scaled from cs-sized source squares.
        part(g, im, 0, 0, cs, cs, x, y, c, c);
        part(g, im, iw - cs, 0, cs, cs, x + w - c, y, c, c);
        part(g, im, 0, ih - cs, cs, cs, x, y + h - c, c, c);
        part(g, im, iw - cs, ih - cs, cs, cs, x + w - c, y + h - c, c, c);
        // The top and bottom edges stretch only in width, and the left and right edges only in
        // height.
        part(g, im, cs, 0, sw, cs, x + c, y, mw, c);
        part(g, im, cs, ih - cs, sw, cs, x + c, y + h - c, mw, c);
        part(g, im, 0, cs, cs, sh, x, y + c, c, mh);
        part(g, im, iw - cs, cs, cs, sh, x + w - c, y + c, c, mh);
        part(g, im, cs, cs, sw, sh, x + c, y + c, mw, mh);
    }

    /**
     * Pieces with no area on either side are skipped, which happens whenever the target is no
     * larger than twice the corner.
     */
    private static void part(mGraphics g, Image im, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0)
            return;
        g.drawRegionScaled(im, sx, sy, sw, sh, 0, dx, dy, 0, dw, dh);
    }

    static void text(mGraphics g, mFont f, String s, int x, int y, int align) {
        // Đổ bóng đen lệch 1px rồi mới vẽ chữ
        mFont sh = (f == mFont.tahoma_7_white || f == mFont.tahoma_7_yellow || f == mFont.tahoma_7_green)
                ? mFont.tahoma_7_black
                : mFont.tahoma_7b_black;
        sh.drawString(g, s, x + 1, y + 1, align);
        f.drawString(g, s, x, y, align);
    }

    // Nút 9-slice + nhãn; khi tắt dùng nền btn_gray.
    static void button(mGraphics g, String color, String label, int x, int y, int w, int h, boolean on) {
        // A disabled button uses the btn_gray background with a plain white label; an enabled one
        // uses the named image with a bold white label.
        boolean gray = !on;
        nine(g, gray ? "btn_gray" : color, x, y, w, h, 9);
        text(g, gray ? mFont.tahoma_7_white : mFont.tahoma_7b_white, label,
                x + w / 2, y + (h - 2) / 2 - 6, 2);
    }

    // Viên 9-slice.
    static void pill(mGraphics g, String n, int x, int y, int w, int h) {
        nine(g, n, x, y, w, h, 7);
    }

    static int textW(mFont f, String s) {
        return f.getWidth(s);
    }
}
