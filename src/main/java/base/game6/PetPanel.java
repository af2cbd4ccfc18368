/*
 * Shows the pet panel: a header with pet stats, three tabs (equipment and skills, a status/command
 * list with sub-pages, and the bag), and a scrollable list under them. All state is static and
 * shared between update(), which reads pointer input each frame, and paint(), which draws from the
 * same tab, sub-page, selection and scroll offset. Tapping a row either opens a menu of Commands,
 * whose choice comes back through perform() and goes out to Service, or, on the status tab, sends
 * a pet action or switches sub-page at once. update() also opens the panel from the side toggle
 * button while it is hidden.
 */
package base.game6;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

/**
 * Bang de tu: 3 tab De tu / Trang thai / Hanh trang.
 * Bam o trang bi -> "Thao ra" -> itemPetToBag; dung do cho de tu -> itemBagToPet.
 */
public final class PetPanel implements IActionListener {

    public static boolean visible;
    /**
     * The single instance exists only so onRow and perform can serve as the IActionListener for
     * menu Commands; all real state lives in static fields.
     */
    private static final PetPanel instance = new PetPanel();

    private static final String[] TABS = {"\u0110\u1ec7 t\u1eed", "Tr\u1ea1ng th\u00e1i", "H\u00e0nh trang"};
    // 6 o trang bi
    private static final String[] SLOT_NAMES = {
        "\u00c1o", "Qu\u1ea7n", "G\u0103ng tay", "Gi\u00e0y", "Ng\u1ecdc b\u1ed9i", "M\u1eb7t n\u1ea1"};

    // Tab Trang thai: ma nut dieu huong (so am), so duong gui len server
    private static final int GO_BACK = -9, GO_TRAIN = -1, GO_VIP = -2, GO_LIMIT = -3;
    /**
     * TO_BAG and TO_EQUIP only switch tabs locally and send nothing. Like the GO_ codes they are
     * negative, so they cannot clash with the non-negative codes passed to petAction.
     */
    private static final int TO_BAG = -10, TO_EQUIP = -11;
    private static final String[] MAIN = {"\u0110i theo", "B\u1ea3o v\u1ec7", "T\u1ea5n c\u00f4ng", "V\u1ec1 nh\u00e0",
        "H\u1ee3p th\u1ec3", "Cho \u0111\u1ec7 \u0103n (B\u00ecnh HP)", "T\u1ef1 cho \u0103n",
        "Th\u00f4ng tin \u0111\u1ec7 t\u1eed", "Trang b\u1ecb cho \u0111\u1ec7 t\u1eed", "Th\u00e1o trang b\u1ecb \u0111\u1ec7 t\u1eed",
        "Khu luy\u1ec7n \u0111\u1ec7 t\u1eed", "N\u1ea1p VIP \u0111\u1ec7 t\u1eed", "M\u1edf gi\u1edbi h\u1ea1n s\u1ee9c m\u1ea1nh",
        "\u0110\u1ec7 t\u1eed \u0111\u1eb7c bi\u1ec7t", "\u0110\u1ed5i t\u00ean \u0111\u1ec7 t\u1eed", "V\u1ec1 L\u00e0ng Tone",
    };
    /**
     * Parallel to MAIN index by index (16 entries each): row i of the main status page shows
     * MAIN[i] and acts with MAIN_ACT[i].
     */
    private static final int[] MAIN_ACT = {
        10, 11, 12, 13, 14, 20, 21, 2, TO_BAG, TO_EQUIP,
        GO_TRAIN, GO_VIP, GO_LIMIT, 34, 4, 5,
    };

    // Luyen de tu
    private static final String[] TRAIN = {
        "< Quay l\u1ea1i",
        "L\u00e0ng Aru - \u0111\u1ec7 d\u01b0\u1edbi 1 t\u1ef7 (qu\u00e1i 1-26)",
        "[VIP x3] C\u00e1nh \u0111\u1ed3ng tuy\u1ebft - \u0111\u1ec7 d\u01b0\u1edbi 5 t\u1ef7",
        "[VIP x3] V\u00f9ng \u0111\u1ea5t b\u0103ng gi\u00e1 - \u0111\u1ec7 t\u1eeb 5 t\u1ef7",
        "[VIP x3] H\u00e0nh tinh ng\u1ee5c t\u00f9 - \u0111\u1ec7 t\u1eeb 15 t\u1ef7"};
    /**
     * Parallel to TRAIN; the codes 40 and up close the whole panel once sent (see onRow).
     */
    private static final int[] TRAIN_ACT = {GO_BACK, 40, 45, 46, 47};

