import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GameOverTest {

    // A piece that lands while the place of the next one (columns 3 to 6 of rows 19 and 20) is
    // taken ends the game: the rule of the mode gives 10 and the game screen stops playing (mode
    // 7); until then each piece is counted. The result shows over the game (the stack topped out:
    // popup 11), then the game over (77): its left soft key plays the stage again in the same
    // screen, a new game whose piece falls; the right one leads to the menu.
    @Test
    public void aStackThatTopsOutEndsTheGame() throws Exception {
        GamePlayTest.play();
        Sprite2 game = Emulator.screen();
        Sprite2 mode = GamePlayTest.mode;
        Sprite2 counter = (Sprite2) mode.slots[24];
        // The count of pieces before the last one lands.
        int pieces = BoardRenderer.getIntField0(1, counter);
        topOut(mode);
        assertEquals(pieces + 1, BoardRenderer.getIntField0(1, counter));
        assertEquals(10, ((Sprite2) mode.slots[7]).flags);
        assertEquals(7, (byte) Board.getModeValue(0, game));
        assertEquals(11, shown(game).state);
        KeysTest.press(-6);
        assertEquals(77, shown(game).state);
        KeysTest.press(-6);
        Thread.sleep(300);
        GamePlayTest.check();
        assertSame(game, Emulator.screen());
        // The popup is gone after the game plays again.
        assertEquals(null, game.slots[16]);
        Sprite2 again = (Sprite2) game.slots[24];
        assertNotSame(mode, again);
        // The new game's board has no blocks in rows 0 to 39.
        assertEquals(0, ModesTest.blocks(0, 39, 0, again));
        // The countdown runs a second a frame before the piece falls.
        Thread.sleep(4000);
        Sprite piece = (Sprite) again.slots[9];
        int row = piece.row;
        // 1.1 s at a row a second is at least one step down.
        Thread.sleep(1100);
        assertTrue(piece.row > row);
        topOut(again);
        assertEquals(11, shown(game).state);
        KeysTest.press(-6);
        assertEquals(77, shown(game).state);
        KeysTest.press(-7);
        // The menu is waited for up to 30 x 100 ms = 3 s.
        for (int i = 0; i < 30 && Emulator.screenNumber() != 9; i++) {
            Thread.sleep(100);
        }
        GamePlayTest.check();
        assertEquals(9, Emulator.screenNumber());
    }

    // The place of the next piece is taken and the piece dropped.
    static void topOut(Sprite2 mode) throws Exception {
        Sprite2 board = (Sprite2) mode.slots[25];
        BoardRenderer.acquireLock();
        for (int col = 3; col < 7; col++) {
            for (int row = 19; row < 21; row++) {
                GamePlayTest.block(col, row, board);
            }
        }
        // At (7, 38), clear of columns 3 to 6, the piece lands at once when dropped.
        BoardRenderer.setOrigin(7, 38, (Sprite) mode.slots[9]);
        BoardRenderer.releaseLock();
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        GamePlayTest.check();
    }

    // The result popup of the game screen, once it shows over the game.
    static Sprite2 shown(Sprite2 game) throws Exception {
        // Waits up to 3 s for the popup in slot 16 to be set and its slot 6 to be a root.
        for (int i = 0; i < 30 && (game.slots[16] == null || !BoardRenderer.isRoot((Sprite2) ((Sprite2) game.slots[16]).slots[6])); i++) {
            Thread.sleep(100);
        }
        GamePlayTest.check();
        return (Sprite2) game.slots[16];
    }
}
