/*
 * Plays the server end of one client connection. The constructor accepts it, read() and rd()
 * decode incoming frames, and send() encodes outgoing ones. Once keyExchange() sets key, every
 * byte in each direction is XORed with it. Each direction has its own running index, ri or wi,
 * which is never reset, so every byte must pass through rd() or send() in order. serveLogin() and
 * serveSelect() script the answers and assert each request the client makes.
 */
package base.lib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** One connection accepted by a test's own server socket, speaking the client's framing with the XOR key. */
public class Peer {
    public final Socket s;
    final DataInputStream in;
    final DataOutputStream out;
    byte[] key;
    int ri, wi;

    public Peer(ServerSocket ss) throws Exception {
        s = ss.accept();
        // Sets a 10 s read timeout, so a client that goes quiet fails the test with a timeout
        // instead of hanging it.
        s.setSoTimeout(10000);
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());
    }

    int rd() throws Exception {
        int b = in.readByte();
        // The byte stays signed after the XOR, so commands compare directly with negative values
        // such as -27.
        if (key != null) b ^= key[ri++ % key.length];
        return b;
    }

    /** Reads one frame, which must have this command; returns its payload. */
    public DataInputStream read(int expectCmd) throws Exception {
        assertEquals(expectCmd, rd());
        // Java evaluates the two rd() calls left to right, so the high length byte comes first.
        // For example, 0x01 then 0x2C gives 256 + 44 = 300.
        byte[] d = new byte[(rd() & 0xff) << 8 | rd() & 0xff];
        for (int i = 0; i < d.length; i++) d[i] = (byte) rd();
        return new DataInputStream(new ByteArrayInputStream(d));
    }

    /** A frame as MessageCollector reads it; a long one is -32, cmd, 4-byte length. */
    public void send(int cmd, ByteArrayOutputStream body, boolean longFrame) throws Exception {
        // The header is XORed too, continuing from wi, exactly like the payload.
        byte[] d = body.toByteArray();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(f);
        if (longFrame) {
            w.writeByte(-32);
            w.writeByte(cmd);
            // A long frame carries a 4-byte length after -32 and the command; a short frame
            // carries a 2-byte length.
            w.writeInt(d.length);
        } else {
            w.writeByte(cmd);
            w.writeShort(d.length);
        }
        w.write(d);
        byte[] b = f.toByteArray();
        // With key 7,6,4 and wi at 0, bytes 0 to 2 are XORed with 7, 6 and 4, and byte 3 with 7
        // again.
        if (key != null) for (int i = 0; i < b.length; i++) b[i] ^= key[wi++ % key.length];
        out.write(b);
        out.flush();
    }

    /** Answers the client's -27 with raw key 7,1,2, which both sides turn into 7,6,4. */
    public void keyExchange() throws Exception {
        // The client's -27 request carries no payload and arrives plain, because key is still
        // null.
        assertEquals(0, read(-27).available());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The payload is n = 3 followed by raw bytes 7,1,2. Chaining each byte with the XOR of the
        // one before gives 7, 1^7 = 6, 6^2 = 4.
        b.write(new byte[]{3, 7, 1, 2});
        send(-27, b, false);
        // key is set only after the answer is sent, so the answer itself goes out plain.
        key = new byte[]{7, 6, 4};
    }

    /** The key exchange and the log-in, as the server side: one character of class "Kiếm". */
    public void serveLogin(String user, String pass) throws Exception {
        keyExchange();
        // The log-in frame is the first one decoded with the key.
        DataInputStream r = read(1);
        assertEquals(user, r.readUTF());
        assertEquals(pass, r.readUTF());
        assertEquals("2.1.7", r.readUTF());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        // One character follows: level 10, with head, body and leg 1, 21 and 41.
        w.writeByte(1);
        w.writeUTF(user);
        w.writeUTF("Kiếm");
        w.writeInt(10);
        w.writeShort(1);
        w.writeShort(21);
        w.writeShort(41);
        send(3, b, false);
    }

    /** The character choice, answered with the farm map 184 and the character at (500, 300). */
    public void serveSelect(String user) throws Exception {
        // The client names the character it picked.
        assertEquals(user, read(4).readUTF());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        // Map 184 at 960 x 520 is written first, then character id 5, name, class, the parts, and
        // x 500, y 300.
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
        w.write(new byte[3]); // no items, NPCs or others on the map
        // a long frame (-32) checks that path of the reader with the key on
        send(6, b, true);
    }
}
