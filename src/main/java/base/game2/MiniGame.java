/*
 * Routes mini-game traffic. Messages with command CMD carry a game id byte and an action byte, and
 * onMessage passes the rest of the stream to BauCuaPanel or, for the two card games, to CardPanel.
 * create builds outgoing messages with the same two-byte header, and send passes them to the
 * Session_ME instance. visible, update and paint let the game loop drive the panels, and the
 * remaining helpers format money and draw shapes for them.
 */
package base.game2;

import base.lib.mGraphics;

import java.io.DataInputStream;

/**
 * Bộ điều phối mini game (Bầu Cua, ...).
 */
public final class MiniGame {

    public static final byte CMD = -53;
    // gameId
    public static final byte GAME_BAUCUA = 1;
    public static final byte GAME_TIENLEN = 2;
    public static final byte GAME_PHOM = 3;

    public static void onMessage(Message msg) {
        try {
            DataInputStream d = msg.reader();
            // The header is read in the same order create writes it: gameId, then action.
            byte gameId = d.readByte();
            byte action = d.readByte();
            if (gameId == GAME_BAUCUA) {
                BauCuaPanel.onMessage(action, d);
            } else if (gameId == GAME_TIENLEN || gameId == GAME_PHOM) {
                // CardPanel also receives gameId because it serves both TIENLEN and PHOM; any
                // other id is ignored.
                CardPanel.onMessage(gameId, action, d);
            }
        } catch (Exception ex) {
            // Errors from the panel handlers are printed here and go no further.
            ex.printStackTrace();
        }
    }

    public static Message create(byte gameId, byte action) throws Exception {
        Message msg = new Message(CMD);
        msg.writer().writeByte(gameId);
        msg.writer().writeByte(action);
        return msg;
    }

    public static void send(Message msg) {
        try {
            Session_ME.instance().sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // cleanup runs even when sending throws, so a message must not be reused after send.
            msg.cleanup();
        }
    }

    public static boolean visible() {
        return BauCuaPanel.visible || CardPanel.visible;
    }

    public static void update() {
        // CardPanel takes priority: BauCuaPanel updates only while no card panel is visible.
        if (CardPanel.visible) {
            CardPanel.update();
        } else {
            BauCuaPanel.update();
        }
    }

    public static void paint(mGraphics g) {
        // Both panels are painted every frame, the card panel last so it lands on top.
        BauCuaPanel.paint(g);
        CardPanel.paint(g);
    }

    /** format tiền 6000000 -> "6.000.000" */
    public static String money(long v) {
        String s = String.valueOf(Math.abs(v));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before each digit whose remaining digit count is a multiple of three;
            // 1234567 becomes "1.234.567", and the sign is added afterwards.
            if (i > 0 && (s.length() - i) % 3 == 0) {
                b.append('.');
            }
            b.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + b.toString();
    }

    /** tiền gọn: 1300000000→"1,3 tỷ", 16400000→"16,4tr", 51200→"51,2k" (1 chữ số lẻ). */
    public static String shortMoney(long v) {
        long a = Math.abs(v);
        String sg = v < 0 ? "-" : "";
        // 16400000 gives 16 whole and 4 tenths, so "16,4tr"; values below 1000 come back as plain
        // digits.
        if (a >= 1000000000L) return sg + dec(a, 1000000000L) + " tỷ";
        if (a >= 1000000L)    return sg + dec(a, 1000000L) + "tr";
        if (a >= 1000L)       return sg + dec(a, 1000L) + "k";
        return sg + a;
    }

    /** a/den lấy 1 chữ số lẻ (cắt bớt), bỏ ",0" cuối (1,0→"1", 1,3→"1,3"). */
    private static String dec(long a, long den) {
        long whole = a / den;
        // The tenth is truncated, not rounded: 1999 with den 1000 gives "1,9".
        long frac = (a % den) * 10 / den; // 1 chữ số thập phân
        return frac == 0 ? String.valueOf(whole) : whole + "," + frac;
    }

    /** Vẽ ellipse đặc (tâm cx,cy; bán trục rx,ry) bằng các dải ngang theo phương trình ellipse. */
    public static void fillEllipse(mGraphics g, int cx, int cy, int rx, int ry) {
        for (int dy = -ry; dy <= ry; dy++) {
            // Each row's half width is rx·sqrt(1 − dy²/ry²), with k clamped at 0; for rx 10, ry 5
            // and dy 3, k is 0.64 and half is 8.
            double k = 1.0 - (double) (dy * dy) / (ry * ry);
            int half = (int) (rx * Math.sqrt(Math.max(0, k)));
            g.fillRect(cx - half, cy + dy, half * 2, 1);
        }
    }

    /** Phủ màu đen với độ trong suốt alpha lên toàn màn hình. */
    public static void dim(mGraphics g, float alpha) {
        // Colour 0 is black, drawn at the given alpha over the whole canvas.
        g.graphics.setColor(0, alpha);
        g.fillRect(0, 0, GameCanvas.w, GameCanvas.h);
    }
}
