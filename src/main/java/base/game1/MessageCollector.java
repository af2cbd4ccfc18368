/*
 * Runs as a session's reader thread, reading one framed message per pass: a command byte, a length
 * in one of three header forms, then exactly that many payload bytes, decrypted when the session
 * is encrypted. It updates the session's byte counters, size text and activity time, then either
 * installs a new key or passes the message to the listener.
 */
package base.game1;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reader loop for one session. It reads one framed message per pass from input until connected is
 * cleared or a read throws.
 */
public final class MessageCollector implements Runnable {

    private Session_ME session;

    MessageCollector(Session_ME session) {
        this.session = session;
    }

    public final void run() {
        try {
            while (session.connected) {
                int len;
                byte cmd = session.input.readByte();
                if (Session_ME.isEncrypted(session))
                    cmd = Session_ME.decrypt(session, cmd);

                // A first byte of -32 marks the long header: the real command follows, then a
                // four-byte big-endian length, each byte masked to 0..255, so 00 01 00 02 gives
                // 65538.
                if (cmd == -32) {
                    cmd = session.input.readByte();
                    if (Session_ME.isEncrypted(session))
                        cmd = Session_ME.decrypt(session, cmd);

                    byte b1 = Session_ME.decrypt(session, session.input.readByte());
                    byte b2 = Session_ME.decrypt(session, session.input.readByte());
                    byte b3 = Session_ME.decrypt(session, session.input.readByte());
                    byte b4 = Session_ME.decrypt(session, session.input.readByte());
                    len = ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
                } else if (Session_ME.isEncrypted(session)) {
                    byte b1 = session.input.readByte();
                    byte b2 = session.input.readByte();
                    len = ((Session_ME.decrypt(session, b1) & 0xff) << 8) | (Session_ME.decrypt(session, b2) & 0xff);
                } else {
                    len = session.input.readUnsignedShort();
                }

                // Only the four-byte form can go negative, when its top bit is set; that is
                // treated as a read failure.
                if (len < 0)
                    throw new IOException();
                // Allocation starts at no more than 4096 bytes, so a large declared length costs
                // memory only as bytes arrive.
                byte[] data = new byte[Math.min(len, 4096)];
                int n = 0, m = 0;
                while (n != -1 && m < len) {
                    if (m == data.length) {
                        // Doubling stops once it would reach or pass len. For len 10000 the buffer
                        // goes 4096, 8192, 10000, so it always ends exactly len long, and the
                        // decrypt loop covers only payload.
                        int size = data.length > len - data.length ? len : data.length * 2;
                        byte[] grown = new byte[size];
                        System.arraycopy(data, 0, grown, 0, m);
                        data = grown;
                    }
                    n = session.input.read(data, m, data.length - m);
                    if (n > 0) {
                        m += n;
                        // Độ dài đọc(n), cộng Độ dài cmd(1) + Độ dài length(4) ở lần đọc đầu
                        session.totalBytes += n + (m == n ? 1 + 4 : 0);
                        int k = session.totalBytes + session.baseBytes;
                        // k = 2560 gives "2.5Kb", since the remainder 512 divided by 102 yields
                        // the tenths digit 5.
                        session.sizeText = k / 1024 + "." + (k % 1024) / 102 + "Kb";
                    }
                }
                // A read of -1 leaves the loop early, and the short payload is raised as
                // EOFException so it takes the error path.
                if (m < len)
                    throw new EOFException();
                if (Session_ME.isEncrypted(session)) {
                    for (int i = 0; i < data.length; i++)
                        data[i] = Session_ME.decrypt(session, data[i]);
                }

                session.lastActivity = System.currentTimeMillis();
                Message message;
                // Command -27 is consumed here to fill key and never reaches listener.
                if ((message = new Message(cmd, data)).command == -27) {
                    storeKey(message);
                    continue;
                }
                session.listener.onMessage(message);
            }
        } catch (Exception e) {
            // Errors are acted on only while connected is still set. If more than 500 ms have passed
            // since Session_ME.connectTime(session), listener.onClosed() runs; otherwise listener.onError()
            // runs.
            if (session.connected) {
                if (session.connection != null)
                    session.closeConnection();
                if (session.listener != null) {
                    if (System.currentTimeMillis() - Session_ME.connectTime(session) > 500L) {
                        session.listener.onClosed();
                        return;
                    }
                    session.listener.onError();
                }
            }
        }
    }

    /**
     * The payload is a signed count byte, then that many bytes. Each byte is XORed with the
     * already-updated byte before it, so 3, 5, 6 becomes 3, 6, 0, and only then does processKey
     * run. A negative count throws NegativeArraySizeException, which run's catch handles.
     */
    private void storeKey(Message message) {
        try {
            byte count = message.reader().readByte();
            session.key = new byte[count];
            for (int i = 0; i < count; i++)
                session.key[i] = message.reader().readByte();

            for (int i = 0; i < session.key.length - 1; i++)
                session.key[i + 1] = (byte) (session.key[i + 1] ^ session.key[i]);

            Session_ME.processKey(session);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
