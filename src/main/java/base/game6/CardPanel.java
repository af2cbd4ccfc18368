/*
 * Shows a lobby of bet tables and then a four-seat card table for one of two card games, chosen by
 * the game byte. Server messages arrive through onMessage, which fills the static lobby, table and
 * result state, and readTable decodes a full table snapshot in a fixed field order. update turns
 * pointer releases into button actions or card selections, and act sends commands through
 * MiniGame. paint redraws everything from the same shared static fields each frame, and buttons()
 * is rebuilt on demand so that drawing and hit-testing always use identical rectangles.
 */
package base.game6;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Renderer and driver for the card games (Tien Len, Phom).
 */
public final class CardPanel {

    /**
     * Cleared by close, by server message 4, and by update when no message has arrived for 15
     * seconds.
     */
    public static boolean visible;
    /**
     * Game id received in open; messages for any other game are ignored, and phom() switches rules
     * and layout on it.
     */
    private static byte game;
    private static boolean inTable, showGuide;
    /** true = group/rank order, false = value/suit order. */
    private static boolean groupSort = true;
    /** player dismissed the result overlay to look at the table */
    private static boolean resultHidden;
    /**
     * Card sheet, loaded lazily by cards() and kept for later frames.
     */
    private static Image img;

    // ---- lobby ----
    private static long coin;
    /**
     * Parallel per-table lobby arrays: bet per card, required deposit, and current player count,
     * all rebuilt together from message 1.
     */
    private static long[] bets = new long[0], deps = new long[0];
    /**
     * A join button is enabled only when coin is at least the matching deps entry.
     */
    private static int[] players = new int[0];
    /**
     * Shown word-wrapped when the guide toggle is on.
     */
    private static String guide = "";

    // ---- table ----
    private static int tableId, state;
    /**
     * Server state codes; state keeps the previous value until readTable has finished, so a change
     * into RESULT can be detected.
     */
    private static final int WAIT = 0, PLAY = 1, RESULT = 2;
    /**
     * mySeat stays -1 when the player has no seat, which disables the hand, card selection and
     * relative seat rotation.
     */
    private static int mySeat = -1, turn = -1, turnLeft;
    /**
     * turnAt records when turnLeft (seconds) was received, so the countdown bar can subtract the
     * time that has passed since.
     */
    private static long bet, turnAt, myCoin, lastMsg;
    /**
     * Indexed by absolute seat 0..3; entries for seats that are not present are not overwritten
     * and may hold old values.
     */
    private static final boolean[] present = new boolean[4], bots = new boolean[4], lefts = new boolean[4];
    private static final String[] names = new String[4];
    /**
     * Cards held per seat, shown under the name during play.
     */
    private static final int[] counts = new int[4];
    /**
     * event is the server's latest table message and toast a short notice; each has its own
     * timestamp for fading out.
     */
    private static String event = "", toast = "";
    private static long eventAt, toastAt;
    /**
     * Card codes in server order; rank index is c >> 2 and suit is c & 3, matching the column and
     * row of the card sheet.
     */
    private static int[] hand = new int[0];
    /**
     * Selection flags indexed by card code 0..51, so they survive re-sorting of the displayed
     * hand.
     */
    private static final boolean[] sel = new boolean[52];
    // tien len fields
    private static int curOwner = -1, passedMask, required = -1;
    /**
     * Cards currently on the table in the other game, drawn centered; curOwner names who played
     * them.
     */
    private static int[] cur = new int[0];
    // phom fields
    private static int deck, lastSeat = -1, lastCard = -1, phase = -1; // phase 0=draw 1=discard
    /**
     * Set by the server; enables the eat button only during the draw phase of my turn.
     */
    private static boolean canEat;
    /**
     * Discard and eaten piles per absolute seat, replaced on every table snapshot.
     */
    private static final int[][] discards = new int[4][0];
    private static final int[][] eaten = new int[4][0];
    /**
     * Group id per hand index, parallel to hand; -1 or a missing entry means the card belongs to
     * no group.
     */
    private static int[] groups = new int[0];
    // result
    private static int rn;
    /**
     * Result rows, rn entries long; rCards and rGroups are parallel per row, giving each revealed
     * card and its group.
     */
    private static int[] rSeat = new int[0];
    private static String[] rName = new String[0], rDetail = new String[0];
    private static long[] rNet = new long[0];
    private static int[][] rCards = new int[0][], rGroups = new int[0][];

    /**
     * Card cell size, avatar size, and seat plate size, in pixels.
     */
    private static final int CW = 26, CH = 36, AV = 34, PLW = 86, PLH = 30;
    /**
     * Command bytes sent to the server through MiniGame.create.
     */
    private static final byte
            C_LOBBY = 0, C_JOIN = 1, C_LEAVE = 2, C_PLAY = 3, C_PASS = 4,
            C_DRAW = 5, C_EAT = 6, C_CLOSE = 7;
    // button actions
    private static final int A_PLAY=1,A_PASS=2,A_DRAW=3,A_EAT=4,A_CLEAR=5,A_SORT=6,
            A_LEAVE=7,A_CLOSE=8,A_GUIDE=9,A_JOIN=20;

    /**
     * Every rule, layout or label difference between the two games branches on this check.
     */
    private static boolean phom(){ return game == MiniGame.GAME_PHOM; }
    private static String titleImg(){ return phom()? "t_phom":"t_tienlen"; }
    /**
     * Group ids index this palette modulo 4, so ids 0 and 4 share a colour.
     */
    private static final int[] GROUP_COLOR = {0x3C8DFF, 0xF39C12, 0xB05BE0, 0x1ABC9C};

