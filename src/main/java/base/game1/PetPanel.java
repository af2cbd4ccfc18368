/*
 * Runs a left-side companion panel with three tabs: equipment slots plus skills, a status command
 * list, and the bag. All of its state is static and shared by input and drawing: visibility, tab,
 * submenu (sub), selected row, scroll offset cmy and drag data. update() runs each frame. While
 * hidden it only watches the toggle button. While shown it scrolls the list by dragging and routes
 * a tap to close, a tab switch or onRow. onRow either sends a code through Service or opens a
 * command menu, whose choice comes back through perform on the single instance. paint uses the
 * same geometry (listY, ROW_H, cmy) as update, so tapped rows match drawn rows.
 */
package base.game1;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

public final class PetPanel implements IActionListener {
   /**
    * Checked first by update and paint; while false, update only looks for a tap on the toggle
    * button and paint draws nothing.
    */
   public static boolean visible;
   /**
    * The one object exists so onRow can pass it as the IActionListener of menu commands; perform
    * later receives the chosen command on it.
    */
   private static final PetPanel instance = new PetPanel();
   private static final String[] TABS = new String[]{"Đệ tử", "Trạng thái", "Hành trang"};
   private static final String[] SLOT_NAMES = new String[]{"Áo", "Quần", "Găng tay", "Giày", "Ngọc bội", "Mặt nạ"};
   /**
    * Codes from -1 to -3 and -9 switch the status submenu, and -10 and -11 switch tabs; onRow
    * handles these itself and never sends them to the server.
    */
   private static final int GO_BACK = -9;
   private static final int GO_TRAIN = -1;
   private static final int GO_VIP = -2;
   private static final int GO_LIMIT = -3;
   private static final int TO_BAG = -10;
   private static final int TO_EQUIP = -11;
   /**
    * Parallel to MAIN_ACT: row i shows MAIN[i] and triggers MAIN_ACT[i], so both need the same
    * length (16 each). Codes 10 to 14 also mark the current mode in paintStatus.
    */
   private static final String[] MAIN = new String[]{"Đi theo", "Bảo vệ", "Tấn công", "Về nhà", "Hợp thể", "Cho đệ ăn (Bình HP)", "Tự cho ăn", "Thông tin đệ tử", "Trang bị cho đệ tử", "Tháo trang bị đệ tử", "Khu luyện đệ tử", "Nạp VIP đệ tử", "Mở giới hạn sức mạnh", "Đệ tử đặc biệt", "Đổi tên đệ tử", "Về Làng Tone"};
   private static final int[] MAIN_ACT = new int[]{10, 11, 12, 13, 14, 20, 21, 2, -10, -11, -1, -2, -3, 34, 4, 5};
   /**
    * Row 0 returns to the main list; codes 40 and above close the panel after being sent.
    */
   private static final String[] TRAIN = new String[]{"< Quay lại", "Làng Aru - đệ dưới 1 tỷ (quái 1-26)", "[VIP x3] Cánh đồng tuyết - đệ dưới 5 tỷ", "[VIP x3] Vùng đất băng giá - đệ từ 5 tỷ", "[VIP x3] Hành tinh ngục tù - đệ từ 15 tỷ"};
   private static final int[] TRAIN_ACT = new int[]{-9, 40, 45, 46, 47};
   private static final String[] VIP = new String[]{"< Quay lại", "Đồng ý nạp VIP 30 ngày (50.000 Coin)"};
   private static final int[] VIP_ACT = new int[]{-9, 32};
   private static final String[] LIMIT = new String[]{"< Quay lại", "Đồng ý mở giới hạn (100 lượng, từ mức 6: 199)"};
   private static final int[] LIMIT_ACT = new int[]{-9, 33};
   /**
    * 0 is the main list, 1 TRAIN, 2 VIP and 3 LIMIT; statusLabels and statusActions pick their
    * arrays from it, and setTab resets it to 0.
    */
   private static int sub;
   /**
    * Bag items whose template type is in this list also get a use-for-pet command.
    */
   private static final int[] PET_TYPES = new int[]{2, 6, 4, 8, 7, 11};
   /**
    * The tab strip starts at HEAD_H and is TAB_H tall; listY (114) is 4 pixels below its bottom.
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
   private static int tab;
   private static int selected = -1;
   /**
    * Scroll offset in pixels, clamped by update to 0..maxCmy; every row's y is listY + i*ROW_H -
    * cmy.
    */
   private static int cmy;
   private static int dragStartY;
   private static int dragStartCmy;
   private static boolean dragging;

