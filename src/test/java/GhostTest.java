import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GhostTest {

    // The options' second toggle turned on, a game's falling piece has a ghost of its kind where a
    // hard drop lands it; the ghost follows the piece left, and turns with it, and a held piece's
    // ghost gives way to the new piece's.
    @Test
    public void theSecondOptionShowsTheGhost() throws Exception {
        Emulator.start();
        // This opens the menu, then the options; item 1 of the list is the second toggle.
        KeysTest.run(-18);
        KeysTest.run(-22);
        Sprite2 list = KeysTest.list();
        while (Board.getInt(2, list) != 1) {
            KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        }
        Sprite2 settings = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[10];
        int shown = settings.flags;
        // Each press flips the toggle; if it is now off, a second press turns it back on, so the
        // ghost shows.
        KeysTest.press(-6);
        assertEquals(1 - shown, settings.flags);
        if (settings.flags == 0) {
            KeysTest.press(-6);
        }
        KeysTest.press(-7);
        // This starts a game, then waits up to 5 s for its screen (70) and for its first piece.
        KeysTest.run(-20);
        for (int i = 0; i < 50 && Emulator.screenNumber() != 70; i++) {
            Thread.sleep(100);
        }
        Sprite2 mode = (Sprite2) Emulator.screen().slots[24];
        for (int i = 0; i < 50 && mode.slots[9] == null; i++) {
            Thread.sleep(100);
        }
        Sprite piece = (Sprite) mode.slots[9];
        Sprite ghost = (Sprite) mode.slots[10];
        assertNotNull(ghost);
        assertEquals(piece.kind, ghost.kind);
        int col = piece.col;
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(col - 1, ghost.col);
        int row = ghost.row;
        // Up drops the piece, so it ends on the row the ghost showed.
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        assertEquals(row, piece.row);
        // This waits out the drop's 300 ms trail so the next piece is in.
        Thread.sleep(300);
        KeysTest.press(Canvas.KEY_NUM5);
        piece = (Sprite) mode.slots[9];
        assertEquals(piece.rotation, ((Sprite) mode.slots[10]).rotation);
        KeysTest.press(Canvas.KEY_NUM0);
        piece = (Sprite) mode.slots[9];
        ghost = (Sprite) mode.slots[10];
        assertEquals(0, piece.rotation);
        assertEquals(piece.kind, ghost.kind);
        assertEquals(0, ghost.rotation);
        assertEquals(piece.col, ghost.col);
    }
}