    // Nap VIP de tu
    private static final String[] VIP = {
        "< Quay l\u1ea1i",
        "\u0110\u1ed3ng \u00fd n\u1ea1p VIP 30 ng\u00e0y (50.000 Coin)"};
    private static final int[] VIP_ACT = {GO_BACK, 32};

    // Mo gioi han suc manh de tu
    private static final String[] LIMIT = {
        "< Quay l\u1ea1i",
        "\u0110\u1ed3ng \u00fd m\u1edf gi\u1edbi h\u1ea1n (100 l\u01b0\u1ee3ng, t\u1eeb m\u1ee9c 6: 199)"};
    private static final int[] LIMIT_ACT = {GO_BACK, 33};
    /**
     * Only used on tab 1; setTab resets it to 0.
     */
    private static int sub;   // 0 = Trang thai chung, 1 = Luyen de tu, 2 = Nap VIP, 3 = Gioi han

    // Loai item co the dung cho de tu (cho nut "Dung cho de tu")
    private static final int[] PET_TYPES = {2, 6, 4, 8, 7, 11};

    /**
     * The tab strip spans y 86 to 110, and the list begins at listY() = 114, just below it.
     */
    private static final int HEAD_H = 86;
    private static final int TAB_H = 24;
    private static final int ROW_H = 28;
    private static final int ICON_W = 30;

    private static final int C_FRAME = 14201962;
    private static final int C_HEAD = 725796;
    private static final int C_LIST = 1385016;
    private static final int C_ROW = 15985622;
    private static final int C_ROW_SKILL = 16315106;
    private static final int C_ROW_SEL = 16770984;
    private static final int C_BOX = 4086924;
    private static final int C_BOX_SKILL = 5929128;
    private static final int C_BOX_SEL = 14201962;

    /**
     * cmy is the list scroll offset in pixels; update clamps it each frame to [0, maxCmy].
     */
    private static int tab;
    private static int selected = -1;
    private static int cmy, dragStartY, dragStartCmy;
    private static boolean dragging;

    /**
     * Panel width, capped at 250 px on wide screens.
     */
    private static int w() { return Math.min(GameCanvas.w, 250); }
    private static int listY() { return 114; }
    /**
     * The list fills the screen height down to 4 px above the bottom edge.
     */
    private static int listH() { return GameCanvas.h - listY() - 4; }

    /**
     * Each open starts on tab 0 and sends petAction(0). The header shows loading text until
     * me.petInfoOk is true.
     */
    public static void open() {
        visible = true;
        setTab(0);
        Service.gI().petAction(0);
    }

    public static void close() { visible = false; dragging = false; }

    /**
     * Tab 0 has 6 slot rows plus one per skill text; tab 1 has the labels of the current sub-page;
     * tab 2 has one row per bag entry, or 0 when the bag is null. This count drives both the
     * scroll limit and the tap hit test.
     */
    private static int rowCount() {
        Char me = Char.getMyChar();
        if (tab == 0) return SLOT_NAMES.length + me.petSkillText.length;
        if (tab == 1) return statusLabels().length;
        return me.arrItemBag == null ? 0 : me.arrItemBag.length;
    }

    private static String[] statusLabels() {
        return sub == 1 ? TRAIN : sub == 2 ? VIP : sub == 3 ? LIMIT : MAIN;
    }
    private static int[] statusActions() {
        return sub == 1 ? TRAIN_ACT : sub == 2 ? VIP_ACT : sub == 3 ? LIMIT_ACT : MAIN_ACT;
    }
    /**
     * Resetting scroll and selection here keeps a shorter list from starting scrolled past its end
     * or with a stale highlight.
     */
    private static void setTab(int t) { tab = t; sub = 0; selected = -1; cmy = 0; }

