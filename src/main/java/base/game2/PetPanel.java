/*
 * Draws and drives a pet panel at the left edge of the screen, keeping all of its state in static
 * fields. update consumes pointer input each frame and paint renders the same tab, sub, cmy and
 * selected values, so both must read them the same way. A tapped row goes through onRow, which
 * switches tab or submenu locally, sends a pet action via Service, or shows a command menu whose
 * choice returns through perform on the single shared instance. Row positions come from listY,
 * ROW_H and cmy in both paths, and tabRowsN bounds both scrolling and hit testing.
 */
package base.game2;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

// Pet (đệ tử) panel on the left edge of the screen with three tabs:
//  * Đệ tử tab: 6 equipment slots (Áo/Quần/Găng/Giày/Ngọc bội/Mặt nạ)
//    followed by a list of pet skills (icon + name + detail line)
//  * Trạng thái tab: pet commands and their submenus (training areas, VIP, power limit)
//  * Hành trang tab: the player's bag; pet-usable items can be given to the pet
public final class PetPanel implements IActionListener {

    /**
     * The only IActionListener object; Commands built in onRow point at it, so menu choices reach
     * perform.
     */
    private static final PetPanel instance = new PetPanel();

    /**
     * While false, update only watches the edge toggle button and paint draws nothing.
     */
    public static boolean visible;

    // ----- geometry
    private static int w() {
        // Width is capped at 250 pixels, so on a 320-wide canvas taps at x above 250 fall outside
        // the panel.
        return Math.min(GameCanvas.w, 250);
    }

    private static final int HEAD_H = 86;  // avatar + name/level + HP/KI/sức đánh/Giáp + status
    private static final int TAB_H = 24;
    private static final int ROW_H = 28;
    /**
     * The scrolling list starts below the header and the tab strip: 86 + 24 + 4 = 114 pixels from
     * the top.
     */
    private static final int listY() {
        return HEAD_H + TAB_H + 4;
    }
    /**
     * Fills the rest of the canvas less a 4-pixel bottom margin; a 320-high canvas gives 320 - 114
     * - 4 = 202 pixels, about seven 28-pixel rows.
     */
    private static final int listH() {
        return GameCanvas.h - listY() - 4;
    }
    private static final int ICON_W = 30;

    /**
     * Resets to the first tab and asks the server for pet data; paintHead shows placeholder text
     * until petInfoOk is set.
     */
    public static void open() {
        visible = true;
        setTab(0);
        Service.gI().petAction(0);              // request the pet info
    }

    public static void close() {
        visible = false;
        // Clearing the drag keeps a half-finished drag from resuming when the panel opens again.
        dragging = false;
    }

