import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapTest {

    // Game keys turn 2, 4, 5, 6, 8 and fire into the arrows and select; menus give the digits back
    // and have fire off; mode 4 turns the soft keys (26, 27: select and back) off.
    @Test
    public void keyMapsGiveTheLogicalKeys() {
        Board.app = new BoardMIDlet();
        Board.root = new Sprite2(13);
        new Sprite2(103);
        Sprite2 view = new Sprite2(40);
        Sprite2 modes = (Sprite2) ((Sprite2) view.slots[12]).slots[12];
        // Mode 2 is the menus' key map: 26 is select (5) and 27 back (6).
        BoardRenderer.setMode(2, modes);
        assertEquals(5, Board.groupOf(26, view));
        assertEquals(6, Board.groupOf(27, view));
        // In menus fire (20) gives nothing.
        assertEquals(0, Board.groupOf(20, view));
        assertEquals(11, Board.groupOf(11, view));
        assertEquals(1, Board.groupOf(1, view));
        BoardRenderer.setMode(3, modes);
        // In the game key map 9, 11, 13 and 15 give the arrows 1, 3, 4 and 2; 12 and 20 both give
        // select.
        int[] keys = { 9, 11, 13, 15, 12, 20 };
        int[] logical = { 1, 3, 4, 2, 5, 5 };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(logical[i], Board.groupOf(keys[i], view));
        }
        BoardRenderer.setMode(4, modes);
        assertEquals(0, Board.groupOf(26, view));
        assertEquals(0, Board.groupOf(27, view));
        BoardRenderer.setMode(2, modes);
        // Back in mode 2 the first five keys give themselves; 20 is left out, since fire is off in
        // menus.
        for (int i = 0; i < 5; i++) {
            assertEquals(keys[i], Board.groupOf(keys[i], view));
        }
        assertEquals(5, Board.groupOf(26, view));
    }
}
