/*
 * Starts session 1 headless and swaps in a Session_ME that records messages instead of sending
 * them, so tests can inspect Game.sent. The helpers run frames into a TextGraphics whose texts
 * list holds what the last frame drew. They also read menu captions and sent commands, decode
 * payloads, and reset the world to a known map and character. All state is static and shared by
 * every test in the package, so start() must run before each test.
 */
package base.game1;

import base.lib.Headless;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

/** Session 1 started as NSO starts it, with a session that records what would be sent. */
class Game {
    static final List<Message> sent = new ArrayList<Message>();
    static final Headless.TextGraphics g = new Headless.TextGraphics();

    static void start() {
        Headless.start();
        // The midlet is made only once per JVM; later starts reuse its canvas.
        if (GameCanvas.gI() == null) new GameMidlet();
        Session_ME.current = new Session_ME() {
            @Override
            void sendMessage(Message m) {
                sent.add(m);
            }
        };
        // Cleared after the swap, so each test begins with no recorded messages.
        sent.clear();
    }

    /** One frame: update, then paint (which ends the frame's taps and key presses). */
    static void frame() {
        // Texts are cleared first, so after frame() the list holds only this frame's drawing.
        g.texts.clear();
        GameCanvas.gI().update();
        GameCanvas.gI().paint(g);
    }

    static void tap(int x, int y) {
        // Unlike ChatSaleTest.press, no frame runs between the down and the up.
        GameCanvas.gI().pointerPressed(x, y);
        GameCanvas.gI().pointerReleased(x, y);
        frame();
    }

    /** A message as the server would get it, and its payload. */
    static DataInputStream payload(Message m) {
        return new DataInputStream(new ByteArrayInputStream(m.getData()));
    }

    /** The payload of the last message sent, which must have this command. */
    static DataInputStream last(int cmd) {
        Message m = sent.get(sent.size() - 1);
        // Fails the test when the last message carries another command.
        org.junit.Assert.assertEquals(cmd, m.command);
        return payload(m);
    }

    /** Captions of the menu on screen (empty when none). */
    static List<String> menu() {
        List<String> c = new ArrayList<String>();
        // The loop condition checks showMenu, so a hidden menu yields an empty list even if items
        // remain.
        for (int i = 0; GameCanvas.menu.showMenu && i < GameCanvas.menu.menuItems.size(); i++)
            c.add(((Command) GameCanvas.menu.menuItems.elementAt(i)).caption);
        return c;
    }

    /** Commands of the messages sent so far. */
    static List<Integer> commands() {
        List<Integer> c = new ArrayList<Integer>();
        for (Message m : sent) c.add((int) m.command);
        return c;
    }

    /** Enters map 184 with my character at (x, y). */
    static Char enterFarm(int x, int y) {
        TileMap.mapID = 184;
        TileMap.pxw = 960;
        TileMap.pxh = 520;
        Char me = new Char();
        me.cName = "an";
        // cxSend and cySend are set to the same start point as cx and cy.
        me.cx = me.cxSend = x;
        me.cy = me.cySend = y;
        Char.setMyChar(me);
        // Items, other characters and any dialog left by a previous test are cleared before
        // switching to the game screen.
        GameScr.vItemMap.removeAllElements();
        GameScr.vCharInMap.removeAllElements();
        GameCanvas.currentDialog = null;
        GameScr.gI().switchToMe();
        return me;
    }
}
