/*
 * Runs a self-drawn pet panel whose state lives entirely in static fields. Each frame, update()
 * reads pointer input and paint() draws a header, three tabs and a scrollable list from the
 * current character's pet fields. Both compute row positions with the same listY/ROW_H/cmy
 * formula, so hit-testing matches what is drawn. A tapped row goes to onRow, which either moves
 * between status submenus, sends an action id through Service.petAction, or shows a Command menu
 * whose choice comes back through perform. open() resets to the first tab and asks the server for
 * pet data.
 */
package base.game5;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

/**
 * Khung quản lý đệ tử.
 *  - Tab "Đệ tử": 6 ô trang bị (bấm để tháo) + kỹ năng đệ
 *  - Tab "Trạng thái": đi theo/bảo vệ/tấn công/về nhà/hợp thể/cho ăn…
 *  - Tab "Hành trang": hành trang của nhân vật; bấm để mặc lên đệ hoặc dùng.
 * Giao diện tự vẽ, không dùng GameMidlet.popupMenu.
 */
public final class PetPanel implements IActionListener {

	/** true khi khung đang mở. */
	public static boolean visible;

	/**
	 * This single object exists only to serve as the IActionListener for the Commands built in
	 * onRow.
	 */
	private static final PetPanel instance = new PetPanel();

	private static final String[] TABS = { "Đệ tử", "Trạng thái", "Hành trang" };
	private static final String[] SLOT_NAMES = { "Áo", "Quần", "Găng tay", "Giày", "Ngọc bội", "Mặt nạ" };

	/* action ids cho menu trạng thái (giá trị không âm gửi qua Service.petAction) */
	/** nhãn điều hướng (< Quay lại …) — action của chúng là số âm. */
	private static final int GO_BACK = -9;
	/**
	 * Negative ids are handled locally in onRow and are never sent to the server. Only the
	 * non-negative ids in the *_ACT arrays go to petAction.
	 */
	private static final int GO_TRAIN = -1;
	private static final int GO_VIP = -2;
	private static final int GO_LIMIT = -3;
	private static final int TO_BAG = -10;
	private static final int TO_EQUIP = -11;
	private static final String[] MAIN = { "Đi theo", "Bảo vệ", "Tấn công", "Về nhà", "Hợp thể",
			"Cho đệ ăn (Bình HP)", "Tự cho ăn",
			"Thông tin đệ tử", "Trang bị cho đệ tử", "Tháo trang bị đệ tử",
			"Khu luyện đệ tử", "Nạp VIP đệ tử", "Mở giới hạn sức mạnh",
			"Đệ tử đặc biệt", "Đổi tên đệ tử",
			"Về Làng Tone" };
	/**
	 * Parallel to MAIN by index, 16 entries each. Ids 10–14 are the pet modes, and paintStatus
	 * highlights the row whose id minus 10 equals petStatusId.
	 */
	private static final int[] MAIN_ACT = { 10, 11, 12, 13,
			14, 20, 21,
			2, TO_BAG, TO_EQUIP,
			GO_TRAIN, GO_VIP, GO_LIMIT,
			34, 4,
			5 };
	private static final String[] TRAIN = { "< Quay lại",
			"Làng Aru - đệ dưới 1 tỷ (quái 1-26)",
			"[VIP x3] Cánh đồng tuyết - đệ dưới 5 tỷ",
			"[VIP x3] Vùng đất băng giá - đệ từ 5 tỷ",
			"[VIP x3] Hành tinh ngục tù - đệ từ 15 tỷ" };
	/**
	 * Every non-back id here is 40 or more, so onRow closes the panel after sending any of them.
	 */
	private static final int[] TRAIN_ACT = { GO_BACK, 40, 45, 46, 47 };
	private static final String[] VIP = { "< Quay lại", "Đồng ý nạp VIP 30 ngày (50.000 Coin)" };
	private static final int[] VIP_ACT = { GO_BACK, 32 };
	private static final String[] LIMIT = { "< Quay lại", "Đồng ý mở giới hạn (100 lượng, từ mức 6: 199)" };
	private static final int[] LIMIT_ACT = { GO_BACK, 33 };

