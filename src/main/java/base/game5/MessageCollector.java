/*
 * Reads framed messages from the session's input stream in a loop for as long as the session stays
 * connected. Each frame is a command byte and a length, followed by the body. Every byte passes
 * through Session_ME.decrypt once the session is encrypted. A -27 message installs the session
 * key; every other message goes to the session listener. A read failure while still connected
 * closes the connection and reports either onClosed or onError to the listener.
 */
package base.game5;

import java.io.EOFException;
import java.io.IOException;

public final class MessageCollector
  implements Runnable
{
  private Session_ME session;
  
  MessageCollector(Session_ME session)
  {
    this.session = session;
  }
  
  /**
   * Runs on the session's reader thread. The loop ends only when connected becomes false or a read
   * throws.
   */
  public final void run()
  {
    try
    {
      while (this.session.connected)
      {
        byte command = this.session.input.readByte();
        if (Session_ME.isEncrypted(this.session)) {
          command = Session_ME.decrypt(this.session, command);
        }
        int size;
        // Mã -32: gói lớn, theo sau là mã lệnh thật và độ dài 4 byte
        if (command == -32)
        {
          command = this.session.input.readByte();
          if (Session_ME.isEncrypted(this.session)) {
            command = Session_ME.decrypt(this.session, command);
          }
          byte b1 = Session_ME.decrypt(this.session, this.session.input.readByte());
          byte b2 = Session_ME.decrypt(this.session, this.session.input.readByte());
          byte b3 = Session_ME.decrypt(this.session, this.session.input.readByte());
          byte b4 = Session_ME.decrypt(this.session, this.session.input.readByte());
          // Big-endian 32-bit length. The four length bytes are always passed to decrypt, even
          // when the command bytes were not.
          size = (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | b4 & 0xFF;
        }
        else if (Session_ME.isEncrypted(this.session))
        {
          byte b1 = this.session.input.readByte();
          byte b2 = this.session.input.readByte();
          size = (Session_ME.decrypt(this.session, b1) & 0xFF) << 8 | Session_ME.decrypt(this.session, b2) & 0xFF;
        }
        else
        {
          size = this.session.input.readUnsignedShort();
        }
        // A negative size can only come from the 4-byte form, when the top bit is set.
        if (size < 0) {
          throw new IOException();
        }
        // Starts with at most 65535 bytes, so a large declared size is not allocated up front.
        byte[] data = new byte[Math.min(size, 65535)];
        int len = 0;
        int read = 0;
        while ((read != -1) && (len < size))
        {
          if (len == data.length)
          {
            // Doubles the buffer until one more doubling would pass size, then jumps straight to
            // size. For size 200000 this goes 65535, 131070, 200000, so the final length always
            // equals size.
            byte[] grown = new byte[data.length > size / 2 ? size : data.length * 2];
            System.arraycopy(data, 0, grown, 0, len);
            data = grown;
          }
          if ((read = this.session.input.read(data, len, data.length - len)) > 0)
          {
            len += read;
            // Adds 5 extra bytes on the first chunk of each body. An empty body adds nothing,
            // because the loop never runs.
            this.session.totalBytes += read + (len == read ? 5 : 0);
            int total = this.session.totalBytes + this.session.baseBytes;
            // Kilobytes with one digit of tenths, e.g. 2560 bytes gives "2.5Kb".
            this.session.sizeText = (total / 1024 + "." + total % 1024 / 102 + "Kb");
          }
        }
        if (len < size) {
          throw new EOFException();
        }
        if (Session_ME.isEncrypted(this.session)) {
          for (int i = 0; i < data.length; i++) {
            data[i] = Session_ME.decrypt(this.session, data[i]);
          }
        }
        this.session.lastActivity = System.currentTimeMillis();
        Message message;
        // Mã -27 mang khóa mã hóa của phiên
        if ((message = new Message(command, data)).command == -27)
        {
          readKey(message);
        }
        else
        {
          this.session.listener.onMessage(message);
        }
      }
    }
    catch (Exception exception)
    {
      if (this.session.connected)
      {
        if (this.session.connection != null) {
          this.session.closeConnection();
        }
        if (this.session.listener != null) {
          // Uses the connect time that NetworkConnector records: a drop more than 500 ms after
          // connecting counts as a close, an earlier one as an error.
          if (System.currentTimeMillis() - Session_ME.connectTime(this.session) > 500L) {
            this.session.listener.onClosed();
          } else {
            this.session.listener.onError();
          }
        }
      }
    }
  }
  
  private void readKey(Message message)
  {
    try
    {
      // The key is a length byte followed by that many key bytes.
      byte length = message.reader().readByte();
      this.session.key = new byte[length];
      int i;
      for (i = 0; i < length; i++) {
        this.session.key[i] = message.reader().readByte();
      }
      // Khóa được gửi dạng XOR lũy tiến
      for (i = 0; i < this.session.key.length - 1; i++) {
        // Runs left to right, so each byte is XORed with the already decoded byte before it:
        // received a, b, c becomes a, a^b, a^b^c.
        this.session.key[i + 1] ^= this.session.key[i];
      }
      // Session_ME.processKey runs only after the whole key is decoded.
      Session_ME.processKey(this.session);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
