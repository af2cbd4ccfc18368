// A plain stand-in for the game's server, written for this project (own code, not the game's real server).
/*
 * Protocol shared by the client (base.gameN: Service = requests, the session listener = answers) and stubs/GameServer.java.
 * Frames both ways: [cmd:1][len:2 unsigned BE][payload]; a frame whose payload is over 65535 is sent as
 * [-32][cmd:1][len:4 BE][payload]. Payloads use java.io.DataOutput/DataInput (big-endian, UTF = writeUTF).
 * Key exchange: right after connecting the client sends cmd -27 with an empty payload (plain). The server answers
 * cmd -27 (plain) with [n:byte][n raw key bytes]. Both sides then derive the key as key[i+1] ^= key[i] for i=0..n-2
 * (raw 3,5,6 -> 3,6,0) and from then on XOR every byte they send and receive with the key, one key byte after another,
 * wrapping; a separate index for each direction. Before the key every byte is plain.
 *
 *  cmd  dir   name             payload
 *  -27  both  KEY              C>S empty; S>C byte n, n raw key bytes
 *  -26  S>C   SERVER_MSG       UTF text  (client shows it in GameCanvas.msgdlg with an OK command)
 *  -53  both  MINIGAME         byte game, byte act, ... (MiniGame/BauCuaPanel/CardPanel formats)
 *    1  C>S   LOGIN            UTF user, UTF pass, UTF version ("2.1.7")
 *    2  S>C   LOGIN_FAIL       UTF reason (wrong password, empty fields)
 *    3  S>C   CHAR_LIST        byte n, n x {UTF name, UTF className, int level, short head, short body, short leg}
 *    4  C>S   SELECT_CHAR      UTF name
 *    5  S>C   ITEM_TEMPLATES   short n, n x {short id, UTF name, byte type, short iconID}
 *    6  S>C   MAP              short mapID, short pxw, short pxh,
 *                              me: int id, UTF name, UTF className, short head, short body, short leg, short x, short y,
 *                              byte nItems, n x {short itemMapId, short templateId, short x, short y},
 *                              byte nNpc, n x {byte npcId, UTF name, short head, short body, short leg, short x, short y},
 *                              byte nChars, n x CHARINFO (the other characters on the map)
 *                              CHARINFO = int id, UTF name, UTF className, short head, short body, short leg, short x, short y
 *    7  S>C   CHAR_ADD         CHARINFO (another character entered the map)
 *    8  S>C   CHAR_REMOVE      int id
 *    9  C>S   CHAR_MOVE        short x, short y
 *    9  S>C   CHAR_MOVE        int id, short x, short y (another character moved)
 *   10  C>S   ITEM_ACTION      short itemMapId  (act on a focused map item: a plain item is picked up, an animal answers)
 *   11  S>C   ITEM_REMOVE      short itemMapId
 *   12  C>S   NPC_ACTION       byte npcId (action key on the focused NPC)
 *   13  S>C   NPC_MENU         byte npcId, byte n, n x UTF option
 *   14  C>S   NPC_MENU_PICK    byte npcId, byte index  (NPC 0's menu: 0 Bầu Cua, 1 Tiến lên, 2 Phỏm: the server answers
 *                              with -53 act 0 for game 1, 2 or 3)
 *   15  S>C   BAG              long coin, byte n, n x ITEM   (the whole bag, index = slot = Item.indexUI)
 *                              ITEM = bool present; if present: short templateId, int quantity, byte upgrade,
 *                                     byte nOpt, nOpt x {UTF optionText}
 *   16  C>S   PET_ACTION       byte code (Service.petAction codes, see PetPanel)
 *   17  S>C   PET_INFO         bool hasPet; if hasPet: UTF name, short head, int level, long hp, long maxHp, long mp,
 *                              long maxMp, long dam, long def, byte crit, long power, UTF status, byte statusId,
 *                              bool autoFeed, byte nSkill, n x {UTF text, short icon}, byte nSlots, nSlots x ITEM
 *   18  S>C   PET_ATTACK       int masterId, int targetId (a character id), short frameStart, short frameEnd,
 *                              byte tickSpeed, byte type, short cx, short cy
 *   19  C>S   ITEM_PET_TO_BAG  byte petSlot
 *   20  C>S   ITEM_BAG_TO_PET  byte bagIndex
 *   21  C>S   USE_ITEM         byte bagIndex
 *   22  C>S   SALE_ITEM        byte bagIndex, int quantity
 *   23  C>S   CHAT             UTF text
 *   23  S>C   CHAT             int id, UTF text (id of the speaker, the sender included)
 *   24  S>C   TITLE            int charId, short frameStart, short frameEnd, byte tickSpeed, int timeRemainMs, int titleId
 */
// Run: java stubs/GameServer.java [port]   (port 14444 by default; it listens on the loopback address only).
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

public class GameServer {
    // All game state is guarded by LOCK: every received message and every timer tick runs under it.
    // Sending only queues bytes; a writer thread per connection does the socket writes.
    static final Object LOCK = new Object();
    static final Random RND = new Random();

    static final int MAP_ID = 184, MAP_W = 984, MAP_H = 504, BAG_SLOTS = 20;
    // pet slot i takes bag items of type PET_TYPES[i] (Áo, Quần, Găng tay, Giày, Ngọc bội, Mặt nạ)
    static final int[] PET_TYPES = {2, 6, 4, 8, 7, 11};
    static final int T_POTION = 16, T_BOX = 17, T_GOODS = 18, T_ANIMAL = 30, T_BUBBLE = 31;
    static final int HP_POTION = 1, POTION_HEAL = 500, TITLE_MS = 60_000, PET_ATTACK_MS = 3_000;
    static final long DAY = 86_400_000L;

