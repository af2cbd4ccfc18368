package base.game6;

public final class ReLogin implements Runnable {

    private Session_ME session;

    ReLogin(Session_ME session) {
        this.session = session;
    }

    public static void showWaitDialog() {
        // isWait is set after the dialog becomes current.
        GameCanvas.msgdlg.timeShow = 500;
        GameCanvas.msgdlg.gameAA("Đang chờ đăng nhập lại", (Command)null, (Command)null, (Command)null);
        GameCanvas.currentDialog = GameCanvas.msgdlg;
        GameCanvas.msgdlg.isWait = true;
    }

    @Override
    public final void run() {
        // The whole reconnect, login and character select sequence repeats until gameAP is false
        // or the game screen is reached.
        do {
            try {
                GameCanvas.gameAL();
                this.session.gameAB();
                Thread.sleep(5000L);
                this.session.gameAA(Session_ME.gameAM, Session_ME.gameAN);
                GameMidlet.serverLogin = Session_ME.gameAO;
                Service.gI().login(SelectServerScr.uname, SelectServerScr.pass, "2.1.7");
                Session_ME.gameAA(10000L);
                Service.gI().selectCharToPlay(SelectCharScr.fieldAK);
                Session_ME.gameAA(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while(Session_ME.gameAP && GameCanvas.currentScreen != GameScr.instance);
    }
}
