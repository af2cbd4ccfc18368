package base.game1;

import base.lib.mGraphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.microedition.lcdui.Image;

// Farm map (184): free walking with collision against fixed obstacles,
// keyboard movement, tap-to-focus, a sky layer and wandering animals.
public final class FarmMode {

    public static final int MAP_ID = 184;
    public static int minY = 175;

    private FarmMode() {
    }

    public static boolean isFarm() {
        return TileMap.mapID == MAP_ID;
    }

    // Tap-to-focus: selects the nearest ItemMap whose box contains the tap.
    // Tapping the already focused item again syncs the position and
    // triggers the action key.
    public static boolean tapSelect(int wx, int wy) {
        ItemMap best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
            if (wx < it.x - 36 || wx > it.x + 36 || wy < it.y - 62 || wy > it.y + 18) continue;
            // nearest item wins
            int d = Math.abs(wx - it.x) + Math.abs(wy - (it.y - 14));
            if (d < bestD) {
                bestD = d;
                best = it;
            }
        }
        if (best == null) return false;
        Char me = Char.getMyChar();
        // This check runs before the focus is assigned, so a first tap only focuses.
        if (me.itemFocus == best) {
            // second tap on the same item: sync position and send the action
            syncPos(me);
            GameCanvas.keyPressedz[5] = true;
        }
        me.mobFocus = null;
        me.charFocus = null;
        me.npcFocus = null;
        me.itemFocus = best;
        Char.isManualFocus = true;
        return true;
    }

    private static void syncPos(Char me) {
        // This sends only when the position changed since the last send.
        if (me.cxSend != me.cx || me.cySend != me.cy) {
            Service.gI().charMove(me.cx, me.cy);
            me.cxSend = me.cx;
            me.cySend = me.cy;
        }
    }

    // Virtual pad layout relative to the given base y.
    public static int[][] pad(int panelY) {
        return new int[][]{
                {39, panelY - 18, 2, 3, 7},
                {39, panelY + 50, 8, 18, 5},
                { 5, panelY + 16, 4, 4, 3},
                {73, panelY + 16, 6, 6, 0},
        };
    }

    // ===== collision / routing =====

    // obstacle rectangles: x0, y0, x1, y1
    private static final int[][] BLOCKS = {
            { 800, 248, 890, 294},
            { 758, 280, 772, 290},
            { 262, 318, 308, 336},
            {  24, 404, 100, 434},
            {  12, 440, 108, 468},
            { 898, 220, 922, 234},
            { 318, 228, 332, 240},
            { 721, 320, 735, 332},
            { 744, 326, 932, 340},
            { 744, 442, 824, 456},
            { 852, 442, 932, 456},
            { 740, 326, 754, 456},
            { 922, 326, 936, 456},
    };
    // pond ellipse: center x, center y, radius x, radius y
    private static final int[] POND = {255, 400, 62, 36};
    // waypoints just outside and just inside the pen gate
    private static final int[] GATE_OUT = {838, 470};
    private static final int[] GATE_IN  = {838, 430};

    public static boolean blocked(int x, int y) {
        for (int[] b : BLOCKS)
            if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
        // The ellipse is normalized and its edge counts as blocked. For example, (317, 400) gives
        // dx = 1 and is blocked.
        double dx = (x - POND[0]) / (double) POND[2];
        double dy = (y - POND[1]) / (double) POND[3];
        return dx * dx + dy * dy <= 1;
    }

    // Pen = interior of the fence ring; entry/exit goes through the gate.
    private static boolean inPen(int x, int y) {
        // The bounds are strict and match the fence blocks' inner edges: 754 and 922 for the side
        // fences, 340 for the top and 442 for the bottom. The gate x of 838 lies in the 824 to 852
        // gap between the two bottom blocks.
        return x > 754 && x < 922 && y > 340 && y < 442;
    }

    private static final ArrayList<int[]> route = new ArrayList<int[]>();

    private static int targetX = -1;
    private static int targetY = -1;
    private static boolean actOnArrive;

    private static void setTarget(int x, int y, boolean act) {
        route.clear();
        // move a blocked target up, by at most 40px
        int py = y;
        // If the target is still blocked after 40 steps, y - 40 is used anyway.
        for (int k = 0; k < 40 && blocked(x, py); py--, k++) ;
        Char me = Char.getMyChar();
        boolean in = inPen(me.cx, me.cy);
        // crossing the fence: pass through both gate waypoints first
        if (in != inPen(x, py)) {
            route.add(in ? GATE_IN : GATE_OUT);
            route.add(in ? GATE_OUT : GATE_IN);
        }
        route.add(new int[]{x, py});
        targetX = x;
        targetY = py;
        actOnArrive = act;
    }

    // ===== movement =====

    // Replaces the normal char update on the farm map; returns true when
    // the char was handled here.
    public static boolean update(Char c) {
        if (!isFarm() || c instanceof Npc) return false;
        // Chars not in vCharInMap fall back to the normal update.
        if (!c.me && !GameScr.vCharInMap.contains(c)) return false;

        // no velocity or jump effects here
        c.cvx = 0;
        c.cvy = 0;
        c.effect = null;
        if (c.me) {
            // Only items and NPCs stay focusable on this map.
            c.charFocus = null;
            c.mobFocus = null;
        }

        // drop the regular move points; a pending move of the player toward
        // a focused item or NPC becomes a routed target instead
        c.vMovePoints.removeAllElements();
        if (c.me && c.currentMovePoint != null) {
            // A non-null currentMovePoint marks a pending move. The +4 puts the stop point just
            // below the item or NPC, and act makes it fire the action on arrival.
            if (c.itemFocus != null) setTarget(c.itemFocus.x, c.itemFocus.y + 4, true);
            else if (c.npcFocus != null) setTarget(c.npcFocus.cx, c.npcFocus.cy + 4, true);
        }
        c.currentMovePoint = null;

        if (c.me) {
            updateMe(c);
        } else if (c.cxMoveLast == 0 && c.cyMoveLast == 0) {
            stand(c);
        } else {
            // other chars walk to their last known position without
            // collision; speed grows with the remaining distance
            int d = Math.max(Math.abs(c.cxMoveLast - c.cx), Math.abs(c.cyMoveLast - c.cy));
            // (0, 0) is the "no pending position" marker. Speed is d / 6 with a floor of 4, so 60
            // px gives 10 and 12 px gives 4.
            if (walk(c, c.cxMoveLast, c.cyMoveLast, Math.max(4, d / 6), false) == 1) {
                c.cxMoveLast = 0;
                c.cyMoveLast = 0;
            }
        }
        return true;
    }

    // keyboard direction, read from GameCanvas.keyHold by pollKeys()
    private static int keyDx;
    private static int keyDy;

    public static void pollKeys() {
        keyDx = 0;
        keyDy = 0;
        // Keys 1, 3, 7 and 9 set both axes for diagonals. When opposite keys are held, left wins
        // and up wins.
        if (GameCanvas.keyHold[4] || GameCanvas.keyHold[1] || GameCanvas.keyHold[7]) keyDx = -1;
        else if (GameCanvas.keyHold[6] || GameCanvas.keyHold[3] || GameCanvas.keyHold[9]) keyDx = 1;
        if (GameCanvas.keyHold[2] || GameCanvas.keyHold[1] || GameCanvas.keyHold[3]) keyDy = -1;
        else if (GameCanvas.keyHold[8] || GameCanvas.keyHold[7] || GameCanvas.keyHold[9]) keyDy = 1;
    }

    private static void updateMe(Char me) {
        int dx = keyDx;
        int dy = keyDy;
        // consume both axes
        keyDx = 0;
        keyDy = 0;
        if (dx != 0 || dy != 0) {
            // direct input cancels any routed target
            targetX = -1;
            route.clear();
            actOnArrive = false;
            // The target is 100 px away, so a held key never arrives mid-walk.
            walk(me, me.cx + dx * 100, me.cy + dy * 100, me.getSpeed(), true);
            return;
        }
        // A leftover route is ignored while targetX is -1, and the next setTarget clears it.
        if (targetX >= 0 && !route.isEmpty()) {
            int[] wp = route.get(0);
            int r = walk(me, wp[0], wp[1], me.getSpeed(), true);
            if (r == 2) { // stuck at an obstacle -> abandon
                route.clear();
                targetX = -1;
                actOnArrive = false;
            } else if (r == 1) {
                route.remove(0);
                if (route.isEmpty()) {
                    targetX = -1;
                    if (actOnArrive) {
                        actOnArrive = false;
                        // sync the arrival position, then perform the action
                        syncPos(me);
                        GameCanvas.keyPressedz[5] = true;
                    }
                }
            }
            return;
        }
        targetX = -1;
        stand(me);
    }

    // Steps toward the target, clamped to the map. With collide=true a
    // blocked step slides along x or y only, or stops when both are blocked.
    // return: 0 moving, 1 arrived, 2 stuck
    private static int walk(Char c, int tx, int ty, int step, boolean collide) {
        tx = Math.max(24, Math.min(TileMap.pxw - 24, tx));
        // minY is public and mutable. It is the lowest y any walk may reach.
        ty = Math.max(minY, Math.min(TileMap.pxh - 24, ty));
        int dx = tx - c.cx;
        int dy = ty - c.cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        int nx;
        int ny;
        if (dist <= step) {
            nx = tx;
            ny = ty;
        } else {
            // dx * step is computed in int before dividing. For step 4 and (dx, dy) = (3, 4) with
            // dist 5, the step is (2, 3).
            nx = c.cx + (int) Math.round(dx * step / dist);
            ny = c.cy + (int) Math.round(dy * step / dist);
        }
        if (collide && blocked(nx, ny)) {
            if (nx != c.cx && !blocked(nx, c.cy)) ny = c.cy;
            else if (ny != c.cy && !blocked(c.cx, ny)) nx = c.cx;
            else {
                stand(c);
                return 2;
            }
        }
        // This reports arrival only on an exact landing. A slide along one axis keeps returning 0
        // until the remaining distance fits in one step.
        if (nx == tx && ny == ty) { // landed exactly on the target
            c.cx = nx;
            c.cy = ny;
            stand(c);
            return 1;
        }
        c.cx = nx;
        c.cy = ny;
        if (dx > 0) c.cdir = 1;
        else if (dx < 0) c.cdir = -1;
        c.statusMe = 2;
        c.cp1 = (c.cp1 + 1) % 10;
        // cp1 cycles 0 to 9, so walking frames run 2 to 6, each shown for two ticks.
        c.cf = (c.cp1 >> 1) + 2;
        return 0;
    }

    private static void stand(Char c) {
        // idle animation on a 30 tick cycle
        if (c.statusMe != 1) c.cp1 = 0;
        c.statusMe = 1;
        c.cp1 = (c.cp1 + 1) % 30;
        // cf is 0 for the first 5 ticks of each 15 and 1 otherwise.
        c.cf = c.cp1 % 15 < 5 ? 0 : 1;
    }

    // ===== sky / clouds =====
    // clouds: image index, start x, speed (px/s), y
    private static final int[][] CLOUDS = {
            {2,    0, 6,  4},
            {0,  340, 9,  20},
            {1,  700, 13, 40},
            {0,  980, 7,  8},
            {1,  180, 11, 56},
    };
    private static Image[] clouds;
    private static Image[] birds;
    private static boolean skyLoaded;

    private static void loadSky() {
        if (skyLoaded) return;
        // This is set before loading, so a failed load is not retried. Both arrays become null and
        // the sky is skipped.
        skyLoaded = true;
        try {
            String base = "/t/a184/";
            clouds = new Image[]{
                    GameCanvas.loadImage(base + "cloud0.png"),
                    GameCanvas.loadImage(base + "cloud1.png"),
                    GameCanvas.loadImage(base + "cloud2.png")};
            birds = new Image[]{
                    GameCanvas.loadImage(base + "bird0.png"),
                    GameCanvas.loadImage(base + "bird1.png")};
        } catch (Exception e) {
            clouds = null;
            birds = null;
        }
    }

    public static void paintSky(mGraphics g) {
        if (!isFarm()) return;
        loadSky();
        long now = System.currentTimeMillis();
        int wrap = TileMap.pxw + 320;
        if (clouds != null) {
            for (int[] ci : CLOUDS) {
                Image img = clouds[ci[0]];
                if (img == null) continue;
                // The position comes from wall-clock time. x spans -160 to pxw + 159, so clouds
                // enter and leave fully off-screen.
                int x = (int) ((ci[1] + now / 1000.0 * ci[2]) % wrap) - 160;
                g.drawImage(img, x, ci[3], 0);
            }
        }
        // a bird flock crosses left to right during the first 16s of every 40s
        if (birds == null || birds[0] == null || birds[1] == null) return;
        long t = now % 40000;
        if (t >= 16000) return;
        double k = t / 16000.0;
        // Over the 16 s, bx goes from -60 to pxw + 60. 6.28 makes about one full sine wave, so by
        // stays within 26 to 42.
        int bx = (int) (-60 + k * (TileMap.pxw + 120));
        int by = 34 + (int) (8 * Math.sin(k * 6.28));
        final int[][] flock = {{0, 0}, {-14, 6}, {-14, -6}, {-28, 10}, {-26, -10}};
        for (int i = 0; i < flock.length; i++) {
            // The frame flips every 160 ms, and the + i offset makes neighbouring birds alternate.
            Image img = birds[(int) (((now / 160) + i) % 2)];
            g.drawImage(img, bx + flock[i][0], by + flock[i][1], 0);
        }
    }

    // ===== animals =====
    // item template ids: standing animals, walk/graze frames (two per
    // pose), and bubbles
    private static final int ANIMAL_FIRST = 1816;
    private static final int ANIMAL_LAST = 1827;
    private static final int FRAME_FIRST = 1832;
    private static final int FRAME_LAST = 1855;
    private static final int BUBBLE_FIRST = 1828;
    private static final int BUBBLE_LAST = 1831;
    // area animals may wander in
    private static final int PEN_X0 = 764;
    private static final int PEN_X1 = 914;
    private static final int PEN_Y0 = 360;
    private static final int PEN_Y1 = 436;

    /**
     * Indexed by kind, base / 4.
     */
    private static final float[] SPEED = {11f, 15f, 13f}; // px/s per kind
    private static final int[] STEP_MS = {190, 140, 160}; // leg cycle, lower = faster
    private static final int IDLE = 0, GRAZE = 1, WALK = 2;

    private static final class Pet {
        boolean animal;
        int hx, hy, base;
        // offset from home; a walk eases from (sx, sy) to (tx, ty) along a curve
        float ox, oy, sx, sy, tx, ty, curve;
        long walkStart, walkMs;
        boolean run;
        int state = IDLE;
        long stateEnd, turnAt, lookUpUntil, nextChew;
        boolean right;
        int frame; // 0 stand, 1 leg-step, 2 head-down
    }

    private static IdentityHashMap<ItemMap, Pet> pets = new IdentityHashMap<ItemMap, Pet>();
    // animal state by home position, so it survives re-created items
    private static final HashMap<Integer, Pet> lastByHome = new HashMap<Integer, Pet>();

    /**
     * This is unique while y stays below 4096. For example, (838, 430) gives 3432878.
     */
    private static int homeKey(int x, int y) {
        return x * 4096 + y;
    }

    private static boolean inRange(ItemMap it, int lo, int hi) {
        return it.template != null && it.template.id >= lo && it.template.id <= hi;
    }

    private static double rnd(double a, double b) {
        return a + Math.random() * (b - a);
    }

    /**
     * The pose picks the template: base is even and facing right adds 1, so with base 2 facing
     * right, frame 0 gives 1816 + 3 = 1819 and frame 1 gives 1832 + 3 * 2 + 0 = 1838. Base runs 0
     * to 10, so kind (base / 4) stays 0 to 2, within SPEED and STEP_MS.
     */
    private static int itemFor(Pet q) {
        int pose = q.base + (q.right ? 1 : 0);
        return q.frame == 0
                ? ANIMAL_FIRST + pose
                : FRAME_FIRST + pose * 2 + q.frame - 1;
    }

    // Switches state. A walk picks a target near home inside the pen,
    // preferring one that doesn't clash with another animal.
    private static void enter(Pet q, int to, long now, ArrayList<Pet> crowd) {
        q.state = to;
        q.frame = to == GRAZE ? 2 : 0;
        if (to == IDLE) {
            q.stateEnd = now + (long) rnd(1500, 4000);
            q.turnAt = Math.random() < 0.35 ? now + (long) rnd(500, 1400) : 0;
            return;
        }
        if (to == GRAZE) {
            q.stateEnd = now + (long) rnd(3000, 7500);
            q.nextChew = now + (long) rnd(600, 1300);
            return;
        }
        int kind = q.base / 4;
        float nx = q.ox;
        float ny = q.oy;
        // Up to 8 tries. A candidate within 16 px (x plus y) of the current spot is skipped. If
        // every try clashes, the last unskipped candidate is used. If all are skipped, the walk
        // has zero length and lasts 300 ms.
        for (int n = 0; n < 8; n++) {
            float cx = clamp(q.hx + (float) rnd(-55, 55), PEN_X0, PEN_X1) - q.hx;
            float cy = clamp(q.hy + (float) rnd(-22, 22), PEN_Y0, PEN_Y1) - q.hy;
            if (Math.abs(cx - q.ox) + Math.abs(cy - q.oy) < 16) continue;
            boolean clear = true;
            for (Pet o : crowd)
                if (o != q && Math.abs(o.hx + o.ox - q.hx - cx) < 26
                        && Math.abs(o.hy + o.oy - q.hy - cy) < 14) {
                    clear = false;
                    break;
                }
            nx = cx;
            ny = cy;
            if (clear) break;
        }
        q.sx = q.ox;
        q.sy = q.oy;
        q.tx = nx;
        q.ty = ny;
        float dist = (float) Math.sqrt((q.tx - q.sx) * (q.tx - q.sx) + (q.ty - q.sy) * (q.ty - q.sy));
        // Kind 0 never runs. A run is 2.2 times faster and also shortens the leg cycle by 1.6
        // times.
        q.run = kind != 0 && Math.random() < 0.18;
        float sp = SPEED[kind] * (q.run ? 2.2f : 1f);
        q.walkStart = now;
        // Duration comes from distance and speed. For example, 44 px at kind 0 (11 px/s) takes
        // 4000 ms. The 300 ms floor keeps short hops visible.
        q.walkMs = Math.max(300, (long) (dist / sp * 1000));
        q.curve = (float) rnd(-6, 6);
        // Facing changes only when the walk moves more than 1 px horizontally.
        if (Math.abs(q.tx - q.sx) > 1) q.right = q.tx > q.sx;
    }

    private static void think(Pet q, long now, ArrayList<Pet> crowd) {
        int kind = q.base / 4;
        if (q.state == WALK) {
            // smoothstep along the chord plus a sideways sine arc
            float k = Math.min(1f, (float) (now - q.walkStart) / q.walkMs);
            // Smoothstep eases in and out. The arc is sin(PI * k), which is 0 at both ends, so the
            // walk still ends exactly on (tx, ty).
            float e = k * k * (3f - 2f * k);
            float dx = q.tx - q.sx, dy = q.ty - q.sy;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            float arc = (float) Math.sin(Math.PI * k) * q.curve;
            q.ox = q.sx + dx * e + (len > 0 ? -dy / len * arc : 0);
            q.oy = q.sy + dy * e + (len > 0 ? dx / len * arc : 0);
            int stepMs = (int) (STEP_MS[kind] / (q.run ? 1.6f : 1f));
            q.frame = (int) ((now - q.walkStart) / stepMs) % 2 == 0 ? 1 : 0;
            if (k >= 1) enter(q, Math.random() < 0.55 ? GRAZE : IDLE, now, crowd);
            return;
        }
        if (q.state == GRAZE) {
            if (now >= q.nextChew) {
                q.nextChew = now + (long) rnd(700, 1500);
                if (Math.random() < 0.3) q.lookUpUntil = now + (long) rnd(250, 600);
            }
            q.frame = now < q.lookUpUntil ? 0 : 2;
        } else if (q.turnAt > 0 && now >= q.turnAt) {
            q.right = !q.right;
            q.turnAt = 0;
        }
        if (now < q.stateEnd) return;
        double pk = Math.random();
        if (q.state == IDLE) enter(q, pk < 0.55 ? WALK : GRAZE, now, crowd);
        else enter(q, pk < 0.5 ? WALK : IDLE, now, crowd);
    }

    private static void animatePets() {
        long now = System.currentTimeMillis();
        // fresh map each tick: entries of removed items drop out
        IdentityHashMap<ItemMap, Pet> live = new IdentityHashMap<ItemMap, Pet>();
        ArrayList<ItemMap> animal = new ArrayList<ItemMap>();
        ArrayList<ItemMap> bubble = new ArrayList<ItemMap>();
        ArrayList<Pet> pack = new ArrayList<Pet>(); // parallel to animal
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
            Pet q = pets.get(it);
            if (q == null) {
                if (inRange(it, BUBBLE_FIRST, BUBBLE_LAST)) {
                    q = new Pet();
                    q.hx = it.x;
                    q.hy = it.y;
                } else if (inRange(it, ANIMAL_FIRST, ANIMAL_LAST)
                        || inRange(it, FRAME_FIRST, FRAME_LAST)) {
                    // Reusing the Pet found by home keeps the walk and offset of a re-created
                    // item. Only a brand-new Pet gets a random facing and a staggered start of 200
                    // to 2500 ms.
                    Pet old = lastByHome.get(homeKey(it.x, it.y));
                    q = old != null ? old : new Pet();
                    q.animal = true;
                    q.hx = it.x;
                    q.hy = it.y;
                    int id = it.template.id;
                    int v = id <= ANIMAL_LAST
                            ? (id - ANIMAL_FIRST) : (id - FRAME_FIRST) / 2;
                    // v is the pose index for either template range, for example 1819 gives 3 and
                    // 1839 gives (1839 - 1832) / 2 = 3. The low bit is facing and the rest is the
                    // base.
                    q.base = v & ~1;
                    if (old == null) {
                        q.right = (v & 1) == 1;
                        q.stateEnd = now + (long) rnd(200, 2500);
                    }
                } else continue;
            }
            live.put(it, q);
            if (q.animal) {
                animal.add(it);
                pack.add(q);
                lastByHome.put(homeKey(q.hx, q.hy), q);
            } else {
                bubble.add(it);
            }
        }
        for (int i = 0; i < animal.size(); i++) {
            ItemMap it = animal.get(i);
            Pet q = pack.get(i);
            think(q, now, pack);
            int id = itemFor(q);
            if (it.template.id != id) {
                // swap to the template of the current pose
                ItemTemplate tp = ItemTemplates.get((short) id);
                if (tp != null) it.template = tp;
            }
            it.x = q.hx + Math.round(q.ox);
            // lift by one pixel on the leg-step frame while walking
            it.y = q.hy + Math.round(q.oy) - (q.state == WALK && q.frame == 1 ? 1 : 0);
        }
        // a bubble follows the animal with the same home x just below it
        for (ItemMap it : bubble) {
            Pet q = live.get(it);
            Pet big = null;
            for (Pet b : pack)
                if (b.hx == q.hx && q.hy < b.hy && b.hy - q.hy <= 40) {
                    big = b;
                    break;
                }
            it.x = q.hx + (big != null ? Math.round(big.ox) : 0);
            it.y = q.hy + (big != null ? Math.round(big.oy) : 0);
        }
        pets = live;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // paints chars and items together, sorted by their y
    public static void paintDepth(mGraphics g) {
        // This must run first, so the sort and paint see this tick's item positions.
        animatePets(); // updates item coords before sorting
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
            Object o = GameScr.vCharInMap.elementAt(i);
            if (o != null) list.add(o);
        }
        list.add(Char.getMyChar());
        for (int i = 0; i < GameScr.vItemMap.size(); i++)
            list.add(GameScr.vItemMap.elementAt(i));
        // ArrayList.sort is stable. At equal y, chars keep their place ahead of items.
        list.sort((o1, o2) -> Integer.compare(depth(o1), depth(o2)));
        Char me = Char.getMyChar();
        for (Object o : list) {
            if (o instanceof Char) {
                Char c = (Char) o;
                c.paint(g);
                c.paintEffAttack(g);
            } else {
                ItemMap it = (ItemMap) o;
                int dy = it.status <= 0 ? it.status : 0;
                SmallImage.drawSmallImage(g, it.template.iconID, it.x, it.y + dy, 0, 33);
                // focus marker above the focused item
                if (me.itemFocus != null && me.itemFocus.equals(it) && it.status != 2) {
                    SmallImage.drawSmallImage(g, 988, it.x, it.y - 20, 0, StaticObj.VCENTER_HCENTER);
                }
            }
        }
    }

    private static int depth(Object o) {
        return o instanceof Char ? ((Char) o).cy : ((ItemMap) o).y;
    }

    // drops any routed target
    public static void reset() {
        targetX = -1;
        actOnArrive = false;
    }

}
