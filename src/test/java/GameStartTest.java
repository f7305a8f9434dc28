/*
 * Checks how the backdrop's frame is picked: with the settings' y at 0 it takes their height, and
 * with y at 1 it is a random even value below the theme count stored in short 6 of the hub's slot
 * 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameStartTest {
    private Sprite2 hub;

    @Before
    public void newView() {
        Board.root = new Sprite2(13);
        new Sprite2(103);
        hub = (Sprite2) new Sprite2(40).slots[12];
    }

    // The backdrop theme: the one the settings keep, or in their mode 1 a random even one of the
    // themes the records count (short 6).
    @Test
    public void theThemeIsPickedBeforeTheBackdrop() {
        Sprite2 settings = (Sprite2) hub.slots[10];
        Sprite2 backdrop = (Sprite2) hub.slots[1];
        settings.y = 0;
        settings.height = 3;
        assertEquals(1540143, BoardRenderer.pickAnimationFrame(null));
        assertEquals(3, BoardRenderer.getFrame(backdrop));
        settings.y = 1;
        Board.setShort(6, 8, (Sprite2) hub.slots[9]);
        int seen = 0;
        for (int i = 0; i < 20; i++) {
            // Frame -1 clears the last pick; with a count of 8, only frames 0, 2, 4 and 6 pass.
            Board.setFrame((byte) -1, backdrop);
            BoardRenderer.pickAnimationFrame(null);
            int frame = BoardRenderer.getFrame(backdrop);
            assertTrue(frame >= 0 && frame < 8 && frame % 2 == 0);
            seen |= 1 << frame;
        }
        // Twenty draws over four frames almost never give one frame alone, so this shows the pick
        // varies.
        assertTrue(Integer.bitCount(seen) > 1);
    }
}
