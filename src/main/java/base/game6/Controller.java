/*
 * Receives network events for the session and turns server messages into game state. Messages
 * arrive on the reader thread, are queued in inbox, and are drained by process on the frame
 * thread, so the handlers touch game state from one thread only. handle reads each message's
 * fields in a fixed order and updates the own character, the map lists in GameScr, dialogs and
 * menus. A lost connection while in game starts one background relogin.
 */
package base.game6;

import base.lib.IActionListener;
import base.lib.MyVector;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Nghe phiên mạng: tin nhắn nhận trên luồng đọc được xếp hàng rồi xử lý trên luồng vẽ
 * (NSO gọi process() mỗi khung hình cho mọi phiên đã tạo, dù đang ẩn).
 * Mã lệnh: bảng ở đầu stubs/GameServer.java.
 */
public class Controller implements IMessageHandler, IActionListener {
    private static final Controller instance = new Controller();
    /**
     * Vector is synchronized, so the reader thread can add while the frame thread removes.
     */
    private final Vector<Message> inbox = new Vector<Message>();
    /**
     * Set while a relogin thread runs; it blocks a second thread and suppresses the
     * connection-error dialog during that time.
     */
    private static volatile boolean relogging;
    /**
     * Becomes true after the first map load; only then does a dropped connection trigger relogin
     * instead of a dialog.
     */
    boolean inGame;

    public static Controller gI() {
        return instance;
    }

    @Override
    public void onMessage(Message msg) {
        inbox.add(msg);
    }

    @Override
    public void onError() {
        if (relogging) return;
        GameCanvas.startOKDlg("Không kết nối được máy chủ.");
    }

    @Override
    public void onClosed() {
        if (!inGame) {
            GameCanvas.startOKDlg("Mất kết nối với máy chủ.");
            return;
        }
        // Flags the session for relogin and shows the wait dialog before the guard check, so
        // repeated closes still keep the dialog up.
        Session_ME.relogin = true;
        ReLogin.showWaitDialog();
        if (relogging) return;
        relogging = true;
        new Thread(new Runnable() {
            public void run() {
                new ReLogin(Session_ME.instance()).run();
                relogging = false;
            }
        }, "ReLogin").start();
    }

    void clear() {
        inbox.clear();
    }

    /** Xử lý các tin nhắn đã nhận (luồng vẽ). */
    public void process() {
        // Takes messages oldest first. A failing handler is logged and skipped, and cleanup always
        // runs, so one bad message does not stop the rest.
        while (!inbox.isEmpty()) {
            Message m = inbox.remove(0);
            try {
                handle(m);
            } catch (Exception e) {
                com.selvirel.nso.ErrLog.log("msg " + m.command, e);
            } finally {
                m.cleanup();
            }
        }
    }

    /**
     * Wire order is int id, UTF name, UTF class, then shorts head, body, leg, x and y. Filling a
     * given Char lets the same reader update the existing own character.
     */
    private static Char readChar(DataInputStream d, Char c) throws Exception {
        c.charID = d.readInt();
        c.cName = d.readUTF();
        c.nClass = new NClass(d.readUTF());
        c.head = d.readShort();
        c.body = d.readShort();
        c.leg = d.readShort();
        c.cx = d.readShort();
        c.cy = d.readShort();
        return c;
    }

    /**
     * A leading false marks an empty slot and yields null. Otherwise the item is read as short
     * template id, int quantity, byte upgrade, then a byte count of UTF option names.
     */
    static Item readItem(DataInputStream d, int index) throws Exception {
        if (!d.readBoolean()) return null;
        Item it = new Item();
        it.indexUI = index;
        it.template = ItemTemplates.get(d.readShort());
        it.quantity = d.readInt();
        it.upgrade = d.readByte();
        int n = d.readByte();
        it.options = new MyVector();
        for (int i = 0; i < n; i++) {
            ItemOption o = new ItemOption();
            o.optionTemplate = new ItemOptionTemplate();
            o.optionTemplate.name = d.readUTF();
            it.options.addElement(o);
        }
        return it;
    }

    /** Nhân vật của mình; túi và đệ tử có thể tới trước bản đồ. */
    static Char me() {
        // Created on demand because bag and pet messages can arrive before the first map.
        if (Char.getMyChar() == null) Char.setMyChar(new Char());
        return Char.getMyChar();
    }

