/*
 * Draws and drives a modal panel with three tabs on the left side of the screen, with all of its
 * state in static fields. update() runs each frame: while the panel is hidden it only watches for
 * a tap on the toggle badge, and while it is shown it handles drag scrolling and taps on the close
 * areas, the tab row and the list rows. A tapped row goes to onRow, which does one of three
 * things: switches the status sub page or the tab, sends a pet action through Service, or shows a
 * menu of Commands whose perform callback sends an item request. paint() draws the header, the
 * tabs and the current list with the same row geometry and cmy offset that update() uses, so each
 * tap lands on the row drawn under it.
 */
package base.game4;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

/**
 * Pet panel with three tabs: pet equipment and skills, status actions and the bag.
 */
public final class PetPanel implements IActionListener {

    /**
     * When false, paint draws nothing and update only checks for the badge tap.
     */
    public static boolean visible;
    /**
     * The single instance lets onRow and perform be instance methods, so the panel can serve as
     * the IActionListener for its menu Commands.
     */
    private static final PetPanel instance = new PetPanel();

    /**
     * The tab row is split evenly by the length of this array, both when drawing and when mapping
     * a tap to a tab.
     */
    private static final String[] TABS = {"\u0110\u1ec7 t\u1eed", "Tr\u1ea1ng th\u00e1i", "H\u00e0nh trang"};

    // pet equipment slot names, in slot order
    private static final String[] SLOT_NAMES = {"\u00c1o", "Qu\u1ea7n", "G\u0103ng tay", "Gi\u00e0y",
            "Ng\u1ecdc b\u1ed9i", "M\u1eb7t n\u1ea1"};
    // status tab quick actions. Negative codes are UI navigation, not service calls:
    // sub page / cross-tab shortcuts
    private static final int GO_BACK = -9, GO_TRAIN = -1, GO_VIP = -2, GO_LIMIT = -3;
    private static final int TO_BAG = -10, TO_EQUIP = -11;
    private static final String[] MAIN = {"\u0110i theo", "B\u1ea3o v\u1ec7", "T\u1ea5n c\u00f4ng", "V\u1ec1 nh\u00e0",
            "H\u1ee3p th\u1ec3", "Cho \u0111\u1ec7 \u0103n (B\u00ecnh HP)", "T\u1ef1 cho \u0103n",
            "Th\u00f4ng tin \u0111\u1ec7 t\u1eed", "Trang b\u1ecb cho \u0111\u1ec7 t\u1eed",
            "Th\u00e1o trang b\u1ecb \u0111\u1ec7 t\u1eed", "Khu luy\u1ec7n \u0111\u1ec7 t\u1eed",
            "N\u1ea1p VIP \u0111\u1ec7 t\u1eed", "M\u1edf gi\u1edbi h\u1ea1n s\u1ee9c m\u1ea1nh",
            "\u0110\u1ec7 t\u1eed \u0111\u1eb7c bi\u1ec7t", "\u0110\u1ed5i t\u00ean \u0111\u1ec7 t\u1eed",
            "V\u1ec1 L\u00e0ng Tone"};
    /**
     * Runs parallel to MAIN index by index, with 16 entries each: row i of the main page sends
     * MAIN_ACT[i]. Non-negative codes go to Service.petAction, and negative codes are handled in
     * onRow; for codes 10 to 14, paintStatus highlights the one whose code minus 10 equals
     * petStatusId.
     */
    private static final int[] MAIN_ACT = {10, 11, 12, 13, 14, 20, 21, 2, TO_BAG, TO_EQUIP,
            GO_TRAIN, GO_VIP, GO_LIMIT, 34, 4, 5};
    private static final String[] TRAIN = {"< Quay l\u1ea1i",
            "L\u00e0ng Aru - \u0111\u1ec7 d\u01b0\u1edbi 1 t\u1ef7 (qu\u00e1i 1-26)",
            "[VIP x3] C\u00e1nh \u0111\u1ed3ng tuy\u1ebft - \u0111\u1ec7 d\u01b0\u1edbi 5 t\u1ef7",
            "[VIP x3] V\u00f9ng \u0111\u1ea5t b\u0103ng gi\u00e1 - \u0111\u1ec7 t\u1eeb 5 t\u1ef7",
            "[VIP x3] H\u00e0nh tinh ng\u1ee5c t\u00f9 - \u0111\u1ec7 t\u1eeb 15 t\u1ef7"};
    /**
     * The first entry returns to the main page, and every code of 40 or above closes the panel
     * after it is sent.
     */
    private static final int[] TRAIN_ACT = {GO_BACK, 40, 45, 46, 47};
    private static final String[] VIP = {"< Quay l\u1ea1i",
            "\u0110\u1ed3ng \u00fd n\u1ea1p VIP 30 ng\u00e0y (50.000 Coin)"};
    private static final int[] VIP_ACT = {GO_BACK, 32};
    private static final String[] LIMIT = {"< Quay l\u1ea1i",
            "\u0110\u1ed3ng \u00fd m\u1edf gi\u1edbi h\u1ea1n (100 l\u01b0\u1ee3ng, t\u1eeb m\u1ee9c 6: 199)"};
    private static final int[] LIMIT_ACT = {GO_BACK, 33};

