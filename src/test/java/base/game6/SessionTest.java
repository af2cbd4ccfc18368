/*
 * Runs the same log-in and character choice as the game-5 test, but for game 6. Here the headless
 * runtime, the listening socket and serverLogin are set up once for the class in start(), so every
 * test in the class shares them. Only the screens, map and position are checked, and only the
 * peer's socket is closed.
 */
package base.game6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;
import base.lib.Peer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session 6 against a server socket of the test's own: framing, key exchange and XOR both ways. */
public class SessionTest {
    /**
     * Opened once in start() and shared by every test of the class.
     */
    static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        Headless.start();
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new GameMidlet();
        GameMidlet.serverLogin = "127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Pumps the client up to 400 times, 20 ms apart (about 8 s), and fails if the condition never
     * held.
     */
    static void frames(java.util.function.BooleanSupplier until) throws Exception {
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            GameCanvas.gI().update();
            Thread.sleep(20);
        }
        assertTrue(until.getAsBoolean());
    }

    @Test
    public void logInSelectAndEnterTheFarm() throws Exception {
        SelectServerScr scr = SelectServerScr.gI();
        scr.tfUser.text = "an";
        scr.tfPass.text = "123";
        scr.doLogin();
        // accept() blocks until the client, asked to connect by doLogin, reaches the shared
        // socket.
        Peer p = new Peer(server);
        p.serveLogin("an", "123");
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());
        SelectCharScr.gI().choose(0);
        p.serveSelect("an");
        frames(() -> GameCanvas.currentScreen == GameScr.instance);
        assertEquals(184, TileMap.mapID);
        assertEquals(500, Char.getMyChar().cx);
        // The client session is not disconnected here, unlike the game-5 test.
        p.s.close();
    }
}
