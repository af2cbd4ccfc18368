/*
 * Drives session 1's pet feature through the shared Game harness. A Server builds each incoming
 * message, taps and key presses stand in for the player, and the asserts read the painted texts
 * and the last message sent under each command. Every test starts from Game.start with the pet
 * panel closed and no menu shown, so panel and menu state never carry over from one test to the
 * next. petInfo and petAttack write the two incoming formats that the panel and the attack
 * animation read. row turns a list index into the tap y the panel expects.
 */
package base.game1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** The pet button, the pet panel's tabs and rows, and the pet's attack animation. */
public class PetTest {
    @Before
    public void start() {
        Game.start();
        PetPanel.close();
        GameCanvas.menu.showMenu = false;
    }

    /** PET_INFO (cmd 17) of a pet with one skill and six slots, the first holding slot0 (-1 = empty). */
    static void petInfo(Server s, boolean autoFeed, int slot0) throws Exception {
        // Fields go out in the order the reader takes them: a has-pet flag, the name, a short, an
        // int and six longs, the first two of which show as "HP  1.000 / 2.000"; then a byte and
        // the long that shows as "Sức mạnh  1.234.567".
        s.out.writeBoolean(true);
        s.out.writeUTF("Bé Rồng");
        s.out.writeShort(1);
        s.out.writeInt(12);
        for (long v : new long[]{1000, 2000, 500, 800, 300, 40}) s.out.writeLong(v);
        s.out.writeByte(5);
        s.out.writeLong(1234567);
        s.out.writeUTF("Đang đi theo");
        // After the status text come a byte, then the auto-feed flag that picks the "Đang bật" or
        // "Đang tắt" label, then a skill count of 1 followed by that skill's text and a short.
        s.out.writeByte(0);
        s.out.writeBoolean(autoFeed);
        s.out.writeByte(1);
        s.out.writeUTF("Đấm - 100%");
        s.out.writeShort(500);
        // Six slot records follow the slot count, and only slot 0 may hold an item; flush then
        // sends the whole buffer as command 17.
        s.out.writeByte(6);
        s.item(slot0);
        for (int i = 1; i < 6; i++) s.item(-1);
        s.flush(17);
    }

    /** Screen y of the middle of list row i (list at 114, rows 28 px, no scroll). */
    static int row(int i) {
        // Example: row(2) = 114 + 56 + 14 = 184 and row(6) = 296. A scrolled list needs the scroll
        // offset subtracted, as in row(14) - 246 = 274.
        return 114 + i * 28 + 14;
    }

    static void assertPet(int cmd, int value) throws Exception {
        // Compares value with the first byte of the last message sent under command cmd.
        assertEquals(value, Game.last(cmd).readByte());
    }

    @Test
    public void petPanelLoadsActsOnStanceFeedingAndItemsThenCloses() throws Exception {
        // Template 30 has type 2 and template 31 has type 0, so bag slot 0 holds the item the pet
        // can use and slot 1 holds the other; hasDeTu makes the next frame paint the "Đệ" button.
        Char me = Game.enterFarm(400, 300);
        Server s = new Server();
        s.templates(30, 2, 31, 0);
        s.bag(30, 31, -1);
        me.hasDeTu = true;
        Game.frame();
        assertTrue(Game.g.texts.contains("Đệ"));
        // Opening the panel sends command 16 with 0, and the loading text stays until the PET_INFO
        // below arrives.
        Game.tap(15, GameScr.petToggleY + 10);
        assertTrue(PetPanel.visible);
        assertPet(16, 0);
        assertTrue(Game.g.texts.contains("Đang tải..."));
        petInfo(s, false, 30);
        Game.frame();
        assertTrue(Game.g.texts.contains("HP  1.000 / 2.000"));
        assertTrue(Game.g.texts.contains("Sức mạnh  1.234.567"));

        // "Trạng thái": a stance, then auto-feed, whose label follows the next PET_INFO
        Game.tap(100, 95);
        // Status row 2 sends 12 and row 6 sends 21, both under command 16.
        Game.tap(100, row(2));
        assertPet(16, 12);
        assertTrue(Game.g.texts.contains("Tự cho ăn: Đang tắt"));
        Game.tap(100, row(6));
        assertPet(16, 21);
        petInfo(s, true, 30);
        Game.frame();
        assertTrue(Game.g.texts.contains("Tự cho ăn: Đang bật"));

        // "Hành trang": a pet-type item can go to the pet, another one can only be used
        Game.tap(200, 95);
        Game.tap(100, row(0));
        assertEquals(Arrays.asList("Sử dụng cho đệ tử", "Sử dụng"), Game.menu());
        // Confirming the first entry sends command 20 with bag slot 0. For the type-0 item in slot
        // 1, the only entry sends command 21 with slot 1.
        GameCanvas.gI().keyPressed(-5);
        assertPet(20, 0);
        Game.tap(100, row(1));
        assertEquals(Collections.singletonList("Sử dụng"), Game.menu());
        GameCanvas.gI().keyPressed(-5);
        assertPet(21, 1);

        // "Đệ tử": a filled slot can be taken off
        Game.tap(20, 95);
        // Pet slot 0 holds template 30 from petInfo, so "Tháo ra" sends command 19 with slot index
        // 0.
        Game.tap(100, row(0));
        assertEquals(Collections.singletonList("Tháo ra"), Game.menu());
        GameCanvas.gI().keyPressed(-5);
        assertPet(19, 0);

        // A tap at (300, 200) lands outside the panel and closes it.
        Game.tap(300, 200);
        assertFalse(PetPanel.visible);
    }