    // ----- tabs
    private static final String[] TABS = {"Đệ tử", "Trạng thái", "Hành trang"};
    /**
     * Index into TABS: 0 pet, 1 status, 2 bag.
     */
    private static int tab;
    private static int sub;                     // Trạng thái list: 0 = main, 1 = training, 2 = VIP, 3 = limit
    // Local (non-server) actions of the status lists; negative so they never
    // clash with the server action codes.
    private static final int GO_BACK = -9;      // submenu row 0 = "< Quay lại"
    private static final int GO_TRAIN = -1;     // main row 10 = "Khu luyện đệ tử"
    private static final int GO_VIP = -2;       // main row 11 = "Nạp VIP đệ tử"
    private static final int GO_LIMIT = -3;     // main row 12 = "Mở giới hạn sức mạnh"
    private static final int TO_BAG = -10;      // main row 8 = "Trang bị cho đệ tử" → hành trang tab
    private static final int TO_EQUIP = -11;    // main row 9 = "Tháo trang bị đệ tử" → đệ tử tab
    // Server pet action codes, in the order the Trạng thái tab shows them.
    private static final String[] MAIN =
            {"Đi theo", "Bảo vệ", "Tấn công", "Về nhà", "Hợp thể",
             "Cho đệ ăn (Bình HP)", "Tự cho ăn", "Thông tin đệ tử", "Trang bị cho đệ tử",
             "Tháo trang bị đệ tử", "Khu luyện đệ tử", "Nạp VIP đệ tử", "Mở giới hạn sức mạnh",
             "Đệ tử đặc biệt", "Đổi tên đệ tử", "Về Làng Tone"};
    /**
     * Parallel to MAIN by index, so tapping row i sends MAIN_ACT[i]; reordering one array without
     * the other sends the wrong action. onRow handles the negative entries locally.
     */
    private static final int[] MAIN_ACT =
            {10, 11, 12, 13, 14, 20, 21, 2, TO_BAG, TO_EQUIP, GO_TRAIN, GO_VIP, GO_LIMIT, 34, 4, 5};
    private static final String[] TRAIN =
            {"< Quay lại", "Làng Aru - đệ dưới 1 tỷ (quái 1-26)",
             "[VIP x3] Cánh đồng tuyết - đệ dưới 5 tỷ", "[VIP x3] Vùng đất băng giá - đệ từ 5 tỷ",
             "[VIP x3] Hành tinh ngục tù - đệ từ 15 tỷ"};
    /**
     * Parallel to TRAIN; row 0 returns to the main list, and the codes 40 and above close the
     * panel once they are sent.
     */
    private static final int[] TRAIN_ACT = {GO_BACK, 40, 45, 46, 47};
    private static final String[] VIP =
            {"< Quay lại", "Đồng ý nạp VIP 30 ngày (50.000 Coin)"};
    private static final int[] VIP_ACT = {GO_BACK, 32};
    private static final String[] LIMIT =
            {"< Quay lại", "Đồng ý mở giới hạn (100 lượng, từ mức 6: 199)"};
    private static final int[] LIMIT_ACT = {GO_BACK, 33};

    /**
     * Returns the label array for the current submenu; any sub other than 1 to 3 falls back to the
     * main list.
     */
    private static String[] statusLabels() {
        if (sub == 1) return TRAIN;
        if (sub == 2) return VIP;
        if (sub == 3) return LIMIT;
        return MAIN;
    }

    /**
     * Must stay in step with statusLabels, so that the label and the action of row i come from the
     * same submenu.
     */
    private static int[] statusActions() {
        if (sub == 1) return TRAIN_ACT;
        if (sub == 2) return VIP_ACT;
        if (sub == 3) return LIMIT_ACT;
        return MAIN_ACT;
    }

    /**
     * Each tab change also returns to the main status list, clears the selection and scrolls to
     * the top, because the old row indexes and offset have no meaning in the new list.
     */
    private static void setTab(int t) {
        tab = t;
        sub = 0;
        selected = -1;
        cmy = 0;
    }

    // ----- pet equipment slots (indexes into Char.arrItemPet)
    private static final String[] SLOT_NAMES =
            {"Áo", "Quần", "Găng tay", "Giày", "Ngọc bội", "Mặt nạ"};
    /**
     * Row count of the current tab: six equipment rows plus one per skill text, the length of the
     * current status list, or the bag size (0 for a null bag). For example, three skills give 9
     * rows.
     */
    private static int tabRowsN() {
        Char me = Char.getMyChar();
        if (tab == 0) return 6 + me.petSkillText.length;
        if (tab == 1) return statusLabels().length;
        return me.arrItemBag == null ? 0 : me.arrItemBag.length;
    }
    /**
     * Row drawn highlighted; -1 means none.
     */
    private static int selected = -1;
    /**
     * Scroll offset in pixels, clamped by update between 0 and the amount by which the rows
     * overflow the list.
     */
    private static int cmy;
    /**
     * Pointer y and offset captured when a drag starts; the list then moves with the pointer
     * relative to this point.
     */
    private static int dragStartY;
    private static int dragStartCmy;
    private static boolean dragging;

