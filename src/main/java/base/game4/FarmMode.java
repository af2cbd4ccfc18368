/*
 * Runs the farm map, which isFarm identifies by map id. It moves characters with box and pond
 * collision, lets a tap focus a map item, and routes walks through the pen gate. It also paints
 * drifting clouds and a bird flock, animates animal items inside the pen, and draws characters and
 * items sorted by y. update takes over a character's movement. The local player is steered by
 * keyDx/keyDy (set by pollKeys, used once by updateMe) or by the route that setTarget fills and
 * updateMe empties. paintDepth runs animatePets before sorting, so items are drawn at their new
 * positions.
 */
package base.game4;

import base.lib.mGraphics;

import java.util.HashMap;

import javax.microedition.lcdui.Image;

public final class FarmMode {
  private FarmMode() {}

  public static final int MAP_ID = 184;
  /**
   * walk clamps every target y into minY..pxh-24, so no character is moved above this line.
   */
  public static int minY = 175; // top edge of the walkable area

  /**
   * Each box is inclusive on all four edges, because blocked compares with >= and <=.
   */
  private static final int[][] BLOCKS = {
    // x1, y1, x2, y2
    {800, 248, 890, 294},
    {758, 280, 772, 290},
    {262, 318, 308, 336},
    {24, 404, 100, 434},
    {12, 440, 108, 468},
    {898, 220, 922, 234},
    {318, 228, 332, 240},
    {721, 320, 735, 332},
    {744, 326, 932, 340},
    // fence on both sides of the gate
    {744, 442, 824, 456},
    {852, 442, 932, 456},
    // side fences of the pen
    {740, 326, 754, 456},
    {922, 326, 936, 456},
  };
  // the pond: standing spots must stay outside this ellipse
  private static final int[] POND = {255, 400, 62, 36}; // cx, cy, rx, ry
  /**
   * GATE_OUT lies below the gate gap (x 824..852) in the lower fence, and GATE_IN lies above it;
   * inPen counts only GATE_IN as inside.
   */
  private static final int[] GATE_OUT = {838, 470};
  private static final int[] GATE_IN = {838, 430};

  /**
   * Waypoints of the local player's current walk: index 0 is the next goal, and the last entry is
   * always the trimmed target.
   */
  private static final java.util.ArrayList<int[]> route = new java.util.ArrayList<>();

  // ---- walking ----------------------------------------------------------------
  private static int targetX = -1, targetY = -1; // collision-trimmed destination of the route
  private static boolean actOnArrive; // press fire once the destination is reached

  public static boolean isFarm() {
    return TileMap.mapID == MAP_ID;
  }

  /**
   * An item counts as hit when the tap lies within 36 px sideways, 62 px above or 18 px below it.
   * The nearest hit wins by Manhattan distance to a point 14 px above the item. Example: item
   * (500,300), tap (510,290) gives 10+4=14. On ties the earlier item wins. With no hit, nothing
   * changes and false is returned.
   */
  public static boolean tapSelect(int wx, int wy) {
    ItemMap best = null;
    int bestD = Integer.MAX_VALUE;
    for (int i = 0; i < GameScr.vItemMap.size(); i++) {
      ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
      if (wx < it.x - 36 || wx > it.x + 36 || wy < it.y - 62 || wy > it.y + 18) continue;
      int d = Math.abs(wx - it.x) + Math.abs(wy - (it.y - 14));
      if (d < bestD) {
        bestD = d;
        best = it;
      }
    }
    if (best == null) return false;
    Char me = Char.getMyChar();
    // a second tap on the focused item acts on it
    if (me.itemFocus == best) {
      // The position is synced before the press so the server sees where the action happens.
      syncPos(me);
      GameCanvas.keyPressedz[5] = true;
    }
    // Only one focus kind may stay set, so the others are cleared.
    me.mobFocus = null;
    me.charFocus = null;
    me.npcFocus = null;
    me.itemFocus = best;
    Char.isManualFocus = true;
    return true;
  }

