/*
 * Runs a card-game panel for two rule sets, chosen by the game id: a lobby of bet tiers, then a
 * four-seat table, then a round result overlay. The server pushes snapshots through onMessage,
 * which replaces the lobby or table state as a whole. update turns a released tap into either a
 * button action through act, which writes a request through MiniGame, or a change to the local
 * card selection. paint redraws everything each frame from the same static state. buttons() and
 * the hand layout helpers serve both update and paint, so hit areas follow the drawn layout. open
 * must run first so that game is set, because messages for any other game id are dropped.
 */
package base.game4;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Tiến lên / Phỏm table panel: lobby with bet tiers, the table itself and the
 * round result overlay.
 */
public final class CardPanel {
	/**
	 * Gates both update and paint. It is cleared by close, by server action 4 and after 15 seconds
	 * without a message, and it is set again by lobby or table snapshots.
	 */
	public static boolean visible;

	// --- client -> server ---
	private static final byte C_LOBBY = 0, C_JOIN = 1, C_LEAVE = 2, C_PLAY = 3, C_PASS = 4, C_DRAW = 5, C_EAT = 6, C_CLOSE = 7;
	// --- table states ---
	private static final int WAIT = 0, PLAY = 1, RESULT = 2;

	/**
	 * Pixel sizes of a card, an avatar, a seat plate and an action button, shared by the layout,
	 * hit-testing and painting code.
	 */
	private static final int CW = 26, CH = 36, AV = 34, PLW = 86, PLH = 30, BTN_W = 64, BTN_H = 22;
	private static final int[] GROUP_COLOR = {0x3C8DFF, 0xF39C12, 0xB05BE0, 0x1ABC9C};

	/**
	 * A_JOIN is a base value: the join button for bet tier i carries A_JOIN + i, so act treats any
	 * value of 20 or more as a join and gets the tier back by subtracting.
	 */
	private static final int A_PLAY = 1, A_PASS = 2, A_DRAW = 3, A_EAT = 4, A_CLEAR = 5, A_SORT = 6, A_LEAVE = 7, A_CLOSE = 8, A_GUIDE = 9, A_JOIN = 20; // + bet index

	private static Image img;
	private static byte game;
	private static boolean inTable, showGuide;

	// sort by group / rank, or by suit
	private static boolean groupSort = true;

	// lobby
	private static long coin;
	/**
	 * Parallel per-tier arrays, replaced together by each lobby message. A tier's join button is
	 * enabled only while coin is at least deps at that index.
	 */
	private static long[] bets = {}, deps = {};
	private static int[] players = {};
	private static String guide = "";

	// table
	private static int tableId, state;
	/**
	 * mySeat stays -1 while the player has no seat; rel then keeps absolute seats, and the hand is
	 * neither painted nor clickable. turnLeft counts seconds remaining as of turnAt.
	 */
	private static int mySeat = -1, turn = -1, turnLeft;
	private static long bet, turnAt, myCoin, lastMsg;

	// seats
	private static final boolean[] present = new boolean[4], bots = new boolean[4], lefts = new boolean[4];
	/**
	 * Indexed by absolute seat 0..3. Only present seats are refreshed, so an empty seat keeps
	 * stale values, which the painting code skips by checking present first.
	 */
	private static final String[] names = new String[4];
	private static final int[] counts = new int[4];
	private static String event = "", toast = "";
	private static long eventAt, toastAt;

	// time of the first "leave" tap during a round
	private static long leaveAsk;

	// phỏm-only
	private static boolean canEat;
	/**
	 * Discard and eaten piles per absolute seat, read only for phỏm and replaced on every table
	 * snapshot.
	 */
	private static final int[][] discards = new int[4][0], eaten = new int[4][0];

	// --- my hand ---
	private static int[] hand = {};
	/**
	 * Indexed by card code 0..51, not by hand slot, so a selection survives re-sorting the
	 * display; readTable deselects only the cards that have left the hand.
	 */
	private static final boolean[] sel = new boolean[52];
	/**
	 * Tiến lên only: passedMask has bit s set for each seat s that has passed, and required is the
	 * card code framed in orange on my turn.
	 */
	private static int curOwner = -1, passedMask, required = -1;
	/** the cards currently on the table (tiến lên). */
	private static int[] cur = {};
	/**
	 * Phỏm only: phase 0 is the draw-or-eat step and phase 1 the discard step, as the buttons and
	 * the hints treat them.
	 */
	private static int deck, lastSeat = -1, lastCard = -1, phase = -1;

	// group index per hand slot (phỏm)
	private static int[] groups = {};

	// round result
	private static int rn;
	/**
	 * Parallel arrays of rn result rows; within a row, rCards and rGroups are parallel per card.
	 */
	private static int[] rSeat = {};
	private static String[] rName = {}, rDetail = {};
	private static long[] rNet = {};
	private static int[][] rCards = {}, rGroups = {};

	// result overlay dismissed by a tap
	private static boolean resultHidden;

	private static boolean phom() {
		return game == MiniGame.GAME_PHOM;
	}

	private static String titleImg() {
		return phom() ? "t_phom" : "t_tienlen";
	}

	// ---------------------------------------------------------------------
	// Communication
	// ---------------------------------------------------------------------