    /**
     * 0 is the main page and 1, 2 and 3 are the train, VIP and limit pages; this value picks both
     * the label array and the action array, and setTab resets it to 0.
     */
    private static int sub; // status-tab sub page

    // item types that can be used on the pet
    private static final int[] PET_TYPES = {2, 6, 4, 8, 7, 11};

    private static final int HEAD_H = 86;   // header frame height
    private static final int TAB_H = 24;    // tab row height
    /**
     * Shared by the tap hit test, the scroll limit and the painting, so changing it moves all
     * three together.
     */
    private static final int ROW_H = 28;
    /**
     * Width of the icon column, and also the width of the toggle badge hit area.
     */
    private static final int ICON_W = 30;

    private static final int C_FRAME = 14201962;
    private static final int C_HEAD  = 725796;
    private static final int C_LIST  = 1385016;
    private static final int C_ROW   = 15985622;
    private static final int C_ROW_SKILL = 16315106;
    private static final int C_ROW_SEL   = 16770984;
    private static final int C_BOX   = 4086924;
    private static final int C_BOX_SKILL = 5929128;
    private static final int C_BOX_SEL   = 14201962;

    private static int w() { return Math.min(GameCanvas.w, 250); } // panel width, at most 250
    /**
     * With HEAD_H 86 and TAB_H 24 the list starts at y 114.
     */
    private static int listY() { return HEAD_H + TAB_H + 4; }
    private static int listH() { return GameCanvas.h - listY() - 4; } // down to the bottom edge

    /**
     * Index of the current tab, from 0 to 2.
     */
    private static int tab;
    /**
     * -1 means no row is highlighted.
     */
    private static int selected = -1;
    /**
     * cmy is the scroll offset in pixels that is subtracted from every row's y; the two dragStart
     * values record the pointer y and cmy when a drag begins.
     */
    private static int cmy, dragStartY, dragStartCmy;
    private static boolean dragging;

    /**
     * Resets to the first tab and sends petAction(0) as the panel opens.
     */
    public static void open() {
        visible = true;
        setTab(0);
        Service.gI().petAction(0);
    }

    public static void close() {
        visible = false;
        // Ends any drag in progress, so reopening the panel never continues an old drag.
        dragging = false;
    }

    /**
     * Tab 0 has six slot rows plus one row per skill text, so 3 skills give 9 rows; a null bag
     * gives 0 rows.
     */
    private static int rowCount() {
        Char me = Char.getMyChar();
        if (tab == 0) return 6 + me.petSkillText.length;
        if (tab == 1) return statusLabels().length;
        return me.arrItemBag == null ? 0 : me.arrItemBag.length;
    }

    private static String[] statusLabels() {
        // Any sub value other than 1 to 3 falls back to the main page.
        return sub == 1 ? TRAIN : sub == 2 ? VIP : sub == 3 ? LIMIT : MAIN;
    }

    private static int[] statusActions() {
        return sub == 1 ? TRAIN_ACT : sub == 2 ? VIP_ACT : sub == 3 ? LIMIT_ACT : MAIN_ACT;
    }