  /**
   * cxSend/cySend hold the last position sent, so calling this again without moving sends nothing.
   */
  private static void syncPos(Char c) {
    // send the current position to the server if it changed
    if (c.cxSend != c.cx || c.cySend != c.cy) {
      Service.gI().charMove(c.cx, c.cy);
      c.cxSend = c.cx;
      c.cySend = c.cy;
    }
  }

  /**
   * Builds a new 4x5 array on every call; only the second column depends on y0 (y0-18, y0+50,
   * y0+16, y0+16).
   */
  public static int[][] pad(int y0) {
    return new int[][] {
      {39, y0 - 18, 2, 3, 7},
      {39, y0 + 50, 8, 18, 5},
      {5, y0 + 16, 4, 4, 3},
      {73, y0 + 16, 6, 6, 0},
    };
  }

  /**
   * Tests the boxes first, then the pond ellipse after scaling by its radii. For example,
   * (317,400) gives dx=1, dy=0, so the sum is 1 and it is blocked, while (318,400) is free.
   */
  public static boolean blocked(int x, int y) {
    for (int[] b : BLOCKS) {
      if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
    }
    double dx = (x - POND[0]) / (double) POND[2], dy = (y - POND[1]) / (double) POND[3];
    return dx * dx + dy * dy <= 1.0;
  }

  /**
   * Strict bounds: the inner edges of the side fences, the bottom of the top fence and the top of
   * the gate fence.
   */
  private static boolean inPen(int x, int y) {
    return x > 754 && x < 922 && y > 340 && y < 442;
  }

  // 3 steps max: when the target is on the other side of the pen fence, the route passes both
  // gate points (inside first when leaving the pen, outside first when entering it).
  // A blocked target is moved up until it is free (at most 40px).
  private static void setTarget(int x, int y, boolean act) {
    route.clear();
    int k = 0;
    while (k++ < 40 && blocked(x, y)) y--;
    Char me = Char.getMyChar();
    boolean meIn = inPen(me.cx, me.cy);
    // Example: standing at (800,400) inside the pen with a target of (300,250) outside gives the
    // route GATE_IN, GATE_OUT, target.
    if (meIn != inPen(x, y)) {
      route.add(meIn ? GATE_IN : GATE_OUT);
      route.add(meIn ? GATE_OUT : GATE_IN);
    }
    route.add(new int[] {x, y});
    targetX = x;
    targetY = y;
    actOnArrive = act;
  }

  /**
   * Returns false so the caller handles the character itself; true means this class moved it for
   * this call. Velocity, effect and server move points are dropped first so no other motion adds
   * to this one.
   */
  public static boolean update(Char c) {
    if (!isFarm() || c instanceof Npc) return false;
    if (!c.me && !GameScr.vCharInMap.contains(c)) return false;
    c.cvx = 0;
    c.cvy = 0;
    c.effect = null;
    if (c.me) {
      c.charFocus = null;
      c.mobFocus = null;
    }
    c.vMovePoints.removeAllElements();
    // For the local player, a pending currentMovePoint becomes a route to the focused item or NPC,
    // 4 px below it, with an action on arrival. Clearing it at the end stops the usual movement
    // from also running.
    if (c.me && c.currentMovePoint != null) {
      if (c.itemFocus != null) setTarget(c.itemFocus.x, c.itemFocus.y + 4, true);
      else if (c.npcFocus != null) setTarget(c.npcFocus.cx, c.npcFocus.cy + 4, true);
    }
    c.currentMovePoint = null;
    if (c.me) updateMe(c);
    else if (c.cxMoveLast != 0 || c.cyMoveLast != 0) {
      // Other players chase their last server position with a step of max(4, remaining/6) and no
      // collision, so they slow down as they close in: 60 px away gives 10, and 12 px gives 4.
      // Reaching it resets the pair to the 0,0 "nothing pending" value.
      int dist = Math.max(Math.abs(c.cxMoveLast - c.cx), Math.abs(c.cyMoveLast - c.cy));
      if (walk(c, c.cxMoveLast, c.cyMoveLast, Math.max(4, dist / 6), false) == ARRIVED) {
        c.cxMoveLast = 0;
        c.cyMoveLast = 0;
      }
    } else stand(c);
    return true;
  }