   private static int panelWidth() {
      return Math.min(GameCanvas.w, 250);
   }

   private static int listY() {
      return 114;
   }

   private static int listH() {
      // The list runs to 4 pixels above the screen bottom; on a screen shorter than 118 pixels
      // this is negative, and maxCmy then falls back on its max(0, ...).
      return GameCanvas.h - listY() - 4;
   }

   public static void open() {
      visible = true;
      setTab(0);
      // Sends code 0, which no status row uses, each time the panel opens.
      Service.gI().petAction(0);
   }

   public static void close() {
      visible = false;
      dragging = false;
   }

   /**
    * Tab 0 counts six slots plus one row per skill text and needs petSkillText to be non-null; tab
    * 1 counts the current submenu; tab 2 counts bag slots, or 0 with no bag.
    */
   private static int rowCount() {
      Char me = Char.getMyChar();
      if (tab == 0) {
         return 6 + me.petSkillText.length;
      } else if (tab == 1) {
         return statusLabels().length;
      } else {
         return me.arrItemBag == null ? 0 : me.arrItemBag.length;
      }
   }

   private static String[] statusLabels() {
      return sub == 1 ? TRAIN : (sub == 2 ? VIP : (sub == 3 ? LIMIT : MAIN));
   }

   private static int[] statusActions() {
      return sub == 1 ? TRAIN_ACT : (sub == 2 ? VIP_ACT : (sub == 3 ? LIMIT_ACT : MAIN_ACT));
   }

   /**
    * Resets submenu, selection and scroll, so an offset from a longer list does not carry over to
    * a shorter one.
    */
   private static void setTab(int t) {
      tab = t;
      sub = 0;
      selected = -1;
      cmy = 0;
   }

   /**
    * Returns false whenever the panel was hidden at the start of the call, even if this call opens
    * it; while visible it returns true every frame.
    */
   public static boolean update() {
      if (!visible) {
         Char me = Char.getMyChar();
         if (me == null) {
            return false;
         } else {
            // The toggle hit box is x 0..30 and 33 pixels tall from petToggleY-4. It is only live
            // when the character has a pet and no dialog or menu is showing. Clearing the pointer
            // flags stops the same release being handled again elsewhere.
            if (me.hasDeTu && GameScr.petToggleY >= 0 && GameCanvas.isPointerJustRelease && GameCanvas.currentDialog == null && !GameCanvas.menu.showMenu && GameCanvas.isPointerIn(0, GameScr.petToggleY - 4, 30, 33)) {
               GameCanvas.isPointerJustRelease = false;
               GameCanvas.isPointerClick = false;
               open();
            }

            return false;
         }
      } else if (GameCanvas.currentDialog == null && !GameCanvas.menu.showMenu) {
         int w = panelWidth();
         // Example: the 16 main rows take 448 pixels, so with listH 300 the list can scroll 148
         // pixels.
         int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
         // A drag only starts when the press lands inside the list area.
         if (GameCanvas.isPointerDown && !dragging && GameCanvas.isPointerIn(0, listY(), w, listH())) {
            dragging = true;
            dragStartY = GameCanvas.py;
            dragStartCmy = cmy;
         }

         if (dragging && GameCanvas.isPointerDown) {
            // Content follows the finger: moving up 40 pixels raises cmy by 40.
            cmy = dragStartCmy - (GameCanvas.py - dragStartY);
         }

         if (cmy < 0) {
            cmy = 0;
         }

         if (cmy > maxCmy) {
            cmy = maxCmy;
         }

         // Any release ends the drag; a release that was not a click is consumed without acting.
         if (GameCanvas.isPointerJustRelease) {
            boolean click = GameCanvas.isPointerClick;
            dragging = false;
            int rx = GameCanvas.px;
            int ry = GameCanvas.py;
            GameCanvas.isPointerJustRelease = false;
            if (!click) {
               return true;
            }

            // A tap to the right of the panel closes it.
            if (rx > w) {
               close();
               return true;
            }

            if (GameScr.petToggleY >= 0 && rx >= w && rx <= w + 30 && ry >= GameScr.petToggleY - 4 && ry <= GameScr.petToggleY + 29) {
               close();
               return true;
            }

            // The top-right 26-pixel corner is the close button drawn by paintHead.
            if (rx >= w - 26 && ry <= 26) {
               close();
               return true;
            }

            if (ry >= HEAD_H && ry < HEAD_H + TAB_H) {
               // With w=240 and rx=100, 100*3/240=1 picks the status tab. Tapping the current tab
               // while in a submenu brings back the main list.
               int ti = rx * TABS.length / w;
               if (ti >= 0 && ti < TABS.length && (ti != tab || sub != 0)) {
                  setTab(ti);
               }

               return true;
            }

            if (ry >= listY() && ry < listY() + listH()) {
               // With ry=150 and cmy=20: (150-114+20)/28 = 2, the third row.
               int row = (ry - listY() + cmy) / ROW_H;
               if (row >= 0 && row < rowCount()) {
                  selected = row;
                  instance.onRow(row);
               }
            }
         }

         return true;
      } else {
         // A dialog or menu is open, so the drag is cancelled and the next press starts fresh.
         dragging = false;
         return true;
      }
   }

