/*
 * Runs the card-game overlay for two games, Tiến lên and Phỏm, which share one layout: a lobby for
 * choosing a table, the table view and a result board. All state lives in static fields. onMessage
 * fills those fields from server messages, update turns taps into button actions or card
 * selection, and paint draws the lobby or the table from the same fields. buttons() builds the
 * button list for both drawing and hit-testing, so the enabled look and the tap behaviour always
 * agree. Messages whose game id differs from the one stored by open are dropped, and the panel
 * hides itself after 15 seconds with no message.
 */
package base.game5;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * UI Tiến lên + Phỏm: sảnh chọn bàn, bàn chơi và bảng kết quả.
 */
public final class CardPanel {

    /**
     * Gates update and paint. open and lobby or table messages set it; close, a hide message and
     * the silence check in update clear it.
     */
    public static boolean visible;

    /**
     * Action codes written by send and act; an incoming message with the C_LOBBY value reopens the
     * lobby through open.
     */
    private static final byte C_LOBBY = 0;
    private static final byte C_JOIN = 1;
    private static final byte C_LEAVE = 2;
    private static final byte C_PLAY = 3;
    private static final byte C_PASS = 4;
    private static final byte C_DRAW = 5;
    private static final byte C_EAT = 6;
    private static final byte C_CLOSE = 7;

    /**
     * Values of state, copied straight from the status byte of each table snapshot.
     */
    private static final int WAIT = 0;
    private static final int PLAY = 1;
    private static final int RESULT = 2;

    /** Kích thước lá bài, avatar và bảng tên (px). */
    private static final int CW = 26, CH = 36, AV = 34, PLW = 86, PLH = 30;
    private static final int BTN_W = 64;
    private static final int BTN_H = 22;

    /** Màu gạch đánh dấu nhóm bài. */
    private static final int[] GROUP_COLOR =
            {0x3C8DFF, 0xF39C12, 0xB05BE0, 0x1ABC9C};

    /** Mã hành động của nút; sảnh dùng A_JOIN + chỉ số bàn. */
    private static final int A_PLAY = 1, A_PASS = 2, A_DRAW = 3, A_EAT = 4,
            A_CLEAR = 5, A_SORT = 6, A_LEAVE = 7, A_CLOSE = 8, A_GUIDE = 9,
            A_JOIN = 20;

    // ==== lobby
    private static byte game;
    /**
     * inTable picks the lobby or the table for painting, buttons and taps; showGuide swaps the
     * table list for the wrapped guide text.
     */
    private static boolean inTable, showGuide;
    private static long coin;
    /**
     * Parallel per-table arrays from the lobby message: bet per card, required deposit and player
     * count. A table's join button is enabled only when coin is at least its deposit.
     */
    private static long[] bets = {}, deps = {};
    private static int[] players = {};
    private static String guide = "";

    // ==== table
    private static int tableId, state = WAIT, mySeat = -1, turn = -1,
            turnLeft;
    /**
     * turnAt holds the local time the snapshot arrived, so the remaining turn time is turnLeft
     * seconds minus the time elapsed since then.
     */
    private static long bet, turnAt, myCoin;
    /**
     * Per-seat data indexed by absolute seat 0..3. names, bots, lefts and counts are read from the
     * stream only for seats marked present.
     */
    private static final boolean[] present = new boolean[4], bots = new boolean[4],
            lefts = new boolean[4];
    private static final String[] names = new String[4];
    private static final int[] counts = new int[4];
    /**
     * event restarts its 6-second display only when its text changes; toast shows for 2.5 seconds
     * from toastAt.
     */
    private static String event = "", toast = "";
    private static long eventAt, toastAt, lastMsg;

    // ==== hand
    private static int[] hand = {};
    /**
     * Selection flags indexed by card code 0..51, not by hand position, so a selection survives
     * re-sorting; readTable clears the flags of cards that left the hand.
     */
    private static final boolean[] sel = new boolean[52];
    /**
     * Toggled by the sort button; chooses between the two orderings in key.
     */
    private static boolean groupSort = true;
    // Tiến lên
    private static int curOwner = -1, passedMask, required = -1;
    /**
     * cur holds the cards on the table and curOwner their seat. Bit s of passedMask marks seat s
     * as passed, and required is a card code outlined in the hand on the local turn.
     */
    private static int[] cur = {};
    // Phỏm
    private static int deck, lastSeat = -1, lastCard = -1, phase = -1;
    /** Server báo có thể ăn lá vừa đánh. */
    private static boolean canEat;
    /**
     * Per-seat discard and eaten piles. groups is parallel to hand by index and gives each card's
     * group number, negative for none.
     */
    private static final int[][] discards = new int[4][0], eaten = new int[4][0];
    private static int[] groups = {};
    /**
     * Set by the first tap on the result overlay. It is reset only when a snapshot moves state
     * into RESULT from another state.
     */
    private static boolean resultHidden;
    /** Lúc bấm Rời bàn lần đầu, để hỏi xác nhận. */
    private static long leaveAsk;

    // ==== result
    private static int rn;
    /**
     * rn result rows stored in parallel arrays. rCards[i] and rGroups[i] are parallel to each
     * other.
     */
    private static int[] rSeat = {};
    private static String[] rName = {}, rDetail = {};
    private static long[] rNet = {};
    private static int[][] rCards = {}, rGroups = {};

    /**
     * Every Phỏm-only branch in this class depends on this test of the stored game id.
     */
    private static boolean phom() {
        return game == MiniGame.GAME_PHOM;
    }

    /** Tên ảnh tiêu đề theo game. */
    private static String titleImg() {
        return phom() ? "t_phom" : "t_tienlen";
    }

