/*
 * Runs a six-door dice betting overlay whose state comes entirely from server messages. open sends
 * a join request. onMessage fills in the round number, countdown, coin, per-door totals and own
 * bets, chip values, per-round cap, history and any current roll. update turns a released pointer
 * click into closing, choosing a chip or placing a bet. paint draws the panel, status line, tiles,
 * chips and history, plus a bowl while a roll is still hidden. All state is static, and layout
 * must run before the coordinate helpers, so update and paint both call it first.
 */
package base.game3;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;

public final class BauCuaPanel {
    public static boolean visible;

    /**
     * Action codes written after the game id by MiniGame.create when talking to the server.
     */
    private static final byte C_JOIN = 0, C_LEAVE = 1, C_BET = 2;
    private static final String[] NAMES = { "Nai", "Bầu", "Gà", "Cá", "Cua", "Tôm" };

    private static final int PW = 300;
    private static final int PH = 228;
    private static final int TILE_H = 54;
    private static final int GAP = 5;

    /**
     * When a roll arrives, the bowl shakes for SHAKE_MS and then shows the dice until REVEAL_MS.
     * After that, revealed() becomes true and the tiles and status show the result.
     */
    private static final long SHAKE_MS = 1500;
    private static final long REVEAL_MS = 3000;

    private static int phien;
    private static int seconds;
    private static int chip;
    private static boolean rolling,hasState;
    private static long coin, maxRound, winGross, betTotal,
            secondsAt, lastState, resultAt, flashAt, toastAt;
    private static int flashDoor = -1;
    private static String toast = "";

    /**
     * Indexed by door, and every die byte in dice and hist is also used as an index here, so those
     * bytes must be 0 to 5; a state message replaces these values.
     */
    private static final short[] icons = { 2890, 32750, 32751, 3564, 3568, 1607 };
    private static final long[] totals = new long[6];
    private static final long[] mine = new long[6];
    private static long[] chips = { 1000000, 5000000, 10000000, 50000000 };
    private static byte[][] hist = {};
    private static byte[] dice;

    // layout, computed in layout()
    private static int W, H, X, Y, boardY, tileW, chipY, histY;
    /**
     * On a 320x240 canvas: W = min(308, 300) = 300, X = 10, Y = 6 + 6 = 12, boardY = 58, tileW =
     * (300 - 20 - 10) / 3 = 90, chipY = 58 + 108 + 5 + 6 = 177, histY = 216.
     */
    private static void layout() { W = Math.min(GameCanvas.w - 12, PW); H = PH; X = (GameCanvas.w - W) / 2; Y = (GameCanvas.h - H) / 2 + 6; boardY = Y + 46; tileW = (W - 20 - GAP * 2) / 3; chipY = boardY + TILE_H * 2 + GAP + 6; histY = Y + H - 24; }
    /**
     * Tiles form a 3x2 grid; door 4 lands in column 1, row 1.
     */
    private static int tileX(int i) { return X + 10 + (i % 3) * (tileW + GAP); }
    private static int tileY(int i) { return boardY + (i / 3) * (TILE_H + GAP); }
    private static int chipCX(int k) { return X + 26 + k * 34; }

