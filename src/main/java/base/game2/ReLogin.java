/*
 * Reconnects on its own thread: each pass disconnects the session, waits 5 seconds, reconnects to
 * the last host and port, logs in again with the stored account, then selects the stored
 * character, waiting for server replies between steps. After each pass it stops once the relogin
 * flag is off or the game screen is current.
 */
package base.game2;

public final class ReLogin implements Runnable {

    private Session_ME session;

    ReLogin(Session_ME session) {
        this.session = session;
    }

    public static void showReloginWait() {
        GameCanvas.msgdlg.timeShow = 500;
        GameCanvas.msgdlg.setInfo("Đang chờ đăng nhập lại", null, null, null);
        GameCanvas.currentDialog = GameCanvas.msgdlg;
        // Marks the message dialog as a wait dialog while the reconnect runs.
        GameCanvas.msgdlg.isWait = true;
    }

    @Override
    public void run() {
        // Repeats until the Session_ME.relogin flag clears or the game screen becomes current.
        while (true) {
            try {
                GameCanvas.prepareRelogin();
                session.disconnect();
                Thread.sleep(5000);
                session.connect(Session_ME.lastHost, Session_ME.lastPort);
                GameMidlet.serverLogin = Session_ME.lastServer;
                Service.gI().login(SelectServerScr.uname, SelectServerScr.pass, "2.1.7");
                Session_ME.waitAnswer(10000L);

                Service.gI().selectCharToPlay(SelectCharScr.selectedName);
                Session_ME.waitAnswer(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!Session_ME.relogin || GameCanvas.currentScreen == GameScr.instance) {
                return;
            }
        }
    }
}