   /**
    * On tab 0, a filled equipment slot offers an unequip command and skill rows do nothing. Tab 1
    * runs the row's code. On tab 2, a filled bag slot offers use commands.
    */
   private void onRow(int row) {
      Char me = Char.getMyChar();
      MyVector cmds = new MyVector();
      if (tab == 0) {
         // Rows 6 and up are skill rows and get no command.
         if (row < 6 && me.arrItemPet != null && me.arrItemPet[row] != null) {
            cmds.addElement(new Command("Tháo ra", this, 1, new Integer(row)));
         }
      } else {
         if (tab == 1) {
            int[] acts = statusActions();
            if (row >= acts.length) {
               return;
            }

            // negative actions navigate inside the panel, the rest go to the server
            int a = acts[row];
            if (a == GO_BACK) {
               sub = 0;
            } else if (a == GO_TRAIN) {
               sub = 1;
            } else if (a == GO_VIP) {
               sub = 2;
            } else if (a == GO_LIMIT) {
               sub = 3;
            } else {
               if (a == TO_BAG) {
                  setTab(2);
                  return;
               }

               if (a == TO_EQUIP) {
                  setTab(0);
                  return;
               }

               // Codes 4, 5, 34 and any code of 40 or more close the panel after sending. Other
               // codes keep it open: from the main list the selection and scroll stay, and from a
               // submenu the view returns to the main list. Example: confirming VIP (32) in sub 2
               // goes back to main.
               Service.gI().petAction(a);
               if (a != 4 && a != 5 && a != 34 && a < 40) {
                  if (sub == 0) {
                     return;
                  }

                  sub = 0;
               } else {
                  close();
               }
            }

            // Reached after submenu navigation or leaving a submenu; clears the highlight and
            // scrolls back to the top.
            selected = -1;
            cmy = 0;
            return;
         }

         Item it;
         // An empty bag slot, or an item without a template, opens no menu.
         if ((it = me.arrItemBag[row]) == null || it.template == null) {
            return;
         }

         if (isPetType(it.template.type)) {
            cmds.addElement(new Command("Sử dụng cho đệ tử", this, 2, new Integer(row)));
         }

         // Offered for every non-empty item, after the use-for-pet command when that applies.
         cmds.addElement(new Command("Sử dụng", this, 3, new Integer(row)));
      }

      if (cmds.size() <= 0) {
         return;
      }

      GameCanvas.menu.show(cmds);
   }

