/*
 * Keeps the session's screen state in statics: pointer position, key arrays, the current dialog,
 * the menu and the current screen. Each update calls Controller.process, then gives the frame to
 * the dialog if one is open, otherwise to the menu if it is shown, and always to the screen. Paint
 * draws the screen, the Ui26 overlay, the menu and then the dialog, so a dialog is drawn last, on
 * top, and it clears the one-frame flags afterwards. Key presses go to the dialog, then the menu,
 * then the screen, and reach the key arrays only if none of them takes the key.
 */
package base.game3;

import base.lib.mGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Màn hình của phiên: trạng thái nhập liệu, hộp thoại, menu, màn hình đang hiện, nạp ảnh. */
public class GameCanvas extends GameGraphics {
    /**
     * px/py is the latest pointer position; gameTick counts update calls and paces periodic work
     * such as movement sends and dialog animation.
     */
    public static int w = 480, h = 320, px, py, gameTick;
    /**
     * The point where the current press began, set only in pointerPressed and used by isPressIn
     * and the click-drift test.
     */
    static int pxFirst, pyFirst;
    public static boolean isPointerDown, isPointerJustRelease, isPointerClick, isLoading;
    /**
     * Indexed by keyIndex (0..9). keyHold stays true until release; keyPressedz stays true only
     * until the end of the next paint.
     */
    public static boolean[] keyHold = new boolean[16], keyPressedz = new boolean[16];
    static MsgDlg msgdlg = new MsgDlg();
    static Dialog currentDialog;
    static Menu menu = new Menu();
    static mScreen currentScreen;
    private static GameCanvas instance;
    /**
     * A cached wrapper, rebuilt whenever the platform hands paint a different Graphics object.
     */
    private mGraphics g;

    GameCanvas() {
        instance = this;
    }

    public static GameCanvas gI() {
        return instance;
    }

    /** Ảnh trong resources, null nếu không có. */
    public static Image loadImage(String path) {
        return Image.createImage(path);
    }

    /** Chỗ bấm xuống nằm trong (x,y,w,h). */
    public static boolean isPressIn(int x, int y, int w, int h) {
        // The bounds are inclusive, so a box at x=10 with w=20 accepts pxFirst from 10 to 30.
        return pxFirst >= x && pxFirst <= x + w && pyFirst >= y && pyFirst <= y + h;
    }

    /** Con trỏ hiện tại nằm trong (x,y,w,h). */
    public static boolean isPointerIn(int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /** Trước mỗi lần đăng nhập lại: rời màn hình game, bỏ thế giới cũ. */
    static void prepareRelogin() {
        // The controller is cleared before the world lists are emptied, and then the login screen
        // becomes current.
        Controller.gI().clear();
        GameScr.vCharInMap.removeAllElements();
        GameScr.vItemMap.removeAllElements();
        currentScreen = SelectServerScr.gI();
    }

    static void startOKDlg(String text) {
        msgdlg.isWait = false;
        // setInfo also resets isWait, so the line above it is repeated by setInfo; the only button
        // is a centre OK command.
        msgdlg.setInfo(text, null, new Command("OK", null, 0, null), null);
        currentDialog = msgdlg;
    }

    static void startWaitDlg(String text) {
        msgdlg.setInfo(text, null, null, null);
        // isWait must be set after setInfo, because setInfo resets it to false.
        msgdlg.isWait = true;
        currentDialog = msgdlg;
    }

    static void endDlg() {
        currentDialog = null;
    }

    /** Mỗi frame: tin nhắn đã nhận, hộp thoại/menu, rồi màn hình. */
    @Override
    public void update() {
        gameTick++;
        Controller.gI().process();
        // An open dialog blocks the menu's update, but the screen below still updates every frame.
        if (currentDialog != null) currentDialog.update();
        else if (menu.showMenu) menu.update();
        if (currentScreen != null) currentScreen.update();
    }

    @Override
    public void paint(Graphics graphics) {
        if (g == null || g.graphics != graphics) g = new mGraphics(graphics);
        if (currentScreen != null) currentScreen.paint(g);
        Ui26.endPaint(g);
        if (menu.showMenu) menu.paint(g);
        if (currentDialog != null) currentDialog.paint(g);
        // The flags are cleared at the end of paint, so a press or release stays visible to the
        // update code until the next paint.
        isPointerJustRelease = false;
        for (int i = 0; i < keyPressedz.length; i++) keyPressedz[i] = false;
    }

    /** Mã phím J2ME: chữ số 48..57, -1 lên, -2 xuống, -3 trái, -4 phải, -5 chọn, -7 thoát, -8 xoá. */
    static int keyIndex(int code) {
        // Digits map to 0..9, and arrows and select map onto keypad positions, so code 52 and -3
        // both give index 4. Back (-7) and delete (-8) give -1 and never touch the arrays.
        if (code >= 48 && code <= 57) return code - 48;
        switch (code) {
            case -1: return 2;
            case -2: return 8;
            case -3: return 4;
            case -4: return 6;
            case -5: return 5;
        }
        return -1;
    }

    @Override
    public void keyPressed(int code) {
        if (currentDialog != null) {
            currentDialog.keyPress(code);
            return;
        }
        if (menu.showMenu) {
            menu.keyPress(code);
            return;
        }
        // A screen that returns true consumes the key, so it does not reach keyHold or
        // keyPressedz.
        if (currentScreen != null && currentScreen.keyPress(code)) return;
        int k = keyIndex(code);
        if (k >= 0) {
            keyHold[k] = true;
            keyPressedz[k] = true;
        }
    }

    @Override
    public void keyReleased(int code) {
        // Releases skip the dialog and menu routing, so a held key is always cleared even if a
        // dialog opened meanwhile.
        int k = keyIndex(code);
        if (k >= 0) keyHold[k] = false;
    }

    @Override
    public void pointerPressed(int x, int y) {
        px = pxFirst = x;
        py = pyFirst = y;
        isPointerDown = true;
        isPointerClick = true;
    }

    @Override
    public void pointerDragged(int x, int y) {
        px = x;
        py = y;
        // Moving more than 4 px on either axis cancels the click for the rest of the gesture. For
        // example, a press at (100,100) dragged to (105,100) is no longer a click.
        if (Math.abs(x - pxFirst) > 4 || Math.abs(y - pyFirst) > 4) isPointerClick = false;
    }

    @Override
    public void pointerReleased(int x, int y) {
        px = x;
        py = y;
        isPointerDown = false;
        isPointerJustRelease = true;
    }
}
