import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GameOverTest {

    // A piece that lands while the place of the next one (columns 3 to 6 of rows 19 and 20) is
    // taken ends the game: the rule of the
    // mode gives 10 and the game screen stops playing (mode 7); until then each piece is counted.
    @Test
    public void aStackThatTopsOutEndsTheGame() throws Exception {
        GamePlayTest.play();
        Sprite2 mode = GamePlayTest.mode;
        Sprite2 counter = (Sprite2) mode.slots[24];
        int pieces = BoardRenderer.getIntField0(1, counter);
        Sprite2 board = (Sprite2) mode.slots[25];
        BoardRenderer.acquireLock();
        for (int col = 3; col < 7; col++) {
            for (int row = 19; row < 21; row++) {
                Sprite block = new Sprite(board, 0);
                BoardRenderer.setOrigin(col, row, block);
                BoardRenderer.assignEntry(row, col, Board.firstCell(block.cells), board);
            }
        }
        BoardRenderer.setOrigin(7, 38, (Sprite) mode.slots[9]);
        BoardRenderer.releaseLock();
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        GamePlayTest.check();
        assertEquals(pieces + 1, BoardRenderer.getIntField0(1, counter));
        assertEquals(10, ((Sprite2) mode.slots[7]).flags);
        assertEquals(7, (byte) Board.getModeValue(0, Emulator.screen()));
    }
}