   @Override
   public final void perform(int idAction, Object p) {
      int idx = (Integer)p;
      if (idAction == 1) {
         Service.gI().itemPetToBag(idx);
      } else if (idAction == 2) {
         Service.gI().itemBagToPet(idx);
      } else if (idAction == 3) {
         Service.gI().useItem(idx);
      }

   }

   private static boolean isPetType(int t) {
      for(int p : PET_TYPES) {
         if (p == t) {
            return true;
         }
      }

      return false;
   }

   /**
    * Groups digits with dots from the right: for 1234567 (length 7), dots go before i=1 and i=4,
    * giving "1.234.567"; -1500 gives "-1.500".
    */
   private static String fmt(long n) {
      String d = String.valueOf(Math.abs(n));
      StringBuilder sb = new StringBuilder();

      for(int i = 0; i < d.length(); ++i) {
         if (i > 0 && (d.length() - i) % 3 == 0) {
            sb.append('.');
         }

         sb.append(d.charAt(i));
      }

      return (n < 0L ? "-" : "") + sb;
   }

   public static void paint(mGraphics g) {
      if (visible) {
         Char me = Char.getMyChar();
         if (me == null) {
            return;
         } else {
            int w = panelWidth();
            int h = GameCanvas.h;
            // Resets translation so the panel draws in screen coordinates whatever the current
            // offset is.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameCanvas.w, h);
            // Drawn from -12 so its left and top edges fall off screen and its right edge lands at
            // w.
            UiGame.window(g, -12, -12, w + 12, h + 24, false);
            paintHead(g, me, w);
            paintTabs(g, w);
            UiGame.well(g, 3, listY() - 2, w - 6, listH() + 2);
            // Clips to the list well so rows partly scrolled out are cut off.
            g.setClip(3, listY(), w - 6, listH());
            if (tab == 0) {
               paintPetList(g, me, w);
            } else if (tab == 1) {
               paintStatus(g, me, w);
            } else {
               paintBag(g, me, w);
            }

            // Restores the full clip before drawing the toggle button and arrows outside the list.
            g.setClip(0, 0, GameCanvas.w, h);
            if (GameScr.imgBtnDeTuClose != null && GameScr.petToggleY >= 0) {
               g.drawImage(GameScr.imgBtnDeTuClose, w, GameScr.petToggleY, 0);
            }

            // Computed the same way as in update, so the arrows agree with the scroll limit.
            int maxCmy = Math.max(0, rowCount() * ROW_H - listH());
            g.setColor(15914122);

            int i;
            // Each loop draws a 5-line triangle: the top one shows while scrolled down, the bottom
            // one while more rows lie below.
            for(i = 0; i < 5 && cmy > 0; ++i) {
               g.fillRect(w - 12 - i, listY() + 3 + i, 1 + i * 2, 1);
            }

            for(i = 0; i < 5 && cmy < maxCmy; ++i) {
               g.fillRect(w - 12 - i, listY() + listH() - 4 - i, 1 + i * 2, 1);
            }

         }
      }
   }

