/*
 * Client side of a six-door dice betting mini game, drawn as a modal panel from static state. The
 * server drives everything through onMessage: state messages refresh round, countdown, wallet,
 * per-door totals, chip values and history, and a result message starts the local bowl animation.
 * update turns taps into close, chip choice or a bet sent to the server, while paint redraws the
 * whole panel each frame from the same fields. The panel hides itself when no message has arrived
 * for seven seconds, and on a close message from the server.
 */
package base.game5;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;

/**
 * Bầu cua tôm cá panel. The bowl opens immediately when the
 * roll starts and shakes for a fixed minimum visual duration.
 */
public final class BauCuaPanel {

	public static boolean visible;

	/* client→server actions */
	private static final byte C_JOIN = 0, C_LEAVE = 1, C_BET = 2;

	private static final String[] NAMES =
			{"Nai", "Bầu", "Gà", "Cá", "Cua", "Tôm"};

	/* layout */
	private static final int PW = 300, PH = 228;
	/**
	 * Screen geometry, recomputed by layout() at the start of each update and paint so it tracks
	 * the current canvas size.
	 */
	private static int W, H, X, Y;
	private static int boardY;          // 3x2 egg tiles top
	private static final int TILE_H = 54, GAP = 5;
	private static int tileW;           // computed from W
	private static int chipY;           // top of chip row
	private static int histY;

	/* state */
	private static int phien;
	private static int seconds, chip;
	private static boolean rolling;
	private static boolean hasState;
	private static long coin, maxRound;
	private static long winGross, betTotal;
	/**
	 * secondsAt marks when the countdown value arrived; lastState feeds the seven-second timeout
	 * in update.
	 */
	private static long secondsAt, lastState;
	private static long resultAt;       // bowl shake clock
	private static long flashAt;
	private static int flashDoor = -1;
	private static String toast = "";
	private static long toastAt;
	/**
	 * After resultAt the bowl shakes for SHAKE_MS, the dice show on the plate until REVEAL_MS,
	 * then the board shows the winning doors.
	 */
	private static final long SHAKE_MS = 1500, REVEAL_MS = 3000;

	/**
	 * Image ids per door, replaced by each state message; dice and history bytes are used as
	 * indexes into this array.
	 */
	private static final short[] icons = {2890, 32750, 32751, 3564, 3568, 1607};
	private static final long[] totals = new long[6];
	private static final long[] mine = new long[6];
	private static long[] chips = {1000000, 5000000, 10000000, 50000000};
	private static byte[][] hist = new byte[0][];
	private static byte[] dice;

	/**
	 * For a 320-wide canvas: W = min(308, 300) = 300, X = 10, tileW = (300 - 20 - 10) / 3 = 90,
	 * and the chip row starts 119 px below the board top.
	 */
	private static void layout() {
		W = Math.min(GameCanvas.w - 12, PW);
		H = PH;
		X = (GameCanvas.w - W) / 2;
		Y = (GameCanvas.h - H) / 2 + 6;
		boardY = Y + 46;
		tileW = (W - 20 - GAP * 2) / 3;
		chipY = boardY + TILE_H * 2 + 5 + 6;
		histY = Y + H - 24;
	}

	/**
	 * Doors fill three columns and two rows; door 4 sits at column 1, row 1, so x = X + 10 + 95.
	 */
	private static int tileX(int i) {
		return X + 10 + (i % 3) * (tileW + GAP);
	}

	private static int tileY(int i) {
		return boardY + (i / 3) * (TILE_H + GAP);
	}

	private static int chipCX(int k) {
		return X + 26 + k * 34;
	}