	/**
	 * Only meaningful on tab 1. setTab always resets it to 0.
	 */
	private static int sub; // 0 = menu chính, 1 = khu luyện, 2 = nạp VIP, 3 = mở giới hạn

	/** type hành trang được coi là "đồ của đệ". */
	private static final int[] PET_TYPES = { 2, 6, 4, 8, 7, 11 };

	/* ===== Giao diện ===== */
	private static final int HEAD_H = 86;	// khung đầu (avatar + thông tin)
	private static final int TAB_H = 24;
	private static final int ROW_H = 28;	// chiều cao một dòng danh sách
	private static final int ICON_W = 30;	// cột ảnh vật phẩm

	private static final int C_FRAME = 0xd8b46a, C_HEAD = 0x0b1324, C_LIST = 0x152238;
	private static final int C_ROW = 0xf3ebd6, C_ROW_SKILL = 0xf8f2e2, C_ROW_SEL = 0xffe7a8;
	private static final int C_BOX = 0x3e5c8c, C_BOX_SKILL = 0x5a78a8, C_BOX_SEL = 0xd8b46a;

	/**
	 * Panel width is capped at 250 px. A tap to the right of it counts as outside the panel in
	 * update.
	 */
	private static int w() { return Math.min(GameCanvas.w, 250); }
	/**
	 * The list starts below the header and the tab strip: 86 + 24 + 4 = 114.
	 */
	private static int listY() { return HEAD_H + TAB_H + 4; }
	/**
	 * Fills the remaining screen height less a 4 px margin. For example, h = 320 gives 320 − 114 −
	 * 4 = 202.
	 */
	private static int listH() {
		return GameCanvas.h - listY() - 4;
	}

	private static int tab;
	private static int selected = -1;
	/**
	 * Scroll offset in pixels, clamped each frame in update to the range 0 to rowCount·ROW_H −
	 * listH.
	 */
	private static int cmy;
	private static int dragStartY, dragStartCmy;
	private static boolean dragging;

	public static void open() {
		visible = true;
		setTab(0);
		Service.gI().petAction(0); // yêu cầu máy chủ gửi thông tin đệ
	}

	public static void close() {
		visible = false;
		dragging = false;
	}

	private static int rowCount() {
		Char my = Char.getMyChar();
		// Tab 0 shows six equipment slots followed by one row per skill line. Tab 2 counts every
		// bag slot, including empty ones.
		if (tab == 0) return 6 + my.petSkillText.length;
		if (tab == 1) return statusLabels().length;
		return my.arrItemBag == null ? 0 : my.arrItemBag.length;
	}

	private static String[] statusLabels() {
		return sub == 1 ? TRAIN : sub == 2 ? VIP : sub == 3 ? LIMIT : MAIN;
	}

	private static int[] statusActions() {
		return sub == 1 ? TRAIN_ACT : sub == 2 ? VIP_ACT : sub == 3 ? LIMIT_ACT : MAIN_ACT;
	}

	private static void setTab(int t) {
		tab = t;
		sub = 0;
		selected = -1;
		cmy = 0;
	}

	/** true = đã tiêu thụ input. */
	public static boolean update() {
		// While hidden, it only watches for a release on the toggle button at the left edge. It
		// returns false so the game still handles all other input.
		if (!visible) {
			// Nút mở khung vẽ ở x=0 — chỉ bắt chạm trong vùng của nút.
			Char em = Char.getMyChar();
			if (em != null && em.hasDeTu && GameScr.petToggleY >= 0
					&& GameCanvas.isPointerJustRelease && GameCanvas.currentDialog == null
					&& !GameCanvas.menu.showMenu
					&& GameCanvas.isPointerIn(0, GameScr.petToggleY - 4, 30, 33)) {
				// Clears both flags so the game screen does not also act on this release.
				GameCanvas.isPointerJustRelease = false;
				GameCanvas.isPointerClick = false;
				open();
			}
			return false;
		}
		// While a dialog or popup menu is up (such as the one onRow shows), input is swallowed and
		// any drag is dropped.
		if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
			dragging = false;
			return true;
		}
		final int W = w();
		// For example, 16 status rows take 448 px; in a 202 px list, maxCmy = 246.
		final int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
		// A drag begins only when the press lands inside the list. It records the start y and
		// offset as its anchor.
		if (GameCanvas.isPointerDown && !dragging
				&& GameCanvas.isPointerIn(0, listY(), W, listH())) {
			dragging = true;
			dragStartY = GameCanvas.py;
			dragStartCmy = cmy;
		}
		if (dragging && GameCanvas.isPointerDown) {
			// Moving the finger up scrolls down. For example, start at py = 200 with cmy = 0; at
			// py = 150, cmy becomes 50.
			cmy = dragStartCmy - (GameCanvas.py - dragStartY);
		}
		// The clamp runs every frame, so it also pulls the offset back when the list has become
		// shorter.
		if (cmy < 0) cmy = 0;
		if (cmy > maxCmy) cmy = maxCmy;