    /**
     * Sends a body-less message for the current game. Failures are only printed, so the UI carries
     * on.
     */
    private static void send(byte act) {
        try {
            MiniGame.send(MiniGame.create(game, act));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets to the lobby view and asks the server for the table list. Refreshing lastMsg keeps
     * the silence timeout from closing the panel at once.
     */
    public static void open(byte gid) {
        visible = true;
        game = gid;
        inTable = false;
        showGuide = false;
        lastMsg = System.currentTimeMillis();
        send(C_LOBBY);
    }

    /** Đóng giao diện và báo server. */
    public static void close() {
        // The guard stops a second close from sending another close message.
        if (!visible) {
            return;
        }
        visible = false;
        send(C_CLOSE);
    }

    /**
     * Reads a byte count followed by that many signed bytes, and a negative count yields an empty
     * array. Example: the bytes 2, 5, 9 give {5, 9}.
     */
    private static int[] readArr(DataInputStream in) throws Exception {
        int n = in.readByte();
        int[] a = new int[Math.max(0, n)];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readByte();
        }
        return a;
    }

    /**
     * A lobby code reopens the lobby for whatever game id it carries. Any other message counts
     * only when its id matches the stored game, and it then refreshes lastMsg for the timeout in
     * update.
     */
    static void onMessage(byte gid, byte act, DataInputStream in)
            throws Exception {
        long now = System.currentTimeMillis();

        if (act == C_LOBBY) {
            open(gid);
            return;
        }
        if (gid != game) {
            return;
        }
        lastMsg = now;
        // Incoming codes: 1 is the lobby table list, 2 a full table snapshot, 3 a toast text and 4
        // hides the panel.
        if (act == 1) {
            coin = in.readLong();
            // The table count is a signed byte, and it sets the length of all three lobby arrays.
            int n = in.readByte();
            bets = new long[n];
            deps = new long[n];
            players = new int[n];
            for (int i = 0; i < n; i++) {
                bets[i] = in.readLong();
                deps[i] = in.readLong();
                players[i] = in.readShort();
            }
            // The guide text follows the table rows in the same message.
            guide = in.readUTF();
            inTable = false;
            visible = true;
        } else if (act == 2) {
            readTable(in, now);
            inTable = true;
            visible = true;
        } else if (act == 3) {
            toast = in.readUTF();
            toastAt = now;
        } else if (act == 4) {
            visible = false;
        }
    }

    /**
     * Decodes one table snapshot. Fields come in a fixed order with no markers between them, so
     * the reads must stay in exactly this order: common fields, then the fields for the current
     * game, then result rows only when the status is RESULT.
     */
    private static void readTable(DataInputStream d, long now)
            throws Exception {
        tableId = d.readInt();
        bet = d.readLong();
        // The status is held in st and stored only at the end, so the result block can still
        // compare it with the previous state.
        int st = d.readByte();
        mySeat = d.readByte();
        turn = d.readByte();
        turnLeft = d.readShort();
        turnAt = now;
        myCoin = d.readLong();
        // Always four seats. For an empty seat the stream carries only the presence flag.
        for (int i = 0; i < 4; i++) {
            present[i] = d.readBoolean();
            if (present[i]) {
                names[i] = d.readUTF();
                bots[i] = d.readBoolean();
                lefts[i] = d.readBoolean();
                counts[i] = d.readByte();
            }
        }
        // Reassigning only on change keeps an unchanged event from restarting its 6-second display
        // on every snapshot.
        String ev = d.readUTF();
        if (!ev.equals(event)) {
            event = ev;
            eventAt = now;
        }
        // Deselects cards that left the hand. Example: if card 7 was selected and the new hand
        // lacks it, sel[7] becomes false, while selected cards still held stay selected.
        int[] h = readArr(d);
        boolean[] keep = new boolean[52];
        for (int c : h) {
            keep[c] = true;
        }
        for (int c = 0; c < 52; c++) {
            if (!keep[c]) {
                sel[c] = false;
            }
        }
        hand = h;
        // Phỏm adds deck size, last discard seat and card, eat permission, phase, four
        // discard/eaten pile pairs and the group array. Tiến lên adds the table combo owner, its
        // cards, the pass mask and the required card.
        if (phom()) {
            deck = d.readByte();
            lastSeat = d.readByte();
            lastCard = d.readByte();
            canEat = d.readBoolean();
            phase = d.readByte();
            for (int i = 0; i < 4; i++) {
                discards[i] = readArr(d);
                eaten[i] = readArr(d);
            }
            groups = readArr(d);
        } else {
            curOwner = d.readByte();
            cur = readArr(d);
            passedMask = d.readByte();
            required = d.readByte();
        }
        // resultHidden resets only on entering RESULT, so repeated result snapshots don't reopen
        // an overlay the player already dismissed.
        if (st == RESULT) {
            if (state != RESULT) {
                resultHidden = false;
            }
            rn = d.readByte();
            rSeat = new int[rn];
            rName = new String[rn];
            rDetail = new String[rn];
            rNet = new long[rn];
            rCards = new int[rn][];
            rGroups = new int[rn][];
            for (int i = 0; i < rn; i++) {
                rSeat[i] = d.readByte();
                rName[i] = d.readUTF();
                rNet[i] = d.readLong();
                rDetail[i] = d.readUTF();
                // Each row lists its cards as card/group byte pairs, interleaved.
                int n = d.readByte();
                rCards[i] = new int[n];
                rGroups[i] = new int[n];
                for (int k = 0; k < n; k++) {
                    rCards[i][k] = d.readByte();
                    rGroups[i][k] = d.readByte();
                }
            }
        }
        state = st;
    }

    // ======================================================== logic local

    /** Giá trị phỏm của lá: 3..K giữ số, A=1, 2=2. */
    private static int phomValue(int c) {
        // The rank index is c >> 2. Indexes 0..10 map to 3..13, 11 maps to 1 and 12 maps to 2.
        // Example: c = 45 gives rank 11, so value 1.
        int r = c >> 2;
        return r <= 10 ? r + 3 : r == 11 ? 1 : 2;
    }

    /**
     * Only the local seat's eaten pile is checked. Without a seat, no card counts as eaten.
     */
    private static boolean isEaten(int c) {
        if (mySeat < 0) {
            return false;
        }
        for (int e : eaten[mySeat]) {
            if (e == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the card's position in hand and returns groups at that position. It returns -1 when
     * the card is absent or groups is shorter than the hand.
     */
    private static int groupOfCard(int c) {
        for (int k = 0; k < hand.length; k++) {
            if (hand[k] == c) {
                return k < groups.length ? groups[k] : -1;
            }
        }
        return -1;
    }

    /** Bài trên tay theo thứ tự hiển thị (sắp theo key). */
    private static int[] display() {
        // Sorts a copy with a simple exchange sort by key, so hand itself stays in the order the
        // server sent.
        int n = hand.length;
        int[] sorted = new int[n];
        System.arraycopy(hand, 0, sorted, 0, n);
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (key(sorted[j]) < key(sorted[i])) {
                    int tmp = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = tmp;
                }
            }
        }
        return sorted;
    }

    /** Khóa sắp xếp bài trên tay (theo nhóm hoặc theo số/chất). */
    private static int key(int c) {
        // Tiến lên uses the raw code when groupSort is on, else suit*100 + code so each suit
        // clusters. Phỏm puts group*100, or 1000 for ungrouped cards, before a value/suit base of
        // at most 55, so groups never interleave. Example: card 9 in group 1 has value 5, base 5*4
        // + 1 = 21, key 121.
        if (!phom()) {
            return groupSort ? c : (c & 3) * 100 + c;
        }
        int g = groupOfCard(c);
        int base = phomValue(c) * 4 + (c & 3);
        return groupSort ? (g < 0 ? 1000 : g * 100) + base : base;
    }

    // ======================================================== layout

    private static int rel(int seat) {
        // Rotates seats so the local player is 0. Example: mySeat 1 and seat 3 give (3 - 1 + 4) %
        // 4 = 2, the opposite place. Without a seat, absolute seats are used.
        return mySeat < 0 ? seat : (seat - mySeat + 4) % 4;
    }

    private static boolean portrait() {
        return GameCanvas.h > GameCanvas.w;
    }

    /**
     * Vị trí avatar theo ghế tương đối: 0 = mình (dưới), 1 = phải, 2 = đối diện (trên), 3 = trái.
     */
    private static int[] avatarPos(int r) {
        // Returns {x, y}. In portrait the local avatar sits above the button row, which sits above
        // the hand; both side seats share one y.
        int W = GameCanvas.w, H = GameCanvas.h;
        if (r == 0) {
            return portrait()
                    ? new int[]{12, H - CH - 18 - BTN_H - AV - 6}
                    : new int[]{12, H - AV - 8};
        }
        if (r == 2) {
            return new int[]{W / 2 - (PLW + AV + 2) / 2, 26};
        }
        int y = portrait() ? H / 2 - 140 : H / 2 - 62;
        return r == 1 ? new int[]{W - 12 - AV, y} : new int[]{12, y};
    }

    /**
     * The right seat's plate goes left of its avatar so it stays on screen; every other seat's
     * plate goes right.
     */
    private static int plateX(int r, int ax) {
        return r == 1 ? ax - PLW - 2 : ax + AV + 2;
    }

    private static int handY() {
        return GameCanvas.h - CH - 8;
    }

    /**
     * Landscape leaves room left of the hand for the local avatar; handX1 leaves room right of it
     * for the button column.
     */
    private static int handX0() {
        return portrait() ? 8 : 144;
    }

    private static int handX1() {
        return portrait() ? GameCanvas.w - 8 : GameCanvas.w - BTN_W - 16;
    }

    /** Chia đều lá bài trong vùng tay, chồng lên nhau khi thiếu chỗ. */
    private static int[] cardXs(int n) {
        int x0 = handX0(), x1 = handX1();
        // The step is at most 24 px and shrinks so the last card ends at x1, and the run is
        // centred. Example: portrait width 360 with 13 cards gives (352 - 8 - 26) / 12 = 26,
        // capped to 24, so span 314 and start 8 + (344 - 314) / 2 = 23.
        int step = n > 1 ? Math.min(24, (x1 - x0 - CW) / (n - 1)) : 0;
        int span = step * Math.max(0, n - 1) + CW;
        int start = x0 + (x1 - x0 - span) / 2;
        int[] xs = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = start + i * step;
        }
        return xs;
    }

    /** Nút dùng chung cho vẽ và bắt chạm. */
    private static final class Btn {
        /**
         * on picks the enabled look and decides whether a tap reaches act; act carries one of the
         * A_ codes.
         */
        final String label, skin;
        final int x, y, w, h;
        final int act;
        final boolean on;

        Btn(String label, int x, int y, int w, int h, int act, boolean on,
            String skin) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.act = act;
            this.on = on;
            this.skin = skin;
        }
    }