    /**
     * Clears the sub page, the selection and the scroll, so the new list starts at its top.
     */
    private static void setTab(int t) {
        tab = t;
        sub = 0;
        selected = -1;
        cmy = 0;
    }

    /**
     * Returns false only while the panel is hidden; while it is shown it returns true and consumes
     * input, even on frames with a dialog or menu up.
     */
    public static boolean update() {
        if (!visible) {
            // tapping the toggle badge opens the panel
            Char me = Char.getMyChar();
            // The badge hit box is ICON_W wide and 33 high, starting 4 px above petToggleY, and it
            // counts only when the character has a pet and no dialog or menu is open.
            if (me != null && me.hasDeTu && GameScr.petToggleY >= 0 && GameCanvas.isPointerJustRelease
                    && GameCanvas.currentDialog == null && !GameCanvas.menu.showMenu
                    && GameCanvas.isPointerIn(0, GameScr.petToggleY - 4, ICON_W, 33)) {
                // Clears both flags so the same release isn't handled again as a tap inside the
                // panel.
                GameCanvas.isPointerJustRelease = false;
                GameCanvas.isPointerClick = false;
                open();
            }
            return false;
        }
        // While a dialog or the row menu is up, input is ignored and any drag ends, but the panel
        // still blocks input.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
            dragging = false;
            return true;
        }

        int W = w(), vh = listH();
        // For example, 16 status rows take 448 px, and with a 202 px view the offset can reach
        // 246; when the rows fit, the limit is 0.
        int maxCmy = Math.max(0, rowCount() * ROW_H - vh);
        // A drag only starts when the pointer goes down inside the list window.
        if (GameCanvas.isPointerDown && !dragging && GameCanvas.isPointerIn(0, listY(), W, vh)) {
            dragging = true;
            dragStartY = GameCanvas.py;
            dragStartCmy = cmy;
        }
        // Moving the finger up scrolls down: a drag started at py 300 with cmy 0 that is now at py
        // 250 gives cmy 50.
        if (dragging && GameCanvas.isPointerDown) cmy = dragStartCmy - (GameCanvas.py - dragStartY);
        // Clamping every frame also pulls cmy back when the row count shrinks, for example after a
        // page change.
        if (cmy < 0) cmy = 0;
        if (cmy > maxCmy) cmy = maxCmy;

