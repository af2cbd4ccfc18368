/*
 * Login screen kept as a singleton, with user and password fields. Taps and keys move focus
 * between the fields or trigger doLogin. doLogin validates the input on the calling thread and
 * stores it in the static uname and pass. It then connects and sends the login on a separate
 * thread, and reports failures through an OK dialog. fx and fy give the form origin, and update
 * and paint use the same offsets, so the tap areas match the drawn fields.
 */
package base.game6;

import base.lib.mGraphics;

/** Màn hình đăng nhập: tài khoản, mật khẩu, máy chủ theo thiết lập nso.server. */
class SelectServerScr extends mScreen {
    static String uname = "", pass = "";
    private static SelectServerScr instance;
    final TField tfUser = new TField(), tfPass = new TField();
    TField focus = tfUser;

    SelectServerScr() {
        // The password field draws asterisks in place of its text.
        tfPass.isPassword = true;
    }

    static SelectServerScr gI() {
        if (instance == null) instance = new SelectServerScr();
        return instance;
    }

    private int fx() {
        // Left edge of the 180 px form, which centres it horizontally.
        return GameCanvas.w / 2 - 90;
    }

    private int fy() {
        return GameCanvas.h / 2 - 50;
    }

    @Override
    void update() {
        if (!Ui26.inputOk()) return;
        // Tap areas mirror paint: user field at fy, password field at fy + 40, and the 30 px tall
        // login button at fy + 72.
        if (Ui26.tap(fx(), fy(), 180, 18)) focus = tfUser;
        else if (Ui26.tap(fx(), fy() + 40, 180, 18)) focus = tfPass;
        else if (Ui26.tap(fx(), fy() + 72, 180, 30)) doLogin();
    }

    @Override
    boolean keyPress(int code) {
        // Confirm on the user field moves focus to the password field, and on the password field
        // it logs in. Up or down toggles focus, and any other key is typed into the focused field.
        if (code == -5) {
            if (focus == tfUser) focus = tfPass;
            else doLogin();
        } else if (code == -1 || code == -2) {
            focus = focus == tfUser ? tfPass : tfUser;
        } else focus.keyPress(code);
        return true;
    }

    /** Tên hoặc mật khẩu trống thì báo ngay, không gửi gì; không thì kết nối rồi đăng nhập. */
    void doLogin() {
        // Only the user name is trimmed; the password is kept as typed.
        final String u = tfUser.text.trim(), p = tfPass.text;
        if (u.length() == 0 || p.length() == 0) {
            GameCanvas.startOKDlg("Hãy nhập tên tài khoản và mật khẩu.");
            return;
        }
        uname = u;
        pass = p;
        GameCanvas.startWaitDlg("Đang kết nối");
        // The network work runs on its own thread, using the final copies u and p.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String server = GameMidlet.serverLogin;
                    // serverLogin is split at its last colon; e.g. "h:80" gives host "h" and port
                    // 80. A value with no colon makes substring throw, and the catch below reports
                    // it.
                    int i = server.lastIndexOf(':');
                    Session_ME s = Session_ME.instance();
                    // Any earlier connection is dropped before reconnecting.
                    s.disconnect();
                    s.connect(server.substring(0, i), Integer.parseInt(server.substring(i + 1)));
                    // connect returns after its timeouts even on failure. The check also needs the
                    // key to have arrived, because connected alone is not enough.
                    if (!s.isConnected()) {
                        GameCanvas.startOKDlg("Không kết nối được máy chủ " + server + ".");
                        return;
                    }
                    Service.gI().login(u, p, "2.1.7");
                } catch (Exception e) {
                    GameCanvas.startOKDlg("Lỗi kết nối: " + e.getMessage());
                }
            }
        }, "login").start();
    }

    @Override
    void paint(mGraphics g) {
        g.setColor(Ui26.NAVY);
        g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
        Ui26.sparks(g);
        Ui26.text(g, "ĐĂNG NHẬP", GameCanvas.w / 2, fy() - 30, Ui26.GOLD, 14, 2, true);
        Ui26.text(g, "Tài khoản", fx(), fy() - 7, Ui26.SKY, 9, 0, false);
        tfUser.paint(g, fx(), fy(), 180, focus == tfUser);
        Ui26.text(g, "Mật khẩu", fx(), fy() + 33, Ui26.SKY, 9, 0, false);
        tfPass.paint(g, fx(), fy() + 40, 180, focus == tfPass);
        g.setColor(Ui26.GOLD);
        g.fillRect(fx(), fy() + 72, 180, 30);
        Ui26.cta(g, "Đăng nhập", fx(), fy() + 72, 180, 30, false);
        Ui26.text(g, "Máy chủ: " + GameMidlet.serverLogin, GameCanvas.w / 2, fy() + 118, Ui26.HINT, 8, 2, false);
    }
}
