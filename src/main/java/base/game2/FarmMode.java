package base.game2;

import base.lib.mGraphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.microedition.lcdui.Image;

// Farm garden (map id 184): click-to-move and keyboard walking for the local character,
// with simple collision against buildings, the animal pen railing and the pond. A click
// on an object walks up to it and sends the action once there. Also paints drifting
// clouds, a crossing bird flock, wandering pen animals and y-sorted depth layering.
public final class FarmMode {
   public static final int MAP_ID = 184;
   /**
    * walk clamps every target y to at least this value.
    */
   public static int minY = 175;

   // Click-to-move target + keyboard steering. targetX < 0 means idle.
   private static int targetX = -1;
   private static int targetY = -1;
   private static boolean actOnArrive;
   private static int keyDx;
   private static int keyDy;

   private FarmMode() {
   }

   public static boolean isFarm() {
      return TileMap.mapID == MAP_ID;
   }

   // ---- picking ----------------------------------------------------------------
   // Selects the map item closest to the tapped point; tapping the already focused
   // item triggers the action on it.
   public static boolean tapSelect(int wx, int wy) {
      ItemMap best = null;
      int bestD = Integer.MAX_VALUE;
      for (int i = 0; i < GameScr.vItemMap.size(); i++) {
         ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
         // Hit box: 36 px either side, 62 px above and 18 px below the item anchor.
         if (wx < it.x - 36 || wx > it.x + 36 || wy < it.y - 62 || wy > it.y + 18) continue;
         // Manhattan distance to a point 14 px above the anchor; on a tie the earlier item wins.
         int d = Math.abs(wx - it.x) + Math.abs(wy - (it.y - 14));
         if (d < bestD) {
            bestD = d;
            best = it;
         }
      }
      if (best == null) return false;
      Char me = Char.getMyChar();
      if (me.itemFocus == best) {
         // Re-click on the current focus = "pick / open it now": send the current
         // position first, then press the action key (X) once.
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

   // Sends the character's position to the server if it changed since the last send.
   private static void syncPos(Char c) {
      // The sent position is recorded even when nothing was sent.
      if (c.cxSend != c.cx || c.cySend != c.cy) Service.gI().charMove(c.cx, c.cy);
      c.cxSend = c.cx;
      c.cySend = c.cy;
   }

   public static int[][] pad(int base) {
      return new int[][] {
            {39, base - 18, 2, 3, 7},
            {39, base + 50, 8, 18, 5},
            {5, base + 16, 4, 4, 3},
            {73, base + 16, 6, 6, 0},
      };
   }

   // ---- map walkability --------------------------------------------------------
   private static final int[][] BLOCKS = {
         {800, 248, 890, 294}, // building
         {758, 280, 772, 290}, // trough
         {262, 318, 308, 336}, // boulder
         {24, 404, 100, 434},  // bush + fence
         {12, 440, 108, 468},  // mound rocks
         {898, 220, 922, 234}, // tree
         {318, 228, 332, 240}, // stump + stone
         {721, 320, 735, 332}, // fence post
         {744, 326, 932, 340}, // pen railing (top)
         {744, 442, 824, 456}, // pen railing (bottom, left of gate)
         {852, 442, 932, 456}, // pen railing (bottom, right of gate)
         {740, 326, 754, 456}, // pen railing (left)
         {922, 326, 936, 456}, // pen railing (right)
   };
   private static final int[] POND = {255, 400, 62, 36}; // centre x, centre y, half-width, half-height
   // Pen gate: the only passable edge of the pen; walks in or out go through these two points.
   private static final int[] GATE_OUT = {838, 470};
   private static final int[] GATE_IN = {838, 430};
   private static final java.util.ArrayList<int[]> route = new java.util.ArrayList<>();

   public static boolean blocked(int x, int y) {
      for (int[] b : BLOCKS) {
         // Boxes are {x1, y1, x2, y2}, all edges inclusive.
         if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
      }
      // Normalised ellipse test, border included. Example: (317, 400) gives dx = 1.0 and is
      // blocked; (318, 400) is not.
      double dx = (double) (x - POND[0]) / POND[2];
      double dy = (double) (y - POND[1]) / POND[3];
      return dx * dx + dy * dy <= 1.0;
   }

   private static boolean inPen(int x, int y) {
      // Strict bounds exclude the railing itself; GATE_IN (y 430) lies inside, GATE_OUT (y 470)
      // outside.
      return x > 754 && x < 922 && y > 340 && y < 442; // the region above the gate sill
   }

   private static void setTarget(int x, int y, boolean act) {
      route.clear();
      // Snap the target out of any blocked area first by moving it up.
      for (int k = 0; k < 40 && blocked(x, y); k++) y--;
      // Crossing the pen wall only through the gate.
      Char me = Char.getMyChar();
      boolean meIn = inPen(me.cx, me.cy);
      // Go first to the gate point on the character's own side of the pen, then to the one on the
      // far side.
      if (meIn != inPen(x, y)) {
         route.add(meIn ? GATE_IN : GATE_OUT);
         route.add(meIn ? GATE_OUT : GATE_IN);
      }
      route.add(new int[] {x, y});
      targetX = x;
      targetY = y;
      actOnArrive = act;
   }

   // ---- movement ---------------------------------------------------------------
   // Returns true when the farm override handled this character's movement.
   public static boolean update(Char c) {
      if (!isFarm() || c instanceof Npc) return false;
      if (!c.me && !GameScr.vCharInMap.contains(c)) return false;

      // Clears velocity, effects and queued points so the normal movement code has nothing to run.
      c.cvx = 0;
      c.cvy = 0;
      c.effect = null;
      if (c.me) {
         c.charFocus = null;
         c.mobFocus = null;
      }
      c.vMovePoints.removeAllElements();

      // A pending move point only signals a request; the farm code walks to 4 px below the focus
      // instead.
      if (c.me && c.currentMovePoint != null) {
         // A move was requested: walk next to the focused target and act once there.
         if (c.itemFocus != null) setTarget(c.itemFocus.x, c.itemFocus.y + 4, true);
         else if (c.npcFocus != null) setTarget(c.npcFocus.cx, c.npcFocus.cy + 4, true);
      }
      c.currentMovePoint = null;

      if (c.me) updateMe(c);
      else if (c.cxMoveLast != 0 || c.cyMoveLast != 0) {
         // Other players: walk toward their last reported position at a speed
         // proportional to the remaining distance.
         int dist = Math.max(Math.abs(c.cxMoveLast - c.cx), Math.abs(c.cyMoveLast - c.cy));
         if (walk(c, c.cxMoveLast, c.cyMoveLast, Math.max(4, dist / 6), false) == ARRIVED) {
            c.cxMoveLast = 0;
            c.cyMoveLast = 0;
         }
      } else stand(c);
      return true;
   }

   public static void pollKeys() {
      keyDx = 0;
      keyDy = 0;
      // Corner keys 1, 3, 7 and 9 give diagonals; left wins over right and up over down.
      if (GameCanvas.keyHold[4] || GameCanvas.keyHold[1] || GameCanvas.keyHold[7]) keyDx = -1;
      else if (GameCanvas.keyHold[6] || GameCanvas.keyHold[3] || GameCanvas.keyHold[9]) keyDx = 1;
      if (GameCanvas.keyHold[2] || GameCanvas.keyHold[1] || GameCanvas.keyHold[3]) keyDy = -1;
      else if (GameCanvas.keyHold[8] || GameCanvas.keyHold[7] || GameCanvas.keyHold[9]) keyDy = 1;
   }

   private static void updateMe(Char c) {
      // Keys are consumed each tick, so pollKeys must run again before each update to keep
      // steering.
      int dx = keyDx, dy = keyDy;
      keyDx = 0;
      keyDy = 0;
      if (dx != 0 || dy != 0) {
         // Direct steering overrides click-to-move.
         targetX = -1;
         route.clear();
         actOnArrive = false;
         // Aiming 100 px ahead keeps the step from arriving, so steering walks until the key is
         // released.
         walk(c, c.cx + dx * 100, c.cy + dy * 100, c.getSpeed(), true);
         return;
      }
      if (targetX < 0 || route.isEmpty()) {
         targetX = -1;
         stand(c);
         return;
      }
      int[] wp = route.get(0);
      int r = walk(c, wp[0], wp[1], c.getSpeed(), true);
      // A stuck walk drops the whole route and the pending action.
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
               GameCanvas.keyPressedz[5] = true; // click-move reached the target: pick / open (X)
            }
         }
      }
      // else MOVING: keep walking
   }

   private static final int MOVING = 0, ARRIVED = 1, STUCK = 2;

   // One walk step toward (tx, ty) at `speed` px per tick; when `collide` is set it
   // slides along blocked areas on one axis or stops if both are blocked.
   private static int walk(Char c, int tx, int ty, int speed, boolean collide) {
      // Targets are held 24 px from the map edges and no higher than minY.
      tx = Math.max(24, Math.min(TileMap.pxw - 24, tx));
      ty = Math.max(minY, Math.min(TileMap.pxh - 24, ty));
      int dx = tx - c.cx, dy = ty - c.cy;
      double dist = Math.sqrt(dx * dx + dy * dy);
      int nx, ny;
      if (dist <= speed) {
         nx = tx;
         ny = ty;
      } else {
         // Example: a gap of (30, 40) at speed 5 gives a step of (3, 4).
         nx = c.cx + (int) Math.round(dx * speed / dist);
         ny = c.cy + (int) Math.round(dy * speed / dist);
      }
      // Slide: first keep the x step and drop the y step; failing that, keep the y step. If both
      // are blocked, the walk stops and reports STUCK.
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
      if (dx > 0) c.cdir = 1;
      else if (dx < 0) c.cdir = -1;
      c.statusMe = 2;
      // Walk frames cycle cf through 2..6, each held two ticks.
      c.cp1 = (c.cp1 + 1) % 10;
      c.cf = (c.cp1 >> 1) + 2;
      return MOVING;
   }

   private static void stand(Char c) {
      // Restart the idle counter when coming from another status; cf is 0 for 5 ticks, then 1 for
      // 10 of every 15.
      if (c.statusMe != 1) c.cp1 = 0;
      c.statusMe = 1;
      c.cp1 = (c.cp1 + 1) % 30;
      c.cf = c.cp1 % 15 < 5 ? 0 : 1;
   }

   // ---- sky life: drifting clouds + a crossing bird flock . a184/*.png ----------
   private static final int[][] CLOUDS = { // {art, start x, drift px/s, y}
         {2, 0, 6, 4}, {0, 340, 9, 20}, {1, 700, 13, 40}, {0, 980, 7, 8}, {1, 180, 11, 56},
   };
   private static Image[] clouds, birds;
   private static boolean skyLoaded;

   private static void loadSky() {
      if (skyLoaded) return;
      // Set before loading so a failure is not retried every frame.
      skyLoaded = true;
      try {
         String dir = "/t/a184/";
         clouds = new Image[] {GameCanvas.loadImage(dir + "cloud0.png"), GameCanvas.loadImage(dir + "cloud1.png"), GameCanvas.loadImage(dir + "cloud2.png")};
         birds = new Image[] {GameCanvas.loadImage(dir + "bird0.png"), GameCanvas.loadImage(dir + "bird1.png")};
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
      if (clouds != null) for (int[] c : CLOUDS) {
         Image img = clouds[c[0]];
         if (img == null) continue;
         // Positions wrap over the map width plus 320 and shift by -160, so clouds enter and leave
         // 160 px off screen. Example: start 340 at 9 px/s after 10 s gives x = 270.
         int x = (int) ((c[1] + t / 1000.0 * c[2]) % span) - 160;
         g.drawImage(img, x, c[3], 0);
      }
      if (birds != null && birds[0] != null && birds[1] != null) {
         // one flock crosses the sky every 40s, flapping in a V
         long phase = t % 40000;
         // The flock shows for the first 16 s of every 40 s, moving from -60 to pxw + 60 and
         // bobbing 8 px over one sine period.
         if (phase < 16000) {
            double p = phase / 16000.0;
            int bx = (int) (-60 + p * (TileMap.pxw + 120)), by = 34 + (int) (8 * Math.sin(p * 6.28));
            int[][] flock = {{0, 0}, {-14, 6}, {-14, -6}, {-28, 10}, {-26, -10}};
            for (int k = 0; k < flock.length; k++) {
               // Wings swap every 160 ms; each bird is one frame out of step with the one before
               // it.
               Image img = birds[(int) ((t / 160 + k) % 2)];
               g.drawImage(img, bx + flock[k][0], by + flock[k][1], 0);
            }
         }
      }
   }

   // ---- wandering animals ------------------------------------------------------
   // Each animal item cycles between IDLE (with an occasional turn), GRAZE and WALK
   // (a slightly curved move toward a fresh point inside the pen, near its home).
   // State is keyed by ItemMap identity and also remembered per home position.
   private static final class Pet {
      boolean animal; // false: floating bubble above an animal
      int hx, hy, base;
      float ox, oy;
      float sx, sy, tx, ty, curve;
      long walkStart, walkMs;
      boolean run, right;
      int state, frame;
      long stateEnd, turnAt, lookUpUntil, nextChew;
   }

   private static final float[] SPEED = {11f, 15f, 13f}; // walking speed in px/s per animal type
   private static final int[] STEP_MS = {190, 140, 160}; // leg-plant rhythm while walking
   private static final int IDLE = 0, GRAZE = 1, WALK = 2;

   private static java.util.IdentityHashMap<ItemMap, Pet> pets = new java.util.IdentityHashMap<>();
   private static final java.util.HashMap<Integer, Pet> lastByHome = new java.util.HashMap<>();

   private static int homeKey(int x, int y) {
      // Unique only while y stays in 0..4095. Example: (838, 430) gives 3432448 + 430 = 3432878.
      return x * 4096 + y;
   }

   private static boolean inRange(ItemMap it, int lo, int hi) {
      return it.template != null && it.template.id >= lo && it.template.id <= hi;
   }

   private static double rnd(double lo, double hi) {
      return lo + Math.random() * (hi - lo);
   }

   private static int itemFor(Pet p) {
      // The frame-0 art comes from the 1816 set at idx; frames 1 and 2 take two slots per idx in
      // the 1832 set. Example: base 4 facing right gives idx 5, so frame 0 is 1821 and frame 2 is
      // 1843.
      int idx = p.base + (p.right ? 1 : 0);
      if (p.frame == 0) return 1816 + idx;
      return 1832 + idx * 2 + (p.frame - 1); // frames 1 and 2 come from the second art set
   }

   private static void enter(Pet p, int state, long now, java.util.ArrayList<Pet> others) {
      p.state = state;
      p.frame = state == GRAZE ? 2 : 0;
      if (state == IDLE) {
         p.stateEnd = now + (long) rnd(1500, 4000);
         p.turnAt = Math.random() < 0.35 ? now + (long) rnd(500, 1400) : 0;
         return;
      }
      if (state == GRAZE) {
         p.stateEnd = now + (long) rnd(3000, 7500);
         p.nextChew = now + (long) rnd(600, 1300);
         return;
      }
      // WALK: pick a fresh point inside the pen that is not too close to the current
      // spot and keeps clear of other pets, then glide toward it along a gentle arc.
      int type = p.base / 4;
      float bestX = p.ox, bestY = p.oy;
      for (int tryN = 0; tryN < 8; tryN++) {
         // Picks a spot near home, clamped to the pen interior in map coordinates, then stored as
         // an offset from home.
         float x = clamp(p.hx + (float) rnd(-55, 55), 764, 914) - p.hx;
         float y = clamp(p.hy + (float) rnd(-22, 22), 360, 436) - p.hy;
         if (Math.abs(x - p.ox) + Math.abs(y - p.oy) < 16) continue;
         boolean clash = false;
         for (Pet o : others) {
            if (o == p) continue;
            if (Math.abs(o.hx + o.ox - p.hx - x) < 26 && Math.abs(o.hy + o.oy - p.hy - y) < 14) {
               clash = true;
               break;
            }
         }
         // The last candidate tried is kept even if it clashes, so a crowded pen still moves. If
         // every try lands within 16 px, the pet walks nowhere for the 300 ms minimum.
         bestX = x;
         bestY = y;
         if (!clash) break;
      }
      p.sx = p.ox;
      p.sy = p.oy;
      p.tx = bestX;
      p.ty = bestY;
      float dist = (float) Math.sqrt((p.tx - p.sx) * (p.tx - p.sx) + (p.ty - p.sy) * (p.ty - p.sy));
      p.run = type != 0 && Math.random() < 0.18; // occasional dash; type 0 never runs
      float speed = SPEED[type] * (p.run ? 2.2f : 1f);
      p.walkStart = now;
      // Example: 26 px at 13 px/s takes 2000 ms. A type 1 runner moves at 15 * 2.2 = 33 px/s.
      // Never less than 300 ms, so a zero-length walk cannot divide by zero in think.
      p.walkMs = Math.max(300, (long) (dist / speed * 1000f));
      p.curve = (float) rnd(-6, 6);
      // Facing changes only on horizontal moves of more than 1 px.
      if (Math.abs(p.tx - p.sx) > 1) p.right = p.tx > p.sx;
   }

   private static void think(Pet p, long now, java.util.ArrayList<Pet> others) {
      int type = p.base / 4;
      if (p.state == WALK) {
         float t = Math.min(1f, (float) (now - p.walkStart) / p.walkMs);
         float e = t * t * (3f - 2f * t); // smoothstep ease in/out
         float dx = p.tx - p.sx, dy = p.ty - p.sy, len = (float) Math.sqrt(dx * dx + dy * dy);
         float side = (float) Math.sin(t * Math.PI) * p.curve;
         // The sideways arc is sin(t * pi) * curve, perpendicular to the path. It is zero at both
         // ends, so the pet still finishes exactly on its target.
         p.ox = p.sx + dx * e + (len > 0 ? -dy / len * side : 0);
         p.oy = p.sy + dy * e + (len > 0 ? dx / len * side : 0);
         // one foot plants per animation frame; a runner takes quicker steps
         int stepMs = (int) (STEP_MS[type] / (p.run ? 1.6f : 1f));
         p.frame = ((int) ((now - p.walkStart) / stepMs)) % 2 == 0 ? 1 : 0;
         // After a walk: 55% graze, otherwise idle.
         if (t >= 1f) enter(p, Math.random() < 0.55 ? GRAZE : IDLE, now, others);
         return;
      }
      if (p.state == GRAZE) {
         if (now >= p.nextChew) { // peck period 700-1500ms, head down on the ground
            p.nextChew = now + (long) rnd(700, 1500);
            if (Math.random() < 0.3) p.lookUpUntil = now + (long) rnd(250, 600); // briefly look up
         }
         p.frame = now < p.lookUpUntil ? 0 : 2;
      } else if (p.turnAt > 0 && now >= p.turnAt) {
         p.right = !p.right; // IDLE: turn around once
         p.turnAt = 0;
      }
      if (now >= p.stateEnd) {
         double r = Math.random();
         // From IDLE: 55% walk, else graze. From GRAZE: 50% walk, else idle.
         if (p.state == IDLE) enter(p, r < 0.55 ? WALK : GRAZE, now, others);
         else enter(p, r < 0.5 ? WALK : IDLE, now, others);
      }
   }

   private static void animatePets() {
      long now = System.currentTimeMillis();
      // Rebuilt every frame, so pets of vanished items drop out here but stay in lastByHome.
      java.util.IdentityHashMap<ItemMap, Pet> next = new java.util.IdentityHashMap<>();
      java.util.ArrayList<ItemMap> animals = new java.util.ArrayList<>();
      java.util.ArrayList<ItemMap> bubbles = new java.util.ArrayList<>();
      java.util.ArrayList<Pet> animalPets = new java.util.ArrayList<>();
      for (int i = 0; i < GameScr.vItemMap.size(); i++) {
         ItemMap it = (ItemMap) GameScr.vItemMap.elementAt(i);
         Pet p = pets.get(it);
         if (p == null) {
            if (inRange(it, 1828, 1831)) {
               p = new Pet();
               p.hx = it.x;
               p.hy = it.y;
            } else if (inRange(it, 1816, 1827) || inRange(it, 1832, 1855)) {
               // An animal that arrives as a new object at a known home reuses the pet
               // recorded there so it keeps its state.
               Pet old = lastByHome.get(homeKey(it.x, it.y));
               p = old != null ? old : new Pet();
               p.animal = true;
               p.hx = it.x;
               p.hy = it.y;
               int id = it.template.id;
               // Maps either art set back to one index, e.g. id 1843 gives (1843 - 1832) / 2 = 5.
               // Clearing the low bit then drops the facing, so base is always even (0 to 10) and
               // base / 4 picks type 0 to 2.
               int idx = id <= 1827 ? id - 1816 : (id - 1832) / 2;
               p.base = idx & ~1;
               // A reused pet keeps its facing and timers; only a brand-new one takes facing from
               // the art index.
               if (old == null) {
                  p.right = (idx & 1) == 1; // odd art index faces right
                  p.stateEnd = now + (long) rnd(200, 2500);
               }
            } else continue;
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
         if (it.template.id != want) {
            ItemTemplate t = ItemTemplates.get((short) want);
            if (t != null) it.template = t;
         }
         // Item positions are rewritten from home plus offset every frame, so they never
         // accumulate drift.
         it.x = p.hx + Math.round(p.ox);
         // walking bobs up 1px on every other step frame
         it.y = p.hy + Math.round(p.oy) - (p.state == WALK && p.frame == 1 ? 1 : 0);
      }
      for (ItemMap b : bubbles) {
         Pet bp = next.get(b);
         Pet owner = null;
         // a bubble belongs to the animal directly below it (same home x, up to 40px above)
         for (Pet p : animalPets)
            if (p.hx == bp.hx && bp.hy < p.hy && p.hy - bp.hy <= 40) {
               owner = p;
               break;
            }
         // A bubble without an owner stays at its home position.
         b.x = bp.hx + (owner != null ? Math.round(owner.ox) : 0);
         b.y = bp.hy + (owner != null ? Math.round(owner.oy) : 0);
      }
      pets = next;
   }

   private static float clamp(float v, float lo, float hi) {
      return Math.max(lo, Math.min(hi, v));
   }

   // ---- y-sorted depth layering ------------------------------------------------
   public static void paintDepth(mGraphics g) {
      animatePets();
      java.util.ArrayList<Object> list = new java.util.ArrayList<>();
      for (int i = 0; i < GameScr.vCharInMap.size(); i++) {
         Object o = GameScr.vCharInMap.elementAt(i);
         if (o != null) list.add(o);
      }
      list.add(Char.getMyChar());
      for (int i = 0; i < GameScr.vItemMap.size(); i++) list.add(GameScr.vItemMap.elementAt(i));
      // List.sort is stable, so at equal y the order stays: other characters, then me, then items.
      list.sort((a, b) -> Integer.compare(depth(a), depth(b)));
      Char me = Char.getMyChar();
      for (Object o : list) {
         if (o instanceof Char) {
            Char c = (Char) o;
            c.paint(g);
            c.paintEffAttack(g);
         } else {
            ItemMap it = (ItemMap) o;
            // A status of zero or below lifts or sinks the icon by that many pixels; positive
            // status draws it at rest.
            int dy = it.status <= 0 ? it.status : 0;
            SmallImage.drawSmallImage(g, it.template.iconID, it.x, it.y + dy, 0, 33);
            if (me.itemFocus != null && me.itemFocus.equals(it) && it.status != 2)
               SmallImage.drawSmallImage(g, 988, it.x, it.y - 20, 0, StaticObj.VCENTER_HCENTER); // focus marker over the object
         }
      }
   }

   private static int depth(Object o) {
      return o instanceof Char ? ((Char) o).cy : ((ItemMap) o).y;
   }

   /**
    * A leftover route is ignored while targetX is negative and is cleared by the next setTarget.
    */
   public static void reset() {
      targetX = -1;
      actOnArrive = false;
   }
}
