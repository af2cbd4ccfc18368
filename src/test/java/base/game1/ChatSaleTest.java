/*
 * Drives session 1's GameCanvas through Game: keys and taps go in through the canvas's input
 * methods, and frames run in NSO's order together with the on-screen keypad. Outgoing messages are
 * read back from Game.sent. The chat test types with physical keys and the keypad's number pad,
 * sends the text and checks that the server's echo is drawn. The sale test checks that the menu
 * lists each kind once and that one sale is sent per matching bag slot.
 */
package base.game1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.lib.mGraphics;

import com.selvirel.nso.lib.KeyBoard;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** Chat typed on the keyboard and the on-screen keypad, and the auto-sale of one kind of bag item. */
public class ChatSaleTest {
    @Before
    public void start() {
        Game.start();
    }

    /**
     * Static because frame() is static; only the chat test sets it, and the sale test never runs a
     * frame.
     */
    static KeyBoard kb;

    /** One frame as NSO runs it: the keypad, then the session, then the keypad's paint. */
    static void frame() {
        kb.update();
        Game.frame();
        kb.paint(new mGraphics(Game.g));
    }

    /** A finger down and up on the screen, a frame after each. */
    static void press(int x, int y) {
        GameCanvas.gI().pointerPressed(x, y);
        frame();
        GameCanvas.gI().pointerReleased(x, y);
        frame();
    }

    @Test
    public void chatOfLettersAndKeypadDigitsIsSentAndTheServersChatShowsAboveTheSpeaker() throws Exception {
        GameCanvas.w = 480;
        GameCanvas.h = 320;
        kb = new KeyBoard();
        // the keypad takes the bottom third: 106 px, in 4 x 2 cells (120 x 53) or, as a number pad, 4 x 3 (120 x 35)
        assertEquals(214, GameCanvas.h);
        Char me = Game.enterFarm(400, 300);
        me.charID = 5;
        GameCanvas.gI().keyPressed('c');
        TField tf = ChatTextField.gI().tfChat;
        assertTrue(ChatTextField.gI().isShow);
        GameCanvas.gI().keyPressed('h');
        GameCanvas.gI().keyPressed('i');
        // a short tap on cell #2 switches to the number pad: "2" is cell 1, "5" cell 5
        press(300, 230);
        assertTrue(KeyBoard.numPadShown);
        press(180, 230);
        press(180, 270);
        assertEquals("hi25", tf.text);
        // "Xong" (cell 7) goes back; a normal cell without a key does nothing
        press(420, 270);
        assertFalse(KeyBoard.numPadShown);
        // (60, 230) is cell 0 of the 4 x 2 layout.
        press(60, 230);
        assertEquals("hi25", tf.text);

        // -5 is the code j2meKey gives Enter: it sends command 23 with the text as UTF and closes
        // the field.
        GameCanvas.gI().keyPressed(-5);
        assertEquals("hi25", Game.last(23).readUTF());
        assertFalse(ChatTextField.gI().isShow);
        // The player's own text is not drawn from sending alone; it appears only after the server
        // sends it back with speaker charID 5.
        frame();
        assertFalse(Game.g.texts.contains("hi25"));
        Server s = new Server();
        s.out.writeInt(5);
        s.out.writeUTF("hi25");
        s.flush(23);
        frame();
        assertTrue(Game.g.texts.contains("hi25"));

        // Enter on a blank field only closes it
        GameCanvas.gI().keyPressed('c');
        GameCanvas.gI().keyPressed(' ');
        GameCanvas.gI().keyPressed(-5);
        assertFalse(ChatTextField.gI().isShow);
        // Still only one command 23, because the blank field sent nothing.
        assertEquals(1, Game.commands().stream().filter(c -> c == 23).count());
    }

    static void choose(int down) {
        // -2 is the J2ME down code, so choose(n) moves n items down and confirms with Enter.
        for (int i = 0; i < down; i++) GameCanvas.gI().keyPressed(-2);
        GameCanvas.gI().keyPressed(-5);
    }

    @Test
    public void autoSaleSellsExactlyTheBagItemsOfTheChosenKind() throws Exception {
        Game.enterFarm(400, 300);
        Server s = new Server();
        s.templates(30, 2, 31, 0);
        // A bag holding only -1 has nothing to sell, so a message dialog opens instead of the kind
        // menu.
        s.bag(-1);
        GameCanvas.gI().keyPressed('m');
        assertEquals(Collections.singletonList("Bán tự động"), Game.menu());
        choose(0);
        assertSame(GameCanvas.msgdlg, GameCanvas.currentDialog);
        assertEquals("Túi không có gì để bán.", GameCanvas.msgdlg.text);
        GameCanvas.endDlg();

        // Slots: 0 holds t30, 1 is -1, 2 holds t31, 3 t30 and 4 t31. The menu lists each kind
        // once, in first-seen order.
        s.bag(30, -1, 31, 30, 31);
        GameCanvas.gI().keyPressed('m');
        choose(0);
        assertEquals(Arrays.asList("t30", "t31"), Game.menu());
        choose(1);
        // Waits up to 5 s for any thread named nameDH before reading what was sent.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("nameDH")) t.join(5000);
        assertEquals(Arrays.asList(22, 22), Game.commands());
        for (int i = 0; i < 2; i++) {
            DataInputStream d = Game.payload(Game.sent.get(i));
            // Choosing t31 with choose(1) yields slot 2 and then slot 4, each followed by the int
            // 1.
            assertEquals(2 + 2 * i, d.readByte());
            assertEquals(1, d.readInt());
        }
    }
}
