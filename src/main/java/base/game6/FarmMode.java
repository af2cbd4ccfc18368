package base.game6;

import base.lib.mGraphics;

/**
 * Farm scene (map 184).
 * Movement is free 2-D (up/down/left/right) with collision against fixed
 * rectangles and a pond ellipse. Characters and map items are painted
 * depth-sorted, and the pen animals are animated client-side.
 */
public final class FarmMode {

    public static final int MAP_ID = 184; //ID ban do nong trai tren may chu

    private FarmMode() {
    }

    public static boolean isFarm() {
        return TileMap.mapID == MAP_ID;
    }

    /**
     * -1 means no tap destination is active.
     */
    private static int targetX = -1, targetY = -1;
    private static boolean actOnArrive;

    private static int keyDx, keyDy;

    /** Lowest y (top edge of the walkable band) a walker may reach. */
    public static int minY = 175;

    /**
     * Picks the item drawn under a tap (world px) and focuses it; returns false
     * if nothing is there. Tapping the item that is already focused first
     * sends the current position, then triggers the interact key.
     */
    public static boolean tapSelect(int wx, int wy) {
        ItemMap best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap im = (ItemMap) GameScr.vItemMap.elementAt(i);
            // The hit box is 72 px wide and runs from 62 px above the anchor to 18 px below it.
            if (wx < im.x - 36 || wx > im.x + 36 || wy < im.y - 62 || wy > im.y + 18)
                continue;
            // Manhattan distance to a point 14 px above the anchor, so a tap at (im.x+10, im.y-20)
            // scores 10 + 6 = 16. The closest item wins.
            int d = Math.abs(wx - im.x) + Math.abs(wy - (im.y - 14)); // bias toward the item's body
            if (d < bestD) { bestD = d; best = im; }
        }
        if (best == null) return false;

        Char me = Char.getMyChar();
        // A second tap on the focused item interacts with it. The focus fields below are still
        // reassigned, so that item stays focused.
        if (me.itemFocus == best) {
            syncPos(me); // freshen position before interacting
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
        // Sends only when the position differs from the last one sent; cxSend/cySend hold that
        // last sent value.
        if (me.cxSend == me.cx && me.cySend == me.cy) return;
        Service.gI().charMove(me.cx, me.cy);
        me.cxSend = me.cx;
        me.cySend = me.cy;
    }

    /** Touch pad button layout for the given base y, one row per button. */
    public static int[][] pad(int base) {
        // A new array is built on every call, so callers may change it.
        return new int[][] {
            { 39, base - 18, 2, 3, 7 },
            { 39, base + 50, 8, 18, 5 },
            { 5, base + 16, 4, 4, 3 },
            { 73, base + 16, 6, 6, 0 },
        };
    }

    // ---------------------------------------------------------------------
    // Collision: axis-aligned rectangles {x0, y0, x1, y1} plus the pond ellipse.
    // ---------------------------------------------------------------------
    private static final int[][] BLOCKS = {
            { 800, 248, 890, 294 },
            { 758, 280, 772, 290 },
            { 262, 318, 308, 336 },
            {  24, 404, 100, 434 },
            {  12, 440, 108, 468 },
            { 898, 220, 922, 234 },
            { 318, 228, 332, 240 },
            { 721, 320, 735, 332 },
            { 744, 326, 932, 340 },
            { 744, 442, 824, 456 },
            { 852, 442, 932, 456 },
            { 740, 326, 754, 456 },
            { 922, 326, 936, 456 },
    };

    /** Pond: { cx, cy, rx, ry } ellipse. */
    private static final int[] POND = { 255, 400, 62, 36 };

    /** Waypoints outside and inside the pen gate. */
    private static final int[] GATE_OUT  = { 838, 470 };
    private static final int[] GATE_IN   = { 838, 430 };

    /**
     * Shared route for the local char only, consumed front to back by updateMe.
     */
    private static final java.util.ArrayList<int[]> route = new java.util.ArrayList<>();

