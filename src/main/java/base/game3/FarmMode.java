/*
 * Takes over client-side behaviour on the farm map. Each frame, update replaces the stock movement
 * of the local and visible characters with straight-line stepping that avoids fixed rectangles and
 * a pond ellipse, and routes the local player through two gate waypoints when it must cross the
 * pen fence. A second tap on the same item, or arrival at a tapped target, sends the position and
 * marks key 5 as pressed. pollKeys writes direction samples into static fields that updateMe reads
 * and clears. paintSky draws clouds and birds from wall-clock time, and paintDepth steps the
 * animal items through a small state machine before drawing characters and items sorted by y.
 */
package base.game3;

import base.lib.mGraphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.microedition.lcdui.Image;

/** 农场地图（mapID 184）的客户端走位、动物动画与天空绘制。 */
public final class FarmMode {

    /**
     * 农场地图ID。
     */
    public static final int MAP_ID = 184;

    /**
     * 移动的 Y 下限。
     */
    public static int minY = 175;
    /**
     * 当前寻路目标（无目标时为 -1）。
     */
    private static int targetX = -1, targetY = -1;
    /**
     * 到达后是否模拟一次按5拾取。
     */
    private static boolean actOnArrive;

    /**
     * All members are static; the private constructor prevents instances.
     */
    private FarmMode() {
    }

    /** 当前地图是否为农场。 */
    public static boolean isFarm() {
        return TileMap.mapID == MAP_ID;
    }

    // ---------------- 鼠标选取 ----------------