   private static void paintHead(mGraphics g, Char me, int w) {
      UiGame.draw(g, "face_bg", 15, 13, 40, 40);
      // A head index out of range gives null. If UiGame.face draws nothing, the part's first small
      // image is used instead.
      Part p = GameScr.parts != null && me.petHead >= 0 && me.petHead < GameScr.parts.length ? GameScr.parts[me.petHead] : null;
      boolean drew = UiGame.face(g, p, 35, 33, 19.0F, 2);
      if (!drew && p != null && p.pi != null && p.pi[0] != null) {
         SmallImage.drawSmallImage(g, p.pi[0].id, 35, 33, 0, StaticObj.VCENTER_HCENTER);
      }

      UiGame.draw(g, "ring", 8, 6, 54, 54);
      UiGame.draw(g, "lv", 20, 55, 30, 13);
      // Until petInfoOk, placeholders stand in for the level, name and stats.
      Ui26.text(g, me.petInfoOk ? "Lv." + me.petLevel : "...", 35, 61, 1975352, 7.0F, 2, false);
      Ui26.text(g, me.petInfoOk ? me.petName : "Đệ tử", 35, 77, 15914122, 8.5F, 2, true);
      int tx = 70;
      if (!me.petInfoOk) {
         Ui26.text(g, "Đang tải...", tx, 16, 16182480, 8.0F, 0, true);
      } else {
         Ui26.text(g, "HP  " + fmt(me.petHp) + " / " + fmt(me.petMaxHp), tx, 12, 16182480, 8.0F, 0, true);
         Ui26.text(g, "KI  " + fmt(me.petMp) + " / " + fmt(me.petMaxMp), tx, 24, 16182480, 8.0F, 0, true);
         Ui26.text(g, "Sức đánh  " + fmt(me.petDam), tx, 36, 16182480, 8.0F, 0, true);
         Ui26.text(g, "Giáp  " + fmt(me.petDef) + "    Chí mạng  " + me.petCrit + "%", tx, 48, 16182480, 8.0F, 0, true);
         Ui26.text(g, "Sức mạnh  " + fmt(me.petPower), tx, 61, 15914122, 8.0F, 0, true);
         Ui26.text(g, me.petStatus, tx, 74, 9364464, 7.5F, 0, true);
      }
      if (Paint.imgCloseBtn == null) {
         Paint.checkLoadImages();
      }

      if (Paint.imgCloseBtn != null) {
         g.drawImage(Paint.imgCloseBtn, w - 23, 5, 18, 18);
      } else {
         Ui26.text(g, "X", w - 14, 13, 16182480, 9.0F, 2, true);
      }

   }

   private static void paintTabs(mGraphics g, int w) {
      // Splits w-6 evenly among the tabs, each drawn 3 pixels narrower than its share.
      int tw = (w - 6) / TABS.length;

      for(int i = 0; i < TABS.length; ++i) {
         UiGame.tab(g, TABS[i], 4 + i * tw, HEAD_H, tw - 3, 22, i == tab);
      }

   }

   /**
    * Draws a row's background, bottom rule and icon slot; a selected row also gets an outline
    * around the slot.
    */
   private static void row(mGraphics g, int i, int w, boolean skill) {
      int y = listY() + i * ROW_H - cmy;
      boolean sel = i == selected;
      g.setColor(sel ? C_ROW_SEL : (skill ? C_ROW_SKILL : C_ROW));
      g.fillRect(36, y + 1, w - ICON_W - 12, 26);
      g.setColor(C_FRAME);
      g.fillRect(36, y + ROW_H - 2, w - ICON_W - 12, 1);
      UiGame.slot(g, 5, y + 1, 28, 26);
      if (sel) {
         g.setColor(15914122);
         g.drawRect(5, y + 1, 27, 25);
      }

   }

   /**
    * True when any part of row i overlaps the list; only used to skip drawing, while the clip
    * trims the pixels.
    */
   private static boolean visibleRow(int i) {
      int y = listY() + i * ROW_H - cmy;
      return y + ROW_H >= listY() && y <= listY() + listH();
   }

   /**
    * Joins at most the first two options with ", ", skipping null options and those without a
    * template; gives "" when there are none.
    */
   private static String optionLine(Item it) {
      if (it.options != null && it.options.size() != 0) {
         StringBuilder sb = new StringBuilder();

         for(int j = 0; j < it.options.size() && j < 2; ++j) {
            ItemOption o = (ItemOption)it.options.elementAt(j);
            if (o != null && o.optionTemplate != null) {
               if (sb.length() > 0) {
                  sb.append(", ");
               }

               sb.append(o.getOptionString());
            }
         }

         return sb.toString();
      } else {
         return "";
      }
   }

