/*
 * Runs session 1 against a real loopback socket whose other end is a Peer that the test drives. It
 * checks log-in, character selection, entry to map 184, the automatic re-login after a drop, the
 * server's refusal text and byte counting on a split read. One server socket and one GameMidlet
 * serve every test, so each test closes its peer and disconnects the session before it ends.
 * frames pumps GameCanvas updates until a condition holds, because the replies come in
 * asynchronously.
 */
package base.game1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;
import base.lib.Peer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session 1 against a server socket of the test's own: framing, key exchange and XOR both ways. */
public class SessionTest {
    static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        Headless.start();
        // Port 0 takes a free port on loopback, and serverLogin then points the client at it.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new GameMidlet();
        GameMidlet.serverLogin = "127.0.0.1:" + server.getLocalPort();
    }

    static void frames(java.util.function.BooleanSupplier until) throws Exception {
        // At most 400 updates, 20 ms apart, which is about 8 seconds, before the final assert
        // fails the test.
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            GameCanvas.gI().update();
            Thread.sleep(20);
        }
        assertTrue(until.getAsBoolean());
    }

    @Test
    public void logInSelectEnterAndLogInAgainAfterADrop() throws Exception {
        SelectServerScr scr = SelectServerScr.gI();
        scr.switchToMe();

        // an empty password is refused on the screen and nothing is sent
        scr.tfUser.text = "an";
        scr.tfPass.text = "";
        scr.doLogin();
        assertSame(GameCanvas.msgdlg, GameCanvas.currentDialog);
        assertTrue(GameCanvas.msgdlg.text.contains("mật khẩu"));
        assertFalse(Session_ME.instance().isConnected());
        GameCanvas.endDlg();

        scr.tfPass.text = "123";
        scr.doLogin();
        // Peer accepts the client's connect, and serveLogin and serveSelect answer the way the
        // server would.
        Peer p = new Peer(server);
        p.serveLogin("an", "123");
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());
        SelectCharScr.gI().choose(0);
        p.serveSelect("an");
        frames(() -> GameCanvas.currentScreen == GameScr.instance);
        assertEquals(184, TileMap.mapID);
        assertEquals("an", Char.getMyChar().cName);
        assertEquals(500, Char.getMyChar().cx);

        // the server drops the connection: the session waits, then logs in again by itself
        // (a drop within 500 ms of connecting counts as a failed connect)
        Thread.sleep(600);
        // Closing only the peer's socket is the drop; the client must show the waiting dialog and
        // set relogin by itself.
        p.s.close();
        frames(() -> GameCanvas.currentDialog == GameCanvas.msgdlg && GameCanvas.msgdlg.isWait);
        assertEquals("Đang chờ đăng nhập lại", GameCanvas.msgdlg.text);
        assertTrue(Session_ME.relogin);
        // The same server socket accepts the client's second connect.
        Peer again = new Peer(server);
        again.serveLogin("an", "123");
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());
        again.serveSelect("an");
        frames(() -> GameCanvas.currentScreen == GameScr.instance && GameCanvas.currentDialog == null);
        again.s.close();
        Controller.gI().inGame = false;
        // Ends with no live connection, for the other tests that share the server socket.
        Session_ME.instance().disconnect();
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        SelectServerScr scr = SelectServerScr.gI();
        scr.switchToMe();
        scr.tfUser.text = "binh";
        scr.tfPass.text = "sai";
        scr.doLogin();
        Peer p = new Peer(server);
        // The test plays the server by hand: the key exchange, then reading the client's command 1
        // log-in, then answering with command 2 and a UTF text.
        p.keyExchange();
        p.read(1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF("Sai mật khẩu");
        p.send(2, b, false);
        frames(() -> GameCanvas.currentDialog == GameCanvas.msgdlg && "Sai mật khẩu".equals(GameCanvas.msgdlg.text));
        // The server's text is shown as it came, and the screen stays on server selection.
        assertSame(scr, GameCanvas.currentScreen);
        p.s.close();
        Session_ME.instance().disconnect();
        GameCanvas.endDlg();
    }

    @Test
    public void aMessageReadInPiecesCountsItsBytesOnce() throws Exception {
        Session_ME s = new Session_ME();
        // With no listener and the connected flag forced on, only the collector's reading and
        // counting are under test.
        s.listener = null;
        s.connected = true;
        // the key message -27, 4 bytes long, handed over 3 bytes a read
        s.input = new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[]{-27, 0, 4, 3, 7, 1, 2}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        new MessageCollector(s).run();
        // The count must be 9 even though the payload took two reads.
        assertEquals(4 + 1 + 4, s.totalBytes);
    }
}