    /**
     * 点击地图上的物品：选中该物品；再次点中同一物品则同步位置并模拟按5拾取。
     *
     * @return 是否选中了物品
     */
    public static boolean tapSelect(int wx, int wy) {
        // 命中框：以物品坐标为准，上方留出图标高度
        ItemMap pick = null;
        // The hit box spans 36 px either side of the item x and runs from 62 px above its y to 18
        // px below. Among all hits, the one with the smallest Manhattan distance to a point 14 px
        // above the item wins; e.g. a tap at (100,80) on an item at (110,100) scores 10+6=16.
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
            if (wx < it.x - 36 || wx > it.x + 36 || wy < it.y - 62 || wy > it.y + 18)
                continue;
            // 取框内离物品中心最近者，避免重叠时误点到旁边
            int d = Math.abs(wx - it.x) + Math.abs(wy - (it.y - 14));
            if (d < best) {
                best = d;
                pick = it;
            }
        }
        if (pick == null)
            return false;
        Char me = Char.getMyChar();
        // This is an identity compare, so only a second tap on the object already focused triggers
        // pickup; the first tap only focuses it.
        if (me.itemFocus == pick) {
            // 再次点中同一物品：先同步位置，再模拟按5
            syncPos(me);
            // The position is sent before the pressed flag is set, so the pickup key is raised
            // with an up-to-date location.
            GameCanvas.keyPressedz[5] = true;
        }
        // Clears every other focus kind so that only the item stays focused.
        me.mobFocus = null;
        me.charFocus = null;
        me.npcFocus = null;
        me.itemFocus = pick;
        Char.isManualFocus = true; // 标记为手动选中
        return true;
    }

    /**
     * 本机坐标有变化时发给服务器。
     */
    private static void syncPos(Char c) {
        // Sends only when cx or cy differs from the last sent pair, then records that pair, so
        // repeated calls without movement send nothing.
        if (c.cxSend != c.cx || c.cySend != c.cy) {
            Service.gI().charMove(c.cx, c.cy);
            c.cxSend = c.cx;
            c.cySend = c.cy;
        }
    }

    // ---------------- 地形 ----------------

    /**
     * 以 base 为基准 y 生成的按键区域表。
     */
    public static int[][] pad(int base) {
        // Builds a fresh 4x5 array on each call, and only the second column depends on base; e.g.
        // base 200 gives y values 182, 250, 216 and 216.
        return new int[][]{
                {39, base - 18, 2, 3, 7},
                {39, base + 50, 8, 18, 5},
                {5, base + 16, 4, 4, 3},
                {73, base + 16, 6, 6, 0}
        };
    }

    // 碰撞矩形 {x0, y0, x1, y1}
    private static final int[][] BLOCKS = {
            {800, 248, 890, 294},
            {758, 280, 772, 290},
            {262, 318, 308, 336},
            {24, 404, 100, 434},
            {12, 440, 108, 468},
            {898, 220, 922, 234},
            {318, 228, 332, 240},
            {721, 320, 735, 332},
            {744, 326, 932, 340},  // 鸡圈顶栅
            {744, 442, 824, 456},  // 鸡圈底栅·左段
            {852, 442, 932, 456},  // 鸡圈底栅·右段(门在x 825—851)
            {740, 326, 754, 456},  // 鸡圈左栅
            {922, 326, 936, 456},  // 鸡圈右栅
    };
    // 池塘椭圆
    private static final int[] POND = {255, 400, 62, 36};   // cx,cy,rx,ry

    // 鸡圈门口的两个航点
    private static final int[] GATE_OUT = {838, 470};   // 门外
    /**
     * Both gate points share x 838, which lies in the gap between the bottom fence segments
     * (ending at 824 and starting at 852), so the vertical leg between them hits no rectangle.
     * GATE_IN at y 430 passes inPen, and GATE_OUT at y 470 lies below the fence.
     */
    private static final int[] GATE_IN = {838, 430};   // 门内

    /**
     * 该点是否被障碍物或池塘挡住。
     */
    public static boolean blocked(int x, int y) {
        // Rectangles are inclusive on every edge. The pond test is the normalized ellipse
        // equation, true on or inside the outline; e.g. (317,400) gives dx=1 and dy=0, so it
        // counts as blocked.
        for (int[] b : BLOCKS)
            if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3])
                return true;
        double dx = (x - POND[0]) / (double) POND[2];
        double dy = (y - POND[1]) / (double) POND[3];
        return dx * dx + dy * dy <= 1;
    }

    /**
     * 该点是否在鸡圈内。
     */
    private static boolean inPen(int x, int y) {
        // The strict bounds sit just inside the fence rectangles: x lies between the left fence's
        // edge at 754 and the right fence's edge at 922, and y lies between the top fence bottom
        // at 340 and the bottom fence top at 442.
        return x > 754 && x < 922 && y > 340 && y < 442;
    }

    // ---------------- 走位 ----------------

    /**
     * 航点队列：直线走向目标，需进出鸡圈时先经过门口航点。
     */
    private static final ArrayList<int[]> route = new ArrayList<>();

    /**
     * Replaces any previous route. It reads the local character's position to decide whether the
     * pen fence must be crossed.
     */
    private static void setTarget(int x, int y, boolean act) {
        route.clear();
        // 目标被挡时向上移，最多 40 像素
        for (int k = 0; k < 40 && blocked(x, y); k++)
            y--;
        Char me = Char.getMyChar();
        boolean meIn = inPen(me.cx, me.cy);
        // 目标与自己在围栏不同侧：插入门口航点
        if (meIn != inPen(x, y)) {
            // Leaving the pen goes inner gate then outer gate, and entering goes the other way, so
            // each straight leg passes through the gap. Example: me at (800,400) and a target at
            // (500,300) give the route GATE_IN, GATE_OUT, (500,300).
            route.add(meIn ? GATE_IN : GATE_OUT);
            route.add(meIn ? GATE_OUT : GATE_IN);
        }
        route.add(new int[]{x, y});
        // Holds the target after the upward nudge; the nudge stops after 40 px even if the point
        // is still blocked.
        targetX = x;
        targetY = y;
        // Read only once the last waypoint has been reached.
        actOnArrive = act;
    }

    // ---------------- 每帧主入口 ----------------

    /**
     * @return 若本帧已代管走位则 true（调用方应跳过原版移动逻辑）
     */
    public static boolean update(Char c) {
        // Handles only the local character or characters in the visible list, and never Npc
        // instances; returning false leaves them to the stock logic.
        if (!isFarm() || c instanceof Npc || !(c.me || GameScr.vCharInMap.contains(c)))
            return false;

        c.cvx = 0;
        c.cvy = 0;                // 关闭原版速度
        c.effect = null;
        if (c.me) {
            c.charFocus = null;
            c.mobFocus = null;    // 只保留物品/NPC 焦点
        }
        // 清掉原版航点；原版开始移动时改为走向当前焦点
        c.vMovePoints.removeAllElements();
        // A non-null currentMovePoint here means the stock code has started a move. It is turned
        // into a farm route 4 px below the focused item, or failing that the focused NPC, with
        // pickup on arrival, and the point itself is then discarded.
        if (c.me && c.currentMovePoint != null) {
            if (c.itemFocus != null)
                setTarget(c.itemFocus.x, c.itemFocus.y + 4, true);
            else if (c.npcFocus != null)
                setTarget(c.npcFocus.cx, c.npcFocus.cy + 4, true);
        }
        c.currentMovePoint = null;

        if (c.me) {
            updateMe(c);
        } else if (c.cxMoveLast != 0 || c.cyMoveLast != 0) {
            // 他人角色：按距离定步长走向上报的位置，到达后清掉
            int sp = Math.max(4, Math.max(Math.abs(c.cxMoveLast - c.cx),
                    Math.abs(c.cyMoveLast - c.cy)) / 6);
            // The step is a sixth of the larger axis gap, with a minimum of 4, and is recomputed
            // each frame; e.g. a 60 px gap gives a 10 px step. Obstacles are ignored here, and
            // arrival zeroes both fields, which the branch above treats as no pending move.
            if (walk(c, c.cxMoveLast, c.cyMoveLast, sp, false) == ARRIVED)
                c.cxMoveLast = c.cyMoveLast = 0;
        } else
            stand(c);
        // Returns true even when the character only stood.
        return true;
    }

    /**
     * Results of walk: still stepping, exactly on the clamped target, or unable to move.
     */
    private static final int MOVING = 0, ARRIVED = 1, STUCK = 2;

    // ---------------- 方向键 ----------------

    /**
     * 本帧采样到的方向（-1/0/1），由 updateMe 读取后清零。
     */
    private static int keyDx, keyDy;

    /**
     * When both are held, left keys beat right keys and up keys beat down keys; the diagonal keys
     * 1, 3, 7 and 9 set both axes.
     */
    public static void pollKeys() {
        keyDx = keyDy = 0;
        if (GameCanvas.keyHold[4] || GameCanvas.keyHold[1] || GameCanvas.keyHold[7]) keyDx = -1; // 1/4/7 向左
        else if (GameCanvas.keyHold[6] || GameCanvas.keyHold[3] || GameCanvas.keyHold[9]) keyDx = 1; // 3/6/9 向右
        if (GameCanvas.keyHold[2] || GameCanvas.keyHold[1] || GameCanvas.keyHold[3]) keyDy = -1; // 1/2/3 向上
        else if (GameCanvas.keyHold[8] || GameCanvas.keyHold[7] || GameCanvas.keyHold[9]) keyDy = 1; // 7/8/9 向下
    }

    private static void updateMe(Char c) {
        // 方向键优先：取消点击路线与到达后拾取
        int kx = keyDx, ky = keyDy;
        // Clearing after reading means a frame with no new pollKeys call gives no direction, so a
        // stale sample never repeats.
        keyDx = keyDy = 0;
        if (kx != 0 || ky != 0) {
            targetX = -1;
            route.clear();
            actOnArrive = false;
            // Aims 100 px along each pressed axis, far beyond one step, so the character moves a
            // full speed step; walk clamps that aim to the map and slides along walls.
            walk(c, c.cx + kx * 100, c.cy + ky * 100, c.getSpeed(), true);
            return;
        }
        if (targetX < 0 || route.isEmpty()) {
            targetX = -1;
            stand(c);
            return;
        }
        int[] p = route.get(0);
        // Only the head waypoint is walked, and it is removed only on exact arrival.
        int r = walk(c, p[0], p[1], c.getSpeed(), true);
        if (r == STUCK) {
            // 被挡住：放弃路线，不拾取
            route.clear();
            targetX = -1;
            actOnArrive = false;
        } else if (r == ARRIVED) {
            route.remove(0);            // 到航点：弹出，整段走完再拾取
            if (route.isEmpty()) {
                targetX = -1;
                if (actOnArrive) {
                    actOnArrive = false;
                    // 同步位置后模拟按5拾取
                    syncPos(c);
                    GameCanvas.keyPressedz[5] = true;
                }
            }
        }
    }

    /**
     * 向目标走一步。目标夹在地图范围内；avoid 为 true 时避开障碍，整步被挡则沿单轴滑行。
     */
    private static int walk(Char c, int tx, int ty, int sp, boolean avoid) {
        // The target is kept 24 px inside the map width and bottom and no higher than minY.
        // Arrival is checked against this clamped point, so an out-of-range aim still ends on the
        // edge.
        tx = Math.max(24, Math.min(TileMap.pxw - 24, tx));
        ty = Math.max(minY, Math.min(TileMap.pxh - 24, ty));
        int dx = tx - c.cx, dy = ty - c.cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        int nx, ny;
        // Within one step the character snaps onto the target; e.g. with sp 4 and a target 3 px
        // away, nx equals tx and the walk arrives.
        if (dist <= sp) {
            nx = tx;
            ny = ty;
        } else {
            // 每帧按真实方向前进固定步长
            nx = c.cx + (int) Math.round(dx * sp / dist);
            // Each axis is rounded separately; e.g. going from (0,0) to (30,40) with sp 5 gives
            // dist 50 and a step of (3,4).
            ny = c.cy + (int) Math.round(dy * sp / dist);
        }
        // The x-only move is tried first, when it really changes x. Otherwise the y-only move is
        // tried when it changes y and is free. If neither works, the character stands and STUCK is
        // returned without moving.
        if (avoid && blocked(nx, ny)) {
            // 贴墙滑行：先试只走 x，再试只走 y，都不行则卡住
            if (nx != c.cx && !blocked(nx, c.cy))
                ny = c.cy;
            else if (ny == c.cy || blocked(c.cx, ny)) {
                stand(c);
                return STUCK;
            } else
                nx = c.cx;
        }
        // Arrival needs the adjusted position to equal the target, so a step cut down to one axis
        // keeps returning MOVING.
        if (nx == tx && ny == ty) {
            c.cx = nx;
            c.cy = ny;
            stand(c);
            return ARRIVED;
        }
        c.cx = nx;
        c.cy = ny;
        // Facing changes only with a horizontal offset, so a purely vertical walk keeps the old
        // direction.
        if (dx > 0)
            c.cdir = 1;
        else if (dx < 0)
            c.cdir = -1;
        c.statusMe = 2;
        // 走路帧从第 2 帧起循环
        c.cp1 = (c.cp1 + 1) % 10;
        // cp1 cycles from 0 to 9, so cf runs 2,2,3,3 up to 6,6 and then repeats.
        c.cf = (c.cp1 >> 1) + 2;
        return MOVING;
    }

    private static void stand(Char c) {
        // The counter resets only when switching from another status, so calling this every frame
        // does not restart the cycle.
        if (c.statusMe != 1)
            c.cp1 = 0;
        c.statusMe = 1;
        c.cp1 = (c.cp1 + 1) % 30;
        // cp1 cycles from 0 to 29; cf is 0 for the first 5 of every 15 counts and 1 for the other
        // 10.
        c.cf = (c.cp1 % 15) < 5 ? 0 : 1;   // 站立两帧交替
    }

    // ---------------- 农场氛围：云 / 鸟 ----------------
    // 资源来自 /t/a184/（云3张、鸟2帧）。记录格式 {云图序号, 起始x, 飘速(像素/秒), y}。

    private static final int[][] CLOUDS = {
            {2, 0, 6, 4},
            {0, 340, 9, 20},
            {1, 700, 13, 40},
            {0, 980, 7, 8},
            {1, 180, 11, 56},
    };

    /**
     * These stay null until paintSky first runs, and a null image entry is skipped when drawing.
     */
    private static Image[] clouds, birds;     // 懒加载
    private static boolean skyLoaded;

    private static void loadSky() {
        if (skyLoaded)
            return;
        // The flag is set before loading, so a failed load is never retried; after any exception
        // both arrays are null and the sky draws nothing.
        skyLoaded = true;
        try {
            String d = "/t/a184/";
            clouds = new Image[]{
                    GameCanvas.loadImage(d + "cloud0.png"),
                    GameCanvas.loadImage(d + "cloud1.png"),
                    GameCanvas.loadImage(d + "cloud2.png")};
            birds = new Image[]{
                    GameCanvas.loadImage(d + "bird0.png"),
                    GameCanvas.loadImage(d + "bird1.png")};
        } catch (Exception ex) {
            clouds = birds = null;
        }
    }

    public static void paintSky(mGraphics g) {
        if (!isFarm())
            return;
        loadSky();
        long t = System.currentTimeMillis();
        int span = TileMap.pxw + 320;     // 云带穿场+左右边距，绕回循环
        if (clouds != null)
            for (int[] c : CLOUDS) {
                Image img = clouds[c[0]];
                if (img == null)
                    continue;
                // x is (start + seconds × speed) mod span, shifted 160 left, so a cloud enters 160
                // px off the left edge and wraps. Example: pxw 1000 gives span 1320; start 340 and
                // speed 9 at t/1000 = 100 give 1240 − 160 = 1080.
                int x = (int) ((c[1] + t / 1000.0 * c[2]) % span) - 160;
                g.drawImage(img, x, c[3], 0);
            }
        if (birds != null && birds[0] != null && birds[1] != null) {
            // In the first 16 s of each 40 s cycle, p goes from 0 to 1, bx moves from −60 to
            // pxw+60, and by bobs 8 px around 34 over roughly one sine period.
            long per = t % 40000;         // 周期40s
            if (per < 16000) {            // 前40%时间有一群飞过
                double p = per / 16000.0;
                int bx = (int) (-60 + p * (TileMap.pxw + 120));
                int by = 34 + (int) (8 * Math.sin(p * 6.28));
                // 群队形 {水平偏移, 垂直偏移}
                int[][] f = {{0, 0}, {-14, 6}, {-14, -6}, {-28, 10}, {-26, -10}};
                for (int i = 0; i < f.length; i++) {
                    // Adding i offsets each bird's frame, and the shared frame flips every 160 ms.
                    Image img = birds[(int) ((t / 160 + i) % 2)];  // 错开拍打
                    g.drawImage(img, bx + f[i][0], by + f[i][1], 0);
                }
            }
        }
    }

    // ---------------- 农场动物：物品 1816-1827 为静止图，1832-1855 为走动/进食帧，1828-1831 为气泡 ----------------

    /**
     * 各类动物的移动速度(像素/秒)。
     */
    private static final float[] SPEED = {11f, 15f, 13f};

    // 各类动物走路换帧间隔(毫秒)
    private static final int[] STEP_MS = {190, 140, 160};

    // 动物状态
    private static final int IDLE = 0, GRAZE = 1, WALK = 2;

    /**
     * 一只动物或气泡。(hx,hy)=出生位置，当前位置=出生位置+(ox,oy)；状态机在 think() 中。
     */
    private static final class Pet {
        boolean animal;             // false=气泡(跟随同列动物)
        int hx, hy;               // 出生位置
        /**
         * Values run from 0 to 10. base/4 picks species row 0–2 in SPEED and STEP_MS, and adding
         * the facing bit picks the left or right variant.
         */
        int base;             // 该动物的首个序号(偶数)
        float ox, oy;             // 相对出生位置的当前位移
        float sx, sy, tx, ty;     // 走动起止位移
        float curve;              // 走动路径侧弯量(±)
        /**
         * walkMs is at least 300, so the progress division in think never divides by zero.
         */
        long walkStart, walkMs;
        boolean run;
        int state = IDLE;
        /**
         * These are absolute millisecond timestamps; a turnAt of 0 means no turn is pending.
         */
        long stateEnd, turnAt, lookUpUntil, nextChew;
        boolean right;                 // 是否朝右
        /**
         * 0 selects the still image, and 1 and 2 select the two motion images in itemFor.
         */
        int frame;
    }

    /**
     * Keys are compared by object identity, and a new map replaces this one on every animatePets
     * call.
     */
    private static IdentityHashMap<ItemMap, Pet> pets = new IdentityHashMap<>();

    // 按出生位置记住上一只动物，物品被替换后沿用其状态
    private static final HashMap<Integer, Pet> lastByHome = new HashMap<>();

    private static int homeKey(int x, int y) {
        // Gives a distinct key for any non-negative x and any y from 0 to 4095.
        return x * 4096 + y;
    }

    /**
     * 物品模板 id 是否在 [lo, hi] 内。
     */
    private static boolean inRange(ItemMap it, int lo, int hi) {
        // An item with a null template never matches.
        return it.template != null && it.template.id >= lo && it.template.id <= hi;
    }

    private static double rnd(double lo, double hi) {
        return lo + Math.random() * (hi - lo);
    }

    private static int itemFor(Pet p) {
        // Example: base 4 facing right gives i 5, so frame 0 maps to 1821, frame 1 to 1842 and
        // frame 2 to 1843.
        int i = p.base + (p.right ? 1 : 0);
        // 帧0用静止图，帧1/2用走动/进食图
        return p.frame == 0 ? 1816 + i : 1832 + i * 2 + (p.frame - 1);
    }

    /**
     * Sets the timers for the new state from now. IDLE and GRAZE end at stateEnd, while WALK ends
     * when think sees its progress reach 1, so stateEnd is not set for it.
     */
    private static void enter(Pet p, int s, long now, ArrayList<Pet> group) {
        p.state = s;
        p.frame = (s == GRAZE) ? 2 : 0;
        if (s == IDLE) {
            p.stateEnd = now + (long) rnd(1500, 4000);
            // 站定时偶尔转身
            p.turnAt = (Math.random() < 0.35) ? now + (long) rnd(500, 1400) : 0;
        } else if (s != GRAZE) {
            int tp = p.base / 4;                 // 动物种类
            // 在鸡圈内随机挑目标点，尽量避开其他动物
            float tax = p.ox, tay = p.oy;
            // Tries up to 8 random candidates within ±55 by ±22 px of home, clamped to 764–914 by
            // 360–436. Candidates within 16 px of the current offset are skipped, and a crowded
            // one is kept only until a free one appears. If all are skipped, the walk stays in
            // place for 300 ms.
            for (int k = 0; k < 8; k++) {
                float cax = clamp(p.hx + (float) rnd(-55, 55), 764, 914) - p.hx;
                float cay = clamp(p.hy + (float) rnd(-22, 22), 360, 436) - p.hy;
                if (Math.abs(cax - p.ox) + Math.abs(cay - p.oy) < 16)
                    continue;               // 别挑到脚下
                // A candidate is crowded when another pet stands within 26 px horizontally and 14
                // px vertically of it.
                boolean crowd = false;
                for (Pet o : group)
                    if (o != p && Math.abs(o.hx + o.ox - p.hx - cax) < 26 && Math.abs(o.hy + o.oy - p.hy - cay) < 14) {
                        crowd = true;
                        break;
                    }
                tax = cax;
                tay = cay;
                if (!crowd)
                    break;
            }
            p.sx = p.ox;
            p.sy = p.oy;
            p.tx = tax;
            p.ty = tay;
            float d = (float) Math.sqrt((p.tx - p.sx) * (p.tx - p.sx) + (p.ty - p.sy) * (p.ty - p.sy));
            // Species 0 never runs; the others run 18% of the time at 2.2 times speed. Example:
            // species 1 at 15 px/s walks 30 px in 2000 ms, or about 909 ms when running.
            p.run = (tp != 0) && (Math.random() < 0.18);
            float v = SPEED[tp] * (p.run ? 2.2f : 1f);
            p.walkStart = now;
            p.walkMs = Math.max(300, (long) (d / v * 1000f));
            p.curve = (float) rnd(-6, 6);
            // Facing updates only when the move covers more than 1 px horizontally.
            if (Math.abs(p.tx - p.sx) > 1f)
                p.right = p.tx > p.sx;
        } else {  // GRAZE 进食 3-7.5s，其间偶尔抬头
            p.stateEnd = now + (long) rnd(3000, 7500);
            p.nextChew = now + (long) rnd(600, 1300);
        }
    }

    /**
     * 帧级更新：推进状态机、位移、转身与帧。
     */
    private static void think(Pet p, long now, ArrayList<Pet> group) {
        int tp = p.base / 4;
        if (p.state == WALK) {
            // Smoothstep easing 3t²−2t³ starts and ends slowly. The sine term bows the path
            // perpendicular to the straight line, reaching the full curve value at t 0.5.
            float t = Math.min(1f, (float) (now - p.walkStart) / p.walkMs);
            float e = t * t * (3f - 2f * t);
            float dx = p.tx - p.sx, dy = p.ty - p.sy, len = (float) Math.sqrt(dx * dx + dy * dy);
            float cv = (float) Math.sin(Math.PI * t) * p.curve;   // 沿法向弧出，两端为0
            p.ox = p.sx + dx * e + (len > 0 ? -dy / len * cv : 0);
            p.oy = p.sy + dy * e + (len > 0 ? dx / len * cv : 0);
            // Running divides the frame interval by 1.6; e.g. species 1 running toggles every 87
            // ms.
            int ms = (int) (STEP_MS[tp] / (p.run ? 1.6f : 1f));
            p.frame = ((int) ((now - p.walkStart) / ms) % 2 == 0) ? 1 : 0;
            // After a walk, 55% of pets graze and the rest idle.
            if (t >= 1f)
                enter(p, Math.random() < 0.55 ? GRAZE : IDLE, now, group);
            return;
        }
        if (p.state == GRAZE) { // 进食：偶尔短暂抬头
            if (now >= p.nextChew) {
                p.nextChew = now + (long) rnd(700, 1500);
                if (Math.random() < 0.30)
                    p.lookUpUntil = now + (long) rnd(250, 600);   // 抬头
            }
            // Frame 0 shows the head raised, and frame 2 shows eating.
            p.frame = now < p.lookUpUntil ? 0 : 2;
        } else if (p.turnAt > 0 && now >= p.turnAt) {
            p.right = !p.right;
            p.turnAt = 0;
        }
        // IDLE moves on to WALK 55% of the time and to GRAZE otherwise; GRAZE moves on to WALK 50%
        // of the time and to IDLE otherwise.
        if (now >= p.stateEnd) {
            double r = Math.random();
            if (p.state == IDLE)
                enter(p, r < 0.55 ? WALK : GRAZE, now, group);
            else
                enter(p, r < 0.50 ? WALK : IDLE, now, group);
        }
    }

    /**
     * Runs in three passes: collect pets for the items listed now, step each animal and write its
     * template and position back to the item, then place the bubbles. Items outside the three id
     * ranges are ignored.
     */
    private static void animatePets() {
        long now = System.currentTimeMillis();
        IdentityHashMap<ItemMap, Pet> next = new IdentityHashMap<>();
        ArrayList<ItemMap> animals = new ArrayList<>(), bubbles = new ArrayList<>();
        ArrayList<Pet> aps = new ArrayList<>();
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
            Pet p = pets.get(it);
            if (p == null) {
                if (inRange(it, 1828, 1831)) {   // 气泡 id 1828-1831
                    p = new Pet();
                    p.hx = it.x;
                    p.hy = it.y;
                } else if (inRange(it, 1816, 1827) || inRange(it, 1832, 1855)) {
                    // 动物：同一出生位置有旧记录则沿用
                    Pet old = lastByHome.get(homeKey(it.x, it.y));
                    // The lookup uses the item's current x,y, so the old state carries over only
                    // when the replacement item sits at that spawn point.
                    p = old != null ? old : new Pet();
                    p.animal = true;
                    p.hx = it.x;
                    p.hy = it.y;
                    int id = it.template.id;
                    // Still ids give one index each and motion ids two per index; e.g. id 1821
                    // gives idx 5, base 4 and facing right.
                    int idx = id <= 1827 ? id - 1816 : (id - 1832) / 2;
                    p.base = idx & ~1;
                    if (old == null) {
                        p.right = (idx & 1) == 1;
                        // The random first deadline staggers the animals, so they don't all leave
                        // IDLE at once.
                        p.stateEnd = now + (long) rnd(200, 2500);   // 错开起步
                    }
                } else continue;
            }
            next.put(it, p);
            if (p.animal) {
                animals.add(it);
                aps.add(p);
                // Refreshed every frame so this map keeps the latest record per home; entries are
                // never removed.
                lastByHome.put(homeKey(p.hx, p.hy), p);
            } else bubbles.add(it);
        }
        for (int i = 0; i < animals.size(); i++) {
            ItemMap it = animals.get(i);
            Pet p = aps.get(i);
            think(p, now, aps);
            int want = itemFor(p);
            // The template changes only if the lookup succeeds; otherwise the old image stays.
            if (it.template.id != want) {
                ItemTemplate t = ItemTemplates.get((short) want);
                if (t != null)
                    it.template = t;
            }
            it.x = p.hx + Math.round(p.ox);
            // Lifts the item 1 px on walking frame 1 to make a step bob.
            it.y = p.hy + Math.round(p.oy) - ((p.state == WALK && p.frame == 1) ? 1 : 0);
        }
        // The owner is an animal with the same home x whose home lies 1 to 40 px below the
        // bubble's home; the bubble adds that animal's offset.
        for (ItemMap b : bubbles) {  // 跟随同列、位于其下方 40 像素内的动物，无则原地
            Pet bp = next.get(b), owner = null;
            for (Pet p : aps)
                if (p.hx == bp.hx && bp.hy < p.hy && (p.hy - bp.hy) <= 40) {
                    owner = p;
                    break;
                }
            b.x = bp.hx + (owner != null ? Math.round(owner.ox) : 0);
            b.y = bp.hy + (owner != null ? Math.round(owner.oy) : 0);
        }
        // 新表换代：本帧未见的旧记录自然丢弃
        pets = next;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Animates the farm animals, then paints characters and map items sorted by
     * their y, so that lower objects are drawn in front of higher ones.
     */
    public static void paintDepth(mGraphics g) {
        // Animation runs inside painting, so the pets advance once per paint call.
        animatePets();
        ArrayList<Object> subs = new ArrayList<>();

        for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
            Object ch = GameScr.vCharInMap.elementAt(i);
            if (ch == null)
                continue;
            subs.add(ch);
        }
        // The local character is added after the visible list.
        subs.add(Char.getMyChar());
        for (int i = 0; i < GameScr.vItemMap.size(); i++)
            subs.add(GameScr.vItemMap.elementAt(i));
        // ArrayList.sort is stable, so objects with equal y keep their insertion order: other
        // characters, then the local one, then items.
        subs.sort((a, b) -> Integer.compare(depth(a), depth(b)));
        Char myChar = Char.getMyChar();
        for (Object o : subs) {
            if (o instanceof Char) {
                Char c = ((Char) o);
                c.paint(g);
                c.paintEffAttack(g);
            } else {
                ItemMap it = (ItemMap) o;
                // Only a non-positive status is used as a vertical offset; positive values draw at
                // the base y.
                int dy = it.status <= 0 ? it.status : 0;           // 掉落弹跳高度
                SmallImage.drawSmallImage(g, it.template.iconID, it.x, it.y + dy, 0, 33);
                // 选中物品的高亮标记
                if (myChar.itemFocus != null && myChar.itemFocus.equals(it) && it.status != 2)
                    SmallImage.drawSmallImage(g, 988, it.x, it.y - 20, 0, StaticObj.VCENTER_HCENTER);
            }
        }
    }

    private static int depth(Object o) {
        // Depth is the feet y, so a larger y paints later and appears in front.
        return o instanceof Char ? ((Char) o).cy : ((ItemMap) o).y;
    }

    /**
     * 重置寻路目标与到达后拾取标记。
     */
    public static void reset() {
        // route is left as is, but updateMe stands still whenever targetX is negative, and the
        // next setTarget clears the route.
        targetX = -1;
        actOnArrive = false;
    }
}
