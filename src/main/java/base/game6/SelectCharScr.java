/*
 * Character selection screen kept as a singleton. setChars builds the rows from parallel name and
 * class arrays, closes any dialog and shows the screen. Choosing a row stores its name in
 * selectedName, shows a wait dialog and asks the server to enter the game with that name. The
 * preview draws the selected character from its looks entry.
 */
package base.game6;

import base.lib.mGraphics;

/** Chọn nhân vật của tài khoản; selectedName là tên nhân vật chọn lần cuối. */
class SelectCharScr extends mScreen {
    static String selectedName;
    private static SelectCharScr instance;
    String[] names = new String[0], rows = new String[0];
    int[][] looks = new int[0][];
    int sel;

    static SelectCharScr gI() {
        if (instance == null) instance = new SelectCharScr();
        return instance;
    }

    void setChars(String[] names, String[] classes, int[][] looks) {
        this.names = names;
        this.looks = looks;
        rows = new String[names.length];
        // classes must be at least as long as names; each row reads "name (class)".
        for (int i = 0; i < names.length; i++) rows[i] = names[i] + " (" + classes[i] + ")";
        sel = 0;
        GameCanvas.endDlg();
        switchToMe();
    }

    void choose(int i) {
        // Out-of-range indexes are ignored, leaving sel and selectedName unchanged.
        if (i < 0 || i >= names.length) return;
        sel = i;
        selectedName = names[i];
        GameCanvas.startWaitDlg("Đang vào game");
        Service.gI().selectCharToPlay(selectedName);
    }

    @Override
    void update() {
        if (Ui26.inputOk()) choose(Ui26.choiceTap(rows.length));
    }

    @Override
    boolean keyPress(int code) {
        // With no rows, every key is swallowed and sel stays unchanged.
        if (rows.length == 0) return true;
        if (code == -1) sel = (sel + rows.length - 1) % rows.length;
        else if (code == -2) sel = (sel + 1) % rows.length;
        else if (code == -5) choose(sel);
        return true;
    }

    @Override
    void paint(mGraphics g) {
        g.setColor(Ui26.NAVY);
        g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
        Ui26.sparks(g);
        Ui26.choice(g, "Chọn nhân vật", rows, sel);
        // If looks is shorter than rows, no figure is drawn. Each entry needs at least three part
        // ids, which are passed in the order 0, 2, 1.
        if (sel < looks.length) {
            int[] l = looks[sel];
            Ui26.hero(g, Ui26.part(l[0]), Ui26.part(l[2]), Ui26.part(l[1]), null, GameCanvas.w / 6, GameCanvas.h - 16, 2);
        }
    }
}