  private static int keyDx, keyDy; // polled per frame from GameCanvas.keyHold

  /**
   * Left is checked before right, and up before down, so opposite keys held together resolve to
   * left and up. Keys 1, 3, 7 and 9 each set both axes.
   */
  public static void pollKeys() {
    keyDx = 0;
    keyDy = 0;
    if (GameCanvas.keyHold[4] || GameCanvas.keyHold[1] || GameCanvas.keyHold[7]) keyDx = -1;
    else if (GameCanvas.keyHold[6] || GameCanvas.keyHold[3] || GameCanvas.keyHold[9]) keyDx = 1;
    if (GameCanvas.keyHold[2] || GameCanvas.keyHold[1] || GameCanvas.keyHold[3]) keyDy = -1;
    else if (GameCanvas.keyHold[8] || GameCanvas.keyHold[7] || GameCanvas.keyHold[9]) keyDy = 1;
  }

  /**
   * The key deltas are zeroed as they are read, so a direction acts only once per pollKeys call.
   */
  private static void updateMe(Char c) {
    int dx = keyDx, dy = keyDy;
    keyDx = 0;
    keyDy = 0;
    if (dx != 0 || dy != 0) {
      // keyboard direction wins immediately: pending target/route must not pull the avatar back
      targetX = -1;
      route.clear();
      actOnArrive = false;
      // Aims at a point 100 px away, which is farther than any single step, so the avatar keeps
      // walking in that direction and still slides along obstacles.
      walk(c, c.cx + dx * 100, c.cy + dy * 100, c.getSpeed(), true);
      return;
    }
    // A negative targetX also covers reset, which leaves the route in place; it is ignored here
    // until setTarget clears it.
    if (targetX < 0 || route.isEmpty()) {
      targetX = -1;
      stand(c);
      return;
    }
    int[] wp = route.get(0);
    int r = walk(c, wp[0], wp[1], c.getSpeed(), true);
    // STUCK drops the whole walk and its pending action. ARRIVED pops the waypoint, and when the
    // last one is reached it syncs and presses the action key once.
    if (r == STUCK) {
      route.clear();
      targetX = -1;
      actOnArrive = false;
    } else if (r == ARRIVED) {
      route.remove(0);
      if (route.isEmpty()) {
        targetX = -1;
        if (actOnArrive) {
          actOnArrive = false;
          syncPos(c);
          GameCanvas.keyPressedz[5] = true;
        }
      }
    }
  }

  private static final int MOVING = 0, ARRIVED = 1, STUCK = 2;

  // collide=false is used for other players, who follow the server position
  private static int walk(Char c, int tx, int ty, int speed, boolean collide) {
    // Keeps 24 px from the map's left, right and bottom edges and keeps y at or below minY.
    tx = Math.max(24, Math.min(TileMap.pxw - 24, tx));
    ty = Math.max(minY, Math.min(TileMap.pxh - 24, ty));
    int dx = tx - c.cx, dy = ty - c.cy;
    double len = Math.sqrt(dx * dx + dy * dy);
    int nx, ny;
    // Snaps to the target when it is within one step. Otherwise it steps by speed along the
    // direction: (100,100) toward (130,140) at speed 10 has length 50, so it moves to (106,108).
    if (len <= speed) {
      nx = tx;
      ny = ty;
    } else {
      nx = c.cx + (int) Math.round(dx * speed / len);
      ny = c.cy + (int) Math.round(dy * speed / len);
    }
    // slide along obstacles instead of stopping dead
    if (collide && blocked(nx, ny)) {
      if (nx != c.cx && !blocked(nx, c.cy)) ny = c.cy;
      else if (ny != c.cy && !blocked(c.cx, ny)) nx = c.cx;
      else {
        stand(c);
        return STUCK;
      }
    }
    if (nx == tx && ny == ty) {
      c.cx = nx;
      c.cy = ny;
      stand(c);
      return ARRIVED;
    }
    c.cx = nx;
    c.cy = ny;
    // Facing is left unchanged on purely vertical moves.
    if (dx > 0) c.cdir = 1;
    else if (dx < 0) c.cdir = -1;
    c.statusMe = 2;
    // cp1 cycles 0..9, so cf runs through walking frames 2..6, each shown for two calls.
    c.cp1 = (c.cp1 + 1) % 10;
    c.cf = 2 + (c.cp1 >> 1);
    return MOVING;
  }