    // ---- lifecycle -------------------------------------------------
    public static void open() {
        visible = true;
        // Clearing hasState makes paint show only the loading text until a state message arrives,
        // and resetting lastState starts update's 7-second timeout from now.
        hasState = false;
        dice = null;
        rolling = false;
        lastState = System.currentTimeMillis();
        try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_JOIN)); } catch (Exception e) { e.printStackTrace(); }
    }

    public static void close() {
        if (!visible) return;
        visible = false;
        try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_LEAVE)); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Act 0 reopens, 1 carries the full state, 2 carries a roll, 3 hides the panel without sending
     * a leave; reads must follow the server's field order exactly.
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
            int n = d.readByte(); chips = new long[n];
            for (int i = 0; i < n; i++) chips[i] = d.readLong();
            // Keeps the selected chip index valid when the server sends fewer chip values.
            if (chip >= n) chip = 0;
            maxRound = d.readLong();
            int h = d.readByte(); hist = new byte[h][3];
            for (int i = 0; i < h; i++) d.readFully(hist[i]);
            if (r) {
                byte[] dd = new byte[3]; d.readFully(dd); long wg = d.readLong(), bt = d.readLong();
                // No roll known yet: show this result as already revealed.
                if (dice == null) { dice = dd; winGross = wg; betTotal = bt; resultAt = now - REVEAL_MS; }
            } else dice = null;
            // When a repeated state arrives during the same roll, the dice and resultAt already
            // held are kept, so the reveal timer is not restarted.
            rolling = r;
            hasState = true;
            lastState = now;
        } else if (act == 2) { // roll arrived: board locks, reveal in 3s
            // A roll carries the dice, the gross win and the total staked; setting resultAt to now
            // starts the shake-then-reveal sequence.
            dice = new byte[3]; d.readFully(dice);
            winGross = d.readLong(); betTotal = d.readLong();
            resultAt = now; rolling = true; lastState = now;
        } else if (act == 3) {
            visible = false;
        }
    }

    /**
     * Counts down locally from the last server value; 20 seconds received 4.5 s ago gives 20 - 4 =
     * 16, and the result never goes below 0.
     */
    private static int secondsLeft() { return Math.max(0, seconds - (int) ((System.currentTimeMillis() - secondsAt) / 1000)); }
    private static long myTotal() { long s = 0; for (long v : mine) s += v; return s; }
    private static int countOf(int door) { if (dice == null) return 0; int c = 0; for (byte b : dice) if (b == door) c++; return c; }
    /**
     * A roll taken from a state message has resultAt set REVEAL_MS back, so it counts as revealed
     * at once.
     */
    private static boolean revealed() { return rolling && dice != null && System.currentTimeMillis() - resultAt >= REVEAL_MS; }

    private static void showToast(String s) { toast = s; toastAt = System.currentTimeMillis(); }

    // ---- input -----------------------------------------------------
    public static void update() {
        if (!visible) return;
        // Hides the panel when no state or roll message has refreshed lastState for over 7
        // seconds.
        if (System.currentTimeMillis() - lastState > 7000) { visible = false; return; }
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
        if (!GameCanvas.isPointerJustRelease) return;
        boolean click = GameCanvas.isPointerClick; int px = GameCanvas.px, py = GameCanvas.py;
        // The release flag is cleared after reading, so the same release is handled only once
        // here.
        GameCanvas.isPointerJustRelease = false;
        if (!click) return;
        layout();
        // The close hit box sits around the x icon and reaches 4 px past the panel's right edge.
        if (px >= X + W - 30 && px <= X + W + 4 && py >= Y - 2 && py <= Y + 28) { close(); return; }
        // A chip is hit when the touch is in the chip band and within 16 px of the chip's centre;
        // the first match wins.
        if (py >= chipY - 4 && py <= chipY + 30)
            for (int k = 0; k < chips.length; k++) if (Math.abs(px - chipCX(k)) <= 16) { chip = k; return; }
        for (int i = 0; i < 6; i++) {
            if (px >= tileX(i) && px <= tileX(i) + tileW && py >= tileY(i) && py <= tileY(i) + TILE_H) { bet(i); return; }
        }
    }

    /**
     * Checks run locally in order: state loaded, betting open, round cap, then coin. Only after
     * all pass does the tile flash and the door and chip amount go to the server; mine and coin
     * change only when the next state message arrives.
     */
    private static void bet(int door) {
        if (!hasState) return;
        // The 3-second threshold matches the status line, which shows the locked label below 3 s.
        if (rolling || secondsLeft() < 3) { showToast("Đã khoá cược, chờ phiên sau"); return; }
        // With 8M already staked, a 5M chip and a 10M cap, 13M exceeds the cap and the bet is
        // refused.
        if (myTotal() + chips[chip] > maxRound) { showToast("Tối đa " + MiniGame.shortMoney(maxRound) + " mỗi phiên"); return; }
        if (coin < chips[chip]) { showToast("Không đủ xu"); return; }
        flashDoor = door; flashAt = System.currentTimeMillis();
        try {
            Message m = MiniGame.create(MiniGame.GAME_BAUCUA, C_BET);
            m.writer().writeByte(door); m.writer().writeLong(chips[chip]); MiniGame.send(m);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ---- render ----------------------------------------------------
    public static void paint(mGraphics g) {
        if (!visible) return;
        layout();
        // Resets translation and clip so the overlay draws in screen coordinates over the whole
        // canvas.
        g.translate(-g.getTranslateX(), -g.getTranslateY()); g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
        MiniGame.dim(g, 0.45f);

        MgUI.nine(g, "panel_red", X, Y, W, H, 16);
        MgUI.drawC(g, "banner", X + W / 2, Y + 1);
        MgUI.drawC(g, "t_baucua", X + W / 2, Y);
        MgUI.draw(g, "x", X + W - 26, Y + 6);
        // Before the first state message only the frame and the loading text are drawn.
        if (!hasState) { MgUI.text(g, mFont.tahoma_7b_white, "Đang tải...", X + W / 2, Y + H / 2, 2); return; }

        MgUI.text(g, mFont.tahoma_7_yellow, "Phiên #" + phien, X + 14, Y + 10, 0);
        paintStatus(g);
        for (int i = 0; i < 6; i++) paintTile(g, i);
        paintChips(g);
        paintHistory(g);
        // Drawn last so the veil and bowl cover the board during the shake and hidden-dice window.
        if (rolling && dice != null && !revealed()) paintBowl(g);
    }

    private static void paintStatus(mGraphics g) {
        int y = Y + 26; long now = System.currentTimeMillis();
        String cs = MiniGame.money(coin);
        int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
        MgUI.pill(g, "pill_dark", X + W - 10 - cw, y, cw, 16);
        MgUI.draw(g, "coin", X + W - 10 - cw + 4, y + 2);
        MgUI.text(g, mFont.tahoma_7b_yellow, cs, X + W - 16, y + 2, 1);

        // A toast from bet replaces the countdown for 1.8 s.
        if (now - toastAt < 1800) {
            int tw = MgUI.textW(mFont.tahoma_7b_white, toast) + 16;
            MgUI.pill(g, "btn_red", X + 10, y, tw, 16);
            MgUI.text(g, mFont.tahoma_7b_white, toast, X + 18, y + 2, 0);
            return;
        }
        MgUI.pill(g, "pill_dark", X + 10, y, 108, 16);
        if (!rolling) {
            int s = secondsLeft();
            MgUI.draw(g, "clock", X + 13, y + 2);
            MgUI.text(g, s <= 5 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white, s >= 3 ? "Đặt cược  " + s + "s" : "Khoá cược", X + 30, y + 2, 0);
            // The bar scales 104 px over 60 s, capped at 60; s = 30 gives 52 px. It is green above
            // 20 s, yellow above 8 s, else red.
            int bw = 104 * Math.min(60, s) / 60;
            g.setColor(s > 20 ? 0x4CD964 : s > 8 ? 0xFFCC00 : 0xFF3B30);
            g.fillRect(X + 12, y + 13, bw, 2);
        } else if (!revealed()) {
            MgUI.text(g, mFont.tahoma_7b_white, "Đang lắc bát...", X + 18, y + 2, 0);
        } else {
            int x = X + 14;
            for (int k = 0; k < 3; k++) {
                MgUI.scaled(g, "die", x, y + 1, 14, 14);
                SmallImage.drawScaled(g, icons[dice[k]], x + 7, y + 8, 0, StaticObj.VCENTER_HCENTER, 11, 11);
                x += 16;
            }
            // The net result appears only when the player staked something this round.
            if (betTotal > 0) {
                long net = winGross - betTotal;
                MgUI.text(g, net >= 0 ? mFont.tahoma_7b_green : mFont.tahoma_7b_red3, (net >= 0 ? "+" : "") + MiniGame.shortMoney(net), x + 4, y + 2, 0);
            }
        }
    }

    private static void paintTile(mGraphics g, int i) {
        int x = tileX(i), y = tileY(i); long now = System.currentTimeMillis();
        // cnt counts the dice showing this door, and stays 0 until the roll is revealed.
        int cnt = revealed() ? countOf(i) : 0;
        // The glow blinks: it is shown on 7 of every 10 ticks.
        if (cnt > 0 && GameCanvas.gameTick % 10 < 7) MgUI.scaled(g, "card_glow", x - 8, y - 8, tileW + 16, TILE_H + 16);
        boolean flash = i == flashDoor && now - flashAt < 200;
        MgUI.nine(g, (mine[i] > 0 || flash || cnt > 0) ? "tile_on" : "tile", x, y, tileW, TILE_H, 9);
        SmallImage.drawScaled(g, icons[i], x + 21, y + 27, 0, StaticObj.VCENTER_HCENTER, 32, 32);
        int tx = x + 41;
        mFont.tahoma_7b_black.drawString(g, NAMES[i], tx, y + 6, 0);
        mFont.tahoma_7_black.drawString(g, "Tổng " + MiniGame.shortMoney(totals[i]), tx, y + 19, 0);
        if (mine[i] > 0) {
            MgUI.scaled(g, "chip2", tx - 1, y + 34, 13, 13);
            mFont.tahoma_7b_red3.drawString(g, MiniGame.shortMoney(mine[i]), tx + 15, y + 35, 0);
        }
        if (cnt > 0) {
            MgUI.nine(g, "btn_green", x + tileW - 24, y + 3, 21, 15, 7);
            // The badge shows cnt + 1, so two matching dice display "x3".
            MgUI.text(g, mFont.tahoma_7b_white, "x" + (cnt + 1), x + tileW - 13, y + 4, 2);
        }
    }

    private static void paintChips(mGraphics g) {
        int cy = chipY + 14;
        for (int k = 0; k < chips.length; k++) {
            int cx = chipCX(k); boolean sel = k == chip; int lift = sel ? 3 : 0;
            if (sel) MgUI.drawC(g, "glow", cx, cy - lift);
            // Only chip0 to chip3 images are used; chips past index 3 reuse chip3.
            MgUI.drawC(g, "chip" + Math.min(3, k), cx, cy - lift);
            String lb = MiniGame.shortMoney(chips[k]);
            // Labels longer than 3 characters use the non-bold font.
            MgUI.text(g, lb.length() > 3 ? mFont.tahoma_7_white : mFont.tahoma_7b_white, lb, cx, cy - lift - 6, 2);
        }
        int rx = X + W - 12;
        MgUI.text(g, mFont.tahoma_7_white, "Đã cược", rx, cy - 12, 1);
        MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(myTotal()) + " / " + MiniGame.shortMoney(maxRound), rx, cy + 1, 1);
    }

    private static void paintHistory(mGraphics g) {
        MgUI.pill(g, "pill_dark", X + 10, histY, W - 20, 16);
        MgUI.text(g, mFont.tahoma_7_white, "Gần đây", X + 18, histY + 2, 0);
        int x = X + 62;
        // Entries sit 42 px apart and are drawn only while they fit; with X 10 and W 300, x runs
        // 72, 114, 156, 198, 240, so 5 entries show.
        for (int i = 0; i < hist.length && x + 36 <= X + W - 14; i++, x += 42) {
            for (int k = 0; k < 3; k++) {
                MgUI.scaled(g, "die", x + k * 12, histY + 2, 12, 12);
                SmallImage.drawScaled(g, icons[hist[i][k]], x + k * 12 + 6, histY + 8, 0, StaticObj.VCENTER_HCENTER, 9, 9);
            }
        }
    }

    private static void paintBowl(mGraphics g) {
        // t is measured from when the roll arrived and decides between the shaking bowl and the
        // dice.
        long t = System.currentTimeMillis() - resultAt;
        int cx = X + W / 2, cy = boardY + TILE_H + 4;
        // dark veil over the whole board (translucent)
        g.graphics.setColor(0, 0.35f); g.fillRect(X + 6, boardY - 4, W - 12, TILE_H * 2 + GAP + 8);
        MgUI.scaledC(g, "plate", cx, cy + 10, 170, 64);
        if (t < SHAKE_MS) {
            // The offsets cycle with gameTick: sx over -4, -2, 0, 2 and sy over -2, 0, 2.
            int sx = (GameCanvas.gameTick % 4 - 2) * 2, sy = (GameCanvas.gameTick % 3 - 1) * 2;
            MgUI.drawC(g, "bowl", cx + sx, cy - 6 + sy);
        } else {
            // Three 30 px dice with 6 px gaps span 102 px, so x0 = cx - 51 centres them.
            int ds = 30, gap = 6, x0 = cx - (ds * 3 + gap * 2) / 2;
            for (int k = 0; k < 3; k++) {
                int x = x0 + k * (ds + gap), y = cy + 6 - ds / 2;
                MgUI.draw(g, "die", x, y);
                SmallImage.drawScaled(g, icons[dice[k]], x + ds / 2 - 1, y + ds / 2 - 1, 0, StaticObj.VCENTER_HCENTER, ds - 7, ds - 7);
            }
            if (betTotal > 0) {
                long net = winGross - betTotal;
                // A loss is shown with the sign dropped by negating net.
                String s = net >= 0 ? "Thắng +" + MiniGame.money(net) + " xu" : "Thua " + MiniGame.money(-net) + " xu";
                int w = MgUI.textW(mFont.tahoma_7b_white, s) + 20;
                MgUI.nine(g, net >= 0 ? "btn_green" : "btn_red", cx - w / 2, cy + 40, w, 18, 8);
                MgUI.text(g, mFont.tahoma_7b_white, s, cx, cy + 42, 2);
            }
        }
    }
}