    static final Map<String, Acc> ACCS = new HashMap<>();
    static final List<Session> ONLINE = new ArrayList<>(); // sessions whose character is on map 184
    static final List<MapItem> ITEMS = new ArrayList<>();
    static int nextCharId = 1001, nextItemId = 1, nextConn = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14444;
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        synchronized (LOCK) {
            initMapItems(); bcNewRound(System.currentTimeMillis());
        }
        Thread tick = new Thread(GameServer::tickLoop, "tick");
        tick.setDaemon(true); tick.start();
        log("GameServer listening on " + ss.getLocalSocketAddress());
        while (true) new Session(ss.accept()).start();
    }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
    }

    static String money(long v) {
        String s = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb;
    }

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    // ===================================================================== items, characters, pets

    static final class Tpl {
        final int id, type, icon, hp, dam, def;
        final String name;
        final long price;

        Tpl(int id, String name, int type, int icon, long price, int hp, int dam, int def) {
            this.id = id; this.name = name; this.type = type; this.icon = icon;
            this.price = price; this.hp = hp; this.dam = dam; this.def = def;
        }
    }

    static final Map<Integer, Tpl> TPL = new LinkedHashMap<>();
    static final String[] ANIMALS = {"Bò", "Trâu", "Cừu", "Dê", "Heo", "Ngựa"};
    static final String[] MOODS = {"đói", "khát", "vui", "buồn ngủ"};
    static final int[] BOX_LOOT = {1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12};

    static void tpl(int id, String name, int type, int icon, long price, int hp, int dam, int def) {
        TPL.put(id, new Tpl(id, name, type, icon, price, hp, dam, def));
    }

    static {
        tpl(1, "Bình HP", T_POTION, 5001, 2_000, 0, 0, 0);
        tpl(2, "Áo vải", 2, 5002, 5_000, 200, 0, 10);
        tpl(3, "Quần vải", 6, 5003, 5_000, 150, 0, 8);
        tpl(4, "Găng tay vải", 4, 5004, 6_000, 0, 20, 0);
        tpl(5, "Giày vải", 8, 5005, 5_000, 100, 0, 6);
        tpl(6, "Ngọc bội", 7, 5006, 20_000, 300, 10, 5);
        tpl(7, "Mặt nạ", 11, 5007, 15_000, 0, 15, 10);
        tpl(8, "Hộp quà", T_BOX, 5008, 10_000, 0, 0, 0);
        tpl(9, "Sữa bò", T_GOODS, 5009, 1_500, 0, 0, 0);
        tpl(10, "Trứng gà", T_GOODS, 5010, 800, 0, 0, 0);
        tpl(11, "Lông cừu", T_GOODS, 5011, 1_200, 0, 0, 0);
        tpl(12, "Cỏ khô", T_GOODS, 5012, 300, 0, 0, 0);
        // farm (FarmMode): 1816..1827 standing animals (base + facing), 1828..1831 bubbles,
        // 1832..1855 walk/graze frames ((base + facing) * 2 + frame - 1); base / 2 names the animal
        for (int i = 0; i < 12; i++) tpl(1816 + i, ANIMALS[i / 2], T_ANIMAL, 1816 + i, 0, 0, 0, 0);
        for (int i = 0; i < 4; i++) tpl(1828 + i, "Bong bóng " + MOODS[i], T_BUBBLE, 1828 + i, 0, 0, 0, 0);
        for (int i = 0; i < 24; i++) tpl(1832 + i, ANIMALS[i / 4], T_ANIMAL, 1832 + i, 0, 0, 0, 0);
    }

    static final class Item {
        final int tid, up;
        int qty;

        Item(int tid, int qty, int up) {
            this.tid = tid; this.qty = qty; this.up = up;
        }

        Tpl t() { return TPL.get(tid); }
    }

    static int petSlotOf(int type) {
        for (int i = 0; i < PET_TYPES.length; i++) if (PET_TYPES[i] == type) return i;
        return -1;
    }

    static boolean isPetType(int type) { return petSlotOf(type) >= 0; }
    static int bonus(int base, int up) { return base + base * up / 4; } // each upgrade level adds a quarter

    static List<String> options(Item it) {
        Tpl t = it.t();
        List<String> o = new ArrayList<>();
        if (t.hp > 0) o.add("HP +" + bonus(t.hp, it.up));
        if (t.dam > 0) o.add("Sức đánh +" + bonus(t.dam, it.up));
        if (t.def > 0) o.add("Giáp +" + bonus(t.def, it.up));
        if (t.type == T_POTION) o.add("Hồi " + POTION_HEAL + " HP cho đệ tử");
        if (t.type == T_BOX) o.add("Mở ra 2 vật phẩm ngẫu nhiên");
        if (t.type == T_GOODS) o.add("Giá bán " + money(t.price) + " xu");
        return o;
    }

    static final String[] STANCES = {"Đang đi theo", "Đang bảo vệ", "Đang tấn công", "Đang ở nhà", "Đang hợp thể"};

    static final class Pet {
        String name = "Đệ tử";
        short head = 4;
        long hp = 1200, mp = 600, baseHp = 2000, maxMp = 1000, baseDam = 120, baseDef = 30, power = 1_200_000;
        int crit = 5, statusId, limitLevel;
        boolean autoFeed;
        long vipUntil, lastAttack;
        final Item[] slots = new Item[6];

        long sum(int what) {
            long s = 0;
            for (Item it : slots)
                if (it != null) s += bonus(what == 0 ? it.t().hp : what == 1 ? it.t().dam : it.t().def, it.up);
            return s;
        }

        long maxHp() { return baseHp + sum(0); }
        long dam() { return baseDam + sum(1); }
        long def() { return baseDef + sum(2); }
        int level() { return 1 + (int) Math.sqrt(power / 10_000.0); }
        long vipDays(long now) { return vipUntil > now ? (vipUntil - now + DAY - 1) / DAY : 0; }
    }

    static final class Ch {
        int id, x, y, level = 15, luong = 300, titleId;
        String name, cls = "Kiếm";
        short head = 1, body = 2, leg = 3, tfs, tfe;
        byte ttick;
        long coin = 500_000_000L, titleUntil;
        final Item[] bag = new Item[BAG_SLOTS];
        final Pet pet = new Pet();
        Session sess; // the session playing this character, null when offline
    }

    static final class Acc {
        final String user, pass;
        final Ch ch = new Ch();

        Acc(String user, String pass) {
            this.user = user; this.pass = pass; ch.id = nextCharId++;
            ch.name = user;
            int[] p = spawnPoint();
            ch.x = p[0]; ch.y = p[1];
            int[][] start = {{1, 20}, {8, 10}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {9, 5}, {11, 3}};
            for (int i = 0; i < start.length; i++) ch.bag[i] = new Item(start[i][0], start[i][1], 0);
        }
    }

    static void writeItem(DataOutputStream d, Item it) throws IOException {
        d.writeBoolean(it != null);
        if (it == null) return;
        d.writeShort(it.tid); d.writeInt(it.qty); d.writeByte(it.up);
        List<String> o = options(it);
        d.writeByte(o.size());
        for (String s : o) d.writeUTF(s);
    }

    static void writeCharInfo(DataOutputStream d, Ch c) throws IOException {
        d.writeInt(c.id); d.writeUTF(c.name); d.writeUTF(c.cls);
        d.writeShort(c.head); d.writeShort(c.body); d.writeShort(c.leg); d.writeShort(c.x); d.writeShort(c.y);
    }

    // ===================================================================== map 184

    static final class MapItem {
        final int id, tid, x, y;

        MapItem(int tid, int x, int y) {
            this.id = nextItemId++; this.tid = tid; this.x = x; this.y = y;
        }
    }

    // obstacles as FarmMode has them (x0, y0, x1, y1), then the pond ellipse
    static final int[][] BLOCKS = {{800, 248, 890, 294}, {758, 280, 772, 290}, {262, 318, 308, 336},
            {24, 404, 100, 434}, {12, 440, 108, 468}, {898, 220, 922, 234}, {318, 228, 332, 240},
            {721, 320, 735, 332}, {744, 326, 932, 340}, {744, 442, 824, 456}, {852, 442, 932, 456},
            {740, 326, 754, 456}, {922, 326, 936, 456}};
    // animal homes inside the pen (x 764..914, y 360..436); a bubble stands 32 px above its animal
    static final int[][] ANIMAL_HOMES = {{785, 385}, {845, 372}, {895, 390}, {790, 428}, {850, 425}, {900, 432}};
    static final int[] BUBBLE_ON = {0, 2, 3, 5};
    static final int[][] PICKUPS = {{HP_POTION, 430, 300}, {10, 560, 360}, {8, 640, 450}, {6, 380, 470},
            {12, 200, 300}};
    static final int NPC_X = 620, NPC_Y = 300;

    static boolean blocked(int x, int y) {
        for (int[] b : BLOCKS) if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
        double dx = (x - 255) / 62.0, dy = (y - 400) / 36.0;
        return dx * dx + dy * dy <= 1;
    }

    static int[] spawnPoint() {
        while (true) {
            int x = 480 + RND.nextInt(100), y = 390 + RND.nextInt(60);
            if (!blocked(x, y)) return new int[]{x, y};
        }
    }

    static void initMapItems() {
        for (int i = 0; i < ANIMAL_HOMES.length; i++)
            ITEMS.add(new MapItem(1816 + i * 2 + RND.nextInt(2), ANIMAL_HOMES[i][0], ANIMAL_HOMES[i][1]));
        for (int k = 0; k < BUBBLE_ON.length; k++) {
            int[] h = ANIMAL_HOMES[BUBBLE_ON[k]];
            ITEMS.add(new MapItem(1828 + k, h[0], h[1] - 32));
        }
        for (int[] p : PICKUPS) ITEMS.add(new MapItem(p[0], p[1], p[2]));
    }

    static void toMap(Session except, int cmd, Body b) {
        for (Session s : ONLINE) if (s != except) s.send(cmd, b);
    }

    // ===================================================================== timers

    static void tickLoop() {
        while (true) {
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            synchronized (LOCK) {
                try {
                    long now = System.currentTimeMillis();
                    bcTick(now);
                    for (Table t : new ArrayList<>(TABLES)) tickTable(t, now);
                    for (Session s : new ArrayList<>(ONLINE)) {
                        if (s.ch.pet.statusId == 2 && now - s.ch.pet.lastAttack >= PET_ATTACK_MS) s.petAttack(now);
                        if (s.cardGame != 0 && s.table == null && now - s.lastLobby >= 5000) s.sendLobby(s.cardGame);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ===================================================================== Bầu Cua (game 1)

    static final short[] BC_ICONS = {2890, 32750, 32751, 3564, 3568, 1607};
    static final long[] BC_CHIPS = {1_000_000L, 5_000_000L, 10_000_000L, 50_000_000L};
    static final long BC_MAX_ROUND = 200_000_000L;
    static final int BC_BET_MS = 30_000, BC_SHOW_MS = 8_000;
    static int bcPhien;
    static boolean bcRolling;
    static long bcPhaseEnd, bcLastState;
    static byte[] bcDice;
    static final LinkedList<byte[]> BC_HIST = new LinkedList<>(); // newest first
    static final Map<Ch, long[]> BC_BETS = new HashMap<>();   // this round's stakes per door
    static final Map<Ch, long[]> BC_RESULT = new HashMap<>(); // {winGross, betTotal} of the roll

    static void bcNewRound(long now) {
        bcPhien++;
        bcRolling = false; bcDice = null; bcPhaseEnd = now + BC_BET_MS;
        BC_BETS.clear(); BC_RESULT.clear();
    }

    static void bcTick(long now) {
        if (!bcRolling && now >= bcPhaseEnd) bcRoll(now);
        else if (bcRolling && now >= bcPhaseEnd) {
            bcNewRound(now); bcStateAll(now);
        } else if (now - bcLastState >= 2000) bcStateAll(now);
    }

    // three dice; a door that shows k times pays stake * (k + 1) back, the other stakes are lost
    static void bcRoll(long now) {
        bcDice = new byte[]{(byte) RND.nextInt(6), (byte) RND.nextInt(6), (byte) RND.nextInt(6)};
        bcRolling = true; bcPhaseEnd = now + BC_SHOW_MS; BC_HIST.addFirst(bcDice);
        while (BC_HIST.size() > 10) BC_HIST.removeLast();
        for (Map.Entry<Ch, long[]> e : BC_BETS.entrySet()) {
            long[] bet = e.getValue();
            long win = 0, total = 0;
            for (int door = 0; door < 6; door++) {
                int k = 0;
                for (byte f : bcDice) if (f == door) k++;
                total += bet[door];
                if (k > 0) win += bet[door] * (k + 1);
            }
            e.getKey().coin += win;
            BC_RESULT.put(e.getKey(), new long[]{win, total});
        }
        if (!BC_BETS.isEmpty())
            log("Bầu Cua phiên " + bcPhien + ": " + Arrays.toString(bcDice) + ", " + BC_BETS.size() + " người cược");
        for (Session s : ONLINE) {
            if (!s.bcJoined) continue;
            long[] r = BC_RESULT.getOrDefault(s.ch, new long[2]);
            s.mg(1, 2, d -> { d.write(bcDice); d.writeLong(r[0]); d.writeLong(r[1]); });
        }
        for (Ch c : BC_RESULT.keySet()) if (c.sess != null && c.sess.onMap) c.sess.sendBag();
        bcLastState = now;
    }

    static void bcStateAll(long now) {
        for (Session s : ONLINE) if (s.bcJoined) s.bcState(now);
        bcLastState = now;
    }

    // ===================================================================== card tables (games 2, 3)

    static final int WAIT = 0, PLAY = 1, RESULT = 2;
    static final long[] TABLE_BETS = {10_000L, 100_000L, 1_000_000L};
    static final int DEPOSIT_X = 20, HUMAN_TURN_MS = 20_000;
    static final String[] BOT_NAMES = {"An", "Bình", "Cúc", "Dũng", "Hà", "Khoa", "Lan", "Minh"};
    static final String[] RANKS = {"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"};
    static final String[] SUITS = {"bích", "chuồn", "rô", "cơ"};
    static final List<Table> TABLES = new ArrayList<>();
    static int nextTableId = 1;

    static String cardName(int c) { return RANKS[c >> 2] + " " + SUITS[c & 3]; }

    static String cardsName(List<Integer> cs) {
        StringBuilder sb = new StringBuilder();
        for (int c : cs) sb.append(sb.length() > 0 ? ", " : "").append(cardName(c));
        return sb.toString();
    }

    static String guide(int game) {
        return game == 2
                ? "Tiến lên: mỗi người 13 lá, người có 3 bích đi trước ván đầu. Đánh bài lớn hơn bài trên bàn "
                + "hoặc bỏ lượt; khi mọi người bỏ lượt, người đánh cuối được đi tiếp. Ai hết bài trước thắng, mỗi "
                + "người thua trả một mức cược cho mỗi lá còn lại. Rời bàn giữa ván thì máy đánh hộ, vẫn tính tiền."
                : "Phỏm: mỗi người 9 lá, người đi đầu 10 lá. Đến lượt: bốc một lá hoặc ăn lá người trước vừa đánh "
                + "(khi lá đó thành phỏm), rồi đánh một lá. Hết nọc thì tính điểm các lá lẻ: ít điểm nhất thắng, "
                + "nhì trả 1, ba trả 2, bét trả 3 mức cược, không có phỏm (móm) trả 4.";
    }

    static final class Seat {
        String name;
        boolean bot, left;
        Session sess; // null for bots and for humans who left during a round
        Ch ch;        // the human's character (settlement), null for bots
        final List<Integer> hand = new ArrayList<>(), discards = new ArrayList<>(), eaten = new ArrayList<>();
    }

    record Row(int seat, String name, long net, String detail, List<Integer> cards, int[] groups) {
    }

    static final class Table {
        final int id = nextTableId++, game, level;
        final long bet;
        int state = WAIT, turn = -1, starter = -1;
        long stateEnd, turnEnd, actAt, lastPush;
        final Seat[] seats = new Seat[4];
        String event = "";
        int curOwner = -1, passedMask, required = -1;           // Tiến lên
        final List<Integer> cur = new ArrayList<>();
        final List<Integer> deck = new ArrayList<>();           // Phỏm
        int lastSeat = -1, lastCard = -1, phase, discardsDone;
        List<Row> rows = new ArrayList<>();

        Table(int game, int level) {
            this.game = game; this.level = level; this.bet = TABLE_BETS[level];
        }

        long deposit() { return bet * DEPOSIT_X; }

        int seatOf(Session s) {
            for (int i = 0; i < 4; i++) if (seats[i] != null && seats[i].sess == s) return i;
            return -1;
        }

        boolean humanAt(int i) { return seats[i] != null && !seats[i].bot && seats[i].sess != null && !seats[i].left; }

        boolean hasHuman() {
            for (int i = 0; i < 4; i++) if (humanAt(i)) return true;
            return false;
        }

        Seat bot() {
            Seat s = new Seat();
            s.bot = true;
            List<String> names = new ArrayList<>(Arrays.asList(BOT_NAMES));
            for (Seat o : seats) if (o != null) names.remove(o.name);
            s.name = names.get(RND.nextInt(names.size()));
            return s;
        }

        // Phỏm: the seat after the last discarder may eat that card in its draw phase when it makes a group
        boolean canEat() {
            if (game != 3 || state != PLAY || phase != 0 || lastCard < 0 || lastSeat != (turn + 3) % 4) return false;
            List<Integer> h = new ArrayList<>(seats[turn].hand);
            h.add(lastCard);
            return groupsOf(h)[h.size() - 1] >= 0;
        }
    }

    static int players(int game, int level) {
        int n = 0;
        for (Table t : TABLES) if (t.game == game && t.level == level) for (Seat s : t.seats) if (s != null) n++;
        return n;
    }

    static void writeArr(DataOutputStream d, List<Integer> a) throws IOException {
        d.writeByte(a.size());
        for (int c : a) d.writeByte(c);
    }

    // TABLE snapshot as CardPanel.readTable reads it, seen from the viewer's seat
    static void writeTable(DataOutputStream d, Table t, Session viewer, long now) throws IOException {
        int me = t.seatOf(viewer);
        boolean play = t.state == PLAY;
        d.writeInt(t.id); d.writeLong(t.bet); d.writeByte(t.state); d.writeByte(me); d.writeByte(play ? t.turn : -1);
        d.writeShort(play ? (int) Math.max(0, (t.turnEnd - now + 999) / 1000) : 0);
        d.writeLong(viewer.ch.coin);
        for (Seat s : t.seats) {
            d.writeBoolean(s != null);
            if (s == null) continue;
            d.writeUTF(s.name); d.writeBoolean(s.bot); d.writeBoolean(s.left); d.writeByte(s.hand.size());
        }
        d.writeUTF(t.event);
        List<Integer> hand = me >= 0 ? t.seats[me].hand : List.of();
        writeArr(d, hand);
        if (t.game == 3) {
            d.writeByte(t.deck.size()); d.writeByte(t.lastSeat); d.writeByte(t.lastCard);
            d.writeBoolean(me >= 0 && t.turn == me && t.canEat()); d.writeByte(play ? t.phase : -1);
            for (Seat s : t.seats) { writeArr(d, s.discards); writeArr(d, s.eaten); }
            int[] g = groupsOf(hand);
            d.writeByte(g.length);
            for (int x : g) d.writeByte(x);
        } else {
            d.writeByte(t.curOwner); writeArr(d, t.cur);
            d.writeByte(t.passedMask); d.writeByte(t.required);
        }
        if (t.state != RESULT) return;
        d.writeByte(t.rows.size());
        for (Row r : t.rows) {
            d.writeByte(r.seat()); d.writeUTF(r.name()); d.writeLong(r.net()); d.writeUTF(r.detail());
            d.writeByte(r.cards().size());
            for (int k = 0; k < r.cards().size(); k++) { d.writeByte(r.cards().get(k)); d.writeByte(r.groups()[k]); }
        }
    }

    static void pushTable(Table t, long now) {
        t.lastPush = now;
        for (Seat s : t.seats) {
            Session v = s == null ? null : s.sess;
            if (v != null) v.mg(t.game, 2, d -> writeTable(d, t, v, now));
        }
    }

    static void tickTable(Table t, long now) {
        if (t.state != PLAY && now >= t.stateEnd) startRound(t, now);
        else if (t.state == PLAY && now >= t.actAt) botMove(t, now);
        if (TABLES.contains(t) && now - t.lastPush >= 3000) pushTable(t, now);
    }

    static void startRound(Table t, long now) {
        for (int i = 0; i < 4; i++) { // bots take empty seats and the seats of humans who left or cannot pay
            Seat s = t.seats[i];
            if (s == null || (!s.bot && (s.left || s.sess == null))) t.seats[i] = t.bot();
            else if (!s.bot && s.ch.coin < t.deposit()) {
                t.seats[i] = t.bot(); s.sess.table = null;
                s.sess.toast(t.game, "Không đủ xu để chơi tiếp, cần cọc " + money(t.deposit()));
                s.sess.sendLobby(t.game);
            }
        }
        if (!t.hasHuman()) { TABLES.remove(t); return; }
        List<Integer> cards = new ArrayList<>();
        for (int c = 0; c < 52; c++) cards.add(c);
        Collections.shuffle(cards, RND);
        for (Seat s : t.seats) { s.hand.clear(); s.discards.clear(); s.eaten.clear(); }
        t.rows = new ArrayList<>();
        t.cur.clear(); t.curOwner = -1; t.passedMask = 0; t.required = -1;
        t.deck.clear(); t.lastSeat = -1; t.lastCard = -1; t.discardsDone = 0;
        t.state = PLAY;
        int first = Math.max(0, t.starter);
        if (t.game == 2) {
            for (int i = 0; i < 52; i++) t.seats[i % 4].hand.add(cards.get(i));
            if (t.starter < 0) { // first round of the table: the 3 bích (card 0) opens and must be played
                while (!t.seats[first].hand.contains(0)) first++;
                t.required = 0;
            }
        } else {
            int k = 0;
            for (int i = 0; i < 4; i++)
                for (int j = i == first ? 10 : 9; j > 0; j--) t.seats[i].hand.add(cards.get(k++));
            while (k < 52) t.deck.add(cards.get(k++));
            t.phase = 1; // the first player starts by discarding
        }
        for (Seat s : t.seats) Collections.sort(s.hand);
        t.event = "Ván mới: " + t.seats[first].name + " đi trước";
        setTurn(t, first, now); pushTable(t, now);
    }

    static void setTurn(Table t, int seat, long now) {
        t.turn = seat;
        if (t.humanAt(seat)) {
            t.turnEnd = t.actAt = now + HUMAN_TURN_MS; // on time-out the server plays for the human
        } else {
            t.turnEnd = t.actAt = now + 900 + RND.nextInt(1300);
        }
    }

    // a bot's move, or the move for a human whose time ran out or who left
    static void botMove(Table t, long now) {
        Seat s = t.seats[t.turn];
        if (t.game == 2) {
            List<Integer> pick = tlPick(s.hand, t.cur, t.required);
            if (pick == null) tlPass(t, now);
            else tlPlay(t, pick, now);
            return;
        }
        if (t.phase == 0) {
            if (t.canEat()) phEat(t, now);
            else phDraw(t, now);
            if (!t.humanAt(t.turn)) { // a bot discards a moment later; a timed-out human at once
                t.actAt = now + 700 + RND.nextInt(700);
                return;
            }
        }
        phDiscard(t, phPick(s), now);
    }

    // losers pay what they owe (a human at most the coin they have), the winner takes the sum
    static long[] settle(Table t, int winner, long[] due) {
        long[] net = new long[4];
        for (int i = 0; i < 4; i++) {
            Seat s = t.seats[i];
            if (i == winner) continue;
            net[i] = -(s.ch != null ? Math.min(due[i], Math.max(0, s.ch.coin)) : due[i]);
            net[winner] -= net[i];
        }
        for (int i = 0; i < 4; i++) {
            Ch c = t.seats[i].ch;
            if (c == null) continue;
            c.coin += net[i];
            if (c.sess != null && c.sess.onMap) c.sess.sendBag();
        }
        return net;
    }

    static void finish(Table t, List<Row> rows, int winner, String event, long now) {
        t.rows = rows; t.state = RESULT; t.turn = -1; t.starter = winner; t.event = event; t.stateEnd = now + 8000;
        log((t.game == 2 ? "Tiến lên" : "Phỏm") + " bàn " + t.id + ": " + event);
        pushTable(t, now);
    }

    // ---- Tiến lên (the server judges no plays: it only checks turn and ownership)

    static List<Integer> rankCards(List<Integer> sortedHand, int r) {
        List<Integer> out = new ArrayList<>();
        for (int c : sortedHand) if (c >> 2 == r) out.add(c);
        return out;
    }

    // bot choice: open with the lowest card, else the smallest set of the same shape that tops the pile
    static List<Integer> tlPick(List<Integer> hand, List<Integer> cur, int required) {
        List<Integer> h = new ArrayList<>(hand);
        Collections.sort(h);
        if (cur.isEmpty()) return List.of(required >= 0 && h.contains(required) ? required : h.get(0));
        int n = cur.size(), top = Collections.max(cur);
        if (n == 1) {
            for (int c : h) if (c > top) return List.of(c);
            return null;
        }
        boolean same = true;
        for (int c : cur) same &= c >> 2 == cur.get(0) >> 2;
        for (int r = 0; r < 13; r++) {
            List<Integer> pick = new ArrayList<>();
            if (same) { // pair, triple, four: n cards of one rank, the highest one over the pile's
                List<Integer> rs = rankCards(h, r);
                if (rs.size() < n) continue;
                pick.addAll(rs.subList(0, n - 1)); pick.add(rs.get(rs.size() - 1));
            } else { // run of n ranks starting at r, never holding a 2
                for (int k = r; k < r + n && k < 12; k++) {
                    List<Integer> rs = rankCards(h, k);
                    if (rs.isEmpty()) break;
                    pick.add(k == r + n - 1 ? rs.get(rs.size() - 1) : rs.get(0));
                }
                if (pick.size() < n) continue;
            }
            if (pick.get(n - 1) > top) return pick;
        }
        return null;
    }

    static void tlPlay(Table t, List<Integer> cards, long now) {
        Seat s = t.seats[t.turn];
        s.hand.removeAll(cards);
        t.cur.clear(); t.cur.addAll(cards); Collections.sort(t.cur);
        t.curOwner = t.turn; t.required = -1;
        t.event = s.name + " đánh " + cardsName(t.cur);
        if (s.hand.isEmpty()) tlEnd(t, t.turn, now);
        else {
            tlNext(t, now); pushTable(t, now);
        }
    }

    static void tlPass(Table t, long now) {
        t.passedMask |= 1 << t.turn;
        t.event = t.seats[t.turn].name + " bỏ lượt"; tlNext(t, now); pushTable(t, now);
    }

    // the next seat that has not passed; when the turn comes back to the pile's owner, it clears and the owner leads
    static void tlNext(Table t, long now) {
        for (int k = 1; k <= 4; k++) {
            int s = (t.turn + k) % 4;
            if (s == t.curOwner) {
                t.cur.clear(); t.passedMask = 0; t.event = t.seats[s].name + " được đi tiếp";
            } else if ((t.passedMask & (1 << s)) != 0) continue;
            setTurn(t, s, now);
            return;
        }
    }

    static void tlEnd(Table t, int winner, long now) {
        long[] due = new long[4];
        for (int i = 0; i < 4; i++) if (i != winner) due[i] = t.bet * t.seats[i].hand.size();
        long[] net = settle(t, winner, due);
        List<Row> rows = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            int i = (winner + k) % 4;
            Seat s = t.seats[i];
            int[] g = new int[s.hand.size()];
            Arrays.fill(g, -1);
            rows.add(new Row(i, s.name, net[i], i == winner ? "Về nhất" : "Còn " + s.hand.size() + " lá",
                    new ArrayList<>(s.hand), g));
        }
        finish(t, rows, winner, t.seats[winner].name + " về nhất", now);
    }

    // ---- Phỏm

    static int pv(int c) { // point value: rank index 0..10 -> 3..13, A -> 1, 2 -> 2
        int r = c >> 2;
        return r <= 10 ? r + 3 : (r == 11 ? 1 : 2);
    }

    // group index per card of the hand (-1 = loose): the better of "sets first" and "runs first"
    static int[] groupsOf(List<Integer> hand) {
        int[] a = tryGroups(hand, true), b = tryGroups(hand, false);
        return loosePoints(hand, a) <= loosePoints(hand, b) ? a : b;
    }

    static int loosePoints(List<Integer> hand, int[] g) {
        int p = 0;
        for (int i = 0; i < hand.size(); i++) if (g[i] < 0) p += pv(hand.get(i));
        return p;
    }

    static int[] tryGroups(List<Integer> hand, boolean setsFirst) {
        int n = hand.size(), next = 0;
        int[] g = new int[n];
        Arrays.fill(g, -1);
        for (int pass = 0; pass < 2; pass++) {
            if ((pass == 0) == setsFirst) { // three or four of a value
                for (int v = 1; v <= 13; v++) {
                    List<Integer> idx = new ArrayList<>();
                    for (int i = 0; i < n; i++) if (g[i] < 0 && pv(hand.get(i)) == v) idx.add(i);
                    if (idx.size() < 3) continue;
                    for (int i : idx) g[i] = next;
                    next++;
                }
                continue;
            }
            for (int suit = 0; suit < 4; suit++) { // three or more values in a row of one suit
                int[] at = new int[15];
                Arrays.fill(at, -1);
                for (int i = 0; i < n; i++) if (g[i] < 0 && (hand.get(i) & 3) == suit) at[pv(hand.get(i))] = i;
                for (int v = 1, e; v <= 13; v = e + 1) {
                    e = v;
                    if (at[v] < 0) continue;
                    while (e < 13 && at[e + 1] >= 0) e++;
                    if (e - v < 2) continue;
                    for (int k = v; k <= e; k++) g[at[k]] = next;
                    next++;
                }
            }
        }
        return g;
    }

    static void phDraw(Table t, long now) {
        Seat s = t.seats[t.turn];
        s.hand.add(t.deck.remove(t.deck.size() - 1));
        t.phase = 1; t.event = s.name + " bốc bài"; pushTable(t, now);
    }

    static void phEat(Table t, long now) {
        Seat s = t.seats[t.turn];
        int c = t.lastCard;
        t.seats[t.lastSeat].discards.remove(Integer.valueOf(c));
        s.hand.add(c); s.eaten.add(c);
        t.lastCard = -1; t.phase = 1; t.event = s.name + " ăn " + cardName(c);
        pushTable(t, now);
    }

    // bot discard: the loose card worth the most points, never an eaten card
    static int phPick(Seat s) {
        int[] g = groupsOf(s.hand);
        int best = -1;
        for (int pass = 0; pass < 2 && best < 0; pass++) {
            for (int i = 0; i < s.hand.size(); i++) {
                int c = s.hand.get(i);
                if (s.eaten.contains(c) || (pass == 0 && g[i] >= 0)) continue;
                if (best < 0 || pv(c) > pv(best)) best = c;
            }
        }
        return best >= 0 ? best : s.hand.get(s.hand.size() - 1);
    }

    // the round ends when the deck is out or after 16 discards (four each)
    static void phDiscard(Table t, int c, long now) {
        Seat s = t.seats[t.turn];
        s.hand.remove(Integer.valueOf(c)); s.discards.add(c);
        t.lastSeat = t.turn; t.lastCard = c; t.event = s.name + " đánh " + cardName(c);
        if (t.deck.isEmpty() || ++t.discardsDone >= 16) { phEnd(t, now); return; }
        t.phase = 0;
        setTurn(t, (t.turn + 1) % 4, now);
        pushTable(t, now);
    }

    // fewest loose points wins; 2nd, 3rd, 4th pay 1, 2, 3 bets, a hand without any group (móm) pays 4
    static void phEnd(Table t, long now) {
        int[] pts = new int[4];
        boolean[] mom = new boolean[4];
        int[][] gs = new int[4][];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            gs[i] = groupsOf(t.seats[i].hand);
            pts[i] = loosePoints(t.seats[i].hand, gs[i]);
            mom[i] = Arrays.stream(gs[i]).allMatch(x -> x < 0);
            order.add(i);
        }
        order.sort((a, b) -> mom[a] != mom[b] ? (mom[a] ? 1 : -1) : pts[a] - pts[b]);
        int winner = order.get(0);
        long[] due = new long[4];
        for (int k = 1; k < 4; k++) due[order.get(k)] = t.bet * (mom[order.get(k)] ? 4 : k);
        long[] net = settle(t, winner, due);
        String[] place = {"Nhất", "Nhì", "Ba", "Bét"};
        List<Row> rows = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            int i = order.get(k);
            String detail = (mom[i] && k > 0 ? "Móm" : place[k]) + " · " + pts[i] + " điểm";
            rows.add(new Row(i, t.seats[i].name, net[i], detail, new ArrayList<>(t.seats[i].hand), gs[i]));
        }
        finish(t, rows, winner, t.seats[winner].name + " thắng với " + pts[winner] + " điểm", now);
    }

    // ===================================================================== one connection

    static final class Session extends Thread {
        final Socket sock;
        final int no;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        byte[] inKey, outKey;
        int inPos, outPos;
        Acc acc;
        Ch ch;
        boolean onMap, bcJoined;
        int cardGame; // card game whose panel is open (2 or 3), 0 none
        Table table;
        long lastLobby, lastFullMsg;

        Session(Socket s) {
            sock = s;
            synchronized (LOCK) { no = nextConn++; }
            setName("conn-" + no); setDaemon(true);
        }

        // ---- sending: frames are XORed in the order they are queued, the writer thread writes them

        void send(int cmd, Body b) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try { b.write(new DataOutputStream(bo)); } catch (IOException e) { throw new UncheckedIOException(e); }
            sendRaw(cmd, bo.toByteArray());
        }

        synchronized void sendRaw(int cmd, byte[] p) {
            int len = p.length;
            ByteArrayOutputStream f = new ByteArrayOutputStream(len + 7);
            if (len > 65535) {
                f.write(-32); f.write(cmd); f.write(len >>> 24); f.write(len >>> 16);
            } else {
                f.write(cmd);
            }
            f.write(len >>> 8); f.write(len); f.write(p, 0, len);
            byte[] b = f.toByteArray();
            for (int i = 0; outKey != null && i < b.length; i++) {
                b[i] ^= outKey[outPos];
                outPos = (outPos + 1) % outKey.length;
            }
            out.add(b);
        }

        void msg(String text) { send(-26, d -> d.writeUTF(text)); }

        void mg(int game, int act, Body b) {
            send(-53, d -> {
                d.writeByte(game); d.writeByte(act);
                if (b != null) b.write(d);
            });
        }

        void toast(int game, String text) { mg(game, 3, d -> d.writeUTF(text)); }

        void close() {
            try { sock.close(); } catch (IOException ignored) { }
            out.add(new byte[0]);
        }

        void writerLoop() {
            try (OutputStream os = new BufferedOutputStream(sock.getOutputStream())) {
                for (byte[] b = out.take(); b.length > 0; b = out.take()) {
                    os.write(b);
                    if (out.isEmpty()) os.flush();
                }
            } catch (Exception e) {
                close();
            }
        }

        // ---- receiving

        int rb(InputStream in) throws IOException {
            int b = in.read();
            if (b < 0) throw new EOFException();
            if (inKey == null) return b;
            b = (b ^ inKey[inPos]) & 0xff;
            inPos = (inPos + 1) % inKey.length;
            return b;
        }

        @Override
        public void run() {
            log("#" + no + " connected from " + sock.getRemoteSocketAddress());
            Thread w = new Thread(this::writerLoop, "conn-" + no + "-out");
            w.setDaemon(true); w.start();
            String user = null;
            try {
                InputStream in = new BufferedInputStream(sock.getInputStream());
                while (true) {
                    byte cmd = (byte) rb(in);
                    int len;
                    if (cmd == -32) {
                        cmd = (byte) rb(in);
                        len = (rb(in) << 24) | (rb(in) << 16) | (rb(in) << 8) | rb(in);
                        if (len < 0) throw new IOException("bad length");
                    } else {
                        len = (rb(in) << 8) | rb(in);
                    }
                    byte[] p = new byte[len];
                    for (int i = 0; i < len; i++) p[i] = (byte) rb(in);
                    synchronized (LOCK) {
                        try {
                            handle(cmd, new DataInputStream(new ByteArrayInputStream(p)));
                        } catch (IOException | RuntimeException e) {
                            log("#" + no + " bad message " + cmd + ": " + e);
                        }
                        if (acc != null) user = acc.user;
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                close();
                synchronized (LOCK) {
                    dropped();
                }
                log("#" + no + " disconnected" + (user != null ? " (" + user + ")" : ""));
            }
        }

        void dropped() {
            leaveMap();
            if (acc != null && acc.ch.sess == this) acc.ch.sess = null;
            acc = null;
        }

        void handle(byte cmd, DataInputStream d) throws IOException {
            switch (cmd) {
                case -27 -> keyExchange();
                case 1 -> login(d.readUTF(), d.readUTF(), d.readUTF());
                case 4 -> select(d.readUTF());
                case 9 -> { if (onMap) move(d.readShort(), d.readShort()); }
                case 10 -> { if (onMap) itemAction(d.readShort()); }
                case 12 -> {
                    if (onMap && d.readByte() == 0) send(13, o -> {
                        o.writeByte(0); o.writeByte(3);
                        o.writeUTF("Bầu Cua"); o.writeUTF("Tiến lên"); o.writeUTF("Phỏm");
                    });
                }
                case 14 -> {
                    int npc = d.readByte(), idx = d.readByte();
                    if (onMap && npc == 0 && idx >= 0 && idx <= 2) mg(idx + 1, 0, null);
                }
                case 16 -> { if (onMap) petAction(d.readByte()); }
                case 19 -> { if (onMap) petToBag(d.readByte()); }
                case 20 -> { if (onMap) bagToPet(d.readByte()); }
                case 21 -> { if (onMap) useItem(d.readByte()); }
                case 22 -> { if (onMap) sale(d.readByte(), d.readInt()); }
                case 23 -> { if (onMap) chat(d.readUTF()); }
                case -53 -> { if (onMap) miniGame(d.readByte(), d.readByte(), d); }
                default -> log("#" + no + " unknown command " + cmd);
            }
        }

        void keyExchange() {
            if (inKey != null) return;
            int n = 4 + RND.nextInt(3);
            byte[] raw = new byte[n];
            RND.nextBytes(raw);
            byte[] key = raw.clone();
            for (int i = 0; i < n - 1; i++) key[i + 1] ^= key[i];
            byte[] p = new byte[n + 1];
            p[0] = (byte) n; System.arraycopy(raw, 0, p, 1, n);
            synchronized (this) {
                sendRaw(-27, p); // plain: outKey is still null
                outKey = key;
            }
            inKey = key;
        }

        // ---- log-in and entering the map

        void login(String user, String pass, String version) {
            String u = user.trim();
            if (u.isEmpty() || pass.isEmpty()) {
                send(2, d -> d.writeUTF("Tên đăng nhập và mật khẩu không được để trống"));
                log("#" + no + " login refused: empty fields");
                return;
            }
            Acc a = ACCS.get(u);
            boolean created = a == null;
            if (created) ACCS.put(u, a = new Acc(u, pass));
            else if (!a.pass.equals(pass)) {
                send(2, d -> d.writeUTF("Sai mật khẩu"));
                log("#" + no + " login refused for " + u + ": wrong password");
                return;
            }
            Session old = a.ch.sess;
            if (old != null && old != this) { // the account logs in again: the older connection is closed
                old.dropped(); old.close();
            }
            if (acc != null && acc != a) dropped();
            acc = a; a.ch.sess = this;
            log("#" + no + " login " + u + (created ? " (new account)" : "") + ", client " + version);
            Ch c = a.ch;
            send(3, d -> {
                d.writeByte(1); d.writeUTF(c.name); d.writeUTF(c.cls); d.writeInt(c.level);
                d.writeShort(c.head); d.writeShort(c.body); d.writeShort(c.leg);
            });
        }

        void select(String name) {
            if (acc == null) return;
            if (!acc.ch.name.equals(name)) { msg("Không có nhân vật " + name); return; }
            leaveMap(); ch = acc.ch; ch.sess = this;
            if (blocked(ch.x, ch.y)) {
                int[] p = spawnPoint();
                ch.x = p[0]; ch.y = p[1];
            }
            send(5, d -> {
                d.writeShort(TPL.size());
                for (Tpl t : TPL.values()) {
                    d.writeShort(t.id); d.writeUTF(t.name); d.writeByte(t.type); d.writeShort(t.icon);
                }
            });
            sendBag(); sendPet();
            send(6, d -> {
                d.writeShort(MAP_ID); d.writeShort(MAP_W); d.writeShort(MAP_H);
                writeCharInfo(d, ch); d.writeByte(ITEMS.size());
                for (MapItem m : ITEMS) {
                    d.writeShort(m.id); d.writeShort(m.tid); d.writeShort(m.x); d.writeShort(m.y);
                }
                d.writeByte(1); // NPC 0, whose menu opens the mini-games
                d.writeByte(0); d.writeUTF("Chủ trại"); d.writeShort(6); d.writeShort(7); d.writeShort(8);
                d.writeShort(NPC_X); d.writeShort(NPC_Y); d.writeByte(ONLINE.size());
                for (Session o : ONLINE) writeCharInfo(d, o.ch);
            });
            toMap(this, 7, d -> writeCharInfo(d, ch));
            ONLINE.add(this); onMap = true;
            // a title for a while: everyone on the map sees it; the newcomer gets the others' live titles
            long now = System.currentTimeMillis();
            for (Session o : ONLINE) if (o != this && o.ch.titleUntil > now) sendTitle(this, o.ch, now);
            ch.titleId = 1 + RND.nextInt(4);
            ch.tfs = (short) (580 + (ch.titleId - 1) * 21);
            ch.tfe = (short) (ch.tfs + 20); ch.ttick = (byte) (2 + RND.nextInt(2));
            ch.titleUntil = now + TITLE_MS;
            for (Session o : ONLINE) sendTitle(o, ch, now);
            log("#" + no + " " + ch.name + " entered map " + MAP_ID + " (" + ONLINE.size() + " on the map)");
        }

        static void sendTitle(Session to, Ch c, long now) {
            to.send(24, d -> {
                d.writeInt(c.id); d.writeShort(c.tfs); d.writeShort(c.tfe); d.writeByte(c.ttick);
                d.writeInt((int) (c.titleUntil - now)); d.writeInt(c.titleId);
            });
        }

        void leaveMap() {
            if (!onMap) return;
            onMap = false; ONLINE.remove(this); leaveTable();
            cardGame = 0; bcJoined = false;
            int id = ch.id;
            toMap(null, 8, d -> d.writeInt(id));
            if (ONLINE.isEmpty()) { // nobody left to see it: the pick-up items lie there again
                ITEMS.removeIf(m -> TPL.get(m.tid).type != T_ANIMAL && TPL.get(m.tid).type != T_BUBBLE);
                for (int[] p : PICKUPS) ITEMS.add(new MapItem(p[0], p[1], p[2]));
            }
        }

        void sendBag() {
            Ch c = ch;
            send(15, d -> {
                d.writeLong(c.coin); d.writeByte(c.bag.length);
                for (Item it : c.bag) writeItem(d, it);
            });
        }

        void sendPet() {
            Pet p = ch.pet;
            long now = System.currentTimeMillis();
            p.hp = Math.min(p.hp, p.maxHp());
            String status = STANCES[p.statusId] + (p.vipDays(now) > 0 ? " · VIP còn " + p.vipDays(now) + " ngày" : "");
            String[] skills = {
                    "Đấm thường - Gây " + money(p.dam()) + " sát thương lên một mục tiêu",
                    "Chưởng lửa - Gây " + money(p.dam() * 2) + " sát thương, hồi chiêu 5 giây",
                    "Khiên năng lượng - Giảm " + Math.min(60, 10 + p.def() / 10) + "% sát thương nhận trong 5 giây",
                    "Chưa mở: đệ tử cần " + money(10_000_000_000L) + " sức mạnh"};
            short[] icons = {5101, 5102, 5103, -1};
            send(17, d -> {
                d.writeBoolean(true); d.writeUTF(p.name); d.writeShort(p.head); d.writeInt(p.level());
                d.writeLong(p.hp); d.writeLong(p.maxHp()); d.writeLong(p.mp); d.writeLong(p.maxMp);
                d.writeLong(p.dam()); d.writeLong(p.def()); d.writeByte(p.crit); d.writeLong(p.power);
                d.writeUTF(status); d.writeByte(p.statusId); d.writeBoolean(p.autoFeed);
                d.writeByte(skills.length);
                for (int i = 0; i < skills.length; i++) { d.writeUTF(skills[i]); d.writeShort(icons[i]); }
                d.writeByte(p.slots.length);
                for (Item it : p.slots) writeItem(d, it);
            });
        }

        // ---- the world

        void move(int x, int y) {
            ch.x = Math.max(0, Math.min(MAP_W, x)); ch.y = Math.max(0, Math.min(MAP_H, y));
            int id = ch.id, cx = ch.x, cy = ch.y;
            toMap(this, 9, d -> { d.writeInt(id); d.writeShort(cx); d.writeShort(cy); });
        }

        void chat(String text) {
            String t = text.trim();
            int id = ch.id;
            if (!t.isEmpty()) toMap(null, 23, d -> { d.writeInt(id); d.writeUTF(t); });
        }

        void itemAction(int id) {
            MapItem m = null;
            for (MapItem o : ITEMS) if (o.id == id) m = o;
            if (m == null) { // already gone (picked up by someone else)
                send(11, d -> d.writeShort(id));
                return;
            }
            Tpl t = TPL.get(m.tid);
            if (t.type == T_ANIMAL) {
                msg("Đây là con " + t.name + " của trang trại. Nó sống trong chuồng, không mang đi được.");
            } else if (t.type == T_BUBBLE) { // the bubble tells the mood of the animal just below it
                String about = "Bong bóng: " + MOODS[m.tid - 1828];
                for (MapItem a : ITEMS)
                    if (a.x == m.x && a.y > m.y && a.y - m.y <= 40 && TPL.get(a.tid).type == T_ANIMAL)
                        about = "Con " + TPL.get(a.tid).name + " đang " + MOODS[m.tid - 1828] + ".";
                msg(about);
            } else if (!addItem(m.tid, 1)) {
                bagFull("Hành trang đã đầy");
            } else {
                ITEMS.remove(m);
                toMap(null, 11, d -> d.writeShort(id));
                sendBag();
            }
        }

        // the "bag full" refusal is shown at most every 2 s (MoAll may send many uses in a row)
        void bagFull(String text) {
            long now = System.currentTimeMillis();
            if (now - lastFullMsg >= 2000) msg(text);
            lastFullMsg = now;
        }

        int freeSlot() {
            for (int i = 0; i < ch.bag.length; i++) if (ch.bag[i] == null) return i;
            return -1;
        }

        // a picked-up item joins a stack of its template; equipment never stacks
        boolean addItem(int tid, int qty) {
            for (Item it : ch.bag) {
                if (it != null && it.tid == tid && !isPetType(it.t().type)) { it.qty += qty; return true; }
            }
            int i = freeSlot();
            if (i >= 0) ch.bag[i] = new Item(tid, qty, 0);
            return i >= 0;
        }

        Item bagItem(int idx) { return idx >= 0 && idx < ch.bag.length ? ch.bag[idx] : null; }

        void takeOne(int idx) {
            if (--ch.bag[idx].qty <= 0) ch.bag[idx] = null;
        }

        void sale(int idx, int qty) {
            Item it = bagItem(idx);
            if (it == null || qty <= 0) return;
            int n = Math.min(qty, it.qty);
            ch.coin += it.t().price * n;
            if ((it.qty -= n) <= 0) ch.bag[idx] = null;
            sendBag();
        }

        void useItem(int idx) {
            Item it = bagItem(idx);
            if (it == null) return;
            Tpl t = it.t();
            if (t.type == T_POTION) {
                takeOne(idx); sendBag();
            } else if (t.type == T_BOX) { // opens into up to two new items, each in a free slot
                int free = (int) Arrays.stream(ch.bag).filter(Objects::isNull).count() + (it.qty == 1 ? 1 : 0);
                if (free <= 0) { bagFull("Hành trang đã đầy, không mở được " + t.name); return; }
                takeOne(idx);
                for (int k = 0; k < Math.min(2, free); k++) {
                    int tid = BOX_LOOT[RND.nextInt(BOX_LOOT.length)];
                    ch.bag[freeSlot()] = isPetType(TPL.get(tid).type) ? new Item(tid, 1, RND.nextInt(4))
                            : new Item(tid, 1 + RND.nextInt(3), 0);
                }
                sendBag();
            } else if (isPetType(t.type)) {
                msg(t.name + " là trang bị cho đệ tử: chọn \"Sử dụng cho đệ tử\"");
            } else {
                msg("Không thể sử dụng " + t.name + ", chỉ bán được " + money(t.price) + " xu");
            }
        }

        // ---- pet

        void bagToPet(int idx) {
            Item it = bagItem(idx);
            if (it == null) return;
            int slot = petSlotOf(it.t().type);
            if (slot < 0) { msg(it.t().name + " không dùng được cho đệ tử"); return; }
            ch.bag[idx] = ch.pet.slots[slot]; // what the pet wore goes back into that bag slot
            ch.pet.slots[slot] = it; sendBag(); sendPet();
        }

        void petToBag(int slot) {
            Pet p = ch.pet;
            if (slot < 0 || slot >= p.slots.length || p.slots[slot] == null) return;
            int i = freeSlot();
            if (i < 0) { msg("Hành trang đã đầy"); return; }
            ch.bag[i] = p.slots[slot]; p.slots[slot] = null; sendBag();
            sendPet();
        }

        boolean feedPet() {
            for (int i = 0; i < ch.bag.length; i++) {
                if (ch.bag[i] != null && ch.bag[i].tid == HP_POTION) {
                    takeOne(i);
                    ch.pet.hp = Math.min(ch.pet.maxHp(), ch.pet.hp + POTION_HEAL);
                    return true;
                }
            }
            return false;
        }

        // attack stance: the pet hits the nearest other character within 240 px, else its master
        void petAttack(long now) {
            Pet p = ch.pet;
            p.lastAttack = now;
            Ch target = ch;
            long best = 240L * 240L;
            for (Session o : ONLINE) {
                long dx = o.ch.x - ch.x, dy = o.ch.y - ch.y;
                if (o != this && dx * dx + dy * dy <= best) {
                    best = dx * dx + dy * dy; target = o.ch;
                }
            }
            Ch t = target;
            int master = ch.id;
            toMap(null, 18, d -> {
                d.writeInt(master); d.writeInt(t.id); d.writeShort(580); d.writeShort(663);
                d.writeByte(2); d.writeByte(0); d.writeShort(t.x); d.writeShort(t.y);
            });
            p.power += p.dam(); p.hp = Math.max(1, p.hp - 40);
            if (p.autoFeed && p.hp < p.maxHp() / 2 && feedPet()) sendBag();
            sendPet();
        }

        void petAction(int code) {
            Pet p = ch.pet;
            long now = System.currentTimeMillis(), pw = p.power;
            switch (code) {
                case 0, 2 -> sendPet();
                case 10, 11, 12, 13, 14 -> { p.statusId = code - 10; p.lastAttack = now; sendPet(); }
                case 20 -> {
                    if (p.hp >= p.maxHp()) msg("Đệ tử đã đầy HP");
                    else if (!feedPet()) msg("Không có Bình HP trong hành trang");
                    else {
                        sendBag(); sendPet();
                    }
                }
                case 21 -> { p.autoFeed = !p.autoFeed; sendPet(); }
                case 32 -> {
                    if (ch.coin < 50_000) {
                        msg("Không đủ 50.000 coin để nạp VIP (còn " + money(ch.coin) + ")");
                        return;
                    }
                    ch.coin -= 50_000;
                    p.vipUntil = Math.max(p.vipUntil, now) + 30 * DAY;
                    msg("Đã nạp VIP 30 ngày cho đệ tử, còn " + p.vipDays(now) + " ngày");
                    sendBag(); sendPet();
                }
                case 33 -> {
                    int next = p.limitLevel + 1, cost = next >= 6 ? 199 : 100;
                    if (ch.luong < cost) {
                        msg("Cần " + cost + " lượng để mở giới hạn mức " + next + ", bạn còn " + ch.luong + " lượng");
                        return;
                    }
                    ch.luong -= cost; p.limitLevel = next; p.baseHp += 500;
                    p.baseDam += 30;
                    msg("Đã mở giới hạn sức mạnh mức " + next + ", còn " + ch.luong + " lượng");
                    sendPet();
                }
                case 34 -> msg(pw >= 10_000_000_000L ? "Đệ tử đủ sức mạnh để đổi thành đệ tử đặc biệt"
                        : "Cần đệ tử " + money(10_000_000_000L) + " sức mạnh, đệ tử đang có " + money(pw));
                case 4 -> msg("Cần Thẻ đổi tên trong hành trang để đổi tên đệ tử");
                case 5 -> msg("Không thể đến Làng Tone: máy chủ này chỉ có bản đồ trang trại");
                case 40 -> msg(pw < 1_000_000_000L ? "Đệ tử đã vào Làng Aru luyện tập"
                        : "Làng Aru chỉ dành cho đệ tử dưới 1 tỷ sức mạnh");
                case 45, 46, 47 -> {
                    long lo = code == 45 ? 0 : code == 46 ? 5_000_000_000L : 15_000_000_000L;
                    long hi = code == 45 ? 5_000_000_000L : Long.MAX_VALUE;
                    String zone = new String[]{"Cánh đồng tuyết", "Vùng đất băng giá", "Hành tinh ngục tù"}[code - 45];
                    if (p.vipDays(now) == 0) msg("Khu " + zone + " cần đệ tử VIP");
                    else if (pw < lo || pw >= hi) msg("Sức mạnh đệ tử (" + money(pw) + ") không hợp khu " + zone);
                    else msg("Đệ tử đã vào " + zone + " luyện tập (x3)");
                }
                default -> msg("Không có thao tác đệ tử " + code);
            }
        }

        // ---- mini-games

        void miniGame(int game, int act, DataInputStream d) throws IOException {
            long now = System.currentTimeMillis();
            if (game == 1) {
                if (act == 0) {
                    bcJoined = true; bcState(now);
                } else if (act == 1) {
                    bcJoined = false;
                } else if (act == 2) {
                    bcBet(d.readByte(), d.readLong(), now);
                }
                return;
            }
            if (game != 2 && game != 3) return;
            switch (act) {
                case 0, 2 -> { // LOBBY, LEAVE: back to the lobby
                    leaveTable(); cardGame = game; sendLobby(game);
                }
                case 1 -> joinTable(game, d.readByte(), now);
                case 3 -> {
                    List<Integer> cs = new ArrayList<>();
                    for (int i = d.readByte(); i > 0; i--) cs.add((int) d.readByte());
                    playCards(cs, now);
                }
                case 4, 5, 6 -> tableAct(act, now);
                case 7 -> { leaveTable(); cardGame = 0; }
                default -> {
                }
            }
        }

        void bcState(long now) {
            long[] mine = BC_BETS.getOrDefault(ch, new long[6]), res = BC_RESULT.getOrDefault(ch, new long[2]);
            long coin = ch.coin;
            mg(1, 1, d -> {
                d.writeInt(bcPhien); d.writeBoolean(bcRolling);
                d.writeShort(bcRolling ? 0 : (int) Math.max(0, (bcPhaseEnd - now + 999) / 1000));
                d.writeLong(coin);
                for (int door = 0; door < 6; door++) {
                    long total = 0;
                    for (long[] b : BC_BETS.values()) total += b[door];
                    d.writeShort(BC_ICONS[door]); d.writeLong(total); d.writeLong(mine[door]);
                }
                d.writeByte(BC_CHIPS.length);
                for (long c : BC_CHIPS) d.writeLong(c);
                d.writeLong(BC_MAX_ROUND); d.writeByte(BC_HIST.size());
                for (byte[] h : BC_HIST) d.write(h);
                if (bcRolling) { d.write(bcDice); d.writeLong(res[0]); d.writeLong(res[1]); }
            });
        }

        // bets close 2 s before the roll; a refused bet changes nothing and the player gets a fresh STATE
        void bcBet(int door, long amount, long now) {
            long[] mine = BC_BETS.getOrDefault(ch, new long[6]);
            boolean ok = door >= 0 && door < 6 && amount > 0 && !bcRolling && bcPhaseEnd - now >= 2000
                    && amount <= ch.coin && Arrays.stream(mine).sum() + amount <= BC_MAX_ROUND;
            if (!ok) { bcState(now); return; }
            ch.coin -= amount; mine[door] += amount; BC_BETS.put(ch, mine);
            sendBag(); bcStateAll(now);
        }

        void sendLobby(int game) {
            lastLobby = System.currentTimeMillis();
            long coin = ch.coin;
            mg(game, 1, d -> {
                d.writeLong(coin); d.writeByte(TABLE_BETS.length);
                for (int i = 0; i < TABLE_BETS.length; i++) {
                    d.writeLong(TABLE_BETS[i]); d.writeLong(TABLE_BETS[i] * DEPOSIT_X); d.writeShort(players(game, i));
                }
                d.writeUTF(guide(game));
            });
        }

        // a table of this level that is not mid-round and has a bot seat, else a new one with three bots
        void joinTable(int game, int level, long now) {
            if (level < 0 || level >= TABLE_BETS.length) return;
            leaveTable(); cardGame = game;
            long dep = TABLE_BETS[level] * DEPOSIT_X;
            if (ch.coin < dep) {
                toast(game, "Không đủ xu, bàn này cần cọc " + money(dep));
                sendLobby(game);
                return;
            }
            Table t = null;
            int seat = -1;
            for (Table o : TABLES) {
                if (t != null || o.game != game || o.level != level || o.state == PLAY) continue;
                for (int i = 0; i < 4 && seat < 0; i++) if (o.seats[i].bot) seat = i;
                if (seat >= 0) t = o;
            }
            if (t == null) {
                TABLES.add(t = new Table(game, level));
                for (int i = 1; i < 4; i++) t.seats[i] = t.bot();
                seat = 0; t.stateEnd = now + 3000;
            }
            Seat s = new Seat();
            s.name = ch.name; s.sess = this; s.ch = ch;
            t.seats[seat] = s; table = t; t.event = ch.name + " vào bàn";
            if (t.state == WAIT) t.stateEnd = Math.max(t.stateEnd, now + 2000);
            log("#" + no + " " + ch.name + " joined " + (game == 2 ? "Tiến lên" : "Phỏm") + " table " + t.id);
            pushTable(t, now);
        }

        void leaveTable() {
            Table t = table;
            if (t == null) return;
            table = null;
            long now = System.currentTimeMillis();
            int i = t.seatOf(this);
            if (i >= 0 && t.state == PLAY) { // the round goes on: the server plays this hand, stakes still count
                t.seats[i].left = true; t.seats[i].sess = null;
                t.event = t.seats[i].name + " rời bàn, máy đánh hộ";
                if (t.turn == i) t.actAt = Math.min(t.actAt, now + 800);
            } else if (i >= 0) {
                t.event = t.seats[i].name + " rời bàn"; t.seats[i] = t.bot();
            }
            if (!t.hasHuman() && t.state != PLAY) TABLES.remove(t);
            else pushTable(t, now);
        }

        // null when it is this player's turn in a round, else the reason shown as a toast
        String notMyTurn(Table t) {
            return t.state == PLAY && t.seatOf(this) >= 0 && t.turn == t.seatOf(this) ? null : "Chưa tới lượt bạn";
        }

        void tableAct(int act, long now) {
            Table t = table;
            if (t == null) return;
            String why = notMyTurn(t);
            if (why == null && act == 4) why = t.game != 2 || t.cur.isEmpty() ? "Không thể bỏ lượt lúc này" : null;
            else if (why == null && (t.game != 3 || t.phase != 0))
                why = "Không thể " + (act == 5 ? "bốc" : "ăn") + " bài lúc này";
            else if (why == null && act == 5 && t.deck.isEmpty()) why = "Hết bài để bốc";
            else if (why == null && act == 6 && !t.canEat()) why = "Không ăn được lá này";
            if (why != null) toast(t.game, why);
            else if (act == 4) tlPass(t, now);
            else if (act == 5) phDraw(t, now);
            else phEat(t, now);
        }

        void playCards(List<Integer> cs, long now) {
            Table t = table;
            if (t == null) return;
            String why = notMyTurn(t);
            Seat s = why == null ? t.seats[t.turn] : null;
            if (why == null && (cs.isEmpty() || !s.hand.containsAll(cs) || cs.stream().distinct().count() != cs.size()))
                why = "Bài không có trên tay";
            else if (why == null && t.game == 2 && t.required >= 0 && !cs.contains(t.required))
                why = "Phải đánh cả lá " + cardName(t.required);
            else if (why == null && t.game == 3 && t.phase != 1) why = "Phải bốc hoặc ăn bài trước";
            else if (why == null && t.game == 3 && cs.size() != 1) why = "Chỉ đánh một lá";
            else if (why == null && t.game == 3 && s.eaten.contains(cs.get(0))) why = "Không được đánh lá đã ăn";
            if (why != null) toast(t.game, why);
            else if (t.game == 2) tlPlay(t, cs, now);
            else phDiscard(t, cs.get(0), now);
        }
    }
}