    /**
     * Counts only selected cards that are in the hand.
     */
    private static int selectedCount() {
        int n = 0;
        for (int c : hand) {
            if (sel[c]) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the lobby box as {x, y, w, h}. Width is capped at 310 and height grows 36 px per
     * table up to the screen limit; the box sits 8 px below centre.
     */
    private static int[] lobbyRect() {
        int w = Math.min(GameCanvas.w - 16, 310);
        int h = Math.min(GameCanvas.h - 24, 58 + bets.length * 36 + 36);
        return new int[]{(GameCanvas.w - w) / 2,
                (GameCanvas.h - h) / 2 + 8, w, h};
    }

    /** Danh sách nút hiện tại; cũng dùng để bắt chạm. */
    private static Vector buttons() {
        // Rebuilt on every paint and every tap, so enabled states always follow the current
        // fields. update fires the first button that contains the tap.
        Vector v = new Vector();
        int W = GameCanvas.w, H = GameCanvas.h;
        if (!inTable) {
            int[] p = lobbyRect();
            if (showGuide) {
                v.addElement(new Btn("Quay lại", p[0] + p[2] / 2 - 36,
                        p[1] + p[3] - 32, 72, BTN_H, A_GUIDE, true,
                        "btn_blue"));
                return v;
            }
            for (int i = 0; i < bets.length; i++) {
                v.addElement(new Btn("Vào", p[0] + p[2] - 76,
                        p[1] + 52 + i * 36, 60, BTN_H, A_JOIN + i,
                        coin >= deps[i], "btn_green"));
            }
            v.addElement(new Btn("Hướng dẫn", p[0] + 14, p[1] + p[3] - 32, 80,
                    BTN_H, A_GUIDE, true, "btn_blue"));
            v.addElement(new Btn("Đóng", p[0] + p[2] - 76, p[1] + p[3] - 32,
                    60, BTN_H, A_CLOSE, true, "btn_red"));
            return v;
        }
        // During the 3-second confirm window from act, the leave button shows the confirmation
        // label.
        boolean ask = System.currentTimeMillis() - leaveAsk < 3000L;
        v.addElement(new Btn(ask ? "Chắc chắn?" : "Rời bàn", W - BTN_W - 12, 3,
                BTN_W + 6, BTN_H - 2, A_LEAVE, true, "btn_red"));
        // Without a seat, mySeat is -1, so there is never a turn.
        boolean myTurn = state == PLAY && turn == mySeat && mySeat >= 0;
        String[] labels;
        int[] acts;
        boolean[] on;
        String[] skins;
        if (phom()) {
            // Phase 0 enables drawing or eating, and phase 1 enables discarding.
            boolean draw = myTurn && phase == 0;
            boolean disc = myTurn && phase == 1;
            labels = new String[]{"Đánh", "Ăn", "Bốc",
                    groupSort ? "Xếp phỏm" : "Xếp số"};
            acts = new int[]{A_PLAY, A_EAT, A_DRAW, A_SORT};
            // Discarding needs exactly one selected card. Eating also needs the server's canEat
            // flag.
            on = new boolean[]{disc && selectedCount() == 1, draw && canEat,
                    draw, true};
            skins = new String[]{"btn_green", "btn_orange", "btn_blue",
                    "btn_gold"};
        } else {
            labels = new String[]{"Đánh", "Bỏ lượt", "Bỏ chọn",
                    groupSort ? "Xếp số" : "Xếp chất"};
            acts = new int[]{A_PLAY, A_PASS, A_CLEAR, A_SORT};
            // Pass is enabled only while a combo lies on the table; clearing works whenever
            // anything is selected.
            on = new boolean[]{myTurn && selectedCount() > 0,
                    myTurn && cur.length > 0, selectedCount() > 0, true};
            skins = new String[]{"btn_green", "btn_orange", "btn_blue",
                    "btn_gold"};
        }
        // dọc: hàng ngang trên dải bài; ngang: cột bên phải
        for (int i = 0; i < labels.length; i++) {
            int x, y;
            // Portrait puts i = 0 at the right and moves left by BTN_W + 4 per button. Landscape
            // stacks the buttons upward from the bottom by BTN_H + 5.
            if (portrait()) {
                x = W - 8 - (i + 1) * (BTN_W + 4) + 4;
                y = H - CH - 18 - BTN_H;
            } else {
                x = W - BTN_W - 8;
                y = H - 8 - (i + 1) * (BTN_H + 5) + 5;
            }
            v.addElement(new Btn(labels[i], x, y, BTN_W, BTN_H, acts[i],
                    on[i], skins[i]));
        }
        return v;
    }

    // ======================================================== update

    public static void update() {
        // Called every frame, it handles at most one tap per call.
        if (!visible) {
            return;
        }
        long now = System.currentTimeMillis();
        // 15 seconds without any matching message closes the panel without sending close.
        if (now - lastMsg > 15000) {
            visible = false; // server im lặng quá lâu thì đóng
            return;
        }
        // Chỉ xử lý chạm khi không có hộp thoại hay menu.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu
                || !GameCanvas.isPointerJustRelease) {
            return;
        }
        boolean click = GameCanvas.isPointerClick;
        int px = GameCanvas.px, py = GameCanvas.py;
        // Consuming the release stops the same tap being handled twice; a release that is not a
        // click is dropped.
        GameCanvas.isPointerJustRelease = false;
        if (!click) {
            return;
        }

        // While the result overlay shows, the first tap only hides it and reaches neither buttons
        // nor cards.
        if (inTable && state == RESULT && !resultHidden) {
            resultHidden = true;
            return;
        }
        Vector bs = buttons();
        // A tap on a disabled button is still swallowed, so it cannot select a card beneath it.
        for (int i = 0; i < bs.size(); i++) {
            Btn b = (Btn) bs.elementAt(i);
            if (px >= b.x && px <= b.x + b.w && py >= b.y && py <= b.y + b.h) {
                if (b.on) {
                    act(b.act);
                }
                return;
            }
        }
        if (inTable && mySeat >= 0) {
            int[] disp = display();
            int[] xs = cardXs(disp.length);
            // Cards are tested right to left because later cards are drawn over earlier ones. The
            // CH + 10 tall box lets a raised card still answer taps at its lowered spot.
            for (int i = disp.length - 1; i >= 0; i--) {
                int c = disp[i];
                int y = handY() - (sel[c] ? 10 : 0);
                if (px >= xs[i] && px <= xs[i] + CW && py >= y
                        && py <= y + CH + 10) {
                    if (phom()) {
                        // Phỏm chỉ chọn một lá mỗi lần.
                        boolean was = sel[c];
                        for (int k = 0; k < 52; k++) {
                            sel[k] = false;
                        }
                        sel[c] = !was;
                    } else {
                        // Tiến lên toggles each card freely, which allows multi-card plays.
                        sel[c] = !sel[c];
                    }
                    return;
                }
            }
        }
    }

    /**
     * Maps a button code to a local change or a server message. Any stream error is printed and
     * ignored.
     */
    private static void act(int action) {
        long now = System.currentTimeMillis();
        try {
            // The join code is A_JOIN + table index, and the index goes out as one byte.
            if (action >= A_JOIN) {
                Message m = MiniGame.create(game, C_JOIN);
                m.writer().writeByte(action - A_JOIN);
                MiniGame.send(m);
                return;
            }
            if (action == A_GUIDE) {
                showGuide = !showGuide;
                return;
            }
            if (action == A_CLOSE) {
                close();
                return;
            }
            if (action == A_LEAVE) {
                // đang trong ván thì phải bấm lần hai để xác nhận
                if (state != PLAY || now - leaveAsk <= 3000L) {
                    // Clearing leaveAsk ends the confirm window, so a later press during play asks
                    // again.
                    leaveAsk = 0;
                    send(C_LEAVE);
                    return;
                }
                // The first press during play only arms the 3-second window and explains the
                // consequence in a toast.
                leaveAsk = now;
                toast = "Đang trong ván: rời bàn thì máy đánh hộ, vẫn tính tiền";
                toastAt = now;
                return;
            }
            if (action == A_SORT) {
                groupSort = !groupSort;
                return;
            }
            if (action == A_CLEAR) {
                for (int k = 0; k < 52; k++) {
                    sel[k] = false;
                }
                return;
            }
            if (action == A_PASS) {
                send(C_PASS);
                return;
            }
            if (action == A_DRAW) {
                send(C_DRAW);
                return;
            }
            if (action == A_EAT) {
                send(C_EAT);
                return;
            }
            // Writes the count, then each selected code in hand order rather than display order.
            // It clears the selection without waiting for a reply.
            if (action == A_PLAY) {
                Message m = MiniGame.create(game, C_PLAY);
                m.writer().writeByte(selectedCount());
                for (int c : hand) {
                    if (sel[c]) {
                        m.writer().writeByte(c);
                    }
                }
                MiniGame.send(m);
                for (int k = 0; k < 52; k++) {
                    sel[k] = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================================================== paint

    private static Image img;

    /**
     * Loads the sprite sheet on first use. If loading returns null, card and cardSmall skip
     * drawing and the load is tried again on the next call.
     */
    private static Image cards() {
        if (img == null) {
            img = GameCanvas.loadImage("/mg/cards.png");
        }
        return img;
    }

    private static void card(mGraphics g, int c, int x, int y) {
        if (cards() == null) {
            return;
        }
        // In the sheet, the column is the rank c >> 2 and the row is the suit c & 3, each cell CW
        // by CH.
        g.drawRegion(img, (c >> 2) * CW, (c & 3) * CH, CW, CH,
                0, x, y, 0);
    }

    /** Vẽ lá bài thu nhỏ; c < 0 là mặt úp. */
    private static void cardSmall(mGraphics g, int c, int x, int y, int w,
                                  int h) {
        if (cards() == null) {
            return;
        }
        // A negative code uses the face-down cell at column 0, row 4; any other code uses the same
        // cell as card.
        int sx = c < 0 ? 0 : (c >> 2) * CW;
        int sy = c < 0 ? CH * 4 : (c & 3) * CH;
        g.drawRegionScaled(img, sx, sy, CW, CH, 0,
                x, y, 0, w, h);
    }

    /**
     * A 1-px outline made of four thin fills, leaving the inside untouched.
     */
    private static void frame(mGraphics g, int x, int y, int w, int h,
                              int color) {
        g.setColor(color);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y, 1, h);
        g.fillRect(x + w - 1, y, 1, h);
    }

    /**
     * Drops one character at a time until the text plus ".." fits, stopping at one character, so a
     * very narrow maxW can still be exceeded.
     */
    private static String fit(mFont f, String s, int maxW) {
        if (s == null) {
            return "";
        }
        if (f.getWidth(s) <= maxW) {
            return s;
        }
        while (s.length() > 1 && f.getWidth(s + "..") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "..";
    }

    /** Vẽ ảnh tiêu đề giữ tỉ lệ theo chiều cao h. */
    private static void titleAt(mGraphics g, String n, int x, int y,
                                int h) {
        // Scales the width to keep the aspect ratio: a 100x40 image at h = 20 draws 50 wide. An
        // image reporting zero height is skipped.
        int iw = MgUI.w(n), ih = MgUI.h(n);
        if (ih > 0) {
            MgUI.scaled(g, n, x, y, iw * h / ih, h);
        }
    }

    public static void paint(mGraphics g) {
        if (!visible) {
            return;
        }
        // bỏ dịch gốc tọa độ, đặt lại vùng cắt toàn màn hình
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        if (!inTable) {
            paintLobby(g);
        } else {
            paintTable(g);
        }
    }

    private static void paintButtons(mGraphics g) {
        Vector bs = buttons();
        for (int i = 0; i < bs.size(); i++) {
            Btn b = (Btn) bs.elementAt(i);
            MgUI.button(g, b.skin, b.label, b.x, b.y, b.w, b.h, b.on);
        }
    }

    /** Vẽ nền băng rôn và ảnh tiêu đề. */
    private static void banner(mGraphics g, String title, int cx, int y) {
        // The banner is drawn one pixel lower than the title and before it, so the title sits on
        // top.
        MgUI.drawC(g, "banner", cx, y + 1);
        MgUI.drawC(g, title, cx, y);
    }

    /**
     * The lobby box's geometry comes from lobbyRect, the same source buttons uses, so rows and
     * their join buttons stay aligned.
     */
    private static void paintLobby(mGraphics g) {
        MiniGame.dim(g, 0.5f);
        int[] p = lobbyRect();
        int x = p[0], y = p[1], w = p[2], h = p[3];
        MgUI.nine(g, "panel_green", x, y, w, h, 16);
        banner(g, titleImg(), x + w / 2, y);

        String cs = MiniGame.money(coin);
        // The pill width adds 26 px to the text width to make room for the coin icon.
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", x + w - 14 - cw, y + 22, cw, 16);
        MgUI.draw(g, "coin", x + w - 14 - cw + 4, y + 24);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, x + w - 20, y + 24, 1);

        if (showGuide) {
            Vector lines = wrap(mFont.tahoma_7_white, guide, w - 32);
            int ly = y + 44;
            // Lines stop 40 px above the box bottom so they don't run into the back button.
            for (int i = 0; i < lines.size() && ly < y + h - 40; i++, ly += 12) {
                MgUI.text(g, mFont.tahoma_7_white, (String) lines.elementAt(i),
                        x + 16, ly, 0);
            }
        } else {
            MgUI.text(g, mFont.tahoma_7b_white, "Chọn bàn", x + 16, y + 24,
                    0);
            for (int i = 0; i < bets.length; i++) {
                // Rows start at +46 with a 36 px pitch. Each join button is placed at +52 with the
                // same pitch, inside its row.
                int ry = y + 46 + i * 36;
                MgUI.nine(g, "row", x + 10, ry, w - 20, 32, 9);
                // The chip index is capped at 3, so tables past the fourth reuse the last chip.
                MgUI.scaled(g, "chip" + Math.min(3, i), x + 18, ry + 6, 20,
                        20);
                MgUI.text(g, mFont.tahoma_7b_yellow,
                        MiniGame.shortMoney(bets[i]) + " / lá", x + 44,
                        ry + 5, 0);
                MgUI.text(g, mFont.tahoma_7_white,
                        "Cọc " + MiniGame.shortMoney(deps[i]) + "   ·   "
                                + players[i] + " người đang chơi",
                        x + 44, ry + 18, 0);
            }
        }
        paintButtons(g);
        paintToast(g, y + h + 4);
    }

    /**
     * Greedy wrap on single spaces. A word wider than maxW still gets its own line, and empty text
     * yields no lines.
     */
    private static Vector wrap(mFont f, String text, int maxW) {
        Vector out = new Vector();
        String[] words = text.split(" ");
        String line = "";
        for (int i = 0; i < words.length; i++) {
            String t = line.length() == 0 ? words[i] : line + " " + words[i];
            if (f.getWidth(t) > maxW && line.length() > 0) {
                out.addElement(line);
                line = words[i];
            } else {
                line = t;
            }
        }
        if (line.length() > 0) {
            out.addElement(line);
        }
        return out;
    }

    /**
     * The result overlay is drawn last so it covers the hand, the buttons and the toast.
     */
    private static void paintTable(mGraphics g) {
        int W = GameCanvas.w, H = GameCanvas.h;
        long now = System.currentTimeMillis();
        g.setColor(0x06120C);
        g.fillRect(0, 0, W, H);
        MgUI.scaled(g, portrait() ? "tbl_p" : "tbl_l", 0, 0, W, H);

        titleAt(g, titleImg(), 6, 1, 20);
        String info = "Bàn " + tableId + "  ·  " + MiniGame.shortMoney(bet)
                + "/lá";
        // tw is the title's drawn width at height 20, the same formula as titleAt, so the info
        // pill starts right after it; Math.max guards against a zero height.
        int tw = MgUI.w(titleImg()) * 20 / Math.max(1, MgUI.h(titleImg()));
        int iw = MgUI.textW(mFont.tahoma_7b_white, info) + 16;
        MgUI.pill(g, "pill_dark", 10 + tw, 4, iw, 16);
        MgUI.text(g, mFont.tahoma_7b_white, info, 18 + tw, 6, 0);

        String cs = MiniGame.money(myCoin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        // Portrait skips this pill; the local seat plate still shows the balance.
        if (!portrait()) {
            MgUI.pill(g, "pill_dark", W - BTN_W - 18 - cw, 5, cw, 16);
            MgUI.draw(g, "coin", W - BTN_W - 18 - cw + 4, 7);
            MgUI.text(g, mFont.tahoma_7b_yellow, cs, W - BTN_W - 24, 7,
                    1);
        }

        for (int s = 0; s < 4; s++) {
            if (present[s]) {
                paintSeat(g, s, now);
            }
        }

        if (phom()) {
            paintPhomCenter(g);
        } else {
            paintTLCenter(g);
        }

        if (state == WAIT) {
            String t = "Đang chờ người chơi, ván mới sắp bắt đầu...";
            int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, H / 2 - 10, w, 18);
            MgUI.text(g, mFont.tahoma_7b_white, t, W / 2, H / 2 - 7,
                    2);
        }
        if (event.length() > 0 && now - eventAt < 6000) {
            int ey = portrait() ? H / 2 + 34 : 66;
            // Landscape trims another 240 px so the event stays clear of the side seats.
            String e = fit(mFont.tahoma_7b_white, event, portrait() ? W - 40 : W - 240 - 40);
            int ew = MgUI.textW(mFont.tahoma_7b_white, e) + 20;
            MgUI.pill(g, "pill_dark", W / 2 - ew / 2, ey - 3, ew, 17);
            MgUI.text(g, mFont.tahoma_7b_white, e, W / 2, ey,
                    2);
        }

        paintHand(g);
        paintButtons(g);
        paintToast(g, handY() - 36);
        if (state == RESULT && !resultHidden) {
            paintResult(g);
        }
    }

    /**
     * The toast hides after 2.5 seconds and is cut with fit to the screen width minus 30 px.
     */
    private static void paintToast(mGraphics g, int y) {
        if (toast.length() == 0 || System.currentTimeMillis() - toastAt > 2500) {
            return;
        }
        String t = fit(mFont.tahoma_7b_white, toast, GameCanvas.w - 30);
        int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
        MgUI.nine(g, "btn_red", GameCanvas.w / 2 - w / 2, y, w, 20, 9);
        MgUI.text(g, mFont.tahoma_7b_white, t, GameCanvas.w / 2, y + 3,
                2);
    }

    /**
     * Places the seat by its rotated position, so the local player is always at the bottom.
     */
    private static void paintSeat(mGraphics g, int s, long now) {
        int r = rel(s);
        int[] a = avatarPos(r);
        int ax = a[0], ay = a[1];
        int px = plateX(r, ax);
        boolean isTurn = state == PLAY && turn == s;

        // hào quang nhấp nháy cho người đang tới lượt
        if (isTurn) {
            // gameTick % 16 switches the glow between two sizes every 8 ticks.
            int gs = (GameCanvas.gameTick % 16) < 8 ? AV + 24 : AV + 20;
            MgUI.scaledC(g, "glow", ax + AV / 2, ay + AV / 2, gs, gs);
        }
        MgUI.nine(g, isTurn ? "seat_on" : "seat", px, ay + 2, PLW, PLH, 10);
        MgUI.draw(g, "avatar" + (s & 3), ax, ay);

        MgUI.text(g, mFont.tahoma_7b_white,
                fit(mFont.tahoma_7b_white, names[s], PLW - 12), px + 7, ay + 6,
                0);

        String sub;
        // Label priority: local balance, then bot play for seats that left, then passed (Tiến lên
        // during play only), then card count or ready.
        if (s == mySeat) {
            sub = MiniGame.shortMoney(myCoin) + " xu";
        } else if (lefts[s]) {
            sub = "Máy đánh hộ";
        } else if (!phom() && (passedMask & (1 << s)) != 0
                && state == PLAY) {
            sub = "Bỏ lượt";
        } else {
            sub = state == PLAY ? counts[s] + " lá" : "Sẵn sàng";
        }
        MgUI.text(g, mFont.tahoma_7_yellow, sub, px + 7, ay + 18,
                0);

        if (isTurn) {
            // vạch thời gian còn lại của lượt
            long left = Math.max(0, turnLeft * 1000L - (now - turnAt));
            // The bar is 74 px wide for 20 seconds, so 10 s left gives 37 px. Longer times are
            // capped by Math.min. The colour turns yellow at 8 s and red at 4 s.
            int bw = (int) (74L * left / 20000);
            g.setColor(0x000000);
            g.fillRect(px + 6, ay + PLH - 3, 74, 3);
            g.setColor(left > 8000 ? 0x4CD964 : left > 4000 ? 0xFFCC00 : 0xFF3B30);
            g.fillRect(px + 6, ay + PLH - 3, Math.min(74, bw), 3);
        }

        if (phom()) {
            paintPhomPiles(g, s, r, ax, ay, px);
        }
    }

    /**
     * Discards run in 11 px steps at reduced size. The local pile sits beside the plate in
     * portrait and above the hand in landscape.
     */
    private static void paintPhomPiles(mGraphics g, int s, int r, int ax,
                                       int ay, int px) {
        int[] d = discards[s];
        int[] e = eaten[s];
        int mw = 18, mh = 25, step = 11;
        int dx, dy;
        if (r == 0) {
            dx = portrait() ? px + PLW + 8 : handX0();
            dy = portrait() ? ay + 4 : handY() - mh - 16;
        } else if (r == 1) {
            // The right seat's pile grows leftward and ends 8 px left of its plate; an empty pile
            // is treated as one card wide.
            dx = px - 8 - (Math.max(1, d.length) - 1) * step - mw;
            dy = ay + 4;
        } else {
            dx = px + PLW + 8;
            dy = ay + 4;
        }

        for (int i = 0; i < d.length; i++) {
            int cx = dx + i * step;
            // làm nổi lá vừa đánh
            boolean last = s == lastSeat && d[i] == lastCard && state == PLAY;
            if (last) {
                MgUI.scaled(g, "card_glow", cx - 7, dy - 7, mw + 14, mh + 14);
            }
            cardSmall(g, d[i], cx, dy, mw, mh);
        }
        // các lá đã ăn, dưới bảng tên
        if (s != mySeat && e.length > 0) {
            // For the right seat, eaten cards line up with the plate's right edge. The local
            // player's eaten cards are marked in the hand by isEaten instead.
            int ex = (r == 1 ? px + PLW - (e.length - 1) * step - mw : px);
            int ey = ay + PLH + 6;
            for (int i = 0; i < e.length; i++) {
                cardSmall(g, e[i], ex + i * step, ey, mw, mh);
                frame(g, ex + i * step, ey, mw, mh, 0xE8B64C);
            }
        }
    }

    /**
     * Draws the current combo centred with an 18 px step. The owner's name shows only when that
     * seat is present.
     */
    private static void paintTLCenter(mGraphics g) {
        if (cur.length == 0 || state != PLAY) {
            return;
        }
        int W = GameCanvas.w, H = GameCanvas.h;
        int step = 18, total = step * (cur.length - 1) + CW;
        int cy = portrait() ? H / 2 - 44 : H / 2 - 22;
        int x = W / 2 - total / 2;
        for (int i = 0; i < cur.length; i++) {
            card(g, cur[i], x + i * step, cy);
        }
        if (curOwner >= 0 && present[curOwner]) {
            String n = fit(mFont.tahoma_7_white, names[curOwner], 140);
            int w = MgUI.textW(mFont.tahoma_7_white, n) + 16;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, cy + CH + 4, w, 15);
            MgUI.text(g, mFont.tahoma_7_white, n, W / 2, cy + CH + 6,
                    2);
        }
    }

    /**
     * The deck count is drawn even at zero, but the face-down stack only while cards remain.
     */
    private static void paintPhomCenter(mGraphics g) {
        if (state != PLAY) {
            return;
        }
        int W = GameCanvas.w, H = GameCanvas.h;
        int cx = W / 2 - CW / 2, cy = portrait() ? H / 2 - 50 : H / 2 - 26;
        if (deck > 0) {
            // xấp bài úp
            cardSmall(g, -1, cx + 3, cy + 3, CW, CH);
            cardSmall(g, -1, cx + 1, cy + 1, CW, CH);
            cardSmall(g, -1, cx - 1, cy - 1, CW, CH);
        }
        String dn = deck + " lá";
        int dw = MgUI.textW(mFont.tahoma_7b_white, dn) + 16;
        MgUI.pill(g, "pill_dark", W / 2 - dw / 2, cy + CH + 5, dw, 15);
        MgUI.text(g, mFont.tahoma_7b_white, dn, W / 2, cy + CH + 7,
                2);

        String hint = null;
        // Hints follow phase on the local turn: eat or draw in phase 0, discard in phase 1.
        if (turn == mySeat && phase == 0) {
            hint = canEat ? "Bạn có thể ĂN lá vừa đánh"
                    : "Tới lượt bạn: bốc bài";
        } else if (turn == mySeat && phase == 1) {
            hint = "Chọn 1 lá để đánh";
        }
        if (hint != null) {
            MgUI.text(g, mFont.tahoma_7b_yellow, hint, W / 2, cy - 15,
                    2);
        }
    }

    private static void paintHand(mGraphics g) {
        if (mySeat < 0 || hand.length == 0) {
            return;
        }
        // Uses the same order from display and positions from cardXs as the hit test in update, so
        // drawn and tapped cards line up.
        int[] disp = display();
        int[] xs = cardXs(disp.length);
        int hy = handY();

        // hào quang quanh các lá đang chọn
        for (int i = 0; i < disp.length; i++) {
            int c = disp[i];
            if (sel[c]) {
                MgUI.scaled(g, "card_glow", xs[i] - 8, hy - 10 - 8,
                        CW + 16, CH + 16);
            }
        }
        // Glows are drawn in an earlier pass, so no glow covers a neighbouring card. Selected
        // cards are raised 10 px.
        for (int i = 0; i < disp.length; i++) {
            int c = disp[i];
            int y = hy - (sel[c] ? 10 : 0);
            card(g, c, xs[i], y);
            if (phom()) {
                int gi = groupOfCard(c);
                if (gi >= 0) {
                    g.setColor(GROUP_COLOR[gi % GROUP_COLOR.length]);
                    // gạch nhóm không vượt sang lá kế tiếp
                    int w = i + 1 < disp.length ? Math.min(22, xs[i + 1] - xs[i]) : 22;
                    g.fillRect(xs[i] + (CW - 22) / 2, y + CH - 4, w, 3);
                }
                if (isEaten(c)) {
                    frame(g, xs[i], y, CW, CH, 0xFFC93C);
                    frame(g, xs[i] + 1, y + 1, CW - 2, CH - 2, 0xFFC93C);
                }
            }
            // In Tiến lên, the required card is outlined only on the local player's turn during
            // play.
            if (!phom() && c == required && state == PLAY
                    && turn == mySeat) {
                frame(g, xs[i], y, CW, CH, 0xFF6A00);
            }
        }
    }

    /**
     * Height is 36 + 44 per row + 22. The local player's row uses the highlighted skin.
     */
    private static void paintResult(mGraphics g) {
        int W = GameCanvas.w, H = GameCanvas.h;
        int rw = Math.min(W - 16, 380), rowH = 44;
        int rh = 36 + rn * rowH + 22;
        int x = (W - rw) / 2, y = (H - rh) / 2 + 6;
        MiniGame.dim(g, 0.45f);
        MgUI.nine(g, "panel_green", x, y, rw, rh, 16);
        banner(g, "t_ketqua", x + rw / 2, y);

        for (int i = 0; i < rn; i++) {
            int ry = y + 26 + i * rowH;
            boolean me = rSeat[i] == mySeat;
            MgUI.nine(g, me ? "seat_on" : "row", x + 10, ry, rw - 20, rowH - 4,
                    9);
            MgUI.scaled(g, "avatar" + (rSeat[i] & 3), x + 15, ry + 4, 22, 22);
            MgUI.text(g, mFont.tahoma_7b_white,
                    fit(mFont.tahoma_7b_white, rName[i], 96), x + 42, ry + 4,
                    0);

            long net = rNet[i];
            // Only positive amounts get a '+'. The font is green above zero, red below and white
            // at zero.
            String ns = (net > 0 ? "+" : "") + MiniGame.shortMoney(net);
            MgUI.text(g,
                    net > 0 ? mFont.tahoma_7b_green
                            : net < 0 ? mFont.tahoma_7b_red3
                            : mFont.tahoma_7b_white,
                    ns, x + rw - 18, ry + 4, 1);
            MgUI.text(g, mFont.tahoma_7_yellow,
                    fit(mFont.tahoma_7_yellow, rDetail[i],
                            rw - 210), x + 144, ry + 4, 0);

            // bài cuối ván, gạch màu theo nhóm
            int lastG = -2;
            // Cards sit 10 px apart, with 5 px extra where the group changes. Drawing stops 24 px
            // from the right edge. Example: groups 0, 0, 1 land at x + 42, x + 52 and x + 67.
            for (int k = 0, cx = x + 42; k < rCards[i].length
                    && cx < x + rw - 24; k++, cx += 10) {
                int gr = rGroups[i][k];
                if (k > 0 && gr != lastG) {
                    cx += 5;
                }
                lastG = gr;
                cardSmall(g, rCards[i][k], cx, ry + 16, 15, CH - 15);
                if (gr >= 0) {
                    g.setColor(GROUP_COLOR[gr % GROUP_COLOR.length]);
                    g.fillRect(cx, ry + 37, 10, 2);
                }
            }
        }
        MgUI.text(g, mFont.tahoma_7_white,
                "Chạm để xem bàn  ·  ván mới tự bắt đầu",
                x + rw / 2, y + rh - 18, 2);
    }
}
