/*
 * Holds one character's appearance, position, focus, bag and pet data, and moves and draws it each
 * frame. The own character follows held keys, while other characters glide toward the last
 * position the server sent. Every character draws its body from Part images, using per-frame
 * offsets from CharInfo. Controller fills these fields from messages, and GameScr calls update and
 * paint once per tick.
 */
package base.game6;

import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

/** Nhân vật: của mình, người chơi khác và NPC (lớp con Npc). */
class Char extends MainObject {
    static boolean ischangingMap, isManualFocus;
    /** [khung][ô: 0 đầu, 1 chân, 2 thân, 3 vũ khí] = {chỉ số trong Part.pi, dx, độ cao đỉnh so với chân}. */
    static int[][][] CharInfo = new int[7][][];
    private static Char myChar;

    static {
        // Frame 1 lifts head and body by one pixel for the idle bob. Walking frames 2..6 shift the
        // leg by +1 on even frames and -1 on odd frames. For example, f=3 gives a leg of
        // {0,-7,10}.
        for (int f = 0; f < 7; f++) {
            int bob = f == 1 ? 1 : 0, step = f >= 2 ? (f % 2 == 0 ? 1 : -1) : 0;
            CharInfo[f] = new int[][]{{0, -7, 36 - bob}, {0, -6 + step, 10}, {0, -7, 22 - bob}, {0, 0, 0}};
        }
    }

    int charID;
    String cName = "";
    int head = -1, body = -1, leg = -1;
    /**
     * cp1 is a 0..29 tick counter that drives the animation frame cf; statusMe 2 means walking.
     */
    int cx, cy, cdir = 1, cvx, cvy, cf, cp1, statusMe = 1;
    /**
     * cxSend/cySend hold the last position reported to the server; cxMoveLast/cyMoveLast hold a
     * pending glide target, where (0,0) means no target.
     */
    int cxSend, cySend, cxMoveLast, cyMoveLast;
    boolean me;
    Object effect;
    MyVector vMovePoints = new MyVector();
    MovePoint currentMovePoint;
    ItemMap itemFocus;
    Npc npcFocus;
    Mob mobFocus;
    Char charFocus;
    NClass nClass = new NClass("");
    long coin;
    Item[] arrItemBag = new Item[0];
    Item[] arrItemPet = new Item[6];
    boolean hasDeTu, petInfoOk, petAutoFeed;
    int petHead = -1, petLevel, petCrit, petStatusId;
    long petHp, petMaxHp, petMp, petMaxMp, petDam, petDef, petPower;
    String petName = "", petStatus = "";
    String[] petSkillText = new String[0];
    int[] petSkillIcon = new int[0];
    /** Danh hiệu đang hiện phía trên nhân vật. */
    MyVector vDanhHieu = new MyVector();
    String chatText;
    long chatUntil;

    static Char getMyChar() {
        return myChar;
    }

    static void setMyChar(Char c) {
        myChar = c;
        // Marks it as the own character, so update reads keys and Controller skips server moves
        // and removals for it.
        if (c != null) c.me = true;
    }

    /** Tốc độ đi (điểm ảnh mỗi tick). */
    int getSpeed() {
        return 4;
    }

    /** Di chuyển thường (ngoài bản đồ trại): tới vị trí máy chủ báo. */
    void update() {
        if (me) {
            int dx = GameCanvas.keyHold[4] ? -1 : GameCanvas.keyHold[6] ? 1 : 0;
            int dy = GameCanvas.keyHold[2] ? -1 : GameCanvas.keyHold[8] ? 1 : 0;
            // Clamped to [0, map size], so pressing into the edge stops there.
            cx = Math.max(0, Math.min(TileMap.pxw, cx + dx * getSpeed()));
            cy = Math.max(0, Math.min(TileMap.pxh, cy + dy * getSpeed()));
            if (dx != 0) cdir = dx;
            statusMe = dx != 0 || dy != 0 ? 2 : 1;
        } else if (cxMoveLast != 0 || cyMoveLast != 0) {
            int dx = cxMoveLast - cx, dy = cyMoveLast - cy;
            // The distance is the larger axis gap, and each step is a sixth of it but at least 4
            // px. For example, dx=60 and dy=30 give d=60 and step=10, so x moves 10 and y moves 5.
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            int step = Math.max(4, d / 6);
            // Snaps onto the target and clears it once it is within one step, so the glide never
            // overshoots.
            if (d <= step) {
                cx = cxMoveLast;
                cy = cyMoveLast;
                cxMoveLast = cyMoveLast = 0;
            } else {
                cx += dx * step / d;
                cy += dy * step / d;
            }
            if (dx != 0) cdir = dx > 0 ? 1 : -1;
        }
        cp1 = (cp1 + 1) % 30;
        // Walking cycles frames 2..6, each held for 2 ticks. Idle shows frame 0 for 5 of every 15
        // ticks and frame 1 otherwise. For example, cp1=7 gives frame 5 when walking and frame 1
        // when idle.
        cf = statusMe == 2 ? 2 + cp1 / 2 % 5 : cp1 % 15 < 5 ? 0 : 1;
    }

    private void part(mGraphics g, int partId, int slot) {
        // An unknown or out-of-range part id draws nothing.
        Part p = GameScr.parts != null && partId >= 0 && partId < GameScr.parts.length ? GameScr.parts[partId] : null;
        if (p == null || p.pi == null) return;
        int[] ci = CharInfo[cf >= 0 && cf < CharInfo.length ? cf : 0][slot];
        PartImage pi = p.pi[ci[0]];
        int[] sz = SmallImage.sizeOf(pi.id);
        int dx = ci[1] + pi.dx;
        // When facing left, the offset is mirrored around cx and the image width is subtracted, so
        // the sprite covers the mirrored span.
        int x = cdir == 1 ? cx + dx : cx - dx - sz[0];
        SmallImage.drawSmallImage(g, pi.id, x, cy + pi.dy - ci[2], cdir == 1 ? 0 : 2, 0);
    }

    /** Vẽ nhân vật từ các phần, tên và lời chat phía trên. */
    void paint(mGraphics g) {
        // Drawn leg, then body, then head, so later parts overlap earlier ones.
        part(g, leg, 1);
        part(g, body, 2);
        part(g, head, 0);
        mFont.tahoma_7_white.drawString(g, cName, cx, cy - 50, 2);
        // Walked backwards so removing a finished title does not skip the next one.
        for (int i = vDanhHieu.size() - 1; i >= 0; i--)
            if (!((DanhHieuNew) vDanhHieu.elementAt(i)).paint(g)) vDanhHieu.removeElementAt(i);
        if (chatText != null && System.currentTimeMillis() < chatUntil) {
            int w = mFont.tahoma_7_black.getWidth(chatText) + 8;
            g.setColor(0xffffff);
            g.fillRect(cx - w / 2, cy - 66, w, 14);
            mFont.tahoma_7_black.drawString(g, chatText, cx, cy - 65, 2);
        }
    }

    /** Hiệu ứng đòn đánh của đệ tử nhân vật này; bỏ cái đã xong. */
    void paintEffAttack(mGraphics g) {
        // Scans the shared animation list, but only draws and removes the entries whose master is
        // this character.
        for (int i = GameScr.vAnimPetAttack.size() - 1; i >= 0; i--) {
            AnimationPetAttack a = (AnimationPetAttack) GameScr.vAnimPetAttack.elementAt(i);
            if (a.master == this && !a.paint(g)) GameScr.vAnimPetAttack.removeElementAt(i);
        }
    }
}
