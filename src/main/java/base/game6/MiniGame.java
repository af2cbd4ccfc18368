/*
 * Routes mini-game traffic and provides shared drawing and formatting helpers. Incoming messages
 * are dispatched by a leading game byte to BauCuaPanel or CardPanel. Outgoing messages carry the
 * same game and act prefix under command CMD and go out through the Session_ME instance. update
 * and paint are forwarded to the two panels, and the other helpers format money and draw shapes.
 */
package base.game6;

import base.lib.mGraphics;

import java.io.DataInputStream;

/** Điểm vào chung cho các mini game (bầu cua / tiến lên / phỏm). */
public final class MiniGame {

    public static final byte CMD = (byte) 0xCB;

    public static final byte GAME_BAUCUA = 1;
    public static final byte GAME_TIENLEN = 2;

    public static final byte GAME_PHOM = 3;

    /** server → client: phân luồng trạng thái game. */
    public static void onMessage(Message m) {
        try {
            DataInputStream d = m.reader();
            // The game byte is read before the act byte. An unknown game is ignored, and any read
            // or handler exception is printed and dropped.
            byte game = d.readByte();
            byte act = d.readByte();
            if (game == GAME_BAUCUA) BauCuaPanel.onMessage(act, d);
            else if (game == GAME_TIENLEN || game == GAME_PHOM) CardPanel.onMessage(game, act, d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** client → server: dựng message (game, act). */
    public static Message create(byte game, byte act) throws Exception {
        // Callers append their own fields after the two prefix bytes before passing the message to
        // send.
        Message m = new Message(CMD);
        m.writer().writeByte(game);
        m.writer().writeByte(act);
        return m;
    }

    public static void send(Message m) {
        try {
            Session_ME.instance().sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // cleanup runs even when sending fails, so a message cannot be reused after send.
            m.cleanup();
        }
    }

    /* ===== Vòng đời ===== */

    public static boolean visible() {
        return BauCuaPanel.visible || CardPanel.visible;
    }

    public static void update() {
        // CardPanel takes priority. BauCuaPanel is updated whenever CardPanel is hidden, whether
        // or not BauCuaPanel is itself visible.
        if (CardPanel.visible) CardPanel.update();
        else BauCuaPanel.update();
    }

    public static void paint(mGraphics g) {
        BauCuaPanel.paint(g);
        // CardPanel is painted last, so it draws over BauCuaPanel.
        CardPanel.paint(g);
    }

    /** Định dạng tiền kiểu 20.000.000 (dấu . là dấu ngàn). */
    public static String money(long v) {
        String s = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before each digit whose remaining count is a multiple of 3, so 1234567
            // becomes 1.234.567.
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb;
    }

    /** Số tiền rút gọn (1k, 3tr, 1,5 tỷ). */
    public static String shortMoney(long v) {
        long a = Math.abs(v);
        String sign = v < 0 ? "-" : "";
        if (a >= 1000000000L) return sign + dec(a, 1000000000L) + " tỷ";
        if (a >= 1000000L) return sign + dec(a, 1000000L) + "tr";
        if (a >= 1000L) return sign + dec(a, 1000L) + "k";
        return sign + a;
    }

    private static String dec(long a, long unit) {
        long whole = a / unit;
        // Keeps one decimal digit and truncates instead of rounding: 1500000 gives "1,5tr", 1999
        // gives "1,9k", and 2000 drops the zero to give "2k".
        long frac = (a % unit) * 10 / unit;
        return frac == 0 ? String.valueOf(whole) : whole + "," + frac;
    }

    /** Vẽ ellipse đặc bằng các hình chữ nhật cao 1px, mỗi dòng một hình. */
    public static void fillEllipse(mGraphics g, int cx, int cy, int rx, int ry) {
        for (int dy = -ry; dy <= ry; dy++) {
            // Each row's half-width follows the ellipse equation, for example rx = 10, ry = 5, dy
            // = 3 gives k = 0.64 and half = 8, so the row is 16 px wide.
            double k = 1.0 - (double) (dy * dy) / (ry * ry);
            int half = (int) (rx * Math.sqrt(Math.max(0, k)));
            g.fillRect(cx - half, cy + dy, half * 2, 1);
        }
    }

    /** Phủ màn đen bán trong suốt (alpha 0..1) lên toàn màn hình. */
    public static void dim(mGraphics g, float alpha) {
        g.graphics.setColor(0x000000, alpha);
        g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
    }
}