    /**
     * Returns true when the panel took the input this frame; it returns false only while hidden.
     */
    public static boolean update() {
        if (!visible) {
            // bang dong: cham nut de tu de mo
            Char me = Char.getMyChar();
            // The toggle's hit box is ICON_W wide at x 0, starting 4 px above petToggleY and 33 px
            // tall. Clearing the release and click flags keeps other handlers from also reacting
            // to the same tap.
            if (me != null && me.hasDeTu && GameScr.petToggleY >= 0
                    && GameCanvas.isPointerJustRelease && GameCanvas.currentDialog == null
                    && !GameCanvas.menu.showMenu
                    && GameCanvas.isPointerIn(0, GameScr.petToggleY - 4, ICON_W, 33)) {
                GameCanvas.isPointerJustRelease = false; GameCanvas.isPointerClick = false;
                open();
            }
            return false;
        }
        // While a dialog or menu is up (for example the menu opened by onRow), the panel swallows
        // input and drops any drag so the list does not jump afterwards.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) { dragging = false; return true; }
        int W = w();
        // Example: tab 0 with 6 slots and 4 skills gives 10 rows × 28 = 280 px; with listH() =
        // 200, maxCmy = 80.
        int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
        // keo de cuon danh sach
        if (GameCanvas.isPointerDown && !dragging && GameCanvas.isPointerIn(0, listY(), W, listH())) {
            dragging = true; dragStartY = GameCanvas.py; dragStartCmy = cmy;
        }
        // Scroll follows the finger: moving up 30 px from the drag start adds 30 to cmy, so the
        // content moves up.
        if (dragging && GameCanvas.isPointerDown) cmy = dragStartCmy - (GameCanvas.py - dragStartY);
        // Clamping every frame also pulls cmy back after the list shrinks, for example when a
        // sub-page has fewer rows.
        if (cmy < 0) cmy = 0;
        if (cmy > maxCmy) cmy = maxCmy;
        if (GameCanvas.isPointerJustRelease) {
            boolean click = GameCanvas.isPointerClick;
            dragging = false;
            int px = GameCanvas.px, py = GameCanvas.py;
            GameCanvas.isPointerJustRelease = false;
            // A release that was not a click, such as the end of a drag, only stops dragging.
            if (!click) return true;
            // Only px strictly greater than W closes here; px == W falls through to the toggle
            // check.
            if (px > W) { close(); return true; } // cham ngoai bang: dong
            // cham nut de tu canh bang: dong
            if (GameScr.petToggleY >= 0 && px >= W && px <= W + ICON_W
                    && py >= GameScr.petToggleY - 4 && py <= GameScr.petToggleY + ICON_W - 1) {
                close(); return true;
            }
            // The close button's hit area is the top-right 26×26 corner, where paintHead draws the
            // X at W-23.
            if (px >= W - 26 && py <= 26) { close(); return true; }
            if (py >= HEAD_H && py < HEAD_H + TAB_H) {
                // Example: W=250, px=100 gives 100*3/250 = 1, the status tab. Tapping the current
                // tab does nothing unless a sub-page is open, in which case it returns to the main
                // status page.
                int t = px * TABS.length / W;
                if (t >= 0 && t < TABS.length && (t != tab || sub != 0)) setTab(t);
                return true;
            }
            if (py >= listY() && py < listY() + listH()) {
                // Example: py=170, cmy=20 gives (170-114+20)/28 = 76/28 = 2. This is the same row
                // formula row() uses to draw, so taps land on the drawn row.
                int row = (py - listY() + cmy) / ROW_H;
                if (row >= 0 && row < rowCount()) {
                    selected = row;
                    instance.onRow(row);
                }
            }
        }
        return true;
    }

