/*
 * Runs the client side of a four-seat card table for two modes: Phỏm (when game equals
 * MiniGame.GAME_PHOM) and a second mode with a shared pile of played cards. Server messages enter
 * through onMessage, which fills the static lobby fields or, through readTable, the table, hand
 * and result fields. update() turns one pointer release per frame into card selection or a button
 * action, and act() sends requests back through MiniGame. paint() redraws everything from those
 * fields each frame. buttons() builds the same button list for both drawing and hit-testing, so
 * the two always match.
 */
package base.game3;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Bàn bài TLMN / Phỏm: sảnh chọn bàn, bàn chơi và bảng kết quả.
 */
public final class CardPanel {

    /**
     * Gate for update() and paint(). open() and the lobby and table messages set it; close(), a
     * server hide message or 15 seconds with no message clear it.
     */
    public static boolean visible;

    /**
     * Request codes sent to the server through MiniGame.create(game, act). Server messages arrive
     * in onMessage with their own act codes, 0 to 4.
     */
    private static final byte C_LOBBY = 0, C_JOIN = 1, C_LEAVE = 2, C_PLAY = 3,
            C_PASS = 4, C_DRAW = 5, C_EAT = 6, C_CLOSE = 7;
    /**
     * Table states read in readTable. Buttons, seat labels and the centre area check for PLAY, and
     * RESULT opens the result overlay.
     */
    private static final int WAIT = 0, PLAY = 1, RESULT = 2;

    /**
     * CW x CH is both the drawn card size and one cell of the card sprite sheet, so card() can cut
     * a card out by rank column and suit row.
     */
    private static final int CW = 26, CH = 36, AV = 34, PLW = 86, PLH = 30,
            BTN_W = 64, BTN_H = 22;
    /** Mỗi nhóm lá 1 màu riêng. */
    private static final int[] GROUP_COLOR =
            {0x3C8DFF, 0xF39C12, 0xB05BE0, 0x1ABC9C};

    /**
     * Button action ids for act(). They stay below A_JOIN because act() treats every id at or
     * above it as a join.
     */
    private static final int A_PLAY = 1, A_PASS = 2, A_DRAW = 3, A_EAT = 4,
            A_CLEAR = 5, A_SORT = 6, A_LEAVE = 7, A_CLOSE = 8, A_GUIDE = 9;
    /**
     * Lobby row i gets the id A_JOIN + i, and act() gets the bet index back by subtracting; for
     * example, row 2 becomes 22 and sends the byte 2.
     */
    private static final int A_JOIN = 20; // + index = cược

    // ---- sảnh ----
    private static byte game;
    private static boolean inTable;  // false = đang ở sảnh chọn bàn
    private static boolean showGuide;
    private static boolean groupSort = true; // true: theo số (Phỏm: theo nhóm), false: theo chất (Phỏm: theo số)
    /**
     * Coin balance from the lobby list. A row's join button is enabled only when coin is at least
     * that row's deps value.
     */
    private static long coin;
    /**
     * Parallel lobby arrays, one entry per table tier: bet per card, required deposit and player
     * count. Each lobby message rebuilds all three together.
     */
    private static long[] bets = {}, deps = {};
    private static int[] players = {};
    private static String guide = "";

    // ---- bàn ----
    private static int tableId, state;
    /**
     * Absolute server seats 0..3, with -1 for none. turnLeft is the seconds remaining in the turn
     * when the snapshot arrived at turnAt.
     */
    private static int mySeat = -1, turn = -1, turnLeft;
    /**
     * lastMsg is the receive time of the last message for the current game and drives the
     * 15-second timeout in update().
     */
    private static long bet, turnAt, myCoin, lastMsg;
    /**
     * Per-seat arrays indexed by absolute seat. Absent seats keep stale values, which is harmless
     * because only seats with present set are painted.
     */
    private static final boolean[] present = new boolean[4];
    private static final boolean[] bots = new boolean[4];
    private static final boolean[] lefts = new boolean[4];
    private static final String[] names = new String[4];
    private static final int[] counts = new int[4];
    /**
     * The event text is painted for 6 seconds, counted from eventAt, the moment the text last
     * changed.
     */
    private static String event = "";
    private static long eventAt;
    /**
     * Card codes are rank * 4 + suit (0..51), kept in server order; display() makes the sorted
     * drawing order.
     */
    private static int[] hand = {};
    /**
     * Indexing by code rather than hand position keeps a selection across re-sorting and
     * snapshots. readTable drops codes no longer held.
     */
    private static final boolean[] sel = new boolean[52]; // theo MÃ bài
    /**
     * A toast is painted for 2.5 seconds after toastAt.
     */
    private static String toast = "";
    private static long toastAt;

    // ---- riêng TLMN ----
    private static int curOwner = -1, passedMask, required = -1;
    /**
     * Cards currently on the table in the non-Phỏm mode, played by seat curOwner. passedMask has
     * bit s set for each seat that passed. required is a card code outlined in my hand on my turn.
     */
    private static int[] cur = {};
    // ---- riêng Phỏm ----
    private static int deck, lastSeat = -1, lastCard = -1, phase = -1;
    /**
     * buttons() reads phase 0 as the draw/eat step and phase 1 as the discard step; canEat enables
     * the eat button.
     */
    private static boolean canEat;
    /**
     * Per-seat discard piles and eaten cards, replaced by each Phỏm snapshot.
     */
    private static final int[][] discards = new int[4][0];
    private static final int[][] eaten = new int[4][0];
    /**
     * groups[k] belongs to hand[k]; groupOfCard relies on the two arrays being replaced together
     * in readTable.
     */
    private static int[] groups = {};   // nhóm gợi ý theo vị trí trong hand

