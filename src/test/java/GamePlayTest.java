import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class GamePlayTest {
    static Throwable failure;
    static Sprite2 mode;

    // The MIDlet runs to the menu and -20 starts the game; a failure in its loop is kept.
    @BeforeClass
    public static void play() throws Exception {
        // The handler is set before the MIDlet starts, so a throw in its threads is kept and check
        // rethrows it in the test.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failure = e;
            }
        });
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.run(-20);
        // Up to 5 s for the game screen, number 70; a failure stops the wait at once.
        for (int i = 0; i < 50 && failure == null && Emulator.screenNumber() != 70; i++) {
            Thread.sleep(100);
        }
        check();
        mode = (Sprite2) Emulator.screen().slots[24];
        // The piece appears only once the countdown is over.
        for (int i = 0; i < 50 && failure == null && mode.slots[9] == null; i++) {
            Thread.sleep(100);
        }
        check();
    }

    static void check() throws Exception {
        if (failure != null) {
            throw new Exception(failure);
        }
    }

    // The countdown shows its frames, a second each, and the clock its mm:ss.
    @Test
    public void theCountdownAndTheClockShow() throws Exception {
        Sprite2 game = Emulator.screen();
        // 3.5 s lets the countdown go through its frames.
        Thread.sleep(3500);
        check();
        Sprite2 shown = (Sprite2) Board.elementAt(2, (Sprite2) ((Sprite2) game.slots[12]).slots[2]);
        assertEquals("129", text(shown));
        assertEquals("00:00", text((Sprite2) ((Sprite2) game.slots[27]).slots[9]));
        // It looks its frame up on each pass; the text table stays loaded for that.
        Sprite2 loader = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[8];
        // The entry's index is the low 15 bits of its id.
        assertNotNull(((Sprite2[]) loader.slots[1])[-2138242988 & 32767]);
    }

    // The piece falls a row a second at the first level; left moves it, a wall stops it.
    @Test
    public void thePieceFallsAndMoves() throws Exception {
        Sprite piece = (Sprite) mode.slots[9];
        assertNotNull(piece);
        int row = piece.row;
        Thread.sleep(2100);
        check();
        // 2.1 s at a row a second gives 2 rows, or 3 if a step falls just after row was read.
        assertTrue(piece.row >= row + 2 && piece.row <= row + 3);
        int col = piece.col;
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(col - 1, piece.col);
    }

    // While down is held the piece falls a row every 30 ms; let go, it falls at the level's pace.
    @Test
    public void downHeldMakesThePieceFallFast() throws Exception {
        Sprite piece = (Sprite) mode.slots[9];
        int row = piece.row;
        int down = Board.app.canvas.getKeyCode(Canvas.DOWN);
        // The key is held by calling the canvas directly, since the release has to come later.
        Board.app.canvas.keyPressed(down);
        Thread.sleep(200);
        Board.app.canvas.keyReleased(down);
        Thread.sleep(100);
        check();
        // 200 ms at a row every 30 ms is about 6 rows; 4 leaves slack for timing.
        assertTrue(piece.row >= row + 4);
        row = piece.row;
        Thread.sleep(300);
        // At the level's pace, 300 ms is one row at most.
        assertTrue(piece.row <= row + 1);
    }

    // Right held moves the piece again after 300 ms, a column every 30 ms, to the wall; left,
    // tapped twice meanwhile, leaves right held and repeating.
    @Test
    public void aHeldKeyRepeatsToTheWall() throws Exception {
        // A drop first, so a fresh piece starts at the top.
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        Sprite piece = (Sprite) mode.slots[9];
        int left = Board.app.canvas.getKeyCode(Canvas.LEFT);
        int right = Board.app.canvas.getKeyCode(Canvas.RIGHT);
        Board.app.canvas.keyPressed(right);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(60);
            Board.app.canvas.keyPressed(left);
            Board.app.canvas.keyReleased(left);
        }
        // 300 ms of delay, then about 600 ms / 30 ms = 20 steps, more than the board's 10 columns,
        // so the piece reaches the wall.
        Thread.sleep(900);
        Board.app.canvas.keyReleased(right);
        check();
        assertSame(piece, mode.slots[9]);
        // The piece cannot move one column right.
        assertFalse(BoardRenderer.canPlace(1, 0, piece));
    }

    // A key held when the canvas is hidden is let go there, since no release comes while the
    // MIDlet is frozen: shown again, the piece falls at the level's pace.
    @Test
    public void aKeyHeldIntoAHideIsLetGo() throws Exception {
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(400);
        int down = Board.app.canvas.getKeyCode(Canvas.DOWN);
        Board.app.canvas.keyPressed(down);
        Thread.sleep(100);
        // The release comes while the canvas is hidden, as it would on a device with the MIDlet
        // frozen.
        Board.app.canvas.hideNotify();
        Board.app.canvas.keyReleased(down);
        Thread.sleep(100);
        Board.app.canvas.showNotify();
        Thread.sleep(100);
        check();
        Sprite piece = (Sprite) mode.slots[9];
        int row = piece.row;
        Thread.sleep(300);
        assertTrue(piece.row <= row + 1);
    }

    // Up drops the piece, here from two rows above the floor, to where the ghost is; it lands,
    // and the next piece comes in at the top.
    @Test
    public void aDroppedPieceLandsAndTheNextComes() throws Exception {
        Sprite piece = (Sprite) mode.slots[9];
        BoardRenderer.acquireLock();
        // Row 37 is two rows above the floor, row 39.
        BoardRenderer.setOrigin(piece.col, 37, piece);
        BoardRenderer.releaseLock();
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        check();
        assertTrue(mode.slots[9] != piece);
        // The next piece starts at row 19.
        assertEquals(19, ((Sprite) mode.slots[9]).row);
        Sprite2 board = (Sprite2) mode.slots[25];
        for (Cell cell = Board.firstCell(piece.cells); cell != null; cell = cell.next) {
            assertTrue(Board.isCellFilled(cell.x, cell.y, board));
        }
    }

    // A full row is taken out and the rows above it come down one.
    @Test
    public void aFullRowClears() throws Exception {
        Sprite2 board = (Sprite2) mode.slots[25];
        Sprite2[] rows = (Sprite2[]) board.slots[6];
        BoardRenderer.acquireLock();
        for (int col = 0; col < 10; col++) {
            // Rows 38 and 39 are emptied first, so only these blocks are in them.
            BoardRenderer.releaseSlot(col, (byte) -1, rows[38]);
            BoardRenderer.releaseSlot(col, (byte) -1, rows[39]);
            // Columns 3 to 6 are left open for the piece put at (4, 39); it fills row 39.
            if (col < 3 || col > 6) {
                block(col, 39, board);
            }
        }
        // The block at (0, 38) should come down to (0, 39) once row 39 clears.
        block(0, 38, board);
        Sprite piece = new Sprite(board, 8);
        BoardRenderer.setOrigin(4, 39, piece);
        mode.slots[9] = piece;
        BoardRenderer.setIntFieldAt(11, 0, mode);
        BoardRenderer.releaseLock();
        Thread.sleep(300);
        check();
        assertTrue(Board.isCellFilled(0, 39, board));
        assertFalse(Board.isCellFilled(0, 38, board));
        assertFalse(Board.isCellFilled(5, 39, board));
        assertFalse(Board.isCellFilled(9, 39, board));
    }

    // 0 holds the piece and the next comes in, once a turn; the preview (layer 5) shows the bag's
    // next piece; in the next turn 0 brings the held piece back to its start place, not falling
    // fast though it was held while down was.
    @Test
    public void zeroHoldsThePieceOnceATurn() throws Exception {
        Sprite piece = (Sprite) mode.slots[9];
        Sprite next = ((Sprite[]) ((Sprite2) mode.slots[23]).slots[1])[0];
        int down = Board.app.canvas.getKeyCode(Canvas.DOWN);
        // Down is held during the hold, so the piece brought back later is checked as not falling
        // fast.
        Board.app.canvas.keyPressed(down);
        KeysTest.press(Canvas.KEY_NUM0);
        Board.app.canvas.keyReleased(down);
        check();
        assertSame(piece, mode.slots[11]);
        assertSame(next, mode.slots[9]);
        Sprite coming = ((Sprite[]) ((Sprite2) mode.slots[23]).slots[1])[0];
        Sprite2 preview = ((Sprite2[]) ((Sprite2) Emulator.screen().slots[14]).slots[0])[5];
        assertTrue(((Vector) preview.slots[5]).contains(Board.firstCell(coming.cells).clip));
        // A second 0 in the same turn does nothing.
        KeysTest.press(Canvas.KEY_NUM0);
        assertSame(next, mode.slots[9]);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        Sprite current = (Sprite) mode.slots[9];
        KeysTest.press(Canvas.KEY_NUM0);
        check();
        assertSame(piece, mode.slots[9]);
        assertSame(current, mode.slots[11]);
        // A piece brought back restarts at row 19.
        assertEquals(19, piece.row);
        assertFalse(piece.alternate);
    }

    static void block(int col, int row, Sprite2 board) {
        // A piece of shape 0 at (col, row), whose first cell is written into the board.
        Sprite block = new Sprite(board, 0);
        BoardRenderer.setOrigin(col, row, block);
        BoardRenderer.assignEntry(row, col, Board.firstCell(block.cells), board);
    }

    static String text(Sprite2 node) {
        byte[] data = ((Attributes) node.slots[5]).data;
        // The text ends at textLength, not at the end of the array.
        return new String(data, 0, Board.textLength(data));
    }
}