    // item types that can be given to the pet
    private static final int[] PET_TYPES = {2, 6, 4, 8, 7, 11};

    /**
     * Handles one frame of pointer input and returns true when the panel consumed it, so the
     * screen below should ignore it. While closed it returns false, and opens the panel only on a
     * release over the edge toggle when no dialog or menu is showing.
     */
    public static boolean update() {
        if (!visible) {
            // closed: only the toggle button at the left edge can open it
            Char me = Char.getMyChar();
            if (me != null && me.hasDeTu && GameScr.petToggleY >= 0
                    && GameCanvas.isPointerJustRelease && GameCanvas.currentDialog == null
                    && !GameCanvas.menu.showMenu
                    && GameCanvas.isPointerIn(0, GameScr.petToggleY - 4, 30, 33)) {
                // Clearing both flags stops the same release from also acting on the game screen
                // or on the list that open just revealed.
                GameCanvas.isPointerJustRelease = false;
                GameCanvas.isPointerClick = false;
                open();
            }
            return false;
        }
        // A dialog or menu on top owns the input; the panel still reports it as consumed but ends
        // any drag, so the list does not jump later.
        if (GameCanvas.currentDialog != null || GameCanvas.menu.showMenu) {
            dragging = false;
            return true;
        }
        final int W = w();
        // For 9 rows on a 202-pixel list the limit is 9*28 - 202 = 50; when all rows fit it stays
        // 0.
        final int maxCmy = Math.max(0, tabRowsN() * ROW_H - listH());
        if (GameCanvas.isPointerDown && !dragging
                && GameCanvas.isPointerIn(0, listY(), W, listH())) {
            dragging = true;
            dragStartY = GameCanvas.py;
            dragStartCmy = cmy;
        }
        if (dragging && GameCanvas.isPointerDown) {
            // Moving the pointer up scrolls down: a pointer 30 pixels above the drag start adds 30
            // to the starting offset.
            cmy = dragStartCmy - (GameCanvas.py - dragStartY);
        }
        // Clamping runs every frame, so the offset also corrects itself when the row count
        // shrinks, for example after leaving a submenu.
        if (cmy < 0) cmy = 0;
        if (cmy > maxCmy) cmy = maxCmy;
        if (GameCanvas.isPointerJustRelease) {
            // The click flag is read before the release is cleared; a release that ends a drag is
            // not a click and only stops the drag.
            final boolean click = GameCanvas.isPointerClick;
            dragging = false;
            final int px = GameCanvas.px, py = GameCanvas.py;
            GameCanvas.isPointerJustRelease = false;
            if (!click) return true;
            // anything right of the panel closes it
            if (px > W) {
                close();
                return true;
            }
            // Hit area of the close image painted beside the panel, from 4 pixels above to 29
            // below petToggleY.
            if (GameScr.petToggleY >= 0 && px >= W && px <= W + 30
                    && py >= GameScr.petToggleY - 4 && py <= GameScr.petToggleY + 29) {
                // the close button drawn next to the open panel
                close();
                return true;
            }
            // Top-right 26-pixel square around the close X drawn by paintHead.
            if (px >= W - 26 && py <= 26) {
                close();
                return true;                        // title X
            }
            // tabs
            if (py >= HEAD_H && py < HEAD_H + TAB_H) {
                // The strip is split over the full width, so with W = 250 a tap at px 100 gives
                // 100*3/250 = 1, the status tab. Tapping the tab already shown only acts when a
                // status submenu is open, returning it to the main list.
                final int t = px * TABS.length / W;
                if (t >= 0 && t < TABS.length && (t != tab || sub != 0)) setTab(t);
                return true;
            }
            // rows
            if (py >= listY() && py < listY() + listH()) {
                // Scroll is included: py 150 with cmy 50 gives (150 - 114 + 50) / 28 = 3.
                final int row = (py - listY() + cmy) / ROW_H;
                if (row >= 0 && row < tabRowsN()) {
                    selected = row;
                    instance.onRow(row);
                }
            }
        }
        return true;
    }

