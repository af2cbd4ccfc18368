/*
 * Keeps one generated solid-colour tile per valid id. sizeOf decides both whether an id is valid
 * (negative ids are not) and how big its tile is. drawSmallImage first lets UiGame draw the id and
 * uses the tile only when that returns false, while drawScaled always draws the tile.
 */
package base.game6;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Ảnh nhỏ theo id. Chưa có ảnh thật nào: mỗi id là một ô trơn một màu đúng cỡ của nó
 * (phần thân 2000..2059, khung đệ tử đánh 580..663, dấu chọn 988, còn lại 16 x 16).
 */
class SmallImage {
    private static final Hashtable<Integer, Image> imgs = new Hashtable<Integer, Image>();

    static int[] sizeOf(int id) {
        if (id < 0) return null;
        if (id >= 2000 && id < 2020) return new int[]{14, 14};
        if (id >= 2020 && id < 2040) return new int[]{14, 12};
        if (id >= 2040 && id < 2060) return new int[]{12, 10};
        if (id >= 580 && id <= 663) return new int[]{24, 24};
        // Sizes are width then height; e.g. id 2025 falls in 2020..2039 and gives 14 x 12.
        if (id == 988) return new int[]{8, 8};
        return new int[]{16, 16};
    }

    static boolean isValid(int id) {
        return sizeOf(id) != null;
    }

    /** Ảnh của id (ô trơn), null nếu id không hợp lệ. */
    static Image getImage(int id) {
        int[] sz = sizeOf(id);
        if (sz == null) return null;
        Image im = imgs.get(id);
        if (im == null) {
            // The colour comes from the id times a fixed constant, using bits 8 and up. Masking
            // with 0xbfbfbf and OR-ing 0x404040 keeps each channel within 0x40..0xff, and the same
            // id always gets the same colour.
            int h = id * 0x9E3779B1;
            int rgb = 0x404040 | (h >>> 8 & 0xbfbfbf);
            imgs.put(id, im = Image.createImage(sz[0], sz[1], 0xff000000 | rgb));
        }
        return im;
    }

    static void drawSmallImage(mGraphics g, int id, int x, int y, int transform, int anchor) {
        if (UiGame.small(g, id, x, y, anchor)) return;
        Image im = getImage(id);
        if (im != null) g.graphics.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), transform, x, y, anchor, im.getWidth(), im.getHeight());
    }

    static void drawScaled(mGraphics g, int id, int x, int y, int transform, int anchor, int w, int h) {
        Image im = getImage(id);
        if (im != null) g.graphics.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), transform, x, y, anchor, w, h);
    }
}