	private static void send(byte act) {
		try {
			// Failures are printed and swallowed, so callers of send never see them.
			MiniGame.send(MiniGame.create(game, act));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets to the lobby view and asks for the tier list. It stamps lastMsg so the 15-second
	 * silence timer starts fresh.
	 */
	public static void open(byte gameId) {
		visible = true;
		game = gameId;
		inTable = false;
		showGuide = false;
		lastMsg = System.currentTimeMillis();
		send(C_LOBBY);
	}

	public static void close() {
		// Returning early here means only one close request goes out per visible session.
		if (!visible) {
			return;
		}
		visible = false;
		send(C_CLOSE);
	}

	private static int[] readArr(DataInputStream d) throws Exception {
		// The length is a signed byte and a negative length gives an empty array. Elements are
		// signed bytes, which is how card codes and group indexes arrive.
		int n = d.readByte();
		int[] a = new int[Math.max(0, n)];
		for (int i = 0; i < a.length; i++) {
			a[i] = d.readByte();
		}
		return a;
	}

	static void onMessage(byte gameId, byte act, DataInputStream d) throws Exception {
		long now = System.currentTimeMillis();
		// Action 0 opens the panel for whatever game id it carries, which also switches game.
		// Every other action is ignored unless it matches the current game.
		if (act == 0) {
			open(gameId);
			return;
		}
		if (gameId != game) {
			return;
		}
		// Only messages for this game refresh the silence timer checked in update.
		lastMsg = now;
		if (act == 1) {
			// Lobby payload: the coin balance, a byte count of tiers, then for each tier its bet,
			// deposit and player count, then the guide text.
			coin = d.readLong();
			int n = d.readByte();
			bets = new long[n];
			deps = new long[n];
			players = new int[n];
			for (int i = 0; i < n; i++) {
				bets[i] = d.readLong();
				deps[i] = d.readLong();
				players[i] = d.readShort();
			}
			guide = d.readUTF();
			inTable = false;
			visible = true;
		} else if (act == 2) {
			readTable(d, now);
			inTable = true;
			visible = true;
		} else if (act == 3) {
			toast = d.readUTF();
			toastAt = now;
		} else if (act == 4) {
			visible = false;
		}
	}

	private static void readTable(DataInputStream d, long now) throws Exception {
		// Fields are read in the exact order the stream carries them. The phỏm and tiến lên tails
		// differ, and the result block follows only when the state byte equals RESULT.
		tableId = d.readInt();
		bet = d.readLong();
		int st = d.readByte();
		mySeat = d.readByte();
		turn = d.readByte();
		turnLeft = d.readShort();
		// turnAt is taken on receipt, so paintSeat can count down locally between snapshots.
		turnAt = now;
		myCoin = d.readLong();
		for (int i = 0; i < 4; i++) {
			present[i] = d.readBoolean();
			if (present[i]) {
				names[i] = d.readUTF();
				bots[i] = d.readBoolean();
				lefts[i] = d.readBoolean();
				counts[i] = d.readByte();
			}
		}
		String ev = d.readUTF();
		// eventAt is reset only when the text changes, so repeated snapshots do not restart the
		// 6-second display of the same event.
		if (!ev.equals(event)) {
			event = ev;
			eventAt = now;
		}
		int[] h = readArr(d);

		// drop the selection of cards that are no longer in the hand
		boolean[] keep = new boolean[52];
		for (int c : h) {
			keep[c] = true;
		}
		for (int c = 0; c < 52; c++) {
			if (!keep[c]) {
				sel[c] = false;
			}
		}
		// hand keeps the server's order; groups is read as a slot-by-slot companion to it.
		hand = h;
		if (phom()) {
			deck = d.readByte();
			lastSeat = d.readByte();
			lastCard = d.readByte();
			canEat = d.readBoolean();
			phase = d.readByte();
			for (int i = 0; i < 4; i++) {
				discards[i] = readArr(d);
				eaten[i] = readArr(d);
			}
			groups = readArr(d);
		} else {
			curOwner = d.readByte();
			cur = readArr(d);
			passedMask = d.readByte();
			required = d.readByte();
		}
		if (st == RESULT) {
			// show the overlay again when a new result arrives
			if (state != RESULT) {
				resultHidden = false;
			}
			rn = d.readByte();
			rSeat = new int[rn];
			rName = new String[rn];
			rDetail = new String[rn];
			rNet = new long[rn];
			rCards = new int[rn][];
			rGroups = new int[rn][];
			for (int i = 0; i < rn; i++) {
				rSeat[i] = d.readByte();
				rName[i] = d.readUTF();
				rNet[i] = d.readLong();
				rDetail[i] = d.readUTF();
				int n = d.readByte();
				rCards[i] = new int[n];
				rGroups[i] = new int[n];
				for (int k = 0; k < n; k++) {
					rCards[i][k] = d.readByte();
					rGroups[i][k] = d.readByte();
				}
			}
		}
		state = st;
	}

	// ---------------------------------------------------------------------
	// Rules helpers
	// ---------------------------------------------------------------------

	private static int phomValue(int c) {
		// Rank index r = c >> 2 maps as 0..10 to 3..13, 11 to 1 and 12 to 2; for example c = 45
		// gives r = 11 and value 1.
		int r = c >> 2;
		return r <= 10 ? r + 3 : (r == 11 ? 1 : 2);
	}

	/** True if the card in my hand was eaten from another player. */
	private static boolean isEaten(int c) {
		if (mySeat < 0) {
			return false;
		}
		for (int e : eaten[mySeat]) {
			if (e == c) {
				return true;
			}
		}
		return false;
	}

	/** Group index of a card in my hand, or -1. */
	private static int groupOfCard(int c) {
		// groups lines up with hand slots in server order, so the lookup goes through the hand
		// slot rather than the display index. It returns -1 when groups is shorter than the hand.
		for (int k = 0; k < hand.length; k++) {
			if (hand[k] == c) {
				return k < groups.length ? groups[k] : -1;
			}
		}
		return -1;
	}

	/**
	 * My hand in display order.
	 */
	private static int[] display() {
		int n = hand.length;
		int[] a = new int[n];
		System.arraycopy(hand, 0, a, 0, n);
		// Exchange sort by key on a copy; the underlying hand keeps its server order.
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				if (key(a[j]) < key(a[i])) {
					int t = a[i];
					a[i] = a[j];
					a[j] = t;
				}
			}
		}
		return a;
	}

