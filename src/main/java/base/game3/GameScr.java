/*
 * World screen singleton. Each update reads the player's Char and lets the mini-game or pet panel
 * take the frame; otherwise it handles taps and the farm pad. It then updates every character,
 * runs the action key, sends the position at most every sixth tick, and centres the camera,
 * clamped to the map. Paint draws the world shifted by the camera and then the HUD in screen
 * coordinates. The M key opens a menu whose auto-sell flow runs through perform.
 */
package base.game3;

import base.lib.IActionListener;
import base.lib.MyVector;
import base.lib.mFont;
import base.lib.mGraphics;

import javax.microedition.lcdui.Image;

/** Màn hình thế giới: bản đồ, nhân vật, vật phẩm, camera, bảng đệ tử, mini-game, chat. */
class GameScr extends mScreen implements IActionListener {
    static GameScr instance;
    /**
     * These lists are shared with GameCanvas.prepareRelogin, which empties them before a new
     * login.
     */
    static MyVector vItemMap = new MyVector(), vCharInMap = new MyVector(), vAnimPetAttack = new MyVector();
    /**
     * The Y position of the disciple toggle button: 60 when the player has one, -1 to hide it.
     */
    static int petToggleY = -1;
    static Image imgBtnDeTuClose;
    static Part[] parts = new Part[60];
    static int cmx, cmy;
    /**
     * The keypad index that the on-screen farm pad is currently holding down, or -1 for none.
     */
    private static int padKey = -1;

    static {
        // phần thân p dùng ảnh nhỏ 2000 + p (đầu 0..19, thân 20..39, chân 40..59)
        for (int p = 0; p < parts.length; p++) {
            PartImage pi = new PartImage();
            pi.id = (short) (2000 + p);
            parts[p] = new Part();
            parts[p].pi = new PartImage[]{pi};
        }
    }

    static GameScr gI() {
        if (instance == null) instance = new GameScr();
        return instance;
    }

    static int cellSize() {
        return 24;
    }

    /**
     * The pad sits 90 px above the bottom, for example at y=230 when h=320.
     */
    private static int padY() {
        return GameCanvas.h - 90;
    }

    @Override
    boolean keyPress(int code) {
        // While a panel is open, every key falls through. Only m or M is consumed.
        if (PetPanel.visible || MiniGame.visible()) return false;
        if (code == 'm' || code == 'M') openGameMenu();
        else return false;
        return true;
    }

    @Override
    void update() {
        Char me = Char.getMyChar();
        if (me == null) return;
        petToggleY = me.hasDeTu ? 60 : -1;
        // If the mini-game is visible it takes the update; otherwise the pet panel's update
        // result, or its visibility, blocks world input.
        boolean panel = MiniGame.visible();
        if (panel) MiniGame.update();
        else panel = PetPanel.update() || PetPanel.visible;
        if (!panel && Ui26.inputOk()) input(me);
        if (!panel) FarmMode.pollKeys();
        for (int i = 0; i < vCharInMap.size(); i++) {
            Char c = (Char) vCharInMap.elementAt(i);
            // NPCs are never updated here, and a character that FarmMode.update handles (returns
            // true for) skips its own update.
            if (c != null && !FarmMode.update(c) && !(c instanceof Npc)) c.update();
        }
        if (!FarmMode.update(me) && !panel) me.update();
        // The action key is consumed even while a panel is open, so it does not fire later when
        // the panel closes.
        if (GameCanvas.keyPressedz[5]) {
            GameCanvas.keyPressedz[5] = false;
            if (!panel) doAction(me);
        }
        // A move is sent only when the position differs from the last one sent, and only on every
        // sixth tick. Copying it into cxSend/cySend stops the same position from being resent.
        if ((me.cx != me.cxSend || me.cy != me.cySend) && GameCanvas.gameTick % 6 == 0) {
            Service.gI().charMove(me.cx, me.cy);
            me.cxSend = me.cx;
            me.cySend = me.cy;
        }
        // The camera keeps the player centred but stays inside the map. With pxw=1000, w=480 and
        // cx=900: 900-240=660, capped at 1000-480=520. A map narrower than the screen gives a
        // negative cap, which max raises to 0.
        cmx = Math.max(0, Math.min(TileMap.pxw - GameCanvas.w, me.cx - GameCanvas.w / 2));
        cmy = Math.max(0, Math.min(TileMap.pxh - GameCanvas.h, me.cy - GameCanvas.h / 2));
    }

    private void input(Char me) {
        if (FarmMode.isFarm()) {
            int held = -1;
            // Each pad entry is {x, y, keyIndex}. If the pointer lies inside more than one button,
            // the last one wins.
            for (int[] b : FarmMode.pad(padY()))
                if (GameCanvas.isPointerDown && GameCanvas.isPointerIn(b[0], b[1], 30, 30)) held = b[2];
            // When the finger leaves a pad button or moves to another, the key it was holding is
            // released.
            if (padKey != held && padKey >= 0) GameCanvas.keyHold[padKey] = false;
            if (held >= 0) GameCanvas.keyHold[held] = true;
            padKey = held;
            // A press that began inside the pad area (0, padY-18, 103x98) is swallowed, so it is
            // never treated as a world tap.
            if (held >= 0 || GameCanvas.isPressIn(0, padY() - 18, 103, 98)) return;
        }
        // Only a completed click, meaning a release without drift, selects anything in the world.
        if (!GameCanvas.isPointerJustRelease || !GameCanvas.isPointerClick) return;
        // The tap is converted from screen to world coordinates by adding the camera offset.
        int wx = GameCanvas.px + cmx, wy = GameCanvas.py + cmy;
        if (FarmMode.isFarm() && FarmMode.tapSelect(wx, wy)) {
            GameCanvas.isPointerJustRelease = false;
            return;
        }
        for (int i = 0; i < vCharInMap.size(); i++) {
            Object o = vCharInMap.elementAt(i);
            if (!(o instanceof Npc)) continue;
            Npc n = (Npc) o;
            // The NPC hit box reaches 16 px to either side, from 44 px above to 6 px below its cy.
            // For an NPC at (200,300), that is x 184..216 and y 256..306.
            if (Math.abs(wx - n.cx) > 16 || wy < n.cy - 44 || wy > n.cy + 6) continue;
            GameCanvas.isPointerJustRelease = false;
            // Tapping the NPC that already has focus acts as the action key; the first tap only
            // focuses it and drops any item focus.
            if (me.npcFocus == n) GameCanvas.keyPressedz[5] = true;
            me.itemFocus = null;
            me.npcFocus = n;
            Char.isManualFocus = true;
            return;
        }
    }

