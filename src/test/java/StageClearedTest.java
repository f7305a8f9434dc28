import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StageClearedTest {

    // A game of mode 177 (won on a clear board) shown from the stage map: a piece that clears
    // every row it lands on leaves the board clear, and the next piece meets the goal (popup
    // 125, the star). The
    // stage cleared goes into the records, which are saved: short 0, the bit of stage (0, 0),
    // the trial's lock. The stage cleared (179) leads on to the stage map, and Play then offers
    // the buy dialog (screen 32, as -97 builds it), whose right soft key closes it back.
    @Test
    public void aStageClearedIsRecordedAndLeadsOn() throws Exception {
        GamePlayTest.play();
        Sprite2 hub = (Sprite2) Board.view.slots[12];
        Sprite2 records = (Sprite2) hub.slots[9];
        Sprite2 store = (Sprite2) ((Sprite2) hub.slots[5]).slots[0];
        // Read before the game starts; clearing the stage should add exactly one save.
        int saves = BoardRenderer.getIntField0(1, store);
        KeysTest.run(19);
        Sprite2 game = new Sprite2(35, 2293830, 164);
        game.slots[24] = new Sprite2(177);
        // The lock is held while the game is linked in, as for every direct change these tests
        // make to live sprites.
        BoardRenderer.acquireLock();
        BoardRenderer.relinkChildren(game, (Sprite2) hub.slots[6]);
        BoardRenderer.releaseLock();
        Sprite2 mode = (Sprite2) game.slots[24];
        // Waits up to 6 s (60 × 100 ms) for the falling piece to appear in slot 10.
        for (int i = 0; i < 60 && ((Sprite2) mode).slots[10] == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(3500);
        GamePlayTest.check();
        BoardRenderer.acquireLock();
        Sprite2 board = (Sprite2) mode.slots[25];
        // Fills every empty cell of the rows the piece covers, except the piece's own cells, so
        // that landing the piece completes each of those rows.
        for (Cell cell = Board.firstCell(((Sprite) mode.slots[10]).cells); cell != null; cell = cell.next) {
            for (int col = 0; col < 10; col++) {
                if (!Board.isCellFilled(col, cell.y, board) && !isGhostAt(col, cell.y, mode)) {
                    GamePlayTest.block(col, cell.y, board);
                }
            }
        }
        BoardRenderer.releaseLock();
        // Each UP lands the current piece; the first clears the board and the second meets the
        // goal.
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(500);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(500);
        assertEquals(125, GameOverTest.shown(game).state);
        KeysTest.press(-6);
        assertEquals(179, GameOverTest.shown(game).state);
        assertEquals(1, Board.readValue(0, records));
        assertTrue(BoardRenderer.testBit((byte) 0, (byte) 0, records));
        assertEquals(saves + 1, BoardRenderer.getIntField0(1, store));
        KeysTest.press(-7);
        // Waits up to 3 s (30 × 100 ms) for the stage map, screen 12.
        for (int i = 0; i < 30 && Emulator.screenNumber() != 12; i++) {
            Thread.sleep(100);
        }
        assertEquals(12, Emulator.screenNumber());
        KeysTest.run(19);
        Thread.sleep(500);
        GamePlayTest.check();
        assertEquals(32, Emulator.screenNumber());
        assertEquals(-100, DialogTest.command((Sprite2) Emulator.screen().slots[6]));
        KeysTest.press(-7);
        assertEquals(12, Emulator.screenNumber());
    }

    /**
     * True where (col, row) is one of the cells of the piece in slot 10.
     */
    static boolean isGhostAt(int col, int row, Sprite2 mode) {
        for (Cell cell = Board.firstCell(((Sprite) mode.slots[10]).cells); cell != null; cell = cell.next) {
            if (cell.x == col && cell.y == row) {
                return true;
            }
        }
        return false;
    }
}
