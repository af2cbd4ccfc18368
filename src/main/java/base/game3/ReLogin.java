package base.game3;

public final class ReLogin implements Runnable {
	private Session_ME session;

	ReLogin(Session_ME conn) {
		this.session = conn;
	}

	public static void showReloginWait() {
		GameCanvas.msgdlg.timeShow = 500;
		GameCanvas.msgdlg.gameAA("Đang chờ đăng nhập lại", (Command) null, (Command) null, (Command) null);
		GameCanvas.currentDialog = GameCanvas.msgdlg;
		GameCanvas.msgdlg.isWait = true;
	}

	@Override
	public void run() {
		// The body runs at least once and repeats while gameAP holds and the game screen has not
		// been reached.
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
		} while ((Session_ME.gameAP) && (GameCanvas.currentScreen != GameScr.instance));
	}
}
