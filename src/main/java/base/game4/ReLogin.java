/*
 * Runs in the background to reconnect the stored session: each pass resets it, waits, reconnects
 * to the last host and port, logs in with the saved credentials and selects the saved character.
 * showReLoginWait puts up the wait dialog.
 */
package base.game4;

public final class ReLogin implements Runnable {

    ReLogin(Session_ME session) {
        this.session = session;
    }

    public static void showReLoginWait() {
        // Marks the message dialog as waiting and makes it the current dialog.
        GameCanvas.msgdlg.timeShow = 500;
        GameCanvas.msgdlg.setInfo("\u0110ang ch\u1edd \u0111\u0103ng nh\u1eadp l\u1ea1i", null, null, null);
        GameCanvas.currentDialog = GameCanvas.msgdlg;
        GameCanvas.msgdlg.isWait = true;
    }

    @Override
    public void run() {
        // The whole reconnect, login and character selection is retried until Session_ME.relogin is
        // cleared or the game screen is current. Each pass waits at least 5 seconds.
        do {
            try {
                // Preparing and resetting come before the sleep, so every retry starts fresh.
                GameCanvas.prepareRelogin();
                session.reset();
                Thread.sleep(5000L);
                session.connect(Session_ME.lastHost, Session_ME.lastPort);
                GameMidlet.serverLogin = Session_ME.lastServer;
                Service.gI()
                        .login(SelectServerScr.uname, SelectServerScr.pass,
                                "2.1.7");
                // waitAnswer gets 10000 ms after the login and 5000 ms after the selection.
                Session_ME.waitAnswer(10000L);
                Service.gI().selectCharToPlay(SelectCharScr.selectedName);
                Session_ME.waitAnswer(5000L);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop condition still decides whether to
                // retry.
                e.printStackTrace();
            }
        } while (Session_ME.relogin && GameCanvas.currentScreen != GameScr.instance);
    }

    private Session_ME session;
}
