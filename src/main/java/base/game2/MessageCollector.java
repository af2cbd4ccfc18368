/*
 * Runs as the reading loop of a Session_ME. While the session is connected, it reads one framed
 * message at a time from the session's input stream. When the session reports encryption, it
 * decrypts the command byte, the length and the body, then hands each Message to the session
 * listener. A message with command -27 is handled here instead: it fills session.key and calls
 * Session_ME.processKey, and later frames go through decrypt with that state. It also keeps the
 * session's byte counters, size text and lastActivity current, and on any exception it closes the
 * connection and reports onClosed or onError if the session still counts as connected.
 */
package base.game2;

import java.io.EOFException;
import java.io.IOException;

/**
 *  Luồng nhận tin nhắn từ Service
 *  */
public final class MessageCollector implements Runnable {
    
    /**
     * The session whose streams, flags, key, counters and listener this loop reads and updates.
     */
    private Session_ME session;

    MessageCollector(Session_ME session) {
        this.session = session;
    }
    
    public final void run() {
        try {
            // The connected flag is checked only between messages, so a read that is blocked ends
            // only when the stream fails, which lands in the catch.
            while (session.connected) {
                Message msg;
                byte cmd = this.session.input.readByte();
                if (Session_ME.isEncrypted(this.session)) {
                    cmd = Session_ME.decrypt(this.session, cmd);
                }
                int size;
                // Command -32 starts a frame whose real command is the next byte and whose length
                // takes four big-endian bytes; other frames carry a two-byte length.
                if (cmd == -32) {
                    // lệnh thật nằm ở byte kế tiếp, kích thước 4 byte
                    cmd = this.session.input.readByte();
                    if (Session_ME.isEncrypted(this.session)) {
                        cmd = Session_ME.decrypt(this.session, cmd);
                    }
                    byte b1 = Session_ME.decrypt(this.session, this.session.input.readByte());
                    byte b2 = Session_ME.decrypt(this.session, this.session.input.readByte());
                    byte b3 = Session_ME.decrypt(this.session, this.session.input.readByte());
                    byte b4 = Session_ME.decrypt(this.session, this.session.input.readByte());
                    // Each byte is masked with 255 before shifting so sign extension cannot spill
                    // ones into higher bits; bytes 0,1,0,0 give 65536.
                    size = (b1 & 255) << 24 | (b2 & 255) << 16 | (b3 & 255) << 8 | b4 & 255;
                }
                else if (Session_ME.isEncrypted(this.session)) {
                    byte b1 = this.session.input.readByte();
                    byte b2 = this.session.input.readByte();
                    size = (Session_ME.decrypt(this.session, b1) & 255) << 8 | (Session_ME.decrypt(this.session, b2) & 255);
                }
                else {
                    // Without encryption the two-byte length is read directly, giving 0..65535.
                    size = this.session.input.readUnsignedShort();
                }
                // Only the four-byte form can give a negative size, when its top bit is set; it is
                // treated as a broken stream.
                if (size < 0) {
                    throw new IOException();
                }
                // The buffer starts at no more than 65535 bytes and doubles as needed, capped at
                // size, so a large claimed length is not allocated up front; size 100000 starts at
                // 65535 and grows once to 100000, so array.length equals size once the body is
                // complete.
                byte[] array = new byte[Math.min(size, 65535)];
                int received = 0;
                int count = 0;
                // read returns -1 at end of stream, which stops the loop; a zero-size body skips
                // it entirely.
                while (count != -1 && received < size) {
                    if (received == array.length) {
                        byte[] grown = new byte[(int) Math.min(size, 2L * array.length)];
                        System.arraycopy(array, 0, grown, 0, received);
                        array = grown;
                    }
                    if ((count = this.session.input.read(array, received, array.length - received)) > 0) {
                        received += count;
                        // The first chunk of each message also adds 5 to totalBytes, on top of the
                        // bytes actually read.
                        this.session.totalBytes += count + (received == count ? 5 : 0);
                        final int total = this.session.totalBytes + this.session.baseBytes;
                        // The text shows whole kilobytes plus one truncated tenth: a total of 2560
                        // gives 2 and 512/102 = 5, so "2.5Kb".
                        this.session.sizeText = total / 1024 + "." + total % 1024 / 102 + "Kb";
                    }
                }

                // A stream that ends before size bytes arrive fails the frame rather than
                // delivering a short body.
                if (received < size) {
                    throw new EOFException();
                }
                // Body bytes are decrypted in order, only after the whole body has been read, each
                // through Session_ME.decrypt with the session's state.
                if (Session_ME.isEncrypted(this.session)) {
                    for (int j = 0; j < array.length; ++j) {
                        array[j] = Session_ME.decrypt(this.session, array[j]);
                    }
                } 
                this.session.lastActivity = System.currentTimeMillis();
                // Frames with command -27 never reach the listener.
                if ((msg = new Message(cmd, array)).command == -27) {
                    handleKeyExchange(msg);
                } else {
                    session.listener.onMessage(msg);
                }
            }
        }
        catch (Exception t) {
            // A loop stopped by an intended disconnect exits quietly, with no callbacks.
            if (!this.session.connected) {
                return;
            }
            if (this.session.connection != null) {
                this.session.closeConnection();
            }
            if (this.session.listener != null) {
                // Failures more than 500 ms after Session_ME.connectTime count as a closed link;
                // earlier ones are reported as an error.
                if (System.currentTimeMillis() - Session_ME.connectTime(this.session) > 500L) {
                    this.session.listener.onClosed();
                    return;
                }
                this.session.listener.onError();
            }
        }
    }

    /**
     * Reads a count byte and then that many bytes, replaces session.key with them, and turns each
     * byte into the XOR of itself and all earlier bytes before Session_ME.processKey runs; for
     * example 1,2,4 becomes 1,3,7.
     */
    private void handleKeyExchange(Message msg) {
        try {
            int count = msg.reader().readByte();
            this.session.key = new byte[count];
            for (int j = 0; j < count; ++j) {
                this.session.key[j] = msg.reader().readByte();
            }
            // The order matters because each step uses the previous byte after it has already been
            // updated, which gives a running XOR.
            for (int k = 0; k < this.session.key.length - 1; ++k) {
                this.session.key[k + 1] ^= this.session.key[k];
            }
            Session_ME.processKey(this.session);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
