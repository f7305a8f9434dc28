import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GameOverHoldTest {

    // A held piece brought back onto taken cells tops the stack out as a new piece does: the game
    // ends when it lands, though by then the place of the next piece is free.
    @Test
    public void aHeldPieceBroughtBackOntoTakenCellsEndsTheGame() throws Exception {
        GamePlayTest.play();
        Sprite2 mode = GamePlayTest.mode;
        Sprite2 board = (Sprite2) mode.slots[25];
        Sprite2[] rows = (Sprite2[]) board.slots[6];
        // The first piece is held and the next comes in.
        KeysTest.press(Canvas.KEY_NUM0);
        // It is dropped, so that hold may be used again in the next turn.
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        BoardRenderer.acquireLock();
        // The current piece is moved out of rows 19 and 20 before they are filled.
        BoardRenderer.setOrigin(4, 30, (Sprite) mode.slots[9]);
        for (int col = 3; col < 7; col++) {
            GamePlayTest.block(col, 19, board);
            GamePlayTest.block(col, 20, board);
        }
        BoardRenderer.releaseLock();
        // The held piece comes back onto the taken cells.
        KeysTest.press(Canvas.KEY_NUM0);
        BoardRenderer.acquireLock();
        // The cells are freed again, so the place of the next piece is free when the held piece
        // lands.
        for (int col = 3; col < 7; col++) {
            BoardRenderer.releaseSlot(col, (byte) -1, rows[19]);
            BoardRenderer.releaseSlot(col, (byte) -1, rows[20]);
        }
        BoardRenderer.releaseLock();
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.LEFT));
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        GamePlayTest.check();
        assertEquals(10, ((Sprite2) mode.slots[7]).flags);
        assertEquals(7, (byte) Board.getModeValue(0, Emulator.screen()));
    }
}