    @Test
    public void emptyRowsOpenNoMenuADragOnlyScrollsRenameClosesAndNoPetHidesTheButton() throws Exception {
        // hasDeTu is never set here: the button comes from the PET_INFO with a pet, which is sent
        // before the first tap.
        Game.enterFarm(400, 300);
        Server s = new Server();
        s.templates(30, 2);
        s.bag(-1, 30);
        petInfo(s, false, -1);
        Game.tap(15, 70);
        assertTrue(PetPanel.visible);
        // an empty pet slot, a skill row and an empty bag slot
        Game.tap(100, row(0));
        // Row 0 of the pet tab is the empty slot and row 6 is the skill row, and row 0 of the bag
        // tab is empty; none of the three may open a menu.
        Game.tap(100, row(6));
        Game.tap(200, 95);
        Game.tap(100, row(0));
        assertFalse(GameCanvas.menu.showMenu);

        // status list: a drag scrolls (to the end, 16 rows - 202 px = 246) and sends nothing
        Game.tap(100, 95);
        int n = Game.sent.size();
        // The pointer moves up 260 px, more than the 246 px the list can scroll, and it is
        // released away from where it was pressed.
        GameCanvas.gI().pointerPressed(100, 300);
        Game.frame();
        GameCanvas.gI().pointerDragged(100, 40);
        Game.frame();
        GameCanvas.gI().pointerReleased(100, 40);
        Game.frame();
        // The send count must not change, so the drag must not pick the row under its release
        // point.
        assertEquals(n, Game.sent.size());
        assertTrue(PetPanel.visible);
        // "Đổi tên đệ tử" (row 14) is sent and closes the panel
        Game.tap(100, row(14) - 246);
        // With the list scrolled 246 px, a tap at y 274 lands on row 14, which sends 4 under
        // command 16 and closes the panel.
        assertPet(16, 4);
        assertFalse(PetPanel.visible);

        // a PET_INFO without a pet takes the button away
        s.out.writeBoolean(false);
        s.flush(17);
        Game.frame();
        assertFalse(Game.g.texts.contains("Đệ"));
        // Clearing sent first proves that a tap on the old button spot sends nothing, not even the
        // panel's load request.
        Game.sent.clear();
        Game.tap(15, 70);
        assertFalse(PetPanel.visible);
        assertTrue(Game.sent.isEmpty());
    }

    @Test
    public void aShownPanelTakesTheKeysAndAMiniGameOnTopTakesThePetButtonsTap() throws Exception {
        Char me = Game.enterFarm(400, 300);
        // The focused item at (410, 300) gives key -5 an action to send, so silence while the
        // panel is open shows the panel took the key.
        me.hasDeTu = true;
        me.itemFocus = WorldTest.item(7, 5, 410, 300);
        Game.frame();
        Game.tap(15, GameScr.petToggleY + 10);
        assertTrue(PetPanel.visible);
        Game.sent.clear();
        // Keys -3, -5 and 'm', held over 8 frames, must not move the character, send anything or
        // open the menu while the panel is shown.
        GameCanvas.gI().keyPressed(-3);
        GameCanvas.gI().keyPressed(-5);
        GameCanvas.gI().keyPressed('m');
        for (int i = 0; i < 8; i++) Game.frame();
        GameCanvas.gI().keyReleased(-3);
        assertEquals(400, me.cx);
        assertTrue(Game.sent.isEmpty());
        assertFalse(GameCanvas.menu.showMenu);
        PetPanel.close();
        // Once the panel is closed, the same key reaches the game and sends command 10, the action
        // on the focused item.
        GameCanvas.gI().keyPressed(-5);
        Game.frame();
        assertEquals(10, Game.sent.get(0).command);

        // The flag is set only for the length of the tap, so BauCuaPanel takes the tap and the pet
        // button never opens the panel.
        BauCuaPanel.visible = true;
        Game.tap(15, GameScr.petToggleY + 10);
        BauCuaPanel.visible = false;
        assertFalse(PetPanel.visible);
    }

    static void petAttack(Server s, int master, int target) throws Exception {
        // Writes the master id, the target id, the shorts 580 and 583, then bytes and shorts of
        // zero; command 18 adds an AnimationPetAttack only when the target is found.
        s.out.writeInt(master);
        s.out.writeInt(target);
        s.out.writeShort(580);
        s.out.writeShort(583);
        s.out.writeByte(1);
        s.out.writeByte(0);
        s.out.writeShort(0);
        s.out.writeShort(0);
        s.flush(18);
    }

    @Test
    public void petAttackIsPaintedEachFrameAndDroppedWhenDone() throws Exception {
        Char me = Game.enterFarm(400, 300);
        me.charID = 5;
        // The vector is static, so it is cleared of animations left over from earlier tests.
        GameScr.vAnimPetAttack.removeAllElements();
        Server s = new Server();
        // Command 7 places character 42 at (450, 300), so the second attack has a target to
        // resolve.
        s.charInfo(7, 42, "binh", 450, 300);
        s.flush(7);
        // an unknown target is ignored
        petAttack(s, 5, 99);
        assertTrue(GameScr.vAnimPetAttack.isEmpty());
        petAttack(s, 5, 42);
        // The master resolves to my own character through charID 5, and the target resolves to
        // character 42.
        AnimationPetAttack a = (AnimationPetAttack) GameScr.vAnimPetAttack.elementAt(0);
        assertEquals(me, a.master);
        assertEquals(Controller.findChar(42), a.target);
        // one frame of 581..583 a paint, then dropped on the 4th paint
        Game.frame();
        Game.frame();
        // Each frame advances countTick by one, so two frames give 2; after the third frame the
        // animation is still listed.
        assertEquals(2, a.countTick);
        Game.frame();
        assertEquals(1, GameScr.vAnimPetAttack.size());
        Game.frame();
        assertTrue(GameScr.vAnimPetAttack.isEmpty());
    }
}
