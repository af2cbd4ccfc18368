/*
 * Routes each incoming minigame message to the panel for the game id in the first payload byte,
 * and builds outgoing ones with the game id and action already written. It also passes update and
 * paint calls on to the two panels and supplies helpers they share: grouped and shortened money
 * strings, a filled ellipse and a full-screen dim.
 */
package base.game4;

import base.lib.mGraphics;

import java.io.DataInputStream;

/**
 * Điều phối minigame: gửi và nhận message lệnh 0xCB, dữ liệu dạng (gameId, act, data...).
 */
public final class MiniGame {
    public static final byte CMD      = -53;   // 0xCB
    public static final byte GAME_BAUCUA = 1;
    public static final byte GAME_TIENLEN = 2;
    public static final byte GAME_PHOM    = 3;

    /** Chuyển message 0xCB đến đúng panel minigame. */
    public static void onMessage(Message m) {
        try {
            DataInputStream d = m.reader();
            byte game = d.readByte();
            byte act  = d.readByte();
            // Ids other than 1, 2 and 3 are ignored, and the chosen panel reads the rest of the
            // payload from d; any exception is only printed.
            if (game == GAME_BAUCUA) BauCuaPanel.onMessage(act, d);
            else if (game == GAME_TIENLEN || game == GAME_PHOM) CardPanel.onMessage(game, act, d);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Tạo message 0xCB đã ghi sẵn hai byte (gameId, act). */
    public static Message create(byte game, byte act) throws Exception {
        Message m = new Message(CMD);
        m.writer().writeByte(game);
        m.writer().writeByte(act);
        return m;
    }

    /** Gửi message minigame, bỏ qua lỗi và luôn dọn message. */
    public static void send(Message m) {
        // The finally block cleans up the message even when sending throws, so callers must not
        // reuse it afterwards.
        try { Session_ME.instance().sendMessage(m); }
        catch (Exception e) { e.printStackTrace(); }
        finally { m.cleanup(); }
    }

    /** Có minigame đang mở. */
    public static boolean visible() { return BauCuaPanel.visible || CardPanel.visible; }

    /** Cập nhật minigame bài nếu đang mở, nếu không thì cập nhật bầu cua. */
    public static void update() {
        // Only one panel updates per call, and the card panel wins while it is visible.
        if (CardPanel.visible) CardPanel.update();
        else BauCuaPanel.update();
    }

    /** Vẽ các minigame. */
    public static void paint(mGraphics g) { BauCuaPanel.paint(g); CardPanel.paint(g); }

    /** Định dạng tiền: nhóm 3 chữ số ngăn cách bằng dấu chấm. */
    public static String money(long v) {
        String abs = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < abs.length(); i++) {
            // A dot goes before each digit whose count of remaining digits is a multiple of three;
            // for example, -1234567 gives 1.234.567, then -1.234.567 once the sign is added back.
            if (i > 0 && (abs.length() - i) % 3 == 0) sb.append('.');
            sb.append(abs.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb;
    }

    /** Dạng rút gọn với một chữ số lẻ (vd 1,2 tỷ). */
    public static String shortMoney(long v) {
        long a = Math.abs(v); String neg = v < 0 ? "-" : "";
        // Units are tested from the largest down, and a value below 1000 comes back as the plain
        // number.
        if (a >= 1000000000L) return neg + dec(a, 1000000000L) + " t\u1EF7";
        if (a >= 1000000L)    return neg + dec(a, 1000000L)    + "tr";
        if (a >= 1000L)       return neg + dec(a, 1000L)       + "k";
        return neg + a;
    }
    private static String dec(long a, long unit) {
        // The tenth is truncated, not rounded: 1250000 gives 1,2tr and 1990 gives 1,9k, while a
        // zero tenth prints no decimal part.
        long whole = a / unit, frac = (a % unit) * 10 / unit;     // 1 số lẻ
        return frac == 0 ? String.valueOf(whole) : whole + "," + frac;
    }

    /** Tô elip bằng các đường ngang cao 1 pixel. */
    public static void fillEllipse(mGraphics g, int cx, int cy, int rx, int ry) {
        for (int dy = -ry; dy <= ry; dy++) {
            // k is 1 - (dy/ry)^2, so each row's half width is rx*sqrt(k); for example, rx=10, ry=5
            // and dy=3 give k 0.64 and half 8.
            double k = 1.0 - (double)(dy * dy) / (ry * ry);
            int half = (int)(rx * Math.sqrt(Math.max(0.0, k)));
            g.fillRect(cx - half, cy + dy, half * 2, 1);
        }
    }

    /** Phủ nền tối toàn màn hình (alpha 0..1). */
    public static void dim(mGraphics g, float alpha) { g.graphics.setColor(0, alpha); g.fillRect(0, 0, GameCanvas.w, GameCanvas.h); }
}
