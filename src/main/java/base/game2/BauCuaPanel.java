/*
 * Client side of a six-door, three-dice betting table shown as a modal overlay, with all of its
 * state held in static fields. The server drives it through onMessage: action 1 replaces the whole
 * round state, action 2 delivers the dice and payout and starts the roll animation, action 0
 * reopens the panel and action 3 hides it. open and close send join and leave messages, update
 * turns a released pointer click into close, chip selection or a bet, and paint redraws everything
 * from the static state each frame. Both update and paint call layout first, so hit boxes and
 * drawing share the same geometry.
 */
package base.game2;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;

public final class BauCuaPanel {

    /**
     * Checked by update and paint; cleared by close, by action 3 and by the seven-second state
     * timeout in update.
     */
    public static boolean visible;

    private static final byte C_JOIN = 0;
    private static final byte C_LEAVE = 1;
    private static final byte C_BET = 2;

    private static final String[] NAMES = {"Nai", "B\u1ea7u", "G\u00e0", "C\u00e1", "Cua", "T\u00f4m"};
    private static final int PW = 300, PH = 228, TILE_H = 54, GAP = 5;
    private static final long SHAKE_MS = 1500L, REVEAL_MS = 3000L;

    /**
     * seconds is the countdown the server reported at secondsAt; secondsLeft subtracts the whole
     * seconds elapsed since then.
     */
    private static int phien, seconds, chip;
    private static boolean rolling, hasState;
    /**
     * winGross and betTotal arrive with the dice, and their difference is the net result shown
     * once the dice are visible.
     */
    private static long coin, maxRound, winGross, betTotal;
    /**
     * Millisecond timestamps: lastState feeds the timeout, resultAt starts the shake and reveal
     * timeline, and flashAt and toastAt time short highlights.
     */
    private static long secondsAt, lastState, resultAt, flashAt, toastAt;
    /**
     * -1 means no tile flashes; bet sets it to the clicked door for 200 ms.
     */
    private static int flashDoor = -1;
    private static String toast = "";

    /**
     * Image ids per door, overwritten by each state message; dice and history bytes index this
     * array, so they have to lie in 0..5.
     */
    private static final short[] icons  = {2890, 32750, 32751, 3564, 3568, 1607};
    private static final long[] totals  = new long[6];
    private static final long[] mine    = new long[6];
    /**
     * Default stake values until the first state message replaces them; chip is the selected index
     * into this array.
     */
    private static long[] chips = {1000000L, 5000000L, 10000000L, 50000000L};
    private static byte[][] hist = new byte[0][];
    private static byte[] dice;

    private static int W, H, X, Y, boardY, tileW, chipY, histY;

    /**
     * Centres a panel at most PW wide with 6 px margins on narrow screens; tiles sit three per
     * row, e.g. W=300 gives tileW=(300-20-10)/3=90.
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
     * Door i sits at column i%3 and row i/3, so doors 0 to 2 fill the top row.
     */
    private static int tileX(int i) { return X + 10 + (i % 3) * (tileW + GAP); }
    private static int tileY(int i) { return boardY + (i / 3) * (TILE_H + GAP); }
    private static int chipCX(int k) { return X + 26 + k * 34; }

    // --- API & NET ---

