/*
 * Drives the game-5 client from the login screen to the farm, with Peer acting as the server end
 * of the connection. Each Peer call answers one client request. The frames() call after it pumps
 * the client until the expected screen appears, so the client and the fake server take turns on
 * one thread. At the end the test checks the map, the character's x, that XOR is on and that the
 * session recorded a receive.
 */
package base.game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;
import base.lib.Peer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Session 5 against a server socket of the test's own: key exchange, XOR both ways, log-in, the farm. */
public class SessionTest {
    /**
     * Runs up to 400 updates 20 ms apart (about 8 s) and stops as soon as the condition holds. The
     * final assert fails the test if the condition never held.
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
        Headless.start();
        // Port 0 lets the system pick a free port on loopback, and serverLogin below points the
        // client at it.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new GameMidlet();
        GameMidlet.serverLogin = "127.0.0.1:" + server.getLocalPort();
        SelectServerScr scr = SelectServerScr.gI();
        scr.tfUser.text = "an";
        scr.tfPass.text = "123";
        // The client is asked to log in first because Peer's constructor waits in accept() on this
        // same thread.
        scr.doLogin();
        Peer p = new Peer(server);
        p.serveLogin("an", "123");
        // serveLogin could decode the log-in frame only with the key, so by now the client has
        // switched to XOR.
        assertTrue(Session_ME.isEncrypted(Session_ME.instance()));
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());

        SelectCharScr.gI().choose(0);
        p.serveSelect("an");
        frames(() -> GameCanvas.currentScreen == GameScr.instance);
        // Map 184 and x 500 are the values serveSelect wrote into its map frame.
        assertEquals(184, TileMap.mapID);
        assertEquals(500, Char.getMyChar().cx);
        assertTrue(Session_ME.instance().lastActivity > 0);
        // Both ends are closed so the connection does not outlive the test.
        p.s.close();
        Session_ME.instance().disconnect();
    }
}
