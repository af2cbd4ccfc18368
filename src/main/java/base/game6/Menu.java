/*
 * Pop-up list of Command captions drawn centred on the canvas. show installs the list, update
 * handles taps and keyPress handles keys, and choosing a row hides the menu before running that
 * row's action. paint works out the box position and width each frame and stores them in x, y and
 * rw, so update hit-tests against the geometry of the last paint.
 */
package base.game6;

import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

/** Menu bật lên: danh sách Command, chọn một dòng thì gọi lệnh đó. */
class Menu {
    boolean showMenu;
    MyVector menuItems = new MyVector();
    int select;
    private int x, y, rw, rh = 18;

    void show(MyVector items) {
        menuItems = items;
        select = 0;
        // An empty list leaves the menu hidden.
        showMenu = items.size() > 0;
    }

    private void choose(int i) {
        // Hidden before the action runs, so an action that calls show again keeps its new menu
        // visible.
        showMenu = false;
        ((Command) menuItems.elementAt(i)).performAction();
    }

    void update() {
        // Acts only on a pointer release and clears it, so later handlers in the same frame do not
        // react to the same tap.
        if (!GameCanvas.isPointerJustRelease) return;
        GameCanvas.isPointerJustRelease = false;
        for (int i = 0; i < menuItems.size(); i++)
            if (GameCanvas.isPointerIn(x, y + i * rh, rw, rh - 1)) {
                choose(i);
                return;
            }
        // A release outside every row closes the menu without running anything.
        showMenu = false;
    }

    void keyPress(int code) {
        int n = menuItems.size();
        // Selection wraps: with 3 items and select 0, code -1 gives (0 + 3 - 1) % 3 = 2.
        if (code == -1) select = (select + n - 1) % n;
        else if (code == -2) select = (select + 1) % n;
        else if (code == -5) choose(select);
        else if (code == -7) showMenu = false;
    }

    void paint(mGraphics g) {
        rw = 20;
        for (int i = 0; i < menuItems.size(); i++)
            rw = Math.max(rw, mFont.tahoma_7b_white.getWidth(((Command) menuItems.elementAt(i)).caption) + 20);
        rw = Math.min(rw, GameCanvas.w - 10);
        x = (GameCanvas.w - rw) / 2;
        // Centred vertically but never less than 4 px from the top; e.g. h = 100 with 8 rows of 18
        // gives (100 - 144) / 2 = -22, so y = 4.
        y = Math.max(4, (GameCanvas.h - menuItems.size() * rh) / 2);
        for (int i = 0; i < menuItems.size(); i++) {
            g.setColor(i == select ? 0x3a4a6e : 0x1b2436);
            g.fillRect(x, y + i * rh, rw, rh - 1);
            mFont.tahoma_7b_white.drawString(g, ((Command) menuItems.elementAt(i)).caption, GameCanvas.w / 2, y + i * rh + 3, 2);
        }
        g.setColor(0xe6c36a);
        g.drawRect(x - 1, y - 1, rw + 1, menuItems.size() * rh);
    }
}