    public static void open() {
        // Resets view state so stale dice are not drawn and the loading text shows until the next
        // state message; lastState restarts the timeout.
        visible = true;
        hasState = false;
        dice = null;
        rolling = false;
        lastState = System.currentTimeMillis();
        try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_JOIN)); }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void close() {
        // Returning early means leave is sent only once, however often close is called.
        if (!visible) return;
        visible = false;
        try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_LEAVE)); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Fields are read in the server's fixed order; a short stream throws to the caller.
     */
    static void onMessage(byte act, DataInputStream d) throws Exception {
        long now = System.currentTimeMillis();
        if (act == 0) {
            open();
        } else if (act == 1) {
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
            // Keeps the selected stake index valid when the server sends fewer chips.
            if (chip >= n) chip = 0;
            maxRound = d.readLong();
            int h = d.readByte();
            hist = new byte[h][3];
            for (int i = 0; i < h; i++) d.readFully(hist[i]);
            if (r) {
                byte[] dd = new byte[3];
                d.readFully(dd);
                long wg = d.readLong(), bt = d.readLong();
                // Dice already set by action 2 are kept so a running animation is not restarted; a
                // panel that joins mid-roll with no dice gets resultAt backdated by REVEAL_MS, so
                // the result shows at once without shaking.
                if (dice == null) {
                    dice = dd;
                    winGross = wg;
                    betTotal = bt;
                    resultAt = now - REVEAL_MS;
                }
            } else dice = null;
            rolling = r;
            hasState = true;
            lastState = now;
        } else if (act == 2) {
            // resultAt = now starts the timeline: the bowl shakes for 1.5 s, the dice sit on the
            // plate until 3 s, then revealed() turns true.
            dice = new byte[3];
            d.readFully(dice);
            winGross = d.readLong();
            betTotal = d.readLong();
            resultAt = now;
            rolling = true;
            lastState = now;
        } else if (act == 3) {
            // Hides the panel without sending leave, unlike close.
            visible = false;
        }
    }

    /**
     * Example: 20 s reported 4.5 s ago gives 20 - 4 = 16; the result never drops below 0.
     */
    private static int secondsLeft() { return Math.max(0, seconds - (int) ((System.currentTimeMillis() - secondsAt) / 1000L)); }
    private static long myTotal() { long s = 0; for (long v : mine) s += v; return s; }
    private static int countOf(int door) {
        if (dice == null) return 0;
        int c = 0;
        for (byte b : dice) if (b == door) c++;
        return c;
    }
    /**
     * True only after REVEAL_MS has passed since the dice arrived during a roll.
     */
    private static boolean revealed() { return rolling && dice != null && System.currentTimeMillis() - resultAt >= REVEAL_MS; }
    private static void showToast(String s) { toast = s; toastAt = System.currentTimeMillis(); }

    // --- LOGIC ---

    public static void update() {
        if (!visible) return;
        // With no state message for 7 s the panel hides silently.
        if (System.currentTimeMillis() - lastState > 7000L) { visible = false; return; }
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
        // Only a just-released pointer is handled, and the flag is cleared so the same release is
        // not processed twice; open dialogs and menus take precedence.
        if (!GameCanvas.isPointerJustRelease) return;
        boolean click = GameCanvas.isPointerClick;
        int px = GameCanvas.px, py = GameCanvas.py;
        GameCanvas.isPointerJustRelease = false;
        if (!click) return;
        layout();
        // The close hit box reaches a few pixels past the panel's top-right corner.
        if (px >= X + W - 30 && px <= X + W + 4 && py >= Y - 2 && py <= Y + 28) { close(); return; }
        // A click within 16 px horizontally of a chip centre selects that chip; chip centres are
        // 34 px apart.
        if (py >= chipY - 4 && py <= chipY + 30) {
            for (int k = 0; k < chips.length; k++) {
                if (Math.abs(px - chipCX(k)) <= 16) { chip = k; return; }
            }
        }
        for (int i = 0; i < 6; i++) {
            if (px >= tileX(i) && px <= tileX(i) + tileW && py >= tileY(i) && py <= tileY(i) + TILE_H) {
                bet(i); return;
            }
        }
    }

    private static void bet(int door) {
        // Betting locks while rolling or with under 3 s left, the round total including this chip
        // may not exceed maxRound, and coin must cover the chip; each failure only shows a toast.
        if (!hasState) return;
        if (rolling || secondsLeft() < 3) { showToast("\u0110\u00e3 kho\u00e1 c\u01b0\u1ee3c, ch\u1edd phi\u00ean sau"); return; }
        if (myTotal() + chips[chip] > maxRound) { showToast("T\u1ed1i \u0111a " + MiniGame.shortMoney(maxRound) + " m\u1ed7i phi\u00ean"); return; }
        if (coin < chips[chip]) { showToast("Kh\u00f4ng \u0111\u1ee7 xu"); return; }
        // mine is not changed here; the new stake appears only with the server's next state
        // message.
        flashDoor = door;
        flashAt = System.currentTimeMillis();
        try {
            Message m = MiniGame.create(MiniGame.GAME_BAUCUA, C_BET);
            m.writer().writeByte(door);
            m.writer().writeLong(chips[chip]);
            MiniGame.send(m);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // --- RENDER ---

    public static void paint(mGraphics g) {
        if (!visible) return;
        layout();
        
        // Reset toa do hien tai ve (0,0) truoc khi ve toan man hinh
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        // Ve lop phu toi toan man hinh
        g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        // Darkens the whole screen behind the panel.
        MiniGame.dim(g, 0.45f);

        // Ve Panel
        MgUI.nine(g, "panel_red", X, Y, W, H, 16);
        MgUI.drawC(g, "banner", X + W / 2, Y + 1);
        MgUI.drawC(g, "t_baucua", X + W / 2, Y);
        MgUI.draw(g, "x", X + W - 26, Y + 6);

        // Only the frame and the loading text are drawn until the first state message.
        if (!hasState) {
            MgUI.text(g, mFont.tahoma_7b_white, "\u0110ang t\u1ea3i...", X + W / 2, Y + H / 2, 2);
            return;
        }
        MgUI.text(g, mFont.tahoma_7_yellow, "Phi\u00ean #" + phien, X + 14, Y + 10, 0);
        paintStatus(g);
        for (int i = 0; i < 6; i++) paintTile(g, i);
        paintChips(g);
        paintHistory(g);
        // The bowl covers the tiles only between the dice arriving and the reveal.
        if (rolling && dice != null && !revealed()) paintBowl(g);
    }

    private static void paintStatus(mGraphics g) {
        int y = Y + 26;
        long now = System.currentTimeMillis();
        String cs = MiniGame.money(coin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", X + W - 10 - cw, y, cw, 16);
        MgUI.draw(g, "coin", X + W - 10 - cw + 4, y + 2);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, X + W - 16, y + 2, 1);

        // A toast replaces the countdown for 1.8 s.
        if (now - toastAt < 1800L) {
            int tw = MgUI.textW(mFont.tahoma_7b_white, toast) + 16;
            MgUI.pill(g, "btn_red", X + 10, y, tw, 16);
            MgUI.text(g, mFont.tahoma_7b_white, toast, X + 18, y + 2, 0);
            return;
        }
        MgUI.pill(g, "pill_dark", X + 10, y, 108, 16);
        if (!rolling) {
            int s = secondsLeft();
            MgUI.draw(g, "clock", X + 13, y + 2);
            // The label switches to the locked text below 3 s, matching the lock in bet.
            MgUI.text(g, s <= 5 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white, s >= 3 ? "\u0110\u1eb7t c\u01b0\u1ee3c  " + s + "s" : "Kho\u00e1 c\u01b0\u1ee3c", X + 30, y + 2, 0);
            // The bar is 104 px at 60 s or more; s=30 gives 52 px, green above 20 s, yellow above
            // 8 s and red otherwise.
            int bw = 104 * Math.min(60, s) / 60;
            g.setColor(s > 20 ? 0x4CD964 : s > 8 ? 0xFFCC00 : 0xFF3B30);
            g.fillRect(X + 12, y + 13, bw, 2);
        } else if (!revealed()) {
            MgUI.text(g, mFont.tahoma_7b_white, "\u0110ang l\u1eafc b\u00e1t...", X + 18, y + 2, 0);
        } else {
            int x = X + 14;
            for (int k = 0; k < 3; k++) {
                MgUI.scaled(g, "die", x, y + 1, 14, 14);
                SmallImage.drawScaled(g, icons[dice[k]], x + 7, y + 8, 0, StaticObj.VCENTER_HCENTER, 11, 11);
                x += 16;
            }
            if (betTotal > 0L) {
                // Net is the payout minus the stake, so a loss shows with its minus sign from
                // shortMoney.
                long net = winGross - betTotal;
                MgUI.text(g, net >= 0 ? mFont.tahoma_7b_green : mFont.tahoma_7b_red3, (net >= 0 ? "+" : "") + MiniGame.shortMoney(net), x + 4, y + 2, 0);
            }
        }
    }

    private static void paintTile(mGraphics g, int i) {
        int x = tileX(i), y = tileY(i);
        long now = System.currentTimeMillis();
        // Matches are counted only after the reveal, so winning tiles are not hinted during the
        // shake.
        int cnt = revealed() ? countOf(i) : 0;
        // The glow blinks, shown for 7 of every 10 game ticks.
        if (cnt > 0 && (GameCanvas.gameTick % 10) < 7) MgUI.scaled(g, "card_glow", x - 8, y - 8, tileW + 16, TILE_H + 16);
        boolean flash = i == flashDoor && now - flashAt < 200L;
        MgUI.nine(g, (mine[i] > 0 || flash || cnt > 0) ? "tile_on" : "tile", x, y, tileW, TILE_H, 9);
        SmallImage.drawScaled(g, icons[i], x + 21, y + 27, 0, StaticObj.VCENTER_HCENTER, 32, 32);
        int tx = x + 41;
        mFont.tahoma_7b_black.drawString(g, NAMES[i], tx, y + 6, 0);
        mFont.tahoma_7_black.drawString(g, "T\u1ed5ng " + MiniGame.shortMoney(totals[i]), tx, y + 19, 0);
        if (mine[i] > 0) {
            MgUI.scaled(g, "chip2", tx - 1, y + 34, 13, 13);
            mFont.tahoma_7b_red3.drawString(g, MiniGame.shortMoney(mine[i]), tx + 15, y + 35, 0);
        }
        if (cnt > 0) {
            MgUI.nine(g, "btn_green", x + tileW - 24, y + 3, 21, 15, 7);
            // The badge shows cnt + 1, so a door that comes up on two dice reads x3.
            MgUI.text(g, mFont.tahoma_7b_white, "x" + (cnt + 1), x + tileW - 13, y + 4, 2);
        }
    }

    private static void paintChips(mGraphics g) {
        int cy = chipY + 14;
        for (int k = 0; k < chips.length; k++) {
            int cx = chipCX(k);
            boolean sel = k == chip;
            int lift = sel ? 3 : 0;
            if (sel) MgUI.drawC(g, "glow", cx, cy - lift);
            // Chip images are capped at index 3, so any extra chips reuse the last image.
            MgUI.drawC(g, "chip" + Math.min(3, k), cx, cy - lift);
            String lb = MiniGame.shortMoney(chips[k]);
            // Labels longer than three characters use the regular font to fit the chip.
            MgUI.text(g, lb.length() > 3 ? mFont.tahoma_7_white : mFont.tahoma_7b_white, lb, cx, cy - lift - 6, 2);
        }
        int rx = X + W - 12;
        MgUI.text(g, mFont.tahoma_7_white, "\u0110\u00e3 c\u01b0\u1ee3c", rx, cy - 12, 1);
        MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(myTotal()) + " / " + MiniGame.shortMoney(maxRound), rx, cy + 1, 1);
    }

    private static void paintHistory(mGraphics g) {
        MgUI.pill(g, "pill_dark", X + 10, histY, W - 20, 16);
        MgUI.text(g, mFont.tahoma_7_white, "G\u1ea7n \u0111\u00e2y", X + 18, histY + 2, 0);
        int x = X + 62;
        // Stops once the next 36 px group would cross the panel's right inner edge; groups step 42
        // px.
        for (int i = 0; i < hist.length && x + 36 <= X + W - 14; i++) {
            for (int k = 0; k < 3; k++) {
                MgUI.scaled(g, "die", x + k * 12, histY + 2, 12, 12);
                SmallImage.drawScaled(g, icons[hist[i][k]], x + k * 12 + 6, histY + 8, 0, StaticObj.VCENTER_HCENTER, 9, 9);
            }
            x += 42;
        }
    }

    private static void paintBowl(mGraphics g) {
        long t = System.currentTimeMillis() - resultAt;
        int cx = X + W / 2, cy = boardY + TILE_H + 4;
        g.graphics.setColor(0, 0.35f);
        // Shades the board so the bowl stands out over the tiles.
        g.fillRect(X + 6, boardY - 4, W - 12, TILE_H * 2 + 13);
        MgUI.scaledC(g, "plate", cx, cy + 10, 170, 64);
        if (t < SHAKE_MS) {
            // Shake offsets cycle x through -4, -2, 0, 2 and y through -2, 0, 2 by game tick.
            int sx = (GameCanvas.gameTick % 4 - 2) * 2, sy = (GameCanvas.gameTick % 3 - 1) * 2;
            MgUI.drawC(g, "bowl", cx + sx, cy - 6 + sy);
            return;
        }
        // Three 30 px dice with 6 px gaps span 102 px, centred on cx.
        int ds = 30, gap = 6, x0 = cx - (ds * 3 + gap * 2) / 2;
        for (int k = 0; k < 3; k++) {
            int x = x0 + k * (ds + gap), y = cy + 6 - ds / 2;
            MgUI.draw(g, "die", x, y);
            SmallImage.drawScaled(g, icons[dice[k]], x + ds / 2 - 1, y + ds / 2 - 1, 0, StaticObj.VCENTER_HCENTER, ds - 7, ds - 7);
        }
        if (betTotal > 0L) {
            long net = winGross - betTotal;
            // A loss negates net so the amount prints without a sign.
            String s = net >= 0 ? "Th\u1eafng +" + MiniGame.money(net) + " xu" : "Thua " + MiniGame.money(-net) + " xu";
            int w = MgUI.textW(mFont.tahoma_7b_white, s) + 20;
            MgUI.nine(g, net >= 0 ? "btn_green" : "btn_red", cx - w / 2, cy + 40, w, 18, 8);
            MgUI.text(g, mFont.tahoma_7b_white, s, cx, cy + 42, 2);
        }
    }
}
