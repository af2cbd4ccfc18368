package base.game5;

public final class ReLogin implements Runnable
{

    private Session_ME session;

    ReLogin(Session_ME session)
    {
        this.session = session;
    }

    /**
     * Hiện hộp thoại chờ đăng nhập lại.
     */
    public static void showWaitDialog()
    {
        GameCanvas.msgdlg.timeShow = 500;
        GameCanvas.msgdlg.setInfo("Đang chờ đăng nhập lại", null, null, null);
        GameCanvas.currentDialog = GameCanvas.msgdlg;
        GameCanvas.msgdlg.isWait = true;
    }

    @Override
    public final void run()
    {
        // Repeats until Session_ME.relogin is false or the game screen is current. Each pass waits
        // 5 s before reconnecting, logging in and selecting the same character.
        do
            try
            {
                GameCanvas.prepareRelogin();
                session.disconnect();
                Thread.sleep(5000);
                // Kết nối lại rồi đăng nhập và vào lại nhân vật cũ
                session.connect(Session_ME.lastHost, Session_ME.lastPort);
                GameMidlet.serverLogin = Session_ME.lastServer;
                Service.gI().login(SelectServerScr.uname,
                        SelectServerScr.pass, "2.1.7");
                Session_ME.waitAnswer(10000L);
                Service.gI().selectCharToPlay(SelectCharScr.selectedName);
                Session_ME.waitAnswer(5000L);
            }
            catch(InterruptedException e)
            {
                // An interrupt is only printed; the loop condition is still checked and the
                // attempt may repeat.
                e.printStackTrace();
            }
        while(Session_ME.relogin && GameCanvas.currentScreen != GameScr.instance);
    }
}