  private static void stand(Char c) {
    // Restarts the idle cycle when coming from another status. cp1 then runs 0..29, and frame 0
    // shows for 5 of every 15 ticks.
    if (c.statusMe != 1) c.cp1 = 0;
    c.statusMe = 1;
    c.cp1 = (c.cp1 + 1) % 30;
    c.cf = c.cp1 % 15 < 5 ? 0 : 1; // avatar idle frames 0..1
  }

  // ---- sky: clouds + a passing flock of birds ----
  private static final int[][] CLOUDS = {
    // image index, x offset, speed px/s, y
    {2, 0, 6, 4},
    {0, 340, 9, 20},
    {1, 700, 13, 40},
    {0, 980, 7, 8},
    {1, 180, 11, 56},
  };
  /**
   * Inclusive template id ranges. The frame range holds two ids per animal index (FRAME_FIRST +
   * idx*2 + 0 or 1).
   */
  private static final int ANIMAL_FIRST = 1816, ANIMAL_LAST = 1827;
  private static final int FRAME_FIRST = 1832, FRAME_LAST = 1855;
  private static final int BUBBLE_FIRST = 1828, BUBBLE_LAST = 1831;

  // area the animals wander in
  private static final int PEN_X0 = 764, PEN_X1 = 914;
  private static final int PEN_Y0 = 360, PEN_Y1 = 436;
  private static Image[] clouds, birds;
  private static boolean skyLoaded;

  /**
   * The flag is set before loading, so a failed load is not retried. Any exception nulls both
   * arrays, and painting then skips them.
   */
  private static void loadSky() {
    if (skyLoaded) return;
    skyLoaded = true;
    try {
      String s = "/t/a184/";
      clouds = new Image[] {
        GameCanvas.loadImage(s + "cloud0.png"), GameCanvas.loadImage(s + "cloud1.png"), GameCanvas.loadImage(s + "cloud2.png")
      };
      birds = new Image[] {GameCanvas.loadImage(s + "bird0.png"), GameCanvas.loadImage(s + "bird1.png")};
    } catch (Exception e) {
      clouds = null;
      birds = null;
    }
  }

  public static void paintSky(mGraphics g) {
    if (!isFarm()) return;
    loadSky();
    long t = System.currentTimeMillis();
    int span = TileMap.pxw + 320;
    if (clouds != null)
      for (int[] c : CLOUDS) {
        Image img = clouds[c[0]];
        if (img == null) continue;
        // Clouds wrap over pxw+320 and are shifted 160 px left so they enter and leave off-screen.
        // Example: offset 340, speed 9, t/1000 = 100, pxw 1000 gives 1240 % 1320 - 160 = 1080.
        int x = (int) ((c[1] + t / 1000.0 * c[2]) % span) - 160;
        g.drawImage(img, x, c[3], 0);
      }
    if (birds == null || birds[0] == null || birds[1] == null) return;
    long CYCLE = 40000, FLY = 16000; // a sweep every 40s
    long phase = t % CYCLE;
    // Birds fly for the first 16 s of each 40 s cycle.
    if (phase >= FLY) return;
    double p = phase / (double) FLY;
    // The leader crosses from -60 to pxw+60 while bobbing ±8 px around y=34 through one sine
    // period. The flock trails behind it to the left.
    int bx = (int) (-60 + p * (TileMap.pxw + 120));
    int by = 34 + (int) (8 * Math.sin(p * 6.28));
    int[][] flock = {{0, 0}, {-14, 6}, {-14, -6}, {-28, 10}, {-26, -10}};
    for (int i = 0; i < flock.length; i++) {
      // Each bird flips its wing image every 160 ms, one step out of phase with its neighbour.
      Image img = birds[(int) ((t / 160 + i) % 2)];
      g.drawImage(img, bx + flock[i][0], by + flock[i][1], 0);
    }
  }

