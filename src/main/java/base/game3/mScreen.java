/*
 * Base screen with no-op update, paint and key handling. switchToMe makes this instance the one
 * GameCanvas drives.
 */
package base.game3;

import base.lib.mGraphics;

/** Màn hình của phiên (GameCanvas.currentScreen). */
class mScreen {
    void switchToMe() {
        GameCanvas.currentScreen = this;
    }

    void update() {
    }

    void paint(mGraphics g) {
    }

    /** Phím cho màn hình; true nếu đã dùng. */
    boolean keyPress(int code) {
        return false;
    }
}