    /**
     * Walkability: inside any BLOCKS rectangle or the pond ellipse = a wall the
     * walker collides with (movement only, not render order).
     */
    public static boolean blocked(int x, int y) {
        for (int[] b : BLOCKS)
            if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
        // Normalised ellipse test with the edge included: (317, 400) gives dx = 1, dy = 0, sum
        // 1.0, so it is blocked.
        double dx = (x - POND[0]) / (double) POND[2];
        double dy = (y - POND[1]) / (double) POND[3];
        return dx * dx + dy * dy <= 1.0;
    }

    /** The pen interior (excluding its fence blocks). */
    private static boolean inPen(int x, int y) {
        // Strict bounds leave out the fence rectangles at x 740..754 and 922..936, y 326..340 and
        // 442..456.
        return x > 754 && x < 922 && y > 340 && y < 442;
    }

    /**
     * Rebuilds the current destination path. Moves into or out of the pen are
     * routed through the gate. Points inside a collision block snap upward
     * to the nearest free spot.
     */
    private static void setTarget(int x, int y, boolean act) {
        route.clear();
        int guard = 0;
        while (guard++ < 40 && blocked(x, y)) y--;
        Char me = Char.getMyChar();
        boolean meIn = inPen(me.cx, me.cy), toIn = inPen(x, y);
        // A path that enters or leaves the pen passes through the fence gap at x 838: inside point
        // first when leaving, outside point first when entering.
        if (meIn != toIn) {
            route.add(meIn ? GATE_IN : GATE_OUT);
            route.add(meIn ? GATE_OUT : GATE_IN);
        }
        // The final point is always last. updateMe walks only while targetX >= 0 and the route is
        // non-empty.
        route.add(new int[] { x, y });
        targetX = x;
        targetY = y;
        actOnArrive = act;
    }

    // ---------------------------------------------------------------------
    // Per-frame update
    // ---------------------------------------------------------------------

    /**
     * Replaces Char.update() for chars in the farm map.
     * Returns false (caller should run the normal update instead) for any map
     * that isn't the farm, for NPCs and for chars not in the map.
     */
    public static boolean update(Char c) {
        // Only the local char and chars listed in vCharInMap are handled here.
        if (!isFarm() || c instanceof Npc || !(c.me || GameScr.vCharInMap.contains(c)))
            return false; //NPCs and chars outside the map take the normal path

        // Clear leftover momentum, focus and effects of the normal update.
        c.cvx = 0;
        c.cvy = 0;
        c.effect = null; 
        if (c.me) {
            c.charFocus = null;
            c.mobFocus = null;
        }

        // Move points are dropped every frame, so the normal path-following never runs in this
        // map.
        c.vMovePoints.removeAllElements();

        // A pending move point becomes a walk to the focused item or NPC
        // followed by an interaction on arrival.
        if (c.me && c.currentMovePoint != null) {
            // The +4 puts the destination just below the target's anchor. The move point is only a
            // trigger and is discarded below.
            if (c.itemFocus != null) setTarget(c.itemFocus.x, c.itemFocus.y + 4, true);
            else if (c.npcFocus != null) setTarget(c.npcFocus.cx, c.npcFocus.cy + 4, true);
        }
        c.currentMovePoint = null;

        if (c.me) {
            updateMe(c);
        } else if (c.cxMoveLast != 0 || c.cyMoveLast != 0) {
            // Remote speed is a sixth of the larger axis gap, at least 4: 60 px behind gives 10 px
            // per frame, 12 px gives 4. Collision is off so local blocks cannot strand them.
            int sp = Math.max(Math.max(Math.abs(c.cxMoveLast - c.cx), Math.abs(c.cyMoveLast - c.cy)) / 6, 4);
            if (walk(c, c.cxMoveLast, c.cyMoveLast, sp, false) == ARRIVED) {
                // (0, 0) marks that no remote position is pending.
                c.cxMoveLast = 0;
                c.cyMoveLast = 0;
            }
        } else {
            stand(c);
        }

        return true;
    }

    // ---------------------------------------------------------------------
    // Key polling: held direction keys into a movement direction.
    // ---------------------------------------------------------------------