    /**
     * On tab 0 only filled equipment slots get the unequip command; skill rows (row ≥ 6) get none,
     * so no menu opens. Tab 2 always offers plain use, plus use-for-pet when the item type is in
     * PET_TYPES.
     */
    private void onRow(int row) {
        Char me = Char.getMyChar();
        MyVector cmds = new MyVector();
        if (tab == 0) {
            if (row < SLOT_NAMES.length && me.arrItemPet != null && me.arrItemPet[row] != null)
                cmds.addElement(new Command("Th\u00e1o ra", this, 1, new Integer(row)));
        } else if (tab == 1) {
            // Tab Trang thai: cham muc -> gui hanh dong hoac chuyen sub-tab
            int[] acts = statusActions();
            // Rows past the action table are ignored.
            if (row >= acts.length) return;
            int a = acts[row];
            if (a == GO_BACK) sub = 0;
            else if (a == GO_TRAIN) sub = 1;
            else if (a == GO_VIP) sub = 2;
            else if (a == GO_LIMIT) sub = 3;
            else if (a == TO_BAG) { setTab(2); return; }
            else if (a == TO_EQUIP) { setTab(0); return; }
            else {
                Service.gI().petAction(a);
                // After sending, codes 4, 5, 34 and 40 and up close the panel. On the main page
                // the method returns and keeps the row highlighted. From a sub-page (such as 32 or
                // 33) it goes back to the main page.
                if (a == 4 || a == 5 || a == 34 || a >= 40) close();
                else if (sub == 0) return;
                else { sub = 0; }
            }
            // Navigation and sub-page returns clear the selection and scroll because the rows now
            // hold other entries.
            selected = -1; cmy = 0;
            return;
        } else {
            // row < rowCount() was checked in update, and rowCount() is 0 for a null bag, so the
            // array is non-null here. The slot itself may still be empty.
            Item it = me.arrItemBag[row];
            if (it == null || it.template == null) return;
            if (isPetType(it.template.type))
                cmds.addElement(new Command("S\u1eed d\u1ee5ng cho \u0111\u1ec7 t\u1eed", this, 2, new Integer(row)));
            cmds.addElement(new Command("S\u1eed d\u1ee5ng", this, 3, new Integer(row)));
        }
        if (cmds.size() > 0) GameCanvas.menu.show(cmds);
    }

    @Override
    public final void perform(int id, Object obj) {
        // Every Command built in onRow carries the row index as an Integer; id 1, 2 and 3 match
        // the three command kinds created there.
        int idx = ((Integer) obj).intValue();
        if (id == 1) Service.gI().itemPetToBag(idx);
        else if (id == 2) Service.gI().itemBagToPet(idx);
        else if (id == 3) Service.gI().useItem(idx);
    }

    private static boolean isPetType(int t) {
        for (int p : PET_TYPES) if (p == t) return true;
        return false;
    }

    /** Phan cach hang nghin bang dau cham. */
    private static String fmt(long v) {
        // Groups digits of the absolute value in threes. Example: 1234567 has length 7, so dots go
        // before i=1 and i=4, giving "1.234.567"; -1500 gives "-1.500".
        String s = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb.toString();
    }

