/*
 * Checks session 2's titles above characters and the bag's use-all command, with no real socket.
 * Each test builds a fresh GameMidlet and my character, with id 5, on map 184, and frame runs one
 * update and one paint into text-only graphics. Titles arrive as command 24 through
 * Controller.onMessage. Use-all is watched by replacing Session_ME.current with a session that
 * records each message and plays the server's reply.
 */
package base.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;

import com.badlogic.gdx.Input.Keys;
import com.selvirel.nso.NSO;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Titles above characters and "use all" of a stack, in session 2. */
public class TitleAndStackTest {
    static final Headless.TextGraphics g = new Headless.TextGraphics();
    /**
     * The messages the stub session has been handed, in the order they were sent.
     */
    final List<Message> sent = new ArrayList<Message>();
    Char me;

    @Before
    public void start() {
        Headless.start();
        new GameMidlet();
        me = new Char();
        me.charID = 5;
        Char.setMyChar(me);
        TileMap.mapID = 184;
        GameScr.gI().switchToMe();
    }

    static void frame() {
        GameCanvas.gI().update();
        GameCanvas.gI().paint(g);
    }

    /** A title of 300 ms for character 5. */
    static Message title() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        // Character id 5 matches me, and the int 300 is the lifetime that the tests wait past.
        w.writeInt(5);
        w.writeShort(600);
        w.writeShort(610);
        w.writeByte(2);
        w.writeInt(300);
        w.writeInt(1);
        return new Message((byte) 24, b.toByteArray());
    }

    @Test
    public void titleIsPaintedUntilItExpires() throws Exception {
        Controller.gI().onMessage(title());
        frame();
        frame();
        assertEquals(1, me.vDanhHieu.size());
        // One tick per frame, so two frames give countTick 2.
        assertEquals(2, ((DanhHieuNew) me.vDanhHieu.elementAt(0)).countTick);
        // 350 ms is past the 300 ms lifetime, so the next frame drops the title.
        Thread.sleep(350);
        frame();
        assertEquals(0, me.vDanhHieu.size());
    }

    @Test
    public void aHiddenSessionHandlesATitleAsItComesAndGetsTheReleaseOfItsKey() throws Exception {
        NSO nso = Headless.window();
        // Ctrl+2 brings session 2 forward, so the right key sets keyHold[6]; after Ctrl+1, the
        // key's release must still reach session 2.
        Headless.ctrl(Keys.NUM_2);
        Headless.input.keyDown(Keys.RIGHT);
        assertTrue(GameCanvas.keyHold[6]);
        Headless.ctrl(Keys.NUM_1);
        Headless.input.keyUp(Keys.RIGHT);
        assertFalse(GameCanvas.keyHold[6]);

        // The title arrives while session 2 is hidden; after its lifetime passes, bringing the
        // session back and rendering once must find it already gone.
        Controller.gI().onMessage(title());
        nso.render();
        Thread.sleep(350);
        Headless.ctrl(Keys.NUM_2);
        nso.render();
        assertEquals(0, me.vDanhHieu.size());
    }

    @Test
    public void useAllStopsWhenTheBagIsFull() throws Exception {
        ItemTemplate t = new ItemTemplate();
        t.name = "Rương";
        final Item stack = new Item();
        stack.template = t;
        // There are five uses in the stack but only two free slots, so use-all must stop after
        // two.
        stack.quantity = 5;
        me.arrItemBag = new Item[]{stack, null, null};
        // the server: each use of the stack puts what it opened into a free slot
        Session_ME.current = new Session_ME() {
            @Override
            void sendMessage(Message m) {
                sent.add(m);
                for (int i = 0; i < me.arrItemBag.length; i++)
                    if (me.arrItemBag[i] == null) {
                        me.arrItemBag[i] = new Item();
                        break;
                    }
            }
        };
        GameScr.gI().openGameMenu();
        // Keys -2 and -5 pick the second game-menu entry, which leaves a menu showing; the next -5
        // starts use-all.
        GameCanvas.gI().keyPressed(-2);
        GameCanvas.gI().keyPressed(-5);
        assertTrue(GameCanvas.menu.showMenu);
        GameCanvas.gI().keyPressed(-5);
        // The sends come over time, so the test waits up to 1 s for a third send and then 100 ms
        // more; it expects exactly two, the first under command 21.
        for (int i = 0; i < 50 && sent.size() < 3; i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(2, sent.size());
        assertEquals(21, sent.get(0).command);
    }
}
