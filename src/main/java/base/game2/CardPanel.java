/*
 * Runs a static, client-side panel for two card games: a betting lobby and a four-seat table. The
 * variant counts as phom when game equals MiniGame.GAME_PHOM; any other value is treated as the
 * other variant. Server messages enter through onMessage, which fills the lobby fields or, through
 * readTable, the table fields. update turns a pointer click into either a button action, handled
 * by act and mostly sent through MiniGame, or a card selection. paint draws from the same static
 * fields. buttons() is rebuilt on every call by both update and paintButtons, so the tap areas
 * always match what was drawn.
 */
package base.game2;

import base.lib.mFont;
import base.lib.mGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CardPanel 
{
	/**
	 * Gates both update and paint. Set by open and by lobby or table messages; cleared by close,
	 * by message act 4, or by the 15-second silence timeout in update.
	 */
	public static boolean visible;

	/**
	 * Compared with MiniGame.GAME_PHOM in phom(); it also tags every outgoing message, and
	 * onMessage drops incoming ones whose game differs.
	 */
	private static byte game;         // phom = 3, tienlen khac
	/**
	 * Picks lobby or table for buttons, update and paint; set false by message act 1 and true by
	 * act 2.
	 */
	private static boolean inTable;
	private static boolean showGuide;

	// ===== lobby =====
	private static long[] bets = new long[0];
	/**
	 * bets, deps and players are parallel arrays, one entry per bet level, rebuilt by message act
	 * 1. A level's join button is enabled only while coin >= deps[i].
	 */
	private static long[] deps = new long[0];
	private static int[] players = new int[0];
	private static long coin;
	private static String guide = "";

	// ===== table =====
	private static int tableId;
	/**
	 * Assigned last in readTable, so the result block there can still compare the incoming state
	 * with the previous one.
	 */
	private static int state;          // 0 waiting 1 play 2 result
	/**
	 * -1 while not seated; then rel returns absolute seats and the hand is neither drawn nor
	 * clickable.
	 */
	private static int mySeat = -1;
	private static int turn = -1;
	/**
	 * Seconds left as sent by the server; paintSeat subtracts the time elapsed since turnAt to
	 * animate the timer bar.
	 */
	private static int turnLeft;
	private static long bet;
	private static long turnAt, myCoin, lastMsg;
	/**
	 * Seat arrays are indexed by absolute seat 0..3. names, bots, lefts and counts are only
	 * overwritten for present seats, so readers check present first.
	 */
	private static final boolean[] present = new boolean[4];
	private static final boolean[] bots = new boolean[4];
	private static final boolean[] lefts = new boolean[4];
	private static final String[] names = new String[4];
	private static final int[] counts = new int[4];
	private static String event = "", toast = "";
	private static long eventAt, toastAt;
	private static int[] hand = new int[0];
	/**
	 * Indexed by card code 0..51 rather than by hand position, so a selection survives re-sorting.
	 * readTable clears any code that is no longer in the hand.
	 */
	private static final boolean[] sel = new boolean[52];

	// tien len
	private static int curOwner = -1, passedMask, required = -1;
	private static int[] cur = new int[0];
	// phom
	private static int deck, lastSeat = -1, lastCard = -1, phase = -1;
	private static boolean canEat;
	private static final int[][] discards = new int[4][0];
	private static final int[][] eaten = new int[4][0];
	/**
	 * Parallel to hand: groups[k] is the group index of hand[k], and a negative value means
	 * ungrouped.
	 */
	private static int[] groups = new int[0];
	private static boolean groupSort = true; // phom: xep theo nhom, tien len: xep theo so

	/**
	 * Result rows: rSeat, rName, rDetail, rNet, rCards and rGroups are parallel arrays of length
	 * rn, and rCards[i] pairs index by index with rGroups[i].
	 */
	private static int rn;
	private static int[] rSeat = new int[0];
	private static String[] rName = new String[0];
	private static String[] rDetail = new String[0];
	private static long[] rNet = new long[0];
	private static int[][] rCards = new int[0][], rGroups = new int[0][];
	/**
	 * A tap while the result is showing sets this; it is reset only when the state first turns
	 * into RESULT.
	 */
	private static boolean resultHidden;

	/**
	 * Card sprite sheet, loaded lazily by cards().
	 */
	private static Image img;

	private static final int WAIT = 0, PLAY = 1, RESULT = 2;
	/** Mau cho cac nhom bai (phom). */
	private static final int[] GROUP_COLOR = {0x3C8DFF, 0xF39C12, 0xB05BE0, 0x1ABC9C};
	/**
	 * Action bytes sent to the server through MiniGame.create(game, code).
	 */
	private static final byte C_LOBBY = 0, C_JOIN = 1, C_LEAVE = 2, C_PLAY = 3,
			C_PASS = 4, C_DRAW = 5, C_EAT = 6, C_CLOSE = 7;
	/**
	 * Local action codes for Btn.act. A_JOIN + i encodes bet level i, which is why act treats
	 * every code >= A_JOIN as a join.
	 */
	private static final int A_PLAY = 1, A_PASS = 2, A_DRAW = 3, A_EAT = 4, A_CLEAR = 5,
			A_SORT = 6, A_LEAVE = 7, A_CLOSE = 8, A_GUIDE = 9, A_JOIN = 20;

	private static boolean phom() { return game == MiniGame.GAME_PHOM; }

	private static String titleImg()
	{
		return phom() ? "t_phom" : "t_tienlen";
	}

	/**
	 * Send failures are printed and swallowed, so callers never see them.
	 */
	private static void send(byte act)
	{
		try { MiniGame.send(MiniGame.create(game, act)); } catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Resets to the lobby view and stamps lastMsg so the 15-second timeout starts fresh, then asks
	 * the server for the lobby.
	 */
	public static void open(byte g)
	{
		visible = true;
		game = g;
		inTable = false;
		showGuide = false;
		lastMsg = System.currentTimeMillis();
		send(C_LOBBY);
	}

	/**
	 * The guard keeps a second call from sending C_CLOSE again.
	 */
	public static void close()
	{
		if (!visible) return;
		visible = false;
		send(C_CLOSE);
	}

	/**
	 * Wire format: a signed length byte followed by that many signed bytes. A negative length
	 * gives an empty array and reads nothing further.
	 */
	private static int[] readArr(DataInputStream d) throws Exception
	{
		int n = d.readByte();
		int[] a = new int[Math.max(0, n)];
		for (int i = 0; i < a.length; i++) a[i] = d.readByte();
		return a;
	}

	/**
	 * Act 0 reopens the panel for whatever game it names, before the game filter is applied. Every
	 * other accepted message refreshes lastMsg, which keeps update's timeout from hiding the
	 * panel.
	 */
	static void onMessage(byte g, byte act, DataInputStream d) throws Exception
	{
		long now = System.currentTimeMillis();
		if (act == 0)
		{
			open(g);
			return;
		}
		if (g != game) return; // chi doc tin cua game dang mo
		lastMsg = now;

		// Lobby layout: coin (long), level count (byte), then per level bet (long), deposit (long)
		// and player count (short), then the guide text.
		if (act == 1)
		{
			coin = d.readLong();
			int n = d.readByte();
			bets = new long[n];
			deps = new long[n];
			players = new int[n];
			for (int i = 0; i < n; i++)
			{
				bets[i] = d.readLong();
				deps[i] = d.readLong();
				players[i] = d.readShort();
			}
			guide = d.readUTF();
			inTable = false;
			visible = true;
			return;
		}

		// A full table snapshot; it also moves the view from the lobby to the table.
		if (act == 2)
		{
			readTable(d, now);
			inTable = true;
			visible = true;
			return;
		}

		if (act == 3)
		{
			toast = d.readUTF();
			toastAt = now;
			return;
		}

		// Hides the panel without sending C_CLOSE, unlike close().
		if (act == 4) visible = false;
	}

	/**
	 * The field order must match the server exactly: header, four seat blocks, event text, hand, a
	 * variant-specific block, then a result block only when the state is RESULT.
	 */
	private static void readTable(DataInputStream d, long now) throws Exception
	{
		tableId = d.readInt();
		bet = d.readLong();
		int st = d.readByte();
		mySeat = d.readByte();
		turn = d.readByte();
		turnLeft = d.readShort();
		// The countdown is measured from the time the message was received, not from any server
		// timestamp.
		turnAt = now;
		myCoin = d.readLong();

		for (int i = 0; i < 4; i++)
		{
			present[i] = d.readBoolean();
			if (present[i])
			{
				names[i] = d.readUTF();
				bots[i] = d.readBoolean();
				lefts[i] = d.readBoolean();
				counts[i] = d.readByte();
			}
		}
		String ev = d.readUTF();
		// eventAt restarts only when the text changes, so repeated snapshots carrying the same
		// event do not stretch its 6-second display.
		if (!ev.equals(event))
		{
			event = ev;
			eventAt = now;
		}

		int[] h = readArr(d);
		boolean[] keep = new boolean[52];
		// Marks the new hand's codes so the loop below can drop selections of cards that were
		// played or taken away.
		for (int c : h) keep[c] = true;
		for (int c = 0; c < 52; c++) if (!keep[c]) sel[c] = false; // da danh/bi an -> bo chon
		hand = h;

		// Phom block: deck count, last discard seat and card, eat flag, phase, then discards and
		// eaten piles for all four seats, then the hand's group indices.
		if (phom())
		{
			deck = d.readByte();
			lastSeat = d.readByte();
			lastCard = d.readByte();
			canEat = d.readBoolean();
			phase = d.readByte();
			for (int i = 0; i < 4; i++)
			{
				discards[i] = readArr(d);
				eaten[i] = readArr(d);
			}
			groups = readArr(d);
		}
		else
		{
			// Other variant: current combination owner, its cards, the passed-seat bitmask and the
			// required card code.
			curOwner = d.readByte();
			cur = readArr(d);
			passedMask = d.readByte();
			required = d.readByte();
		}

		if (st == RESULT)
		{
			// Only on the transition into RESULT is the panel shown again; later RESULT snapshots
			// keep a dismissed panel hidden.
			if (state != RESULT) resultHidden = false;
			rn = d.readByte();
			rSeat = new int[rn];
			rName = new String[rn];
			rDetail = new String[rn];
			rNet = new long[rn];
			rCards = new int[rn][];
			rGroups = new int[rn][];
			for (int i = 0; i < rn; i++)
			{
				rSeat[i] = d.readByte();
				rName[i] = d.readUTF();
				rNet[i] = d.readLong();
				rDetail[i] = d.readUTF();
				// Each result card is followed by its group byte; these are stored pairwise in
				// rCards and rGroups.
				int n = d.readByte();
				rCards[i] = new int[n];
				rGroups[i] = new int[n];
				for (int k = 0; k < n; k++)
				{
					rCards[i][k] = d.readByte();
					rGroups[i][k] = d.readByte();
				}
			}
		}
		state = st;
	}

	// ========================= helpers =========================

	private static int phomValue(int c)
	{
		// Rank index is c >> 2. Example: c = 45 gives r = 11, so value 1; c = 13 gives r = 3, so
		// value 6.
		int r = c >> 2;
		return r <= 10 ? r + 3 : r == 11 ? 1 : 2; // A=1, 2=2, 3..K=3..13
	}

	/** La bai nay minh da an. */
	private static boolean isEaten(int c)
	{
		// Looks only at this player's own eaten pile; false when not seated.
		if (mySeat < 0) return false;
		for (int e : eaten[mySeat]) if (e == c) return true;
		return false;
	}

	/**
	 * Finds the card's position in hand and returns groups at that position. Returns -1 if the
	 * card is absent or groups is shorter than hand.
	 */
	private static int groupOfCard(int c)
	{
		for (int k = 0; k < hand.length; k++)
			if (hand[k] == c) return k < groups.length ? groups[k] : -1;
		return -1;
	}

	/** Bai tren tay, sap xep theo key(). */
	private static int[] display()
	{
		// Sorts a copy, so hand keeps the server order that groups[] is aligned to. This is a
		// simple O(n²) exchange sort by key().
		int n = hand.length;
		int[] out = new int[n];
		System.arraycopy(hand, 0, out, 0, n);

		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				if (key(out[j]) < key(out[i]))
				{
					int t = out[i];
					out[i] = out[j];
					out[j] = t;
				}
		return out;
	}

	/**
	 * Tien len: by raw code (rank, then suit), or with the suit toggle suit*100 + code; e.g. c = 9
	 * (suit 1) gives 109. Phom: value = phomValue*4 + suit, ranging from 4 to 55. In group mode a
	 * card in group g gets g*100 + value, while an ungrouped card gets 1000 + value, which places
	 * it after every group. Example: c = 44 in group 1 gives 104, or 1004 if ungrouped.
	 */
	private static int key(int c)
	{
		if (!phom()) return groupSort ? c : (c & 3) * 100 + c;
		int g = groupOfCard(c);
		int value = phomValue(c) * 4 + (c & 3);
		return groupSort ? (g < 0 ? 1000 : g * 100) + value : value;
	}

	// ========================= layout =========================

	/** Vi tri ghe: 0 = minh (duoi), 1 = phai, 2 = doi (tren), 3 = trai. */
	private static int rel(int seat)
	{
		// Rotates so the player's own seat is always 0. Example: with mySeat 2, seat 1 gives (1 -
		// 2 + 4) % 4 = 3, the left position.
		return mySeat < 0 ? seat : (seat - mySeat + 4) % 4;
	}

	private static boolean portrait()
	{
		return GameCanvas.h > GameCanvas.w;
	}

	/** Kich thuoc avatar va o ten. */
	private static final int AV = 34, PLW = 86, PLH = 30;

	private static int[] avatarPos(int r)
	{
		int W = GameCanvas.w, H = GameCanvas.h;
		if (r == 0)
			return portrait() ? new int[]{12, H - 36 - 18 - 22 - AV - 6} : new int[]{12, H - AV - 8};
		if (r == 2) return new int[]{W / 2 - (AV + 2 + PLW) / 2, 26};
		int y = portrait() ? H / 2 - 140 : H / 2 - 62;
		if (r == 1) return new int[]{W - 12 - AV, y};
		return new int[]{12, y};
	}

	/** Ghe phai -> o ten ben trai avatar, con lai -> ben phai. */
	private static int plateX(int r, int ax)
	{
		// The right-hand seat puts its name plate to the left of the avatar, so the plate stays on
		// screen.
		return r == 1 ? ax - PLW - 2 : ax + AV + 2;
	}

	private static int handY()
	{
		// 36 is the card height, plus an 8-pixel bottom margin.
		return GameCanvas.h - 36 - 8;
	}

	private static int handX0()
	{
		// In landscape the hand starts at x 144, clear of the player's avatar and plate.
		return portrait() ? 8 : 144;
	}

	private static int handX1()
	{
		// In landscape the right edge stops before the vertical button column (64 wide plus
		// margin).
		return portrait() ? GameCanvas.w - 8 : GameCanvas.w - 64 - 16;
	}

	private static int[] cardXs(int n)
	{
		int x0 = handX0(), x1 = handX1();
		// Overlap step is capped at 24 px and shrinks to fit the 26 px card width. Example: x0 =
		// 8, x1 = 312, n = 13 gives step min(24, 278/12 = 23) = 23, total 302, start 9.
		int step = n > 1 ? Math.min(24, (x1 - x0 - 26) / (n - 1)) : 0;
		int total = step * Math.max(0, n - 1) + 26;
		int start = x0 + (x1 - x0 - total) / 2;
		int[] xs = new int[n];
		for (int i = 0; i < n; i++) xs[i] = start + i * step;
		return xs;
	}

	// ========================= buttons =========================

	private static final int BTN_W = 64, BTN_H = 22;

	/** Lan bam roi ban dau tien; bam lai trong 3 giay de xac nhan. */
	private static long leaveAsk;

	/**
	 * One clickable area. act is passed to act(); when on is false the button is drawn disabled,
	 * but a tap on it is still consumed without acting.
	 */
	private static final class Btn
	{
		final String label, skin;
		final int x, y, w, h, act;
		final boolean on;

		Btn(String label, int x, int y, int w, int h, int act, boolean on, String skin)
		{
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

	/**
	 * Counts only selected cards that are actually in hand.
	 */
	private static int selectedCount()
	{
		int n = 0;
		for (int c : hand) if (sel[c]) n++;
		return n;
	}

	/** Khung sanh: can giua, cao theo so muc cuoc. */
	private static int[] lobbyRect()
	{
		// Height grows 36 per bet level. Example: 3 levels give 58 + 108 + 36 = 202, capped at H -
		// 24.
		int w = Math.min(GameCanvas.w - 16, 310);
		int h = Math.min(GameCanvas.h - 24, 58 + bets.length * 36 + 36);
		return new int[]{(GameCanvas.w - w) / 2, (GameCanvas.h - h) / 2 + 8, w, h};
	}

	/**
	 * Rebuilt on every call, because labels, enabled flags and positions depend on the current
	 * state and on screen orientation.
	 */
	private static Vector buttons()
	{
		Vector v = new Vector();
		int W = GameCanvas.w, H = GameCanvas.h;

		if (!inTable)
		{
			int[] p = lobbyRect();

			// In guide mode only a back button exists; it toggles showGuide off through A_GUIDE.
			if (showGuide)
			{
				v.addElement(new Btn("Quay l\u1ea1i", p[0] + p[2] / 2 - 36, p[1] + p[3] - 32, 72, 22,
						A_GUIDE, true, "btn_blue"));
				return v;
			}
			// Join button i lines up with lobby row i, which paintLobby draws at y + 46 + i*36.
			for (int i = 0; i < bets.length; i++)
				v.addElement(new Btn("V\u00e0o", p[0] + p[2] - 76, p[1] + 52 + i * 36, 60, 22,
						A_JOIN + i, coin >= deps[i], "btn_green"));

			v.addElement(new Btn("H\u01b0\u1edbng d\u1eabn", p[0] + 14, p[1] + p[3] - 32, 80, 22, A_GUIDE, true, "btn_blue"));
			v.addElement(new Btn("\u0110\u00f3ng", p[0] + p[2] - 76, p[1] + p[3] - 32, 60, 22, A_CLOSE, true, "btn_red"));
			return v;
		}

		// nut roi ban luon o goc phai tren
		boolean ask = System.currentTimeMillis() - leaveAsk < 3000; // bam lan 2 trong 3s -> roi ban
		// Added first, so update's first-hit loop gives it priority over any later button that
		// overlaps it.
		v.addElement(new Btn(ask ? "Ch\u1eafc ch\u1eafn?" : "R\u1eddi b\u00e0n", W - 76, 3, 70, 20, A_LEAVE, true, "btn_red"));

		boolean myTurn = state == PLAY && turn == mySeat && mySeat >= 0;
		String[] labels;
		int[] acts;
		boolean[] on;
		String[] skins;

		if (phom())
		{
			// Phase 0 allows drawing, or eating when the server set canEat. Phase 1 allows
			// discarding exactly one selected card.
			boolean draw = myTurn && phase == 0;
			boolean disc = myTurn && phase == 1;
			labels = new String[]{"\u0110\u00e1nh", "\u0102n", "B\u1ed1c", groupSort ? "X\u1ebfp ph\u1ecfm" : "X\u1ebfp s\u1ed1"};
			acts = new int[]{A_PLAY, A_EAT, A_DRAW, A_SORT};
			on = new boolean[]{disc && selectedCount() == 1, draw && canEat, draw, true};
			skins = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
		}
		else
		{
			labels = new String[]{"\u0110\u00e1nh", "B\u1ecf l\u01b0\u1ee3t", "B\u1ecf ch\u1ecdn", groupSort ? "X\u1ebfp s\u1ed1" : "X\u1ebfp ch\u1ea5t"};
			acts = new int[]{A_PLAY, A_PASS, A_CLEAR, A_SORT};
			// Pass needs cards on the table. Clear-selection works even when it is not this
			// player's turn.
			on = new boolean[]{myTurn && selectedCount() > 0, myTurn && cur.length > 0, selectedCount() > 0, true};
			skins = new String[]{"btn_green", "btn_orange", "btn_blue", "btn_gold"};
		}

		// Portrait: a row above the hand, laid out right to left, with i = 0 rightmost (W = 320
		// gives x = 248). Landscape: a column along the right edge, built upward from the bottom.
		for (int i = 0; i < labels.length; i++)
		{
			int x, y;
			if (portrait())
			{
				x = W - 8 - (i + 1) * (BTN_W + 4) + 4;
				y = H - 36 - 18 - BTN_H;          // tren tay
			}
			else
			{
				x = W - BTN_W - 8;                // ben phai, xep doc
				y = H - 8 - (i + 1) * (BTN_H + 5) + 5;
			}
			v.addElement(new Btn(labels[i], x, y, BTN_W, BTN_H, acts[i], on[i], skins[i]));
		}
		return v;
	}

	// ========================= input =========================

	public static void update()
	{
		if (!visible) return;
		long now = System.currentTimeMillis();
		// With no server message for 15 seconds the panel hides itself locally, without sending
		// C_CLOSE.
		if (now - lastMsg > 15000)
		{
			visible = false;
			return;
		}
		// An open dialog or menu takes input first; the release flag is left untouched for it.
		if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) return;
		if (!GameCanvas.isPointerJustRelease) return;

		boolean click = GameCanvas.isPointerClick;
		int px = GameCanvas.px, py = GameCanvas.py;
		// Consumes the release so it is handled once. Only a release that counts as a click
		// proceeds.
		GameCanvas.isPointerJustRelease = false;
		if (!click) return;

		// While the result is showing, any tap only dismisses it and does nothing else.
		if (inTable && state == RESULT && !resultHidden)
		{
			resultHidden = true;
			return;
		}

		Vector bs = buttons();
		for (int i = 0; i < bs.size(); i++)
		{
			Btn b = (Btn) bs.elementAt(i);
			if (px >= b.x && px <= b.x + b.w && py >= b.y && py <= b.y + b.h)
			{
				if (b.on) act(b.act);
				return;
			}
		}

		// cham bai de chon
		if (inTable && mySeat >= 0)
		{
			int[] disp = display();
			int[] xs = cardXs(disp.length);
			// Scans from the last card, which is drawn on top, so a tap on an overlap picks the
			// visible card.
			for (int i = disp.length - 1; i >= 0; i--)
			{
				int c = disp[i];
				int y = handY() - (sel[c] ? 10 : 0);
				// The 36 + 10 height covers both a raised card and the strip it vacated below.
				if (px >= xs[i] && px <= xs[i] + 26 && py >= y && py <= y + 36 + 10)
				{
					if (phom())
					{
						// Phom: chi chon 1 la moi lan
						boolean was = sel[c];
						for (int k = 0; k < 52; k++) sel[k] = false;
						sel[c] = !was;
					}
					else
						sel[c] = !sel[c];
					return;
				}
			}
		}
	}

	/**
	 * Guide, sort and clear change only local state. Other actions send to the server, and every
	 * exception is printed and swallowed.
	 */
	private static void act(int code)
	{
		long now = System.currentTimeMillis();
		try
		{
			if (code >= A_JOIN)
			{
				Message m = MiniGame.create(game, C_JOIN);
				// The payload is the bet level index recovered from the code; e.g. code 21 sends
				// 1.
				m.writer().writeByte(code - A_JOIN);
				MiniGame.send(m);
				return;
			}
			if (code == A_GUIDE)
			{
				showGuide = !showGuide;
				return;
			}
			if (code == A_CLOSE)
			{
				close();
				return;
			}
			if (code == A_LEAVE)
			{
				// dang choi: bam lan 2 trong 3 giay moi roi ban
				if (state != PLAY || now - leaveAsk <= 3000)
				{
					// Reset so the next leave during play needs a fresh confirmation.
					leaveAsk = 0;
					send(C_LEAVE);
				}
				else
				{
					leaveAsk = now;
					toast = "\u0110ang trong v\u00e1n: r\u1eddi b\u00e0n th\u00ec m\u00e1y \u0111\u00e1nh h\u1ed9, v\u1eabn t\u00ednh ti\u1ec1n";
					toastAt = now;
				}
				return;
			}
			if (code == A_SORT)
			{
				groupSort = !groupSort;
				return;
			}
			if (code == A_CLEAR)
			{
				for (int k = 0; k < 52; k++) sel[k] = false;
				return;
			}
			if (code == A_PASS)
			{
				send(C_PASS);
				return;
			}
			if (code == A_DRAW)
			{
				send(C_DRAW);
				return;
			}
			if (code == A_EAT)
			{
				send(C_EAT);
				return;
			}
			if (code == A_PLAY)
			{
				Message m = MiniGame.create(game, C_PLAY);
				// Payload: a count byte, then the selected codes in hand order. Selection is
				// cleared right away, without waiting for the server's reply.
				m.writer().writeByte(selectedCount());
				for (int c : hand) if (sel[c]) m.writer().writeByte(c);
				MiniGame.send(m);
				for (int k = 0; k < 52; k++) sel[k] = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// ========================= render =========================

	private static Image cards()
	{
		// Cached once loaded; if loading returns null it is attempted again on each draw.
		if (img == null) img = GameCanvas.loadImage("/mg/cards.png");
		return img;
	}

	private static void card(mGraphics g, int c, int x, int y)
	{
		if (cards() != null)
			g.drawRegion(img, (c >> 2) * 26, (c & 3) * 36, 26, 36, 0, x, y, 0);
	}

	private static void cardSmall(mGraphics g, int c, int x, int y, int w, int h)
	{
		if (cards() == null) return;
		// A negative code draws the card back, taken from the row below the four suit rows (y
		// 144).
		int sx = c < 0 ? 0 : (c >> 2) * 26;
		int sy = c < 0 ? 144 : (c & 3) * 36;
		g.drawRegionScaled(img, sx, sy, 26, 36, 0, x, y, 0, w, h);
	}

	private static void frame(mGraphics g, int x, int y, int w, int h, int color)
	{
		// A one-pixel outline made of four 1-px rectangles.
		g.setColor(color);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y + h - 1, w, 1);
		g.fillRect(x, y, 1, h);
		g.fillRect(x + w - 1, y, 1, h);
	}

	private static String fit(mFont f, String s, int maxW)
	{
		if (s == null) return "";
		if (f.getWidth(s) <= maxW) return s;
		while (s.length() > 1 && f.getWidth(s + "..") > maxW) s = s.substring(0, s.length() - 1);
		return s + "..";
	}

	/** Ve anh tieu de theo chieu cao co dinh, giu ti le. */
	private static void titleAt(mGraphics g, String n, int x, int y, int h)
	{
		// Keeps the aspect ratio: e.g. a 100x40 image at h = 20 is drawn 50 wide. Zero height
		// draws nothing.
		int iw = MgUI.w(n), ih = MgUI.h(n);
		if (ih <= 0) return;
		MgUI.scaled(g, n, x, y, iw * h / ih, h);
	}

	public static void paint(mGraphics g)
	{
		if (!visible) return;
		// Cancels any translation and clip left by earlier painting, so coordinates here are
		// screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, GameCanvas.h);

		if (!inTable)
			paintLobby(g);
		else
			paintTable(g);
	}

	private static void paintButtons(mGraphics g)
	{
		Vector bs = buttons();
		for (int i = 0; i < bs.size(); i++)
		{
			Btn b = (Btn) bs.elementAt(i);
			MgUI.button(g, b.skin, b.label, b.x, b.y, b.w, b.h, b.on);
		}
	}

	/** Ve bang roi den anh tieu de len tren. */
	private static void banner(mGraphics g, String title, int cx, int y)
	{
		MgUI.drawC(g, "banner", cx, y + 1);
		MgUI.drawC(g, title, cx, y);
	}

	private static void paintLobby(mGraphics g)
	{
		MiniGame.dim(g, 0.5f);
		int[] p = lobbyRect();
		int x = p[0], y = p[1], w = p[2], h = p[3];

		MgUI.nine(g, "panel_green", x, y, w, h, 16);
		banner(g, titleImg(), x + w / 2, y);

		// xu cua minh, goc phai
		String cs = MiniGame.money(coin);
		int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
		MgUI.pill(g, "pill_dark", x + w - 14 - cw, y + 22, cw, 16);
		MgUI.draw(g, "coin", x + w - 14 - cw + 4, y + 24);
		MgUI.text(g, mFont.tahoma_7b_yellow, cs, x + w - 20, y + 24, 1);

		if (showGuide)
		{
			// Wrapped lines step 12 px and stop 40 px above the bottom, where the buttons sit.
			Vector lines = wrap(mFont.tahoma_7_white, guide, w - 32);
			for (int i = 0, ly = y + 44; i < lines.size() && ly < y + h - 40; i++, ly += 12)
				MgUI.text(g, mFont.tahoma_7_white, (String) lines.elementAt(i), x + 16, ly, 0);
		}
		else
		{
			MgUI.text(g, mFont.tahoma_7b_white, "Ch\u1ecdn b\u00e0n", x + 16, y + 24, 0);
            for (int i = 0; i < bets.length; i++)
            {
                int ry = y + 46 + i * 36;

                // row bg - 9 slice
                MgUI.nine(g, "row", x + 10, ry, w - 20, 32, 9);

                // chip minh hoa muc cuoc
                MgUI.scaled(g, "chip" + Math.min(3, i), x + 18, ry + 6, 20, 20);

                MgUI.text(g, mFont.tahoma_7b_yellow,
                        MiniGame.shortMoney(bets[i]) + " / l\u00e1", x + 44, ry + 5, 0);
                MgUI.text(g, mFont.tahoma_7_white,
                        "C\u1ecdc " + MiniGame.shortMoney(deps[i]) + "   \u00b7   " + players[i] + " ng\u01b0\u1eddi \u0111ang ch\u01a1i",
                        x + 44, ry + 18, 0);
            }
		}

		paintButtons(g);
		paintToast(g, y + h + 4);
	}

	/**
	 * Greedy word wrap on single spaces. A word wider than maxW still gets a line of its own
	 * instead of being split.
	 */
	private static Vector wrap(mFont f, String text, int maxW)
	{
		Vector out = new Vector();
		String[] words = text.split(" ");
		String line = "";
		for (int i = 0; i < words.length; i++)
		{
			String t = line.length() == 0 ? words[i] : line + " " + words[i];
			if (f.getWidth(t) > maxW && line.length() > 0)
			{
				out.addElement(line);
				line = words[i];
			}
			else
				line = t;
		}
		if (line.length() > 0) out.addElement(line);
		return out;
	}

	/**
	 * Draw order sets stacking: felt, info bar, seats, table centre, notices, hand, buttons,
	 * toast, then the result panel on top.
	 */
	private static void paintTable(mGraphics g)
	{
		int W = GameCanvas.w, H = GameCanvas.h;
		long now = System.currentTimeMillis();

		// ---- felt ----
		g.setColor(0x06120C);
		g.fillRect(0, 0, W, H);
		MgUI.scaled(g, portrait() ? "tbl_p" : "tbl_l", 0, 0, W, H);

		// thanh thong tin goc trai tren
		titleAt(g, titleImg(), 6, 1, 20);
		String info = "B\u00e0n " + tableId + "  \u00b7  " + MiniGame.shortMoney(bet) + "/l\u00e1";
		// Repeats titleAt's width formula so the info pill sits just right of the title. Math.max
		// avoids division by zero.
		int tw = MgUI.w(titleImg()) * 20 / Math.max(1, MgUI.h(titleImg()));
		int iw = MgUI.textW(mFont.tahoma_7b_white, info) + 16;
		MgUI.pill(g, "pill_dark", 10 + tw, 4, iw, 16);
		MgUI.text(g, mFont.tahoma_7b_white, info, 18 + tw, 6, 0);

		// ---- xu cua minh: chi ve khi man hinh ngang ----
		String cs = MiniGame.money(myCoin);
		int cw = MgUI.textW(mFont.tahoma_7b_yellow, cs) + 26;
		if (!portrait())
		{
			MgUI.pill(g, "pill_dark", W - 82 - cw, 5, cw, 16);
			MgUI.draw(g, "coin", W - 82 - cw + 4, 7);
			MgUI.text(g, mFont.tahoma_7b_yellow, cs, W - 88, 7, 1);
		}

		for (int s = 0; s < 4; s++)
			if (present[s]) paintSeat(g, s, now);

		// giua ban
		if (phom())
			paintPhomCenter(g);
		else
			paintTLCenter(g);

		// thong bao
		if (state == WAIT)
		{
			String t = "\u0110ang ch\u1edd ng\u01b0\u1eddi ch\u01a1i, v\u00e1n m\u1edbi s\u1eafp b\u1eaft \u0111\u1ea7u...";
			int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
			MgUI.pill(g, "pill_dark", W / 2 - w / 2, H / 2 - 10, w, 18);
			MgUI.text(g, mFont.tahoma_7b_white, t, W / 2, H / 2 - 7, 2);
		}
		if (event.length() > 0 && now - eventAt < 6000)
		{
			// su kien moi: hien 6 giay
			int ey = portrait() ? H / 2 + 34 : 66;
			// In landscape, 240 px is kept clear for the side seats.
			String e = fit(mFont.tahoma_7b_white, event, portrait() ? W - 40 : W - 240 - 40);
			int ew = MgUI.textW(mFont.tahoma_7b_white, e) + 20;
			MgUI.pill(g, "pill_dark", W / 2 - ew / 2, ey - 3, ew, 17);
			MgUI.text(g, mFont.tahoma_7b_white, e, W / 2, ey, 2);
		}

		paintHand(g);
		paintButtons(g);

		// toast ngay tren tay bai
		paintToast(g, handY() - 36);

		if (state == RESULT && !resultHidden) paintResult(g);
	}

	/** Toast hien 2.5 giay. */
	private static void paintToast(mGraphics g, int y)
	{
		// Hidden 2500 ms after toastAt; the text is clipped to the screen width less 30.
		if (toast.length() == 0 || System.currentTimeMillis() - toastAt > 2500) return;
		String t = fit(mFont.tahoma_7b_white, toast, GameCanvas.w - 30);
		int w = MgUI.textW(mFont.tahoma_7b_white, t) + 24;
		MgUI.nine(g, "btn_red", GameCanvas.w / 2 - w / 2, y, w, 20, 9);
		MgUI.text(g, mFont.tahoma_7b_white, t, GameCanvas.w / 2, y + 3, 2);
	}

	private static void paintSeat(mGraphics g, int s, long now)
	{
		int r = rel(s);
		int[] a = avatarPos(r);
		int ax = a[0], ay = a[1];
		int px = plateX(r, ax);          // o ten ben trai hay phai avatar
		boolean isTurn = state == PLAY && turn == s;

		if (isTurn)
		{
			// vong sang nhap nhay sau avatar
			int gs = GameCanvas.gameTick % 16 < 8 ? 58 : 54;
			MgUI.scaledC(g, "glow", ax + AV / 2, ay + AV / 2, gs, gs);
		}

		// o ten 9-slice
		MgUI.nine(g, isTurn ? "seat_on" : "seat", px, ay + 2, PLW, PLH, 10);
		MgUI.draw(g, "avatar" + (s & 3), ax, ay);

		MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, names[s], PLW - 12),
				px + 7, ay + 6, 0);
		String sub;
		// Precedence: own coins, then auto-played (left) seat, then passed (tien len during play
		// only), then card count in play or the ready label.
		if (s == mySeat) sub = MiniGame.shortMoney(myCoin) + " xu";
		else if (lefts[s]) sub = "M\u00e1y \u0111\u00e1nh h\u1ed9";
		else if (!phom() && (passedMask & (1 << s)) != 0 && state == PLAY) sub = "B\u1ecf l\u01b0\u1ee3t";
			else sub = state == PLAY ? counts[s] + " l\u00e1" : "S\u1eb5n s\u00e0ng";
		MgUI.text(g, mFont.tahoma_7_yellow, sub, px + 7, ay + 18, 0);

		// thanh thoi gian
		if (isTurn)
		{
			// Remaining ms = turnLeft*1000 minus time since the snapshot, scaled against a fixed
			// 20 s. Example: turnLeft 15 with 5 s elapsed leaves 10000 ms, so bw = 74*10000/20000
			// = 37. Colour turns from green to yellow at 8 s and to red at 4 s.
			long left = Math.max(0, turnLeft * 1000L - (now - turnAt));
			int bw = (int) ((PLW - 12) * left / 20000L);
			g.setColor(0x000000);
			g.fillRect(px + 6, ay + PLH - 3, PLW - 12, 3);
			g.setColor(left > 8000 ? 0x4CD964 : left > 4000 ? 0xFFCC00 : 0xFF3B30);
			g.fillRect(px + 6, ay + PLH - 3, Math.min(PLW - 12, bw), 3);
		}

		if (phom()) paintPhomPiles(g, s, r, ax, ay, px);
	}

	/** Bai da danh va bai da an cua 1 ghe. */
	private static void paintPhomPiles(mGraphics g, int s, int r, int ax, int ay, int px)
	{
		int[] d = discards[s], e = eaten[s];
		final int mw = 18, mh = 25;
		final int step = 11;

		int dx, dy;
		if (r == 0)
		{
			// minh: doc ben phai o ten, ngang thi ngay tren tay bai
			dx = portrait() ? px + PLW + 8 : handX0();
			dy = portrait() ? ay + 4 : handY() - mh - 16;
		}
		else if (r == 1)   // ghe phai: nam ben trai o ten
		{
			// The right seat's pile grows leftward, ending 8 px left of its plate. Math.max keeps
			// the formula valid for an empty pile.
			dx = px - 8 - (Math.max(1, d.length) - 1) * step - mw;
			dy = ay + 4;
		}
		else               // ghe khac: nam ben phai o ten
		{
			dx = px + PLW + 8;
			dy = ay + 4;
		}

		for (int i = 0; i < d.length; i++)
		{
			int cx = dx + i * step;
			// Only the newest discard, identified by seat and card, glows, and only during play.
			boolean last = s == lastSeat && d[i] == lastCard && state == PLAY;
			if (last) MgUI.scaled(g, "card_glow", cx - 7, dy - 7, mw + 14, mh + 14);
			cardSmall(g, d[i], cx, dy, mw, mh);
		}

		// bai da an cua ghe khac: duoi o ten
		if (s != mySeat && e.length > 0)
		{
			int ex = r == 1 ? px + PLW - (e.length - 1) * step - mw : px;
			int ey = ay + PLH + 6;
			for (int i = 0; i < e.length; i++)
			{
				cardSmall(g, e[i], ex + i * step, ey, mw, mh);
				frame(g, ex + i * step, ey, mw, mh, 0xE8B64C);
			}
		}
	}

	private static void paintTLCenter(mGraphics g)
	{
		// Draws the combination to beat, overlapped at 18 px, with its owner's name underneath
		// when that seat is present.
		if (cur.length == 0 || state != PLAY) return;
		int W = GameCanvas.w, H = GameCanvas.h;
		int step = 18;
		int total = step * (cur.length - 1) + 26;
		int cy = portrait() ? H / 2 - 44 : H / 2 - 22;
		int x = W / 2 - total / 2;
		for (int i = 0; i < cur.length; i++) card(g, cur[i], x + i * step, cy);

		if (curOwner >= 0 && present[curOwner])
		{
			String n = fit(mFont.tahoma_7_white, names[curOwner], 140);
			int w = MgUI.textW(mFont.tahoma_7_white, n) + 16;
			MgUI.pill(g, "pill_dark", W / 2 - w / 2, cy + 36 + 4, w, 15);
			MgUI.text(g, mFont.tahoma_7_white, n, W / 2, cy + 36 + 6, 2);
		}
	}

	private static void paintPhomCenter(mGraphics g)
	{
		if (state != PLAY) return;
		int W = GameCanvas.w, H = GameCanvas.h;
		int cx = W / 2 - 13;
		int cy = portrait() ? H / 2 - 50 : H / 2 - 26;

		// Three offset card backs suggest a stack; the count pill is still drawn when the deck is
		// empty.
		if (deck > 0)
		{
			cardSmall(g, -1, cx + 3, cy + 3, 26, 36);
			cardSmall(g, -1, cx + 1, cy + 1, 26, 36);
			cardSmall(g, -1, cx - 1, cy - 1, 26, 36);
		}
		String dn = deck + " l\u00e1";
		int dw = MgUI.textW(mFont.tahoma_7b_white, dn) + 16;
		MgUI.pill(g, "pill_dark", W / 2 - dw / 2, cy + 36 + 5, dw, 15);
		MgUI.text(g, mFont.tahoma_7b_white, dn, W / 2, cy + 36 + 7, 2);

		String hint = null;
		if (turn == mySeat && phase == 0) hint = canEat ? "B\u1ea1n c\u00f3 th\u1ec3 \u0102N l\u00e1 v\u1eeba \u0111\u00e1nh" : "T\u1edbi l\u01b0\u1ee3t b\u1ea1n: b\u1ed1c b\u00e0i";
		else if (turn == mySeat && phase == 1) hint = "Ch\u1ecdn 1 l\u00e1 \u0111\u1ec3 \u0111\u00e1nh";
		if (hint != null) MgUI.text(g, mFont.tahoma_7b_yellow, hint, W / 2, cy - 15, 2);
	}

	private static void paintHand(mGraphics g)
	{
		if (mySeat < 0 || hand.length == 0) return;
		int[] disp = display();
		int[] xs = cardXs(disp.length);
		int hy = handY();

		// vien sang sau cac la dang chon
		for (int i = 0; i < disp.length; i++)
			if (sel[disp[i]])
				MgUI.scaled(g, "card_glow", xs[i] - 8, hy - 10 - 8, 42, 52);

		// ve bai
		for (int i = 0; i < disp.length; i++)
		{
			int c = disp[i];
			int y = hy - (sel[c] ? 10 : 0);
			card(g, c, xs[i], y);

			if (phom())
			{
				int gi = groupOfCard(c);
				if (gi >= 0)
				{
					g.setColor(GROUP_COLOR[gi % GROUP_COLOR.length]);
					// Limits the group bar to the strip still visible before the next card
					// overlaps it.
					int w = i + 1 < disp.length ? Math.min(22, xs[i + 1] - xs[i]) : 22;
					g.fillRect(xs[i] + 2, y + 36 - 4, w, 3);
				}
				if (isEaten(c))
				{
					frame(g, xs[i], y, 26, 36, 0xFFC93C);
					frame(g, xs[i] + 1, y + 1, 24, 34, 0xFFC93C);
				}
			}
			// Frames the card the server marked as required, only on this player's turn during
			// play.
			if (!phom() && c == required && state == PLAY && turn == mySeat)
				frame(g, xs[i], y, 26, 36, 0xFF6A00);
		}
	}

	private static void paintResult(mGraphics g)
	{
		int W = GameCanvas.w, H = GameCanvas.h;
		int rw = Math.min(W - 16, 380);
		int rowH = 44;
		// Header 36, plus 44 per row, plus a 22 px footer for the hint line.
		int rh = 36 + rn * rowH + 22;
		int x = (W - rw) / 2, y = (H - rh) / 2 + 6;

		MiniGame.dim(g, 0.45f);
		MgUI.nine(g, "panel_green", x, y, rw, rh, 16);
		banner(g, "t_ketqua", x + rw / 2, y);

		for (int i = 0; i < rn; i++)
		{
			int ry = y + 26 + i * rowH;
			boolean me = rSeat[i] == mySeat;
			MgUI.nine(g, me ? "seat_on" : "row", x + 10, ry, rw - 20, rowH - 4, 9);

			MgUI.scaled(g, "avatar" + (rSeat[i] & 3), x + 15, ry + 4, 22, 22);

			MgUI.text(g, mFont.tahoma_7b_white, fit(mFont.tahoma_7b_white, rName[i], 96),
					x + 42, ry + 4, 0);
			long net = rNet[i];
			String ns = (net > 0 ? "+" : "") + MiniGame.shortMoney(net);
			MgUI.text(g, net > 0 ? mFont.tahoma_7b_green : net < 0 ? mFont.tahoma_7b_red3 : mFont.tahoma_7b_white,
					ns, x + rw - 18, ry + 4, 1);
			MgUI.text(g, mFont.tahoma_7_yellow, fit(mFont.tahoma_7_yellow, rDetail[i], rw - 210),
					x + 144, ry + 4, 0);

			// bai cua nguoi choi
			int lastG = -2;
			for (int k = 0, cx = x + 42; k < rCards[i].length && cx < x + rw - 24; k++, cx += 10)
			{
				int gr = rGroups[i][k];
				if (k > 0 && gr != lastG) cx += 5; // ngan cach bo
				lastG = gr;
				cardSmall(g, rCards[i][k], cx, ry + 16, 15, 21);
				if (gr >= 0)
				{
					g.setColor(GROUP_COLOR[gr % GROUP_COLOR.length]);
					g.fillRect(cx, ry + 37, 10, 2);
				}
			}
		}
		MgUI.text(g, mFont.tahoma_7_white, "Ch\u1ea1m \u0111\u1ec3 xem b\u00e0n  \u00b7  v\u00e1n m\u1edbi t\u1ef1 b\u1eaft \u0111\u1ea7u", x + rw / 2, y + rh - 18,
				2);
	}
}
