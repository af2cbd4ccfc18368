/*
 * Holds the current map id and its pixel size, which readMap sets and GameScr uses to clamp the
 * player and the camera; paint fills that area and rules 1-pixel lines every 24 pixels.
 */
package base.game4;

import base.lib.mGraphics;

/** Bản đồ hiện tại: id và cỡ (điểm ảnh); vẽ nền trơn có lưới ô. */
class TileMap {
    static int mapID = -1;
    static int pxw = 480, pxh = 320;

    static void paint(mGraphics g) {
        g.setColor(0x5d9c4a);
        g.fillRect(0, 0, pxw, pxh);
        g.setColor(0x548f43);
        for (int x = 0; x < pxw; x += 24) g.fillRect(x, 0, 1, pxh);
        for (int y = 0; y < pxh; y += 24) g.fillRect(0, y, pxw, 1);
    }
}
