/*
 * Draws and drives a left-side panel for the player's pet with three tabs: six equipment slots
 * followed by skill rows, a command list with nested sub-menus, and the bag. update() is polled
 * for input. While the panel is hidden it only watches for a tap on the toggle icon; while it is
 * shown it drag-scrolls the list through cmy, switches tabs and passes row taps to onRow. onRow
 * either changes the shared tab/sub state, sends a pet command through Service, or shows a menu
 * whose Commands call perform on the single instance. paint() reads the same static state and row
 * geometry (listY, ROW_H, cmy) as the hit tests in update, so both must change together.
 */
package base.game3;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

/**
 * Side panel for the pet (đệ tử): equipment and skills, status commands and bag.
 */
public final class PetPanel implements IActionListener {

    public static boolean visible;

    /**
     * The single instance exists only to serve as the IActionListener for menu Commands, since all
     * other state is static.
     */
    private static final PetPanel instance = new PetPanel();

    private static final String[] TABS = {"Đệ tử", "Trạng thái", "Hành trang"};
    private static final String[] SLOT_NAMES = {"Áo", "Quần", "Găng tay", "Giày", "Ngọc bội", "Mặt nạ"};
    /**
     * Negative codes are local navigation markers kept apart from the non-negative codes sent to
     * the server: GO_BACK returns to the main list, and GO_TRAIN, GO_VIP and GO_LIMIT open
     * sub-lists 1, 2 and 3.
     */
    private static final int GO_BACK = -9, GO_TRAIN = -1, GO_VIP = -2, GO_LIMIT = -3;
    private static final int TO_BAG = -10, TO_EQUIP = -11;
    private static final String[] MAIN = {
        "Đi theo", "Bảo vệ", "Tấn công", "Về nhà", "Hợp thể", "Cho đệ ăn (Bình HP)", "Tự cho ăn",
        "Thông tin đệ tử", "Trang bị cho đệ tử", "Tháo trang bị đệ tử", "Khu luyện đệ tử",
        "Nạp VIP đệ tử", "Mở giới hạn sức mạnh", "Đệ tử đặc biệt", "Đổi tên đệ tử", "Về Làng Tone"};
    /**
     * Pairs with MAIN by index, so row i shows MAIN[i] and triggers MAIN_ACT[i], and the two
     * arrays must keep the same length and order; codes 10 to 14 are also matched against
     * petStatusId in paintStatus.
     */
    private static final int[] MAIN_ACT = {
        10, 11, 12, 13, 14, 20, 21, 2, TO_BAG, TO_EQUIP, GO_TRAIN, GO_VIP, GO_LIMIT, 34, 4, 5};
    private static final String[] TRAIN = {
        "< Quay lại",
        "Làng Aru - đệ dưới 1 tỷ (quái 1-26)",
        "[VIP x3] Cánh đồng tuyết - đệ dưới 5 tỷ",
        "[VIP x3] Vùng đất băng giá - đệ từ 5 tỷ",
        "[VIP x3] Hành tinh ngục tù - đệ từ 15 tỷ"};
    /**
     * Like the other *_ACT arrays, this is indexed by row; sending any code of 40 or above closes
     * the panel.
     */
    private static final int[] TRAIN_ACT = {GO_BACK, 40, 45, 46, 47};
    private static final String[] VIP = {"< Quay lại", "Đồng ý nạp VIP 30 ngày (50.000 Coin)"};
    private static final int[] VIP_ACT = {GO_BACK, 32};
    private static final String[] LIMIT = {"< Quay lại", "Đồng ý mở giới hạn (100 lượng, từ mức 6: 199)"};
    private static final int[] LIMIT_ACT = {GO_BACK, 33};

    /**
     * Selects the status list: 0 main, 1 training, 2 VIP, 3 limit; only tab 1 reads it, and setTab
     * resets it to 0.
     */
    private static int sub;

