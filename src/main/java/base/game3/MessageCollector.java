/*
 * Reads framed messages from the session's input stream while the session runs, decoding bytes
 * once the session is encrypted. Each frame is a command byte, a size, then the payload; command
 * -32 adds a second command byte and a four-byte size. Command -27 frames install the key through
 * processKey, others go to the listener, and any exception ends the loop.
 */
package base.game3;

import java.io.EOFException;
import java.io.IOException;

public final class MessageCollector implements Runnable
{
	private Session_ME session;

	MessageCollector(Session_ME session)
	{
		this.session = session;
	}

	public final void run()
	{
		try {
			for(; session.running;) {

				//doc so
				byte cmd = session.input.readByte();
				if(session.isEncrypted())
					cmd = session.decode(cmd);

				int size;
				// Extended header with a four-byte size: bytes 00 01 00 00 give a size of 65536,
				// beyond the two-byte limit.
				if(cmd == -32) {
					cmd = session.input.readByte();
					if(session.isEncrypted())
						cmd = session.decode(cmd);

					int b1 = session.decode(session.input.readByte()) & 0xFF;
					int b2 = session.decode(session.input.readByte()) & 0xFF;
					int b3 = session.decode(session.input.readByte()) & 0xFF;
					int b4 = session.decode(session.input.readByte()) & 0xFF;

					size = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
				}
				else if(session.isEncrypted()) {
					int b1 = session.input.readByte();
					int b2 = session.input.readByte();

					b1 = session.decode((byte) b1) & 0xFF;
					b2 = session.decode((byte) b2) & 0xFF;

					size = (b1 << 8) | b2;
				}
				else {
					size = session.input.readUnsignedShort();
				}

				//doc data
				if(size < 0)
					throw new IOException();
				// The buffer starts at no more than 1024 bytes and doubles, capped at size: for
				// size 3000 it grows 1024, 2048, 3000.
				byte[] data = new byte[Math.min(size, 1024)];
				int c = 0;
				int l = 0;
				while(l != -1 && c < size) {

					if(c == data.length) {
						byte[] grown = new byte[(int) Math.min((long) size, (long) data.length * 2)];
						System.arraycopy(data, 0, grown, 0, c);
						data = grown;
					}
					l = session.input.read(data, c, data.length - c);
					if(l > 0) {
						c += l;
						// The first chunk of each message also counts 5 bytes. sizeText shows
						// kilobytes with one digit from kb % 1024 / 102, so 2560 bytes shows
						// 2.5Kb.
						session.totalBytes += l + (c == l ? 5 : 0);
						int kb = session.totalBytes + session.baseBytes;
						session.sizeText = kb / 1024 + "." + kb % 1024 / 102 + "Kb";
					}
				}

				if(c < size) {
					throw new EOFException();
				}
				if(session.isEncrypted())
				{
					for(int i = 0; i < data.length; i++)
						data[i] = session.decode(data[i]);
				}

				session.lastTime = System.currentTimeMillis();

				Message message;
				if((message = new Message(cmd, data)).command == -27)
				{
					processKey(message);
				}
				else
				{
					session.listener.onMessage(message);
				}

			}
		}
		catch(Exception e)
		{
			if(session.running) {
				if(session.connection != null)
					session.closeConnection();

				if(session.listener != null) {
					// A failure within 500 ms of connecting reports an error, and a later one
					// reports a disconnect.
					if(System.currentTimeMillis() - session.getConnectTime() > 500L)
						session.listener.onDisconnect();
					else
						session.listener.onError();
				}
			}
		}
	}

	private void processKey(Message message)
	{
		try {
			byte length = message.reader().readByte();
			session.key = new byte[length];

			int i;
			for(i = 0; i < length; i++)
				session.key[i] = message.reader().readByte();

			// Chains the key so each byte is XORed with the already-updated previous one: [1, 2,
			// 4] becomes [1, 3, 7].
			for(i = 0; i < session.key.length - 1; i++)
				session.key[i + 1] = (byte) (session.key[i + 1] ^ session.key[i]);

			session.applyKey();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
}
