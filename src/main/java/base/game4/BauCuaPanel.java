/*
 * Shows a six-door dice betting panel that only mirrors state sent by the server. open sends a
 * join request and close sends a leave request. onMessage fills the round fields from state
 * messages (cmd 1) and result messages (cmd 2). update turns taps into chip choices, bet requests
 * or closing, and paint draws from the same fields. layout is rerun before every hit test and
 * every draw, so the touch areas match what is painted. After a result arrives the bowl shakes for
 * SHAKE_MS and covers the board until REVEAL_MS; then the dice, the net result and the matching
 * tiles appear.
 */
package base.game4;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;

// Client panel for the Bầu cua tôm cá mini game; the server keeps the round state.
public final class BauCuaPanel {

    /**
     * Gates both update and paint; it is cleared by close, by cmd 3 and by the 7-second silence
     * check.
     */
    public static boolean visible = false;

    private static final byte C_JOIN = 0, C_LEAVE = 1, C_BET = 2;
    private static final String[] NAMES = {"Nai", "Bầu", "Gà", "Cá", "Cua", "Tôm"};
    private static final int PW = 300, PH = 228;
    private static final int TILE_H = 54;
    private static final int GAP = 5;
    private static final long SHAKE_MS = 1500;
    private static final long REVEAL_MS = 3000;

    /**
     * phien is the round number shown in the header; seconds is the countdown as reported at
     * secondsAt.
     */
    private static int phien;
    private static int seconds;
    private static int chip;        // selected denomination index

    // server state
    private static boolean rolling;
    private static boolean hasState;
    private static long coin;
    private static long maxRound;
    private static long winGross;   // gross return of the revealed round
    private static long betTotal;
    private static long secondsAt;
    private static long lastState;  // to detect a dead session
    private static long resultAt;   // when the result arrived (drives the shake)
    private static long flashAt;    // stamp the instant a bet leaves
    private static long toast;
    private static int flashDoor = -1;  // door just bet, lit briefly
    private static String toastMsg = "";

    /**
     * Indexed by door and also by die face, since dice values are door indexes; every state
     * message overwrites it.
     */
    private static final short[] icons = {2890, 32750, 32751, 3564, 3568, 1607};
    private static final long[] totals = new long[6];
    private static final long[] mine = new long[6];
    private static long[] chips = {1000000, 5000000, 10000000, 50000000};
    /**
     * Each row holds the three door indexes of a past roll.
     */
    private static byte[][] hist = new byte[0][];
    /**
     * Null means no result is held; it is cleared whenever the server reports a round that is not
     * rolling.
     */
    private static byte[] dice;

    // layout, recomputed for the canvas size
    private static int W, H, X, Y, boardY, tileW, chipY, histY;

    /**
     * Example for a 320x480 canvas: W = min(308, 300) = 300, X = 10, Y = 132, boardY = 178, tileW
     * = (300 - 20 - 10) / 3 = 90, chipY = 178 + 108 + 5 + 6 = 297, histY = 336.
     */
    private static void layout() {
        W = Math.min(GameCanvas.w - 12, PW);
        H = PH;
        X = (GameCanvas.w - W) / 2;
        Y = (GameCanvas.h - H) / 2 + 6;
        boardY = Y + 46;
        tileW = (W - 20 - GAP * 2) / 3;
        chipY = boardY + TILE_H * 2 + GAP + 6;
        histY = Y + H - 24;
    }

    /**
     * Doors 0 to 2 form the top row and 3 to 5 the bottom row; door 4 sits at X + 10 + 95, boardY
     * + 59.
     */
    private static int tileX(int door) { return X + 10 + (door % 3) * (tileW + GAP); }
    private static int tileY(int door) { return boardY + (door / 3) * (TILE_H + GAP); }
    private static int chipCX(int i) { return X + 26 + i * 34; }

    // -- lifecycle --------------------------------------------------------------

