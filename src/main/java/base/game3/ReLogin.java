/*
 * Rebuilds a dropped connection on its own thread: it disconnects, waits, reconnects to the last
 * host and port, logs in again with the saved credentials and reselects the last character. Each
 * step waits for a server answer before the next one is sent.
 */
package base.game3;

public final class ReLogin implements Runnable {
	private Session_ME session;

	ReLogin(Session_ME conn) {
		this.session = conn;
	}

	public static void showReloginWait() {
		// Shows the wait dialog; the thread itself never calls this.
		GameCanvas.msgdlg.timeShow = 500;
		GameCanvas.msgdlg.setInfo("Đang chờ đăng nhập lại", null, null, null);
		GameCanvas.currentDialog = GameCanvas.msgdlg;
		GameCanvas.msgdlg.isWait = true;
	}

	@Override
	public void run() {
		// The body runs at least once and repeats while relogin holds and the game screen has not
		// been reached.
		do {
			try {
				GameCanvas.prepareRelogin();
				this.session.disconnect();
				// Waits 5 seconds between the disconnect and the new connection.
				Thread.sleep(5000L);
				this.session.connect(Session_ME.lastHost, Session_ME.lastPort);
				GameMidlet.serverLogin = Session_ME.lastServer;
				Service.gI().login(SelectServerScr.uname, SelectServerScr.pass, "2.1.7");
				// Waits up to 10 s for the login reply before selecting the character.
				Session_ME.waitAnswer(10000L);
				Service.gI().selectCharToPlay(SelectCharScr.selectedName);
				Session_ME.waitAnswer(5000L);
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop condition still decides whether to retry.
				e.printStackTrace();
			}
		} while ((Session_ME.relogin) && (GameCanvas.currentScreen != GameScr.instance));
	}
}