		if (GameCanvas.isPointerJustRelease) {
			final boolean pointerClick = GameCanvas.isPointerClick;
			dragging = false;
			final int px = GameCanvas.px, py = GameCanvas.py;
			GameCanvas.isPointerJustRelease = false;
			// A release that is not flagged as a click only ends the drag.
			if (!pointerClick) return true;
			if (px > W) { close(); return true; } // bấm ngoài khung = đóng
			// Bấm nút bật/tắt khung = đóng khung
			if (GameScr.petToggleY >= 0
					&& px >= W && px <= W + 30
					&& py >= GameScr.petToggleY - 4 && py <= GameScr.petToggleY + 29) {
				close();
				return true;
			}
			// The close X occupies the top-right 26 × 26 corner.
			if (px >= W - 26 && py <= 26) { close(); return true; } // nút X
			if (py >= HEAD_H && py < HEAD_H + TAB_H) {
				// The tab is chosen in proportion to x. With W = 250 and px = 100, 100·3/250 gives
				// tab 1. Tapping the current tab while inside a submenu returns to the main menu.
				int t = px * TABS.length / W;
				if (t >= 0 && t < TABS.length && (t != tab || sub != 0)) setTab(t);
				return true;
			}
			if (py >= listY() && py < listY() + listH()) {
				// With py = 150, listY = 114 and cmy = 50, the row is 86/28 = 3.
				int row = (py - listY() + cmy) / ROW_H;
				if (row >= 0 && row < rowCount()) {
					// The highlight is set before onRow runs; tab 1 actions may clear it again.
					selected = row;
					instance.onRow(row);
				}
			}
		}
		return true;
	}

	/**
	 * Tab 0 offers "unequip" only for filled slots, and skill rows get no command. Command ids 1–3
	 * return to perform with the row boxed as an Integer.
	 */
	private void onRow(int row) {
		Char my = Char.getMyChar();
		MyVector cmds = new MyVector();
		if (tab == 0) {
			if (row < 6) {
				if (my.arrItemPet != null && my.arrItemPet[row] != null)
					cmds.addElement(new Command("Tháo ra", this, 1, new Integer(row)));
			}
			// dòng kỹ năng: không có lệnh
		} else if (tab == 1) {
			int[] acts = statusActions();
			if (row >= acts.length) return;
			int a = acts[row];
			// These ids switch submenu or tab without any server traffic.
			if (a == GO_BACK) { sub = 0; }
			else if (a == GO_TRAIN) { sub = 1; }
			else if (a == GO_VIP) { sub = 2; }
			else if (a == GO_LIMIT) { sub = 3; }
			else if (a == TO_BAG) { setTab(2); return; }
			else if (a == TO_EQUIP) { setTab(0); return; }
			else {
				Service.gI().petAction(a);
				// Ids 4, 5, 34 and 40 and above close the panel. Otherwise, a main-menu action
				// returns at once, leaving its row highlighted. A submenu action (32 or 33) drops
				// back to the main menu.
				if (a == 4 || a == 5 || a == 34 || a >= 40) {
					close();
				} else {
					if (sub == 0) return;
					sub = 0;
				}
			}
			// After any navigation, the list restarts unselected at the top.
			selected = -1;
			cmy = 0;
			return;
		} else {
			// The row index is used directly as the bag index; rowCount already limits it to the
			// bag length.
			Item it = my.arrItemBag[row];
			if (it == null || it.template == null) return;
			// "Use for pet" is offered only for types in PET_TYPES. Plain use is offered for every
			// non-empty item.
			if (isPetType(it.template.type))
				cmds.addElement(new Command("Sử dụng cho đệ tử", this, 2, new Integer(row)));
			cmds.addElement(new Command("Sử dụng", this, 3, new Integer(row)));
		}
		if (cmds.size() > 0) GameCanvas.menu.show(cmds);
	}

	@Override
	public final void perform(int id, Object obj) {
		// The Integer is the row from onRow. For id 1 it is a pet slot; for ids 2 and 3 it is a
		// bag index.
		int idx = ((Integer) obj).intValue();
		if (id == 1) Service.gI().itemPetToBag(idx);
		else if (id == 2) Service.gI().itemBagToPet(idx);
		else if (id == 3) Service.gI().useItem(idx);
	}

	private static boolean isPetType(int t) {
		for (int i = 0; i < PET_TYPES.length; i++) if (PET_TYPES[i] == t) return true;
		return false;
	}

	/**
	 * Inserts a dot before each group of three digits counted from the right, then adds back the
	 * sign. For example, 1234567 becomes "1.234.567" and −1500 becomes "-1.500".
	 */
	private static String fmt(long v) {
		String s = String.valueOf(Math.abs(v));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
			sb.append(s.charAt(i));
		}
		return (v < 0 ? "-" : "") + sb;
	}

	/* ===================== Paint ===================== */

	public static void paint(mGraphics g) {
		if (!visible) return;
		Char my = Char.getMyChar();
		if (my == null) return;
		final int W = w(), H = GameCanvas.h;
		// Cancels any current translation so the panel draws in screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, H);

		UiGame.window(g, -12, -12, W + 12, H + 24, false);

		paintHead(g, my, W);
		paintTabs(g, W);

		UiGame.well(g, 3, listY() - 2, W - 6, listH() + 2);
		// Clipping to the list well cuts off rows that are partly scrolled out. visibleRow skips
		// the rows that are wholly outside.
		g.setClip(3, listY(), W - 6, listH());
		if (tab == 0) paintPetList(g, my, W);
		else if (tab == 1) paintStatus(g, my, W);
		else paintBag(g, my, W);
		g.setClip(0, 0, GameCanvas.w, H);

		// Nút bật/tắt khung đệ tử, vẽ ở mép phải khung
		if (GameScr.imgBtnDeTuClose != null && GameScr.petToggleY >= 0) {
			g.drawImage(GameScr.imgBtnDeTuClose, W, GameScr.petToggleY, 0);
		}

		// Small triangles signal more content above (cmy > 0) or below (cmy < max). Each triangle
		// is five 1 px lines of width 1, 3, 5, 7 and 9.
		int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
		g.setColor(0xf2d48a);
		if (cmy > 0) {
			for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + 3 + k, 1 + k * 2, 1);
		}
		if (cmy < maxCmy) {
			for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + listH() - 4 - k, 1 + k * 2, 1);
		}
	}

	private static void paintHead(mGraphics g, Char my, int W) {
		// Nền ảnh đại diện vẽ trước, đầu đệ vẽ đè lên, viền vòng vẽ sau cùng
		UiGame.draw(g, "face_bg", 15, 13, 40, 40);
		// petHead is range-checked against parts before indexing. Out-of-range or negative values
		// leave pp null.
		Part pp = GameScr.parts != null && my.petHead >= 0
				&& my.petHead < GameScr.parts.length ? GameScr.parts[my.petHead] : null;
		// When UiGame.face returns false, the first image of the part is drawn centred instead, if
		// one exists.
		if (!UiGame.face(g, pp, 35, 33, 19f, 2)
				&& pp != null && pp.pi != null && pp.pi[0] != null) {
			SmallImage.drawSmallImage(g, pp.pi[0].id, 35, 33, 0, StaticObj.VCENTER_HCENTER);
		}
		UiGame.draw(g, "ring", 8, 6, 54, 54);
		UiGame.draw(g, "lv", 20, 55, 30, 13); // nhãn LV trên viền dưới
		// Until petInfoOk is set, placeholders are shown instead of level, name and stats.
		Ui26.text(g, my.petInfoOk ? "Lv." + my.petLevel : "...", 35, 61,
				0x1e2438, 7f, 2, false);
		Ui26.text(g, my.petInfoOk ? my.petName : "Đệ tử", 35, 77,
				0xf2d48a, 8.5f, 2, true);

		int x = 70;
		if (!my.petInfoOk) {
			Ui26.text(g, "Đang tải...", x, 16, 0xf6ecd0, 8f, 0, true);
		} else {
			Ui26.text(g, "HP  " + fmt(my.petHp) + " / " + fmt(my.petMaxHp), x, 12, 0xf6ecd0, 8f, 0, true);
			Ui26.text(g, "KI  " + fmt(my.petMp) + " / " + fmt(my.petMaxMp), x, 24, 0xf6ecd0, 8f, 0, true);
			Ui26.text(g, "Sức đánh  " + fmt(my.petDam), x, 36, 0xf6ecd0, 8f, 0, true);
			Ui26.text(g, "Giáp  " + fmt(my.petDef) + "    Chí mạng  " + my.petCrit + "%",
					x, 48, 0xf6ecd0, 8f, 0, true);
			Ui26.text(g, "Sức mạnh  " + fmt(my.petPower), x, 61, 0xf2d48a, 8f, 0, true);
			Ui26.text(g, my.petStatus, x, 74, 0x8ee3f0, 7.5f, 0, true);
		}

		// Nút X ở mép phải khung
		if (Paint.imgCloseBtn == null) Paint.checkLoadImages();
		if (Paint.imgCloseBtn != null) g.drawImage(Paint.imgCloseBtn, W - 23, 5, 18, 18);
		else Ui26.text(g, "X", W - 14, 13, 0xf6ecd0, 9f, 2, true);
	}

	private static void paintTabs(mGraphics g, int W) {
		// With W = 250, each tab is (250 − 6)/3 = 81 px wide.
		int tw = (W - 6) / TABS.length;
		for (int i = 0; i < TABS.length; i++) {
			UiGame.tab(g, TABS[i], 4 + i * tw, HEAD_H, tw - 3, 22, i == tab);
		}
	}

	/** Nền một dòng danh sách + ô ảnh bên trái. */
	private static void row(mGraphics g, int i, int W, boolean skill) {
		// Same y formula as the hit-test in update, so taps land on the rows as drawn.
		int y = listY() + i * ROW_H - cmy;
		boolean sel = i == selected;
		g.setColor(sel ? C_ROW_SEL : skill ? C_ROW_SKILL : C_ROW);
		g.fillRect(36, y + 1, W - ICON_W - 12, 26);
		g.setColor(C_FRAME);
		g.fillRect(36, y + ROW_H - 2, W - ICON_W - 12, 1); // vạch phân dòng
		UiGame.slot(g, 5, y + 1, 28, 26); // khung ô ảnh
		if (sel) {
			g.setColor(0xf2d48a);
			g.drawRect(5, y + 1, 27, 25); // viền ô đang chọn
		}
	}

	private static boolean visibleRow(int i) {
		int y = listY() + i * ROW_H - cmy;
		// True if any part of the row overlaps the list area.
		return y + ROW_H >= listY() && y <= listY() + listH();
	}

	/** Dòng tóm tắt tối đa 2 option đầu của vật phẩm. */
	private static String optionLine(Item it) {
		// Joins at most the first two options with ", ", skipping entries that are null or have no
		// template.
		if (it.options == null || it.options.size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < it.options.size() && i < 2; i++) {
			ItemOption o = (ItemOption) it.options.elementAt(i);
			if (o == null || o.optionTemplate == null) continue;
			if (sb.length() > 0) sb.append(", ");
			sb.append(o.getOptionString());
		}
		return sb.toString();
	}

	private static void paintItemRow(mGraphics g, int i, Item it, String emptyLabel, int W) {
		row(g, i, W, false);
		int y = listY() + i * ROW_H - cmy;
		int tx = 40; // văn bản cạnh ô ảnh
		if (it != null && it.template != null) {
			SmallImage.drawSmallImage(g, it.template.iconID, 19, y + 14, 0, StaticObj.VCENTER_HCENTER);
			mFont.tahoma_7b_black.drawString(g,
					it.template.name + (it.upgrade > 0 ? " [+" + it.upgrade + "]" : ""), tx, y + 2, 0);
			mFont.tahoma_7_blue.drawString(g, optionLine(it), tx, y + 14, 0);
			if (it.quantity > 1) {
				mFont.tahoma_7_yellow.drawString(g, String.valueOf(it.quantity), 33, y + ROW_H - 12, 1);
			}
		} else {
			mFont.tahoma_7_black.drawString(g, emptyLabel, tx, y + 8, 0);
		}
	}

	private static void paintPetList(mGraphics g, Char my, int W) {
		for (int i = 0; i < 6; i++) {
			if (!visibleRow(i)) continue;
			Item it = my.arrItemPet == null ? null : my.arrItemPet[i];
			paintItemRow(g, i, it, SLOT_NAMES[i] + " (trống)", W);
		}
		for (int k = 0; k < my.petSkillText.length; k++) {
			int i = 6 + k;
			if (!visibleRow(i)) continue;
			row(g, i, W, true);
			int y = listY() + i * ROW_H - cmy;
			int tx = 40;
			// A negative icon id means no skill image. Otherwise, the text splits at the last " -
			// ": "A - B" shows "A" on line one and "B" on line two. A separator at index 0 is not
			// split.
			if (my.petSkillIcon[k] >= 0) {
				SmallImage.drawSmallImage(g, my.petSkillIcon[k], 19, y + 14, 0, StaticObj.VCENTER_HCENTER);
				String s = my.petSkillText[k];
				int cut = s.lastIndexOf(" - "); // phần sau " - " xuống dòng thứ hai
				mFont.tahoma_7b_blue.drawString(g, cut > 0 ? s.substring(0, cut) : s, tx, y + 2, 0);
				mFont.tahoma_7_green.drawString(g, cut > 0 ? s.substring(cut + 3) : "", tx, y + 14, 0);
			} else {
				// không có ảnh kỹ năng: nhãn số thứ tự + nội dung
				mFont.tahoma_7_black.drawString(g, "Kỹ năng " + (k + 1), tx, y + 2, 0);
				mFont.tahoma_7_green.drawString(g, my.petSkillText[k], tx, y + 14, 0);
			}
		}
	}

	private static void paintStatus(mGraphics g, Char my, int W) {
		String[] labels = statusLabels();
		int[] acts = statusActions();
		for (int i = 0; i < labels.length; i++) {
			if (!visibleRow(i)) continue;
			int y = listY() + i * ROW_H - cmy;
			// Highlights the active mode only in the main menu. For example, petStatusId 1 marks
			// the row with id 11.
			boolean cur = sub == 0 && acts[i] >= 10 && acts[i] <= 14
					&& (acts[i] - 10) == my.petStatusId;
			// dòng "< Quay lại" có nền riêng để dễ nhận diện
			g.setColor(cur || i == selected ? C_ROW_SEL : acts[i] == GO_BACK ? C_ROW_SKILL : C_ROW);
			g.fillRect(4, y, W - 8, 27);
			String txt = labels[i];
			// The auto-feed row (id 21) shows its current on/off state after the label.
			if (sub == 0 && acts[i] == 21) {
				txt += my.petAutoFeed ? ": Đang bật" : ": Đang tắt";
			}
			mFont.tahoma_7b_black.drawString(g, txt, W / 2, y + 8, 2);
		}
	}

	private static void paintBag(mGraphics g, Char my, int W) {
		// A null bag draws nothing, matching rowCount's 0 rows.
		if (my.arrItemBag == null) return;
		for (int i = 0; i < my.arrItemBag.length; i++) {
			if (!visibleRow(i)) continue;
			paintItemRow(g, i, my.arrItemBag[i], "", W);
		}
	}
}