    /**
     * Sends a command with no payload; send failures are only printed, and the panel state is left
     * unchanged.
     */
    private static void send(byte act){
        try { MiniGame.send(MiniGame.create(game, act)); }
        catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Resets to the lobby view and asks the server for the lobby list; lastMsg is refreshed so
     * that update's 15-second timeout starts from now.
     */
    public static void open(byte g){
        visible = true; game = g; inTable = false; showGuide = false;
        lastMsg = System.currentTimeMillis();
        send(C_LOBBY);
    }

    /**
     * Guarded so repeated calls send the close command only once while the panel is visible.
     */
    public static void close(){
        if(!visible) return;
        visible = false;
        send(C_CLOSE);
    }

    /**
     * Reads a byte count followed by that many byte values; a negative count yields an empty array
     * rather than an exception.
     */
    private static int[] readArr(java.io.DataInputStream d) throws Exception {
        int n = d.readByte();
        int[] a = new int[Math.max(0,n)];
        for(int i = 0; i < a.length; i++) a[i] = d.readByte();
        return a;
    }

    /**
     * Dispatches on act: 0 opens the panel for game g, 1 is the lobby list, 2 a table snapshot, 3
     * a toast, 4 hides the panel.
     */
    static void onMessage(byte g, byte act, java.io.DataInputStream d) throws Exception {
        long now = System.currentTimeMillis();
        // Handled before the game check, so this message can switch the panel to a different game.
        if(act == 0){ open(g); return; }
        if(g != game) return;
        // Any accepted message keeps the panel alive against the idle timeout in update.
        lastMsg = now;
        if(act == 1){
            coin = d.readLong();
            int n = d.readByte();
            // Arrays are replaced together so the three lobby lists always have the same length.
            bets = new long[n]; deps = new long[n]; players = new int[n];
            for(int i = 0; i < n; i++){
                bets[i] = d.readLong(); deps[i] = d.readLong(); players[i] = d.readShort();
            }
            guide = d.readUTF();
            inTable = false; visible = true;
        } else if(act == 2){
            // After this, paint draws the table instead of the lobby.
            readTable(d, now); inTable = true; visible = true;
        } else if(act == 3){
            toast = d.readUTF(); toastAt = now;
        } else if(act == 4){
            visible = false;
        }
    }

    /**
     * Reads must follow the server's exact field order; the game-specific block and the result
     * block are read only when phom() or RESULT applies, so a mismatch would shift every later
     * field.
     */
    private static void readTable(java.io.DataInputStream d, long now) throws Exception {
        tableId = d.readInt();
        bet = d.readLong();
        // Held locally and only stored into state at the end, so the old state can be compared
        // first.
        int st = d.readByte();
        mySeat = d.readByte();
        turn = d.readByte();
        // Timer seconds are stamped with the local receive time; paintSeat counts down from here.
        turnLeft = d.readShort(); turnAt = now;
        myCoin = d.readLong();
        for(int i = 0; i < 4; i++){
            present[i] = d.readBoolean();
            if(present[i]){
                names[i] = d.readUTF();
                bots[i] = d.readBoolean();
                lefts[i] = d.readBoolean();
                // Absent seats send nothing further, so their name, flags and count are not read.
                counts[i] = d.readByte();
            }
        }
        String ev = d.readUTF();
        // The timestamp is reset only when the text changes, so repeated snapshots do not keep an
        // old event on screen past 6 seconds.
        if(!ev.equals(event)){ event = ev; eventAt = now; }
        int[] h = readArr(d);
        // Clears selection for any card that has left the hand, so a played or discarded card
        // cannot stay selected when it returns in a later deal; card codes must be 0..51 to index
        // these arrays.
        boolean[] keep = new boolean[52];
        for(int c : h) keep[c] = true;
        for(int c = 0; c < 52; c++) if(!keep[c]) sel[c] = false;
        hand = h;
        // Phom snapshots carry deck size, last discard, eat permission, phase and every seat's
        // piles; the other game sends the current play, passes and a required card instead.
        if(phom()){
            deck = d.readByte();
            lastSeat = d.readByte();
            lastCard = d.readByte();
            canEat = d.readBoolean();
            phase = d.readByte();
            for(int i = 0; i < 4; i++){
                discards[i] = readArr(d);
                eaten[i] = readArr(d);
            }
            groups = readArr(d);
        } else {
            curOwner = d.readByte();
            cur = readArr(d);
            // Bit s set means seat s has passed in the current round.
            passedMask = d.readByte();
            // Card code the player must include when leading, or -1; paintHand outlines it.
            required = d.readByte();
        }
        // Result rows are parsed only in RESULT state; in other states the previous result arrays
        // are left in place.
        if(st == RESULT){
            // A fresh result is shown again only when arriving from another state; later RESULT
            // snapshots keep the player's choice to hide it.
            if(state != RESULT) resultHidden = false;
            rn = d.readByte();
            rSeat = new int[rn]; rName = new String[rn]; rDetail = new String[rn];
            rNet = new long[rn]; rCards = new int[rn][]; rGroups = new int[rn][];
            for(int i = 0; i < rn; i++){
                rSeat[i] = d.readByte();
                rName[i] = d.readUTF();
                rNet[i] = d.readLong();
                rDetail[i] = d.readUTF();
                int n = d.readByte();
                rCards[i] = new int[n]; rGroups[i] = new int[n];
                for(int k = 0; k < n; k++){ rCards[i][k] = d.readByte(); rGroups[i][k] = d.readByte(); }
            }
        }
        // Assigned last so the comparison above sees the previous state.
        state = st;
    }

    // ---------------- card logic (for sorting/display) -------------------------
    private static int phomValue(int c){ int r = c >> 2; return r <= 10 ? r + 3 : r == 11 ? 1 : 2; }
    /**
     * True when the card is in my own eaten pile; always false without a seat.
     */
    private static boolean isEaten(int c){
        if(mySeat < 0) return false;
        for(int e : eaten[mySeat]) if(e == c) return true;
        return false;
    }
    /**
     * Finds the card's position in hand and returns the group id at that index, or -1 when the
     * card is ungrouped or absent.
     */
    private static int groupOfCard(int c){
        for(int k = 0; k < hand.length; k++) if(hand[k] == c)
            return k < groups.length ? groups[k] : -1;
        return -1;
    }

    /** sorted copy of the hand (display only) */
    private static int[] display(){
        // Sorts a copy with a simple pairwise swap loop, so hand keeps the server order that
        // A_PLAY sends.
        int n = hand.length;
        int[] out = new int[n];
        System.arraycopy(hand, 0, out, 0, n);
        for(int i = 0; i < n; i++)
            for(int j = i + 1; j < n; j++)
                if(key(out[j]) < key(out[i])){ int t = out[i]; out[i] = out[j]; out[j] = t; }
        return out;
    }
    /**
     * Smaller keys are shown further left; for example, with suit ordering in the other game card
     * 5 (suit 1) gets 105 and card 8 (suit 0) gets 8, so card 8 comes first.
     */
    private static int key(int c){
        // Group mode uses the raw code, so ordering is by rank then suit; otherwise suit times 100
        // dominates.
        if(!phom()) return groupSort ? c : (c & 3) * 100 + c;
        // phomValue maps rank index 0..10 to 3..13, 11 to 1 and 12 to 2; for example, card 44 has
        // rank 11 and value 1, and so sorts before card 0, which has value 3.
        int g = groupOfCard(c);
        int base = phomValue(c) * 4 + (c & 3);
        // Grouped cards sort by group (g*100) and ungrouped ones go after all groups at 1000+;
        // value order ignores groups.
        return groupSort ? (g < 0 ? 1000 : g * 100) + base : base;
    }

    // ---------------- layout helpers -------------------------------------------
    /** seat -> position relative to me (0 = me) */
    private static int rel(int seat){ return mySeat < 0 ? seat : (seat - mySeat + 4) % 4; }
    /**
     * Most layout helpers choose between two fixed layouts on this single test.
     */
    private static boolean portrait(){ return GameCanvas.h > GameCanvas.w; }

    /** avatar top-left per relative seat */
    private static int[] avatarPos(int r){
        // Relative seat r: 0 is me, 1 is the right side, 2 the top, 3 the left.
        int W = GameCanvas.w, H = GameCanvas.h;
        // In portrait, H - CH - 18 - 22 - AV - 6 equals H - 116, so for H = 480 the avatar sits at
        // y = 364, above the button row at y = 404.
        if(r == 0){ // me, bottom-left, above my hand
            return portrait()
                    ? new int[]{12, H - CH - 18 - 22 - AV - 6}
                    : new int[]{12, H - AV - 8};
        }
        // opposite: top-center
        if(r == 2) return new int[]{W / 2 - 61, 26};
        // Rotated seats are placed so that, for example, with mySeat 2, seat 1 gets rel (1 - 2 +
        // 4) % 4 = 3 and appears on the left.
        int y = portrait() ? H / 2 - 140 : H / 2 - 62;
        return r == 1 ? new int[]{W - 12 - AV, y} : new int[]{12, y}; // left/right
    }
    /**
     * The right-hand seat has its plate to the left of the avatar so it stays on screen; all
     * others have it to the right.
     */
    private static int plateX(int r, int ax){ return r == 1 ? ax - PLW - 2 : ax + AV + 2; }

    // ---------------- my hand layout --------------------------------------------
    private static int handY(){ return GameCanvas.h - CH - 8; }
    /**
     * In landscape, the hand leaves room for my avatar on the left and the button column on the
     * right.
     */
    private static int handX0(){ return portrait() ? 8 : 144; }
    private static int handX1(){
        return portrait() ? GameCanvas.w - 8 : GameCanvas.w - 64 - 16;
    }
    /**
     * Cards overlap at up to 24 px steps, shrinking to fit, and the run is centered; for example,
     * portrait W = 320 with 13 cards gives step min(24, 278 / 12) = 23, total 302, and start 9.
     */
    private static int[] cardXs(int n){
        int x0 = handX0(), x1 = handX1();
        // A single card has step 0; an empty hand returns an empty array.
        int step = n > 1 ? Math.min(24, (x1 - x0 - CW) / (n - 1)) : 0;
        int total = step * Math.max(0, n - 1) + CW;
        int start = x0 + (x1 - x0 - total) / 2;
        int[] xs = new int[n];
        for(int i = 0; i < n; i++) xs[i] = start + i * step;
        return xs;
    }

    // ---------------- buttons ------------------------------------------------------
    private static final class Btn {
        /**
         * Immutable button description shared by paintButtons and update, so what is drawn is
         * exactly what is hit-tested.
         */
        final String label, skin; final int x, y, w, h, act; final boolean on;
        Btn(String l,int x,int y,int w,int h,int a,boolean on,String sk){label=l;this.x=x;this.y=y;this.w=w;this.h=h;act=a;this.on=on;skin=sk;}
    }
    /**
     * Time of the first leave press; a second press within 3 seconds confirms and sends the leave
     * command.
     */
    private static long leaveAsk;

    /**
     * Counts only selected cards that are still in hand.
     */
    private static int selectedCount(){
        int n = 0; for(int c : hand) if(sel[c]) n++; return n;
    }

    /**
     * Lobby panel of at most 310 px wide, tall enough for a header, one 36 px row per table and a
     * footer, capped to the screen; for example, 3 tables give 58 + 108 + 36 = 202.
     */
    private static int[] lobbyRect(){
        int w = Math.min(GameCanvas.w - 16, 310), h = Math.min(GameCanvas.h - 24, 58 + bets.length * 36 + 36);
        return new int[]{(GameCanvas.w - w) / 2, (GameCanvas.h - h) / 2 + 8, w, h};
    }

    /**
     * Built fresh on each call from current state, so enabled flags and labels always reflect the
     * latest snapshot and selection.
     */
    private static Vector buttons(){
        Vector v = new Vector();
        int W = GameCanvas.w, H = GameCanvas.h;
        // Lobby buttons: one join per table (action A_JOIN + index), plus guide and close; the
        // guide view shows only a back button.
        if(!inTable){
            int[] p = lobbyRect();
            if(showGuide){
                v.addElement(new Btn("Quay lại", p[0]+p[2]/2-36, p[1]+p[3]-32, 72, 22, A_GUIDE, true, "btn_blue"));
                return v;
            }
            for(int i = 0; i < bets.length; i++)
                v.addElement(new Btn("Vào", p[0]+p[2]-76, p[1]+52+i*36, 60, 22,
                        A_JOIN+i, coin >= deps[i], "btn_green"));
            v.addElement(new Btn("Hướng dẫn", p[0]+14, p[1]+p[3]-32, 80, 22, A_GUIDE, true, "btn_blue"));
            v.addElement(new Btn("Đóng", p[0]+p[2]-76, p[1]+p[3]-32, 60, 22, A_CLOSE, true, "btn_red"));
            return v;
        }
        // Same 3-second window that act uses for leave confirmation, so the label changes while a
        // second press would confirm.
        boolean ask = System.currentTimeMillis() - leaveAsk < 3000;
        v.addElement(new Btn(ask ? "Chắc chắn?" : "Rời bàn", W - 76, 3, 70, 20, A_LEAVE, true, "btn_red"));

        // My turn requires play state, a seat, and the turn pointing at that seat.
        boolean myTurn = state == PLAY && turn == mySeat && mySeat >= 0;
        String[] labels; int[] acts; boolean[] on; String[] skins;
        if(phom()){
            boolean draw = myTurn && phase == 0, disc = myTurn && phase == 1;
            labels = new String[]{"Đánh", "Ăn", "Bốc", groupSort ? "Xếp phỏm" : "Xếp số"};
            acts   = new int[]{A_PLAY, A_EAT, A_DRAW, A_SORT};
            // Discard needs exactly one selected card in phase 1; eat and draw are allowed only in
            // phase 0; sort is always enabled.
            on     = new boolean[]{disc && selectedCount() == 1, draw && canEat, draw, true};
            skins  = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
        } else {
            labels = new String[]{"Đánh", "Bỏ lượt", "Bỏ chọn", groupSort ? "Xếp số" : "Xếp chất"};
            acts   = new int[]{A_PLAY, A_PASS, A_CLEAR, A_SORT};
            // Passing is enabled only when there are cards on the table to respond to.
            on     = new boolean[]{myTurn && selectedCount() > 0, myTurn && cur.length > 0,
                    selectedCount() > 0, true};
            skins  = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
        }
        for(int i = 0; i < labels.length; i++){
            int x, y;
            // Portrait lays four 64 px buttons right to left in one row (for W = 320, x runs 248,
            // 180, 112, 44); landscape stacks them upward in a right-hand column 27 px apart.
            if(portrait()){
                // right-to-left above the hand
                x = W - 8 - (i + 1) * 68 + 4; y = H - CH - 18 - 22;
            } else {
                x = W - 64 - 8; y = H - 8 - (i + 1) * 27 + 5;
            }
            v.addElement(new Btn(labels[i], x, y, 64, 22, acts[i], on[i], skins[i]));
        }
        return v;
    }

    // ---------------- input + click logic ------------------------------------------
    public static void update(){
        // Consumes at most one pointer release per frame and does nothing while a dialog or menu
        // is open.
        if(!visible) return;
        long now = System.currentTimeMillis();
        // A silent server for over 15 seconds hides the panel without sending close.
        if(now - lastMsg > 15000){ visible = false; return; }
        if(GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
        if(!GameCanvas.isPointerJustRelease) return;
        boolean click = GameCanvas.isPointerClick;
        int px = GameCanvas.px, py = GameCanvas.py;
        // The release flag is cleared before the click check, so a release that is not a click is
        // still consumed.
        GameCanvas.isPointerJustRelease = false;
        if(!click) return;

        // first tap dismisses the result overlay
        if(inTable && state == RESULT && !resultHidden){
            resultHidden = true; return;
        }

        Vector bs = buttons();
        for(int i = 0; i < bs.size(); i++){
            Btn b = (Btn) bs.elementAt(i);
            // A tap on a disabled button is still consumed, so it cannot select a card underneath.
            if(px >= b.x && px <= b.x + b.w && py >= b.y && py <= b.y + b.h){
                if(b.on) act(b.act);
                return;
            }
        }
        if(inTable && mySeat >= 0){
            int[] disp = display();
            int[] xs = cardXs(disp.length);
            // Checked from the last card back because later cards overlap earlier ones; a raised
            // selected card's hit box extends 10 px higher.
            for(int i = disp.length - 1; i >= 0; i--){ // last drawn = on top
                int c = disp[i], y = handY() - (sel[c] ? 10 : 0);
                if(px >= xs[i] && px <= xs[i] + CW && py >= y && py <= y + CH + 10){
                    // Phom allows a single selected card: any tap clears others and toggles this
                    // one; the other game toggles cards freely for multi-card plays.
                    if(phom()){
                        boolean was = sel[c];
                        for(int k = 0; k < 52; k++) sel[k] = false;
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
     * Maps a button action to a local toggle or a server command; exceptions from building or
     * sending are printed and swallowed.
     */
    private static void act(int action){
        long now = System.currentTimeMillis();
        try {
            // Join actions encode the table index as action - A_JOIN and send it as a byte.
            if(action >= A_JOIN){
                Message m = MiniGame.create(game, C_JOIN);
                m.writer().writeByte(action - A_JOIN);
                MiniGame.send(m); return;
            }
            if(action == A_GUIDE){ showGuide = !showGuide; return; }
            if(action == A_CLOSE){ close(); return; }
            if(action == A_LEAVE){
                // During a game the first press only warns and starts the 3-second window; outside
                // a game, or on a second press in time, the leave command is sent and the window
                // reset.
                if(state == PLAY && now - leaveAsk > 3000){
                    leaveAsk = now;
                    toast = "Đang trong ván: rời bàn thì máy đánh hộ, vẫn tính tiền";
                    toastAt = now; return;
                }
                leaveAsk = 0; send(C_LEAVE); return;
            }
            if(action == A_SORT){ groupSort = !groupSort; return; }
            if(action == A_CLEAR){ for(int k = 0; k < 52; k++) sel[k] = false; return; }
            if(action == A_PASS){ send(C_PASS); return; }
            if(action == A_DRAW){ send(C_DRAW); return; }
            if(action == A_EAT){ send(C_EAT); return; }
            // Sends the count followed by each selected card in hand order, then clears the
            // selection locally without waiting for the server's reply.
            if(action == A_PLAY){
                Message m = MiniGame.create(game, C_PLAY);
                m.writer().writeByte(selectedCount());
                for(int c : hand) if(sel[c]) m.writer().writeByte(c);
                MiniGame.send(m);
                for(int k = 0; k < 52; k++) sel[k] = false;
            }
        } catch(Exception e){ e.printStackTrace(); }
    }

    // ---------------- drawing helpers ------------------------------------------------
    private static Image cards(){
        // A failed load leaves img null; it is retried on the next call and drawing is skipped
        // meanwhile.
        if(img == null) img = GameCanvas.loadImage("/mg/cards.png");
        return img;
    }
    /**
     * Takes the cell at column rank index (c >> 2) and row suit (c & 3) of the sheet.
     */
    private static void card(mGraphics g, int c, int x, int y){
        if(cards() == null) return;
        g.drawRegion(img, (c >> 2) * CW, (c & 3) * CH, CW, CH, 0, x, y, 0);
    }
    /** scaled card art (table deck piles, glow). c<0 = face-down back */
    private static void cardSmall(mGraphics g, int c, int x, int y, int w, int h){
        // A negative code takes the back image from column 0 of row 4, below the four suit rows.
        if(cards() == null) return;
        int sx = c < 0 ? 0 : (c >> 2) * CW;
        int sy = c < 0 ? 4 * CH : (c & 3) * CH;
        g.drawRegionScaled(img, sx, sy, CW, CH, 0, x, y, 0, w, h);
    }
    /**
     * Draws a 1 px outline as four thin rectangles.
     */
    private static void frame(mGraphics g, int x, int y, int w, int h, int color){
        g.setColor(color);
        g.fillRect(x, y, w, 1); g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y, 1, h); g.fillRect(x + w - 1, y, 1, h);
    }
    /**
     * Trims characters until the text plus ".." fits, keeping at least one character; null becomes
     * an empty string.
     */
    private static String fit(mFont f, String s, int maxW){
        if(s == null) return "";
        if(f.getWidth(s) <= maxW) return s;
        while(s.length() > 1 && f.getWidth(s + "..") > maxW) s = s.substring(0, s.length()-1);
        return s + "..";
    }
    /** draw a title sprite at a height (width from its native ratio) */
    private static void titleAt(mGraphics g, String n, int x, int y, int h){
        // Skipped when the sprite height is unknown (0), avoiding division by zero.
        int iw = MgUI.w(n), ih = MgUI.h(n);
        if(ih > 0) MgUI.scaled(g, n, x, y, iw * h / ih, h);
    }

    // ---------------- paint ----------------------------------------------------------
    public static void paint(mGraphics g){
        // Resets any translation and clip left by other painters so all coordinates here are
        // absolute screen pixels.
        if(!visible) return;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        if(!inTable) paintLobby(g); else paintTable(g);
    }

    /**
     * Uses the same buttons() list that update hit-tests.
     */
    private static void paintButtons(mGraphics g){
        Vector bs = buttons();
        for(int i = 0; i < bs.size(); i++){
            Btn b = (Btn) bs.elementAt(i);
            MgUI.button(g, b.skin, b.label, b.x, b.y, b.w, b.h, b.on);
        }
    }

    private static void banner(mGraphics g, String title, int cx, int y){
        MgUI.drawC(g, "banner", cx, y + 1);   // ribbon behind
        MgUI.drawC(g, title, cx, y);          // title on top
    }

    /**
     * Row layout (46 px offset, 36 px pitch) lines up with the join buttons from buttons(), which
     * sit at 52 + i * 36.
     */
    private static void paintLobby(mGraphics g){
        MiniGame.dim(g, 0.5f);
        int[] p = lobbyRect();
        int x = p[0], y = p[1], w = p[2], h = p[3];

        MgUI.nine(g, "panel_green", x, y, w, h, 16);
        banner(g, titleImg(), x + w / 2, y);
        String cs = MiniGame.money(coin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", x + w - 14 - cw, y + 22, cw, 16);
        MgUI.draw(g, "coin", x + w - 14 - cw + 4, y + 24);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, x + w - 20, y + 24, 1);

        if(showGuide){
            // Guide lines stop before the footer so they do not draw over the back button.
            Vector lines = wrap(mFont.tahoma_7_white, guide, w - 32);
            for(int i = 0, ly = y + 44; i < lines.size() && ly < y + h - 40; i++, ly += 12)
                MgUI.text(g, mFont.tahoma_7_white, (String) lines.elementAt(i), x + 16, ly, 0);
        } else {
            MgUI.text(g, mFont.tahoma_7b_white, "Chọn bàn", x + 16, y + 24, 0);
            for(int i = 0; i < bets.length; i++){
                int ry = y + 46 + i * 36;
                MgUI.nine(g, "row", x + 10, ry, w - 20, 32, 9);
                // Chip sprites index up to 3; later tables reuse the last chip.
                MgUI.scaled(g, "chip" + Math.min(3, i), x + 18, ry + 6, 20, 20);
                MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(bets[i]) + " / lá", x + 44, ry + 5, 0);
                MgUI.text(g, mFont.tahoma_7_white, "Cọc " + MiniGame.shortMoney(deps[i])
                        + "   ·   " + players[i] + " người đang chơi", x + 44, ry + 18, 0);
            }
        }
        paintButtons(g);
        paintToast(g, y + h + 4);
    }

    /**
     * Greedy word wrap on single spaces; a word wider than maxW still gets its own line without
     * being broken.
     */
    private static Vector wrap(mFont f, String text, int maxW){
        Vector out = new Vector();
        String[] words = text.split(" ");
        String line = "";
        for(int i = 0; i < words.length; i++){
            String t = line.length() == 0 ? words[i] : line + " " + words[i];
            if(f.getWidth(t) > maxW && line.length() > 0){ out.addElement(line); line = words[i]; }
            else line = t;
        }
        if(line.length() > 0) out.addElement(line);
        return out;
    }

    /**
     * Draws background, header, seats, center area, messages, hand, buttons and toast in that
     * order, with the result overlay last so it covers everything.
     */
    private static void paintTable(mGraphics g){
        int W = GameCanvas.w, H = GameCanvas.h;
        long now = System.currentTimeMillis();
        g.setColor(0x06120C); g.fillRect(0, 0, W, H); // fallback behind the felt
        MgUI.scaled(g, portrait() ? "tbl_p" : "tbl_l", 0, 0, W, H);

        titleAt(g, titleImg(), 6, 1, 20);
        String info = "Bàn " + tableId + "  ·  " + MiniGame.shortMoney(bet) + "/lá";
        // Same scaled title width as titleAt, with a guard against a zero height, so the info pill
        // starts right after the title.
        int tw = MgUI.w(titleImg()) * 20 / Math.max(1, MgUI.h(titleImg()));
        int iw = MgUI.textW(mFont.tahoma_7b_white, info) + 16;
        MgUI.pill(g, "pill_dark", 10 + tw, 4, iw, 16);
        MgUI.text(g, mFont.tahoma_7b_white, info, 18 + tw, 6, 0);

        String cs = MiniGame.money(myCoin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        // Portrait skips the header coin pill; my coin still appears on my own seat plate.
        if(!portrait()){
            MgUI.pill(g, "pill_dark", W - 82 - cw, 5, cw, 16);
            MgUI.draw(g, "coin", W - 82 - cw + 4, 7);
            MgUI.text(g, mFont.tahoma_7b_yellow, cs, W - 88, 7, 1);
        }

        for(int s = 0; s < 4; s++) if(present[s]) paintSeat(g, s, now);

        if(phom()) paintPhomCenter(g); else paintTLCenter(g);

        if(state == WAIT){
            String t = "Đang chờ người chơi, ván mới sắp bắt đầu...";
            int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, H / 2 - 10, w, 18);
            MgUI.text(g, mFont.tahoma_7b_white, t, W / 2, H / 2 - 7, 2);
        }
        // Events stay visible for 6 seconds from when their text last changed.
        if(event.length() > 0 && now - eventAt < 6000){
            int ey = portrait() ? H / 2 + 34 : 66;
            String e = fit(mFont.tahoma_7b_white, event, portrait() ? W - 40 : W - 240 - 40);
            int ew = MgUI.textW(mFont.tahoma_7b_white, e) + 20;
            MgUI.pill(g, "pill_dark", W / 2 - ew / 2, ey - 3, ew, 17);
            MgUI.text(g, mFont.tahoma_7b_white, e, W / 2, ey, 2);
        }

        paintHand(g);
        paintButtons(g);
        // Toast is placed just above the raised hand.
        paintToast(g, handY() - 36);

        if(state == RESULT && !resultHidden) paintResult(g);
    }

    /**
     * A toast shows for 2.5 seconds and is trimmed to the screen width.
     */
    private static void paintToast(mGraphics g, int y){
        if(toast.length() == 0 || System.currentTimeMillis() - toastAt > 2500) return;
        String t = fit(mFont.tahoma_7b_white, toast, GameCanvas.w - 30);
        int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
        MgUI.nine(g, "btn_red", GameCanvas.w / 2 - w / 2, y, w, 20, 9);
        MgUI.text(g, mFont.tahoma_7b_white, t, GameCanvas.w / 2, y + 3, 2);
    }

    /**
     * Draws one seat at its position relative to me, with a pulsing glow and countdown bar on the
     * active seat.
     */
    private static void paintSeat(mGraphics g, int s, long now){
        int r = rel(s);
        int[] a = avatarPos(r);
        int ax = a[0], ay = a[1], px = plateX(r, ax);
        // This local shadows the turn field, which is read through the class name instead.
        boolean turn = state == PLAY && CardPanel.turn == s;

        if(turn){
            // Alternates the glow size every 8 ticks for a pulse.
            int gs = (GameCanvas.gameTick % 16 < 8 ? AV + 24 : AV + 20); // soft pulse
            MgUI.scaledC(g, "glow", ax + AV / 2, ay + AV / 2, gs, gs);
        }
        MgUI.nine(g, turn ? "seat_on" : "seat", px, ay + 2, PLW, PLH, 10);
        MgUI.draw(g, "avatar" + (s & 3), ax, ay);

        MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, names[s], PLW - 12), px + 7, ay + 6, 0);
        String sub;
        // Subtitle priority: my coin, then a left player's bot note, then a pass marker, then the
        // card count or a ready label.
        if(s == mySeat) sub = MiniGame.shortMoney(myCoin) + " xu";
        else if(lefts[s]) sub = "Máy đánh hộ";
        else if(!phom() && (passedMask & (1 << s)) != 0 && state == PLAY) sub = "Bỏ lượt";
        else sub = (state == PLAY ? counts[s] + " lá" : "Sẵn sàng");
        MgUI.text(g, mFont.tahoma_7_yellow, sub, px + 7, ay + 18, 0);

        if(turn){
            // Remaining time in ms, floored at 0; the bar width assumes a 20-second turn and is
            // capped to the plate, turning yellow under 8 s and red under 4 s.
            long left = Math.max(0, turnLeft * 1000L - (now - turnAt));
            int bw = (int) ((PLW - 12L) * left / 20000);
            g.setColor(0x000000); g.fillRect(px + 6, ay + PLH - 3, PLW - 12, 3);
            g.setColor(left > 8000 ? 0x4CD964 : left > 4000 ? 0xFFCC00 : 0xFF3B30);
            g.fillRect(px + 6, ay + PLH - 3, Math.min(PLW - 12, bw), 3);
        }

        if(phom()) paintPhomPiles(g, s, r, ax, ay, px);
    }

    /** discard pile beside this player + eaten cards below the plate */
    private static void paintPhomPiles(mGraphics g, int s, int r, int ax, int ay, int px){
        // Mini cards are 18x25 with 11 px overlap.
        int[] d = discards[s], e = eaten[s];
        int mw = 18, mh = 25, step = 11;

        int dx, dy;
        // My pile goes beside my plate in portrait, or above the left end of my hand in landscape.
        if(r == 0){ // me
            dx = portrait() ? px + PLW + 8 : handX0(); dy = portrait() ? ay + 4 : handY() - mh - 16;
        } else if(r == 1){
            // The right seat's pile grows leftward so its last card ends 8 px before the plate;
            // max(1, ...) keeps an empty pile from shifting.
            dx = px - 8 - (Math.max(1, d.length) - 1) * step - mw; dy = ay + 4;
        } else { // top and left
            dx = px + PLW + 8; dy = ay + 4;
        }

        for(int i = 0; i < d.length; i++){
            int cx = dx + i * step, cy = dy;
            // Highlights the card matching the last discard's seat and code, but only during play.
            boolean last = (s == lastSeat && d[i] == lastCard && state == PLAY);
            if(last) MgUI.scaled(g, "card_glow", cx - 7, cy - 7, mw + 14, mh + 14);
            cardSmall(g, d[i], cx, cy, mw, mh);
        }

        // other players' eaten cards, just below the plate
        if(s != mySeat && e.length > 0){
            // On the right seat the eaten row is right-aligned to the plate edge.
            int ex = r == 1 ? px + PLW - (e.length - 1) * step - mw : px;
            int ey = ay + PLH + 6;
            for(int i = 0; i < e.length; i++){
                cardSmall(g, e[i], ex + i * step, ey, mw, mh);
                frame(g, ex + i * step, ey, mw, mh, 0xE8B64C);
            }
        }
    }

    /**
     * Shows the cards currently on the table only during play.
     */
    private static void paintTLCenter(mGraphics g){
        if(cur.length == 0 || state != PLAY) return;
        int W = GameCanvas.w, H = GameCanvas.h;
        // Cards are spaced 18 px and centered.
        int step = 18, total = step * (cur.length - 1) + CW;
        int cy = portrait() ? H / 2 - CH - 8 : H / 2 - CH / 2 - 4;
        int x = W / 2 - total / 2;
        for(int i = 0; i < cur.length; i++) card(g, cur[i], x + i * step, cy);
        // Owner's name is shown only if that seat is still present.
        if(curOwner >= 0 && present[curOwner]){
            String n = fit(mFont.tahoma_7_white, names[curOwner], 140);
            int w = MgUI.textW(mFont.tahoma_7_white, n) + 16;
            MgUI.pill(g, "pill_dark", W / 2 - w / 2, cy + CH + 4, w, 15);
            MgUI.text(g, mFont.tahoma_7_white, n, W / 2, cy + CH + 6, 2);
        }
    }

    /**
     * Draws a three-card deck stack when cards remain, the remaining count, and a turn hint for
     * me.
     */
    private static void paintPhomCenter(mGraphics g){
        if(state != PLAY) return;
        int W = GameCanvas.w, H = GameCanvas.h;
        int cx = W / 2 - CW / 2, cy = portrait() ? H / 2 - CH - 14 : H / 2 - CH / 2 - 8;
        // deck pile — three card backs + count
        if(deck > 0){
            cardSmall(g, -1, cx + 3, cy + 3, CW, CH);
            cardSmall(g, -1, cx + 1, cy + 1, CW, CH);
            cardSmall(g, -1, cx - 1, cy - 1, CW, CH);
        }
        String dn = deck + " lá";
        int dw = MgUI.textW(mFont.tahoma_7b_white, dn) + 16;
        MgUI.pill(g, "pill_dark", W / 2 - dw / 2, cy + CH + 5, dw, 15);
        MgUI.text(g, mFont.tahoma_7b_white, dn, W / 2, cy + CH + 7, 2);

        String hint = null;
        // The hint follows the phase: draw or eat in phase 0, pick one card to discard in phase 1.
        if(turn == mySeat && phase == 0)
            hint = canEat ? "Bạn có thể ĂN lá vừa đánh" : "Tới lượt bạn: bốc bài";
        else if(turn == mySeat && phase == 1) hint = "Chọn 1 lá để đánh";
        if(hint != null)
            MgUI.text(g, mFont.tahoma_7b_yellow, hint, W / 2, cy - 15, 2);
    }

    private static void paintHand(mGraphics g){
        // Nothing is drawn without a seat or with an empty hand.
        if(mySeat < 0 || hand.length == 0) return;
        int[] disp = display();
        int[] xs = cardXs(disp.length);
        int hy = handY();
        // All glows are drawn in a first pass so a later card never hides under a neighbour's
        // glow.
        for(int i = 0; i < disp.length; i++){
            int c = disp[i];
            if(sel[c]) MgUI.scaled(g, "card_glow", xs[i] - 8, hy - 10 - 8, CW + 16, CH + 16);
        }
        for(int i = 0; i < disp.length; i++){
            int c = disp[i], y = hy - (sel[c] ? 10 : 0);
            card(g, c, xs[i], y);
            if(phom()){
                // group color bar under the card
                int gi = groupOfCard(c);
                if(gi >= 0){
                    g.setColor(GROUP_COLOR[gi % GROUP_COLOR.length]);
                    // The group bar is cut to the gap to the next card, so it stays visible under
                    // the overlap.
                    int w = i + 1 < disp.length ? Math.min(22, xs[i + 1] - xs[i]) : 22;
                    g.fillRect(xs[i] + 2, y + CH - 4, w, 3);
                }
                if(isEaten(c)){ // eaten card: double frame
                    frame(g, xs[i], y, CW, CH, 0xFFC93C);
                    frame(g, xs[i] + 1, y + 1, CW - 2, CH - 2, 0xFFC93C);
                }
            }
            // The other game's required card is outlined only on my turn during play.
            if(!phom() && c == required && state == PLAY && turn == mySeat)
                frame(g, xs[i], y, CW, CH, 0xFF6A00); // card that must be played
        }
    }

    /**
     * The panel height grows with rn at 44 px per row; each row shows avatar, name, signed net,
     * detail and all cards.
     */
    private static void paintResult(mGraphics g){
        int W = GameCanvas.w, H = GameCanvas.h;
        int rw = Math.min(W - 16, 380), rowH = 44;
        int rh = 36 + rn * rowH + 22, x = (W - rw) / 2, y = (H - rh) / 2 + 6;
        MiniGame.dim(g, 0.45f);
        MgUI.nine(g, "panel_green", x, y, rw, rh, 16);
        banner(g, "t_ketqua", x + rw / 2, y);

        for(int i = 0; i < rn; i++){
            int ry = y + 26 + i * rowH;
            boolean me = rSeat[i] == mySeat;
            MgUI.nine(g, me ? "seat_on" : "row", x + 10, ry, rw - 20, rowH - 4, 9);
            MgUI.scaled(g, "avatar" + (rSeat[i] & 3), x + 15, ry + 4, 22, 22);
            MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, rName[i], 96), x + 42, ry + 4, 0);
            long net = rNet[i];
            // Positive amounts get a plus sign; the colour marks win, loss, or zero.
            String ns = (net > 0 ? "+" : "") + MiniGame.shortMoney(net);
            MgUI.text(g, net > 0 ? mFont.tahoma_7b_green : net < 0 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white,
                    ns, x + rw - 18, ry + 4, 1);
            MgUI.text(g, mFont.tahoma_7_yellow, fit(mFont.tahoma_7_yellow, rDetail[i], rw - 210),
                    x + 144, ry + 4, 0);

            // reveal all cards with group colors
            int cx = x + 42;
            // Starts at -2 so it never equals a real group id, including -1 for ungrouped cards.
            int lastG = -2;
            // Cards stop once they would pass the panel's right edge; each takes 10 px, plus a 5
            // px gap whenever the group changes.
            for(int k = 0; k < rCards[i].length && cx < x + rw - 24; k++){
                int gr = rGroups[i][k];
                if(k > 0 && gr != lastG) cx += 5; // gap between groups
                lastG = gr;
                cardSmall(g, rCards[i][k], cx, ry + 16, 15, 21);
                if(gr >= 0){ g.setColor(GROUP_COLOR[gr % GROUP_COLOR.length]);
                    g.fillRect(cx, ry + 37, 10, 2); }
                cx += 10;
            }
        }
        // Hint line explaining that tapping hides the overlay, matching update's first-tap
        // handling.
        MgUI.text(g, mFont.tahoma_7_white, "Chạm để xem bàn  ·  ván mới tự bắt đầu", x + rw / 2, y + rh - 18, 2);
    }
}