    // ---- kết quả ----
    private static int rn;
    /**
     * Result rows, rn of them: seat, name, net change, detail text, and cards whose parallel
     * rGroups entry gives a group index, negative meaning no group.
     */
    private static int[] rSeat = {};
    private static String[] rName = {}, rDetail = {};
    private static long[] rNet = {};
    private static int[][] rCards = {}, rGroups = {};
    private static boolean resultHidden; // chạm để ẩn bảng kết quả
    /**
     * leaveAsk is the time of the first leave tap during play; 0 means no confirmation is pending.
     */
    private static long leaveAsk; // đang giữa ván: rời bàn = máy đánh hộ, nhắc 2 lần

    private static boolean phom() { return game == MiniGame.GAME_PHOM; }
    private static String titleImg() { return phom() ? "t_phom" : "t_tienlen"; }

    // =====================================================================
    // Gửi / vào / ra
    // =====================================================================

    private static void send(byte act) {
        // Send errors are printed and swallowed, so a failed send leaves the UI unchanged.
        try { MiniGame.send(MiniGame.create(game, act)); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /** Mở sảnh và xin danh sách bàn. */
    public static void open(byte g) {
        // Resets lastMsg so the 15-second timeout starts fresh when the panel opens.
        visible = true;
        game = g;
        inTable = false;
        showGuide = false;
        lastMsg = System.currentTimeMillis();
        send(C_LOBBY);
    }

    public static void close() {
        // Guard so a repeated close sends no second close request.
        if (!visible) return;
        visible = false;
        send(C_CLOSE);
    }

    private static int[] readArr(DataInputStream d) throws Exception {
        // The length and every element are single signed bytes. A negative length gives an empty
        // array, and values range from -128 to 127.
        int n = d.readByte();
        int[] a = new int[Math.max(0, n)];
        for (int i = 0; i < a.length; i++) a[i] = d.readByte();
        return a;
    }

    /**
     * Dispatches a server message. Act 0 opens the lobby for game g even when g is another game;
     * acts 1 to 4 apply only when g matches the current game.
     */
    static void onMessage(byte g, byte act, DataInputStream d) throws Exception {
        long now = System.currentTimeMillis();
        // Checked before the game filter, so the server can switch the panel to a different game.
        if (act == 0) { open(g); return; }
        if (g != game) return;
        // Every matching message counts as a heartbeat for the timeout in update().
        lastMsg = now;
        if (act == 1) {
            // Lobby layout: coin, a row count, then per row the bet, the deposit and the player
            // count as a short, then the guide text.
            coin = d.readLong();
            int n = d.readByte();
            bets = new long[n]; deps = new long[n]; players = new int[n];
            for (int i = 0; i < n; i++) {
                bets[i] = d.readLong(); deps[i] = d.readLong();
                players[i] = d.readShort();
            }
            guide = d.readUTF();
            inTable = false; visible = true;
        } else if (act == 2) {
            // A table snapshot replaces the lobby view.
            readTable(d, now);
            inTable = true; visible = true;
        } else if (act == 3) {
            toast = d.readUTF(); toastAt = now;
        } else if (act == 4) {
            // Hides the panel without sending C_CLOSE, unlike close().
            visible = false;
        }
    }

    /**
     * The fields have no tags, so the read order must match the server exactly: header, four seat
     * records, event, hand, then a Phỏm or non-Phỏm block, then result rows only in RESULT.
     */
    private static void readTable(DataInputStream d, long now) throws Exception {
        tableId = d.readInt();
        bet = d.readLong();
        int st = d.readByte();
        mySeat = d.readByte();
        turn = d.readByte();
        turnLeft = d.readShort();
        // The countdown in paintSeat is measured from receipt, so it does not depend on clock
        // agreement with the server.
        turnAt = now;
        myCoin = d.readLong();
        for (int i = 0; i < 4; i++) {
            present[i] = d.readBoolean();
            // An absent seat has no further fields in the stream.
            if (present[i]) {
                names[i] = d.readUTF();
                bots[i] = d.readBoolean();
                lefts[i] = d.readBoolean();
                counts[i] = d.readByte();
            }
        }
        String ev = d.readUTF();
        if (!ev.equals(event)) { event = ev; eventAt = now; } // ev mới mới đếm tới 6s
        int[] h = readArr(d);
        // bỏ chọn những lá không còn trong tay
        boolean[] keep = new boolean[52];
        for (int c : h) keep[c] = true;
        for (int c = 0; c < 52; c++) if (!keep[c]) sel[c] = false;
        hand = h;
        // Only the active mode's block is present, so fields of the other mode keep their last
        // values.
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
        // The result section follows only when the new state is RESULT.
        if (st == RESULT) {
            // resultHidden is reset only on the transition into RESULT, so later RESULT snapshots
            // keep an overlay the player dismissed hidden.
            if (state != RESULT) resultHidden = false; // ván mới: mở lại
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
                int n = d.readByte();
                rCards[i] = new int[n];
                rGroups[i] = new int[n];
                for (int k = 0; k < n; k++) {
                    rCards[i][k] = d.readByte();
                    rGroups[i][k] = d.readByte();
                }
            }
        }
        // Assigned last because the RESULT branch above compares against the previous state.
        state = st;
    }

    /**
     * Ranks 0..10 map to 3..13, rank 11 to 1 and rank 12 to 2. For example, code 45 has rank 11
     * and value 1, and code 50 has rank 12 and value 2.
     */
    private static int phomValue(int c) {
        int r = c >> 2; // giá trị Phỏm: A=1, 2=2, 3..K=3..13
        return r <= 10 ? r + 3 : (r == 11 ? 1 : 2);
    }

    private static boolean isEaten(int c) {
        // A spectator has no eaten cards.
        if (mySeat < 0) return false;
        for (int e : eaten[mySeat]) if (e == c) return true;
        return false;
    }

    /**
     * Finds c's position in hand and returns the matching groups entry. It returns -1 when c is
     * not held or when groups is shorter than hand.
     */
    private static int groupOfCard(int c) {
        for (int k = 0; k < hand.length; k++)
            if (hand[k] == c) return k < groups.length ? groups[k] : -1;
        return -1;
    }

    /** Bài trong tay theo thứ tự vẽ, xếp theo key(). */
    private static int[] display() {
        // Sorts a copy with an exchange sort on key(), leaving hand in server order because groups
        // is indexed by those positions.
        int n = hand.length;
        int[] out = new int[n];
        System.arraycopy(hand, 0, out, 0, n);
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (key(out[j]) < key(out[i])) { int t = out[i]; out[i] = out[j]; out[j] = t; }
        return out;
    }

    private static int key(int c) {
        // Code order already sorts by rank then suit. Sorting by suit adds suit * 100; for
        // example, code 13 (rank 3, suit 1) gets 113 and lands after every suit-0 card.
        if (!phom()) return groupSort ? c : (c & 3) * 100 + c; // code đã = r*4+s
        // base orders by Phỏm value then suit. Grouped sorting puts group g at g * 100 and
        // ungrouped cards at 1000 and up, after all groups; for example, code 45 in group 2 gets
        // 200 + 1 * 4 + 1 = 205.
        int g = groupOfCard(c);
        int base = phomValue(c) * 4 + (c & 3);
        return groupSort ? (g < 0 ? 1000 : g * 100) + base : base;
    }

    // =====================================================================
    // Bố cục
    // =====================================================================

    private static int rel(int seat) { // 0=tôi,1=phải,2=đối diện,3=trái
        // Rotates seats so that my seat is 0. With mySeat 2, seat 0 becomes 2 (opposite) and seat
        // 3 becomes 1 (right). A spectator sees server order.
        return mySeat < 0 ? seat : (seat - mySeat + 4) % 4;
    }

    private static boolean portrait() { return GameCanvas.h > GameCanvas.w; }

    /** Vị trí ẢNH avatar (x,y). */
    private static int[] avatarPos(int r) {
        int W = GameCanvas.w, H = GameCanvas.h;
        // In portrait, the stack from the bottom is hand, then button row, then my avatar. The
        // offset adds card height, a gap, button height and avatar size.
        if (r == 0) return portrait()
                ? new int[]{12, H - CH - 18 - BTN_H - AV - 6}   // dọc: ngay trên nút
                : new int[]{12, H - AV - 8};                    // ngang: trái, sát góc
        // The opposite seat centres the avatar and plate together horizontally.
        if (r == 2) return new int[]{W / 2 - (AV + PLW + 2) / 2, 26};
        int y = portrait() ? H / 2 - 140 : H / 2 - (AV + 28);
        return r == 1 ? new int[]{W - 12 - AV, y}               // phải
                      : new int[]{12, y};                       // trái
    }

    /** Bảng chữ bên trái avatar ở ghế phải, bên phải avatar ở các ghế khác. */
    private static int plateX(int r, int ax) {
        // For example, the right seat with ax = W - 46 puts its plate at W - 134, so the plate
        // ends 2 px before the avatar.
        return r == 1 ? ax - PLW - 2 : ax + AV + 2;
    }

    private static int handY() { return GameCanvas.h - CH - 8; }
    /**
     * Landscape starts the hand at 144 px to leave room for my avatar, and ends it before the
     * button column.
     */
    private static int handX0() { return portrait() ? 8 : 144; } // ngang chừa chỗ cho ghế mình
    private static int handX1() { return portrait() ? GameCanvas.w - 8
            : GameCanvas.w - BTN_W - 16; }

    /**
     * For example, with x0 8, x1 352 and 13 cards, step = min(24, 318 / 12 = 26) = 24, total = 314
     * and start = 8 + (344 - 314) / 2 = 23. Cards overlap more as space shrinks; one card gets
     * step 0.
     */
    private static int[] cardXs(int n) {
        int x0 = handX0(), x1 = handX1();
        int step = n > 1 ? Math.min(24, (x1 - x0 - CW) / (n - 1)) : 0;
        int total = step * Math.max(0, n - 1) + CW;
        int start = x0 + (x1 - x0 - total) / 2;
        int[] xs = new int[n];
        for (int i = 0; i < n; i++) xs[i] = start + step * i;
        return xs;
    }

    /**
     * Hit rectangle plus skin and enabled flag. A new set is built each frame and on each tap.
     */
    private static final class Btn {
        final String label, skin;
        final int x, y, w, h, act;
        final boolean on;
        Btn(String label, int x, int y, int w, int h, int act, boolean on,
                String skin) {
            this.label = label; this.x = x; this.y = y; this.w = w; this.h = h;
            this.act = act; this.on = on; this.skin = skin;
        }
    }

    private static int selectedCount() {
        // Counts only held cards, so stale sel entries cannot inflate the number sent with a play.
        int n = 0;
        for (int c : hand) if (sel[c]) n++;
        return n;
    }

    private static int[] lobbyRect() {
        // Height is 58 + 36 per tier + 36, capped to the screen; 3 tiers give 202. The result is
        // x, y, w, h.
        int w = Math.min(GameCanvas.w - 16, 310);
        int h = Math.min(GameCanvas.h - 24, 58 + bets.length * 36 + 36);
        return new int[]{(GameCanvas.w - w) / 2, (GameCanvas.h - h) / 2 + 8, w, h};
    }

    private static Vector buttons() {
        Vector v = new Vector();
        int W = GameCanvas.w, H = GameCanvas.h;
        if (!inTable) {
            int[] p = lobbyRect();
            if (showGuide) {
                // The guide view has only a back button, so the join rows cannot be tapped while
                // the guide is shown.
                v.addElement(new Btn("Quay lại", p[0] + p[2] / 2 - 36,
                        p[1] + p[3] - 32, 72, 22, A_GUIDE, true, "btn_blue"));
                return v;
            }
            for (int i = 0; i < bets.length; i++) {
                // Join is enabled only when the coin covers that tier's deposit.
                v.addElement(new Btn("Vào", p[0] + p[2] - 76, p[1] + 52 + i * 36,
                        60, 22, A_JOIN + i, coin >= deps[i], "btn_green"));
            }
            v.addElement(new Btn("Hướng dẫn", p[0] + 14, p[1] + p[3] - 32,
                    80, 22, A_GUIDE, true, "btn_blue"));
            v.addElement(new Btn("Đóng", p[0] + p[2] - 76, p[1] + p[3] - 32,
                    60, 22, A_CLOSE, true, "btn_red"));
            return v;
        }
        // nút rời bàn luôn ở góc trên phải
        boolean ask = System.currentTimeMillis() - leaveAsk < 3000;
        // For 3 seconds after a first tap during play, the label becomes the confirmation text,
        // the same window act() accepts.
        v.addElement(new Btn(ask ? "Chắc chắn?" : "Rời bàn", W - 76, 3, 70, 20,
                A_LEAVE, true, "btn_red"));
        // A spectator (mySeat -1) never has a turn, so every play button stays disabled.
        boolean myTurn = state == PLAY && turn == mySeat && mySeat >= 0;
        String[] labels; int[] acts; boolean[] on; String[] skins;
        if (phom()) {
            // Draw and eat are allowed only in phase 0. Discard needs phase 1 and exactly one
            // selected card.
            boolean draw = myTurn && phase == 0, disc = myTurn && phase == 1;
            labels = new String[]{"Đánh", "Ăn", "Bốc",
                    groupSort ? "Xếp phỏm" : "Xếp số"};
            acts = new int[]{A_PLAY, A_EAT, A_DRAW, A_SORT};
            on = new boolean[]{disc && selectedCount() == 1, draw && canEat,
                    draw, true};
            skins = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
        } else {
            labels = new String[]{"Đánh", "Bỏ lượt", "Bỏ chọn",
                    groupSort ? "Xếp số" : "Xếp chất"};
            acts = new int[]{A_PLAY, A_PASS, A_CLEAR, A_SORT};
            // Passing is allowed only when cards are on the table, so the player who leads cannot
            // pass.
            on = new boolean[]{myTurn && selectedCount() > 0,
                    myTurn && cur.length > 0, selectedCount() > 0, true};
            skins = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
        }
        for (int i = 0; i < labels.length; i++) {
            int x, y;
            // Portrait fills a row from the right; landscape stacks a column upward. For example,
            // landscape i = 0 gets y = H - 30, ending 8 px above the bottom, and each later button
            // sits 27 px higher.
            if (portrait()) {
                // một hàng ngay trên bài trong tay, căn phải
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

    // =====================================================================
    // Input
    // =====================================================================

    public static void update() {
        // Handles at most one pointer release per frame, in priority order: timeout, open dialog
        // or menu, result overlay, buttons, hand cards.
        if (!visible) return;
        long now = System.currentTimeMillis();
        // Server im 15s thì đóng UI.
        if (now - lastMsg > 15000) { visible = false; return; }
        // The release is left unconsumed here so the dialog or menu can handle it.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
        if (!GameCanvas.isPointerJustRelease) return;

        boolean click = GameCanvas.isPointerClick;
        int px = GameCanvas.px, py = GameCanvas.py;
        // Consumed before the click check, so a drag release is swallowed as well.
        GameCanvas.isPointerJustRelease = false;
        if (!click) return;

        // While the overlay is shown, any tap only hides it, so buttons under it cannot fire.
        if (inTable && state == RESULT && !resultHidden) { // chạm để ẩn bảng kết quả
            resultHidden = true;
            return;
        }

        Vector bs = buttons();
        for (int i = 0; i < bs.size(); i++) {
            Btn b = (Btn) bs.elementAt(i);
            // The first button containing the point takes the tap; a disabled one still swallows
            // it without acting.
            if (px >= b.x && px <= b.x + b.w && py >= b.y && py <= b.y + b.h) {
                if (b.on) act(b.act);
                return;
            }
        }

        if (inTable && mySeat >= 0) { // bấm lá trong tay = bật/tắt chọn
            int[] disp = display();
            int[] xs = cardXs(disp.length);
            for (int i = disp.length - 1; i >= 0; i--) { // lá phải đè lá trái nên duyệt từ phải
                int c = disp[i];
                // Selected cards are raised 10 px. The hit box spans CH + 10 from the raised top,
                // covering both resting and raised positions.
                int y = handY() - (sel[c] ? 10 : 0);
                if (px >= xs[i] && px <= xs[i] + CW && py >= y && py <= y + CH + 10) {
                    if (phom()) {
                        // Phỏm: chỉ chọn 1 lá
                        boolean was = sel[c];
                        // Clears everything and then toggles, so Phỏm keeps at most one selected
                        // card and a second tap deselects it.
                        for (int k = 0; k < 52; k++) sel[k] = false;
                        sel[c] = !was;
                    } else {
                        sel[c] = !sel[c];
                    }
                    return;
                }
            }
        }
    }

    /**
     * Executes a button id. Only join, leave, pass, draw, eat, play and close reach the server;
     * guide, sort and clear change local state only.
     */
    private static void act(int action) {
        long now = System.currentTimeMillis();
        try {
            if (action >= A_JOIN) { // vào bàn: gửi chỉ số mức cược
                Message m = MiniGame.create(game, C_JOIN);
                m.writer().writeByte(action - A_JOIN);
                MiniGame.send(m);
            } else if (action == A_GUIDE) {
                showGuide = !showGuide;
            } else if (action == A_CLOSE) {
                close();
            } else if (action == A_LEAVE) {
                // Outside play, or within 3 seconds of a first tap, the player leaves at once.
                // Otherwise the tap starts the window and shows a warning toast.
                if (state != PLAY || now - leaveAsk <= 3000) {
                    leaveAsk = 0; // nút đã về tên gốc: lần sau tính lại từ đầu
                    send(C_LEAVE);
                } else { // giữa ván: hỏi lại trước khi rời
                    leaveAsk = now;
                    toast = "Đang trong ván: rời bàn thì máy đánh hộ, vẫn tính tiền";
                    toastAt = now;
                }
            } else if (action == A_SORT) {
                groupSort = !groupSort; // chỉ đổi cách bày, KHÔNG động tới sel[]
            } else if (action == A_CLEAR) {
                for (int k = 0; k < 52; k++) sel[k] = false;
            } else if (action == A_PASS) {
                send(C_PASS);
            } else if (action == A_DRAW) {
                send(C_DRAW);
            } else if (action == A_EAT) {
                send(C_EAT);
            } else if (action == A_PLAY) {
                Message m = MiniGame.create(game, C_PLAY);
                // The body is a count byte, then each selected code in hand order. Both loops walk
                // hand with sel, so the count always matches the codes written.
                m.writer().writeByte(selectedCount());
                for (int c : hand) if (sel[c]) m.writer().writeByte(c);
                MiniGame.send(m);
                // The selection is cleared right after sending; the next snapshot brings the
                // updated hand.
                for (int k = 0; k < 52; k++) sel[k] = false;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // =====================================================================
    // Đồ họa
    // =====================================================================

    private static Image cards() {
        // Lazy load; while it yields null, every card draw is skipped and the load is retried on
        // the next call.
        if (img == null) img = GameCanvas.loadImage("/mg/cards.png");
        return img;
    }
    private static Image img;

    private static void card(mGraphics g, int c, int x, int y) {
        if (cards() == null) return;
        // Rank picks the sheet column and suit picks the row.
        g.drawRegion(img, (c >> 2) * CW, (c & 3) * CH, CW, CH, 0, x, y, 0);
    }

    /** Vẽ lá (c<0 = mặt úp) co giãn về w x h. */
    private static void cardSmall(mGraphics g, int c, int x, int y, int w, int h) {
        if (cards() == null) return;
        // A face-down card comes from column 0 of row 4, the row after the four suit rows.
        int sx = c < 0 ? 0 : (c >> 2) * CW;
        int sy = c < 0 ? 4 * CH : (c & 3) * CH;
        g.drawRegionScaled(img, sx, sy, CW, CH, 0, x, y, 0, w, h);
    }

    /**
     * One-pixel outline drawn as four thin fills.
     */
    private static void frame(mGraphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y, 1, h);
        g.fillRect(x + w - 1, y, 1, h);
    }

    private static String fit(mFont f, String s, int maxW) {
        if (s == null) return "";
        // Text that fits is returned as is. Otherwise trailing characters are removed until s +
        // ".." fits, stopping at one character, so very narrow widths can still overflow.
        if (f.getWidth(s) <= maxW) return s;
        while (s.length() > 1 && f.getWidth(s + "..") > maxW)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    /** Vẽ ảnh tiêu đề cao h, giữ tỉ lệ. */
    private static void titleAt(mGraphics g, String n, int x, int y, int h) {
        // Width is scaled to keep the aspect ratio; a 120x40 image at h 20 is drawn 60 wide. Zero
        // height is skipped to avoid dividing by zero.
        int iw = MgUI.w(n), ih = MgUI.h(n);
        if (ih > 0) MgUI.scaled(g, n, x, y, iw * h / ih, h);
    }

    public static void paint(mGraphics g) {
        if (!visible) return;
        // Resets translation and clip to the full screen because the whole panel uses screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        if (!inTable) paintLobby(g);
        else paintTable(g);
    }

    private static void paintButtons(mGraphics g) {
        Vector bs = buttons();
        for (int i = 0; i < bs.size(); i++) {
            Btn b = (Btn) bs.elementAt(i);
            MgUI.button(g, b.skin, b.label, b.x, b.y, b.w, b.h, b.on);
        }
    }

    private static void banner(mGraphics g, String title, int cx, int y) {
        MgUI.drawC(g, "banner", cx, y + 1);
        MgUI.drawC(g, title, cx, y);
    }

    // ---- sảnh ----

    private static void paintLobby(mGraphics g) {
        MiniGame.dim(g, 0.5f);
        int[] p = lobbyRect();
        int x = p[0], y = p[1], w = p[2], h = p[3];
        MgUI.nine(g, "panel_green", x, y, w, h, 16);
        banner(g, titleImg(), x + w / 2, y);
        String cs = MiniGame.money(coin);
        // Pill width is the text width plus 26 for the coin icon and padding, and the text is
        // right-aligned 6 px inside the pill.
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", x + w - 14 - cw, y + 22, cw, 16);
        MgUI.draw(g, "coin", x + w - 14 - cw + 4, y + 24);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, x + w - 20, y + 24, 1);

        if (showGuide) {
            // Guide lines stop 40 px above the panel bottom so they do not run under the buttons.
            Vector lines = wrap(mFont.tahoma_7_white, guide, w - 32);
            for (int i = 0, ly = y + 44; i < lines.size() && ly < y + h - 40; i++, ly += 12)
                MgUI.text(g, mFont.tahoma_7_white, (String) lines.elementAt(i), x + 16, ly, 0);
        } else {
            MgUI.text(g, mFont.tahoma_7b_white, "Chọn bàn", x + 16, y + 24, 0);
            for (int i = 0; i < bets.length; i++) {
                int ry = y + 46 + i * 36;
                MgUI.nine(g, "row", x + 10, ry, w - 20, 32, 9);
                // Tiers past index 3 reuse the fourth chip image.
                MgUI.scaled(g, "chip" + Math.min(3, i), x + 18, ry + 6, 20, 20);
                MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(bets[i]) + " / lá", x + 44, ry + 5, 0);
                MgUI.text(g, mFont.tahoma_7_white, "Cọc " + MiniGame.shortMoney(deps[i])
                        + "   ·   " + players[i] + " người đang chơi", x + 44, ry + 18, 0);
            }
        }
        paintButtons(g);
        paintToast(g, y + h + 4);
    }

    private static Vector wrap(mFont f, String text, int maxW) {
        // Greedy wrap on single spaces. A word wider than maxW still gets a line of its own,
        // because a break happens only when the current line is not empty.
        Vector out = new Vector();
        String[] words = text.split(" ");
        String line = "";
        for (int i = 0; i < words.length; i++) {
            String t = line.length() == 0 ? words[i] : line + " " + words[i];
            if (f.getWidth(t) > maxW && line.length() > 0) { out.addElement(line); line = words[i]; }
            else line = t;
        }
        if (line.length() > 0) out.addElement(line);
        return out;
    }

    // ---- bàn ----

    private static void paintTable(mGraphics g) {
        // Paints back to front: background, top bar, seats, centre, waiting and event notices,
        // hand, buttons, toast, then the result overlay so it covers everything else.
        int W = GameCanvas.w, H = GameCanvas.h;
        long now = System.currentTimeMillis();

        g.setColor(0x06120C);
        g.fillRect(0, 0, W, H);
        MgUI.scaled(g, portrait() ? "tbl_p" : "tbl_l", 0, 0, W, H);

        // Thanh trên: tiêu đề, thông tin bàn, tiền của mình.
        titleAt(g, titleImg(), 6, 1, 20);
        String info = "Bàn " + tableId + "  ·  " + MiniGame.shortMoney(bet) + "/lá";
        // Same scaled width that titleAt uses at height 20, with max(1) guarding a missing image.
        int tw = MgUI.w(titleImg()) * 20 / Math.max(1, MgUI.h(titleImg()));
        int iw = MgUI.textW(mFont.tahoma_7b_white, info) + 16;
        MgUI.pill(g, "pill_dark", 10 + tw, 4, iw, 16);
        MgUI.text(g, mFont.tahoma_7b_white, info, 18 + tw, 6, 0);
        String cs = MiniGame.money(myCoin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        // In portrait the player's money is shown on the player's own seat plate instead.
        if (!portrait()) { // chỉ hiện khi màn ngang
            MgUI.pill(g, "pill_dark", W - (BTN_W + 18) - cw, 5, cw, 16);
            MgUI.draw(g, "coin", W - (BTN_W + 18) - cw + 4, 7);
            MgUI.text(g, mFont.tahoma_7b_yellow, cs, W - 88, 7, 1);
        }

        for (int s = 0; s < 4; s++) if (present[s]) paintSeat(g, s, now);

        if (phom()) paintPhomCenter(g); else paintTLCenter(g);

        if (state == WAIT) {
            String t = "Đang chờ người chơi, ván mới sắp bắt đầu...";
            int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, H / 2 - 10, w, 18);
            MgUI.text(g, mFont.tahoma_7b_white, t, W / 2, H / 2 - 7, 2);
        }
        // The event stays 6 seconds after its text last changed, even if snapshots keep repeating
        // it.
        if (event.length() > 0 && now - eventAt < 6000) {
            int ey = portrait() ? H / 2 + 34 : 66;
            // In landscape the width leaves out the side seats' avatar and plate on both sides.
            String e = fit(mFont.tahoma_7b_white, event, portrait() ? W - 40 : W - 2
                    * (PLW + AV + 6 + 10) - 8);
            int ew = MgUI.textW(mFont.tahoma_7b_white, e) + 20;
            MgUI.pill(g, "pill_dark", W / 2 - ew / 2, ey - 3, ew, 17);
            MgUI.text(g, mFont.tahoma_7b_white, e, W / 2, ey, 2);
        }

        paintHand(g);
        paintButtons(g);
        // The toast sits just above the hand so it does not cover the seats.
        paintToast(g, handY() - 36);

        if (state == RESULT && !resultHidden) paintResult(g);
    }

    /** Thông báo ngắn, hiện trong 2.5s. */
    private static void paintToast(mGraphics g, int y) {
        // An empty toast or one older than 2.5 seconds draws nothing.
        if (toast.length() == 0 || System.currentTimeMillis() - toastAt > 2500) return;
        String t = fit(mFont.tahoma_7b_white, toast, GameCanvas.w - 30);
        int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
        MgUI.nine(g, "btn_red", GameCanvas.w / 2 - w / 2, y, w, 20, 9);
        MgUI.text(g, mFont.tahoma_7b_white, t, GameCanvas.w / 2, y + 3, 2);
    }

    private static void paintSeat(mGraphics g, int s, long now) {
        // Positions use the rotated seat, so the player always sits at the bottom.
        int r = rel(s);
        int[] pos = avatarPos(r);
        int ax = pos[0], ay = pos[1];
        int px = plateX(r, ax);
        boolean isTurn = state == PLAY && turn == s;

        if (isTurn) { // quầng đập nhẹ
            // The glow switches between two sizes every 8 game ticks.
            int gs = (GameCanvas.gameTick % 16 < 8) ? AV + 24 : AV + 20;
            MgUI.scaledC(g, "glow", ax + AV / 2, ay + AV / 2, gs, gs);
        }
        // bảng tên; ghế tới lượt dùng skin sáng
        MgUI.nine(g, isTurn ? "seat_on" : "seat", px, ay + 2, PLW, PLH, 10);
        MgUI.draw(g, "avatar" + (s & 3), ax, ay);

        MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, names[s], PLW - 12), px + 7, ay + 6, 0);
        String sub;
        // Label priority: my money, then "played by bot" for a seat that left, then "passed" in
        // the non-Phỏm mode during play, then card count during play or "ready".
        if (s == mySeat) sub = MiniGame.shortMoney(myCoin) + " xu";
        else if (lefts[s]) sub = "Máy đánh hộ";
        else if (!phom() && (passedMask & (1 << s)) != 0 && state == PLAY) sub = "Bỏ lượt";
        else sub = state == PLAY ? counts[s] + " lá" : "Sẵn sàng";
        MgUI.text(g, mFont.tahoma_7_yellow, sub, px + 7, ay + 18, 0);

        if (isTurn) {
            // Remaining ms is turnLeft * 1000 minus time since the snapshot, floored at 0. The 74
            // px bar is full at 20 seconds; 15 seconds left gives 74 * 15000 / 20000 = 55 px.
            // Green above 8 s, yellow above 4 s, then red.
            long left = Math.max(0, turnLeft * 1000L - (now - turnAt));
            int bw = (int) ((PLW - 12) * left / 20000);
            g.setColor(0x000000);
            g.fillRect(px + 6, ay + PLH - 3, PLW - 12, 3);
            g.setColor(left > 8000 ? 0x4CD964 : (left > 4000 ? 0xFFCC00 : 0xFF3B30));
            g.fillRect(px + 6, ay + PLH - 3, Math.min(PLW - 12, bw), 3);
        }
        if (phom()) paintPhomPiles(g, s, r, ax, ay, px);
    }

    /** Cọc bài đã đánh và bộ đã ăn của một ghế; lá vừa đánh có quầng sáng. */
    private static void paintPhomPiles(mGraphics g, int s, int r, int ax, int ay, int px) {
        // Mini cards are 18x25, overlapping at an 11 px step.
        int[] d = discards[s], e = eaten[s];
        int mw = 18, mh = 25, step = 11;
        int dx, dy;
        if (r == 0) { // ghế mình
            dx = portrait() ? px + PLW + 8 : handX0();
            dy = portrait() ? ay + 4 : handY() - mh - 16;
        } else if (r == 1) { // ghế phải: cọc bên trái bảng chữ
            // The right seat's pile ends left of its plate. With 3 discards, dx = px - 8 - 22 - 18
            // = px - 48, so the last card ends 8 px before the plate.
            dx = px - 8 - (Math.max(1, d.length) - 1) * step - mw;
            dy = ay + 4;
        } else {
            dx = px + PLW + 8;
            dy = ay + 4;
        }
        for (int i = 0; i < d.length; i++) {
            int cx = dx + i * step;
            // Only the card matching lastSeat and lastCard glows, and only during play.
            boolean last = s == lastSeat && d[i] == lastCard && state == PLAY;
            if (last) MgUI.scaled(g, "card_glow", cx - 7, dy - 7, mw + 14, mh + 14);
            cardSmall(g, d[i], cx, dy, mw, mh);
        }
        // Eaten cards are drawn under the plate for other seats only; my own are marked in the
        // hand through isEaten.
        if (s != mySeat && e.length > 0) { // bộ đã ăn: dưới bảng chữ
            // The right seat aligns the row to the plate's right edge.
            int ex = r == 1 ? px + PLW - (e.length - 1) * step - mw : px;
            int ey = ay + PLH + 6;
            for (int i = 0; i < e.length; i++) {
                cardSmall(g, e[i], ex + i * step, ey, mw, mh);
                frame(g, ex + i * step, ey, mw, mh, 0xE8B64C);
            }
        }
    }

    private static void paintTLCenter(mGraphics g) {
        if (cur.length == 0 || state != PLAY) return;
        int W = GameCanvas.w, H = GameCanvas.h;
        int step = 18;
        // Cards overlap at an 18 px step and are centred.
        int total = step * (cur.length - 1) + CW;
        int cy = portrait() ? H / 2 - 44 : H / 2 - 22;
        int x = W / 2 - total / 2;
        for (int i = 0; i < cur.length; i++) card(g, cur[i], x + i * step, cy);
        // The player's name appears only if that seat is still present.
        if (curOwner >= 0 && present[curOwner]) { // tên người đánh dưới lá
            String n = fit(mFont.tahoma_7_white, names[curOwner], 140);
            int w = MgUI.textW(mFont.tahoma_7_white, n) + 16;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, cy + CH + 4, w, 15);
            MgUI.text(g, mFont.tahoma_7_white, n, W / 2, cy + CH + 6, 2);
        }
    }

    private static void paintPhomCenter(mGraphics g) {
        if (state != PLAY) return;
        int W = GameCanvas.w, H = GameCanvas.h;
        int cx = W / 2 - CW / 2, cy = portrait() ? H / 2 - 50 : H / 2 - 26;
        // Three offset face-down cards drawn back to front make the deck look stacked.
        if (deck > 0) { // cọc úp: 3 lá chồng
            cardSmall(g, -1, cx + 3, cy + 3, CW, CH);
            cardSmall(g, -1, cx + 1, cy + 1, CW, CH);
            cardSmall(g, -1, cx - 1, cy - 1, CW, CH);
        }
        // The count is shown even when the deck is empty.
        String dn = deck + " lá";
        int dw = MgUI.textW(mFont.tahoma_7b_white, dn) + 16;
        MgUI.pill(g, "pill_dark", W / 2 - dw / 2, cy + CH + 5, dw, 15);
        MgUI.text(g, mFont.tahoma_7b_white, dn, W / 2, cy + CH + 7, 2);
        String hint = null;
        // Hints appear only on my turn; phase 0 mentions eating when canEat is set.
        if (turn == mySeat && phase == 0)
            hint = canEat ? "Bạn có thể ĂN lá vừa đánh" : "Tới lượt bạn: bốc bài";
        else if (turn == mySeat && phase == 1) hint = "Chọn 1 lá để đánh";
        if (hint != null) MgUI.text(g, mFont.tahoma_7b_yellow, hint, W / 2, cy - 15, 2);
    }

    private static void paintHand(mGraphics g) {
        // Nothing is drawn for a spectator or an empty hand.
        if (mySeat < 0 || hand.length == 0) return;
        int[] disp = display();
        int[] xs = cardXs(disp.length);
        int hy = handY();
        // Glows are drawn in a separate first pass so no glow covers a neighbouring card.
        for (int i = 0; i < disp.length; i++) { // quầng trước...
            int c = disp[i];
            if (sel[c]) MgUI.scaled(g, "card_glow", xs[i] - 8, hy - 10 - 8, CW + 16, CH + 16);
        }
        for (int i = 0; i < disp.length; i++) { // ...lá sau (lá phải đè lá trái)
            int c = disp[i];
            int y = hy - (sel[c] ? 10 : 0);
            card(g, c, xs[i], y);
            if (phom()) {
                int gi = groupOfCard(c);
                if (gi >= 0) { // gạch màu theo nhóm gợi ý
                    g.setColor(GROUP_COLOR[gi % GROUP_COLOR.length]);
                    // The stripe is limited to the part of the card visible before the next
                    // overlapping card, at most 22 px.
                    int w = i + 1 < disp.length ? Math.min(22, xs[i + 1] - xs[i]) : 22;
                    g.fillRect(xs[i] + 2, y + CH - 4, w, 3);
                }
                if (isEaten(c)) { // lá mình ĐÃ ĂN: viền vàng
                    frame(g, xs[i], y, CW, CH, 0xFFC93C);
                    frame(g, xs[i] + 1, y + 1, CW - 2, CH - 2, 0xFFC93C);
                }
            }
            // The required card is outlined only on my turn during play.
            if (!phom() && c == required && state == PLAY && turn == mySeat)
                frame(g, xs[i], y, CW, CH, 0xFF6A00); // bắt buộc trong tay: viền cam
        }
    }

    private static void paintResult(mGraphics g) {
        int W = GameCanvas.w, H = GameCanvas.h;
        // Panel height is 36 + 44 per row + 22; 4 rows give 234.
        int rw = Math.min(W - 16, 380), row = 44, rh = 36 + rn * row + 22;
        int x = (W - rw) / 2, y = (H - rh) / 2 + 6;
        MiniGame.dim(g, 0.45f);
        MgUI.nine(g, "panel_green", x, y, rw, rh, 16);
        banner(g, "t_ketqua", x + rw / 2, y);
        for (int i = 0; i < rn; i++) {
            int ry = y + 26 + i * row;
            boolean me = rSeat[i] == mySeat;
            MgUI.nine(g, me ? "seat_on" : "row", x + 10, ry, rw - 20, row - 4, 9);
            MgUI.scaled(g, "avatar" + (rSeat[i] & 3), x + 15, ry + 4, 22, 22);
            MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, rName[i], 96), x + 42, ry + 4, 0);
            long net = rNet[i];
            // Only positive amounts get a plus sign; the font is green, red or white by the sign.
            String ns = (net > 0 ? "+" : "") + MiniGame.shortMoney(net);
            MgUI.text(g, net > 0 ? mFont.tahoma_7b_green : (net < 0 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white),
                    ns, x + rw - 18, ry + 4, 1);
            MgUI.text(g, mFont.tahoma_7_yellow, fit(mFont.tahoma_7_yellow, rDetail[i], rw - 210), x + 144, ry + 4, 0);
            int lastG = -2; // nhóm đổi -> chừa khe nhỏ, nhìn là thấy mỗi bộ
            // 15x21 cards at a 10 px step, stopping once cx comes within 24 px of the panel's
            // right edge.
            for (int cx = x + 42, k = 0; k < rCards[i].length && cx < x + rw - 24; k++) {
                int gr = rGroups[i][k];
                // A 5 px gap is added whenever the group index changes, so each set stands apart;
                // ungrouped cards form their own run.
                if (k > 0 && gr != lastG) cx += 5;
                lastG = gr;
                cardSmall(g, rCards[i][k], cx, ry + 16, 15, 21);
                if (gr >= 0) {
                    g.setColor(GROUP_COLOR[gr % GROUP_COLOR.length]);
                    g.fillRect(cx, ry + 37, 10, 2);
                }
                cx += 10;
            }
        }
        MgUI.text(g, mFont.tahoma_7_white, "Chạm để xem bàn  ·  ván mới tự bắt đầu", x + rw / 2, y + rh - 18, 2);
    }
}
