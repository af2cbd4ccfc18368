package base.game2;

/**
 * Retries reconnect, login and character selection every cycle.
 */
public final class ReLogin implements Runnable {

    private Session_ME session;

    ReLogin(Session_ME session) {
        this.session = session;
    }

    public static void fieldAA() {
        GameCanvas.msgdlg.timeShow = 500;
        GameCanvas.msgdlg.gameAA("Đang chờ đăng nhập lại", (Command) null, (Command) null, (Command) null);
        GameCanvas.currentDialog = GameCanvas.msgdlg;
        GameCanvas.msgdlg.isWait = true;
    }

    @Override
    public void run() {
        // Repeats until the Session_ME.gameAP flag clears or the game screen becomes current.
        while (true) {
            try {
                GameCanvas.gameAL();
                session.gameAB();
                Thread.sleep(5000);
                session.gameAA(Session_ME.gameAM, Session_ME.gameAN);
                GameMidlet.serverLogin = Session_ME.gameAO;
                Service.gI().login(SelectServerScr.uname, SelectServerScr.pass, "2.1.7");
                Session_ME.gameAA(10000L);

                Service.gI().selectCharToPlay(SelectCharScr.fieldAK);
                Session_ME.gameAA(5000L);
            } catch (InterruptedException e) {
                // An interrupt only cuts this attempt short. The exit check below still runs.
                e.printStackTrace();
            }
            if (!Session_ME.gameAP || GameCanvas.currentScreen == GameScr.instance) {
                return;
            }
        }
    }
}
