package base.game1;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** Builds a message as the server sends it and hands it to the session's listener. */
class Server {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);

    void flush(int cmd) throws Exception {
        Controller.gI().gameAA(new Message((byte) cmd, buf.toByteArray()));
        Controller.gI().process();
        buf.reset();
    }

    void charInfo(int cmd, int id, String name, int x, int y) throws Exception {
        out.writeInt(id);
        out.writeUTF(name);
        out.writeUTF("Kiếm");
        out.writeShort(1);
        out.writeShort(21);
        out.writeShort(41);
        out.writeShort(x);
        out.writeShort(y);
    }
}
