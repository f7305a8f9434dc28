import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ModeSelectTest {

    private static Sprite2 hub() {
        return (Sprite2) Board.view.slots[12];
    }

    private static int[] best() {
        return (int[]) ((Sprite2) hub().slots[9]).slots[8];
    }

    /* Whether row i of the list shows a check: its check (a list of two) has the second face. */
    private static int check(Sprite2 screen, int i) {
        return Board.getInt(2, BoardRenderer.getTagAt(1, BoardRenderer.itemAt(i, (Sprite2) screen.slots[10])));
    }

    // No command of the code makes the mode-select list (type 16); it is shown here the way
    // Board.runCommand shows a screen. Its first showing merges the first group of the stage
    // table (modes 0 to 3, best 0) into the records: a best goes up only where the table's is
    // higher, and each of those modes is checked. Only modes with a best show; '*' checks all
    // shown rows, and again unchecks them, and the left soft button shows while one is checked.
    @Test
    public void firstShowingRaisesBestsOnlyWhenHigherAndStarChecksAll() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        BoardRenderer.acquireLock();
        Sprite2 records = (Sprite2) hub().slots[9];
        Sprite2 progress = (Sprite2) hub().slots[10];
        // An x of 0 lets this showing count as the first; the merge sets it to 1, which is checked
        // below.
        records.x = 0;
        // Every mode starts with no best (-1) and unchecked, so anything set afterwards comes from
        // the merge.
        for (int i = 0; i < 14; i++) {
            best()[i] = -1;
            Board.setUnlocked(i, false, progress);
        }
        // Mode 0's 90 is above the table's 0 and must stay. Mode 5 lies outside the first group,
        // so it keeps 7, shows, and stays unchecked.
        best()[0] = 90;
        best()[5] = 7;
        Sprite2 screen = new Sprite2(16);
        BoardRenderer.relinkChildren(screen, (Sprite2) hub().slots[6]);
        BoardRenderer.releaseLock();
        Thread.sleep(500);
        assertTrue(screen == Emulator.screen());

        assertEquals(90, best()[0]);
        assertEquals(0, best()[1]);
        assertEquals(0, best()[3]);
        // Mode 4 is outside the group and has no best, so it stays at -1 and its row stays hidden.
        assertEquals(-1, best()[4]);
        assertEquals(7, best()[5]);
        assertEquals(1, records.x);
        for (int i = 0; i < 14; i++) {
            assertEquals(i <= 3, Board.isCompleted(i, progress));
            Sprite2 row = BoardRenderer.itemAt(i, (Sprite2) screen.slots[10]);
            assertEquals(i <= 3 || i == 5, BoardRenderer.isVisible(row));
        }
        assertEquals(1, check(screen, 3));
        assertEquals(0, check(screen, 5));
        Sprite2 left = (Sprite2) ((Sprite2) screen.slots[6]).slots[0];
        assertTrue(BoardRenderer.isVisible(left));

        // The first '*' checks every shown row, including mode 5, but the hidden mode 4 stays
        // unchecked.
        KeysTest.press(Canvas.KEY_STAR);
        assertTrue(Board.isCompleted(5, progress));
        assertFalse(Board.isCompleted(4, progress));
        assertEquals(1, check(screen, 5));
        // With every shown row now checked, '*' unchecks them all, and the left soft button goes
        // with the last check.
        KeysTest.press(Canvas.KEY_STAR);
        assertFalse(Board.isCompleted(0, progress));
        assertEquals(0, check(screen, 0));
        assertFalse(BoardRenderer.isVisible(left));
    }
}
