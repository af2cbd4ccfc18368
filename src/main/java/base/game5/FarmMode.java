package base.game5;

import base.lib.mGraphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.microedition.lcdui.Image;

/**
 * Farm map mode (id 184): pixel-fine walking (no snap to the tile grid),
 * solid blocks and an oval pond that stop movement, and tap-to-approach.
 */
public final class FarmMode {

    public static final int MAP_ID = 184;

    /** Walkable floor band: characters never go above this y. */
    public static int minY = 175;

    private FarmMode() {
    }

    public static boolean isFarm() {
        return TileMap.mapID == MAP_ID;
    }

    /* ---------- target point (tap to move) ----------
     * Tapping a pickup selects it; a focused item or NPC is walked to and
     * acted on when reached. Keys cancel the walk and move freely from
     * wherever the char stands. */

    private static int targetX = -1, targetY = -1;
    private static boolean actOnArrive;

    // cached key vector, updated once per frame by pollKeys()
    private static int keyDx, keyDy;

    /** Tap near a pickup => select it (manual focus). */
    public static boolean tapSelect(int wx, int wy) {
        // Hits lie within 36 px either side of the item and from 62 px above to 18 px below it.
        // Among hits, the nearest wins by Manhattan distance to a point 14 px above the item's y.
        ItemMap best = null;
        int bd = Integer.MAX_VALUE;
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
            if (wx < it.x - 36 || wx > it.x + 36 || wy < it.y - 62 || wy > it.y + 18)
                continue;
            int d = Math.abs(wx - it.x) + Math.abs(wy - (it.y - 14));
            if (d < bd) {
                bd = d;
                best = it;
            }
        }
        if (best == null)
            return false;
        Char m = Char.getMyChar();
        // This is checked before itemFocus is overwritten below. A second tap on the same pickup
        // also queues the action key, after the position is synced.
        if (m.itemFocus == best) {
            // finger-friendly: tapping the selected pickup again picks it up
            syncPos(m); // the effect must be anchored where we stand
            GameCanvas.keyPressedz[5] = true;
        }
        m.mobFocus = null;
        m.charFocus = null;
        m.npcFocus = null;
        m.itemFocus = best;
        Char.isManualFocus = true;
        return true;
    }

    /** Tell the server where we truly are (item effects anchor on it). */
    private static void syncPos(Char m) {
        // It sends only when the position differs from the last one sent, so repeated calls add no
        // traffic.
        if (m.cxSend != m.cx || m.cySend != m.cy) {
            Service.gI().charMove(m.cx, m.cy);
            m.cxSend = m.cx;
            m.cySend = m.cy;
        }
    }

    /* ---------- mobile pad layout ----------
     * Pad widgets positioned relative to the given base y. */
    public static int[][] pad(int spy) {
        // Only the second column depends on spy, and the rows are rebuilt on every call.
        return new int[][] {
                { 39, spy - 18, 2, 3, 7 },
                { 39, spy + 50, 8, 18, 5 },
                { 5, spy + 16, 4, 4, 3 },
                { 73, spy + 16, 6, 6, 0 },
        };
    }

    /* ---------- walkability ---------- */

    // axis-aligned solid blocks (x0,y0,x1,y1)
    private static final int[][] BLOCKS = {
            { 800, 248, 890, 294 },
            { 758, 280, 772, 290 },
            { 262, 318, 308, 336 },
            { 24, 404, 100, 434 },
            { 12, 440, 108, 468 },
            { 898, 220, 922, 234 },
            { 318, 228, 332, 240 },
            { 721, 320, 735, 332 },
            { 744, 326, 932, 340 }, // pen top wall
            { 744, 442, 824, 456 }, // pen bottom wall
            { 852, 442, 932, 456 }, // pen bottom wall, right of the gate opening
            { 740, 326, 754, 456 }, // pen left wall
            { 922, 326, 936, 456 }, // pen right wall
    };

    // the pond: oval {center x, center y, radius x, radius y}, y grows downward
    private static final int[] POND = { 255, 400, 62, 36 };

    // pen gate: walking between pen and outside goes through the opening
    private static final int[] GATE_OUT = { 838, 470 }; // outside, below gate
    private static final int[] GATE_IN = { 838, 430 }; // just inside

    /** Waypoints (besides the goal) for walking between pen <-> outside. */
    private static final java.util.ArrayList<int[]> route = new java.util.ArrayList<int[]>();

    private static final int MOVING = 0, ARRIVED = 1, STUCK = 2;

    /**
     * Edges count as inside for both the blocks and the pond. Example: (317, 400) is the pond's
     * right tip, with dx = 1 and dy = 0, so it is blocked.
     */
    public static boolean blocked(int x, int y) {
        for (int[] b : BLOCKS)
            if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3])
                return true;
        double dx = (x - POND[0]) / (double) POND[2];
        double dy = (y - POND[1]) / (double) POND[3];
        return dx * dx + dy * dy <= 1.0;
    }

    /**
     * The bounds are strict, so points on the fence lines themselves count as outside.
     */
    private static boolean inPen(int x, int y) {
        return x > 754 && x < 922 && y > 340 && y < 442; // between the fences
    }

    private static void setTarget(int x, int y, boolean act) {
        route.clear();
        // The goal moves up by at most 40 px. If it is still inside an obstacle after that, it is
        // kept as is and the walk may end STUCK.
        for (int i = 0; i < 40 && blocked(x, y); i++)
            y--; // lift goals buried in walls
        Char m = Char.getMyChar();
        // Pen membership is judged from where my char stands now. When it differs from the goal's,
        // two gate waypoints are queued before the goal so the path goes through the opening.
        boolean meIn = inPen(m.cx, m.cy), goalIn = inPen(x, y);
        if (meIn != goalIn) {
            route.add(meIn ? GATE_IN : GATE_OUT); // step to the gate
            route.add(meIn ? GATE_OUT : GATE_IN); // cross the fence
        }
        route.add(new int[] { x, y });
        targetX = x;
        targetY = y;
        actOnArrive = act;
    }

    /* ---------- movement ---------- */

    /**
     * Override movement for the farm map. Returns false when not handled
     * (other maps, NPCs, characters no longer in the map).
     */
    public static boolean update(Char c) {
        // Returning false leaves movement to the caller's own code.
        if (!isFarm() || c instanceof Npc)
            return false;
        // safety net: never move objects the game no longer tracks
        if (!c.me && !GameScr.vCharInMap.contains(c))
            return false;
        // Server velocity, effects and path points are wiped every frame, so only this code moves
        // chars on this map.
        c.cvx = 0;
        c.cvy = 0;
        c.effect = null;
        if (c.me) {
            // auto-follow disabled: we never chase mobs or other characters
            c.charFocus = null;
            c.mobFocus = null;
        }
        c.vMovePoints.removeAllElements(); // never follow server path snaps
        // currentMovePoint only signals that a move was requested, and it is cleared right after.
        if (c.me && c.currentMovePoint != null) {
            // a move request walks to the focused item/NPC and acts on arrival
            if (c.itemFocus != null)
                setTarget(c.itemFocus.x, c.itemFocus.y + 4, true); // pick it up
            else if (c.npcFocus != null)
                setTarget(c.npcFocus.cx, c.npcFocus.cy + 4, true);
        }
        c.currentMovePoint = null;
        if (c.me) {
            updateMe(c);
        } else if (c.cxMoveLast == 0 && c.cyMoveLast == 0) {
            stand(c); // no move target: idle
        } else {
            // other chars move towards their last reported position
            int jump = Math.max(4, Math.max(Math.abs(c.cxMoveLast - c.cx), Math.abs(c.cyMoveLast - c.cy)) / 6);
            // Other chars close a sixth of the larger axis gap per frame, at least 4 px. Example:
            // 60 px behind gives 10 px this frame and 9 the next. Collision is off for them, so
            // they reach the reported position even through blocks and the pond.
            if (walk(c, c.cxMoveLast, c.cyMoveLast, jump, false) == ARRIVED) {
                // 0,0 marks no pending target, so arrival sends the char back to idle.
                c.cxMoveLast = 0;
                c.cyMoveLast = 0;
            }
        }
        return true;
    }

    /** Key vector, polled once per frame. */
    public static void pollKeys() {
        keyDx = 0;
        keyDy = 0;
        // Diagonal keys 1, 3, 7 and 9 feed both axes. Left wins over right and up over down when
        // both are held.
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
        int dirX = keyDx, dirY = keyDy;
        // These are cleared so that a frame without pollKeys does not repeat the last move.
        keyDx = 0;
        keyDy = 0; // consume
        if (dirX != 0 || dirY != 0) {
            targetX = -1; // manual keys cancel a tap-move
            route.clear();
            actOnArrive = false; // walking away cancels auto-pickup
            // Aiming 100 px ahead keeps each step at full speed and never reports ARRIVED. walk
            // clamps the point to the map.
            walk(c, c.cx + dirX * 100, c.cy + dirY * 100, c.getSpeed(), true);
            return;
        }
        // A targetX of -1 means no tap-move even if waypoints remain. They are cleared by the next
        // setTarget.
        if (targetX < 0 || route.isEmpty()) {
            targetX = -1;
            stand(c);
            return;
        }
        int[] wp = route.get(0);
        // Only the first waypoint is walked toward, and it is removed once reached.
        int r = walk(c, wp[0], wp[1], c.getSpeed(), true);
        if (r == STUCK) {
            // cannot get further: drop the route silently
            route.clear();
            targetX = -1;
            actOnArrive = false;
        } else if (r == ARRIVED) {
            route.remove(0);
            if (route.isEmpty()) {
                targetX = -1;
                if (actOnArrive) {
                    actOnArrive = false;
                    // auto-pickup: sync the real position (effects anchor on the
                    // server's last-known coords), then press the action key
                    syncPos(c);
                    GameCanvas.keyPressedz[5] = true;
                }
            }
        }
    }

    /**
     * Step toward (tx,ty) by the given speed; with collision on, slides along
     * obstacles and returns STUCK when no axis is free.
     */
    private static int walk(Char c, int tx, int ty, int step, boolean collide) {
        // Targets are kept 24 px from the left, right and bottom map edges and never above minY.
        tx = Math.max(24, Math.min(TileMap.pxw - 24, tx));
        ty = Math.max(minY, Math.min(TileMap.pxh - 24, ty));
        int dx = tx - c.cx, dy = ty - c.cy;
        int nx, ny;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len <= step) {
            nx = tx;
            ny = ty;
        } else {
            // The step is scaled along the direction. Example: dx 30, dy 40, len 50 and step 5
            // give a move of 3, 4.
            nx = c.cx + (int) Math.round(dx * step / len);
            ny = c.cy + (int) Math.round(dy * step / len);
        }
        // A horizontal slide is tried first, then a vertical one. When both are blocked, the char
        // stays put.
        if (collide && blocked(nx, ny)) {
            // try axis slides so we hug the obstacle instead of freezing
            if (nx != c.cx && !blocked(nx, c.cy))
                ny = c.cy;
            else if (ny != c.cy && !blocked(c.cx, ny))
                nx = c.cx;
            else {
                stand(c);
                return STUCK;
            }
        }
        // This is exact equality only, so after a slide the target is usually not reached this
        // frame.
        if (nx == tx && ny == ty) {
            c.cx = nx;
            c.cy = ny;
            stand(c);
            return ARRIVED;
        }
        c.cx = nx;
        c.cy = ny;
        if (dx > 0)
            c.cdir = 1;
        else if (dx < 0)
            c.cdir = -1;
        // walk frames cycle 2..6
        c.statusMe = 2;
        // cp1 runs 0..9, so cf = cp1/2 + 2 steps through 2..6, showing each frame twice.
        c.cp1 = (c.cp1 + 1) % 10;
        c.cf = (c.cp1 >> 1) + 2;
        return MOVING;
    }

    private static void stand(Char c) {
        // The idle cycle restarts only when switching in from another status.
        if (c.statusMe != 1) {
            c.cp1 = 0;
        }
        c.statusMe = 1;
        c.cp1 = (c.cp1 + 1) % 30;
        // Over 30 ticks, cf is 0 for ticks 0-4 and 15-19 and 1 otherwise.
        c.cf = c.cp1 % 15 < 5 ? 0 : 1;
    }

    /* ---------- sky: clouds + flying birds (screen-space dressing) ---------- */

    // {image index, start x, speed px/s, y}
    private static final int[][] CLOUDS = {
            { 2, 0, 6, 4 },
            { 0, 340, 9, 20 },
            { 1, 700, 13, 40 },
            { 0, 980, 7, 8 },
            { 1, 180, 11, 56 },
    };

    private static Image[] clouds, birds;
    private static boolean skyLoaded;

    private static void loadSky() {
        if (skyLoaded)
            return;
        // This is set before loading so a failure is not retried every frame. In that case the sky
        // stays empty.
        skyLoaded = true;
        try { // standalone images in the tileset folder
            String d = "/t/a184/";
            clouds = new Image[] {
                    GameCanvas.loadImage(d + "cloud0.png"),
                    GameCanvas.loadImage(d + "cloud1.png"),
                    GameCanvas.loadImage(d + "cloud2.png"),
            };
            birds = new Image[] { GameCanvas.loadImage(d + "bird0.png"), GameCanvas.loadImage(d + "bird1.png") };
        } catch (Exception e) {
            clouds = null;
            birds = null;
        }
    }

    public static void paintSky(mGraphics g) {
        if (!isFarm())
            return;
        loadSky();
        long now = System.currentTimeMillis();
        // Clouds wrap over the map width plus 320 and are shifted 160 left, so they enter and
        // leave fully off the map. Example: at 6 px/s a cloud moves 60 px in 10 s.
        int span = TileMap.pxw + 320;
        if (clouds != null)
            for (int[] cl : CLOUDS) {
                // cl[0] must be 0..2, matching the three cloud images.
                Image im = clouds[cl[0]];
                if (im == null)
                    continue;
                int x = (int) ((cl[1] + now / 1000.0 * cl[2]) % span) - 160;
                g.drawImage(im, x, cl[3], 0);
            }
        if (birds != null && birds[0] != null && birds[1] != null) {
            // a bird group sweeps across for 16s every 40s
            long period = 40000;
            long ph = now % period;
            if (ph < 16000) {
                double t = ph / 16000.0;
                // bx goes from -60 to the map width + 60 over the 16 s sweep. by bobs 8 px around
                // 34 through one sine period.
                int bx = (int) (-60 + t * (TileMap.pxw + 120));
                int by = 34 + (int) (8 * Math.sin(t * 6.28));
                // flock shape: lead + two wings
                int[][] flock = { { 0, 0 }, { -14, 6 }, { -14, -6 }, { -28, 10 }, { -26, -10 } };
                for (int k = 0; k < flock.length; k++) {
                    // Frames alternate every 160 ms, and adding k puts neighbouring birds out of
                    // phase.
                    int fr = (int) ((now / 160 + k) % 2); // wing flap
                    g.drawImage(birds[fr], bx + flock[k][0], by + flock[k][1], 0);
                }
            }
        }
    }

    /* ---------- pen animals (autonomous AI) ----------
     * Each animal item wanders inside the pen around its spawn point:
     * idling, grazing and walking between spots. Its item template is
     * swapped every frame to show the right pose, and bubble items follow
     * the animal below them. */

    private static final int ANIMAL_FIRST = 1816;
    private static final int ANIMAL_LAST = 1827;
    private static final int FRAME_FIRST = 1832;
    private static final int FRAME_LAST = 1855;
    private static final int BUBBLE_FIRST = 1828;
    private static final int BUBBLE_LAST = 1831;
    private static final int PEN_X0 = 764;
    private static final int PEN_X1 = 914;
    private static final int PEN_Y0 = 360;
    private static final int PEN_Y1 = 436;

    /**
     * These are indexed by type = base / 4, so base must stay below 12.
     */
    private static final float[] SPEED = { 11f, 15f, 13f }; // px/s per animal type
    private static final int[] STEP_MS = { 190, 140, 160 }; // walk cycle per type
    private static final int IDLE = 0, GRAZE = 1, WALK = 2;

    private static final class Pet {
        boolean animal; // animal frames; false = bubble
        int hx, hy; // home position (spawn point)
        int base; // animal frame base
        float ox, oy; // current body offset from home
        float sx, sy, tx, ty, curve; // current walk segment
        long walkStart, walkMs;
        boolean run;
        int state = IDLE;
        long stateEnd, turnAt, lookUpUntil, nextChew;
        boolean right;
        int frame;
    }

    private static java.util.IdentityHashMap<ItemMap, Pet> pets = new java.util.IdentityHashMap<ItemMap, Pet>();

    // last pet seen for a home position: brief visibility blinks must not
    // re-create (and re-roll) the pet every time it reappears
    private static final java.util.HashMap<Integer, Pet> lastByHome = new java.util.HashMap<Integer, Pet>();

    /**
     * Keys are unique while y stays below 4096 and x is non-negative.
     */
    private static int homeKey(int x, int y) {
        return (x << 12) + y;
    }

    private static boolean inRange(ItemMap it, int a, int b) {
        return it.template != null && it.template.id >= a && it.template.id <= b;
    }

    private static double rnd(double a, double b) {
        return a + Math.random() * (b - a);
    }

    private static int itemFor(Pet p) {
        int idx = p.base + (p.right ? 1 : 0);
        // Frame 0 uses the animal id, while frames 1 and 2 use two consecutive frame ids per
        // index. Example: base 4 facing right gives idx 5, so the ids are 1821, 1842 and 1843.
        return p.frame == 0 ? ANIMAL_FIRST + idx : FRAME_FIRST + idx * 2 + (p.frame - 1);
    }

    private static void enter(Pet p, int state, long now, java.util.ArrayList<Pet> others) {
        p.state = state;
        p.frame = state == GRAZE ? 2 : 0;
        if (state == IDLE) {
            p.stateEnd = now + (long) rnd(1500, 4000);
            p.turnAt = Math.random() < 0.35 ? now + (long) rnd(500, 1400) : 0;
        } else if (state == WALK) {
            int type = p.base / 4;
            // destination: near home, not clustered with others
            float sx = p.ox, sy = p.oy;
            // Up to 8 random spots are tried within 55 px in x and 22 px in y of home, clamped to
            // the pen. Spots under 16 px (Manhattan) from the current offset are skipped. If every
            // try clashes, the last candidate is still used. If all were too close, the pet walks
            // in place for 300 ms.
            for (int tryN = 0; tryN < 8; tryN++) {
                float cx = clamp(p.hx + (float) rnd(-55, 55), PEN_X0, PEN_X1) - p.hx;
                float cy = clamp(p.hy + (float) rnd(-22, 22), PEN_Y0, PEN_Y1) - p.hy;
                if (Math.abs(cx - p.ox) + Math.abs(cy - p.oy) < 16)
                    continue;
                boolean clash = false;
                // A clash means another pet's body is within 26 px horizontally and 14 px
                // vertically of the spot.
                for (Pet o : others)
                    if (o != p && Math.abs(o.hx + o.ox - p.hx - cx) < 26
                            && Math.abs(o.hy + o.oy - p.hy - cy) < 14) {
                        clash = true;
                        break;
                    }
                sx = cx;
                sy = cy;
                if (!clash)
                    break;
            }
            p.sx = p.ox;
            p.sy = p.oy;
            p.tx = sx;
            p.ty = sy;
            float dist = (float) Math.sqrt((p.tx - p.sx) * (p.tx - p.sx) + (p.ty - p.sy) * (p.ty - p.sy));
            // Type 0 never dashes.
            p.run = type != 0 && Math.random() < 0.18; // dash now and then
            float v = SPEED[type] * (p.run ? 2.2f : 1f);
            p.walkStart = now;
            // The duration comes from distance and speed, with a minimum of 300 ms. Example: 44 px
            // at 11 px/s takes 4000 ms, and a type 1 dash at 33 px/s takes 1333 ms.
            p.walkMs = Math.max(300, (long) (dist / v * 1000));
            p.curve = (float) rnd(-6, 6);
            // Facing changes only when the horizontal move exceeds 1 px.
            if (Math.abs(p.tx - p.sx) > 1)
                p.right = p.tx > p.sx;
        } else {
            p.stateEnd = now + (long) rnd(3000, 7500);
            p.nextChew = now + (long) rnd(600, 1300);
        }
    }

    private static void think(Pet p, long now, java.util.ArrayList<Pet> others) {
        int type = p.base / 4;
        if (p.state == WALK) {
            float t = Math.min(1f, (float) (now - p.walkStart) / p.walkMs);
            // This is a smoothstep: e goes from 0 to 1 with zero speed at both ends.
            float e = t * t * (3 - 2 * t); // ease in/out
            float dx = p.tx - p.sx, dy = p.ty - p.sy;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // The sideways bulge runs perpendicular to the segment and peaks at mid-walk. It is
            // zero at both ends, so the walk still ends exactly on the target.
            float arc = (float) Math.sin(Math.PI * t) * p.curve; // slightly curved path
            p.ox = p.sx + dx * e + (d > 0 ? -dy / d * arc : 0);
            p.oy = p.sy + dy * e + (d > 0 ? dx / d * arc : 0);
            // Example: type 1 shows each frame for 140 ms, or 87 ms when dashing.
            int step = (int) (STEP_MS[type] / (p.run ? 1.6f : 1f));
            p.frame = (int) ((now - p.walkStart) / step) % 2 == 0 ? 1 : 0;
            if (t >= 1f)
                enter(p, Math.random() < 0.55 ? GRAZE : IDLE, now, others);
            return;
        }
        // standing states
        if (p.state == GRAZE) {
            if (now >= p.nextChew) { // random gaps between bites
                p.nextChew = now + (long) rnd(700, 1500);
                if (Math.random() < 0.3)
                    p.lookUpUntil = now + (long) rnd(250, 600); // occasional glance
            }
            p.frame = now < p.lookUpUntil ? 0 : 2;
        } else if (p.turnAt > 0 && now >= p.turnAt) { // idle: sometimes turn in place
            p.right = !p.right;
            p.turnAt = 0;
        }
        // From idle there is a 55% chance to walk, otherwise graze. From grazing there is a 50%
        // chance to walk, otherwise idle. A walk ends in grazing 55% of the time.
        if (now >= p.stateEnd) {
            double r = Math.random();
            if (p.state == IDLE)
                enter(p, r < 0.55 ? WALK : GRAZE, now, others);
            else
                enter(p, r < 0.5 ? WALK : IDLE, now, others);
        }
    }

    private static void animatePets() {
        long now = System.currentTimeMillis();
        // The map is rebuilt each frame from vItemMap, so pets of items that left the list are
        // dropped. lastByHome still keeps them by spawn point.
        java.util.IdentityHashMap<ItemMap, Pet> next = new java.util.IdentityHashMap<ItemMap, Pet>();
        java.util.ArrayList<ItemMap> animals = new java.util.ArrayList<ItemMap>();
        java.util.ArrayList<ItemMap> bubbles = new java.util.ArrayList<ItemMap>();
        java.util.ArrayList<Pet> animalPets = new java.util.ArrayList<Pet>();
        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
            Pet p = pets.get(it);
            if (p == null) {
                if (inRange(it, BUBBLE_FIRST, BUBBLE_LAST)) {
                    p = new Pet(); // a fresh bubble spawn
                    p.hx = it.x;
                    p.hy = it.y;
                } else if (inRange(it, ANIMAL_FIRST, ANIMAL_LAST) || inRange(it, FRAME_FIRST, FRAME_LAST)) {
                    // Reused pets keep their state and facing, and only the fields derived from
                    // the item are refreshed.
                    Pet old = lastByHome.get(homeKey(it.x, it.y));
                    p = old != null ? old : new Pet(); // reuse on reappear
                    p.animal = true;
                    p.hx = it.x;
                    p.hy = it.y;
                    int id = it.template.id;
                    // Example: frame id 1843 gives idx 5 and base 4, facing right on a first
                    // spawn.
                    int idx = id <= ANIMAL_LAST ? id - ANIMAL_FIRST : (id - FRAME_FIRST) / 2;
                    p.base = idx & ~1; // left/right pair base
                    if (old == null) {
                        p.right = (idx & 1) == 1;
                        p.stateEnd = now + (long) rnd(200, 2500); // desynchronize start
                    }
                } else
                    continue; // non-pet item: untouched
            }
            next.put(it, p);
            if (p.animal) {
                animals.add(it);
                animalPets.add(p);
                lastByHome.put(homeKey(p.hx, p.hy), p);
            } else
                bubbles.add(it);
        }
        for (int i = 0; i < animals.size(); i++) {
            ItemMap it = animals.get(i);
            Pet p = animalPets.get(i);
            think(p, now, animalPets);
            // The template is swapped only when the id differs, and an unknown id keeps the
            // current one.
            int want = itemFor(p);
            if (it.template.id != want) {
                ItemTemplate t = ItemTemplates.get((short) want);
                if (t != null)
                    it.template = t;
            }
            it.x = p.hx + Math.round(p.ox);
            // Walk frame 1 lifts the body 1 px to give a small bob.
            it.y = p.hy + Math.round(p.oy) - (p.state == WALK && p.frame == 1 ? 1 : 0);
        }
        // The owner is the first animal with the same home x whose home lies 1 to 40 px below the
        // bubble's.
        for (ItemMap b : bubbles) { // bubbles follow the animal just below them
            Pet bp = next.get(b);
            Pet owner = null;
            for (Pet p : animalPets)
                if (p.hx == bp.hx && bp.hy < p.hy && p.hy - bp.hy <= 40) {
                    owner = p;
                    break;
                }
            b.x = bp.hx + (owner != null ? Math.round(owner.ox) : 0);
            b.y = bp.hy + (owner != null ? Math.round(owner.oy) : 0);
        }
        pets = next; // removed instances age out automatically
    }

    private static float clamp(float v, float a, float b) {
        return Math.max(a, Math.min(b, v));
    }

    /* ---------- depth ordering (proper overlap both ways) ---------- */

    /**
     * Paint chars + items sorted by vertical position so nearer objects
     * overlap farther ones.
     */
    public static void paintDepth(mGraphics g) {
        animatePets();
        ArrayList<Object> list = new ArrayList<Object>();

        for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
            Object o = GameScr.vCharInMap.elementAt(i);
            if (o != null) {
                list.add(o);
            }
        }
        list.add(Char.getMyChar());

        for (int i = 0; i < GameScr.vItemMap.size(); i++) {
            list.add(GameScr.vItemMap.elementAt(i));
        }

        // List.sort is stable, so ties keep insertion order: other chars, then my char, then
        // items.
        list.sort((a, b) -> Integer.compare(depth(a), depth(b)));

        Char me = Char.getMyChar();
        for (Object o : list) {
            if (o instanceof Char) {
                Char c = (Char) o;
                c.paint(g); // draws the character
                c.paintEffAttack(g); // attack effects
            } else {
                ItemMap it = (ItemMap) o;
                // A non-positive status lifts the icon by that many pixels, while a positive
                // status draws it at its own y.
                int dy = it.status <= 0 ? it.status : 0;
                SmallImage.drawSmallImage(g, it.template.iconID, it.x, it.y + dy, 0, 33);
                if (me.itemFocus != null && me.itemFocus.equals(it) && it.status != 2) {
                    SmallImage.drawSmallImage(g, 988, it.x, it.y - 20, 0, StaticObj.VCENTER_HCENTER);
                }
            }
        }
    }

    /**
     * Anything that is not a Char is cast to ItemMap.
     */
    private static int depth(Object o) {
        return o instanceof Char ? ((Char) o).cy : ((ItemMap) o).y;
    }

    /** Per-map reset hook. */
    public static void reset() {
        // The route is left in place because updateMe ignores it while targetX is -1.
        targetX = -1;
        actOnArrive = false;
    }
}
