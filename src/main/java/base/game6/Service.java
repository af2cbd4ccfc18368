/*
 * Builds client requests. Each method creates a Message with a fixed command byte, writes its
 * fields through the message writer, and appends it to the current session's send queue. The
 * actual sending happens later on the session's writer thread, so these methods return as soon as
 * the message is queued. Write errors are printed and the request is dropped, except in saleItem1,
 * which throws them to its caller.
 */
package base.game6;

import java.io.DataOutputStream;

/** Các yêu cầu gửi máy chủ (mã lệnh: bảng ở đầu stubs/GameServer.java). */
class Service {
    private static final Service instance = new Service();

    static Service gI() {
        return instance;
    }

    private static Message msg(int cmd) {
        return new Message((byte) cmd);
    }

    private static void send(Message m) {
        Session_ME.instance().sendMessage(m);
    }

    /**
     * Request with one numeric field: kind 1 writes it as a byte, any other kind as a short. The
     * value is cut to that width; e.g. 300 written as a byte becomes 44.
     */
    private void one(int cmd, int kind, int value) {
        try {
            Message m = msg(cmd);
            DataOutputStream w = m.writer();
            if (kind == 1) w.writeByte(value);
            else w.writeShort(value);
            send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are written as DataOutputStream UTF strings, each prefixed by its length, in the
     * order user, password, version.
     */
    void login(String user, String pass, String version) {
        try {
            Message m = msg(1);
            m.writer().writeUTF(user);
            m.writer().writeUTF(pass);
            m.writer().writeUTF(version);
            send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void selectCharToPlay(String name) {
        try {
            Message m = msg(4);
            // A null name is sent as an empty string.
            m.writer().writeUTF(name == null ? "" : name);
            send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void charMove(int x, int y) {
        try {
            Message m = msg(9);
            // Coordinates go out as shorts, so values outside the short range wrap around.
            m.writer().writeShort(x);
            m.writer().writeShort(y);
            send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void itemAction(int itemMapId) {
        one(10, 2, itemMapId);
    }

    void npcAction(int npcId) {
        one(12, 1, npcId);
    }

    void npcMenuPick(int npcId, int index) {
        try {
            Message m = msg(14);
            m.writer().writeByte(npcId);
            m.writer().writeByte(index);
            send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void petAction(int code) {
        one(16, 1, code);
    }

    void itemPetToBag(int slot) {
        one(19, 1, slot);
    }

    void itemBagToPet(int index) {
        one(20, 1, index);
    }

    void useItem(int index) {
        one(21, 1, index);
    }

    void saleItem1(int index, int quantity) throws Exception {
        Message m = msg(22);
        m.writer().writeByte(index);
        m.writer().writeInt(quantity);
        send(m);
    }

    void chat(String text) {
        try {
            Message m = msg(23);
            m.writer().writeUTF(text);
            send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