        if (GameCanvas.isPointerJustRelease) {
            // The click flag is read before the release is cleared; a release that wasn't a click,
            // such as the end of a drag, stops here and selects nothing.
            boolean click = GameCanvas.isPointerClick;
            dragging = false;
            int px = GameCanvas.px, py = GameCanvas.py;
            GameCanvas.isPointerJustRelease = false;
            if (!click) return true;

            // Any tap to the right of the panel closes it.
            if (px > W) {
                close();
                return true;
            }
            // toggle icon closes
            if (GameScr.petToggleY >= 0 && px >= W && px <= W + ICON_W
                    && py >= GameScr.petToggleY - 4 && py <= GameScr.petToggleY + 29) {
                close();
                return true;
            }
            // close button
            if (px >= W - 26 && py <= 26) {
                close();
                return true;
            }
            if (py >= HEAD_H && py < HEAD_H + TAB_H) {
                // With W 250, a tap at px 170 gives 170*3/250 = 2. Tapping the current tab only
                // resets it when a sub page is open, which returns to the main page.
                int t = px * TABS.length / W;
                if (t >= 0 && t < TABS.length && (t != tab || sub != 0)) setTab(t);
                return true;
            }
            if (py >= listY() && py < listY() + vh) {
                // The row index adds the scroll offset: py 150 with cmy 50 gives (36+50)/28 = 3.
                int row = (py - listY() + cmy) / ROW_H;
                if (row >= 0 && row < rowCount()) {
                    selected = row;
                    instance.onRow(row);
                }
            }
            return true; // modal: taps over the panel are consumed
        }
        return true;
    }

    private void onRow(int row) {
        Char me = Char.getMyChar();
        MyVector cmds = new MyVector();
        if (tab == 0) {
            if (row < 6) {
                // An equipment slot gets the command only when it holds an item; command id 1
                // carries the slot index.
                if (me.arrItemPet != null && me.arrItemPet[row] != null)
                    cmds.addElement(new Command("Th\u00e1o ra", this, 1, new Integer(row)));
            }
            // skill rows (6 and up) have no actions
        } else if (tab == 1) {
            int[] acts = statusActions();
            if (row >= acts.length) return;
            int a = acts[row];
            // Navigation codes change the page without contacting the server.
            if (a == GO_BACK) sub = 0;
            else if (a == GO_TRAIN) sub = 1;
            else if (a == GO_VIP) sub = 2;
            else if (a == GO_LIMIT) sub = 3;
            else if (a == TO_BAG) {
                // Returns early because setTab has already reset the selection and the scroll.
                setTab(2);
                return;
            } else if (a == TO_EQUIP) {
                setTab(0);
                return;
            } else {
                Service.gI().petAction(a);
                // these actions close the panel
                if (a == 4 || a == 5 || a == 34 || a >= 40) {
                    close();
                } else {
                    // other actions return to the top page
                    if (sub != 0) sub = 0;
                    else return;
                }
            }
            // Reached after a page change or a close, so the next page starts unselected at the
            // top.
            selected = -1;
            cmy = 0;
            return;
        } else {
            Item it = me.arrItemBag[row];
            if (it == null || it.template == null) return;
            // Pet types get command id 2 in addition to the plain use command, id 3, which every
            // bag item gets.
            if (isPetType(it.template.type))
                cmds.addElement(new Command("S\u1eed d\u1ee5ng cho \u0111\u1ec7 t\u1eed", this, 2, new Integer(row)));
            cmds.addElement(new Command("S\u1eed d\u1ee5ng", this, 3, new Integer(row)));
        }
        // Each Command routes back to perform on this instance with its row index.
        if (cmds.size() > 0) GameCanvas.menu.show(cmds);
    }

    @Override
    public final void perform(int id, Object obj) {
        // obj is the Integer row index set in onRow; id 1 moves a pet slot to the bag, 2 moves a
        // bag item to the pet, and 3 uses the item.
        int idx = ((Integer) obj).intValue();
        if (id == 1) Service.gI().itemPetToBag(idx);
        else if (id == 2) Service.gI().itemBagToPet(idx);
        else if (id == 3) Service.gI().useItem(idx);
    }

    private static boolean isPetType(int t) {
        for (int p : PET_TYPES) if (p == t) return true;
        return false;
    }

    /**
     * Works on the absolute value and puts the sign back at the end: -1234567 becomes
     * "-1.234.567".
     */
    private static String fmt(long v) {
        // thousands separated by dots
        String s = String.valueOf(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before each digit whose count of remaining digits is a multiple of 3,
            // here before indices 1 and 4 of "1234567".
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb.toString();
    }

    // ---- rendering -------------------------------------------------------------

    public static void paint(mGraphics g) {
        if (!visible) return;
        Char me = Char.getMyChar();
        if (me == null) return;

        int W = w(), H = GameCanvas.h;
        // Cancels any current translation, so drawing uses screen coordinates, which are the same
        // ones the pointer hit tests use.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.w, H); // clip to the full screen

        UiGame.window(g, -12, -12, W + 12, H + 24, false); // frame extends past the screen edges
        paintHead(g, me, W);
        paintTabs(g, W);

        UiGame.well(g, 3, listY() - 2, W - 6, listH() + 2);

        // Keeps partly scrolled rows from drawing over the header and the tabs.
        g.setClip(3, listY(), W - 6, listH());
        if (tab == 0) paintPetList(g, me, W);
        else if (tab == 1) paintStatus(g, me, W);
        else paintBag(g, me, W);

        // Restores the full clip for the badge and the arrows, which lie outside the list window.
        g.setClip(0, 0, GameCanvas.w, H);

        // toggle badge beside the panel
        if (GameScr.imgBtnDeTuClose != null && GameScr.petToggleY >= 0)
            g.drawImage(GameScr.imgBtnDeTuClose, W, GameScr.petToggleY, 0);

        // scroll hint arrows on the right edge
        int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
        g.setColor(0xF2D48A);
        // Each arrow is five rows with widths 1, 3, 5, 7 and 9 px, shifted left by k; the upper
        // arrow appears when scrolled down, and the lower one when more rows lie below.
        if (cmy > 0) for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + 3 + k, 1 + k * 2, 1);
        if (cmy < maxCmy) for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + listH() - 4 - k, 1 + k * 2, 1);
    }

    private static void paintHead(mGraphics g, Char me, int W) {
        UiGame.draw(g, "face_bg", 15, 13, 40, 40); // portrait background

        // pet portrait from its head part, with the ring drawn over it
        Part head = GameScr.parts != null && me.petHead >= 0 && me.petHead < GameScr.parts.length
                ? GameScr.parts[me.petHead] : null;
        // When UiGame.face returns false, the first small image of the head part is drawn instead,
        // if there is one.
        if (!UiGame.face(g, head, 35, 33, 19f, 2) && head != null && head.pi != null
                && head.pi[0] != null)
            SmallImage.drawSmallImage(g, head.pi[0].id, 35, 33, 0, StaticObj.VCENTER_HCENTER);
        UiGame.draw(g, "ring", 8, 6, 54, 54);

        // level capsule
        UiGame.draw(g, "lv", 20, 55, 30, 13);
        Ui26.text(g, me.petInfoOk ? "Lv." + me.petLevel : "...", 35, 61, 0x1E2438, 7f, 2, false);

        // name under the portrait, stats to its right
        Ui26.text(g, me.petInfoOk ? me.petName : "\u0110\u1ec7 t\u1eed", 35, 77, 0xF2D48A, 8.5f, 2, true);
        int x = 70;
        if (!me.petInfoOk) {
            Ui26.text(g, "\u0110ang t\u1ea3i...", x, 16, 0xF6ECD0, 8f, 0, true);
        } else {
            Ui26.text(g, "HP  " + fmt(me.petHp) + " / " + fmt(me.petMaxHp), x, 12, 0xF6ECD0, 8f, 0, true);
            Ui26.text(g, "KI  " + fmt(me.petMp) + " / " + fmt(me.petMaxMp), x, 24, 0xF6ECD0, 8f, 0, true);
            Ui26.text(g, "S\u1ee9c \u0111\u00e1nh  " + fmt(me.petDam), x, 36, 0xF6ECD0, 8f, 0, true);
            Ui26.text(g, "Gi\u00e1p  " + fmt(me.petDef) + "    Ch\u00ed m\u1ea1ng  " + me.petCrit + "%", x, 48, 0xF6ECD0, 8f, 0, true);
            Ui26.text(g, "S\u1ee9c m\u1ea1nh  " + fmt(me.petPower), x, 61, 0xF2D48A, 8f, 0, true);
            Ui26.text(g, me.petStatus, x, 74, 0x8EE3F0, 7.5f, 0, true);
        }

        // close button, or an X when the image is missing
        if (Paint.imgCloseBtn == null) Paint.checkLoadImages();
        if (Paint.imgCloseBtn != null) g.drawImage(Paint.imgCloseBtn, W - 23, 5, 18, 18);
        else Ui26.text(g, "X", W - 14, 13, 0xF6ECD0, 9f, 2, true);
    }

    private static void paintTabs(mGraphics g, int W) {
        // With W 250, each slot is (250-6)/3 = 81 px, so the tabs are 78 px wide at x 4, 85 and
        // 166.
        int tw = (W - 6) / TABS.length;
        for (int i = 0; i < TABS.length; i++)
            UiGame.tab(g, TABS[i], 4 + i * tw, HEAD_H, tw - 3, TAB_H - 2, i == tab);
    }

    private static void row(mGraphics g, int i, int W, boolean skill) {
        // Uses the same y formula as the tap hit test in update.
        int y = listY() + i * ROW_H - cmy;
        boolean sel = i == selected;
        g.setColor(sel ? C_ROW_SEL : skill ? C_ROW_SKILL : C_ROW);
        g.fillRect(36, y + 1, W - ICON_W - 12, ROW_H - 2);
        g.setColor(C_FRAME);
        g.fillRect(36, y + ROW_H - 2, W - ICON_W - 12, 1); // thin divider
        UiGame.slot(g, 5, y + 1, ICON_W - 2, ROW_H - 2); // icon tile
        if (sel) {
            g.setColor(0xF2D48A);
            g.drawRect(5, y + 1, ICON_W - 3, ROW_H - 3);
        }
    }

    private static boolean visibleRow(int i) {
        // skip rows fully outside the list window
        int y = listY() + i * ROW_H - cmy;
        return y + ROW_H >= listY() && y <= listY() + listH();
    }

    private static String optionLine(Item it) {
        if (it.options == null || it.options.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < it.options.size() && i < 2; i++) { // at most two options
            ItemOption o = (ItemOption) it.options.elementAt(i);
            // Options without a template are skipped, and the others are joined with ", ".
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
        if (it == null || it.template == null) {
            mFont.tahoma_7_black.drawString(g, empty, tx, y + 8, 0);
            return;
        }
        SmallImage.drawSmallImage(g, it.template.iconID, 19, y + ROW_H / 2, 0, StaticObj.VCENTER_HCENTER);
        // The upgrade suffix is only added when it is positive, such as " [+3]".
        mFont.tahoma_7b_black.drawString(g, it.template.name + (it.upgrade > 0 ? " [+" + it.upgrade + "]" : ""), tx, y + 2, 0);
        mFont.tahoma_7_blue.drawString(g, optionLine(it), tx, y + 14, 0);
        // The quantity appears only for stacks of more than one.
        if (it.quantity > 1) mFont.tahoma_7_yellow.drawString(g, "" + it.quantity, ICON_W + 3, y + ROW_H - 12, 1);
    }

    private static void paintPetList(mGraphics g, Char me, int W) {
        for (int i = 0; i < 6; i++) {
            if (!visibleRow(i)) continue;
            Item it = me.arrItemPet == null ? null : me.arrItemPet[i];
            paintItemRow(g, i, it, SLOT_NAMES[i] + " (tr\u1ed1ng)", W);
        }
        // skill rows: with an icon the text is split at " - " into name and detail
        for (int k = 0; k < me.petSkillText.length; k++) {
            int i = 6 + k;
            if (!visibleRow(i)) continue;
            row(g, i, W, true);
            int y = listY() + i * ROW_H - cmy;
            int tx = ICON_W + 10;
            // A negative icon id means no icon: the row shows a numbered skill label over the full
            // text. With an icon, "A - B" splits into "A" and "B"; cut > 0 ignores a separator at
            // the very start.
            if (me.petSkillIcon[k] >= 0) {
                SmallImage.drawSmallImage(g, me.petSkillIcon[k], 19, y + ROW_H / 2, 0, StaticObj.VCENTER_HCENTER);
                String t = me.petSkillText[k];
                int cut = t.lastIndexOf(" - ");
                mFont.tahoma_7b_blue.drawString(g, cut > 0 ? t.substring(0, cut) : t, tx, y + 2, 0);
                mFont.tahoma_7_green.drawString(g, cut > 0 ? t.substring(cut + 3) : "", tx, y + 14, 0);
            } else {
                mFont.tahoma_7_black.drawString(g, "K\u1ef9 n\u0103ng " + (k + 1), tx, y + 2, 0);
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
            // For example, code 12 is highlighted when petStatusId is 2, but only on the main
            // page.
            boolean cur = sub == 0 && acts[i] >= 10 && acts[i] <= 14 && acts[i] - 10 == me.petStatusId;
            g.setColor(cur || i == selected ? C_ROW_SEL : acts[i] == GO_BACK ? C_ROW_SKILL : C_ROW);
            g.fillRect(4, y, W - 8, ROW_H - 1);
            String text = labels[i];
            // The row with code 21 gets an on or off suffix from petAutoFeed.
            if (sub == 0 && acts[i] == 21) text += me.petAutoFeed ? ": \u0110ang b\u1eadt" : ": \u0110ang t\u1eaft";
            // Anchor 2 centres the label at W / 2.
            mFont.tahoma_7b_black.drawString(g, text, W / 2, y + 8, 2);
        }
    }

    private static void paintBag(mGraphics g, Char me, int W) {
        // A null bag draws nothing, which matches rowCount returning 0.
        if (me.arrItemBag == null) return;
        for (int i = 0; i < me.arrItemBag.length; i++) {
            if (!visibleRow(i)) continue;
            paintItemRow(g, i, me.arrItemBag[i], "", W);
        }
    }
}