    static Char findChar(int id) {
        Char me = Char.getMyChar();
        if (me != null && me.charID == id) return me;
        for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
            Char c = (Char) GameScr.vCharInMap.elementAt(i);
            // NPCs are skipped, so an NPC id never matches a character id.
            if (c != null && !(c instanceof Npc) && c.charID == id) return c;
        }
        return null;
    }

    void handle(Message m) throws Exception {
        DataInputStream d = m.reader();
        switch (m.command) {
            case MiniGame.CMD:
                MiniGame.onMessage(m);
                break;
            case -26:
                GameCanvas.startOKDlg(d.readUTF());
                break;
            case 2:
                GameCanvas.startOKDlg(d.readUTF());
                break;
            // The class text gets the level appended. For example, a class string followed by
            // level 12 becomes the class plus " - cấp 12".
            case 3: {
                int n = d.readByte();
                String[] names = new String[n], classes = new String[n];
                int[][] looks = new int[n][];
                for (int i = 0; i < n; i++) {
                    names[i] = d.readUTF();
                    classes[i] = d.readUTF();
                    int level = d.readInt();
                    classes[i] += " - cấp " + level;
                    looks[i] = new int[]{d.readShort(), d.readShort(), d.readShort()};
                }
                SelectCharScr.gI().setChars(names, classes, looks);
                // The character list counts as the server's answer to the pending request.
                Session_ME.answered();
                break;
            }
            case 5: {
                int n = d.readShort();
                for (int i = 0; i < n; i++) {
                    ItemTemplate t = new ItemTemplate();
                    t.id = d.readShort();
                    t.name = d.readUTF();
                    t.type = d.readByte();
                    t.iconID = d.readShort();
                    ItemTemplates.add(t);
                }
                break;
            }
            case 6:
                readMap(d);
                break;
            case 7: {
                Char c = readChar(d, new Char());
                Char old = findChar(c.charID);
                // Replaces an existing entry with the same id, so repeated enter messages do not
                // duplicate a character.
                if (old != null) GameScr.vCharInMap.removeElement(old);
                GameScr.vCharInMap.addElement(c);
                break;
            }
            case 8: {
                Char c = findChar(d.readInt());
                // The own character is never removed. Pet attack animations led by the leaving
                // character are dropped as well.
                if (c != null && !c.me) GameScr.vCharInMap.removeElement(c);
                for (int i = GameScr.vAnimPetAttack.size() - 1; i >= 0; i--)
                    if (((AnimationPetAttack) GameScr.vAnimPetAttack.elementAt(i)).master == c) GameScr.vAnimPetAttack.removeElementAt(i);
                break;
            }
            case 9: {
                Char c = findChar(d.readInt());
                // Both coordinates are read even when the character is unknown, keeping the stream
                // aligned. The own position is ignored because local input drives it.
                int x = d.readShort(), y = d.readShort();
                if (c != null && !c.me) {
                    c.cxMoveLast = x;
                    c.cyMoveLast = y;
                }
                break;
            }
            case 11: {
                int id = d.readShort();
                for (int i = GameScr.vItemMap.size() - 1; i >= 0; i--) {
                    ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
                    if (it.itemMapID != id) continue;
                    GameScr.vItemMap.removeElementAt(i);
                    // Clears the own item focus if it pointed at the removed item.
                    if (Char.getMyChar().itemFocus == it) Char.getMyChar().itemFocus = null;
                }
                break;
            }
            case 13: {
                int npcId = d.readByte(), n = d.readByte();
                MyVector v = new MyVector();
                // Each entry carries its line index as the action id and the NPC id as its
                // payload, which perform sends back.
                for (int i = 0; i < n; i++) v.addElement(new Command(d.readUTF(), this, i, new Integer(npcId)));
                GameCanvas.menu.show(v);
                break;
            }
            case 15: {
                Char me = me();
                me.coin = d.readLong();
                Item[] bag = new Item[d.readByte()];
                for (int i = 0; i < bag.length; i++) bag[i] = readItem(d, i);
                me.arrItemBag = bag;
                break;
            }
            case 17:
                readPet(d);
                break;
            case 18: {
                Char master = findChar(d.readInt());
                Char target = findChar(d.readInt());
                int fs = d.readShort(), fe = d.readShort(), tick = d.readByte();
                byte type = d.readByte();
                int x = d.readShort(), y = d.readShort();
                // The animation is added only when both the master and the target are known; all
                // fields are read either way.
                if (master != null && target != null)
                    GameScr.vAnimPetAttack.addElement(new AnimationPetAttack(target, master, fs, fe, tick, type, x, y, false));
                break;
            }
            case 24: {
                Char c = findChar(d.readInt());
                int fs = d.readShort(), fe = d.readShort(), tick = d.readByte(), ms = d.readInt(), id = d.readInt();
                if (c != null) c.vDanhHieu.addElement(new DanhHieuNew(c, fs, fe, tick, ms, id));
                break;
            }
            case 23: {
                Char c = findChar(d.readInt());
                String text = d.readUTF();
                if (c != null) {
                    c.chatText = text;
                    // Chat text stays visible for 5 seconds.
                    c.chatUntil = System.currentTimeMillis() + 5000L;
                }
                break;
            }
        }
    }

    private void readMap(DataInputStream d) throws Exception {
        // Raised while the map is rebuilt and cleared at the end.
        Char.ischangingMap = true;
        TileMap.mapID = d.readShort();
        TileMap.pxw = d.readShort();
        TileMap.pxh = d.readShort();
        // Reuses the own Char, so bag and pet data survive the map change.
        Char me = readChar(d, me());
        // Matching the sent position to the loaded one stops GameScr from reporting a move
        // straight away.
        me.cxSend = me.cx;
        me.cySend = me.cy;
        me.itemFocus = null;
        me.npcFocus = null;
        GameScr.vItemMap.removeAllElements();
        GameScr.vCharInMap.removeAllElements();
        GameScr.vAnimPetAttack.removeAllElements();
        int n = d.readByte();
        for (int i = 0; i < n; i++) {
            ItemMap it = new ItemMap();
            it.itemMapID = d.readShort();
            it.template = ItemTemplates.get(d.readShort());
            it.x = d.readShort();
            it.y = d.readShort();
            // Entries whose template is unknown are read but not shown.
            if (it.template != null) GameScr.vItemMap.addElement(it);
        }
        n = d.readByte();
        for (int i = 0; i < n; i++) {
            Npc npc = new Npc();
            npc.npcId = d.readByte();
            npc.cName = d.readUTF();
            npc.head = d.readShort();
            npc.body = d.readShort();
            npc.leg = d.readShort();
            npc.cx = d.readShort();
            npc.cy = d.readShort();
            GameScr.vCharInMap.addElement(npc);
        }
        n = d.readByte();
        for (int i = 0; i < n; i++) GameScr.vCharInMap.addElement(readChar(d, new Char()));
        FarmMode.reset();
        Char.ischangingMap = false;
        // Marks the session as in game, closes the wait dialog, switches to the world screen and
        // counts the map as the pending answer.
        inGame = true;
        GameCanvas.endDlg();
        GameScr.gI().switchToMe();
        Session_ME.answered();
    }

    private void readPet(DataInputStream d) throws Exception {
        Char me = me();
        me.hasDeTu = d.readBoolean();
        // When there is no pet the rest is absent and the old pet fields, including petInfoOk,
        // stay as they were.
        if (!me.hasDeTu) return;
        me.petName = d.readUTF();
        me.petHead = d.readShort();
        me.petLevel = d.readInt();
        me.petHp = d.readLong();
        me.petMaxHp = d.readLong();
        me.petMp = d.readLong();
        me.petMaxMp = d.readLong();
        me.petDam = d.readLong();
        me.petDef = d.readLong();
        me.petCrit = d.readByte();
        me.petPower = d.readLong();
        me.petStatus = d.readUTF();
        me.petStatusId = d.readByte();
        me.petAutoFeed = d.readBoolean();
        int n = d.readByte();
        String[] text = new String[n];
        int[] icon = new int[n];
        for (int i = 0; i < n; i++) {
            text[i] = d.readUTF();
            icon[i] = d.readShort();
        }
        me.petSkillText = text;
        me.petSkillIcon = icon;
        n = d.readByte();
        // There are always at least 6 equipment slots. For example, n=4 gives 6 slots with the
        // last two null, and n=8 gives 8 slots.
        Item[] slots = new Item[Math.max(6, n)];
        for (int i = 0; i < n; i++) slots[i] = readItem(d, i);
        me.arrItemPet = slots;
        me.petInfoOk = true;
    }

    /** Chọn một dòng menu của NPC. */
    @Override
    public void perform(int idAction, Object p) {
        // p is the NPC id attached by the menu built in handle.
        Service.gI().npcMenuPick(((Integer) p).intValue(), idAction);
    }
}