  // ---- wandering animals: speech bubbles tag along above their animal ----------
  // walk speeds in px/s, indexed by base / 4
  private static final float[] SPEED = {11, 15, 13};
  /**
   * Milliseconds per step frame, indexed like SPEED.
   */
  private static final int[] STEP_MS = {190, 140, 160};
  private static final int IDLE = 0, GRAZE = 1, WALK = 2;

  /**
   * sx/sy and tx/ty are the start and end offsets of the current walk, and curve is its sideways
   * bow in px. turnAt is 0 when no turn is pending. stateEnd, nextChew and lookUpUntil are
   * wall-clock times in ms.
   */
  private static final class Pet {
    boolean animal; // false = speech bubble
    int hx, hy, base; // home position; base = animal index of the left-facing variant
    float ox, oy; // offset from home
    float sx, sy, tx, ty, curve;
    long walkStart, walkMs;
    boolean run;
    int state = IDLE;
    long stateEnd, turnAt, lookUpUntil, nextChew;
    boolean right;
    int frame; // 0 stand (look up) / 1 step / 2 graze (head down)
  }

  // keyed by identity so every map item keeps its own pet
  private static java.util.IdentityHashMap<ItemMap, Pet> pets = new java.util.IdentityHashMap<>();
  // newest pet per home position
  private static final HashMap<Integer, Pet> lastByHome = new HashMap<>();

  /**
   * Unique while y stays in 0..4095: (800,400) gives 3277200.
   */
  private static int homeKey(int x, int y) {
    return x * 4096 + y;
  }

  private static boolean inRange(ItemMap it, int a, int b) {
    return it.template != null && it.template.id >= a && it.template.id <= b;
  }

  private static double rnd(double a, double b) {
    return a + Math.random() * (b - a);
  }

  private static int itemFor(Pet p) {
    // Facing right selects the odd variant. Frame 0 uses the animal id, and frames 1 and 2 use the
    // pair in the frame range: base 2 facing right on frame 2 gives FRAME_FIRST+7.
    int idx = p.base + (p.right ? 1 : 0);
    return p.frame == 0 ? ANIMAL_FIRST + idx : FRAME_FIRST + idx * 2 + (p.frame - 1);
  }

  private static void enter(Pet p, int s, long now, java.util.ArrayList<Pet> world) {
    p.state = s;
    p.frame = s == GRAZE ? 2 : 0;
    // IDLE has a 35% chance to schedule one turn, and GRAZE starts with the head down.
    if (s == IDLE) {
      p.stateEnd = now + (long) rnd(1500, 4000);
      p.turnAt = Math.random() < 0.35 ? now + (long) rnd(500, 1400) : 0;
    } else if (s == GRAZE) {
      p.stateEnd = now + (long) rnd(3000, 7500);
      p.nextChew = now + (long) rnd(600, 1300);
    } else {
      int sp = p.base / 4;
      // pick a new spot near home, trying not to overlap another animal
      float tx = p.ox, ty = p.oy;
      // Up to eight candidates are tried, and those within 16 px Manhattan of the current offset
      // are skipped. Each other candidate is adopted, and the loop stops at the first one that
      // does not land within 26x14 px of another pet's current position. If every candidate
      // clashes, the last one is kept; if every candidate is skipped, the pet stays put for at
      // least 300 ms.
      for (int k = 0; k < 8; k++) {
        float cx = clamp(p.hx + (float) rnd(-55, 55), PEN_X0, PEN_X1) - p.hx;
        float cy = clamp(p.hy + (float) rnd(-22, 22), PEN_Y0, PEN_Y1) - p.hy;
        if (Math.abs(cx - p.ox) + Math.abs(cy - p.oy) < 16) continue;
        boolean clash = false;
        for (Pet q : world)
          if (q != p && Math.abs(q.hx + q.ox - p.hx - cx) < 26 && Math.abs(q.hy + q.oy - p.hy - cy) < 14) {
            clash = true;
            break;
          }
        tx = cx;
        ty = cy;
        if (!clash) break;
      }
      p.sx = p.ox;
      p.sy = p.oy;
      p.tx = tx;
      p.ty = ty;
      float dist = (float) Math.sqrt((p.tx - p.sx) * (p.tx - p.sx) + (p.ty - p.sy) * (p.ty - p.sy));
      // Speed class 0 never runs; the others run 18% of the time at 2.2x speed. A 33 px walk at
      // speed 11 lasts 3000 ms.
      p.run = sp != 0 && Math.random() < 0.18;
      float sv = SPEED[sp] * (p.run ? 2.2f : 1f);
      p.walkStart = now;
      p.walkMs = Math.max(300, (long) (dist / sv * 1000f));
      p.curve = (float) rnd(-6, 6);
      // Facing changes only for moves of more than 1 px sideways.
      if (Math.abs(p.tx - p.sx) > 1) p.right = p.tx > p.sx;
    }
  }

