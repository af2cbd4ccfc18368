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
            while (session.gameAF) {
                byte command = session.gameAC.readByte();
                if (Session_ME.gameAG(session))
                    command = Session_ME.gameAA(session, command);
                int length;
                if (command == -32) {
                    command = session.gameAC.readByte();
                    if (Session_ME.gameAG(session))
                        command = Session_ME.gameAA(session, command);
                    byte b1 = Session_ME.gameAA(session, session.gameAC.readByte());
                    byte b2 = Session_ME.gameAA(session, session.gameAC.readByte());
                    byte b3 = Session_ME.gameAA(session, session.gameAC.readByte());
                    byte b4 = Session_ME.gameAA(session, session.gameAC.readByte());
                    length = ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
                } else
                if (Session_ME.gameAG(session)) {
                    byte first = session.gameAC.readByte();
                    byte second = session.gameAC.readByte();
                    length = ((Session_ME.gameAA(session, first) & 0xff) << 8) |
                            (Session_ME.gameAA(session, second) & 0xff);
                } else {
                    length = session.gameAC.readUnsignedShort();
                }

                if (length < 0) {
                    throw new IOException();
                }

                byte data[] = new byte[Math.min(length, 4096)];
                int offset = 0;
                int response = 0;
                while (response != -1 && offset < length) {
                    if (offset == data.length) {
                        byte grown[] = new byte[(int) Math.min((long) length, (long) data.length * 2)];
                        System.arraycopy(data, 0, grown, 0, offset);
                        data = grown;
                    }
                    if ((response = session.gameAC.read(data, offset, data.length - offset)) > 0) {
                        offset += response;
                        Session_ME owner = session;
                        owner.gameAI += response + (offset == response ? 5 : 0);
                        int total = session.gameAI + session.gameAH;
                        session.gameAL = (total / 1024) + "." + ((total % 1024) / 102) + "Kb";
                    }
                }
                if (offset < length) {
                    throw new EOFException();
                }

                if (Session_ME.gameAG(session)) {
                    for (int i = 0; i < data.length; i++) {
                        data[i] = Session_ME.gameAA(session, data[i]);
                    }

                }

                session.gameAJ = System.currentTimeMillis();
                final Message msg;
                if ((msg = new Message(command, data)).command == -27) {
                    // handshake: read the key, each byte chained by XOR with the previous one
                    try {
                        int keysLen = msg.reader().readByte();
                        session.gameAK = new byte[keysLen];
                        for (int i = 0; i < keysLen; i++) {
                            session.gameAK[i] = msg.reader().readByte();
                        }

                        for (int i = 0; i < session.gameAK.length - 1; i++) {
                            session.gameAK[i + 1] ^= session.gameAK[i];
                        }

                        Session_ME.gameAI(session);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                session.gameAD.gameAA(msg);
            }
        } catch (Exception e) {
            if (session.gameAF) {
                if (session.gameAE != null) {
                    session.gameAC();
                }
                if (session.gameAD != null) {
                    if (System.currentTimeMillis() - Session_ME.gameAH(session) > 500L) {
                        session.gameAD.fieldAD();
                        return;
                    }
                    session.gameAD.gameAB();
                }
            }
        }
    }
}