	private static int key(int c) {
		if (!phom()) {
			// With groupSort off, suit leads: c = 8 (suit 0) keys 8 and c = 5 (suit 1) keys 105,
			// so all of suit 0 comes before suit 1.
			return groupSort ? c : (c & 3) * 100 + c; // rank, or by suit
		}
		// grouped cards first, by group, then the rest
		int g = groupOfCard(c);
		// base is at most 13 * 4 + 3 = 55, so group blocks of 100 never overlap. For example c =
		// 44 gives value 1 and base 4, keyed 104 in group 1 and 1004 when ungrouped.
		int base = phomValue(c) * 4 + (c & 3);
		return groupSort ? (g < 0 ? 1000 : g * 100) + base : base;
	}

	// ---------------------------------------------------------------------
	// Layout
	// ---------------------------------------------------------------------

	private static int rel(int seat) {
		// Example: with mySeat = 2, seat 0 gives (0 - 2 + 4) % 4 = 2, the seat opposite.
		return mySeat < 0 ? seat : (seat - mySeat + 4) % 4; // 0 me, 1 phải, 2 đối diện, 3 trái
	}

	private static boolean portrait() {
		return GameCanvas.h > GameCanvas.w;
	}

	private static int[] avatarPos(int r) {
		final int W = GameCanvas.w, H = GameCanvas.h;
		if (r == 0) {
			// In portrait my avatar sits above both the hand and the action-button row; in
			// landscape it sits at the bottom-left corner.
			return portrait() ? new int[] {12, H - CH - 18 - BTN_H - AV - 6} : new int[] {12, H - AV - 8};
		}
		if (r == 2) {
			return new int[] {W / 2 - 61, 26};
		}
		int y = portrait() ? H / 2 - 140 : H / 2 - 62;
		return r == 1 ? new int[] {W - 12 - AV, y} : new int[] {12, y};
	}

	private static int plateX(int r, int ax) {
		// The right-hand seat puts its plate to the left of the avatar; every other seat puts it
		// to the right.
		return r == 1 ? ax - PLW - 2 : ax + AV + 2;
	}

	// --- hand rectangle, shared by paint and pick so the two cannot drift ---

	private static int handY() {
		return GameCanvas.h - CH - 8;
	}

	private static int handX0() {
		return portrait() ? 8 : PLW + 58;
	}

	private static int handX1() {
		return portrait() ? GameCanvas.w - 8 : GameCanvas.w - BTN_W - 16;
	}