    /**
     * Turns a tapped row into a local state change or a popup of Commands. Each command carries
     * the row as an Integer payload, which perform unboxes as a pet slot or bag index.
     */
    private void onRow(final int row) {
        final Char me = Char.getMyChar();
        final MyVector cmds = new MyVector();
        if (tab == 0) {
            // equipment slot rows 0..5 (skill rows have no commands)
            if (row < 6 && me.arrItemPet != null && me.arrItemPet[row] != null) {
                cmds.addElement(new Command("Tháo ra", this, 1, Integer.valueOf(row)));
            }
        } else if (tab == 1) {
            // status list: the rows are pet actions
            final int[] acts = statusActions();
            // Guards against rows beyond the current action array.
            if (row >= acts.length) return;
            final int act = acts[row];
            if (act == GO_BACK) {
                sub = 0;
            } else if (act == GO_TRAIN) {
                sub = 1;
            } else if (act == GO_VIP) {
                sub = 2;
            } else if (act == GO_LIMIT) {
                sub = 3;
            } else if (act == TO_BAG) {
                setTab(2);              // pick an item from the bag to equip on the pet
                return;
            } else if (act == TO_EQUIP) {
                setTab(0);              // the đệ tử tab lists the worn items
                return;
            } else {
                // Any other code is sent to the server as is.
                Service.gI().petAction(act);
                // these actions close the panel; the rest keep it open
                if (act == 4 || act == 5 || act == 34 || act >= 40) {
                    close();
                } else {
                    if (sub == 0) return;   // already in main list, stay open
                    sub = 0;                // leaf action (VIP/LIMIT confirm) → back to main list
                }
            }
            // After a local move or a closing action, the selection and scroll reset so the next
            // list starts at its top row.
            selected = -1;
            cmy = 0;
            return;
        } else {
            // Bag rows index arrItemBag directly; update has already checked the row against
            // tabRowsN.
            final Item it = me.arrItemBag[row];
            if (it == null || it.template == null) return;
            if (isPetType(it.template.type)) {
                // Pet-usable types get the give-to-pet command, listed before the plain use
                // command that every real bag item gets.
                cmds.addElement(new Command("Sử dụng cho đệ tử", this, 2, Integer.valueOf(row)));
            }
            cmds.addElement(new Command("Sử dụng", this, 3, Integer.valueOf(row)));
        }
        // An empty command list opens no menu, so a tap on an empty slot only moves the highlight.
        if (cmds.size() > 0) GameCanvas.menu.show(cmds);
    }

    @Override
    public final void perform(final int id, final Object obj) {
        final int idx = ((Integer) obj).intValue();
        if (id == 1) {
            Service.gI().itemPetToBag(idx);
        } else if (id == 2) {
            Service.gI().itemBagToPet(idx);
        } else if (id == 3) {
            Service.gI().useItem(idx);
        }
    }

    /**
     * Linear search of an item type in PET_TYPES.
     */
    private static boolean isPetType(final int t) {
        for (final int p : PET_TYPES) if (p == t) return true;
        return false;
    }

    /**
     * Groups the digits with dots from the right: 1234567 becomes 1.234.567 and -1500 becomes
     * -1.500.
     */
    private static String fmt(final long v) {
        final String s = String.valueOf(Math.abs(v));
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before a digit when the count of digits from it to the end is a multiple
            // of three, never before the first digit.
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + sb;
    }