    /**
     * Item template types for which the bag menu adds the use-for-pet entry.
     */
    private static final int[] PET_TYPES = {2, 6, 4, 8, 7, 11};
    private static final int HEAD_H = 86;
    private static final int TAB_H = 24;
    private static final int ROW_H = 28;
    private static final int ICON_W = 30;

    private static final int C_FRAME = 0xD8B46A, C_HEAD = 0x0B1324;
    private static final int C_LIST = 0x152238;
    private static final int C_ROW = 0xF3EBD6, C_ROW_SKILL = 0xF8F2E2;
    private static final int C_ROW_SEL = 0xFFE7A8;
    private static final int C_BOX = 0x3E5C8C, C_BOX_SKILL = 0x5A78A8;
    private static final int C_BOX_SEL = 0xD8B46A;
    /**
     * cmy is the list scroll offset in pixels, clamped in update; selected is the highlighted row
     * or -1; dragStartY and dragStartCmy anchor a drag.
     */
    private static int tab, selected = -1, cmy, dragStartY, dragStartCmy;
    private static boolean dragging;

    /**
     * Panel width is capped at 250 px; narrower screens use their full width.
     */
    private static int w() { return Math.min(GameCanvas.w, 250); }
    /**
     * The list starts below the header and tab strip with a 4 px gap: 86 + 24 + 4 = 114.
     */
    private static int listY() { return HEAD_H + TAB_H + 4; }
    /**
     * For a screen 320 px high, the list is 320 - 114 - 4 = 202 px tall.
     */
    private static int listH() { return GameCanvas.h - listY() - 4; }

    public static void open() {
        visible = true;
        // setTab resets sub, selection and scroll, so the panel always reopens on the first tab at
        // the top.
        setTab(0);
        // Ask the server for a fresh pet snapshot.
        Service.gI().petAction(0);
    }
    /**
     * Clearing dragging stops a half-finished drag from resuming on reopen.
     */
    public static void close() { visible = false; dragging = false; }

    /**
     * The row count of the current tab sets both the scroll limit and which tapped rows are
     * accepted; tab 2 has no rows while the bag is null.
     */
    private static int rowCount() {
        Char me = Char.getMyChar();
        if (tab == 0) return 6 + me.petSkillText.length;
        if (tab == 1) return statusLabels().length;
        return me.arrItemBag == null ? 0 : me.arrItemBag.length;
    }
    private static String[] statusLabels() {
        // Any sub value other than 1 to 3 falls back to the main list.
        return sub == 1 ? TRAIN : sub == 2 ? VIP : sub == 3 ? LIMIT : MAIN;
    }
    private static int[] statusActions() {
        return sub == 1 ? TRAIN_ACT : sub == 2 ? VIP_ACT : sub == 3 ? LIMIT_ACT : MAIN_ACT;
    }
    private static void setTab(int t) { tab = t; sub = 0; selected = -1; cmy = 0; }

    /* ---------- input ---------- */

    public static boolean update() {
        // Returns false while hidden, even on the tap that opens the panel, and true on every path
        // while it is shown.
        if (!visible) {
            // A tap on the pet toggle icon opens the panel.
            Char me = Char.getMyChar();
            if (me != null && me.hasDeTu && GameScr.petToggleY >= 0 && GameCanvas.isPointerJustRelease
                    && GameCanvas.currentDialog == null && !GameCanvas.menu.showMenu
                    && GameCanvas.isPointerIn(0, GameScr.petToggleY - 4, ICON_W, 33)) {
                // Both flags are cleared so the same tap is not handled again this frame.
                GameCanvas.isPointerJustRelease = false;
                GameCanvas.isPointerClick = false;
                open();
            }
            return false;
        }
        // While a dialog or menu is on top, the panel ends any drag and ignores pointer input.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
            dragging = false;
            return true;
        }

