/*
 * Tests session 1's farm map. It covers walking against the fence and the pond, tapping an item to
 * walk to it through the gate and act on it, server messages that add, move and remove characters
 * and items, and an NPC menu round trip. item and hold set up map items and held keys directly.
 * Taps are given in screen coordinates, which are the world position minus the camera's cmx and
 * cmy.
 */
package base.game1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
    @Before
    public void start() {
        Game.start();
    }

    static ItemMap item(int id, int template, int x, int y) {
        ItemTemplate t = new ItemTemplate();
        t.id = (short) template;
        t.iconID = 100;
        t.name = "x";
        ItemMap it = new ItemMap();
        it.itemMapID = id;
        it.template = t;
        it.x = x;
        it.y = y;
        // The item goes straight into GameScr.vItemMap, the same list that the server's remove
        // message takes it out of.
        GameScr.vItemMap.addElement(it);
        return it;
    }

    static void hold(int key, int frames) {
        // The key stays down for exactly the given number of updates and is then released, so
        // later frames see it up.
        GameCanvas.keyHold[key] = true;
        for (int i = 0; i < frames; i++) Game.frame();
        GameCanvas.keyHold[key] = false;
    }

    @Test
    public void walkStopsAtFenceAndPondAndATappedItemIsReachedThroughTheGate() throws Exception {
        // right arrow from west of the pen: stopped by the fence at x 740
        Char me = Game.enterFarm(700, 380);
        // Key 6 is held for 40 frames; the x window of 720 to 740 checks that the character
        // stopped before the fence, not at one exact spot.
        hold(6, 40);
        assertTrue(me.cx < 740 && me.cx > 720);
        // right arrow from west of the pond: stopped at its edge
        me.cx = 150;
        me.cy = 400;
        hold(6, 40);
        assertTrue(me.cx < 193 && me.cx > 180);

        // an item in the pen, tapped twice from outside: the walk goes through the gate, then acts
        me.cx = me.cxSend = 600;
        me.cy = me.cySend = 480;
        ItemMap it = item(7, 5, 838, 400);
        Game.frame();
        Game.sent.clear();
        // The tap is 10 px above the item; this first tap only focuses it and sends nothing.
        Game.tap(838 - GameScr.cmx, 390 - GameScr.cmy);
        assertSame(it, me.itemFocus);
        assertTrue(Game.sent.isEmpty());
        // The second tap starts the walk. The loop runs until command 10 appears, for at most 300
        // frames, records any pass through (838, 470) and fails on any blocked step.
        Game.tap(838 - GameScr.cmx, 390 - GameScr.cmy);
        boolean gate = false;
        for (int i = 0; i < 300 && !Game.commands().contains(10); i++) {
            Game.frame();
            gate |= me.cx == 838 && me.cy == 470;
            assertFalse(FarmMode.blocked(me.cx, me.cy));
        }
        assertTrue(gate);
        // The character arrives at (838, 404), 4 px below the item, and the action carries item id
        // 7 as a short.
        assertEquals(838, me.cx);
        assertEquals(404, me.cy);
        Message act = Game.sent.get(Game.sent.size() - 1);
        assertEquals(10, act.command);
        assertEquals(7, Game.payload(act).readShort());
        // the position sent just before the action is where it arrived
        Message move = Game.sent.get(Game.sent.size() - 2);
        assertEquals(9, move.command);
        DataInputStream d = Game.payload(move);
        assertEquals(838, d.readShort());
        assertEquals(404, d.readShort());
    }

    @Test
    public void serverMessagesPlaceOthersMoveThemAndRemovePickedItems() throws Exception {
        Char me = Game.enterFarm(400, 300);
        ItemMap it = item(3, 5, 420, 300);
        me.itemFocus = it;
        Server s = new Server();
        // Command 7 adds character 42; command 9, with the id and then x and y, moves it, and the
        // 30 frames give it time to arrive.
        s.charInfo(7, 42, "binh", 300, 300);
        s.flush(7);
        Char other = Controller.findChar(42);
        assertEquals("binh", other.cName);
        s.out.writeInt(42);
        s.out.writeShort(360);
        s.out.writeShort(320);
        s.flush(9);
        for (int i = 0; i < 30; i++) Game.frame();
        assertEquals(360, other.cx);
        assertEquals(320, other.cy);
        // Command 11 with item id 3 removes that item and clears my focus, which pointed at it.
        s.out.writeShort(3);
        s.flush(11);
        Game.frame();
        assertFalse(GameScr.vItemMap.contains(it));
        assertNull(me.itemFocus);
        // Command 8 with id 42 removes the character from vCharInMap.
        s.out.writeInt(42);
        s.flush(8);
        Game.frame();
        assertFalse(GameScr.vCharInMap.contains(other));
    }

    @Test
    public void npcTappedTwiceAsksForItsMenuAndTheChoiceGoesBack() throws Exception {
        Char me = Game.enterFarm(400, 300);
        Npc npc = new Npc();
        npc.npcId = 0;
        npc.cx = 430;
        npc.cy = 300;
        GameScr.vCharInMap.addElement(npc);
        Game.frame();
        // The first tap only sets npcFocus; the second tap sends command 12.
        Game.tap(430 - GameScr.cmx, 290 - GameScr.cmy);
        assertSame(npc, me.npcFocus);
        Game.tap(430 - GameScr.cmx, 290 - GameScr.cmy);
        assertEquals(12, Game.sent.get(0).command);
        Server s = new Server();
        // Command 13 carries byte 0, an entry count of 2, then the two entry texts.
        s.out.writeByte(0);
        s.out.writeByte(2);
        s.out.writeUTF("Bầu Cua");
        s.out.writeUTF("Tiến lên");
        s.flush(13);
        Game.frame();
        assertTrue(GameCanvas.menu.showMenu);
        // Key -2 moves the choice to the second entry and -5 confirms it, so command 14 carries 0
        // and then index 1.
        GameCanvas.gI().keyPressed(-2);
        GameCanvas.gI().keyPressed(-5);
        Message pick = Game.sent.get(Game.sent.size() - 1);
        assertEquals(14, pick.command);
        DataInputStream d = Game.payload(pick);
        assertEquals(0, d.readByte());
        assertEquals(1, d.readByte());
    }
}
