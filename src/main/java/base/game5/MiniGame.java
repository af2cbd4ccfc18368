/*
 * Routes server packets with command CMD to the Bau Cua panel or to the shared card panel, using
 * the game byte at the start of the body. It builds outgoing packets with the same game and action
 * header. Per-frame update and paint go to the panels' static state. It also formats money amounts
 * and draws shared filled ellipses and a dimming overlay.
 */
package base.game5;

import base.lib.mGraphics;

import java.io.DataInputStream;

/**
 * Điểm vào các mini-game: nhận và gửi gói lệnh {@link #CMD} qua {@code Session_ME}
 * rồi chuyển tới panel theo mã trò.
 *
 * <p>Bên trong một gói dữ liệu:</p>
 * <pre>  byte   mã trò
 *  byte   mã lệnh con
 *  ...</pre>
 */
public final class MiniGame {
	public static final byte CMD = -53;

	public static final byte GAME_BAUCUA = 1;
	public static final byte GAME_TIENLEN = 2;
	public static final byte GAME_PHOM = 3;

	public static void onMessage(Message m) {
		try {
			DataInputStream d = m.reader();
			// Reads game, then action, in the same order create writes them. The remaining stream
			// is passed on unread.
			byte game = d.readByte();
			byte act = d.readByte();
			if (game == GAME_BAUCUA)
				BauCuaPanel.onMessage(act, d);
			else if (game == GAME_TIENLEN || game == GAME_PHOM)// hai trò bài dùng chung CardPanel
				CardPanel.onMessage(game, act, d);
		} catch (Exception e) {
			// A malformed packet is only printed and never reaches the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Tạo gói cho một trò. Người gọi ghi payload vào {@code writer()} rồi gửi
	 * bằng {@link #send}.
	 */
	public static Message create(byte game, byte action) throws Exception {
		Message m = new Message(CMD);
		m.writer().writeByte(game);
		m.writer().writeByte(action);
		return m;
	}

	/** Gửi rồi luôn giải phóng {@code m}.*/
	public static void send(Message m) {
		try {
			Session_ME.instance().sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when sending fails, so a message must not be reused after send.
			m.cleanup();
		}
	}

	// ============================================= Điều khiển vòng đời

	public static boolean visible() {
		return BauCuaPanel.visible || CardPanel.visible;
	}

	public static void update() {
		// ưu tiên cập nhật bàn bài khi đang hiển thị
		if (CardPanel.visible)
			CardPanel.update();
		else
			BauCuaPanel.update();
	}

	public static void paint(mGraphics g) {
		BauCuaPanel.paint(g);
		// Both panels are painted, with the card panel last so it sits on top.
		CardPanel.paint(g);
	}

	/** Phân nhóm nghìn bằng dấu chấm. */
	public static String money(long v) {
		String s = String.valueOf(Math.abs(v));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// A dot goes before every digit whose count of remaining digits is a multiple of
			// three: 1234567 gives "1.234.567", and -1000 gives "-1.000".
			if (i > 0 && (s.length() - i) % 3 == 0)
				sb.append('.');
			sb.append(s.charAt(i));
		}
		return (v < 0 ? "-" : "") + sb;
	}

	/** Dạng rút gọn: 1,6 tỷ, 250tr, 1k. */
	public static String shortMoney(long v) {
		long a = Math.abs(v);
		String sign = v < 0 ? "-" : "";
		if (a >= 1000000000L)
			return sign + dec(a, 1000000000L) + " tỷ";
		if (a >= 1000000L)
			return sign + dec(a, 1000000L) + "tr";
		if (a >= 1000L)
			return sign + dec(a, 1000L) + "k";
		return sign + a;
	}

	private static String dec(long a, long unit) {
		long whole = a / unit;
		// Keeps one truncated decimal: 1999 with unit 1000 gives 1,9, so shortMoney returns
		// "1,9k".
		long frac = (a % unit) * 10 / unit;
		return frac == 0 ? String.valueOf(whole) : whole + "," + frac; // dấu phẩy thập phân
	}

	/** Ellipse đặc, bán kính {@code rx}×{@code ry} tính từ tâm. */
	public static void fillEllipse(mGraphics g, int cx, int cy, int rx, int ry) {
		for (int dy = -ry; dy <= ry; dy++) {
			// Solves the ellipse equation for this row: half width = rx times the square root of
			// (1 - dy²/ry²), with negative values clamped to 0.
			double k = 1 - (double) (dy * dy) / (ry * ry);
			int half = (int) (rx * Math.sqrt(Math.max(0, k)));
			g.fillRect(cx - half, cy + dy, half * 2, 1);
		}
	}

	/** Phủ màu đen với độ trong {@code alpha} lên toàn màn hình. */
	public static void dim(mGraphics g, float alpha) {
		g.graphics.setColor(0, alpha);
		g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
	}
}