    public static void paint(mGraphics g) {
        if (!visible) return;
        Char me = Char.getMyChar();
        if (me == null) return;
        int W = w(), H = GameCanvas.h;
        // Undoes any translation left by earlier painting so all coordinates below are
        // screen-absolute, then clips to the full screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, H);
        // Drawn from -12,-12, so the window's left and top edges fall off screen and the frame
        // sits flush with the screen corner.
        UiGame.window(g, -12, -12, W + 12, H + 24, false);
        paintHead(g, me, W);
        paintTabs(g, W);
        UiGame.well(g, 3, listY() - 2, W - 6, listH() + 2);
        // Clips to the list area so rows scrolled partly out are cut at its bounds. The full clip
        // is restored afterwards so the toggle button can be drawn outside the list.
        g.setClip(3, listY(), W - 6, listH());
        if (tab == 0) paintPetList(g, me, W);
        else if (tab == 1) paintStatus(g, me, W);
        else paintBag(g, me, W);
        g.setClip(0, 0, GameCanvas.w, H);
        // nut de tu canh bang, cham de dong
        if (GameScr.imgBtnDeTuClose != null && GameScr.petToggleY >= 0)
            g.drawImage(GameScr.imgBtnDeTuClose, W, GameScr.petToggleY, 0);
        // mui ten cuon
        int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
        g.setColor(15914122);
        if (cmy > 0)
            for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + 3 + k, 1 + k * 2, 1);
        if (cmy < maxCmy)
            for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + listH() - 4 - k, 1 + k * 2, 1);
    }

    private static void paintHead(mGraphics g, Char me, int W) {
        UiGame.draw(g, "face_bg", 15, 13, 40, 40);
        // Indexes parts only when the list is loaded and petHead is in range; otherwise head stays
        // null and only the frame images are drawn.
        Part head = GameScr.parts != null && me.petHead >= 0 && me.petHead < GameScr.parts.length
                ? GameScr.parts[me.petHead] : null;
        // If UiGame.face draws nothing, it falls back to the first small image of the head part,
        // when that exists.
        if (!UiGame.face(g, head, 35, 33, 19, 2) && head != null && head.pi != null && head.pi[0] != null)
            SmallImage.drawSmallImage(g, head.pi[0].id, 35, 33, 0, StaticObj.VCENTER_HCENTER);
        UiGame.draw(g, "ring", 8, 6, 54, 54);
        UiGame.draw(g, "lv", 20, 55, 30, 13);
        Ui26.text(g, me.petInfoOk ? "Lv." + me.petLevel : "...", 35, 61,
                1975352, 7f, 2, false);
        Ui26.text(g, me.petInfoOk ? me.petName : "\u0110\u1ec7 t\u1eed", 35, 77,
                15914122, 8.5f, 2, true);
        int x = 70;
        if (!me.petInfoOk) {
            Ui26.text(g, "\u0110ang t\u1ea3i...", x, 16, 16182480, 8f, 0, true);
        } else {
            Ui26.text(g, "HP  " + fmt(me.petHp) + " / " + fmt(me.petMaxHp), x, 12,
                    16182480, 8f, 0, true);
            Ui26.text(g, "KI  " + fmt(me.petMp) + " / " + fmt(me.petMaxMp), x, 24,
                    16182480, 8f, 0, true);
            Ui26.text(g, "S\u1ee9c \u0111\u00e1nh  " + fmt(me.petDam), x, 36,
                    16182480, 8f, 0, true);
            Ui26.text(g, "Gi\u00e1p  " + fmt(me.petDef) + "    Ch\u00ed m\u1ea1ng  " + me.petCrit + "%",
                    x, 48, 16182480, 8f, 0, true);
            Ui26.text(g, "S\u1ee9c m\u1ea1nh  " + fmt(me.petPower), x, 61,
                    15914122, 8f, 0, true);
            Ui26.text(g, me.petStatus, x, 74, 9364464, 7.5f, 0, true);
        }
        // The close image is loaded lazily; until it is available, a text X marks the same spot.
        if (Paint.imgCloseBtn == null) Paint.checkLoadImages();
        if (Paint.imgCloseBtn != null) g.drawImage(Paint.imgCloseBtn, W - 23, 5, 18, 18);
        else Ui26.text(g, "X", W - 14, 13, 16182480, 9f, 2, true);
    }

    private static void paintTabs(mGraphics g, int W) {
        // Example: W=250 gives tw = 244/3 = 81; tabs start at x 4, 85 and 166, each 78 px wide.
        int tw = (W - 6) / TABS.length;
        for (int i = 0; i < TABS.length; i++)
            UiGame.tab(g, TABS[i], 4 + i * tw, HEAD_H, tw - 3, TAB_H - 2, i == tab);
    }

    private static void row(mGraphics g, int i, int W, boolean skill) {
        // The same y formula is used in update's hit test and visibleRow, so the highlight, the
        // tap and the visibility test agree.
        int y = listY() + i * ROW_H - cmy;
        boolean sel = i == selected;
        g.setColor(sel ? C_ROW_SEL : (skill ? C_ROW_SKILL : C_ROW));
        g.fillRect(ICON_W + 6, y + 1, W - ICON_W - 12, ROW_H - 2);
        g.setColor(C_FRAME);
        g.fillRect(ICON_W + 6, y + ROW_H - 2, W - ICON_W - 12, 1);
        UiGame.slot(g, 5, y + 1, ICON_W - 2, ROW_H - 2);
        if (sel) { g.setColor(15914122); g.drawRect(5, y + 1, ICON_W - 3, ROW_H - 3); }
    }
    /**
     * True when any part of the row's 28-px band overlaps the list area, so fully off-screen rows
     * are skipped.
     */
    private static boolean visibleRow(int i) {
        int y = listY() + i * ROW_H - cmy;
        return y + ROW_H >= listY() && y <= listY() + listH();
    }

    private static String optionLine(Item it) {
        if (it.options == null || it.options.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        // At most the first two option slots are read; a null or template-less option is skipped
        // but still uses up one of the two.
        for (int i = 0; i < it.options.size() && i < 2; i++) {
            ItemOption o = (ItemOption) it.options.elementAt(i);
            if (o == null || o.optionTemplate == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(o.getOptionString());
        }
        return sb.toString();
    }

    /**
     * empty is drawn when the slot has no item: the bag passes "", and equipment slots pass the
     * slot name with an empty marker.
     */
    private static void paintItemRow(mGraphics g, int i, Item it, String empty, int W) {
        row(g, i, W, false);
        int y = listY() + i * ROW_H - cmy, tx = ICON_W + 10;
        if (it != null && it.template != null) {
            SmallImage.drawSmallImage(g, it.template.iconID, 19, y + ROW_H / 2,
                    0, StaticObj.VCENTER_HCENTER);
            // ten (kem cap nang cap) dong tren, toi da 2 chi so dong duoi
            mFont.tahoma_7b_black.drawString(g, it.template.name
                    + (it.upgrade > 0 ? " [+" + it.upgrade + "]" : ""), tx, y + 2, 0);
            mFont.tahoma_7_blue.drawString(g, optionLine(it), tx, y + ROW_H / 2, 0);
            // The count is drawn only for stacks larger than one.
            if (it.quantity > 1)
                mFont.tahoma_7_yellow.drawString(g, String.valueOf(it.quantity),
                        33, y + ROW_H - 12, 1);
        } else mFont.tahoma_7_black.drawString(g, empty, tx, y + ROW_H / 2 - 6, 0);
    }

    private static void paintPetList(mGraphics g, Char me, int W) {
        int i;
        for (i = 0; i < SLOT_NAMES.length; i++) {
            if (!visibleRow(i)) continue;
            Item it = me.arrItemPet == null ? null : me.arrItemPet[i];
            paintItemRow(g, i, it, SLOT_NAMES[i] + " (tr\u1ed1ng)", W);
        }
        // ky nang de tu: ten dong tren, tac dung (sau " - ") dong duoi
        for (int k = 0; k < me.petSkillText.length; k++, i++) {
            if (!visibleRow(i)) continue;
            row(g, i, W, true);
            int y = listY() + i * ROW_H - cmy, tx = ICON_W + 10;
            // petSkillIcon must be at least as long as petSkillText, since it is indexed by the
            // same k.
            if (me.petSkillIcon[k] >= 0) {
                SmallImage.drawSmallImage(g, me.petSkillIcon[k], 19, y + ROW_H / 2,
                        0, StaticObj.VCENTER_HCENTER);
                String s = me.petSkillText[k];
                // Splits at the last " - ". Example: "A - B - C" draws "A - B" on top and "C"
                // below. cut > 0 leaves text starting with " - " unsplit.
                int cut = s.lastIndexOf(" - "), top = y + 2;
                mFont.tahoma_7b_blue.drawString(g, cut > 0 ? s.substring(0, cut) : s, tx, top, 0);
                mFont.tahoma_7_green.drawString(g, cut > 0 ? s.substring(cut + 3) : "",
                        tx, y + ROW_H / 2, 0);
            } else {
                // Without an icon, the row shows a numbered generic label (k+1, counting from 1)
                // on top and the whole text below.
                mFont.tahoma_7_black.drawString(g, "K\u1ef9 n\u0103ng " + (k + 1), tx, y + 2, 0);
                mFont.tahoma_7_green.drawString(g, me.petSkillText[k], tx, y + ROW_H / 2, 0);
            }
        }
    }

    private static void paintStatus(mGraphics g, Char me, int W) {
        String[] labels = statusLabels();
        int[] acts = statusActions();
        for (int i = 0; i < labels.length; i++) {
            if (!visibleRow(i)) continue;
            int y = listY() + i * ROW_H - cmy;
            // to sang trang thai hien tai cua de tu (hanh dong 10..14)
            boolean cur = sub == 0 && acts[i] >= 10 && acts[i] <= 14 && acts[i] - 10 == me.petStatusId;
            g.setColor((cur || i == selected) ? C_ROW_SEL : (acts[i] == GO_BACK ? C_ROW_SKILL : C_ROW));
            g.fillRect(4, y, W - 8, ROW_H - 1);
            String s = labels[i];
            // The row with action 21 gets an on/off suffix from petAutoFeed.
            if (sub == 0 && acts[i] == 21)
                s += me.petAutoFeed ? ": \u0110ang b\u1eadt" : ": \u0110ang t\u1eaft";
            mFont.tahoma_7b_black.drawString(g, s, W / 2, y + ROW_H / 2 - 6, 2);
        }
    }

    private static void paintBag(mGraphics g, Char me, int W) {
        // A null bag draws nothing, matching rowCount() of 0.
        if (me.arrItemBag == null) return;
        for (int i = 0; i < me.arrItemBag.length; i++)
            if (visibleRow(i)) paintItemRow(g, i, me.arrItemBag[i], "", W);
    }
}