  private static void think(Pet p, long now, java.util.ArrayList<Pet> world) {
    int sp = p.base / 4;
    if (p.state == WALK) {
      float t = Math.min(1f, (now - p.walkStart) / (float) p.walkMs);
      // Smoothstep eases the start and end. The bow pushes the path sideways by sin(pi*t)*curve,
      // which is zero at both ends, so the walk ends exactly on the target.
      float e = t * t * (3f - 2f * t); // smoothstep ease in/out
      float mx = p.tx - p.sx, my = p.ty - p.sy;
      float len = (float) Math.sqrt(mx * mx + my * my);
      float bow = (float) Math.sin(Math.PI * t) * p.curve; // arc with zero detour at the ends
      p.ox = p.sx + mx * e + (len > 0 ? -my / len * bow : 0);
      p.oy = p.sy + my * e + (len > 0 ? mx / len * bow : 0);
      // Running divides the step time by 1.6: 190 becomes 118 ms.
      int sms = (int) (STEP_MS[sp] / (p.run ? 1.6f : 1f));
      p.frame = ((now - p.walkStart) / sms) % 2 == 0 ? 1 : 0;
      // A walk ends by grazing 55% of the time, otherwise by idling. WALK returns here, so
      // stateEnd is never checked for it.
      if (t >= 1f) enter(p, Math.random() < 0.55 ? GRAZE : IDLE, now, world);
      return;
    }
    if (p.state == GRAZE) {
      // Chews every 0.7–1.5 s, and 30% of chews add a short head-up glance (frame 0).
      if (now >= p.nextChew) {
        p.nextChew = now + (long) rnd(700, 1500);
        if (Math.random() < 0.3) p.lookUpUntil = now + (long) rnd(250, 600); // quick glance
      }
      p.frame = now < p.lookUpUntil ? 0 : 2;
    } else {
      if (p.turnAt > 0 && now >= p.turnAt) {
        p.right = !p.right;
        p.turnAt = 0;
      }
    }
    if (now >= p.stateEnd) {
      double r = Math.random();
      // From IDLE the pet walks 55% of the time and otherwise grazes. From GRAZE it walks 50% of
      // the time and otherwise idles.
      if (p.state == IDLE) enter(p, r < 0.55 ? WALK : GRAZE, now, world);
      else enter(p, r < 0.5 ? WALK : IDLE, now, world);
    }
  }