    // ----- painting
    public static void paint(final mGraphics g) {
        // Draws the frame, header, tabs and the clipped list of the current tab, then the outer
        // close image and the scroll arrows. It does nothing while hidden or when there is no
        // player Char.
        if (!visible) return;
        final Char me = Char.getMyChar();
        if (me == null) return;
        final int W = w();
        final int H = GameCanvas.h;
        // reset the translation
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        g.setClip(0, 0, GameCanvas.w, H);                      // clear the clip BEFORE the frame
        UiGame.window(g, -12, -12, W + 12, H + 24, false); // oversized so the top/left border is off-screen
        paintHead(g, me, W);
        paintTabs(g, W);
        UiGame.well(g, 3, listY() - 2, W - 6, listH() + 2);
        // The clip is the list well, so rows that are partly scrolled are cut at its edges.
        g.setClip(3, listY(), W - 6, listH());
        if (tab == 0) paintPetList(g, me, W);
        else if (tab == 1) paintStatus(g, me, W);
        else paintBag(g, me, W);
        g.setClip(0, 0, GameCanvas.w, H);                      // unclip
        // close button next to the panel, at the toggle button's height
        if (GameScr.imgBtnDeTuClose != null && GameScr.petToggleY >= 0)
            g.drawImage(GameScr.imgBtnDeTuClose, W, GameScr.petToggleY, 0);

        // scroll arrows
        final int maxCmy = Math.max(0, tabRowsN() * ROW_H - listH());
        g.setColor(0xF2D48A);
        // The up arrow shows only when scrolled down; each of the 5 strips is 2 pixels wider than
        // the last, forming a triangle that points up.
        if (cmy > 0) {
            for (int k = 0; k < 5; k++) g.fillRect(W - 12 - k, listY() + 3 + k, 1 + k * 2, 1);
        }
        // The down arrow is the mirror image at the list bottom and shows only while more rows lie
        // below.
        if (cmy < maxCmy) {
            for (int k = 0; k < 5; k++)
                g.fillRect(W - 12 - k, listY() + listH() - 4 - k, 1 + k * 2, 1);
        }
    }

    /**
     * Draws the pet face in a ring with the level and name below it, then the stats column, or a
     * loading line until petInfoOk is set.
     */
    private static void paintHead(final mGraphics g, final Char me, final int W) {
        // avatar circle with the pet's head + level ring
        UiGame.draw(g, "face_bg", 15, 13, 40, 40);
        // petHead is checked against the bounds of GameScr.parts; an out-of-range value leaves
        // head null.
        final Part head = (GameScr.parts != null && me.petHead >= 0 && me.petHead < GameScr.parts.length)
                ? GameScr.parts[me.petHead] : null;
        // When UiGame.face returns false, it falls back to drawing the first part image centered,
        // if that image exists.
        if (!UiGame.face(g, head, 35, 33, 19f, 2) && head != null && head.pi != null && head.pi[0] != null)
            SmallImage.drawSmallImage(g, head.pi[0].id, 35, 33, 0, StaticObj.VCENTER_HCENTER);
        UiGame.draw(g, "ring", 8, 6, 54, 54);
        UiGame.draw(g, "lv", 20, 55, 30, 13);
        final int barBlue = 0x1E2438;
        Ui26.text(g, me.petInfoOk ? ("Lv." + me.petLevel) : "...", 35, 61, barBlue, 7f, 2, false);
        Ui26.text(g, me.petInfoOk ? me.petName : "Đệ tử", 35, 77, 0xF2D48A, 8.5f, 2, true);
        // stats block
        final int x0 = 70, y0 = 12;
        final int cream = UiGame.CREAM;
        if (!me.petInfoOk) {
            Ui26.text(g, "Đang tải...", x0, y0 + 4, cream, 8f, 0, true);
        } else {
            Ui26.text(g, "HP  " + fmt(me.petHp) + " / " + fmt(me.petMaxHp), x0, y0, cream, 8f, 0, true);
            Ui26.text(g, "KI  " + fmt(me.petMp) + " / " + fmt(me.petMaxMp),   x0, y0 + 12, cream, 8f, 0, true);
            Ui26.text(g, "Sức đánh  " + fmt(me.petDam), x0, y0 + 24, cream, 8f, 0, true);
            Ui26.text(g, "Giáp  " + fmt(me.petDef) + "    Chí mạng  " + me.petCrit + "%", x0, y0 + 36, cream, 8f, 0, true);
            Ui26.text(g, "Sức mạnh  " + fmt(me.petPower), x0, y0 + 49, 0xF2D48A, 8f, 0, true);
            Ui26.text(g, me.petStatus, x0, y0 + 62, 0x8EE3F0, 7.5f, 0, true);
        }
        // close X (top-right): the close button image when loaded,
        // a plain "X" otherwise
        if (Paint.imgCloseBtn == null) Paint.checkLoadImages();
        if (Paint.imgCloseBtn != null) g.drawImage(Paint.imgCloseBtn, W - 23, 5, 18, 18);
        else Ui26.text(g, "X", W - 14, 13, 0xF6ECD0, 9f, 2, true);
    }

