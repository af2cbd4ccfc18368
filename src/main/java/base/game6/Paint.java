/*
 * Shared drawing resources, with images loaded lazily on first use.
 */
package base.game6;

import javax.microedition.lcdui.Image;

/** Tài nguyên vẽ dùng chung. */
class Paint {
    static final int COLORBACKGROUND = 0x2a3350;
    static Image imgCloseBtn;
    private static boolean loaded;

    /** Nạp ảnh dùng chung một lần. */
    static void checkLoadImages() {
        if (loaded) return;
        // Set before loading, so later calls never load again, even if the first load throws.
        loaded = true;
        imgCloseBtn = GameCanvas.loadImage("/u/close.png");
    }
}