    public static void pollKeys() {
        keyDx = keyDy = 0;
        // Diagonal keys 1, 3, 7 and 9 count on both axes. Left wins over right and up over down
        // when both are held.
        if (GameCanvas.keyHold[4] || GameCanvas.keyHold[1] || GameCanvas.keyHold[7])
            keyDx = -1;
        else if (GameCanvas.keyHold[6] || GameCanvas.keyHold[3] || GameCanvas.keyHold[9])
            keyDx = 1;
        if (GameCanvas.keyHold[2] || GameCanvas.keyHold[1] || GameCanvas.keyHold[3])
            keyDy = -1;
        else if (GameCanvas.keyHold[8] || GameCanvas.keyHold[7] || GameCanvas.keyHold[9])
            keyDy = 1;
    }

    private static void updateMe(Char c) {
        int dx = keyDx, dy = keyDy;
        // The direction is used once, so pollKeys must run every frame to keep the char walking.
        keyDx = keyDy = 0;

        // Any held key cancels the tap route. Aiming 100 px ahead makes walk take a full-speed
        // step in that direction.
        if (dx != 0 || dy != 0) {
            targetX = -1;
            route.clear();
            actOnArrive = false;
            walk(c, c.cx + dx * 100, c.cy + dy * 100, c.getSpeed(), true);
        } else if (targetX >= 0 && !route.isEmpty()) {
            int[] wp = route.get(0);
            int r = walk(c, wp[0], wp[1], c.getSpeed(), true);
            // A stuck step abandons the whole route, gate points included.
            if (r == BLOCKED) {
                route.clear();
                targetX = -1;
                actOnArrive = false;
            } else if (r == ARRIVED) {
                route.remove(0);
                if (route.isEmpty()) {
                    targetX = -1;
                    if (actOnArrive) {
                        actOnArrive = false;
                        // The position is sent before the interact key so the interaction uses the
                        // arrival spot.
                        syncPos(c);
                        // Triggers the interaction through the key-press path.
                        GameCanvas.keyPressedz[5] = true;
                    }
                }
            }
        } else {
            targetX = -1;
            stand(c);
        }
    }

    /** One movement step toward {tx,ty} at up to `speed`, with collision
     *  (slides along a wall by trying each axis independently before giving up). */
    private static final int ARRIVED = 1, BLOCKED = 2;

    /**
     * Returns ARRIVED, BLOCKED, or 0 while still moving.
     */
    private static int walk(Char c, int tx, int ty, int speed, boolean collide) {
        // The target is kept 24 px inside the map edges and never above minY.
        tx = Math.max(24, Math.min(TileMap.pxw - 24, tx));
        ty = Math.max(minY, Math.min(TileMap.pxh - 24, ty));
        int dx = tx - c.cx, dy = ty - c.cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        int nx, ny;
        if (dist <= speed) { nx = tx; ny = ty; }
        else {
            // A step of length speed along the line: dx 30, dy 40 (dist 50) at speed 5 gives (3,
            // 4).
            nx = c.cx + (int) Math.round(dx * speed / dist);
            ny = c.cy + (int) Math.round(dy * speed / dist);
        }
        // First keeps the x move without the y move, then the y move without the x move. If both
        // are blocked the char stands.
        if (collide && blocked(nx, ny)) { // slide along X or Y
            if (nx != c.cx && !blocked(nx, c.cy)) ny = c.cy;
            else if (ny != c.cy && !blocked(c.cx, ny)) nx = c.cx;
            else { stand(c); return BLOCKED; }
        }
        // Arrival needs the exact target. After a slide this usually fails until later steps reach
        // it.
        if (nx == tx && ny == ty) { c.cx = nx; c.cy = ny; stand(c); return ARRIVED; }
        c.cx = nx; c.cy = ny;
        // Facing stays the same on purely vertical moves.
        if (dx > 0) c.cdir = 1; else if (dx < 0) c.cdir = -1;
        c.statusMe = 2;
        // cp1 cycles 0..9, so cf runs 2..6 and changes every second frame.
        c.cp1 = (c.cp1 + 1) % 10;
        c.cf = c.cp1 / 2 + 2;
        return 0;
    }

