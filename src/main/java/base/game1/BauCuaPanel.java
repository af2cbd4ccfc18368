/*
 * Runs the client side of a six-door dice betting mini game entirely through static state.
 * onMessage applies server messages (join, full round state, roll result, hide), update turns a
 * pointer release into a close, a chip choice or a bet request, and paint draws everything from
 * that state. layout() is recomputed before hit-testing and before painting, so both use the same
 * rectangles. A result passes through timed phases measured from resultAt: the covered bowl
 * shakes, then the dice show over the board, and finally the tiles highlight the doors that
 * matched.
 */
package base.game1;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;

public final class BauCuaPanel {
	public static boolean visible;

	// commands (client -> server)
	private static final byte C_JOIN = 0;
	private static final byte C_LEAVE = 1;
	private static final byte C_BET = 2;

	// door 0..5 and their labels
	private static final String[] NAMES = {"Nai", "Bầu", "Gà", "Cá", "Cua", "Tôm"};
	// item ids of the six animal icons, set from STATE
	private static final short[] icons = {2890, 32750, 32751, 3564, 3568, 1607};

	private static final int PW = 300;
	private static final int PH = 228;
	private static final int TILE_H = 54;
	private static final int GAP = 5;
	/**
	 * Timeline after a result: from 0 to 1500 ms the bowl shakes, from 1500 to 3000 ms the dice
	 * are drawn over the board, and from 3000 ms on revealed() is true.
	 */
	private static final long SHAKE_MS = 1500L;
	private static final long REVEAL_MS = 3000L;

	// round state (STATE)
	private static int phien;
	private static int seconds;
	/**
	 * Local time at which seconds arrived; secondsLeft counts down from this moment instead of
	 * waiting for new messages.
	 */
	private static long secondsAt;
	private static long coin;
	private static final long[] totals = new long[6];
	private static final long[] mine = new long[6];
	private static long[] chips = {1000000L, 5000000L, 10000000L, 50000000L};
	private static int chip;
	/**
	 * Cap on the player's own stake summed over all doors in one round.
	 */
	private static long maxRound;
	private static boolean rolling;
	private static byte[] dice;
	private static long winGross;
	private static long betTotal;
	/**
	 * Each entry holds three door indices, each used directly as an index into icons.
	 */
	private static byte[][] hist = new byte[0][];
	private static boolean hasState;
	/**
	 * Time of the last state or result message; update hides the panel once this is more than 7000
	 * ms old.
	 */
	private static long lastState;

	private static long resultAt;
	private static long flashAt;
	/**
	 * -1 means no tile flashes; after a bet the chosen tile flashes for 200 ms.
	 */
	private static int flashDoor = -1;
	private static long toastAt;
	private static String toast = "";

	// cached layout, recomputed from the canvas size
	private static int W, H, X, Y;
	private static int boardY, tileW, chipY, histY;

	/**
	 * Worked example on a 480x320 canvas: W = min(468, 300) = 300, X = 90, Y = 46 + 6 = 52, boardY
	 * = 98, tileW = 270 / 3 = 90, chipY = 98 + 108 + 5 + 6 = 217, and histY = 256.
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
	 * Doors 0 to 2 form the top row and doors 3 to 5 the bottom row.
	 */
	private static int tileX(int i) {
		return X + 10 + (i % 3) * (tileW + GAP);
	}

	private static int tileY(int i) {
		return boardY + (i / 3) * (TILE_H + GAP);
	}

	/**
	 * Chip centres sit 34 px apart; update counts a tap within 16 px horizontally as a hit on that
	 * chip.
	 */
	private static int chipCX(int k) {
		return X + 26 + k * 34;
	}

