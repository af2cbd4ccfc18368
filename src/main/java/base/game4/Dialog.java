/*
 * Base dialog whose update, paint and key handling do nothing until overridden.
 */
package base.game4;

import base.lib.mGraphics;

/** Hộp thoại đang hiện trên màn hình (GameCanvas.currentDialog). */
class Dialog {
    void update() {
    }

    void paint(mGraphics g) {
    }

    void keyPress(int code) {
    }
}
