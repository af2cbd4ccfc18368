/*
 * Drives a card-game panel that shows either a lobby of stake levels or a live table, all from
 * static state shared by the methods below. Server messages enter through onMessage, which opens
 * the lobby, refreshes the lobby rows, replaces the whole table snapshot through readTable, shows
 * a toast, or hides the panel. update and paint run each frame; both rebuild the button list from
 * the current state, so the rectangles that are hit-tested are the ones being drawn. A tap reaches
 * act, which either flips local view flags (guide, sort, card selection) or sends a command byte
 * through MiniGame. Card ids run from 0 to 51, with rank c >> 2 and suit c & 3, and this split
 * drives both sorting and sprite-sheet lookup.
 */
package base.game1;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Card table UI for Tien Len and Phom. Each table message is a full snapshot
 * and overwrites every table field at once. Layout depends only on screen size
 * and switches between portrait and landscape every frame from the W/H ratio.
 */
public final class CardPanel {
    /**
     * Gates update and paint; set by open and by lobby or table messages, cleared by close, by the
     * 15-second silence timeout and by server action 4.
     */
    public static boolean visible;

    /**
     * Action bytes passed to MiniGame.create; C_JOIN and C_PLAY carry a payload written in act,
     * the others are sent empty.
     */
    private static final byte C_LOBBY = 0, C_JOIN = 1, C_LEAVE = 2, C_PLAY = 3,
            C_PASS = 4, C_DRAW = 5, C_EAT = 6, C_CLOSE = 7;
    /**
     * Values of the state byte in each table snapshot; readTable reads the result block only for
     * RESULT.
     */
    private static final int WAIT = 0, PLAY = 1, RESULT = 2;
    /**
     * Pixel sizes for card, avatar, seat plate and button; CW and CH are also the cell size of the
     * card sprite sheet.
     */
    private static final int CW = 26, CH = 36, AV = 34, PLW = 86, PLH = 30, BTN_W = 64, BTN_H = 22;
    /**
     * Indexed by group number modulo 4, so group 5 reuses the colour of group 1.
     */
    private static final int[] GROUP_COLOR = {0x3c8dff, 0xf39c12, 0xb05be0, 0x1abc9c};

    /**
     * Card sprite sheet, loaded on first use by cards().
     */
    private static Image img;
    // Lobby state (before joining a table)
    private static byte game;
    private static boolean inTable, showGuide;
    private static boolean groupSort = true; // sort mode, toggled by the sort button
    private static boolean resultHidden;
    /**
     * bets, deps and players are parallel arrays with one entry per lobby row; row i's join button
     * is enabled only while coin >= deps[i].
     */
    private static long coin;
    private static long[] bets = new long[0], deps = new long[0];
    private static int[] players = new int[0];
    private static String guide = "";
    // Table snapshot state (absolute seats)
    private static int tableId, state, mySeat = -1, turn = -1, turnLeft;
    /**
     * turnAt anchors the turn countdown, lastMsg the 15-second timeout, eventAt and toastAt their
     * display windows, and leaveAsk the 3-second leave confirmation.
     */
    private static long bet, turnAt, myCoin, lastMsg, eventAt, toastAt, leaveAsk;
    private static final boolean[] present = new boolean[4], bots = new boolean[4], lefts = new boolean[4];
    private static final String[] names = new String[4];
    private static final int[] counts = new int[4];
    private static String event = "", toast = "";
    // Hand
    private static int[] hand = new int[0];
    /**
     * Indexed by card id rather than hand position, so a selection survives re-sorting of the
     * displayed hand.
     */
    private static final boolean[] sel = new boolean[52];
    // TL: current pile, passes and required card
    private static int curOwner = -1, passedMask, required = -1;
    private static int[] cur = new int[0];
    // Phom: deck size, discards, eaten cards and groups
    private static int deck, lastSeat = -1, lastCard = -1, phase = -1;
    private static boolean canEat;
    private static final int[][] discards = new int[4][0], eaten = new int[4][0];
    /**
     * groups[k] is the group of hand[k]; a negative value, or a position past its end, counts as
     * ungrouped.
     */
    private static int[] groups = new int[0];
    // Result
    private static int rn;
    private static int[] rSeat = new int[0];
    private static long[] rNet = new long[0];
    private static int[][] rCards = new int[0][];
    private static String[] rName = new String[0], rDetail = new String[0];
    private static int[][] rGroups = new int[0][];

    private static boolean phom() {
        return game == MiniGame.GAME_PHOM;
    }

    private static String titleImg() {
        return phom() ? "t_phom" : "t_tienlen";
    }

