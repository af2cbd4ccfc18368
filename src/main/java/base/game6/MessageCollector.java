/*
 * Reads framed messages from the session's input stream until the session's connected flag is
 * cleared, decrypting header and body whenever the session reports encryption. Each frame is a
 * command byte, a length and a body. A -27 frame installs the session key and is consumed here,
 * and every other frame goes to the session listener. Any exception ends the loop and is reported
 * to the listener as either a close or an error.
 */
package base.game6;

import java.io.EOFException;
import java.io.IOException;

public final class MessageCollector implements Runnable {

    private Session_ME session;

    MessageCollector(Session_ME session) {
        this.session = session;
    }

    public final void run() {
        try {
            while (session.connected) {
                byte command = session.input.readByte();
                if (Session_ME.isEncrypted(session))
                    command = Session_ME.decrypt(session, command);
                int length;
                // -32 works as an escape: the real command byte follows it, and then a four-byte
                // length replaces the usual two-byte one.
                if (command == -32) {
                    command = session.input.readByte();
                    if (Session_ME.isEncrypted(session))
                        command = Session_ME.decrypt(session, command);
                    byte b1 = Session_ME.decrypt(session, session.input.readByte());
                    byte b2 = Session_ME.decrypt(session, session.input.readByte());
                    byte b3 = Session_ME.decrypt(session, session.input.readByte());
                    byte b4 = Session_ME.decrypt(session, session.input.readByte());
                    // The four bytes are assembled big-endian, so a set top bit in b1 makes length
                    // negative, which the check below rejects.
                    length = ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
                } else
                if (Session_ME.isEncrypted(session)) {
                    byte first = session.input.readByte();
                    byte second = session.input.readByte();
                    length = ((Session_ME.decrypt(session, first) & 0xff) << 8) |
                            (Session_ME.decrypt(session, second) & 0xff);
                } else {
                    // The unencrypted short form reads the length as an unsigned value, so it
                    // always falls in 0..65535.
                    length = session.input.readUnsignedShort();
                }

                if (length < 0) {
                    throw new IOException();
                }

                // The buffer starts at no more than 4096 bytes and grows only as data arrives, so
                // a large declared length is not allocated up front. A length of 0 gives an empty
                // body and skips the read loop.
                byte data[] = new byte[Math.min(length, 4096)];
                int offset = 0;
                int response = 0;
                while (response != -1 && offset < length) {
                    if (offset == data.length) {
                        // Doubling is capped at length and done in long so it cannot overflow int.
                        // For a length of 10000 the buffer grows 4096, then 8192, then 10000.
                        byte grown[] = new byte[(int) Math.min(length, (long) data.length * 2)];
                        System.arraycopy(data, 0, grown, 0, offset);
                        data = grown;
                    }
                    // A return of -1 means the stream ended and stops the loop, while 0 simply
                    // loops again.
                    if ((response = session.input.read(data, offset, data.length - offset)) > 0) {
                        offset += response;
                        // Adds the bytes just read, plus 5 more on the message's first chunk:
                        // offset equals response only when offset was 0 before this read.
                        session.totalBytes += response + (offset == response ? 5 : 0);
                        int total = session.totalBytes + session.baseBytes;
                        // Gives whole kilobytes and a tenths digit, for example a total of 2560
                        // yields 2 and 512/102 = 5, giving "2.5Kb".
                        session.sizeText = (total / 1024) + "." + ((total % 1024) / 102) + "Kb";
                    }
                }
                // The stream ended before the declared length arrived, so the frame is incomplete
                // and the session is torn down.
                if (offset < length) {
                    throw new EOFException();
                }

                if (Session_ME.isEncrypted(session)) {
                    // The body is decrypted only after it has been read in full, byte by byte in
                    // stream order, following the command and length bytes.
                    for (int i = 0; i < data.length; i++) {
                        data[i] = Session_ME.decrypt(session, data[i]);
                    }

                }

                session.lastActivity = System.currentTimeMillis();
                Message msg = new Message(command, data);
                if (msg.command == -27) {
                    // handshake: read the key, each byte chained by XOR with the previous one
                    try {
                        int keysLen = msg.reader().readByte();
                        session.key = new byte[keysLen];
                        for (int i = 0; i < keysLen; i++) {
                            session.key[i] = msg.reader().readByte();
                        }

                        // Each byte is XORed with the already chained previous byte, so received
                        // bytes 1, 2, 4 become 1, 3, 7.
                        for (int i = 0; i < session.key.length - 1; i++) {
                            session.key[i + 1] ^= session.key[i];
                        }

                        Session_ME.processKey(session);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Key frames never reach the listener.
                    continue;
                }
                session.listener.onMessage(msg);
            }
        } catch (Exception e) {
            // If connected was already cleared, the thread exits without notifying anyone.
            if (session.connected) {
                if (session.connection != null) {
                    session.closeConnection();
                }
                if (session.listener != null) {
                    // A failure within 500 ms of the recorded connect time is reported as onError,
                    // and a later one as onClosed.
                    if (System.currentTimeMillis() - Session_ME.connectTime(session) > 500L) {
                        session.listener.onClosed();
                        return;
                    }
                    session.listener.onError();
                }
            }
        }
    }
}
