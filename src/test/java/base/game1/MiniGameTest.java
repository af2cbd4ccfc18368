/*
 * Feeds hand-built MINIGAME messages for Bầu Cua (game 1) and the card tables (game 2) into
 * session 1 through Server. It taps the world screen at points worked out from each panel's
 * layout, then checks both the drawn texts and the bytes the client sends back. Every message
 * starts with a game byte and an act byte, written by header. Each test starts from Game.start
 * with both panels hidden and the character on map 184.
 */
package base.game1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** Bầu Cua and the card tables, reached through the session's MINIGAME messages and taps on the world screen. */
public class MiniGameTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Server.
     */
    Server s = new Server();

    @Before
    public void start() {
        Game.start();
        BauCuaPanel.visible = false;
        CardPanel.visible = false;
        Game.enterFarm(400, 300);
    }

    void header(int game, int act) throws Exception {
        s.out.writeByte(game);
        s.out.writeByte(act);
    }

    /**
     * Compares only the leading bytes of the last MINIGAME message; any bytes after them are not
     * checked.
     */
    void assertSent(int... bytes) throws Exception {
        DataInputStream d = Game.last(MiniGame.CMD);
        for (int b : bytes) assertEquals(b, d.readByte());
    }

    // ---- Bầu Cua: panel 300 x 228 at (90, 52); doors 90 x 54 from (100, 98), 95 / 59 apart;
    // chips centred at x 116 + 34k, y 217..247; close at x 360..394, y 50..80

    /** STATE: round 7, 30 s, chips 1tr and 5tr, at most 6tr a round, every door 2tr in total. */
    void state(long coin, long mineOnCa) throws Exception {
        header(1, 1);
        s.out.writeInt(7);
        s.out.writeBoolean(false);
        s.out.writeShort(30);
        s.out.writeLong(coin);
        // Per door: a short, the door's total (2tr everywhere) and the player's own bet, which
        // only door 3 can carry.
        for (int i = 0; i < 6; i++) {
            s.out.writeShort(2890 + i);
            s.out.writeLong(2000000);
            s.out.writeLong(i == 3 ? mineOnCa : 0);
        }
        // Then two chips, 1tr and 5tr, followed by the 6tr cap per round.
        s.out.writeByte(2);
        s.out.writeLong(1000000);
        s.out.writeLong(5000000);
        s.out.writeLong(6000000);
        s.out.writeByte(1);
        s.out.write(new byte[]{0, 1, 2});
        s.flush(MiniGame.CMD);
    }

    void result() throws Exception {
        header(1, 2);
        // Three dice bytes, then two longs. The win text checked later is their difference:
        // 15000000 - 5000000 = 10000000.
        s.out.write(new byte[]{3, 3, 0});
        s.out.writeLong(15000000);
        s.out.writeLong(5000000);
        s.flush(MiniGame.CMD);
    }

    void openBauCua() throws Exception {
        // Act 0 with no body opens the panel, and the client answers with (1, 0).
        header(1, 0);
        s.flush(MiniGame.CMD);
        assertTrue(BauCuaPanel.visible);
        assertSent(1, 0);
    }

    @Test
    public void bauCuaJoinsReadsTheRoundBetsAndShowsTheResult() throws Exception {
        openBauCua();
        Game.frame();
        // Before STATE arrives the panel shows a loading text.
        assertTrue(Game.g.texts.contains("Đang tải..."));
        state(100000000, 0);
        Game.frame();
        assertTrue(Game.g.texts.contains("Phiên #7"));
        assertTrue(Game.g.texts.contains("100.000.000"));
        assertTrue(Game.g.texts.contains("Tổng 2tr"));
        assertTrue(Game.g.texts.contains("0 / 6tr"));
        // x 150 is chip k = 1 (116 + 34), the 5tr chip. (140, 180) lies in the first door column
        // (100..190) and second row (157..211), which is door 3. The bet is sent as game 1, act 2,
        // door 3, 5000000.
        Game.tap(150, 230);
        Game.tap(140, 180);
        DataInputStream d = Game.last(MiniGame.CMD);
        assertEquals(1, d.readByte());
        assertEquals(2, d.readByte());
        assertEquals(3, d.readByte());
        assertEquals(5000000, d.readLong());

        result();
        Game.frame();
        assertTrue(Game.g.texts.contains("Đang lắc bát..."));
        // Waits out the shaking text so the result is shown on the next frame.
        Thread.sleep(1600);
        Game.frame();
        assertTrue(Game.g.texts.contains("Thắng +10.000.000 xu"));
    }

    @Test
    public void bauCuaRefusesBetsOverTheCapWithoutCoinOrWhileRollingAndCloseLeaves() throws Exception {
        openBauCua();
        Game.sent.clear();
        // The player's 5tr already on door 3 plus the 5tr chip makes 10tr, over the 6tr cap, so
        // nothing is sent.
        state(100000000, 5000000);
        Game.tap(150, 230);
        Game.tap(140, 180);
        assertTrue(Game.sent.isEmpty());
        assertTrue(Game.g.texts.contains("Tối đa 6tr mỗi phiên"));
        // With 500000 coin the door tap is refused for lack of coin.
        state(500000, 0);
        Game.tap(140, 180);
        assertTrue(Game.g.texts.contains("Không đủ xu"));
        // After a result, bets stay locked until the next round.
        result();
        Game.tap(140, 180);
        assertTrue(Game.g.texts.contains("Đã khoá cược, chờ phiên sau"));
        assertTrue(Game.sent.isEmpty());
        // (380, 60) is inside the close box. Closing hides the panel and sends (1, 1), the only
        // message since the clear.
        Game.tap(380, 60);
        assertFalse(BauCuaPanel.visible);
        assertSent(1, 1);
        assertEquals(1, Game.sent.size());
    }

    // ---- cards, 480 x 320 landscape: buttons x 408..472 (play y 290, pass 263), leave at (404..474, 3..23);
    // 13 cards from x 145, 19 px apart, y 276

    void openCards() throws Exception {
        // Act 0 opens the card panel, and the client answers with (2, 0).
        header(2, 0);
        s.flush(MiniGame.CMD);
        assertTrue(CardPanel.visible);
        assertSent(2, 0);
    }

    /** LOBBY: two tables, 1k (deposit 10k) and 5k (deposit 40k). Panel 310 x 166 at (85, 85). */
    void lobby(long coin) throws Exception {
        header(2, 1);
        // Coin, then two tables, each with its per-card stake, its deposit and a short, followed
        // by the rules text.
        s.out.writeLong(coin);
        s.out.writeByte(2);
        s.out.writeLong(1000);
        s.out.writeLong(10000);
        s.out.writeShort(3);
        s.out.writeLong(5000);
        s.out.writeLong(40000);
        s.out.writeShort(1);
        s.out.writeUTF("Đánh hết bài trước thì thắng.");
        s.flush(MiniGame.CMD);
    }

    int mySeat = 0;
    String event = "";

    /** TABLE of Tiến lên 9: an at seat 0 on turn with cards 0, 4, ..., 48, binh at seat 1 played cur; the viewer sits at mySeat. */
    void table(int state, int... cur) throws Exception {
        header(2, 2);
        // Table 9, 5k per card, the given state, the viewer's seat, seat 0 on turn, and the
        // viewer's coin of 80000. Then come four seats, of which only 0 and 1 are taken, each
        // holding 13 cards.
        s.out.writeInt(9);
        s.out.writeLong(5000);
        s.out.writeByte(state);
        s.out.writeByte(mySeat);
        s.out.writeByte(0);
        s.out.writeShort(20);
        s.out.writeLong(80000);
        String[] names = {"an", "binh"};
        for (int i = 0; i < 4; i++) {
            s.out.writeBoolean(i < 2);
            if (i >= 2) continue;
            s.out.writeUTF(names[i]);
            s.out.writeBoolean(false);
            s.out.writeBoolean(false);
            s.out.writeByte(13);
        }
        s.out.writeUTF(event);
        // The hand: 13 cards with values 0, 4, ..., 48, then seat 1 and the cards it played.
        s.out.writeByte(13);
        for (int c = 0; c < 13; c++) s.out.writeByte(c * 4);
        s.out.writeByte(1);
        s.out.writeByte(cur.length);
        for (int c : cur) s.out.writeByte(c);
        s.out.writeByte(0);
        s.out.writeByte(-1);
        // State 2 adds one result row for binh: -5000 and "Thua".
        if (state == 2) {
            s.out.writeByte(1);
            s.out.writeByte(1);
            s.out.writeUTF("binh");
            s.out.writeLong(-5000);
            s.out.writeUTF("Thua");
            s.out.writeByte(0);
        }
        s.flush(MiniGame.CMD);
    }

    @Test
    public void cardsLobbyJoinPlayPassAndLeave() throws Exception {
        openCards();
        lobby(50000);
        Game.frame();
        assertTrue(Game.g.texts.contains("Chọn bàn"));
        assertTrue(Game.g.texts.contains("5k / lá"));
        // (340, 180) hits the second table's button, so the join is sent as (2, 1, 1).
        Game.tap(340, 180);
        assertSent(2, 1, 1);

        table(1, 2);
        Game.frame();
        assertTrue(Game.g.texts.contains("Bàn 9  ·  5k/lá"));
        assertTrue(Game.g.texts.contains("binh"));
        // Cards start at x 145 and sit 19 apart: x 150 is card 0 (value 0) and 169 is card 1
        // (value 4). Play then sends act 3 with a count of 2 and the two values.
        Game.tap(150, 290);
        Game.tap(169, 290);
        Game.tap(430, 300);
        assertSent(2, 3, 2, 0, 4);
        // y 270 is on the pass button, which sends act 4.
        Game.tap(430, 270);
        assertSent(2, 4);

        // leaving during a round asks first
        int n = Game.sent.size();
        // The first tap on leave sends nothing; the second sends (2, 2).
        Game.tap(430, 10);
        assertEquals(n, Game.sent.size());
        Game.tap(430, 10);
        assertSent(2, 2);
    }

    @Test
    public void cardsDisabledButtonsOtherGameResultTapAndLobbyClose() throws Exception {
        openCards();
        lobby(20000);
        Game.sent.clear();
        // the 5k table needs a 40k deposit: its button is off
        Game.tap(340, 180);
        // a message of another game is ignored
        header(3, 2);
        s.flush(MiniGame.CMD);
        // Still the lobby: neither the refused join (20000 coin against a 40000 deposit) nor the
        // game-3 message changed the screen.
        Game.frame();
        assertTrue(Game.g.texts.contains("Chọn bàn"));

        // nothing selected and no pile on the table: play and pass are off
        table(1);
        // With nothing selected and no pile, both play and pass are ignored.
        Game.tap(430, 300);
        Game.tap(430, 270);
        assertTrue(Game.sent.isEmpty());

        // the result's first tap only hides it
        table(2);
        Game.frame();
        assertTrue(Game.g.texts.contains("Thua"));
        // The first tap only hides the result panel.
        Game.tap(150, 290);
        assertFalse(Game.g.texts.contains("Thua"));

        // act 4 hides without a message; the lobby's "Đóng" (y 219..241) sends CLOSE
        header(2, 4);
        s.flush(MiniGame.CMD);
        // Act 4 closes the panel without sending a reply.
        assertFalse(CardPanel.visible);
        assertTrue(Game.sent.isEmpty());
        openCards();
        lobby(20000);
        // (340, 225) lies in the Đóng row (y 219..241): it closes the panel and sends (2, 7).
        Game.tap(340, 225);
        assertFalse(CardPanel.visible);
        assertSent(2, 7);
    }

    @Test
    public void aSpectatorSeesSeatZerosCardsAndPortraitKeepsTheEventWhole() throws Exception {
        openCards();
        mySeat = -1;
        event = "binh chặt heo";
        table(1);
        // GameCanvas size is static, so the finally block restores 480 x 320 for the other tests.
        GameCanvas.w = 240;
        GameCanvas.h = 400;
        try {
            Game.frame();
        } finally {
            GameCanvas.w = 480;
            GameCanvas.h = 320;
        }
        // seat 0 is another player's: its plate doesn't show the viewer's coin
        assertFalse(Game.g.texts.contains(MiniGame.shortMoney(80000) + " xu"));
        assertTrue(Game.g.texts.contains("binh chặt heo"));
    }
}