    private static void paintTabs(final mGraphics g, final int W) {
        // The width minus 6 is split three ways with a 3-pixel gap: W = 250 gives 81-pixel steps
        // and tabs 78 wide. Hit testing in update divides the full W, so the tab borders differ by
        // a few pixels.
        final int tw = (W - 6) / TABS.length;
        for (int i = 0; i < TABS.length; i++)
            UiGame.tab(g, TABS[i], 4 + i * tw, HEAD_H, tw - 3, TAB_H - 2, i == tab);
    }

    /**
     * Paints a row background: the text area right of the icon slot with a bottom rule, plus the
     * slot itself. The selected row gets a warm fill and a framed slot, and hl picks the lighter
     * unselected shade used by skill rows.
     */
    private static void row(final mGraphics g, final int i, final int W, final boolean hl) {
        final int y = listY() + i * ROW_H - cmy;
        final boolean sel = (i == selected);
        g.setColor(sel ? 0xFFE7A8 : (hl ? 0xF8F2E2 : 0xF3EBD6));
        g.fillRect(ICON_W + 6, y + 1, W - ICON_W - 12, ROW_H - 2);
        g.setColor(0xD8B46A);
        g.fillRect(ICON_W + 6, y + ROW_H - 2, W - ICON_W - 12, 1);
        UiGame.slot(g, 5, y + 1, ICON_W - 2, ROW_H - 2);
        if (sel) {
            g.setColor(0xF2D48A);
            g.drawRect(5, y + 1, ICON_W - 3, ROW_H - 3);
        }
    }

    /**
     * True when any part of row i lies within the list window; painting skips rows that are fully
     * out of view, and the clip trims partial ones.
     */
    private static boolean visibleRow(final int i) {
        final int y = listY() + i * ROW_H - cmy;
        return y + ROW_H >= listY() && y <= listY() + listH();
    }

    /**
     * Joins the text of at most the first two options with commas, skipping null options and
     * options without a template; an item with no options yields an empty line.
     */
    private static String optionLine(final Item it) {
        if (it.options == null || it.options.size() == 0) return "";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < it.options.size() && i < 2; i++) {
            final ItemOption o = (ItemOption) it.options.elementAt(i);
            if (o == null || o.optionTemplate == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(o.getOptionString());
        }
        return sb.toString();
    }

    /**
     * Shows the icon, the name with +upgrade when above zero, the option line, and a quantity
     * badge when more than one; a null item or template shows emptyLabel instead.
     */
    private static void paintItemRow(final mGraphics g, final int i, final Item it,
                                     final String emptyLabel, final int W) {
        row(g, i, W, false);
        final int y = listY() + i * ROW_H - cmy;
        final int tx = ICON_W + 10;
        if (it != null && it.template != null) {
            SmallImage.drawSmallImage(g, it.template.iconID, ICON_W / 2 + 4, y + ROW_H / 2,
                    0, StaticObj.VCENTER_HCENTER);
            mFont.tahoma_7b_black.drawString(g, it.template.name
                    + (it.upgrade > 0 ? " [+" + it.upgrade + "]" : ""), tx, y + 2, 0);
            mFont.tahoma_7_blue.drawString(g, optionLine(it), tx, y + 14, 0);
            if (it.quantity > 1)
                mFont.tahoma_7_yellow.drawString(g, String.valueOf(it.quantity),
                        ICON_W + 3, y + ROW_H - 12, 1);
        } else {
            mFont.tahoma_7_black.drawString(g, emptyLabel, tx, y + 8, 0);
        }
    }