    /** Idle standing animation. */
    private static void stand(Char c) {
        // The idle counter restarts when coming from another status. cf is 0 for 5 of every 15
        // ticks and 1 for the other 10.
        if (c.statusMe != 1) c.cp1 = 0;
        c.statusMe = 1;
        c.cp1 = (c.cp1 + 1) % 30;
        c.cf = (c.cp1 % 15 < 5) ? 0 : 1;
    }

    // ---------------------------------------------------------------------
    // Sky decoration: clouds + flying birds. Images are loaded lazily once
    // on first use.
    // ---------------------------------------------------------------------

    private static javax.microedition.lcdui.Image[] clouds, birds;
    private static boolean skyLoaded;

    // {image index, phase offset, speed px/sec, sky y}
    private static final int[][] CLOUDS = {
            {2, 0, 6, 4}, {0, 340, 9, 20}, {1, 700, 13, 40},
            {0, 980, 7, 8}, {1, 180, 11, 56},
    };
    private static void loadSky() {
        if (skyLoaded) return;
        // The flag is set before loading, so a failure is never retried. An exception leaves both
        // arrays null and the sky unpainted from then on.
        skyLoaded = true;
        try {
            String p = "/t/a" + MAP_ID + "/";
            clouds = new javax.microedition.lcdui.Image[] {
                    GameCanvas.loadImage(p + "cloud0.png"), GameCanvas.loadImage(p + "cloud1.png"), GameCanvas.loadImage(p + "cloud2.png") };
            birds = new javax.microedition.lcdui.Image[] {
                    GameCanvas.loadImage(p + "bird0.png"), GameCanvas.loadImage(p + "bird1.png") };
        } catch (Exception e) { clouds = null; birds = null; }
    }

