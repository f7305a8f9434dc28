import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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

    // A game started from the menu, with no mode chosen, plays the first mode; its play mode is
    // short 0 of the game screen.
    @Test
    public void theGameScreenTakesTheFirstMode() {
        Sprite2 game = new Sprite2(35, 2293830, 164);
        Board.createDefaultChild(game);
        assertEquals(61, ((Sprite2) game.slots[24]).state);
        assertEquals(0, Board.getModeValue(0, game));
        Board.setMode((byte) 9, game);
        assertEquals(9, Board.getModeValue(0, game));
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
        for (int i = 0; i < 20; i++) {
            Board.setFrame((byte) -1, backdrop);
            BoardRenderer.pickAnimationFrame(null);
            int frame = BoardRenderer.getFrame(backdrop);
            assertTrue(frame >= 0 && frame < 8 && frame % 2 == 0);
        }
    }

    // An entry gives the elements of a range one by one.
    @Test
    public void anEntryGivesTheElementsOfARange() {
        Sprite2 entry = new Sprite2(119);
        for (int i = 0; i < 12; i++) {
            ((Vector) entry.slots[1]).addElement(new Integer(i));
        }
        Board.configureRange(1, 47, entry);
        for (int i = 1; i < 10; i++) {
            assertEquals(new Integer(i), Board.elementAt(-1, entry));
        }
        assertEquals(new Integer(0), Board.elementAt(0, entry));
    }
}