    public static void open() {
        // Resetting hasState shows the loading text until the first state arrives, and the fresh
        // lastState gives the server 7 seconds to answer.
        visible = true;
        hasState = false;
        dice = null;
        rolling = false;
        lastState = System.currentTimeMillis();
        try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_JOIN)); } catch (Exception e) { e.printStackTrace(); }
    }

    public static void close() {
        // The guard makes the leave request go out only once per open.
        if (!visible) return;
        visible = false;
        try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_LEAVE)); } catch (Exception e) { e.printStackTrace(); }
    }

    // -- server input ------------------------------------------------------------

    static void onMessage(byte cmd, DataInputStream d) throws Exception {
        long now = System.currentTimeMillis();
        // The server can open the panel itself with cmd 0.
        if (cmd == 0) { open(); }
        else if (cmd == 1) {
            // The fields are read in the exact order the server writes them.
            phien = d.readInt();
            boolean r = d.readBoolean();
            seconds = d.readShort();
            secondsAt = now;
            coin = d.readLong();
            for (int i = 0; i < 6; i++) {
                icons[i] = d.readShort();
                totals[i] = d.readLong();
                mine[i] = d.readLong();
            }
            int n = d.readByte();
            chips = new long[n];
            for (int i = 0; i < n; i++) chips[i] = d.readLong();
            // Keeps the selected chip in range when the server sends fewer denominations.
            if (chip >= n) chip = 0;

            maxRound = d.readLong();
            int h = d.readByte();
            hist = new byte[h][3];
            for (int i = 0; i < h; i++) d.readFully(hist[i]);

            if (r) {
                // A state received during a roll shows its dice at once; never restart
                // the timer over a roll we are already watching.
                byte[] dd = new byte[3];
                d.readFully(dd);
                long wg = d.readLong(), bt = d.readLong();
                if (dice == null) {
                    dice = dd;
                    winGross = wg;
                    betTotal = bt;
                    // Moving resultAt back by REVEAL_MS makes revealed() true at once, so a client
                    // joining mid-roll skips the shake.
                    resultAt = now - REVEAL_MS;
                }
            } else {
                dice = null;
            }
            rolling = r;
            hasState = true;
            lastState = now;
        }
        else if (cmd == 2) {
            // round result: the dice, the gross return and the total bet
            dice = new byte[3];
            d.readFully(dice);
            winGross = d.readLong();
            betTotal = d.readLong();
            resultAt = now;
            rolling = true;
            lastState = now;
        }
        else if (cmd == 3) visible = false;
    }

    private static int secondsLeft() {
        // Example: seconds = 30 received 12.4 s ago gives 30 - 12 = 18; the value never goes below
        // 0.
        return Math.max(0, seconds - (int) ((System.currentTimeMillis() - secondsAt) / 1000));
    }

    private static long myTotal() {
        long s = 0;
        for (long v : mine) s += v;
        return s;
    }

    private static int countOf(int door) {
        if (dice == null) return 0;
        int c = 0;
        for (byte b : dice) if (b == door) c++;
        return c;
    }

    // The dice stay hidden until REVEAL_MS after the result arrived.
    private static boolean revealed() {
        return rolling && dice != null && System.currentTimeMillis() - resultAt >= REVEAL_MS;
    }

    private static void showToast(String s) { toastMsg = s; toast = System.currentTimeMillis(); }

    // -- input / paint -----------------------------------------------------------

    public static void update() {
        if (!visible) return;
        // close the panel when the server has gone silent
        if (System.currentTimeMillis() - lastState > 7000) { visible = false; return; }
        // Taps are ignored while a dialog or the menu is open.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
        if (!GameCanvas.isPointerJustRelease) return;

        boolean click = GameCanvas.isPointerClick;
        int px = GameCanvas.px, py = GameCanvas.py;
        // The release is consumed even when it was not a click, so a drag does nothing here.
        GameCanvas.isPointerJustRelease = false;
        if (!click) return;
        layout();

        // The close target extends a little past the x icon, including 4 px outside the panel's
        // right edge.
        if (px >= X + W - 30 && px <= X + W + 4 && py >= Y - 2 && py <= Y + 28) { close(); return; }

        if (py >= chipY - 4 && py <= chipY + 30) {
            // A chip is hit anywhere in the band within 16 px of its centre.
            for (int i = 0; i < chips.length; i++) if (Math.abs(px - chipCX(i)) <= 16) { chip = i; return; }
        }

        for (int door = 0; door < 6; door++) {
            if (px >= tileX(door) && px <= tileX(door) + tileW
                    && py >= tileY(door) && py <= tileY(door) + TILE_H) {
                bet(door);
                return;
            }
        }
    }

    private static void bet(int door) {
        // The checks run in order: state loaded, betting open, round cap, balance. Each failed
        // check shows a toast and sends nothing. Example: bets of 8M plus a 5M chip against a 10M
        // cap is refused.
        if (!hasState) return;
        if (rolling || secondsLeft() < 3) {  // the last 3s are the locked window
            showToast("Đã khoá cược, chờ phiên sau");
            return;
        }
        if (myTotal() + chips[chip] > maxRound) {
            showToast("Tối đa " + MiniGame.shortMoney(maxRound) + " mỗi phiên");
            return;
        }
        if (coin < chips[chip]) {
            showToast("Không đủ xu");
            return;
        }
        // Only the flash changes locally; mine and coin change when the next state arrives.
        flashDoor = door;
        flashAt = System.currentTimeMillis(); // visible at once
        try {
            Message m = MiniGame.create(MiniGame.GAME_BAUCUA, C_BET);
            m.writer().writeByte(door);
            m.writer().writeLong(chips[chip]);
            MiniGame.send(m);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void paint(mGraphics g) {
        if (!visible) return;
        layout();

        // Undo the current translation and draw in absolute coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // Cover the whole screen and dim the world behind the panel.
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        MiniGame.dim(g, 0.45f);
        MgUI.nine(g, "panel_red", X, Y, W, H, 16);
        MgUI.drawC(g, "banner", X + W / 2, Y + 1);
        MgUI.drawC(g, "t_baucua", X + W / 2, Y);
        MgUI.draw(g, "x", X + W - 26, Y + 6);

        // Until the first state arrives only the loading text is drawn.
        if (!hasState) {
            MgUI.text(g, mFont.tahoma_7b_white, "Đang tải...", X + W / 2, Y + H / 2, 2);
            return;
        }

        MgUI.text(g, mFont.tahoma_7_yellow, "Phiên #" + phien, X + 14, Y + 10, 0);
        paintStatus(g);

        for (int door = 0; door < 6; door++) paintTile(g, door);
        paintChips(g);
        paintHistory(g);

        // the bowl covers the board until the dice are revealed
        if (rolling && dice != null && !revealed()) paintBowl(g);
    }

    // Coin balance, then either a toast, the countdown, the shaking notice or the
    // revealed dice with the net result.
    private static void paintStatus(mGraphics g) {
        int y = Y + 26;
        long now = System.currentTimeMillis();

        String cs = MiniGame.money(coin);
        // The coin pill is the text width plus 26 px for the icon, right-aligned at X + W - 10.
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", X + W - 10 - cw, y, cw, 16);
        MgUI.draw(g, "coin", X + W - 10 - cw + 4, y + 2);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, X + W - 16, y + 2, 1);

        // A toast replaces the countdown or result for 1800 ms.
        if (now - toast < 1800) {
            int tw = MgUI.textW(mFont.tahoma_7b_white, toastMsg) + 16;
            MgUI.pill(g, "btn_red", X + 10, y, tw, 16);
            MgUI.text(g, mFont.tahoma_7b_white, toastMsg, X + 18, y + 2, 0);
            return;
        }

        MgUI.pill(g, "pill_dark", X + 10, y, 108, 16);

        if (!rolling) {
            int s = secondsLeft();
            MgUI.draw(g, "clock", X + 13, y + 2);
            // The text turns red at 5 s or less and switches to the lock text under 3 s, the same
            // limit bet() uses.
            MgUI.text(g, s <= 5 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white,
                    s >= 3 ? "Đặt cược  " + s + "s" : "Khoá cược", X + 30, y + 2, 0);
            // The bar is capped at 60 s: s = 30 gives 104 * 30 / 60 = 52 px. It is green above 20
            // s, yellow above 8 s and red below that.
            int bw = 104 * Math.min(60, s) / 60;
            g.setColor(s > 20 ? 0x4CD964 : (s > 8 ? 0xFFCC00 : 0xFF3B30));
            g.fillRect(X + 12, y + 13, bw, 2);
        } else if (!revealed()) {
            MgUI.text(g, mFont.tahoma_7b_white, "Đang lắc bát...", X + 18, y + 2, 0);
        } else {
            int x = X + 14;
            for (int i = 0; i < 3; i++) {
                MgUI.scaled(g, "die", x, y + 1, 14, 14);
                SmallImage.drawScaled(g, icons[dice[i]], x + 7, y + 8, 0, StaticObj.VCENTER_HCENTER, 11, 11);
                x += 16;
            }
            if (betTotal > 0) {
                // Example: a 5M bet with a 10M gross return shows +5M; a gross of 0 shows -5M.
                long net = winGross - betTotal;
                MgUI.text(g, net >= 0 ? mFont.tahoma_7b_green : mFont.tahoma_7b_red3,
                        (net >= 0 ? "+" : "") + MiniGame.shortMoney(net), x + 4, y + 2, 0);
            }
        }
    }

    private static void paintTile(mGraphics g, int door) {
        int x = tileX(door), y = tileY(door);
        long now = System.currentTimeMillis();

        // Tiles are highlighted only after the reveal.
        int cnt = revealed() ? countOf(door) : 0;
        // The glow blinks, showing on 7 of every 10 game ticks.
        if (cnt > 0 && GameCanvas.gameTick % 10 < 7) MgUI.scaled(g, "card_glow", x - 8, y - 8, tileW + 16, TILE_H + 16);

        // The tile lights for 200 ms after its bet is tapped.
        boolean flash = door == flashDoor && now - flashAt < 200;
        MgUI.nine(g, mine[door] > 0 || flash || cnt > 0 ? "tile_on" : "tile", x, y, tileW, TILE_H, 9);

        SmallImage.drawScaled(g, icons[door], x + 21, y + TILE_H / 2, 0, StaticObj.VCENTER_HCENTER, 32, 32);

        int tx = x + 41;
        mFont.tahoma_7b_black.drawString(g, NAMES[door], tx, y + 6, 0);
        mFont.tahoma_7_black.drawString(g, "Tổng " + MiniGame.shortMoney(totals[door]), tx, y + 19, 0);

        if (mine[door] > 0) {
            MgUI.scaled(g, "chip2", tx - 1, y + 34, 13, 13);
            mFont.tahoma_7b_red3.drawString(g, MiniGame.shortMoney(mine[door]), tx + 15, y + 35, 0);
        }

        if (cnt > 0) {
            MgUI.nine(g, "btn_green", x + tileW - 24, y + 3, 21, 15, 7);
            // The label is the match count plus one, so two matching dice show x3.
            MgUI.text(g, mFont.tahoma_7b_white, "x" + (cnt + 1), x + tileW - 13, y + 4, 2);
        }
    }

    private static void paintChips(mGraphics g) {
        int cy = chipY + 14;
        for (int i = 0; i < chips.length; i++) {
            int cx = chipCX(i);
            boolean sel = i == chip;
            int lift = sel ? 3 : 0;
            if (sel) MgUI.drawC(g, "glow", cx, cy - lift);
            // Only images chip0 to chip3 are used; indexes above 3 reuse chip3.
            MgUI.drawC(g, "chip" + Math.min(3, i), cx, cy - lift);
            String lb = MiniGame.shortMoney(chips[i]);
            // Labels longer than three characters use the non-bold font to fit.
            MgUI.text(g, lb.length() > 3 ? mFont.tahoma_7_white : mFont.tahoma_7b_white,
                    lb, cx, cy - lift - 6, 2);
        }

        int rx = X + W - 12;
        MgUI.text(g, mFont.tahoma_7_white, "Đã cược", rx, cy - 12, 1);
        MgUI.text(g, mFont.tahoma_7b_yellow,
                MiniGame.shortMoney(myTotal()) + " / " + MiniGame.shortMoney(maxRound), rx, cy + 1, 1);
    }

    private static void paintHistory(mGraphics g) {
        MgUI.pill(g, "pill_dark", X + 10, histY, W - 20, 16);
        MgUI.text(g, mFont.tahoma_7_white, "Gần đây", X + 18, histY + 2, 0);
        // Entries are 42 px apart starting at X + 62, and the loop stops once the next 36 px entry
        // would pass X + W - 14; with W = 300 five entries fit.
        int x = X + 62;
        for (int i = 0; i < hist.length && x + 36 <= X + W - 14; i++, x += 42)
            for (int k = 0; k < 3; k++) {
                MgUI.scaled(g, "die", x + k * 12, histY + 2, 12, 12);
                SmallImage.drawScaled(g, icons[hist[i][k]], x + k * 12 + 6, histY + 8, 0, StaticObj.VCENTER_HCENTER, 9, 9);
            }
    }

    // Shaking bowl for SHAKE_MS after the result arrived, then the three dice and
    // the net result of the round.
    private static void paintBowl(mGraphics g) {
        // paint calls this only before the reveal, so t runs from 0 to REVEAL_MS: the shake fills
        // the first SHAKE_MS and the dice show for the rest.
        long t = System.currentTimeMillis() - resultAt;
        int cx = X + W / 2;
        int cy = boardY + TILE_H + 4;

        g.graphics.setColor(0x000000, 0.35f);
        g.fillRect(X + 6, boardY - 4, W - 12, TILE_H * 2 + GAP + 8);

        // the plate under the bowl and the dice
        MgUI.scaledC(g, "plate", cx, cy + 10, 170, 64);

        if (t < SHAKE_MS) {
            // The jitter takes x offsets of -4, -2, 0 or 2 and y offsets of -2, 0 or 2.
            int sx = ((GameCanvas.gameTick % 4) - 2) * 2;
            int sy = ((GameCanvas.gameTick % 3) - 1) * 2;
            MgUI.drawC(g, "bowl", cx + sx, cy - 6 + sy);
            return;
        }

        int ds = 30, gap = 6;
        // Three 30 px dice with 6 px gaps make 102 px, so x0 = cx - 51.
        int x0 = cx - (ds * 3 + gap * 2) / 2;
        for (int i = 0; i < 3; i++) {
            int x = x0 + i * (ds + gap);
            int y = cy + 6 - ds / 2;
            MgUI.draw(g, "die", x, y);
            SmallImage.drawScaled(g, icons[dice[i]], x + ds / 2 - 1, y + ds / 2 - 1,
                    0, StaticObj.VCENTER_HCENTER, ds - 7, ds - 7);
        }

        // The net line is shown only when the player bet in this round.
        if (betTotal > 0) {
            long net = winGross - betTotal;
            String s = net >= 0 ? "Thắng +" + MiniGame.money(net) + " xu" : "Thua " + MiniGame.money(-net) + " xu";
            int w = MgUI.textW(mFont.tahoma_7b_white, s) + 20;
            MgUI.nine(g, net >= 0 ? "btn_green" : "btn_red", cx - w / 2, cy + 40, w, 18, 8);
            MgUI.text(g, mFont.tahoma_7b_white, s, cx, cy + 42, 2);
        }
    }
}