    /** Paints drifting clouds, then a bird flock from time to time. */
    public static void paintSky(mGraphics g) {
        if (!isFarm()) return;
        loadSky();
        long t = System.currentTimeMillis();
        // x wraps within [-160, pxw+160). Phase 340 at 9 px/s after 10 s gives 430, drawn at x =
        // 270.
        int span = TileMap.pxw + 320;
        if (clouds != null) for (int[] c : CLOUDS) {
            javax.microedition.lcdui.Image im = clouds[c[0]];
            if (im == null) continue;
            int x = (int) ((c[1] + (t / 1000.0) * c[2]) % span) - 160;
            g.drawImage(im, x, c[3], 0);
        }
        // Birds: one small V-flock crossing the sky periodically.
        if (birds == null || birds[0] == null || birds[1] == null) return;
        // 40 s cycle. The flock flies only during the first 16 s, from x = -60 to pxw+60, with one
        // 8 px sine wave in y (6.28 is about 2π).
        long per = t % 40_000L;
        if (per < 16_000L) {
            double f = per / 16_000.0;
            int bx = (int) (-60 + f * (TileMap.pxw + 120));
            int by = 34 + (int) (8 * Math.sin(f * 6.28));
            // V layout: lead bird + 2 pairs trailing up/down.
            int[][] slots = { {0, 0}, {-14, 6}, {-14, -6}, {-28, 10}, {-26, -10} };
            for (int i = 0; i < slots.length; i++) {
                // Wing images alternate every 160 ms, and neighbouring birds are one image apart.
                javax.microedition.lcdui.Image b = birds[(int) ((t / 160 + i) % 2)];
                g.drawImage(b, bx + slots[i][0], by + slots[i][1], 0);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Animals: map items in the pen that idle, graze and walk around their
    // home position. Items 1816-1827 are idle images, 1832-1855 frame images
    // (two per idle image), 1828-1831 bubbles.
    // ---------------------------------------------------------------------

    // Area the animals may walk in.
    private static final int PEN_X0 = 764, PEN_X1 = 914, PEN_Y0 = 360, PEN_Y1 = 436;

    /**
     * base/4 maps index 0..11 to species 0..2, the index into SPEED and STEP_MS.
     */
    private static final int ANIMAL_FIRST = 1816, ANIMAL_LAST = 1827; // idle set
    private static final int FRAME_FIRST = 1832, FRAME_LAST = 1855; // walk/graze set

    private static final int BUBBLE_FIRST = 1828, BUBBLE_LAST = 1831;
    private static final float[] SPEED = { 11f, 15f, 13f }; // px/sec per species
    private static final int[] STEP_MS = { 190, 140, 160 };  // ms per walk-frame flip

    private static final int IDLE = 0, GRAZE = 1, WALK = 2;

    private static final class Pet {
        boolean animal;
        int hx, hy; // fixed home position
        int base;
        float ox, oy; // offset from home
        float sx, sy, tx, ty; // walk segment start/target (local)
        float curve; long walkStart, walkMs; boolean run;
        int state = IDLE;
        long stateEnd, turnAt, lookUpUntil, nextChew;
        boolean right;
        int frame; // 0 = idle image; 1, 2 = frame images
    }

    private static java.util.IdentityHashMap<ItemMap, Pet> pets = new java.util.IdentityHashMap<>();
    // When a new animal item appears at the same home, it inherits the old state.
    private static final java.util.HashMap<Integer, Pet> lastByHome = new java.util.HashMap<>();
    /**
     * Unique while y stays in 0..4095.
     */
    private static int homeKey(int x, int y) { return x * 4096 + y; }

    private static boolean inRange(ItemMap im, int a, int b) {
        return im.template != null && im.template.id >= a && im.template.id <= b;
    }
    private static double rnd(double a, double b) { return a + Math.random() * (b - a); }
    private static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }

    /** Item id to show for the pet's current direction and frame. */
    private static int itemFor(Pet p) {
        // base 4 facing right gives 1821 at frame 0 and 1832 + 10 + 1 = 1843 at frame 2.
        int id = p.base + (p.right ? 1 : 0);
        return p.frame == 0 ? ANIMAL_FIRST + id : FRAME_FIRST + id * 2 + (p.frame - 1);
    }

    /**
     * Switches a pet to a new state:
     *   - Idle: stands for a while, sometimes turning around.
     *   - Graze: shows the eating frame with occasional head raises.
     *   - Walk: picks a new point in the pen and walks there along a slight
     *     side curve with smoothstep easing; speed varies by species and
     *     occasional runs.
     */
    private static void enter(Pet p, int to, long now, java.util.ArrayList<Pet> all) {
        p.state = to;
        // Grazing shows frame 2. Idle and walk start on the idle image.
        p.frame = to == GRAZE ? 2 : 0;
        if (to == IDLE) {
            p.stateEnd = now + (long) rnd(1500, 4000);
            // 35% chance of one turn in place, 0.5 to 1.4 s in.
            p.turnAt = Math.random() < 0.35 ? now + (long) rnd(500, 1400) : 0;
            return;
        }
        if (to == GRAZE) {
            p.stateEnd = now + (long) rnd(3000, 7500);
            p.nextChew = now + (long) rnd(600, 1300);
            return;
        }
        // Species 0 never runs (see p.run).
        int species = p.base / 4;
        float bestTx = p.ox, bestTy = p.oy;
        // Choose a new destination at least 16 px away and preferably not on top of
        // another pet.
        for (int attempt = 0; attempt < 8; attempt++) {
            // Candidates stay within ±55 / ±22 px of home and inside the pen, stored relative to
            // home.
            float tx = clamp(p.hx + (float) rnd(-55, 55), PEN_X0, PEN_X1) - p.hx;
            float ty = clamp(p.hy + (float) rnd(-22, 22), PEN_Y0, PEN_Y1) - p.hy;
            if (Math.abs(tx - p.ox) + Math.abs(ty - p.oy) < 16) continue;
            boolean bad = false;
            for (Pet o : all) if (o != p && Math.abs(o.hx + o.ox - p.hx - tx) < 26 && Math.abs(o.hy + o.oy - p.hy - ty) < 14) {
                bad = true; break;
            }
            // The last candidate is kept even when crowded. If all 8 are under 16 px away, the pet
            // walks in place for 300 ms.
            bestTx = tx; bestTy = ty;
            if (!bad) break;
        }
        p.sx = p.ox; p.sy = p.oy; p.tx = bestTx; p.ty = bestTy;
        float d = (float) Math.sqrt((p.tx - p.sx) * (p.tx - p.sx) + (p.ty - p.sy) * (p.ty - p.sy));
        p.run = species != 0 && Math.random() < 0.18;
        p.walkStart = now;
        // 39 px at species 1 (15 px/s) takes 2600 ms, and about 1182 ms when running (x2.2). The
        // minimum is 300 ms.
        p.walkMs = Math.max(300, (long) (d / (SPEED[species] * (p.run ? 2.2f : 1)) * 1000));
        p.curve = (float) rnd(-6, 6);
        // Facing is kept when the move is almost purely vertical.
        if (Math.abs(p.tx - p.sx) > 1) p.right = p.tx > p.sx;
    }

    private static void think(Pet p, long now, java.util.ArrayList<Pet> all) {
        int species = p.base / 4;
        if (p.state == WALK) {
            float t = Math.min(1f, (now - p.walkStart) / (float) p.walkMs);
            // Smoothstep: s is 0 at t = 0 and 1 at t = 1, with zero slope at both ends.
            float s = t * t * (3f - 2f * t); // easing: accelerate, then slow
            float dx = p.tx - p.sx, dy = p.ty - p.sy;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Sideways offset sin(πt)·curve, zero at both ends, so the walk ends exactly on the
            // target.
            float c = (float) Math.sin(Math.PI * t) * p.curve; // side bulge
            p.ox = p.sx + dx * s + (len > 0 ? (-dy / len) * c : 0);
            p.oy = p.sy + dy * s + (len > 0 ? (dx / len) * c : 0);
            int step = (int) (STEP_MS[species] / (p.run ? 1.6f : 1f));
            // Alternates frames 1 and 0 every step ms: species 0 running flips every 118 ms.
            p.frame = (int) ((now - p.walkStart) / step) % 2 == 0 ? 1 : 0;
            // After a walk: 55% graze, 45% idle.
            if (t >= 1f) enter(p, Math.random() < 0.55 ? GRAZE : IDLE, now, all);
            return;
        }
        if (p.state == GRAZE) {
            if (now >= p.nextChew) {
                p.nextChew = now + (long) rnd(700, 1500);
                // Occasional head raise.
                if (Math.random() < 0.30) p.lookUpUntil = now + (long) rnd(250, 600);
            }
            p.frame = now < p.lookUpUntil ? 0 : 2;
        } else if (p.turnAt > 0 && now >= p.turnAt) {
            p.right = !p.right; p.turnAt = 0; // a turn in place
        }
        if (now >= p.stateEnd) {
            double r = Math.random();
            if (p.state == IDLE) enter(p, r < 0.55 ? WALK : GRAZE, now, all);
            else enter(p, r < 0.50 ? WALK : IDLE, now, all);
        }
    }

    private static void animatePets() {
        long now = System.currentTimeMillis();
        // Rebuilt every frame, so items gone from vItemMap lose their entry. lastByHome still lets
        // a replacement at the same home resume.
        java.util.IdentityHashMap<ItemMap, Pet> next = new java.util.IdentityHashMap<>();
        java.util.ArrayList<ItemMap> animals = new java.util.ArrayList<>(), bubbles = new java.util.ArrayList<>();
        java.util.ArrayList<Pet> all = new java.util.ArrayList<>();

        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap im = (ItemMap) GameScr.vItemMap.elementAt(i);
            Pet p = pets.get(im);
            if (p == null) {
                if (inRange(im, BUBBLE_FIRST, BUBBLE_LAST)) {
                    p = new Pet();
                    p.hx = im.x; p.hy = im.y; // bubble keeps its spawn position as anchor
                } else if (inRange(im, ANIMAL_FIRST, ANIMAL_LAST) || inRange(im, FRAME_FIRST, FRAME_LAST)) {
                    Pet old = lastByHome.get(homeKey(im.x, im.y));
                    p = old != null ? old : new Pet();
                    p.animal = true; p.hx = im.x; p.hy = im.y;
                    int id = im.template.id;
                    // Frame ids come two per idle image, so both id sets give the same 0..11
                    // index.
                    int idx = id <= ANIMAL_LAST ? id - ANIMAL_FIRST : (id - FRAME_FIRST) / 2;
                    p.base = idx & ~1;
                    // A new pet takes its facing from an odd index and first changes state after
                    // 0.2 to 2.5 s. An inherited pet keeps all its state.
                    if (old == null) { p.right = (idx & 1) == 1; p.stateEnd = now + (long) rnd(200, 2500); }
                } else continue;
            }
            next.put(im, p);
            if (p.animal) { all.add(p); animals.add(im); lastByHome.put(homeKey(p.hx, p.hy), p); }
            else bubbles.add(im);
        }

        for (int i = 0; i < animals.size(); i++) {
            ItemMap im = animals.get(i);
            // animals and all are filled together, so index i refers to the same pet in both.
            Pet p = all.get(i);
            think(p, now, all);
            int want = itemFor(p);
            // The template is swapped only on a change. An unknown id leaves the current one.
            if (im.template.id != want) {
                ItemTemplate t = ItemTemplates.get((short) want);
                if (t != null) im.template = t;
            }
            im.x = p.hx + Math.round(p.ox);
            // Walk frames bob by 1 px.
            im.y = p.hy + Math.round(p.oy) - (p.state == WALK && p.frame == 1 ? 1 : 0);
        }
        // Bubble: follows the first animal with the same home x whose home is
        // up to 40 px below the bubble's anchor.
        for (ItemMap im : bubbles) {
            Pet bp = next.get(im), owner = null;
            // The first match in item order wins. With no owner the bubble stays at its anchor.
            for (Pet p : all) if (p.hx == bp.hx && bp.hy < p.hy && p.hy - bp.hy <= 40) { owner = p; break; }
            im.x = bp.hx + (owner != null ? Math.round(owner.ox) : 0);
            im.y = bp.hy + (owner != null ? Math.round(owner.oy) : 0);
        }
        pets = next;
    }

    // ---------------------------------------------------------------------
    // Depth-sorted paint: characters + map items together, y-sorted so anything
    // lower on screen draws over anything higher.
    // ---------------------------------------------------------------------

    public static void paintDepth(mGraphics g) {
        // Pet animation advances on each paint call.
        animatePets();
        java.util.ArrayList<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
            Object o = GameScr.vCharInMap.elementAt(i);
            if (o != null) list.add(o);
        }
        // The local char is added separately from vCharInMap.
        list.add(Char.getMyChar());
        for (int i = 0; i < GameScr.vItemMap.size(); i++)
            list.add(GameScr.vItemMap.elementAt(i));
        // Lower y paints first. The sort is stable, so ties keep the order chars, my char, items.
        list.sort((a, b) -> Integer.compare(depth(a), depth(b)));

        Char me = Char.getMyChar();
        for (Object o : list) {
            if (o instanceof Char) {
                Char c = (Char) o;
                c.paint(g);
                c.paintEffAttack(g);
            } else {
                ItemMap im = (ItemMap) o;
                // Only a status of zero or below shifts the icon, by that amount in y.
                int deltaY = im.status <= 0 ? im.status : 0;
                SmallImage.drawSmallImage(g, im.template.iconID, im.x, im.y + deltaY, 0, 33);

                // Focus marker above the focused item.
                if (me.itemFocus != null && me.itemFocus.equals(im) && im.status != 2) {
                    SmallImage.drawSmallImage(g, 988, im.x, im.y - 20, 0, StaticObj.VCENTER_HCENTER);
                }
            }
        }
    }

    private static int depth(Object o) {
        // Chars sort by cy, items by y.
        return o instanceof Char ? ((Char) o).cy : ((ItemMap) o).y;
    }

    /** Clears the current walk target. */
    public static void reset() { targetX = -1; actOnArrive = false; }
}