    /**
     * Sends an action with no payload; a failure is only printed, so local state stays as it was.
     */
    private static void send(byte act) {
        try {
            MiniGame.send(MiniGame.create(game, act));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets to the lobby view and refreshes lastMsg, so the silence timeout starts again, before
     * asking the server for lobby data.
     */
    public static void open(byte g) {
        visible = true;
        game = g;
        inTable = false;
        showGuide = false;
        lastMsg = System.currentTimeMillis();
        send(C_LOBBY);
    }

    /**
     * Sends C_CLOSE only on the visible-to-hidden change, so repeated calls send it once.
     */
    public static void close() {
        if (!visible) return;
        visible = false;
        send(C_CLOSE);
    }

    /**
     * Reads a length byte followed by that many signed bytes; a negative length yields an empty
     * array, and -1 elements come through unchanged.
     */
    private static int[] readArr(DataInputStream d) throws Exception {
        int n = d.readByte();
        int[] a = new int[Math.max(0, n)];
        for (int i = 0; i < a.length; i++) a[i] = d.readByte();
        return a;
    }

    // =========================================================================
    //  Networking
    // =========================================================================
    static void onMessage(byte g, byte act, DataInputStream d) throws Exception {
        // Action codes: 0 open, 1 lobby data, 2 table snapshot, 3 toast, 4 hide.
        long now = System.currentTimeMillis();
        // Handled before the game check so a server open can switch the panel to a different game.
        if (act == 0) {
            open(g);
            return;
        }
        // Messages for another game are dropped without refreshing lastMsg, so they do not hold
        // off the timeout.
        if (g != game) return;
        lastMsg = now;
        if (act == 1) {
            coin = d.readLong();
            int n = d.readByte();
            bets = new long[n];
            deps = new long[n];
            players = new int[n];
            for (int i = 0; i < n; i++) {
                bets[i] = d.readLong();
                deps[i] = d.readLong();
                players[i] = d.readShort();
            }
            guide = d.readUTF();
            inTable = false;
            visible = true;
        } else if (act == 2) {
            readTable(d, now);
            inTable = true;
            visible = true;
        } else if (act == 3) {
            toast = d.readUTF();
            toastAt = now;
        } else if (act == 4) {
            visible = false;
        }
    }

    /**
     * Fields are read strictly in stream order, so this sequence must match the writer on the
     * server byte for byte.
     */
    private static void readTable(DataInputStream d, long now) throws Exception {
        tableId = d.readInt();
        bet = d.readLong();
        int st = d.readByte();
        // mySeat and turn are signed bytes, so the server can send -1 for none.
        mySeat = d.readByte();
        turn = d.readByte();
        turnLeft = d.readShort();
        // The countdown starts when the snapshot arrives, not from any server clock.
        turnAt = now;
        myCoin = d.readLong();
        for (int i = 0; i < 4; i++) {
            present[i] = d.readBoolean();
            // Details exist only for occupied seats; stale values of empty seats stay but are
            // never painted because paintSeat is gated on present.
            if (present[i]) {
                names[i] = d.readUTF();
                bots[i] = d.readBoolean();
                lefts[i] = d.readBoolean();
                counts[i] = d.readByte();
            }
        }
        String ev = d.readUTF();
        // eventAt moves only when the text changes, so repeated snapshots with the same event do
        // not restart its 6-second display.
        if (!ev.equals(event)) {
            event = ev;
            eventAt = now;
        }

        // Card ids from the hand index the 52-entry arrays below.
        int[] h = readArr(d);
        // Drop selections for cards that left the hand to prevent offer/play mismatches.
        boolean[] keep = new boolean[52];
        for (int c : h) keep[c] = true;
        for (int c = 0; c < 52; c++) if (!keep[c]) sel[c] = false;
        hand = h;

        // Only one game's tail is in the stream: the Phom draw/discard data, or the Tien Len pile
        // data.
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
        // The result block follows only in RESULT snapshots; otherwise the previous result arrays
        // remain.
        if (st == RESULT) {
            // resultHidden resets only when entering RESULT, so a result dismissed by a tap stays
            // hidden during later RESULT snapshots.
            if (state != RESULT) resultHidden = false;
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
        // Assigned last so the check above still compares against the previous state.
        state = st;
    }

    // =========================================================================
    //  Card logic
    // =========================================================================
    private static int phomValue(int c) {
        // Worked values: c=0 gives r=0 and value 3; c=40 gives r=10 and 13; c=45 gives r=11 and 1;
        // c=50 gives r=12 and 2, so aces order lowest in Phom.
        int r = c >> 2;
        return r <= 10 ? r + 3 : (r == 11 ? 1 : 2); // rank indices 0..10 -> 3..13, 11 -> 1 (A), 12 -> 2
    }

    private static boolean isEaten(int c) {
        if (mySeat < 0) return false;
        for (int e : eaten[mySeat]) if (e == c) return true;
        return false;
    }

    /**
     * Linear search of the hand; a card not in hand, or beyond the groups array, reports -1.
     */
    private static int groupOfCard(int c) {
        for (int k = 0; k < hand.length; k++)
            if (hand[k] == c) return k < groups.length ? groups[k] : -1;
        return -1;
    }

    /** Copy of the hand in its display order (phom with grouping ON sorts by group then by value). */
    private static int[] display() {
        // Exchange sort by key(); every key is unique per card, so the order is fully determined
        // despite the sort not being stable.
        int n = hand.length;
        int[] out = new int[n];
        System.arraycopy(hand, 0, out, 0, n);
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (key(out[j]) < key(out[i])) {
                    int t = out[i];
                    out[i] = out[j];
                    out[j] = t;
                }
        return out;
    }

    private static int key(int c) {
        // Tien Len keys: sorting by rank uses c itself, otherwise suit*100 + c puts suit first;
        // for c=13 (rank 3, suit 1) that is 13 versus 113.
        if (!phom()) return groupSort ? c : (c & 3) * 100 + c;
        int g = groupOfCard(c);
        // base is at most 13*4+3 = 55, below 100, so g*100 blocks never overlap and ungrouped
        // cards (1000+) sort after groups 0 to 9.
        int base = phomValue(c) * 4 + (c & 3);
        // Example: c=44 has value 1 and suit 0, so base 4; in group 2 its key is 204, ungrouped
        // 1004, and 4 with group sorting off.
        return groupSort ? (g < 0 ? 1000 : g * 100) + base : base;
    }

    // =========================================================================
    //  Layout
    // =========================================================================
    private static int rel(int seat) {
        // Rotates seats so mine is 0; with mySeat 2, seat 0 maps to 2 (across) and seat 3 to 1
        // (right).
        return mySeat < 0 ? seat : (seat - mySeat + 4) % 4;
    }

    private static boolean portrait() {
        return GameCanvas.h > GameCanvas.w;
    }

    /** Avatar position by seat relative to mine. */
    private static int[] avatarPos(int r) {
        // Returns {x, y}; in portrait my avatar sits above the button row, which itself sits above
        // the hand.
        int W = GameCanvas.w, H = GameCanvas.h;
        if (r == 0) // mine: bottom-left
            return portrait() ? new int[]{12, H - CH - 18 - BTN_H - AV - 6}
                              : new int[]{12, H - AV - 8};
        if (r == 2) // across: top-center
            return new int[]{W / 2 - 61, 26};
        // sides: right for r == 1, left otherwise
        int y = portrait() ? H / 2 - 140 : H / 2 - 62;
        // Relative seat 3 lands on the left.
        return r == 1 ? new int[]{W - 12 - AV, y} : new int[]{12, y};
    }

    /**
     * The right seat's plate goes left of its avatar so it stays on screen; all others go to the
     * right.
     */
    private static int plateX(int r, int ax) {
        return r == 1 ? ax - PLW - 2 : ax + AV + 2;
    }

    private static int handY() {
        return GameCanvas.h - CH - 8;
    }

    private static int handX0() {
        // Landscape: leave room for my seat on the left.
        return portrait() ? 8 : 144;
    }

    private static int handX1() {
        return portrait() ? GameCanvas.w - 8 : GameCanvas.w - BTN_W - 16;
    }

    private static int[] cardXs(int n) {
        int x0 = handX0(), x1 = handX1();
        // Step is capped at 24 px and shrinks to fit; portrait W=320 gives x0=8, x1=312, and for
        // 13 cards (312-8-26)/12 = 23. A single card has step 0.
        int step = n > 1 ? Math.min(24, (x1 - x0 - CW) / (n - 1)) : 0;
        int total = step * Math.max(0, n - 1) + CW;
        // Centres the spread between x0 and x1.
        int start = x0 + (x1 - x0 - total) / 2;
        int[] xs = new int[n];
        for (int i = 0; i < n; i++) xs[i] = start + i * step;
        return xs;
    }

    // =========================================================================
    //  Buttons
    // =========================================================================
    private static final class Btn {
        final String label, skin;
        final int x, y, w, h, act;
        final boolean on;

        Btn(String l, int x, int y, int w, int h, int a, boolean on, String s) {
            label = l;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            act = a;
            this.on = on;
            skin = s;
        }
    }

    /**
     * Counts only selected cards still in hand, which is also how many ids act writes for a play.
     */
    private static int selectedCount() {
        int n = 0;
        for (int c : hand) if (sel[c]) n++;
        return n;
    }

    private static int[] lobbyRect() {
        // Height is 58 + 36 per stake row + 36, capped to screen height minus 24; 3 rows give 202.
        int w = Math.min(GameCanvas.w - 16, 310);
        int h = Math.min(GameCanvas.h - 24, 58 + bets.length * 36 + 36);
        return new int[]{(GameCanvas.w - w) / 2, (GameCanvas.h - h) / 2 + 8, w, h};
    }

    /**
     * A_JOIN + i encodes lobby row i, which is why act treats any code >= 20 as a join.
     */
    private static final int A_PLAY = 1, A_PASS = 2, A_DRAW = 3, A_EAT = 4, A_CLEAR = 5,
            A_SORT = 6, A_LEAVE = 7, A_CLOSE = 8, A_GUIDE = 9, A_JOIN = 20;

    /**
     * Order matters: update fires the first listed button containing the tap point.
     */
    private static Vector buttons() {
        Vector v = new Vector();
        int W = GameCanvas.w, H = GameCanvas.h;
        if (!inTable) {
            int[] p = lobbyRect();
            if (showGuide) {
                // The guide view only has a back button.
                v.addElement(new Btn("Quay l\u1ea1i",
                        p[0] + p[2] / 2 - 36, p[1] + p[3] - 32, 72, 22, A_GUIDE, true, "btn_blue"));
                return v;
            }
            for (int i = 0; i < bets.length; i++)
                v.addElement(new Btn("V\u00e0o", p[0] + p[2] - 76, p[1] + 52 + i * 36,
                        60, 22, A_JOIN + i, coin >= deps[i], "btn_green"));
            v.addElement(new Btn("H\u01b0\u1edbng d\u1eabn", p[0] + 14, p[1] + p[3] - 32, 80, 22, A_GUIDE, true, "btn_blue"));
            v.addElement(new Btn("\u0110\u00f3ng", p[0] + p[2] - 76, p[1] + p[3] - 32, 60, 22, A_CLOSE, true, "btn_red"));
            return v;
        }
        // Within 3 seconds of a first leave tap the button swaps to its confirmation label.
        boolean ask = System.currentTimeMillis() - leaveAsk < 3000;
        v.addElement(new Btn(ask ? "Ch\u1eafc ch\u1eafn?" : "R\u1eddi b\u00e0n", W - BTN_W - 12, 3, BTN_W + 6, 20, A_LEAVE, true, "btn_red"));

        // Needs PLAY state and a real seat, so a -1 turn never matches an unseated player.
        boolean myTurn = state == PLAY && turn == mySeat && mySeat >= 0;
        String[] labels;
        int[] acts;
        boolean[] on;
        String[] skins;
        if (phom()) {
            // In draw phase, draw is enabled and eat only when canEat; in discard phase, play
            // needs exactly one selected card; sort is always enabled.
            boolean draw = myTurn && phase == 0, disc = myTurn && phase == 1;
            labels = new String[]{"\u0110\u00e1nh", "\u0102n", "B\u1ed1c", groupSort ? "X\u1ebfp ph\u1ecfm" : "X\u1ebfp s\u1ed1"};
            acts = new int[]{A_PLAY, A_EAT, A_DRAW, A_SORT};
            on = new boolean[]{disc && selectedCount() == 1, draw && canEat, draw, true};
            skins = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
        } else {
            labels = new String[]{"\u0110\u00e1nh", "B\u1ecf l\u01b0\u1ee3t", "B\u1ecf ch\u1ecdn",
                    groupSort ? "X\u1ebfp s\u1ed1" : "X\u1ebfp ch\u1ea5t"};
            acts = new int[]{A_PLAY, A_PASS, A_CLEAR, A_SORT};
            // Pass is enabled only while a pile is on the table; clear is enabled whenever
            // anything is selected, even off turn.
            on = new boolean[]{myTurn && selectedCount() > 0, myTurn && cur.length > 0, selectedCount() > 0, true};
            skins = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
        }
        for (int i = 0; i < labels.length; i++) {
            int x, y;
            if (portrait()) { // in a row above the hand
                // Portrait row, right-aligned with i=0 rightmost; W=320 gives x = 320-8-68+4 = 248
                // for the first button.
                x = W - 8 - (i + 1) * (BTN_W + 4) + 4;
                y = H - CH - 18 - BTN_H;
            } else { // in a column at the right edge
                x = W - BTN_W - 8;
                // Landscape column built upward from the bottom; i=0 sits at y = H-30.
                y = H - 8 - (i + 1) * (BTN_H + 5) + 5;
            }
            v.addElement(new Btn(labels[i], x, y, BTN_W, BTN_H, acts[i], on[i], skins[i]));
        }
        return v;
    }

    // =========================================================================
    //  Tick
    // =========================================================================
    public static void update() {
        // Handles at most one tap per frame.
        if (!visible) return;
        long now = System.currentTimeMillis();
        // After 15 seconds with no message the panel hides without sending C_CLOSE.
        if (now - lastMsg > 15000) {
            visible = false;
            return;
        }
        // While a dialog or menu is open, or nothing was released, the release flag is left for
        // other handlers.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu || !GameCanvas.isPointerJustRelease) return;
        boolean click = GameCanvas.isPointerClick;
        int px = GameCanvas.px, py = GameCanvas.py;
        // The release is consumed before the click test, so a non-click release is also swallowed.
        GameCanvas.isPointerJustRelease = false;
        if (!click) return;

        // The first tap on a shown result only dismisses it.
        if (inTable && state == RESULT && !resultHidden) {
            resultHidden = true;
            return;
        }
        Vector bs = buttons();
        for (int i = 0; i < bs.size(); i++) {
            Btn b = (Btn) bs.elementAt(i);
            if (px >= b.x && px <= b.x + b.w && py >= b.y && py <= b.y + b.h) {
                // A disabled button still consumes the tap so it cannot fall through to cards
                // beneath it.
                if (b.on) act(b.act);
                return;
            }
        }
        if (inTable && mySeat >= 0) {
            int[] disp = display();
            int[] xs = cardXs(disp.length);
            // Walked back to front because later cards overlap earlier ones.
            for (int i = disp.length - 1; i >= 0; i--) { // prefer the card drawn on top
                // Selected cards are raised 10 px; the hit box covers CH+10 px from the drawn top
                // so the vacated strip stays clickable.
                int c = disp[i], y = handY() - (sel[c] ? 10 : 0);
                if (px >= xs[i] && px <= xs[i] + CW && py >= y && py <= y + CH + 10) {
                    if (phom()) { // single selection: click a card to select it, click it again to deselect it
                        boolean was = sel[c];
                        for (int k = 0; k < 52; k++) sel[k] = false;
                        // Clearing every entry first keeps at most one card selected in Phom.
                        sel[c] = !was;
                    } else sel[c] = !sel[c];
                    return;
                }
            }
        }
    }

    private static void act(int a) {
        long now = System.currentTimeMillis();
        try {
            if (a >= A_JOIN) {
                Message m = MiniGame.create(game, C_JOIN);
                // Join payload is the lobby row index taken from the action code.
                m.writer().writeByte(a - A_JOIN);
                MiniGame.send(m);
            } else if (a == A_GUIDE) showGuide = !showGuide;
            else if (a == A_CLOSE) close();
            else if (a == A_LEAVE) {
                // If a round is in progress, ask again within 3 seconds: a bot plays
                // the hand and stakes are still settled.
                if (state != PLAY || now - leaveAsk <= 3000) {
                    // Reset so the next leave during play asks for confirmation again.
                    leaveAsk = 0;
                    send(C_LEAVE);
                } else {
                    // First tap during play only arms the confirmation window and shows the
                    // warning toast.
                    leaveAsk = now;
                    toast = "\u0110ang trong v\u00e1n: r\u1eddi b\u00e0n th\u00ec m\u00e1y \u0111\u00e1nh h\u1ed9, v\u1eabn t\u00ednh ti\u1ec1n";
                    toastAt = now;
                }
            } else if (a == A_SORT) groupSort = !groupSort;
            else if (a == A_CLEAR) {
                for (int k = 0; k < 52; k++) sel[k] = false;
            } else if (a == A_PASS) send(C_PASS);
            else if (a == A_DRAW) send(C_DRAW);
            else if (a == A_EAT) send(C_EAT);
            else if (a == A_PLAY) {
                // Payload is the count followed by card ids in hand order, not display order; the
                // selection clears at once without waiting for the server.
                Message m = MiniGame.create(game, C_PLAY);
                m.writer().writeByte(selectedCount());
                for (int c : hand) if (sel[c]) m.writer().writeByte(c);
                MiniGame.send(m);
                for (int k = 0; k < 52; k++) sel[k] = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================================================================
    //  Drawing
    // =========================================================================
    private static Image cards() {
        // If loading returns null it is retried on each call, and drawing is skipped meanwhile.
        if (img == null) img = GameCanvas.loadImage("/mg/cards.png");
        return img;
    }

    private static void card(mGraphics g, int c, int x, int y) {
        if (cards() == null) return;
        // Sheet layout: column = rank, row = suit, so card c is read at (r*CW, suit*CH).
        g.drawRegion(img, (c >> 2) * CW, (c & 3) * CH, CW, CH, 0, x, y, 0);
    }

    /** Draw a scaled card. c < 0 = face-down backing. */
    private static void cardSmall(mGraphics g, int c, int x, int y, int w, int h) {
        if (cards() == null) return;
        int sx = (c < 0 ? 0 : (c >> 2) * CW);
        // The face-down back sits in column 0 of row 4, below the four suit rows.
        int sy = (c < 0 ? CH * 4 : (c & 3) * CH);
        g.drawRegionScaled(img, sx, sy, CW, CH, 0, x, y, 0, w, h);
    }

    private static void frame(mGraphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y, 1, h);
        g.fillRect(x + w - 1, y, 1, h);
    }

    private static String fit(mFont f, String s, int maxW) {
        if (s == null) return "";
        if (f.getWidth(s) <= maxW) return s;
        while (s.length() > 1 && f.getWidth(s + "..") > maxW) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    private static void titleAt(mGraphics g, String n, int x, int y, int h) {
        int iw = MgUI.w(n), ih = MgUI.h(n);
        // Scales to height h keeping the aspect ratio; an image reporting zero height is skipped,
        // which avoids dividing by zero.
        if (ih > 0) MgUI.scaled(g, n, x, y, iw * h / ih, h);
    }

    public static void paint(mGraphics g) {
        if (!visible) return;
        // Clears any translation and clip set by the caller so the panel draws in screen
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

    private static void paintLobby(mGraphics g) {
        MiniGame.dim(g, 0.5f);
        int[] p = lobbyRect();
        int x = p[0], y = p[1], w = p[2], h = p[3];
        MgUI.nine(g, "panel_green", x, y, w, h, 16);
        banner(g, titleImg(), x + w / 2, y);
        // Balance pill at the top right of the panel.
        String cs = MiniGame.money(coin);
        // 26 px beyond the text width leaves room for the coin icon and padding; anchor 1
        // right-aligns the text.
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", x + w - 14 - cw, y + 22, cw, 16);
        MgUI.draw(g, "coin", x + w - 14 - cw + 4, y + 24);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, x + w - 20, y + 24, 1);

        if (showGuide) {
            Vector lines = wrap(mFont.tahoma_7_white, guide, w - 32);
            // Lines are 12 px apart and stop 40 px above the panel bottom to leave the back button
            // clear.
            for (int i = 0, ly = y + 44; i < lines.size() && ly < y + h - 40; i++, ly += 12)
                MgUI.text(g, mFont.tahoma_7_white, (String) lines.elementAt(i), x + 16, ly, 0);
        } else {
            MgUI.text(g, mFont.tahoma_7b_white, "Ch\u1ecdn b\u00e0n", x + 16, y + 24, 0);
            for (int i = 0, ry = y + 46; i < bets.length; i++, ry += 36) {
                MgUI.nine(g, "row", x + 10, ry, w - 20, 32, 9);
                // Rows past the fourth reuse the chip3 image.
                MgUI.scaled(g, "chip" + Math.min(3, i), x + 18, ry + 6, 20, 20); // chip by bet level
                MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(bets[i]) + " / l\u00e1", x + 44, ry + 5, 0);
                MgUI.text(g, mFont.tahoma_7_white,
                        "C\u1ecdc " + MiniGame.shortMoney(deps[i]) + "   \u00b7   " + players[i] + " ng\u01b0\u1eddi \u0111ang ch\u01a1i",
                        x + 44, ry + 18, 0);
            }
        }
        paintButtons(g);
        paintToast(g, y + h + 4);
    }

    /**
     * Greedy word wrap on single spaces; a word wider than maxW gets a line to itself, and doubled
     * spaces produce empty words.
     */
    private static Vector wrap(mFont f, String s, int maxW) {
        Vector out = new Vector();
        String[] words = s.split(" ");
        String line = "";
        for (int i = 0; i < words.length; i++) {
            String t = line.length() == 0 ? words[i] : line + " " + words[i];
            if (f.getWidth(t) > maxW && line.length() > 0) {
                out.addElement(line);
                line = words[i];
            } else line = t;
        }
        if (line.length() > 0) out.addElement(line);
        return out;
    }

    private static void paintTable(mGraphics g) {
        int W = GameCanvas.w, H = GameCanvas.h;
        long now = System.currentTimeMillis();
        g.setColor(0x06120c);
        g.fillRect(0, 0, W, H);
        MgUI.scaled(g, portrait() ? "tbl_p" : "tbl_l", 0, 0, W, H);

        titleAt(g, titleImg(), 6, 1, 20);
        String info = "B\u00e0n " + tableId + "  \u00b7  " + MiniGame.shortMoney(bet) + "/l\u00e1";
        // Info pill to the right of the title so it does not overlap it.
        int tw = MgUI.w(titleImg()) * 20 / Math.max(1, MgUI.h(titleImg()));
        int iw = MgUI.textW(mFont.tahoma_7b_white, info) + 16;
        MgUI.pill(g, "pill_dark", 10 + tw, 4, iw, 16);
        MgUI.text(g, mFont.tahoma_7b_white, info, 18 + tw, 6, 0);
        // My coin at the top right, left of the leave button (landscape only).
        String cs = MiniGame.money(myCoin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        // In portrait my coin appears only on my seat plate.
        if (!portrait()) {
            MgUI.pill(g, "pill_dark", W - BTN_W - 18 - cw, 5, cw, 16);
            MgUI.draw(g, "coin", W - BTN_W - 18 - cw + 4, 7);
            MgUI.text(g, mFont.tahoma_7b_yellow, cs, W - BTN_W - 24, 7, 1);
        }

        // Seats and centre are drawn before the hand, buttons and overlays so those stay on top.
        for (int s = 0; s < 4; s++) if (present[s]) paintSeat(g, s, now);
        if (phom()) paintPhomCenter(g);
        else paintTLCenter(g);

        if (state == WAIT) {
            String t = "\u0110ang ch\u1edd ng\u01b0\u1eddi ch\u01a1i, v\u00e1n m\u1edbi s\u1eafp b\u1eaft \u0111\u1ea7u...";
            int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, H / 2 - 10, w, 18);
            MgUI.text(g, mFont.tahoma_7b_white, t, W / 2, H / 2 - 7, 2);
        }
        // Event note in a pill, shown for 6 seconds.
        if (event.length() > 0 && now - eventAt < 6000) {
            int ey = portrait() ? H / 2 + 34 : 14 + 52;
            // In landscape the width leaves room for the side seats' plates and avatars on both
            // edges.
            String e = fit(mFont.tahoma_7b_white, event, portrait() ? W - 40 : W - PLW * 2 - AV * 2 - 40);
            int ew = MgUI.textW(mFont.tahoma_7b_white, e) + 20;
            MgUI.pill(g, "pill_dark", W / 2 - ew / 2, ey - 3, ew, 17);
            MgUI.text(g, mFont.tahoma_7b_white, e, W / 2, ey, 2);
        }
        paintHand(g);
        paintButtons(g);
        paintToast(g, handY() - CH);
        // Drawn last so it covers the whole table.
        if (state == RESULT && !resultHidden) paintResult(g);
    }

    private static void paintToast(mGraphics g, int y) {
        // Toasts last 2.5 seconds from toastAt.
        if (toast.length() == 0 || System.currentTimeMillis() - toastAt > 2500) return;
        String t = fit(mFont.tahoma_7b_white, toast, GameCanvas.w - 30);
        int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
        MgUI.nine(g, "btn_red", GameCanvas.w / 2 - w / 2, y, w, 20, 9);
        MgUI.text(g, mFont.tahoma_7b_white, t, GameCanvas.w / 2, y + 3, 2);
    }

    private static void paintSeat(mGraphics g, int s, long now) {
        int r = rel(s), ax, ay;
        {
            int[] a = avatarPos(r);
            ax = a[0];
            ay = a[1];
        }
        int px = plateX(r, ax);
        boolean isTurn = state == PLAY && turn == s;

        if (isTurn) { // blinking glow behind the avatar of the player on turn
            // Glow size alternates between 58 and 54 every 8 ticks.
            int gs = GameCanvas.gameTick % 16 < 8 ? 58 : 54;
            MgUI.scaledC(g, "glow", ax + AV / 2, ay + AV / 2, gs, gs);
        }
        MgUI.nine(g, isTurn ? "seat_on" : "seat", px, ay + 2, PLW, PLH, 10);
        // Avatar by seat.
        MgUI.draw(g, "avatar" + (s & 3), ax, ay);
        MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, names[s], PLW - 12), px + 7, ay + 6, 0);
        String sub;
        // Subtitle priority: my coin, then bot play for a departed player, then card count or
        // ready text; the passed text appears only in Tien Len during play.
        if (s == mySeat) sub = MiniGame.shortMoney(myCoin) + " xu";
        else if (lefts[s]) sub = "M\u00e1y \u0111\u00e1nh h\u1ed9";
        else if (phom() || (passedMask & (1 << s)) == 0 || state != PLAY) sub = state == PLAY ? counts[s] + " l\u00e1" : "S\u1eb5n s\u00e0ng";
        else sub = "B\u1ecf l\u01b0\u1ee3t";
        MgUI.text(g, mFont.tahoma_7_yellow, sub, px + 7, ay + 18, 0);

        // Countdown bar
        if (isTurn) {
            // Remaining ms = turnLeft seconds minus time since the snapshot; 10 s with 3000 ms
            // elapsed leaves 7000, a bar of 74*7000/20000 = 25 px drawn yellow.
            long left = Math.max(0, turnLeft * 1000L - (now - turnAt));
            int bw = (int) ((PLW - 12) * left / 20_000L);
            g.setColor(0);
            g.fillRect(px + 6, ay + PLH - 3, PLW - 12, 3);
            g.setColor(left > 8000 ? 0x4cd964 : left > 4000 ? 0xffcc00 : 0xff3b30);
            // The full bar means 20 s; Math.min clips longer turns to the plate width.
            g.fillRect(px + 6, ay + PLH - 3, Math.min(PLW - 12, bw), 3);
        }

        // Phom piles just outside the plate so they do not overlap it.
        if (phom()) paintPhomPiles(g, s, r, ax, ay, px);
    }

    private static void paintPhomPiles(mGraphics g, int s, int r, int ax, int ay, int px) {
        int[] d = discards[s], e = eaten[s];
        int mw = 18, mh = 25, step = 11;
        int dx, dy;
        if (r == 0) { // mine: beside the plate (portrait) or above the hand (landscape)
            dx = portrait() ? px + PLW + 8 : handX0();
            dy = portrait() ? ay + 4 : handY() - mh - 16;
        } else if (r == 1) { // right seat: left of the plate
            // The right seat's pile ends 8 px left of its plate; Math.max keeps the position valid
            // when the pile is empty.
            dx = px - 8 - (Math.max(1, d.length) - 1) * step - mw;
            dy = ay + 4;
        } else { // other seats: right of the plate
            dx = px + PLW + 8;
            dy = ay + 4;
        }
        for (int i = 0; i < d.length; i++) {
            int cx = dx + i * step;
            // Only the discarding seat's copy of the last card glows, and only during play.
            boolean last = s == lastSeat && d[i] == lastCard && state == PLAY;
            if (last) MgUI.scaled(g, "card_glow", cx - 7, dy - 7, mw + 14, mh + 14);
            cardSmall(g, d[i], cx, dy, mw, mh);
        }
        // Eaten cards (gold frame) right below the plate, anchored to the plate edges.
        if (s != mySeat && e.length > 0) {
            // The right seat's row is anchored to the plate's right edge, the others to its left
            // edge.
            int ex = r == 1 ? px + PLW - (e.length - 1) * step - mw : px;
            int ey = ay + PLH + 6;
            for (int i = 0; i < e.length; i++) {
                cardSmall(g, e[i], ex + i * step, ey, mw, mh);
                frame(g, ex + i * step, ey, mw, mh, 0xe8b64c);
            }
        }
    }

    private static void paintTLCenter(mGraphics g) {
        if (cur.length == 0 || state != PLAY) return;
        int W = GameCanvas.w, H = GameCanvas.h, step = 18;
        // Pile cards overlap at an 18 px step and are centred horizontally.
        int total = step * (cur.length - 1) + CW;
        int cy = portrait() ? H / 2 - 44 : H / 2 - 22;
        int x = W / 2 - total / 2;
        for (int i = 0; i < cur.length; i++) card(g, cur[i], x + i * step, cy);
        // The owner label shows only while that seat is still occupied.
        if (curOwner >= 0 && present[curOwner]) {
            String n = fit(mFont.tahoma_7_white, names[curOwner], 140);
            int w = MgUI.textW(mFont.tahoma_7_white, n) + 16;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, cy + CH + 4, w, 15);
            MgUI.text(g, mFont.tahoma_7_white, n, W / 2, cy + CH + 6, 2);
        }
    }

    private static void paintPhomCenter(mGraphics g) {
        if (state != PLAY) return;
        int W = GameCanvas.w, H = GameCanvas.h;
        int cx = W / 2 - CW / 2, cy = portrait() ? H / 2 - 50 : H / 2 - CH / 2 - 8;
        if (deck > 0) { // face-down deck pile drawn as a small offset stack
            // Three backs offset by 2 px each make the deck look stacked.
            cardSmall(g, -1, cx + 3, cy + 3, CW, CH);
            cardSmall(g, -1, cx + 1, cy + 1, CW, CH);
            cardSmall(g, -1, cx - 1, cy - 1, CW, CH);
        }
        // Remaining-card count
        String dn = deck + " l\u00e1";
        int dw = MgUI.textW(mFont.tahoma_7b_white, dn) + 16;
        MgUI.pill(g, "pill_dark", W / 2 - dw / 2, cy + CH + 5, dw, 15);
        MgUI.text(g, mFont.tahoma_7b_white, dn, W / 2, cy + CH + 7, 2);
        String hint = null;
        // Hints appear only when the turn is mine, worded by phase and by whether eating is
        // allowed.
        if (turn == mySeat && phase == 0) hint = canEat ? "B\u1ea1n c\u00f3 th\u1ec3 \u0102N l\u00e1 v\u1eeba \u0111\u00e1nh" : "T\u1edbi l\u01b0\u1ee3t b\u1ea1n: b\u1ed1c b\u00e0i";
        else if (turn == mySeat && phase == 1) hint = "Ch\u1ecdn 1 l\u00e1 \u0111\u1ec3 \u0111\u00e1nh";
        if (hint != null) MgUI.text(g, mFont.tahoma_7b_yellow, hint, W / 2, cy - 15, 2);
    }

    private static void paintHand(mGraphics g) {
        if (mySeat < 0 || hand.length == 0) return;
        int[] disp = display();
        int[] xs = cardXs(disp.length);
        int hy = handY();
        // Glow behind selected cards first, then the cards are drawn on top.
        for (int i = 0; i < disp.length; i++) {
            int c = disp[i];
            if (sel[c]) MgUI.scaled(g, "card_glow", xs[i] - 8, hy - 10 - 8, CW + 16, CH + 16);
        }
        for (int i = 0; i < disp.length; i++) {
            int c = disp[i];
            int y = hy - (sel[c] ? 10 : 0);
            card(g, c, xs[i], y);
            if (phom()) {
                int gi = groupOfCard(c);
                if (gi >= 0) { // group color bar
                    g.setColor(GROUP_COLOR[gi % GROUP_COLOR.length]);
                    // The group bar ends at the next card's x, up to 22 px, so bars under
                    // overlapping cards stay separate.
                    int w = i + 1 < disp.length ? Math.min(22, xs[i + 1] - xs[i]) : 22;
                    g.fillRect(xs[i] + 2, y + CH - 4, w, 3);
                }
                if (isEaten(c)) { // double gold frame marks eaten cards
                    frame(g, xs[i], y, CW, CH, 0xffc93c);
                    frame(g, xs[i] + 1, y + 1, CW - 2, CH - 2, 0xffc93c);
                }
            }
            // The required-card frame shows only in Tien Len during play on my turn.
            if (!phom() && c == required && state == PLAY && turn == mySeat)
                frame(g, xs[i], y, CW, CH, 0xff6a00); // card that must be played
        }
    }

    private static void paintResult(mGraphics g) {
        int W = GameCanvas.w, H = GameCanvas.h;
        int rw = Math.min(W - 16, 380), rowH = 44;
        // Height is 36 + 44 per row + 22; 4 rows give 234.
        int rh = 36 + rn * rowH + 22;
        int x = (W - rw) / 2, y = (H - rh) / 2 + 6;
        MiniGame.dim(g, 0.45f);
        MgUI.nine(g, "panel_green", x, y, rw, rh, 16);
        banner(g, "t_ketqua", x + rw / 2, y);
        for (int i = 0, ry = y + 26; i < rn; i++, ry += rowH) {
            boolean me = rSeat[i] == mySeat;
            MgUI.nine(g, me ? "seat_on" : "row", x + 10, ry, rw - 20, rowH - 4, 9);
            MgUI.scaled(g, "avatar" + (rSeat[i] & 3), x + 15, ry + 4, 22, 22);
            MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, rName[i], 96), x + 42, ry + 4, 0);
            // Net result coloured by sign: green win, red loss, white even.
            long net = rNet[i];
            String ns = (net > 0 ? "+" : "") + MiniGame.shortMoney(net);
            MgUI.text(g, net > 0 ? mFont.tahoma_7b_green : net < 0 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white, ns, x + rw - 18, ry + 4,
                    1);
            MgUI.text(g, mFont.tahoma_7_yellow, fit(mFont.tahoma_7_yellow, rDetail[i], rw - 210), x + 144, ry + 4, 0);
            // Cards with colored underline and a gap between groups.
            int lastG = -2;
            // Cards step 10 px and stop before the right edge; a change of group adds a 5 px gap,
            // with lastG starting at -2.
            for (int k = 0, cx = x + 42; k < rCards[i].length && cx < x + rw - 24; k++, cx += 10) {
                int gr = rGroups[i][k];
                if (k > 0 && gr != lastG) cx += 5;
                lastG = gr;
                cardSmall(g, rCards[i][k], cx, ry + 16, 15, 21);
                if (gr >= 0) {
                    g.setColor(GROUP_COLOR[gr % GROUP_COLOR.length]);
                    g.fillRect(cx, ry + 37, 10, 2);
                }
            }
        }
        MgUI.text(g, mFont.tahoma_7_white, "Ch\u1ea1m \u0111\u1ec3 xem b\u00e0n  \u00b7  v\u00e1n m\u1edbi t\u1ef1 b\u1eaft \u0111\u1ea7u", x + rw / 2, y + rh - 18, 2);
    }
}
