package base.game1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session 1 against a server socket of the test's own: framing, key exchange and XOR both ways. */
public class SessionTest {
    /** One accepted connection, speaking the client's framing with the XOR key. */
    static class Peer {
        final Socket s;
        final DataInputStream in;
        final DataOutputStream out;
        byte[] key;
        int ri, wi;

        Peer(ServerSocket ss) throws Exception {
            s = ss.accept();
            s.setSoTimeout(10000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
        }

        int rd() throws Exception {
            int b = in.readByte();
            if (key != null) b ^= key[ri++ % key.length];
            return b;
        }

        /** Reads one frame; returns {cmd} followed by the payload in a DataInputStream. */
        DataInputStream read(int expectCmd) throws Exception {
            int cmd = rd();
            assertEquals(expectCmd, cmd);
            int len = (rd() & 0xff) << 8 | rd() & 0xff;
            byte[] d = new byte[len];
            for (int i = 0; i < len; i++) d[i] = (byte) rd();
            return new DataInputStream(new java.io.ByteArrayInputStream(d));
        }

        void send(int cmd, ByteArrayOutputStream body, boolean longFrame) throws Exception {
            byte[] d = body.toByteArray();
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            if (longFrame) {
                f.write(-32);
                f.write(cmd);
                new DataOutputStream(f).writeInt(d.length);
            } else {
                f.write(cmd);
                new DataOutputStream(f).writeShort(d.length);
            }
            f.write(d);
            byte[] b = f.toByteArray();
            if (key != null) for (int i = 0; i < b.length; i++) b[i] ^= key[wi++ % key.length];
            out.write(b);
            out.flush();
        }

        /** Answers the client's -27 with raw key 7,1,2, which both sides turn into 7,6,4. */
        void keyExchange() throws Exception {
            DataInputStream r = read(-27);
            assertEquals(0, r.available());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(new byte[]{3, 7, 1, 2});
            send(-27, b, false);
            key = new byte[]{7, 6, 4};
        }
    }

    static ByteArrayOutputStream body() {
        return new ByteArrayOutputStream();
    }

    static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        Headless.start();
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new GameMidlet();
        GameMidlet.serverLogin = "127.0.0.1:" + server.getLocalPort();
    }

    static void frames(java.util.function.BooleanSupplier until) throws Exception {
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            GameCanvas.gameAA().update();
            Thread.sleep(20);
        }
        assertTrue(until.getAsBoolean());
    }

    /** Logs in and selects on an accepted connection, as the server side. */
    static void serveLogin(Peer p, String user, String pass) throws Exception {
        p.keyExchange();
        DataInputStream r = p.read(1);
        assertEquals(user, r.readUTF());
        assertEquals(pass, r.readUTF());
        assertEquals("2.1.7", r.readUTF());
        ByteArrayOutputStream b = body();
        DataOutputStream w = new DataOutputStream(b);
        w.writeByte(1);
        w.writeUTF(user);
        w.writeUTF("Kiếm");
        w.writeInt(10);
        w.writeShort(1);
        w.writeShort(21);
        w.writeShort(41);
        p.send(3, b, false);
    }

    static void serveSelect(Peer p, String user) throws Exception {
        assertEquals(user, p.read(4).readUTF());
        ByteArrayOutputStream b = body();
        DataOutputStream w = new DataOutputStream(b);
        w.writeShort(184);
        w.writeShort(960);
        w.writeShort(520);
        w.writeInt(5);
        w.writeUTF(user);
        w.writeUTF("Kiếm");
        w.writeShort(1);
        w.writeShort(21);
        w.writeShort(41);
        w.writeShort(500);
        w.writeShort(300);
        w.writeByte(0);
        w.writeByte(0);
        w.writeByte(0);
        // a long frame (-32) checks that path of the reader with the key on
        p.send(6, b, true);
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
        assertFalse(Session_ME.gameAA().isConnected());
        GameCanvas.endDlg();

        scr.tfPass.text = "123";
        scr.doLogin();
        Peer p = new Peer(server);
        serveLogin(p, "an", "123");
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());
        SelectCharScr.gI().choose(0);
        serveSelect(p, "an");
        frames(() -> GameCanvas.currentScreen == GameScr.instance);
        assertEquals(184, TileMap.mapID);
        assertEquals("an", Char.getMyChar().cName);
        assertEquals(500, Char.getMyChar().cx);

        // the server drops the connection: the session waits, then logs in again by itself
        // (a drop within 500 ms of connecting counts as a failed connect)
        Thread.sleep(600);
        p.s.close();
        frames(() -> GameCanvas.currentDialog == GameCanvas.msgdlg && GameCanvas.msgdlg.isWait);
        assertEquals("Đang chờ đăng nhập lại", GameCanvas.msgdlg.text);
        assertTrue(Session_ME.gameAP);
        Peer again = new Peer(server);
        serveLogin(again, "an", "123");
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());
        serveSelect(again, "an");
        frames(() -> GameCanvas.currentScreen == GameScr.instance && GameCanvas.currentDialog == null);
        again.s.close();
        Controller.gI().inGame = false;
        Session_ME.gameAA().gameAB();
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        SelectServerScr scr = SelectServerScr.gI();
        scr.switchToMe();
        scr.tfUser.text = "binh";
        scr.tfPass.text = "sai";
        scr.doLogin();
        Peer p = new Peer(server);
        p.keyExchange();
        p.read(1);
        ByteArrayOutputStream b = body();
        new DataOutputStream(b).writeUTF("Sai mật khẩu");
        p.send(2, b, false);
        frames(() -> GameCanvas.currentDialog == GameCanvas.msgdlg && "Sai mật khẩu".equals(GameCanvas.msgdlg.text));
        assertSame(scr, GameCanvas.currentScreen);
        p.s.close();
        Session_ME.gameAA().gameAB();
        GameCanvas.endDlg();
    }
}
