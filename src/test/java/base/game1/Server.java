/*
 * Builds server messages for the tests by writing fields into one buffer, then passes each one to
 * session 1's Controller as if it had been received. The helpers only write; flush sends whatever
 * the buffer holds under the given command and then empties it. Calls must therefore be grouped
 * per message, with flush last.
 */
package base.game1;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** Builds a message as the server sends it and hands it to the session's listener. */
class Server {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);

    void flush(int cmd) throws Exception {
        // process runs right after onMessage, so the message has taken effect by the time flush
        // returns; reset then starts the next message empty.
        Controller.gI().onMessage(new Message((byte) cmd, buf.toByteArray()));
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

    /** ITEM_TEMPLATES (cmd 5): pairs {id, type}; the name is "t" + id. */
    void templates(int... idType) throws Exception {
        // Example: templates(30, 2, 31, 0) writes a count of 2 and then two records. An odd number
        // of arguments throws on idType[i + 1].
        out.writeShort(idType.length / 2);
        for (int i = 0; i < idType.length; i += 2) {
            out.writeShort(idType[i]);
            out.writeUTF("t" + idType[i]);
            out.writeByte(idType[i + 1]);
            out.writeShort(100);
        }
        flush(5);
    }

    /** One ITEM of the bag or a pet slot: a template, quantity 1, no options; -1 writes an empty slot. */
    void item(int templateId) throws Exception {
        // The presence flag comes first, so an empty slot is that one false byte and nothing more.
        out.writeBoolean(templateId >= 0);
        if (templateId < 0) return;
        out.writeShort(templateId);
        out.writeInt(1);
        out.writeByte(0);
        out.writeByte(0);
    }

    /** BAG (cmd 15) with these templates in slots 0.. (-1 = empty). */
    void bag(int... templateIds) throws Exception {
        // A long of 0 comes before the one-byte slot count and the slot records.
        out.writeLong(0);
        out.writeByte(templateIds.length);
        for (int t : templateIds) item(t);
        flush(15);
    }
}