    /**
     * The six slot rows come first, so skill k is row 6 + k, matching tabRowsN and onRow.
     */
    private static void paintPetList(final mGraphics g, final Char me, final int W) {
        // 6 equipment slots
        for (int i = 0; i < 6; i++) {
            if (!visibleRow(i)) continue;
            // When arrItemPet is present, it is read at indexes 0 to 5.
            final Item it = me.arrItemPet == null ? null : me.arrItemPet[i];
            paintItemRow(g, i, it, SLOT_NAMES[i] + " (trống)", W);
        }
        // skill rows: "name - detail" split into a title line and a detail line
        for (int k = 0; k < me.petSkillText.length; k++) {
            final int i = 6 + k;
            if (!visibleRow(i)) continue;
            row(g, i, W, true);
            final int y = listY() + i * ROW_H - cmy;
            final int tx = ICON_W + 10;
            // A negative icon marks a skill with no icon: the row is labeled by its 1-based number
            // and the full text goes on the detail line.
            if (me.petSkillIcon[k] >= 0) {
                SmallImage.drawSmallImage(g, me.petSkillIcon[k], ICON_W / 2 + 4, y + ROW_H / 2,
                        0, StaticObj.VCENTER_HCENTER);
                final String t = me.petSkillText[k];
                // Text of the form "A - B" gives title A and detail B; with no separator, or one
                // at index 0, the whole text becomes the title and the detail is empty.
                final int sp = t.lastIndexOf(" - ");
                mFont.tahoma_7b_blue.drawString(g,
                        sp > 0 ? t.substring(0, sp) : t, tx, y + 2, 0);
                mFont.tahoma_7_green.drawString(g,
                        sp > 0 ? t.substring(sp + 3) : "", tx, y + 14, 0);
            } else {
                mFont.tahoma_7_black.drawString(g, "Kỹ năng " + (k + 1), tx, y + 2, 0);
                mFont.tahoma_7_green.drawString(g, me.petSkillText[k], tx, y + 14, 0);
            }
        }
    }

    /**
     * Status rows are plain centered labels with no icon slot.
     */
    private static void paintStatus(final mGraphics g, final Char me, final int W) {
        final String[] labels = statusLabels();
        final int[] acts = statusActions();
        for (int i = 0; i < labels.length; i++) {
            if (!visibleRow(i)) continue;
            final int y = listY() + i * ROW_H - cmy;
            // highlight the current mode (actions 10-14 map to petStatusId 0-4)
            final boolean cur = (sub == 0 && acts[i] >= 10 && acts[i] <= 14 && acts[i] - 10 == me.petStatusId);
            // The current mode and the selected row share the warm fill; back rows use the lighter
            // shade.
            g.setColor(cur || i == selected ? 0xFFE7A8 : (acts[i] == GO_BACK ? 0xF8F2E2 : 0xF3EBD6));
            g.fillRect(4, y, W - 8, ROW_H - 1);
            String label = labels[i];
            if (sub == 0 && acts[i] == 21)        // auto-feed row shows its current state
                label += me.petAutoFeed ? ": Đang bật" : ": Đang tắt";
            mFont.tahoma_7b_black.drawString(g, label, W / 2, y + 8, 2);
        }
    }

    private static void paintBag(final mGraphics g, final Char me, final int W) {
        // A null bag paints nothing, matching its row count of 0.
        if (me.arrItemBag == null) return;
        for (int i = 0; i < me.arrItemBag.length; i++) {
            if (!visibleRow(i)) continue;
            paintItemRow(g, i, me.arrItemBag[i], "", W);
        }
    }
}
