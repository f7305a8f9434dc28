import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class LeaveGameTest {

    // A game left for the stage map (19, as the navigator opens a screen) is released: its music
    // stops, the view ticks it no more and has the start's (menus') keys again. The map's first
    // stage (shown) then starts another game with the game's keys, whose piece falls at its pace.
    @Test
    public void aGameLeftForTheStageMapLetsAnotherPlay() throws Exception {
        Emulator.start();
        // The keys are cloned because the view's key array may be changed in place later; the
        // clone keeps the menu's keys as they are now.
        short[] menuKeys = (short[]) ((short[]) Board.view.slots[10]).clone();
        GamePlayTest.play();
        Sprite2 game = Emulator.screen();
        short[] gameKeys = (short[]) ((short[]) Board.view.slots[10]).clone();
        Sprite2 hub = (Sprite2) Board.view.slots[12];
        // The relink runs inside the renderer's lock, so it cannot interleave with the view's own
        // use of the screen tree.
        BoardRenderer.acquireLock();
        BoardRenderer.relinkChildren(BoardRenderer.lookupValue(19, (Sprite2) hub.slots[6]), (Sprite2) hub.slots[6]);
        BoardRenderer.releaseLock();
        Thread.sleep(1000);
        GamePlayTest.check();
        assertEquals(12, Emulator.screenNumber());
        assertNull(((Sprite2) ((Sprite2) ((Sprite2) hub.slots[15]).slots[0]).slots[0]).slots[2]);
        assertEquals(-1, ((Vector) ((Sprite2) Board.view.slots[8]).slots[1]).indexOf(game));
        assertArrayEquals(menuKeys, (short[]) Board.view.slots[10]);
        KeysTest.press(-6);
        Thread.sleep(4000);
        Sprite piece = (Sprite) ((Sprite2) Emulator.screen().slots[24]).slots[9];
        assertArrayEquals(gameKeys, (short[]) Board.view.slots[10]);
        int row = piece.row;
        // The range of 2 to 3 rows allows for where in a fall step the 2.1 s wait happens to
        // start.
        Thread.sleep(2100);
        assertTrue(piece.row >= row + 2 && piece.row <= row + 3);
    }
}
