import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class InGameListTest {

    static int mode(Sprite2 game) {
        return Board.getModeValue(0, game);
    }

    /**
     * A node ticks while it is in the set kept in the view's slot 8.
     */
    static boolean ticks(Object node) {
        return Board.contains((Sprite2) node, (Sprite2) Board.view.slots[8]);
    }

    // The right soft key opens the list over the game: the clock and the piece are held. The list's right soft key closes it, and the piece falls on with the clock.
    @Test
    public void theListPausesTheGameAndClosesBackToIt() throws Exception {
        GamePlayTest.play();
        Sprite2 game = Emulator.screen();
        Sprite piece = (Sprite) ((Sprite2) game.slots[24]).slots[9];
        KeysTest.press(-7);
        Thread.sleep(500);
        GamePlayTest.check();
        // While the list is open the game's key mode is 6, and its clock (slot 27) is not ticked.
        assertEquals(6, mode(game));
        assertTrue(BoardRenderer.isRoot((Sprite2) ((Sprite2) game.slots[15]).slots[4]));
        assertFalse(ticks(game.slots[27]));
        int row = piece.row;
        // After 1.5 s at a fall delay of 1000 ms the piece would have moved if the game still ran.
        Thread.sleep(1500);
        assertEquals(row, piece.row);
        KeysTest.press(-7);
        GamePlayTest.check();
        assertEquals(3, mode(game));
        assertNull(game.slots[15]);
        assertTrue(ticks(game.slots[27]));
        // 2.1 s at 1000 ms a row is at least two rows.
        Thread.sleep(2100);
        assertTrue(piece.row >= row + 2);
    }

    // The list's second item opens the options over the paused game, without the records' reset
    // (-39); closing them gives the keys back to the game, its list still open.
    @Test
    public void theOptionsOpenFromTheListAndCloseBackToIt() throws Exception {
        GamePlayTest.play();
        Sprite2 game = Emulator.screen();
        KeysTest.press(-7);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        KeysTest.press(-6);
        // This waits up to 3 s for the options to replace the game screen.
        for (int i = 0; i < 30 && Emulator.screen() == game; i++) {
            Thread.sleep(100);
        }
        GamePlayTest.check();
        Sprite2 options = Emulator.screen();
        assertEquals(161, options.state);
        assertSame(game, options.slots[1]);
        // -1 means the reset item is not in the options' list.
        assertEquals(-1, Board.findItem((Sprite2) options.slots[10], -39));
        KeysTest.press(-7);
        GamePlayTest.check();
        assertSame(game, Emulator.screen());
        assertSame(game, Board.view.slots[6]);
        assertEquals(6, mode(game));
    }

    // With the progress's y at 1 the list drops its first item (command 12): the options come
    // first and its arrows show whether it scrolls.
    @Test
    public void theListDropsPlayAgainWithTheProgressAtOne() throws Exception {
        GamePlayTest.play();
        Sprite2 game = Emulator.screen();
        Sprite2 progress = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[10];
        // The progress is set back at once after the list opens, so later tests see y 0.
        progress.y = 1;
        KeysTest.press(-7);
        Thread.sleep(500);
        progress.y = 0;
        GamePlayTest.check();
        Sprite2 items = (Sprite2) ((Sprite2) game.slots[15]).slots[3];
        assertEquals(2, Board.getInt(1, items));
        // With play again dropped, the first of the two items is the options (command -22).
        assertEquals(-22, BoardRenderer.getShortField2(8, BoardRenderer.itemAt(0, items)));
        KeysTest.press(-7);
    }

    // The list's last item leaves the game for the menu, with the menus' key map; a game started
    // then plays as the first did.
    @Test
    public void theListLeavesForTheMenuAndAnotherGamePlays() throws Exception {
        GamePlayTest.play();
        Sprite2 game = Emulator.screen();
        KeysTest.press(-7);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        KeysTest.press(-6);
        Thread.sleep(700);
        GamePlayTest.check();
        assertEquals(9, Emulator.screenNumber());
        assertFalse(ticks(game));
        // 2 is the menus' key mode.
        assertEquals(2, BoardRenderer.getIntField0(0, (Sprite2) ((Sprite2) Board.view.slots[12]).slots[12]));
        GamePlayTest.play();
        Sprite piece = (Sprite) ((Sprite2) Emulator.screen().slots[24]).slots[9];
        // This waits until the new game's piece is falling, then counts two rows in 2.1 s as in
        // the first test.
        Thread.sleep(3500);
        int row = piece.row;
        Thread.sleep(2100);
        assertTrue(piece.row >= row + 2);
    }
}
