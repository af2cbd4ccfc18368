/*
 * Loads PNG assets from /mg/hd/ by bare name through GameCanvas.loadImage and caches them. It
 * draws them at native size, centered, scaled or as nine-slice boxes. Every drawing and measuring
 * method goes through img, so a missing asset draws nothing and measures 0 instead of failing.
 * button and pill are built on nine, and text layers a black shadow font under the requested font.
 */
package base.game6;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Vẽ các thành phần UI từ bộ asset {@code /mg/hd/<name>.png} của gói mini-game.
 * Tên không có phần mở rộng; ảnh được cache (kể cả tên sai → lưu chuỗi rỗng, trả về null).
 */
final class MgUI {

    private MgUI() {
    }

    /**
     * Each value is either a loaded Image or the empty-string marker for a failed load.
     */
    private static final Hashtable cache = new Hashtable();

    static Image img(String name) {
        Object o = cache.get(name);
        // A null here means the name was never looked up. Storing the marker on failure makes
        // later calls skip the loader.
        if (o == null) {
            Image im = GameCanvas.loadImage("/mg/hd/" + name + ".png");
            cache.put(name, im == null ? "" : im);
            return im;
        }
        return o instanceof Image ? (Image) o : null;
    }

    static int w(String name) {
        Image im = img(name);
        // A missing asset measures 0 in both w and h.
        return im == null ? 0 : im.getWidth();
    }

    static int h(String name) {
        Image im = img(name);
        return im == null ? 0 : im.getHeight();
    }

    /** Vẽ góc trên-trái tại (x,y), kích thước gốc. */
    static void draw(mGraphics g, String name, int x, int y) {
        Image im = img(name);
        if (im != null) g.drawImage(im, x, y, 0);
    }

    /** Vẽ tâm tại (cx,cy), kích thước gốc. */
    static void drawC(mGraphics g, String name, int cx, int cy) {
        Image im = img(name);
        if (im != null) g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
    }

    /** Vẽ góc trên-trái tại (x,y), phóng đúng (dw×dh). */
    static void scaled(mGraphics g, String name, int x, int y, int dw, int dh) {
        Image im = img(name);
        if (im == null || dw <= 0 || dh <= 0) return;
        g.drawImage(im, x, y, dw, dh);
    }

    static void scaledC(mGraphics g, String name, int cx, int cy, int dw, int dh) {
        // Converts the center to a top-left corner using integer halves, so an odd dw or dh shifts
        // the image left or up by the remainder.
        scaled(g, name, cx - dw / 2, cy - dh / 2, dw, dh);
    }

    /**
     * Vẽ box 9-slice: 4 góc, 4 cạnh và lõi phủ kín vùng (dw×dh).
     * {@code corner} = kích thước góc trên màn hình (px).
     */
    static void nine(mGraphics g, String name, int x, int y, int dw, int dh, int corner) {
        Image im = img(name);
        if (im == null) return;
        int sw = im.getWidth(), sh = im.getHeight();
        // The screen corner is clamped to half the target size so opposite corners never overlap,
        // for example a corner of 9 in a 100×12 box becomes 6.
        corner = Math.min(corner, Math.min(dw / 2, dh / 2));
        // The source corner is clamped to half the image separately. For a 30×30 image with corner
        // 9, sc = 9, leaving a 12×12 stretchable middle.
        int sc = Math.min(corner, Math.min(sw / 2, sh / 2));
        int id = sw - 2 * sc, ih = sh - 2 * sc;
        // dm and dv are the screen lengths the edges and core must stretch to fill, for example
        // 100 − 18 = 82.
        int dm = dw - 2 * corner, dv = dh - 2 * corner;

        // góc
        part(g, im, 0, 0, sc, sc, x, y, corner, corner);
        part(g, im, sw - sc, 0, sc, sc, x + dw - corner, y, corner, corner);
        part(g, im, 0, sh - sc, sc, sc, x, y + dh - corner, corner, corner);
        part(g, im, sw - sc, sh - sc, sc, sc, x + dw - corner, y + dh - corner, corner, corner);
        // cạnh (phóng 1 chiều)
        part(g, im, sc, 0, id, sc, x + corner, y, dm, corner);
        part(g, im, sc, sh - sc, id, sc, x + corner, y + dh - corner, dm, corner);
        part(g, im, 0, sc, sc, ih, x, y + corner, corner, dv);
        part(g, im, sw - sc, sc, sc, ih, x + dw - corner, y + corner, corner, dv);
        // lõi
        part(g, im, sc, sc, id, ih, x + corner, y + corner, dm, dv);
    }

    private static void part(mGraphics g, Image im, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        // Zero-size pieces are skipped. When the image is exactly 2·sc wide or tall, id or ih is 0
        // and those edge and core pieces are not drawn.
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) return;
        g.drawRegionScaled(im, sx, sy, sw, sh, 0, dx, dy, 0, dw, dh);
    }

    /* ===== Văn bản có đổ bóng ===== */

    /**
     * Vẽ chữ có bóng đen lệch 1px xuống dưới-phải. Font thường (trắng/vàng/xanh) dùng bóng
     * tahoma_7_black, các font còn lại dùng bóng đậm tahoma_7b_black.
     */
    static void text(mGraphics g, mFont f, String s, int cx, int y, int align) {
        mFont sh = (f == mFont.tahoma_7_white || f == mFont.tahoma_7_yellow
                || f == mFont.tahoma_7_green) ? mFont.tahoma_7_black : mFont.tahoma_7b_black;
        // The shadow is drawn first so the foreground text lands on top of it.
        sh.drawString(g, s, cx + 1, y + 1, align);
        f.drawString(g, s, cx, y, align);
    }

    /* ===== Skin nút chuẩn ===== */

    /** Nút 9-slice. on = skin truyền vào / off = btn_gray. Nhãn có đổ bóng, căn giữa. */
    static void button(mGraphics g, String skin, String label, int x, int y, int w, int h, boolean on) {
        nine(g, on ? skin : "btn_gray", x, y, w, h, 9);
        mFont f = on ? mFont.tahoma_7b_white : mFont.tahoma_7_white;
        // Places the label relative to the button height, for example h = 30 gives y + 8.
        int labelY = y + (h - 2) / 2 - 6;
        text(g, f, label, x + w / 2, labelY, 2);
    }

    /** Pill 9-slice, góc 7px. */
    static void pill(mGraphics g, String skin, int x, int y, int w, int h) {
        nine(g, skin, x, y, w, h, 7);
    }

    /** Bề rộng chữ */
    static int textW(mFont f, String s) {
        return f.getWidth(s);
    }
}