  private static void animatePets() {
    long now = System.currentTimeMillis();
    java.util.IdentityHashMap<ItemMap, Pet> next = new java.util.IdentityHashMap<>();
    java.util.ArrayList<ItemMap> animals = new java.util.ArrayList<>(), bubbles = new java.util.ArrayList<>();
    java.util.ArrayList<Pet> animalPets = new java.util.ArrayList<>();
    for (int i = 0; i < GameScr.vItemMap.size(); i++) {
      ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
      Pet p = pets.get(it);
      if (p == null) {
        if (inRange(it, BUBBLE_FIRST, BUBBLE_LAST)) {
          p = new Pet();
          p.hx = it.x;
          p.hy = it.y;
        } else if (inRange(it, ANIMAL_FIRST, ANIMAL_LAST) || inRange(it, FRAME_FIRST, FRAME_LAST)) {
          Pet old = lastByHome.get(homeKey(it.x, it.y)); // reuse a despawned pet's state at the spot
          p = old != null ? old : new Pet();
          p.animal = true;
          p.hx = it.x;
          p.hy = it.y;
          int id = it.template.id;
          int idx = id <= ANIMAL_LAST ? id - ANIMAL_FIRST : (id - FRAME_FIRST) / 2;
          p.base = idx & ~1;
          // Only a new pet takes its facing from the id and gets a random 0.2–2.5 s delay before
          // its first move; a reused pet keeps its state.
          if (old == null) {
            p.right = (idx & 1) == 1;
            p.stateEnd = now + (long) rnd(200, 2500); // stagger the first moves
          }
        } else continue; // other items are left alone
      }
      next.put(it, p);
      if (p.animal) {
        animals.add(it);
        animalPets.add(p);
        lastByHome.put(homeKey(p.hx, p.hy), p);
      } else bubbles.add(it);
    }
    for (int i = 0; i < animals.size(); i++) {
      ItemMap it = animals.get(i);
      Pet p = animalPets.get(i);
      think(p, now, animalPets);
      int want = itemFor(p);
      // The template is swapped only when it differs and the wanted one exists. The y is lifted 1
      // px on step frames so the walk bobs.
      if (it.template.id != want) {
        ItemTemplate t = ItemTemplates.get((short) want);
        if (t != null) it.template = t;
      }
      it.x = p.hx + Math.round(p.ox);
      it.y = p.hy + Math.round(p.oy) - ((p.state == WALK && p.frame == 1) ? 1 : 0);
    }
    for (ItemMap b : bubbles) { // follow the animal whose home is at most 40px below
      // The owner is the first animal whose home has the same x and lies 1–40 px below the
      // bubble's. Without an owner, the bubble stays at its home.
      Pet bp = next.get(b), owner = null;
      for (Pet p : animalPets)
        if (p.hx == bp.hx && bp.hy < p.hy && p.hy - bp.hy <= 40) {
          owner = p;
          break;
        }
      b.x = bp.hx + (owner != null ? Math.round(owner.ox) : 0);
      b.y = bp.hy + (owner != null ? Math.round(owner.oy) : 0);
    }
    pets = next;
  }

  private static float clamp(float v, float a, float b) {
    return Math.max(a, Math.min(b, v));
  }

  // painter's sort across chars and items; drawn first = behind
  public static void paintDepth(mGraphics g) {
    // Pets are moved first so the sort uses their new y.
    animatePets();
    java.util.ArrayList<Object> list = new java.util.ArrayList<>();
    for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
      Object o = GameScr.vCharInMap.elementAt(i);
      if (o != null) list.add(o);
    }
    list.add(Char.getMyChar());
    for (int i = 0; i < GameScr.vItemMap.size(); i++) list.add(GameScr.vItemMap.elementAt(i));
    // List.sort is stable, so at equal y the order stays: characters, the local player, then
    // items.
    list.sort((a, b) -> Integer.compare(depth(a), depth(b)));
    Char me = Char.getMyChar();
    for (Object o : list) {
      if (o instanceof Char) {
        Char c = (Char) o;
        c.paint(g);
        c.paintEffAttack(g);
      } else {
        ItemMap it = (ItemMap) o;
        // Only a zero or negative status shifts the icon, by that many pixels upward.
        int oy = it.status <= 0 ? it.status : 0;
        SmallImage.drawSmallImage(g, it.template.iconID, it.x, it.y + oy, 0, 33);
        if (me.itemFocus != null && me.itemFocus.equals(it) && it.status != 2)
          SmallImage.drawSmallImage(g, 988, it.x, it.y - 20, 0, StaticObj.VCENTER_HCENTER); // focus marker
      }
    }
  }

  private static int depth(Object o) {
    return o instanceof Char ? ((Char) o).cy : ((ItemMap) o).y;
  }

  /**
   * Clears the target and any pending action; updateMe then stands until a new setTarget.
   */
  public static void reset() {
    targetX = -1;
    actOnArrive = false;
  }
}