   private static void paintItemRow(mGraphics g, int i, Item it, String empty, int w) {
      row(g, i, w, false);
      int y = listY() + i * ROW_H - cmy;
      int tx = 40;
      if (it != null && it.template != null) {
         SmallImage.drawSmallImage(g, it.template.iconID, 19, y + 14, 0, StaticObj.VCENTER_HCENTER);
         mFont.tahoma_7b_black.drawString(g, it.template.name + (it.upgrade > 0 ? " [+" + it.upgrade + "]" : ""), tx, y + 2, 0);
         mFont.tahoma_7_blue.drawString(g, optionLine(it), tx, y + 14, 0);
         // The count is drawn only for stacks above 1.
         if (it.quantity > 1) {
            mFont.tahoma_7_yellow.drawString(g, String.valueOf(it.quantity), 33, y + ROW_H - 12, 1);
         }
      } else {
         mFont.tahoma_7_black.drawString(g, empty, tx, y + 8, 0);
      }

   }

   private static void paintPetList(mGraphics g, Char me, int w) {
      int i;
      int rowIndex;
      for(i = 0; i < 6; ++i) {
         if (visibleRow(i)) {
            Item it = me.arrItemPet == null ? null : me.arrItemPet[i];
            paintItemRow(g, i, it, SLOT_NAMES[i] + " (trống)", w);
         }
      }

      // skill rows follow the six equipment slots
      String skill;
      // petSkillIcon is indexed in parallel with petSkillText. With an icon, the text is split at
      // its last " - ": "A - B - C" shows "A - B" as the title and "C" below. cut>0 leaves text
      // that starts with " - " unsplit.
      for(i = 0; i < me.petSkillText.length; ++i) {
         rowIndex = 6 + i;
         if (visibleRow(rowIndex)) {
            row(g, rowIndex, w, true);
            int ys = listY() + rowIndex * ROW_H - cmy;
            int sx = 40;
            if (me.petSkillIcon[i] >= 0) {
               SmallImage.drawSmallImage(g, me.petSkillIcon[i], 19, ys + 14, 0, StaticObj.VCENTER_HCENTER);
               skill = me.petSkillText[i];
               int cut = skill.lastIndexOf(" - ");
               mFont.tahoma_7b_blue.drawString(g, cut > 0 ? skill.substring(0, cut) : skill, sx, ys + 2, 0);
               mFont.tahoma_7_green.drawString(g, cut > 0 ? skill.substring(cut + 3) : "", sx, ys + 14, 0);
            } else {
               mFont.tahoma_7_black.drawString(g, "Kỹ năng " + (i + 1), sx, ys + 2, 0);
               mFont.tahoma_7_green.drawString(g, me.petSkillText[i], sx, ys + 14, 0);
            }
         }
      }

   }

   private static void paintStatus(mGraphics g, Char me, int w) {
      String[] labels = statusLabels();
      int[] acts = statusActions();

      for(int i = 0; i < labels.length; ++i) {
         if (visibleRow(i)) {
            int y = listY() + i * ROW_H - cmy;
            // Highlights the mode row whose code minus 10 equals petStatusId (status 2 marks code
            // 12), only in the main list.
            boolean cur = sub == 0 && acts[i] >= 10 && acts[i] <= 14 && acts[i] - 10 == me.petStatusId;
            g.setColor(cur || i == selected ? C_ROW_SEL : (acts[i] == GO_BACK ? C_ROW_SKILL : C_ROW));
            g.fillRect(4, y, w - 8, 27);
            String text = labels[i];
            // The code 21 row shows whether auto-feed is on.
            if (sub == 0 && acts[i] == 21) {
               text = text + (me.petAutoFeed ? ": Đang bật" : ": Đang tắt");
            }

            mFont.tahoma_7b_black.drawString(g, text, w / 2, y + 8, 2);
         }
      }

   }

   private static void paintBag(mGraphics g, Char me, int w) {
      // Draws nothing when there is no bag.
      if (me.arrItemBag != null) {
         for(int i = 0; i < me.arrItemBag.length; ++i) {
            if (visibleRow(i)) {
               paintItemRow(g, i, me.arrItemBag[i], "", w);
            }
         }

      }
   }
}