	public static void open() {
		visible = true;
		// Clearing hasState makes bet refuse and makes paint show only the loading text until a
		// state message arrives. Resetting lastState gives the server seven seconds to answer
		// before the panel hides.
		hasState = false;
		dice = null;
		rolling = false;
		lastState = System.currentTimeMillis();
		try {
			MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_JOIN));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void close() {
		if (!visible) return;
		visible = false;
		try {
			MiniGame.send(MiniGame.create(MiniGame.GAME_BAUCUA, C_LEAVE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * act 0 opens the panel, 1 carries the full round state, 2 carries a roll result, and 3 hides
	 * the panel. Fields must be read in exactly the order the server writes them.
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
			// Keeps the selected chip index valid when the palette shrinks; for example, index 3
			// with a new list of 2 chips resets to 0.
			if (chip >= n) chip = 0;
			maxRound = d.readLong();
			int h = d.readByte();
			hist = new byte[h][3];
			for (int i = 0; i < h; i++) d.readFully(hist[i]);
			if (r) {
				byte[] dd = new byte[3];
				d.readFully(dd);
				long wg = d.readLong();
				long bt = d.readLong();
				// Joining during a reveal: show the result at once, without the shake,
				// and only if no dice are known yet for this round.
				if (dice == null) {
					dice = dd;
					winGross = wg;
					betTotal = bt;
					// Backdating resultAt by REVEAL_MS makes revealed() true at once, which skips
					// both the shake and the dice overlay.
					resultAt = now - REVEAL_MS;
				}
			} else {
				// Clearing dice outside a roll lets the next reveal be accepted by the dice ==
				// null check above.
				dice = null;
			}
			rolling = r;
			hasState = true;
			lastState = now;
		} else if (act == 2) {
			dice = new byte[3];
			d.readFully(dice);
			winGross = d.readLong();
			betTotal = d.readLong();
			// Starts the shake phase from now and replaces any earlier dice.
			resultAt = now;
			rolling = true;
			lastState = now;
		} else if (act == 3) {
			visible = false;
		}
	}

	private static int secondsLeft() {
		// For example, 30 seconds received 12.5 s ago gives 30 - 12 = 18; the result is never
		// negative.
		return Math.max(0, seconds - (int) ((System.currentTimeMillis() - secondsAt) / 1000L));
	}

	private static long myTotal() {
		long s = 0;
		for (long v : mine) s += v;
		return s;
	}

	private static int countOf(int door) {
		if (dice == null) return 0;
		int c = 0;
		// The same door can appear on up to three dice, so the count ranges from 0 to 3.
		for (byte b : dice) if (b == door) c++;
		return c;
	}

	private static boolean revealed() {
		return rolling && dice != null && System.currentTimeMillis() - resultAt >= REVEAL_MS;
	}

	private static void showToast(String s) {
		toast = s;
		toastAt = System.currentTimeMillis();
	}

	public static void update() {
		if (!visible) return;
		// This check runs before any input handling, so the panel times out even without taps.
		// Unlike close(), it sends no leave command.
		if (System.currentTimeMillis() - lastState > 7000L) {
			visible = false; // no state for too long: hide the panel
			return;
		}
		if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
		// Only a fresh release counts, and the flag is cleared so the same release is not handled
		// twice.
		if (!GameCanvas.isPointerJustRelease) return;
		boolean click = GameCanvas.isPointerClick;
		int px = GameCanvas.px;
		int py = GameCanvas.py;
		GameCanvas.isPointerJustRelease = false; // consume the release
		if (!click) return;
		layout();
		// The close hit box extends a few pixels beyond the drawn x icon.
		if (px >= X + W - 30 && px <= X + W + 4 && py >= Y - 2 && py <= Y + 28) {
			close();
			return;
		}
		// chip palette: row of chips under the board
		if (py >= chipY - 4 && py <= chipY + 30) {
			// The chip row is tested before the tiles, so a tap there never places a bet.
			for (int k = 0; k < chips.length; k++) {
				if (Math.abs(px - chipCX(k)) <= 16) {
					chip = k;
					return;
				}
			}
		}
		for (int i = 0; i < 6; i++) {
			if (px >= tileX(i) && px <= tileX(i) + tileW && py >= tileY(i) && py <= tileY(i) + TILE_H) {
				bet(i);
				return;
			}
		}
	}

	private static void bet(int door) {
		if (!hasState) return;
		// Bets lock during a roll and once fewer than 3 seconds remain, the same threshold at
		// which paintStatus shows the lock label.
		if (rolling || secondsLeft() < 3) {
			showToast("Đã khoá cược, chờ phiên sau");
			return;
		}
		// For example, with maxRound 100M, 95M already staked and a 10M chip selected, the bet is
		// refused.
		if (myTotal() + chips[chip] > maxRound) {
			showToast("Tối đa " + MiniGame.shortMoney(maxRound) + " mỗi phiên");
			return;
		}
		if (coin < chips[chip]) {
			showToast("Không đủ xu");
			return;
		}
		// Only the flash is applied locally; coin and mine change only when the next state message
		// arrives.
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

	public static void paint(mGraphics g) {
		if (!visible) return;
		layout();
		// reset the translation and clip to the full screen
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
		// The dim and the panel are drawn in screen coordinates, matching what layout() computes.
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
		// The bowl overlay is painted last so it covers the tiles during the shake and dice
		// phases.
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
		// For 1.8 s after a toast, it replaces the timer pill.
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
			// The bar is 104 px wide at 60 s or more; at s = 30 it is 52 px. It is green above 20
			// s, yellow above 8 s, and red below.
			int bw = 104 * Math.min(60, s) / 60;
			g.setColor(s > 20 ? 0x4CD964 : s > 8 ? 0xFFCC00 : 0xFF3B30);
			g.fillRect(X + 12, y + 13, bw, 2);
		} else if (!revealed()) {
			MgUI.text(g, mFont.tahoma_7b_white, "Đang lắc bát...", X + 18, y + 2, 0);
		} else {
			// result summary: the three dice + net change
			int x = X + 14;
			for (int k = 0; k < 3; k++) {
				MgUI.scaled(g, "die", x, y + 1, 14, 14);
				SmallImage.drawScaled(g, icons[dice[k]], x + 7, y + 8, 0, StaticObj.VCENTER_HCENTER,
						11, 11);
				x += 16;
			}
			if (betTotal > 0) {
				// net is the payout minus the stake; for example, winGross 20M against betTotal
				// 10M shows +10M.
				long net = winGross - betTotal;
				MgUI.text(g, net >= 0 ? mFont.tahoma_7b_green : mFont.tahoma_7b_red3,
						(net >= 0 ? "+" : "") + MiniGame.shortMoney(net), x + 4, y + 2, 0);
			}
		}
	}

	private static void paintTile(mGraphics g, int i) {
		int x = tileX(i), y = tileY(i);
		long now = System.currentTimeMillis();
		// Matches count only after the reveal; the glow then blinks, showing on 7 of every 10
		// ticks.
		int cnt = revealed() ? countOf(i) : 0;
		if (cnt > 0 && (GameCanvas.gameTick % 10) < 7)
			MgUI.scaled(g, "card_glow", x - 8, y - 8, tileW + 16, TILE_H + 16);
		boolean flash = i == flashDoor && now - flashAt < 200;
		MgUI.nine(g, (mine[i] > 0 || flash || cnt > 0) ? "tile_on" : "tile", x, y, tileW, TILE_H, 9);
		SmallImage.drawScaled(g, icons[i], x + 21, y + TILE_H / 2, 0, StaticObj.VCENTER_HCENTER,
				32, 32);
		int tx = x + 41; // text column right of the icon
		mFont.tahoma_7b_black.drawString(g, NAMES[i], tx, y + 6, 0);
		mFont.tahoma_7_black.drawString(g, "Tổng " + MiniGame.shortMoney(totals[i]), tx, y + 19, 0);
		if (mine[i] > 0) {
			MgUI.scaled(g, "chip2", tx - 1, y + 34, 13, 13);
			mFont.tahoma_7b_red3.drawString(g, MiniGame.shortMoney(mine[i]), tx + 15, y + 35, 0);
		}
		if (cnt > 0) {
			MgUI.nine(g, "btn_green", x + tileW - 24, y + 3, 21, 15, 7);
			// Shows cnt + 1 as the multiplier, so one matching die shows x2 and three show x4.
			MgUI.text(g, mFont.tahoma_7b_white, "x" + (cnt + 1), x + tileW - 13, y + 4, 2);
		}
	}

	private static void paintChips(mGraphics g) {
		int cx, cy = chipY + 14;
		for (int k = 0; k < chips.length; k++) {
			cx = chipCX(k);
			boolean sel = k == chip;
			int lift = sel ? 3 : 0;
			if (sel) MgUI.drawC(g, "glow", cx, cy - lift);
			// Chips past index 3 reuse the chip3 image.
			MgUI.drawC(g, "chip" + Math.min(3, k), cx, cy - lift);
			String lb = MiniGame.shortMoney(chips[k]);
			// Labels longer than three characters use the non-bold font to fit.
			MgUI.text(g, lb.length() > 3 ? mFont.tahoma_7_white : mFont.tahoma_7b_white, lb, cx, cy - lift - 6, 2);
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
		// Entries are 42 px apart and are drawn only while one still fits inside the right margin;
		// with W = 300, at most five appear.
		for (int i = 0; i < hist.length && x + 36 <= X + W - 14; i++, x += 42) {
			for (int k = 0; k < 3; k++) {
				MgUI.scaled(g, "die", x + k * 12, histY + 2, 12, 12);
				SmallImage.drawScaled(g, icons[hist[i][k]], x + k * 12 + 6, histY + 8, 0,
						StaticObj.VCENTER_HCENTER, 9, 9);
			}
		}
	}

	// Dimmed board with a plate: the covered bowl shakes first, then the three dice
	// and, if the player bet, a win/loss badge.
	private static void paintBowl(mGraphics g) {
		// Elapsed time since the result; paint calls this only before revealed(), so t stays below
		// REVEAL_MS.
		long t = System.currentTimeMillis() - resultAt;
		int cx = X + W / 2;
		int cy = boardY + TILE_H + 4;
		g.graphics.setColor(0x000000, 0.35f);
		g.fillRect(X + 6, boardY - 4, W - 12, TILE_H * 2 + GAP + 8);
		MgUI.scaledC(g, "plate", cx, cy + 10, 170, 64);
		if (t < SHAKE_MS) {
			// small jitter on the covered bowl while shaking
			int sx = (GameCanvas.gameTick % 4 - 2) * 2;
			int sy = (GameCanvas.gameTick % 3 - 1) * 2;
			MgUI.drawC(g, "bowl", cx + sx, cy - 6 + sy);
			return;
		}
		int ds = 30, gap = 6;
		// Three 30 px dice with 6 px gaps span 102 px, centred on cx.
		int x0 = cx - (ds * 3 + gap * 2) / 2;
		for (int k = 0; k < 3; k++) {
			int x = x0 + k * (ds + gap), y = cy + 6 - ds / 2;
			MgUI.draw(g, "die", x, y);
			SmallImage.drawScaled(g, icons[dice[k]], x + ds / 2 - 1, y + ds / 2 - 1, 0,
					StaticObj.VCENTER_HCENTER, ds - 7, ds - 7);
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
