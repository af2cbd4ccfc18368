/*
 * Holds one network message: a command byte plus either a buffer to write into (first constructor)
 * or a stream over received bytes (second). Only the matching accessor returns a stream; the other
 * returns null. getData gives an empty array for a received message, and cleanup closes whichever
 * stream exists and ignores errors.
 */
package base.game4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Tin nhắn mạng: mã lệnh và nội dung, đọc bằng reader(), viết bằng writer(). */
public class Message {
    public byte command;
    private ByteArrayOutputStream os;
    private DataOutputStream dos;
    private DataInputStream dis;

    public Message(byte command) {
        this.command = command;
        os = new ByteArrayOutputStream();
        dos = new DataOutputStream(os);
    }

    public Message(byte command, byte[] data) {
        this.command = command;
        dis = new DataInputStream(new ByteArrayInputStream(data));
    }

    public DataInputStream reader() {
        return dis;
    }

    public DataOutputStream writer() {
        return dos;
    }

    byte[] getData() {
        return os == null ? new byte[0] : os.toByteArray();
    }

    public void cleanup() {
        try {
            if (dis != null) dis.close();
            if (dos != null) dos.close();
        } catch (Exception e) {
        }
    }
}