    /** Phím hành động: gần thì gửi yêu cầu, xa thì đi tới (tới nơi FarmMode bấm lại phím này). */
    static void doAction(Char me) {
        // Items within 40 px and NPCs within 50 px on both axes get a request; anything farther
        // sets a walk target 4 px below it.
        if (me.itemFocus != null) {
            ItemMap it = me.itemFocus;
            if (Math.abs(me.cx - it.x) <= 40 && Math.abs(me.cy - it.y) <= 40) Service.gI().itemAction(it.itemMapID);
            else me.currentMovePoint = new MovePoint(it.x, it.y + 4);
        } else if (me.npcFocus != null) {
            Npc n = me.npcFocus;
            if (Math.abs(me.cx - n.cx) <= 50 && Math.abs(me.cy - n.cy) <= 50) Service.gI().npcAction(n.npcId);
            else me.currentMovePoint = new MovePoint(n.cx, n.cy + 4);
        }
    }

    /** Menu game (phím M): bán tự động theo loại vật phẩm trong túi. */
    void openGameMenu() {
        MyVector v = new MyVector();
        v.addElement(new Command("Bán tự động", this, 1, null));
        GameCanvas.menu.show(v);
    }

    @Override
    public void perform(int idAction, Object p) {
        Char me = Char.getMyChar();
        if (idAction == 1) {
            MyVector v = new MyVector();
            // seen keeps one menu line per template id, so several stacks of the same item show
            // once.
            java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
            for (Item it : me.arrItemBag)
                if (it != null && it.template != null && seen.add((int) it.template.id))
                    v.addElement(new Command(it.template.name, this, 2, new Integer(it.template.id)));
            // If nothing in the bag has a template, an OK dialog appears instead of an empty menu,
            // which Menu.show would leave hidden anyway.
            if (v.size() == 0) GameCanvas.startOKDlg("Túi không có gì để bán.");
            else GameCanvas.menu.show(v);
        } else if (idAction == 2) {
            // The chosen id is passed through the static Code.saleTemplateId before the nameDH
            // thread starts.
            Code.saleTemplateId = ((Integer) p).intValue();
            new Thread(new nameDH(), "nameDH").start();
        }
    }

    @Override
    void paint(mGraphics g) {
        Char me = Char.getMyChar();
        if (me == null) return;
        // World drawing is shifted by the camera; the matching translate below undoes the shift
        // before the HUD is drawn.
        g.translate(-cmx, -cmy);
        TileMap.paint(g);
        if (FarmMode.isFarm()) {
            FarmMode.paintSky(g);
            FarmMode.paintDepth(g);
        } else {
            for (int i = 0; i < vItemMap.size(); i++) {
                ItemMap it = (ItemMap) vItemMap.elementAt(i);
                SmallImage.drawSmallImage(g, it.template.iconID, it.x, it.y, 0, 33);
            }
            for (int i = 0; i < vCharInMap.size(); i++) {
                Char c = (Char) vCharInMap.elementAt(i);
                c.paint(g);
                c.paintEffAttack(g);
            }
            me.paint(g);
            me.paintEffAttack(g);
        }
        if (me.npcFocus != null) SmallImage.drawSmallImage(g, 988, me.npcFocus.cx, me.npcFocus.cy - 58, 0, StaticObj.VCENTER_HCENTER);
        g.translate(cmx, cmy);
        mFont.tahoma_7b_yellow.drawString(g, "Xu: " + MiniGame.money(me.coin), GameCanvas.w - 6, 4, 1);
        mFont.tahoma_7_white.drawString(g, "M: menu", GameCanvas.w - 6, 16, 1);
        if (FarmMode.isFarm() && !PetPanel.visible && !MiniGame.visible()) {
            for (int[] b : FarmMode.pad(padY())) {
                // The button currently held by padKey is drawn lighter.
                g.setColor(b[2] == padKey ? 0x8a94b0 : 0x3a4258);
                g.fillRect(b[0], b[1], 30, 30);
                // Labels follow the keypad index: 2 up, 8 down, 4 left, anything else right.
                mFont.tahoma_7b_white.drawString(g, b[2] == 2 ? "^" : b[2] == 8 ? "v" : b[2] == 4 ? "<" : ">", b[0] + 15, b[1] + 9, 2);
            }
        }
        if (petToggleY >= 0 && !PetPanel.visible) {
            g.setColor(0x3a4258);
            g.fillRect(0, petToggleY - 4, 30, 33);
            mFont.tahoma_7b_yellow.drawString(g, "Đệ", 15, petToggleY + 7, 2);
        }
        PetPanel.paint(g);
        if (MiniGame.visible()) MiniGame.paint(g);
    }
}
