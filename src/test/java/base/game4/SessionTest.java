package base.game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Session 4 against a server socket of the test's own: key exchange, XOR both ways, log-in, the farm. */
public class SessionTest {
    Socket s;
    DataInputStream in;
    DataOutputStream out;
    byte[] key;
    int ri, wi;

    int rd() throws Exception {
        int b = in.readByte();
        if (key != null) b ^= key[ri++ % key.length];
        return b;
    }

    DataInputStream read(int expectCmd) throws Exception {
        assertEquals(expectCmd, rd());
        byte[] d = new byte[(rd() & 0xff) << 8 | rd() & 0xff];
        for (int i = 0; i < d.length; i++) d[i] = (byte) rd();
        return new DataInputStream(new ByteArrayInputStream(d));
    }

    /** A frame as MessageCollector reads it; a long one is -32, cmd, 4-byte length. */
    void send(int cmd, ByteArrayOutputStream body, boolean longFrame) throws Exception {
        byte[] d = body.toByteArray();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(f);
        if (longFrame) {
            w.writeByte(-32);
            w.writeByte(cmd);
            w.writeInt(d.length);
        } else {
            w.writeByte(cmd);
            w.writeShort(d.length);
        }
        w.write(d);
        byte[] b = f.toByteArray();
        if (key != null) for (int i = 0; i < b.length; i++) b[i] ^= key[wi++ % key.length];
        out.write(b);
        out.flush();
    }

    static void frames(java.util.function.BooleanSupplier until) throws Exception {
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            GameCanvas.gameAA().update();
            Thread.sleep(20);
        }
        assertTrue(until.getAsBoolean());
    }

    @Test
    public void logInSelectAndEnterTheFarm() throws Exception {
        Headless.start();
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new GameMidlet();
        GameMidlet.serverLogin = "127.0.0.1:" + server.getLocalPort();
        SelectServerScr scr = SelectServerScr.gI();
        scr.tfUser.text = "an";
        scr.tfPass.text = "123";
        scr.doLogin();
        s = server.accept();
        s.setSoTimeout(10000);
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());

        // the key request, then raw key 7,1,2, which both sides turn into 7,6,4
        assertEquals(0, read(-27).available());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{3, 7, 1, 2});
        send(-27, b, false);
        key = new byte[]{7, 6, 4};

        DataInputStream r = read(1);
        assertEquals("an", r.readUTF());
        assertEquals("123", r.readUTF());
        assertEquals("2.1.7", r.readUTF());
        assertTrue(Session_ME.isEncrypted(Session_ME.instance()));
        b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        w.writeByte(1);
        w.writeUTF("an");
        w.writeUTF("Kiếm");
        w.writeInt(10);
        w.writeShort(1);
        w.writeShort(21);
        w.writeShort(41);
        send(3, b, false);
        frames(() -> GameCanvas.currentScreen == SelectCharScr.gI());

        SelectCharScr.gI().choose(0);
        assertEquals("an", read(4).readUTF());
        b = new ByteArrayOutputStream();
        w = new DataOutputStream(b);
        w.writeShort(184);
        w.writeShort(960);
        w.writeShort(520);
        w.writeInt(5);
        w.writeUTF("an");
        w.writeUTF("Kiếm");
        w.writeShort(1);
        w.writeShort(21);
        w.writeShort(41);
        w.writeShort(500);
        w.writeShort(300);
        w.write(new byte[3]); // no items, NPCs or others on the map
        send(6, b, true);
        frames(() -> GameCanvas.currentScreen == GameScr.instance);
        assertEquals(184, TileMap.mapID);
        assertEquals(500, Char.getMyChar().cx);
        assertTrue(Session_ME.instance().lastActivity > 0);
        s.close();
        Session_ME.instance().reset();
    }
}