	/**
	 * Clears hasState so the loading text shows until the first state message, and resets
	 * lastState so the timeout starts fresh.
	 */
	public static void open() {
		visible = true;
		hasState = false;
		dice = null;
		rolling = false;
		lastState = System.currentTimeMillis();
		try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_JOIN)); }
		catch (Exception e) { e.printStackTrace(); }
	}

	public static void close() {
		if (!visible) return;
		visible = false;
		try { MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_LEAVE)); }
		catch (Exception e) { e.printStackTrace(); }
	}

	/* ---------- server → client ---------- */

	static void onMessage(byte act, DataInputStream d) throws Exception {
		// Actions: 0 opens, 1 is full state, 2 is the roll result, 3 hides without sending a leave
		// message.
		long now = System.currentTimeMillis();
		if (act == 0) {
			open();
		} else if (act == 1) { // state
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
			// Keeps the selected chip index inside the new chip list.
			if (chip >= n) chip = 0;
			maxRound = d.readLong();
			int h = d.readByte();
			hist = new byte[h][3];
			for (int i = 0; i < h; i++) d.readFully(hist[i]);
			// When a round is already rolling and no dice are held yet, resultAt is set REVEAL_MS
			// back so the result appears at once with no shake; if dice exist, the running
			// animation and its result are left alone.
			if (r) {
				byte[] dd = new byte[3];
				d.readFully(dd);
				long wg = d.readLong(), bt = d.readLong();
				if (dice == null) { // keep our own shake animation going
					dice = dd;
					winGross = wg;
					betTotal = bt;
					resultAt = now - REVEAL_MS;
				}
			} else {
				dice = null;
			}
			rolling = r;
			hasState = true;
			lastState = now;
		} else if (act == 2) { // roll result: bowl opens immediately
			// Sets resultAt to now so the shake and reveal run on the local clock from this
			// moment.
			dice = new byte[3];
			d.readFully(dice);
			winGross = d.readLong();
			betTotal = d.readLong();
			resultAt = now;
			rolling = true;
			lastState = now;
		} else if (act == 3) {
			visible = false;
		}
	}

	/* ---------- helpers ---------- */

	private static int secondsLeft() {
		// Counts down from the last received value by whole elapsed seconds, never below 0: 30
		// seconds with 4.5 s elapsed gives 26.
		return Math.max(0, seconds - (int) ((System.currentTimeMillis() - secondsAt) / 1000L));
	}

	private static long myTotal() {
		long s = 0;
		for (long v : mine) s += v;
		return s;
	}

	/**
	 * Returns how many of the three dice show this door, 0 when there is no result.
	 */
	private static int countOf(int door) {
		if (dice == null) return 0;
		int c = 0;
		for (byte b : dice)
			if (b == door) c++;
		return c;
	}

	/* ---------- input ---------- */

	private static boolean revealed() {
		// True only after the full REVEAL_MS has passed since resultAt.
		return rolling && dice != null && System.currentTimeMillis() - resultAt >= REVEAL_MS;
	}

	private static void showToast(String s) {
		toast = s;
		toastAt = System.currentTimeMillis();
	}

	public static void update() {
		if (!visible) return;
		// Seven seconds without a message hides the panel without sending a leave.
		if (System.currentTimeMillis() - lastState > 7000) { // no state from the server for too long
			visible = false;
			return;
		}
		if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu || !GameCanvas.isPointerJustRelease) return;
		boolean click = GameCanvas.isPointerClick;
		int px = GameCanvas.px, py = GameCanvas.py;
		// The release is cleared even for non-click releases so the same tap is not handled twice.
		GameCanvas.isPointerJustRelease = false; // consume the tap
		if (!click) return;
		layout();
		// Close hit box around the x icon drawn at X + W - 26.
		if (px >= X + W - 30 && px <= X + W + 4 && py >= Y - 2 && py <= Y + 28) {
			close();
			return;
		}
		if (py >= chipY - 4 && py <= chipY + 30) {
			// A chip is chosen when the tap falls within 16 px of its centre; chips are 34 px
			// apart.
			for (int k = 0; k < chips.length; k++)
				if (Math.abs(px - chipCX(k)) <= 16) {
					chip = k;
					return;
				}
		}
		for (int i = 0; i < 6; i++) {
			if (px >= tileX(i) && px <= tileX(i) + tileW
					&& py >= tileY(i) && py <= tileY(i) + TILE_H) {
				bet(i);
				return;
			}
		}
	}

	private static void bet(int door) {
		if (!hasState) return;
		// Bets lock during a roll and in the last three seconds of the countdown, matching the
		// lock text in paintStatus.
		if (rolling || secondsLeft() < 3) {
			showToast("Đã khoá cược, chờ phiên sau");
			return;
		}
		// The round cap counts this player's bets across all six doors plus the new chip.
		if (myTotal() + chips[chip] > maxRound) {
			showToast("Tối đa " + MiniGame.shortMoney(maxRound) + " mỗi phiên");
			return;
		}
		if (coin < chips[chip]) {
			showToast("Không đủ xu");
			return;
		}
		// Highlights the tapped tile for 200 ms before any server reply.
		flashDoor = door;
		flashAt = System.currentTimeMillis();
		try {
			Message m = MiniGame.create(MiniGame.GAME_BAUCUA, C_BET);
			m.writer().writeByte(door);
			m.writer().writeLong(chips[chip]);
			MiniGame.send(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ---------- rendering ---------- */

	public static void paint(mGraphics g) {
		if (!visible) return;
		layout();
		// reset translation and clip to the full screen
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
		MiniGame.dim(g, 0.45f);
		MgUI.nine(g, "panel_red", X, Y, W, H, 16);
		MgUI.drawC(g, "banner", X + W / 2, Y + 1);
		MgUI.drawC(g, "t_baucua", X + W / 2, Y);
		MgUI.draw(g, "x", X + W - 26, Y + 6);
		if (!hasState) {
			MgUI.text(g, mFont.tahoma_7b_white, "Đang tải...", X + W / 2, Y + H / 2, 2);
			return;
		}
		MgUI.text(g, mFont.tahoma_7_yellow, "Phiên #" + phien, X + 14, Y + 10, 0);
		paintStatus(g);
		for (int i = 0; i < 6; i++) paintTile(g, i);
		paintChips(g);
		paintHistory(g);
		// The bowl overlay covers the board only from the result until the reveal time.
		if (rolling && dice != null && !revealed()) {
			paintBowl(g);
		}
	}

	private static void paintStatus(mGraphics g) {
		int y = Y + 26;
		long now = System.currentTimeMillis();
		/* wallet pill — top right */
		String cs = MiniGame.money(coin);
		// Pill width is the money text plus 26 px for the coin icon and padding.
		int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
		MgUI.pill(g, "pill_dark", X + W - 10 - cw, y, cw, 16);
		MgUI.draw(g, "coin", X + W - 10 - cw + 4, y + 2);
		MgUI.text(g, mFont.tahoma_7b_yellow, cs, X + W - 16, y + 2, 1);
		// A toast from the last 1.8 s replaces the countdown pill.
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
			MgUI.text(g, s <= 5 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white,
					s >= 3 ? "Đặt cược  " + s + "s" : "Khoá cược", X + 30, y + 2, 0);
			// Bar width scales up to 60 s: 30 s left gives 104 * 30 / 60 = 52 px; it is green
			// above 20 s, yellow above 8 s, red otherwise.
			int bw = 104 * Math.min(60, s) / 60;
			g.setColor(s > 20 ? 0x4CD964 : (s > 8 ? 0xFFCC00 : 0xFF3B30));
			g.fillRect(X + 12, y + 13, bw, 2);
		} else if (!revealed()) {
			MgUI.text(g, mFont.tahoma_7b_white, "Đang lắc bát...", X + 18, y + 2, 0);
		} else {
			// After the reveal, three small dice and the net result replace the timer.
			int x = X + 14;
			for (int k = 0; k < 3; k++) {
				MgUI.scaled(g, "die", x, y + 1, 14, 14);
				SmallImage.drawScaled(g, icons[dice[k]], x + 7, y + 8, 0, StaticObj.VCENTER_HCENTER, 11, 11);
				x += 16;
			}
			if (betTotal > 0) {
				// Net is payout minus stake, so a loss shows a negative value without a plus sign.
				long net = winGross - betTotal;
				MgUI.text(g, net >= 0 ? mFont.tahoma_7b_green : mFont.tahoma_7b_red3,
						(net >= 0 ? "+" : "") + MiniGame.shortMoney(net), x + 4, y + 2, 0);
			}
		}
	}

	private static void paintTile(mGraphics g, int i) {
		int x = tileX(i), y = tileY(i);
		long now = System.currentTimeMillis();
		// Counting only after the reveal keeps tiles from showing the result while the bowl is
		// still covering it.
		int cnt = revealed() ? countOf(i) : 0; // nobody sees results before the lid lifts
		// winning door: blinking glow
		if (cnt > 0 && GameCanvas.gameTick % 10 < 7)
			MgUI.scaled(g, "card_glow", x - 8, y - 8, tileW + 16, TILE_H + 16);
		boolean flash = (i == flashDoor && now - flashAt < 200);
		MgUI.nine(g, (mine[i] <= 0 && !flash && cnt <= 0) ? "tile" : "tile_on", x, y, tileW, TILE_H, 9);
		/* icon, name, total and own bet */
		SmallImage.drawScaled(g, icons[i], x + 21, y + 27, 0, StaticObj.VCENTER_HCENTER, 32, 32);
		int tx = x + 41;
		mFont.tahoma_7b_black.drawString(g, NAMES[i], tx, y + 6, 0);
		mFont.tahoma_7_black.drawString(g, "Tổng " + MiniGame.shortMoney(totals[i]), tx, y + 19, 0);
		if (mine[i] > 0) {
			MgUI.scaled(g, "chip2", tx - 1, y + 34, 13, 13);
			mFont.tahoma_7b_red3.drawString(g, MiniGame.shortMoney(mine[i]), tx + 15, y + 35, 0);
		}
		if (cnt > 0) { // win stamp, corner ribbon
			MgUI.nine(g, "btn_green", x + tileW - 24, y + 3, 21, 15, 7);
			// The stamp shows one more than the match count, so two matching dice show x3.
			MgUI.text(g, mFont.tahoma_7b_white, "x" + (cnt + 1), x + tileW - 13, y + 4, 2);
		}
	}

	private static void paintChips(mGraphics g) {
		int cy = chipY + 14;
		for (int k = 0; k < chips.length; k++) {
			int cx = chipCX(k);
			boolean sel = (k == chip);
			int lift = sel ? 3 : 0;
			if (sel) MgUI.drawC(g, "glow", cx, cy - lift);
			// Chip skins stop at chip3, so any fifth or later chip reuses that image.
			MgUI.drawC(g, "chip" + Math.min(3, k), cx, cy - lift);
			String lb = MiniGame.shortMoney(chips[k]);
			MgUI.text(g, lb.length() > 3 ? mFont.tahoma_7_white : mFont.tahoma_7b_white,
					lb, cx, cy - lift - 6, 2);
		}
		int rx = X + W - 12;
		MgUI.text(g, mFont.tahoma_7_white, "Đã cược", rx, cy - 12, 1);
		MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(myTotal()) + " / "
				+ MiniGame.shortMoney(maxRound), rx, cy + 1, 1);
	}

	private static void paintHistory(mGraphics g) {
		MgUI.pill(g, "pill_dark", X + 10, histY, W - 20, 16);
		MgUI.text(g, mFont.tahoma_7_white, "Gần đây", X + 18, histY + 2, 0);
		int x = X + 62;
		// Entries are 42 px apart and are drawn only while one fits: at W 300 and X 10, five fit.
		for (int i = 0; i < hist.length && x + 36 <= X + W - 14; i++, x += 42) {
			for (int k = 0; k < 3; k++) {
				MgUI.scaled(g, "die", x + k * 12, histY + 2, 12, 12);
				SmallImage.drawScaled(g, icons[hist[i][k]], x + k * 12 + 6, histY + 8, 0, StaticObj.VCENTER_HCENTER, 9, 9);
			}
		}
	}

	/** Draws the bowl shake on the local clock, then the revealed dice. */
	private static void paintBowl(mGraphics g) {
		// Elapsed time since the result, measured on the local clock that the shake and reveal
		// both use.
		long t = System.currentTimeMillis() - resultAt;
		int cx = X + W / 2, cy = boardY + 54 + 4;
		/* scrim dims the board */
		g.graphics.setColor(0, 0.35f);
		g.fillRect(X + 6, boardY - 4, W - 12, 121);
		MgUI.scaledC(g, "plate", cx, cy + 10, 170, 64);
		if (t < SHAKE_MS) { // shake the bowl
			// Offsets cycle through -4..2 horizontally and -2..2 vertically with the game tick to
			// jitter the bowl.
			int sx = ((GameCanvas.gameTick % 4) - 2) * 2;
			int sy = ((GameCanvas.gameTick % 3) - 1) * 2;
			MgUI.drawC(g, "bowl", cx + sx, cy - 6 + sy);
			return;
		}
		/* reveal: three dice rest on the plate */
		int ds = 30, gap = 6;
		// Centres three 30 px dice with 6 px gaps: the row is 102 px wide, so it starts 51 px left
		// of centre.
		int x0 = cx - (ds * 3 + gap * 2) / 2;
		for (int k = 0; k < 3; k++) {
			int x = x0 + k * (ds + gap), y = cy + 6 - ds / 2;
			MgUI.draw(g, "die", x, y);
			SmallImage.drawScaled(g, icons[dice[k]], x + ds / 2 - 1, y + ds / 2 - 1, 0, StaticObj.VCENTER_HCENTER, ds - 7, ds - 7);
		}
		if (betTotal > 0) {
			long net = winGross - betTotal;
			String s = net >= 0 ? "Thắng +" + MiniGame.money(net) + " xu" : "Thua " + MiniGame.money(-net) + " xu";
			int w = MgUI.textW(mFont.tahoma_7b_white, s) + 20;
			MgUI.nine(g, net >= 0 ? "btn_green" : "btn_red", cx - w / 2, cy + 40, w, 18, 8);
			MgUI.text(g, mFont.tahoma_7b_white, s, cx, cy + 42, 2);
		}
	}

}
