/*
 * Sets up a session: it records itself, reads the login server from a system property with a
 * built-in default, creates the canvas and opens the server selection screen.
 */
package base.game5;

/** Khởi động phiên: tạo GameCanvas và vào màn hình đăng nhập. */
public class GameMidlet {
    static String serverLogin;
    public static GameMidlet instance;
    public final GameCanvas gameCanvas;

    public GameMidlet() {
        instance = this;
        serverLogin = System.getProperty("nso.server", "127.0.0.1:14444");
        gameCanvas = new GameCanvas();
        SelectServerScr.gI().switchToMe();
    }
}