        int W = w();
        // For example, 12 rows × 28 = 336 px against a 202 px list gives a limit of 134; if the
        // rows fit, the limit is 0.
        int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
        // A drag only starts with a press inside the list area, and it records the pointer y and
        // scroll at that moment.
        if (GameCanvas.isPointerDown && !dragging && GameCanvas.isPointerIn(0, listY(), W, listH())) {
            dragging = true; dragStartY = GameCanvas.py; dragStartCmy = cmy;
        }
        // Moving the pointer up scrolls the content up: starting at py 200 with cmy 0, moving to
        // py 150 gives cmy 50.
        if (dragging && GameCanvas.isPointerDown) cmy = dragStartCmy - (GameCanvas.py - dragStartY);
        // Clamping runs every frame, so a shrinking row count after a tab, sub or bag change pulls
        // the scroll back into range.
        if (cmy < 0) cmy = 0;
        if (cmy > maxCmy) cmy = maxCmy;

        if (GameCanvas.isPointerJustRelease) {
            // The click flag is read before the flags are cleared; a release that ends a drag is
            // not a click and only stops the drag.
            boolean click = GameCanvas.isPointerClick;
            dragging = false;
            int px = GameCanvas.px, py = GameCanvas.py;
            GameCanvas.isPointerJustRelease = false;
            if (!click) return true;
            // A tap outside the panel or on the toggle icon beside it closes the panel.
            if (px > W) { close(); return true; }
            if (GameScr.petToggleY >= 0 && px >= W && px <= W + ICON_W
                    && py >= GameScr.petToggleY - 4 && py <= GameScr.petToggleY + ICON_W - 1) {
                close(); return true;
            }
            // This hit area is the 26 px square in the panel's top-right corner, where paintHead
            // draws the close button.
            if (px >= W - 26 && py <= 26) { close(); return true; }
            if (py >= HEAD_H && py < HEAD_H + TAB_H) {
                // The tab strip is split into three equal parts; with W 250 and px 100, 100 * 3 /
                // 250 = 1.
                int t = px * TABS.length / W;
                // Tapping the current tab only has an effect inside a sub-list, where it returns
                // to the main list.
                if (t >= 0 && t < TABS.length && (t != tab || sub != 0)) setTab(t);
                return true;
            }
            if (py >= listY() && py < listY() + listH()) {
                // The row index adds the scroll offset; py 170 with cmy 28 gives (170 - 114 + 28)
                // / 28 = 3.
                int row = (py - listY() + cmy) / ROW_H;
                if (row >= 0 && row < rowCount()) { selected = row; instance.onRow(row); }
            }
            return true;
        }
        return true;
    }

    /**
     * Tabs 0 and 2 build a menu of choices, while tab 1 acts on the tap at once.
     */
    private void onRow(int row) {
        Char me = Char.getMyChar();
        MyVector cmds = new MyVector();
        if (tab == 0) {
            // Only filled equipment slots offer removal; skill rows (index 6 and up) never produce
            // a menu.
            if (row < 6 && me.arrItemPet != null && me.arrItemPet[row] != null)
                cmds.addElement(new Command("Tháo ra", this, 1, new Integer(row)));
        } else if (tab == 1) {
            int[] acts = statusActions();
            if (row >= acts.length) return;
            int a = acts[row];
            if (a == GO_BACK) { sub = 0; }
            else if (a == GO_TRAIN) { sub = 1; }
            else if (a == GO_VIP) { sub = 2; }
            else if (a == GO_LIMIT) { sub = 3; }
            else if (a == TO_BAG) { setTab(2); return; }
            else if (a == TO_EQUIP) { setTab(0); return; }
            else {
                Service.gI().petAction(a);
                // Codes 4, 5, 34 and 40 or above close the panel after sending. Other codes return
                // to the main list from a sub-list; in the main list they return early, so the
                // tapped row stays highlighted.
                boolean closes = (a == 4 || a == 5 || a == 34 || a >= 40);
                if (!closes && sub != 0) { sub = 0; } else if (closes) { close(); } else { return; }
            }
            // After navigation the list content changes, so the selection is cleared and the list
            // scrolls to the top.
            selected = -1; cmy = 0; return;
        } else {
            // row is already bounded by rowCount, which for this tab is the bag length.
            Item it = me.arrItemBag[row];
            if (it == null || it.template == null) return;
            // Pet-type items get an extra first entry ahead of plain use.
            if (isPetType(it.template.type))
                cmds.addElement(new Command("Sử dụng cho đệ tử", this, 2, new Integer(row)));
            cmds.addElement(new Command("Sử dụng", this, 3, new Integer(row)));
        }
        // No menu opens when there are no entries, for example an empty slot.
        if (cmds.size() > 0) GameCanvas.menu.show(cmds);
    }

    @Override
    public final void perform(int id, Object obj) {
        // obj is the Integer row index set in onRow: id 1 sends it as a pet slot to itemPetToBag,
        // id 2 as a bag index to itemBagToPet, and id 3 as a bag index to useItem.
        int idx = ((Integer) obj).intValue();
        if (id == 1) Service.gI().itemPetToBag(idx);
        else if (id == 2) Service.gI().itemBagToPet(idx);
        else if (id == 3) Service.gI().useItem(idx);
    }
    private static boolean isPetType(int t) {
        for (int p : PET_TYPES) if (p == t) return true;
        return false;
    }

    /* ---------- painting ---------- */

    private static String fmt(long v) {
        // Groups the digits in threes with dots, for example 1234567 becomes "1.234.567" and -4500
        // becomes "-4.500".
        String s = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before each digit whose count of remaining digits is a multiple of three.
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb;
    }

    public static void paint(mGraphics g) {
        if (!visible) return;
        Char me = Char.getMyChar();
        if (me == null) return;
        int W = w(), H = GameCanvas.h;

        // Resets the translation so the panel draws in screen coordinates whatever the current
        // camera offset.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, H);
        // The window extends 12 px past the left and top edges, so its border on those sides falls
        // off-screen.
        UiGame.window(g, -12, -12, W + 12, H + 24, false);
        paintHead(g, me, W);
        paintTabs(g, W);
        UiGame.well(g, 3, listY() - 2, W - 6, listH() + 2);
        // Clipping to the list keeps partly scrolled rows from drawing over the header and tabs;
        // the clip is restored after drawing.
        g.setClip(3, listY(), W - 6, listH());
        if (tab == 0) paintPetList(g, me, W);
        else if (tab == 1) paintStatus(g, me, W);
        else paintBag(g, me, W);
        g.setClip(0, 0, GameCanvas.w, H);

        if (GameScr.imgBtnDeTuClose != null && GameScr.petToggleY >= 0)
            g.drawImage(GameScr.imgBtnDeTuClose, W, GameScr.petToggleY, 0);
        // Uses the same formula as update, so the arrows match the real scroll limits.
        int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
        g.setColor(0xF2D48A);
        // Each arrow is 5 lines widening 1, 3, 5, 7 and 9 px: the top one appears when content
        // lies above, the bottom one when content lies below.
        if (cmy > 0) for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + 3 + k, 1 + k * 2, 1);
        if (cmy < maxCmy) for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + listH() - 4 - k, 1 + k * 2, 1);
    }

    private static void paintHead(mGraphics g, Char me, int W) {
        UiGame.draw(g, "face_bg", 15, 13, 40, 40);
        // The index is range-checked, and head is null when parts are not loaded.
        Part head = (GameScr.parts != null && me.petHead >= 0 && me.petHead < GameScr.parts.length) ? GameScr.parts[me.petHead] : null;
        // When UiGame.face returns false, the first part image is drawn centered instead.
        if (!UiGame.face(g, head, 35, 33, 19, 2) && head != null && head.pi != null && head.pi[0] != null)
            SmallImage.drawSmallImage(g, head.pi[0].id, 35, 33, 0, StaticObj.VCENTER_HCENTER);
        // Ring frame around the portrait; level and name are centered below it.
        UiGame.draw(g, "ring", 8, 6, 54, 54);
        UiGame.draw(g, "lv", 20, 55, 30, 13);
        Ui26.text(g, me.petInfoOk ? ("Lv." + me.petLevel) : "...", 35, 61, 0x1E2438, 7, 2, false);
        Ui26.text(g, me.petInfoOk ? me.petName : "Đệ tử", 35, 77, 0xF2D48A, 8.5f, 2, true);

        int x = 70;
        // Until petInfoOk is set, placeholders are shown in place of the stats.
        if (!me.petInfoOk) {
            Ui26.text(g, "Đang tải...", x, 16, 0xF6ECD0, 8, 0, true);
        } else {
            Ui26.text(g, "HP  " + fmt(me.petHp) + " / " + fmt(me.petMaxHp), x, 12, 0xF6ECD0, 8, 0, true);
            Ui26.text(g, "KI  " + fmt(me.petMp) + " / " + fmt(me.petMaxMp), x, 24, 0xF6ECD0, 8, 0, true);
            Ui26.text(g, "Sức đánh  " + fmt(me.petDam), x, 36, 0xF6ECD0, 8, 0, true);
            Ui26.text(g, "Giáp  " + fmt(me.petDef) + "    Chí mạng  " + me.petCrit + "%", x, 48, 0xF6ECD0, 8, 0, true);
            Ui26.text(g, "Sức mạnh  " + fmt(me.petPower), x, 61, 0xF2D48A, 8, 0, true);
            Ui26.text(g, me.petStatus, x, 74, 0x8EE3F0, 7.5f, 0, true);
        }
        // Loads the close image on first need, and falls back to a drawn "X" if it is still
        // missing.
        if (Paint.imgCloseBtn == null) Paint.checkLoadImages();
        if (Paint.imgCloseBtn != null) g.drawImage(Paint.imgCloseBtn, W - 23, 5, 18, 18);
        else Ui26.text(g, "X", W - 14, 13, 0xF6ECD0, 9, 2, true);
    }

    private static void paintTabs(mGraphics g, int W) {
        // With W 250, each tab gets 244 / 3 = 81 px and is drawn 78 px wide, leaving 3 px gaps.
        int tw = (W - 6) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            UiGame.tab(g, TABS[i], 4 + i * tw, HEAD_H, tw - 3, TAB_H - 2, i == tab);
        }
    }

    /**
     * Draws only the row background, bottom rule, icon slot and selection outline; callers draw
     * the text.
     */
    private static void row(mGraphics g, int i, int W, boolean skill) {
        // Screen y = list top + index × 28 - scroll, the inverse of the hit test in update.
        int y = listY() + i * ROW_H - cmy;
        boolean sel = i == selected;
        g.setColor(sel ? C_ROW_SEL : skill ? C_ROW_SKILL : C_ROW);
        g.fillRect(ICON_W + 6, y + 1, W - ICON_W - 12, ROW_H - 2);
        g.setColor(C_FRAME);
        g.fillRect(ICON_W + 6, y + ROW_H - 2, W - ICON_W - 12, 1);
        UiGame.slot(g, 5, y + 1, ICON_W - 2, ROW_H - 2);
        if (sel) {
            g.setColor(0xF2D48A);
            g.drawRect(5, y + 1, ICON_W - 3, ROW_H - 3);
        }
    }
    /**
     * With cmy 56, row 0 sits at y 58 and ends at 86, above the list top of 114, so it is skipped.
     */
    private static boolean visibleRow(int i) {
        int y = listY() + i * ROW_H - cmy;
        return y + ROW_H >= listY() && y <= listY() + listH();
    }
    /**
     * Joins at most the first two options, skipping entries with no template.
     */
    private static String optionLine(Item it) {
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
    private static void paintItemRow(mGraphics g, int i, Item it, String empty, int W) {
        row(g, i, W, false);
        int y = listY() + i * ROW_H - cmy;
        int tx = ICON_W + 10;
        // Empty slots show only the placeholder text.
        if (it == null || it.template == null) {
            mFont.tahoma_7_black.drawString(g, empty, tx, y + 8, 0);
            return;
        }
        SmallImage.drawSmallImage(g, it.template.iconID, 5 + ICON_W / 2, y + ROW_H / 2, 0, StaticObj.VCENTER_HCENTER);
        mFont.tahoma_7b_black.drawString(g, it.template.name + (it.upgrade > 0 ? " [+" + it.upgrade + "]" : ""), tx, y + 2, 0);
        mFont.tahoma_7_blue.drawString(g, optionLine(it), tx, y + 14, 0);
        // The quantity is drawn only when it is more than one.
        if (it.quantity > 1) mFont.tahoma_7_yellow.drawString(g, String.valueOf(it.quantity), ICON_W + 3, y + ROW_H - 12, 1);
    }
    private static void paintPetList(mGraphics g, Char me, int W) {
        for (int i = 0; i < 6; i++) {
            if (!visibleRow(i)) continue;
            Item it = me.arrItemPet == null ? null : me.arrItemPet[i];
            paintItemRow(g, i, it, SLOT_NAMES[i] + " (trống)", W);
        }
        // Skill rows come after the six slots, and petSkillIcon is indexed in step with
        // petSkillText.
        for (int k = 0; k < me.petSkillText.length; k++) {
            int i = 6 + k;
            if (!visibleRow(i)) continue;
            row(g, i, W, true);
            int y = listY() + i * ROW_H - cmy;
            int tx = ICON_W + 10;
            if (me.petSkillIcon[k] >= 0) {
                SmallImage.drawSmallImage(g, me.petSkillIcon[k], 5 + ICON_W / 2, y + ROW_H / 2, 0, StaticObj.VCENTER_HCENTER);
                String s = me.petSkillText[k];
                // The text splits at the last " - ": the name goes on the first line and the rest
                // on the second; with no separator, or one at index 0, the whole text goes on the
                // first line.
                int cut = s.lastIndexOf(" - ");
                mFont.tahoma_7b_blue.drawString(g, cut > 0 ? s.substring(0, cut) : s, tx, y + 2, 0);
                mFont.tahoma_7_green.drawString(g, cut > 0 ? s.substring(cut + 3) : "", tx, y + 14, 0);
            } else {
                mFont.tahoma_7_black.drawString(g, "Kỹ năng " + (k + 1), tx, y + 2, 0);
                mFont.tahoma_7_green.drawString(g, me.petSkillText[k], tx, y + 14, 0);
            }
        }
    }
    private static void paintStatus(mGraphics g, Char me, int W) {
        String[] labels = statusLabels();
        int[] acts = statusActions();
        for (int i = 0; i < labels.length; i++) {
            if (!visibleRow(i)) continue;
            int y = listY() + i * ROW_H - cmy;
            // Only on the main list, a row whose code is in 10 to 14 is highlighted when the code
            // minus 10 equals petStatusId.
            boolean cur = sub == 0 && acts[i] >= 10 && acts[i] <= 14 && acts[i] - 10 == me.petStatusId;
            g.setColor((cur || i == selected) ? C_ROW_SEL : (acts[i] == GO_BACK ? C_ROW_SKILL : C_ROW));
            g.fillRect(4, y, W - 8, ROW_H - 1);
            String text = labels[i];
            // The auto-feed row shows whether feeding is on or off.
            if (sub == 0 && acts[i] == 21) text += (me.petAutoFeed ? ": Đang bật" : ": Đang tắt");
            mFont.tahoma_7b_black.drawString(g, text, W / 2, y + 8, 2);
        }
    }
    private static void paintBag(mGraphics g, Char me, int W) {
        if (me.arrItemBag == null) return;
        for (int i = 0; i < me.arrItemBag.length; i++) {
            if (visibleRow(i)) paintItemRow(g, i, me.arrItemBag[i], "", W);
        }
    }
}