	private static int[] cardXs(int n) {
		int x0 = handX0(), x1 = handX1();
		// Card spacing is capped at 24 and shrinks to fit. Example: x0 = 8, x1 = 352 and n = 13
		// give (344 - 26) / 12 = 26, capped to 24; total = 24 * 12 + 26 = 314; start = 8 + (344 -
		// 314) / 2 = 23.
		int step = n > 1 ? Math.min(24, (x1 - x0 - CW) / (n - 1)) : 0;
		int total = step * Math.max(0, n - 1) + CW;
		int start = x0 + (x1 - x0 - total) / 2;
		int[] xs = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = start + i * step;
		}
		return xs;
	}

	private static final class Btn {
		final String label, skin;
		final int x, y, w, h, act;
		final boolean on;

		Btn(String label, int x, int y, int w, int h, int act, boolean on, String skin) {
			this.label = label;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.act = act;
			this.on = on;
			this.skin = skin;
		}
	}

	private static int selectedCount() {
		int n = 0;
		for (int c : hand) {
			if (sel[c]) {
				n++;
			}
		}
		return n;
	}

	private static int[] lobbyRect() {
		// Height grows 36 per tier and is capped by the screen; for example, 3 tiers give 58 + 108
		// + 36 = 202.
		int w = Math.min(GameCanvas.w - 16, 310), h = Math.min(GameCanvas.h - 24, 58 + bets.length * 36 + 36);
		return new int[] {(GameCanvas.w - w) / 2, (GameCanvas.h - h) / 2 + 8, w, h};
	}

	private static Vector buttons() {
		// Rebuilt on every call, so paint and update always see the same list for the current
		// state. Its order matters, because update acts on the first button hit.
		Vector v = new Vector<>();
		int W = GameCanvas.w, H = GameCanvas.h;
		if (!inTable) {
			int[] p = lobbyRect();
			if (showGuide) {
				v.addElement(new Btn("Quay lại", p[0] + p[2] / 2 - 36, p[1] + p[3] - 32, 72, 22, A_GUIDE, true, "btn_blue"));
				return v;
			}
			for (int i = 0; i < bets.length; i++) {
				// One join button per tier row, aligned with the rows paintLobby draws at 46 + i *
				// 36.
				v.addElement(new Btn("Vào", p[0] + p[2] - 76, p[1] + 52 + i * 36, 60, 22, A_JOIN + i, coin >= deps[i], "btn_green"));
			}
			v.addElement(new Btn("Hướng dẫn", p[0] + 14, p[1] + p[3] - 32, 80, 22, A_GUIDE, true, "btn_blue"));
			v.addElement(new Btn("Đóng", p[0] + p[2] - 76, p[1] + p[3] - 32, 60, 22, A_CLOSE, true, "btn_red"));
			return v;
		}
		// The leave button reads as a confirmation for 3 seconds after the first tap during a
		// round.
		boolean ask = System.currentTimeMillis() - leaveAsk < 3000L;
		v.addElement(new Btn(ask ? "Chắc chắn?" : "Rời bàn", W - 76, 3, 70, 20, A_LEAVE, true, "btn_red"));
		boolean myTurn = state == PLAY && turn == mySeat && mySeat >= 0;
		String[] labels;
		int[] acts;
		boolean[] on;
		String[] skins;
		if (phom()) {
			boolean draw = myTurn && phase == 0, disc = myTurn && phase == 1;
			labels = new String[] {"Đánh", "Ăn", "Bốc", groupSort ? "Xếp phỏm" : "Xếp số"};
			acts = new int[] {A_PLAY, A_EAT, A_DRAW, A_SORT};
			// Eat and draw are offered only in phase 0 of my turn; playing needs phase 1 and
			// exactly one selected card.
			on = new boolean[] {disc && selectedCount() == 1, draw && canEat, draw, true};
			skins = new String[] {"btn_green", "btn_orange", "btn_blue", "btn_gold"};
		} else {
			labels = new String[] {"Đánh", "Bỏ lượt", "Bỏ chọn", groupSort ? "Xếp số" : "Xếp chất"};
			acts = new int[] {A_PLAY, A_PASS, A_CLEAR, A_SORT};
			// Passing is allowed only while cards lie on the table; clearing the selection works
			// at any time.
			on = new boolean[] {myTurn && selectedCount() > 0, myTurn && cur.length > 0, selectedCount() > 0, true};
			skins = new String[] {"btn_green", "btn_orange", "btn_blue", "btn_gold"};
		}
		// action buttons: a row above the hand in portrait, a column on the right otherwise
		for (int i = 0; i < labels.length; i++) {
			int x, y;
			if (portrait()) {
				// Buttons fill leftwards from the right edge: i = 0 lands at W - 72, and each next
				// one sits 68 further left.
				x = W - 8 - (i + 1) * (BTN_W + 4) + 4;
				y = H - CH - 18 - BTN_H;
			} else {
				x = W - BTN_W - 8;
				y = H - 8 - (i + 1) * (BTN_H + 5) + 5;
			}
			v.addElement(new Btn(labels[i], x, y, BTN_W, BTN_H, acts[i], on[i], skins[i]));
		}
		return v;
	}

	public static void update() {
		if (!visible) {
			return;
		}
		long now = System.currentTimeMillis();

		// hide the panel when the server has gone silent
		if (now - lastMsg > 15000L) {
			visible = false;
			return;
		}

		// An open dialog or menu takes the input, and the release flag is left for it.
		if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
			return;
		}
		if (!GameCanvas.isPointerJustRelease) {
			return;
		}
		boolean click = GameCanvas.isPointerClick;
		int px = GameCanvas.px, py = GameCanvas.py;
		// The release flag is consumed before the click check, so a drag or hold is swallowed
		// rather than left pending.
		GameCanvas.isPointerJustRelease = false;
		// only a click acts, not a drag or a hold
		if (!click) {
			return;
		}

		// While the result overlay shows, the first click only dismisses it.
		if (inTable && state == RESULT && !resultHidden) {
			resultHidden = true;
			return;
		}

		Vector bs = buttons();
		for (int i = 0; i < bs.size(); i++) {
			Btn b = (Btn) bs.elementAt(i);
			// The first button hit ends the handling even when the button is disabled, so a tap on
			// a greyed button never reaches the hand underneath.
			if (px >= b.x && px <= b.x + b.w && py >= b.y && py <= b.y + b.h) {
				if (b.on) {
					act(b.act);
				}
				return;
			}
		}
		if (inTable && mySeat >= 0) {
			int[] disp = display();
			int[] xs = cardXs(disp.length);

			// test from the right so the card drawn on top wins
			for (int i = disp.length - 1; i >= 0; i--) {
				int c = disp[i];
				int y = handY() - (sel[c] ? 10 : 0);
				// The box reaches CH + 10 down, so a raised selected card still covers its resting
				// footprint.
				if (px >= xs[i] && px <= xs[i] + CW && py >= y && py <= y + CH + 10) {
					if (phom()) {
						// phỏm: only one card can be selected at a time
						boolean was = sel[c];
						for (int k = 0; k < 52; k++) {
							sel[k] = false;
						}
						sel[c] = !was;
					} else {
						sel[c] = !sel[c];
					}
					return;
				}
			}
			return;
		}
	}

	private static void act(int action) {
		long now = System.currentTimeMillis();
		try {
			if (action >= A_JOIN) {
				// The join request carries the tier index as one byte.
				Message m = MiniGame.create(game, C_JOIN);
				m.writer().writeByte(action - A_JOIN);
				MiniGame.send(m);
				return;
			}

			if (action == A_GUIDE) {
				showGuide = !showGuide;
				return;
			} else if (action == A_CLOSE) {
				close();
				return;
			} else if (action == A_LEAVE) {
				// during a round the first tap only warns; a second one within 3s leaves
				if (state == PLAY && now - leaveAsk > 3000L) {
					leaveAsk = now;
					toast = "Đang trong ván: rời bàn thì máy đánh hộ, vẫn tính tiền";
					toastAt = now;
					return;
				}
				// leaveAsk is cleared so the button label goes back to its normal text.
				leaveAsk = 0;
				send(C_LEAVE);
				return;
			} else if (action == A_SORT) {
				groupSort = !groupSort;
				return;
			} else if (action == A_CLEAR) {
				for (int k = 0; k < 52; k++) {
					sel[k] = false;
				}
				return;
			} else if (action == A_PASS) {
				send(C_PASS);
				return;
			} else if (action == A_DRAW) {
				send(C_DRAW);
				return;
			} else if (action == A_EAT) {
				send(C_EAT);
				return;
			}
			if (action != A_PLAY) {
				return;
			}
			// Play payload: a count byte, then each selected card code in hand order. Both come
			// from the same hand, so the count matches the codes written.
			Message m = MiniGame.create(game, C_PLAY);
			m.writer().writeByte(selectedCount());
			for (int c : hand) {
				if (sel[c]) {
					m.writer().writeByte(c);
				}
			}
			MiniGame.send(m);

			// The selection is cleared right after sending, without waiting for the server's
			// reply.
			for (int k = 0; k < 52; k++) {
				sel[k] = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------
	// Art
	// ---------------------------------------------------------------------

	private static Image cards() {
		if (img == null) {
			// Loaded lazily. While loading yields null, card drawing is skipped and the load is
			// tried again on the next call.
			img = GameCanvas.loadImage("/mg/cards.png");
		}
		return img;
	}

	private static void card(mGraphics g, int c, int x, int y) {
		if (cards() != null) {
			// The sprite sheet uses the rank index c >> 2 as the column and the suit c & 3 as the
			// row.
			g.drawRegion(img, (c >> 2) * CW, (c & 3) * CH, CW, CH, 0, x, y, 0);
		}
	}

	/** Scaled card face, or the card back for c < 0. */
	private static void cardSmall(mGraphics g, int c, int x, int y, int w, int h) {
		if (cards() == null) {
			return;
		}
		int sx = c < 0 ? 0 : (c >> 2) * CW;
		// Source y 144 equals 4 * CH, the row just below the four suit rows.
		int sy = c < 0 ? 144 : (c & 3) * CH;
		g.drawRegionScaled(img, sx, sy, CW, CH, 0, x, y, 0, w, h);
	}

	private static void frame(mGraphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y + h - 1, w, 1);
		g.fillRect(x, y, 1, h);
		g.fillRect(x + w - 1, y, 1, h);
	}

	/** Cuts the text down to maxW, ending it with "..". */
	private static String fit(mFont f, String s, int maxW) {
		if (s == null) {
			return "";
		}
		if (f.getWidth(s) <= maxW) {
			return s;
		}
		// Characters are dropped one at a time until the text plus ".." fits or a single character
		// remains.
		while (s.length() > 1 && f.getWidth(s + "..") > maxW) {
			s = s.substring(0, s.length() - 1);
		}
		return s + "..";
	}

	/** Draws a title image scaled to height h, keeping its aspect. */
	private static void titleAt(mGraphics g, String n, int x, int y, int h) {
		int iw = MgUI.w(n), ih = MgUI.h(n);
		if (ih > 0) {
			// Width keeps the aspect ratio, iw * h / ih; the guard on ih avoids dividing by zero
			// for a missing image.
			MgUI.scaled(g, n, x, y, iw * h / ih, h);
		}
	}

	// ---------------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------------

	public static void paint(mGraphics g) {
		if (!visible) {
			return;
		}
		// reset translation and clip to the whole screen
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, GameCanvas.h);
		if (!inTable) {
			paintLobby(g);
		} else {
			paintTable(g);
		}
	}

	private static void paintButtons(mGraphics g) {
		Vector bs = buttons();
		for (int i = 0; i < bs.size(); i++) {
			Btn b = (Btn) bs.elementAt(i);
			MgUI.button(g, b.skin, b.label, b.x, b.y, b.w, b.h, b.on);
		}
	}

	private static void banner(mGraphics g, String title, int cx, int y) {
		MgUI.drawC(g, "banner", cx, y + 1);
		MgUI.drawC(g, title, cx, y);
	}

	// --- lobby ---

	private static void paintLobby(mGraphics g) {
		MiniGame.dim(g, 0.5f);
		int[] p = lobbyRect();
		int x = p[0], y = p[1], w = p[2], h = p[3];
		MgUI.nine(g, "panel_green", x, y, w, h, 16);
		banner(g, titleImg(), x + w / 2, y);
		String cs = MiniGame.money(coin);
		int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
		MgUI.pill(g, "pill_dark", x + w - 14 - cw, y + 22, cw, 16);
		MgUI.draw(g, "coin", x + w - 14 - cw + 4, y + 24);
		MgUI.text(g, mFont.tahoma_7b_yellow, cs, x + w - 20, y + 24, 1);

		if (showGuide) {
			Vector lines = wrap(mFont.tahoma_7_white, guide, w - 32);
			int ly = y + 44;
			// Guide lines stop 40 pixels above the bottom edge, leaving room for the back button.
			for (int i = 0; i < lines.size() && ly < y + h - 40; i++, ly += 12) {
				MgUI.text(g, mFont.tahoma_7_white, (String) lines.elementAt(i), x + 16, ly, 0);
			}
		} else {
			MgUI.text(g, mFont.tahoma_7b_white, "Chọn bàn", x + 16, y + 24, 0);
			for (int i = 0; i < bets.length; i++) {
				int ry = y + 46 + i * 36;
				MgUI.nine(g, "row", x + 10, ry, w - 20, 32, 9);
				// Tiers beyond the fourth reuse the chip3 image.
				MgUI.scaled(g, "chip" + Math.min(3, i), x + 18, ry + 6, 20, 20);
				MgUI.text(g, mFont.tahoma_7b_yellow, MiniGame.shortMoney(bets[i]) + " / lá", x + 44, ry + 5, 0);
				MgUI.text(g, mFont.tahoma_7_white, "Cọc " + MiniGame.shortMoney(deps[i]) + "   ·   " + players[i] + " người đang chơi", x + 44, ry + 18, 0);
			}
		}
		paintButtons(g);
		paintToast(g, y + h + 4);
	}

	private static Vector wrap(mFont f, String text, int maxW) {
		Vector out = new Vector<>();
		// Greedy wrap on single spaces. A word wider than maxW still gets a line of its own,
		// because a line is never left empty.
		String[] words = text.split(" ");
		String line = "";
		for (int i = 0; i < words.length; i++) {
			String t = line.length() == 0 ? words[i] : line + " " + words[i];
			if (f.getWidth(t) > maxW && line.length() > 0) {
				out.addElement(line);
				line = words[i];
			} else {
				line = t;
			}
		}
		if (line.length() > 0) {
			out.addElement(line);
		}
		return out;
	}

	// --- the table ---

	private static void paintTable(mGraphics g) {
		final int W = GameCanvas.w, H = GameCanvas.h;
		long now = System.currentTimeMillis();

		g.setColor(0x06120C);
		g.fillRect(0, 0, W, H);
		MgUI.scaled(g, portrait() ? "tbl_p" : "tbl_l", 0, 0, W, H);

		titleAt(g, titleImg(), 6, 1, 20);

		String info = "Bàn " + tableId + "  ·  " + MiniGame.shortMoney(bet) + "/lá";
		// width of the title as drawn by titleAt at height 20
		int tw = MgUI.w(titleImg()) * 20 / Math.max(1, MgUI.h(titleImg()));
		int iw = MgUI.textW(mFont.tahoma_7b_white, info) + 16;
		MgUI.pill(g, "pill_dark", 10 + tw, 4, iw, 16);
		MgUI.text(g, mFont.tahoma_7b_white, info, 18 + tw, 6, 0);
		String cs = MiniGame.money(myCoin);
		int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
		// In portrait the coin pill is left out and my seat plate shows the balance instead.
		if (!portrait()) {
			MgUI.pill(g, "pill_dark", W - 82 - cw, 5, cw, 16);
			MgUI.draw(g, "coin", W - 82 - cw + 4, 7);
			MgUI.text(g, mFont.tahoma_7b_yellow, cs, W - 88, 7, 1);
		}
		for (int s = 0; s < 4; s++) {
			if (present[s]) {
				paintSeat(g, s, now);
			}
		}
		if (phom()) {
			paintPhomCenter(g);
		} else {
			paintTLCenter(g);
		}
		if (state == WAIT) {
			String t = "Đang chờ người chơi, ván mới sắp bắt đầu...";
			int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
			MgUI.pill(g, "pill_dark", W / 2 - w / 2, H / 2 - 10, w, 18);
			MgUI.text(g, mFont.tahoma_7b_white, t, W / 2, H / 2 - 7, 2);
		}
		if (event.length() > 0 && now - eventAt < 6000L) {
			// Events stay up for 6 seconds after they change. In landscape the width is reduced by
			// another 240 pixels to keep clear of the side seats.
			int ey = portrait() ? H / 2 + 34 : 66;
			String e = fit(mFont.tahoma_7b_white, event, portrait() ? W - 40 : W - 240 - 40);
			int ew = MgUI.textW(mFont.tahoma_7b_white, e) + 20;
			MgUI.pill(g, "pill_dark", W / 2 - ew / 2, ey - 3, ew, 17);
			MgUI.text(g, mFont.tahoma_7b_white, e, W / 2, ey, 2);
		}
		paintHand(g);

		paintButtons(g);
		// Toasts sit one card height above the hand.
		paintToast(g, handY() - CH);
		// Painted last so it covers the table, the hand and the buttons.
		if (state == RESULT && !resultHidden) {
			paintResult(g);
		}
	}

	private static void paintToast(mGraphics g, int y) {
		if (toast.length() == 0 || System.currentTimeMillis() - toastAt > 2500L) {
			return;
		}
		String t = fit(mFont.tahoma_7b_white, toast, GameCanvas.w - 30);
		int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
		MgUI.nine(g, "btn_red", GameCanvas.w / 2 - w / 2, y, w, 20, 9);
		MgUI.text(g, mFont.tahoma_7b_white, t, GameCanvas.w / 2, y + 3, 2);
	}

	private static void paintSeat(mGraphics g, int s, long now) {
		int r = rel(s);
		int[] a = avatarPos(r);
		int ax = a[0], ay = a[1];
		int px = plateX(r, ax);
		boolean isTurn = state == PLAY && turn == s;
		if (isTurn) {
			// Alternates between two glow sizes every 8 ticks.
			int gs = GameCanvas.gameTick % 16 < 8 ? AV + 24 : AV + 20; // pulsing glow
			MgUI.scaledC(g, "glow", ax + AV / 2, ay + AV / 2, gs, gs);
		}
		MgUI.nine(g, isTurn ? "seat_on" : "seat", px, ay + 2, PLW, PLH, 10);
		MgUI.draw(g, "avatar" + (s & 3), ax, ay);
		MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, names[s], PLW - 12), px + 7, ay + 6, 0);
		String sub;
		// The first matching case wins: my balance, then the bot-play marker, then a pass during a
		// tiến lên round, then the card count or "ready".
		if (s == mySeat) {
			sub = MiniGame.shortMoney(myCoin) + " xu";
		} else if (lefts[s]) {
			sub = "Máy đánh hộ";
		} else if (!phom() && (passedMask & (1 << s)) != 0 && state == PLAY) {
			sub = "Bỏ lượt";
		} else {
			sub = state == PLAY ? counts[s] + " lá" : "Sẵn sàng";
		}
		MgUI.text(g, mFont.tahoma_7_yellow, sub, px + 7, ay + 18, 0);
		if (isTurn) {
			// turn timer bar
			long left = Math.max(0L, turnLeft * 1000L - (now - turnAt));
			// The bar assumes a 20-second turn: with turnLeft = 15 just received, left = 15000 and
			// bw = 74 * 15000 / 20000 = 55. It is green above 8 s, yellow above 4 s and red below.
			int bw = (int) ((PLW - 12) * left / 20000L);
			g.setColor(0);
			g.fillRect(px + 6, ay + PLH - 3, PLW - 12, 3);
			g.setColor(left > 8000L ? 0x4CD964 : left > 4000L ? 0xFFCC00 : 0xFF3B30);
			g.fillRect(px + 6, ay + PLH - 3, Math.min(PLW - 12, bw), 3);
		}
		if (phom()) {
			paintPhomPiles(g, s, r, ax, ay, px);
		}
	}

	private static void paintPhomPiles(mGraphics g, int s, int r, int ax, int ay, int px) {
		int[] d = discards[s];
		int[] e = eaten[s];
		final int mw = 18, mh = 25, step = 11;
		int dx, dy;
		if (r == 0) {
			// my discards: beside the plate on a tall screen, above the hand otherwise
			dx = portrait() ? px + PLW + 8 : handX0();
			dy = portrait() ? ay + 4 : handY() - mh - 16;
		} else if (r == 1) {
			// The right seat's pile grows leftwards, so its last card ends 8 pixels left of the
			// plate; max keeps an empty pile's origin defined.
			dx = px - 8 - (Math.max(1, d.length) - 1) * step - mw;
			dy = ay + 4;
		} else {
			dx = px + PLW + 8;
			dy = ay + 4;
		}
		for (int i = 0; i < d.length; i++) {
			int cx = dx + i * step;
			// highlight the card just discarded
			boolean last = s == lastSeat && d[i] == lastCard && state == PLAY;
			if (last) {
				MgUI.scaled(g, "card_glow", cx - 7, dy - 7, mw + 14, mh + 14);
			}
			cardSmall(g, d[i], cx, dy, mw, mh);
		}

		// eaten cards of other players, under their plate
		if (s != mySeat && e.length > 0) {
			// For the right seat, eaten cards are right-aligned under the plate; for the others
			// they are left-aligned.
			int ex = r == 1 ? px + PLW - (e.length - 1) * step - mw : px;
			int ey = ay + PLH + 6;
			for (int i = 0; i < e.length; i++) {
				cardSmall(g, e[i], ex + i * step, ey, mw, mh);
				frame(g, ex + i * step, ey, mw, mh, 0xE8B64C);
			}
		}
	}

	private static void paintTLCenter(mGraphics g) {
		if (cur.length == 0 || state != PLAY) {
			return;
		}
		int W = GameCanvas.w, H = GameCanvas.h;
		// A fixed 18-pixel overlap, centred on the screen; for example, 3 cards span 18 * 2 + 26 =
		// 62 pixels.
		int step = 18, total = step * (cur.length - 1) + CW;

		int cy = portrait() ? H / 2 - 44 : H / 2 - 22;

		int x = W / 2 - total / 2;
		for (int i = 0; i < cur.length; i++) {
			card(g, cur[i], x + i * step, cy);
		}
		// name of whoever played the cards on the table
		if (curOwner >= 0 && present[curOwner]) {
			String n = fit(mFont.tahoma_7_white, names[curOwner], 140);
			int w = MgUI.textW(mFont.tahoma_7_white, n) + 16;
			MgUI.pill(g, "pill_dark", W / 2 - w / 2, cy + CH + 4, w, 15);
			MgUI.text(g, mFont.tahoma_7_white, n, W / 2, cy + CH + 6, 2);
		}
	}

	private static void paintPhomCenter(mGraphics g) {
		if (state != PLAY) {
			return;
		}
		int W = GameCanvas.w, H = GameCanvas.h;
		int cx = W / 2 - CW / 2, cy = portrait() ? H / 2 - 50 : H / 2 - 26;
		if (deck > 0) {
			// Three backs offset by 2 pixels each give the draw pile a stacked look while any
			// cards remain.
			cardSmall(g, -1, cx + 3, cy + 3, CW, CH);
			cardSmall(g, -1, cx + 1, cy + 1, CW, CH);
			cardSmall(g, -1, cx - 1, cy - 1, CW, CH);
		}
		String dn = deck + " lá";
		int dw = MgUI.textW(mFont.tahoma_7b_white, dn) + 16;
		MgUI.pill(g, "pill_dark", W / 2 - dw / 2, cy + CH + 5, dw, 15);
		MgUI.text(g, mFont.tahoma_7b_white, dn, W / 2, cy + CH + 7, 2);
		String hint = null;
		if (turn == mySeat && phase == 0) {
			hint = canEat ? "Bạn có thể ĂN lá vừa đánh" : "Tới lượt bạn: bốc bài";
		} else if (turn == mySeat && phase == 1) {
			hint = "Chọn 1 lá để đánh";
		}
		if (hint != null) {
			MgUI.text(g, mFont.tahoma_7b_yellow, hint, W / 2, cy - 15, 2);
		}
	}

	private static void paintHand(mGraphics g) {
		if (mySeat < 0 || hand.length == 0) {
			return;
		}
		int[] disp = display();
		int[] xs = cardXs(disp.length);
		int hy = handY();
		// Glows are drawn in a first pass so that each stays behind every card, including its
		// neighbours.
		for (int i = 0; i < disp.length; i++) {
			int c = disp[i];
			if (sel[c]) {
				MgUI.scaled(g, "card_glow", xs[i] - 8, hy - 10 - 8, CW + 16, CH + 16);
			}
		}
		for (int i = 0; i < disp.length; i++) {
			int c = disp[i];
			int y = hy - (sel[c] ? 10 : 0);
			card(g, c, xs[i], y);
			if (phom()) {
				int gi = groupOfCard(c);
				if (gi >= 0) {
					// colored bar marking the card's group
					g.setColor(GROUP_COLOR[gi % GROUP_COLOR.length]);
					// The group bar is limited to the strip of the card left visible by the next
					// card, at most 22 pixels.
					g.fillRect(xs[i] + 2, y + CH - 4, i + 1 < disp.length ? Math.min(22, xs[i + 1] - xs[i]) : 22, 3);
				}
				if (isEaten(c)) {
					frame(g, xs[i], y, CW, CH, 0xFFC93C);
					frame(g, xs[i] + 1, y + 1, CW - 2, CH - 2, 0xFFC93C);
				}
			}

			// card that must be played this turn
			if (!phom() && c == required && state == PLAY && turn == mySeat) {
				frame(g, xs[i], y, CW, CH, 0xFF6A00);
			}
		}
	}

	private static void paintResult(mGraphics g) {
		int W = GameCanvas.w, H = GameCanvas.h;
		final int rw = Math.min(W - 16, 380), rowH = 44;
		// Height is a 36-pixel header, 44 per row and a 22-pixel footer; for example, 4 rows give
		// 234.
		int rh = 36 + rn * rowH + 22;
		int x = (W - rw) / 2, y = (H - rh) / 2 + 6;
		MiniGame.dim(g, 0.45f);
		MgUI.nine(g, "panel_green", x, y, rw, rh, 16);
		banner(g, "t_ketqua", x + rw / 2, y);
		for (int i = 0; i < rn; i++) {
			int ry = y + 26 + i * rowH;
			boolean me = rSeat[i] == mySeat;
			MgUI.nine(g, me ? "seat_on" : "row", x + 10, ry, rw - 20, rowH - 4, 9);
			MgUI.scaled(g, "avatar" + (rSeat[i] & 3), x + 15, ry + 4, 22, 22);
			MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, rName[i], 96), x + 42, ry + 4, 0);
			long net = rNet[i];
			String ns = (net > 0 ? "+" : "") + MiniGame.shortMoney(net);
			MgUI.text(g, net > 0 ? mFont.tahoma_7b_green : net < 0 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white,
				ns, x + rw - 18, ry + 4, 1);
			MgUI.text(g, mFont.tahoma_7_yellow, fit(mFont.tahoma_7_yellow, rDetail[i], rw - 210), x + 144, ry + 4, 0);
			// -2 matches no group, and k > 0 already prevents a gap before the first card.
			int lastG = -2;
			// Mini cards step 10 pixels, plus 5 at each change of group, and drawing stops once x
			// passes rw - 24 inside the panel.
			for (int k = 0, cx = x + 42; k < rCards[i].length && cx < x + rw - 24; k++, cx += 10) {
				int gr = rGroups[i][k];
				if (k > 0 && gr != lastG) {
					cx += 5; // gap between groups
				}
				lastG = gr;
				cardSmall(g, rCards[i][k], cx, ry + 16, 15, 21);
				if (gr >= 0) {
					g.setColor(GROUP_COLOR[gr % GROUP_COLOR.length]);
					g.fillRect(cx, ry + 37, 10, 2);
				}
			}
		}
		MgUI.text(g, mFont.tahoma_7_white, "Chạm để xem bàn  ·  ván mới tự bắt đầu", x + rw / 2, y + rh - 18, 2);
	}
}
