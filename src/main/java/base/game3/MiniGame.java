/*
 * Routes mini-game traffic under one command byte. Each incoming message carries a game id and an
 * action byte, and onMessage passes the rest of the stream to the matching panel. create and send
 * build and dispatch outgoing messages with the same two-byte header. The remaining static helpers
 * format money amounts and draw shared shapes for the panels.
 */
package base.game3;

import base.lib.mGraphics;

import java.io.DataInputStream;

/** Mini-game messages (Bầu Cua, Tiến Lên and Phỏm) routed to their panels. */
public final class MiniGame {
    public static final byte CMD = (byte) 0xCB;
    public static final byte GAME_BAUCUA = 1;
    public static final byte GAME_TIENLEN = 2;
    public static final byte GAME_PHOM = 3;

    public static void onMessage(Message m) {
        try {
            DataInputStream d = m.reader();
            byte game = d.readByte();
            byte act = d.readByte();
            // Unknown game ids are ignored, and read failures are only printed.
            if (game == GAME_BAUCUA) BauCuaPanel.onMessage(act, d);
            else if (game == GAME_TIENLEN || game == GAME_PHOM) CardPanel.onMessage(game, act, d);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static Message create(byte game, byte act) throws Exception {
        Message m = new Message(CMD);
        m.writer().writeByte(game);
        m.writer().writeByte(act);
        return m;
    }

    /**
     * Cleans up the message whether or not sending throws.
     */
    public static void send(Message m) {
        try { Session_ME.getInstance().sendMessage(m); }
        catch (Exception e) { e.printStackTrace(); }
        finally { m.cleanup(); }
    }

    public static boolean visible() { return BauCuaPanel.visible || CardPanel.visible; }

    public static void update() {
        // Only one panel updates per call, and the card panel takes priority when visible.
        if (CardPanel.visible) CardPanel.update(); else BauCuaPanel.update();
    }

    public static void paint(mGraphics g) {
        BauCuaPanel.paint(g);
        CardPanel.paint(g);
    }

    public static String money(long v) {
        String s = String.valueOf(Math.abs(v));
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Inserts a dot before each group of three digits counted from the right: 1234567
            // gives 1.234.567.
            if (i > 0 && ((s.length() - i) % 3) == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + b.toString();
    }

    /** Rút gọn số tiền theo quy ước: k / tr / tỷ. */
    public static String shortMoney(long v) {
        long a = Math.abs(v); String sign = v < 0 ? "-" : "";
        if (a >= 1000000000L) return sign + dec(a, 1000000000L) + " tỷ";
        if (a >= 1000000L) return sign + dec(a, 1000000L) + "tr";
        if (a >= 1000L) return sign + dec(a, 1000L) + "k";
        return sign + a;
    }

    private static String dec(long a, long unit) {
        long whole = a / unit;
        // Keeps one truncated decimal digit: 1500000 gives 1,5tr and 1990 gives 1,9k, never
        // rounded up.
        long frac = (a % unit) * 10L / unit;
        return frac == 0 ? String.valueOf(whole) : (whole + "," + frac);
    }

    /** Fill an ellipse with horizontal 1-px scanlines. */
    public static void fillEllipse(mGraphics g, int cx, int cy, int rx, int ry) {
        for (int dy = -ry; dy <= ry; dy++) {
            // The half-width of each row follows the ellipse equation: rx 10, ry 5 and dy 3 give k
            // 0.64 and a 16-px line.
            double k = 1.0 - ((double) (dy * dy) / (double) (ry * ry));
            int half = (int) (rx * Math.sqrt(Math.max(0.0, k)));
            g.fillRect(cx - half, cy + dy, half * 2, 1);
        }
    }

    /** Darken the whole screen with a black overlay at the given alpha. */
    public static void dim(mGraphics g, float alpha) {
        g.graphics.setColor(0, alpha);
        g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
    }
}
