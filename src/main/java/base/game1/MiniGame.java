package base.game1;

import base.lib.mGraphics;

import java.io.DataInputStream;

/**
 * Dispatcher + các hằng dùng chung cho nhóm mini-game trong sảnh
 * (Bầu Cua, Tiến lên, Phỏm).
 */
public final class MiniGame {

    // Cấu trúc gói: [cmd][game][act][...payload]
    public static final byte CMD = (byte) 0xCB;

    public static final byte GAME_BAUCUA = 1;
    public static final byte GAME_TIENLEN = 2;
    public static final byte GAME_PHOM = 3;

    // ── Điều phối nhận gói CMD từ server ─────────────────────────────────
    public static void onMessage(Message m) {
        try {
            DataInputStream d = m.reader();
            byte game = d.readByte();
            byte act = d.readByte();
            if (game == GAME_BAUCUA) {
                BauCuaPanel.onMessage(act, d);
            } else if (game == GAME_TIENLEN || game == GAME_PHOM) {
                CardPanel.onMessage(game, act, d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Builder/sender dùng chung ────────────────────────────────────────
    public static Message create(byte game, byte act) throws Exception {
        // The caller appends the payload after the two header bytes and then passes the message to
        // send.
        Message m = new Message(CMD);
        m.writer().writeByte(game);
        m.writer().writeByte(act);
        return m;
    }

    /**
     * The message is always cleaned up, even if sending fails, so it must not be reused
     * afterwards.
     */
    public static void send(Message m) {
        try {
            Session_ME.instance().sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.cleanup();
        }
    }

    // ── Panel đang hiển thị / điều phối update+paint ──────
    public static boolean visible() {
        return BauCuaPanel.visible || CardPanel.visible;
    }

    public static void update() {
        // The card panel wins. BauCuaPanel is updated whenever the card panel is hidden, even if
        // it is hidden too.
        if (CardPanel.visible)
            CardPanel.update();
        else
            BauCuaPanel.update();
    }

    public static void paint(mGraphics g) {
        // Both panels are painted every frame, and CardPanel is drawn over BauCuaPanel.
        BauCuaPanel.paint(g);
        CardPanel.paint(g);
    }

    // Luôn dùng DẤU CHẤM CÁCH 3 chữ số.
    public static String money(long v) {
        // Groups digits from the right, so -1234567 gives "-1.234.567".
        String s = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && ((s.length() - i) % 3) == 0)
                sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb.toString();
    }

    // Rút gọn tiền: 6.600.000.000 → 6,6 tỷ, 6.000.000 → 6tr, 1.536.000 → 1,5tr, 2.500 → 2,5k
    public static String shortMoney(long v) {
        long a = Math.abs(v);
        String sign = v < 0 ? "-" : "";
        if (a >= 1000000000L)
            return sign + dec(a, 1000000000L) + " t\u1ef7";
        if (a >= 1000000L)
            return sign + dec(a, 1000000L) + "tr";
        if (a >= 1000L)
            return sign + dec(a, 1000L) + "k";
        return sign + a;
    }

    // một phần thập phân, dấu phẩy: 6 → "6", 1536000/1e6 → "1,5", 2500/1e3 → "2,5"
    private static String dec(long a, long unit) {
        long whole = a / unit;
        // The decimal is truncated, not rounded, so 1590000 gives "1,5tr".
        long frac = ((a % unit) * 10) / unit; // 1 chữ số thập phân
        return frac == 0 ? String.valueOf(whole) : whole + "," + frac;
    }

    /** Vẽ ellipse đặc tâm (cx,cy), bán kính rx,ry, bằng các hàng fillRect */
    public static void fillEllipse(mGraphics g, int cx, int cy, int rx, int ry) {
        // Each row's half-width is rx*sqrt(1-dy²/ry²). With rx=10, ry=5 and dy=3 that is 10*0.8 =
        // 8, a 16-pixel row.
        for (int dy = -ry; dy <= ry; dy++) {
            double k = 1 - ((double) (dy * dy)) / ((double) (ry * ry));
            int half = (int) (rx * Math.sqrt(Math.max(0, k)));
            g.fillRect(cx - half, cy + dy, half * 2, 1);
        }
    }

    /** Làm mờ toàn màn (overlay đen alpha) */
    public static void dim(mGraphics g, float alpha) {
        g.graphics.setColor(0, alpha);
        g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
    }
}
