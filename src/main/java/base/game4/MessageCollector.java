/*
 * Runs as the session's reader thread. It loops while the session is connected, reads one framed
 * message at a time from the shared input stream, undoes the session's byte cipher when it is
 * active, and hands each message to the session listener. A message with command -27 installs the
 * session key instead. Any exception ends the loop and reports either a disconnect or a failed
 * connect.
 */
package base.game4;

import java.io.EOFException;
import java.io.IOException;

public final class MessageCollector implements Runnable {
   private Session_ME session;

   MessageCollector(Session_ME session) {
      this.session = session;
   }

   @Override
   public final void run() {
      try {
         // Checked once per message, so clearing connected stops the loop only after the current
         // message is read or the read fails.
         while (this.session.connected) {
            byte command = this.session.input.readByte();
            if (Session_ME.isEncrypted(this.session)) {
               command = Session_ME.cipher(this.session, command);
            }

            int length = 0;
            // Lệnh -32: lệnh thật theo sau, độ dài gói dùng 4 byte
            if (command == -32) {
               byte realCommand = this.session.input.readByte();
               if (Session_ME.isEncrypted(this.session)) {
                  realCommand = Session_ME.cipher(this.session, realCommand);
               }

               int part1 = Session_ME.cipher(this.session, this.session.input.readByte());
               int part2 = Session_ME.cipher(this.session, this.session.input.readByte());
               int part3 = Session_ME.cipher(this.session, this.session.input.readByte());
               int part4 = Session_ME.cipher(this.session, this.session.input.readByte());
               length = (part1 & 255) << 24 | (part2 & 255) << 16 | (part3 & 255) << 8 | part4 & 255;
               command = realCommand;
            } else if (Session_ME.isEncrypted(this.session)) {
               // Encrypted short frame: two length bytes, high first, each deciphered on its own;
               // for example, 1 and 44 give 300.
               byte high = this.session.input.readByte();
               byte low = this.session.input.readByte();
               high = Session_ME.cipher(this.session, high);
               low = Session_ME.cipher(this.session, low);
               length = (high & 255) << 8 | low & 255;
            } else {
               length = this.session.input.readUnsignedShort();
            }

            // Only the 4-byte form can give a negative length (top bit set), and it ends the
            // connection through the catch below.
            if (length < 0) {
               throw new IOException();
            }

            int offset = 0;
            // The buffer starts at no more than 65535 bytes and doubles as it fills, capped at
            // length; for example, 200000 grows 65535, 131070, 200000.
            byte[] data = new byte[Math.min(length, 65535)];
            int count = 0;

            while (count != -1 && offset < length) {
               if (offset == data.length) {
                  byte[] grown = new byte[(int) Math.min(length, data.length * 2L)];
                  System.arraycopy(data, 0, grown, 0, offset);
                  data = grown;
               }

               // read returns -1 at end of stream, which ends the loop, and a partly read message
               // then fails the offset check below.
               if ((count = this.session.input.read(data, offset, data.length - offset)) > 0) {
                  offset += count;
                  // The counter adds an extra 5 on the first chunk of each message, since offset
                  // equals count only then.
                  this.session.bytesRead += count + (offset == count ? 5 : 0);
                  int total = this.session.bytesRead + this.session.bytesBase;
                  // Shows the running total in kilobytes with one digit of tenths; for example,
                  // 2560 gives 2 and 512/102 = 5, so "2.5Kb".
                  this.session.sizeText = total / 1024 + "." + total % 1024 / 102 + "Kb";
               }
            }

            if (offset < length) {
               throw new EOFException();
            }

            if (Session_ME.isEncrypted(this.session)) {
               // By now data.length equals length, so every payload byte is deciphered in order
               // after the whole body has been read.
               for (int index = 0; index < data.length; index++) {
                  data[index] = Session_ME.cipher(this.session, data[index]);
               }
            }

            // Stamped only after a full message, so partial reads do not count as activity.
            this.session.lastActivity = System.currentTimeMillis();
            Message message = new Message(command, data);
            if (message.command == -27) {
               this.readKey(message);
            } else {
               this.session.listener.onMessage(message);
            }
         }
      } catch (Exception exception) {
         // Reports only while the session still counts as connected; otherwise the thread exits
         // silently.
         if (this.session.connected) {
            if (this.session.connection != null) {
               this.session.closeConnection();
            }

            if (this.session.listener != null) {
               // A failure within 500 ms of the recorded connect time counts as a failed connect,
               // and a later one as a disconnect.
               if (System.currentTimeMillis() - Session_ME.connectTime(this.session) > 500L) {
                  this.session.listener.onDisconnected();
               } else {
                  this.session.listener.onConnectFail();
               }
            }
         }
      }
   }

   /**
    * Reads a length byte, then that many key bytes, and turns each byte into the XOR of itself and
    * every earlier byte (for example, 3,5,6 becomes 3,6,0) before calling Session_ME.applyKey. A
    * read error is only printed, which leaves the partly filled key array in place without
    * applying it.
    */
   private void readKey(Message message) {
      try {
         byte length = message.reader().readByte();
         this.session.key = new byte[length];

         for (byte i = 0; i < length; i++) {
            this.session.key[i] = message.reader().readByte();
         }

         for (byte i = 0; i < this.session.key.length - 1; i++) {
            this.session.key[i + 1] ^= this.session.key[i];
         }

         Session_ME.applyKey(this.session);
      } catch (IOException iOException) {
         iOException.printStackTrace();
      }
   }
}
