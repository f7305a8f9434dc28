import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModesTest {

    @BeforeClass
    public static void menu() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
    }

    /* A game screen with the mode of type t in its slot 24, loaded and set up as Board.showPending
       does before it shows it (not shown here, so the mode does not play). */
    static Sprite2 start(int t) {
        BoardRenderer.acquireLock();
        try {
            Sprite2 game = new Sprite2(35, 2293830, 164);
            game.slots[24] = new Sprite2(t);
            BoardRenderer.createChildren(game);
            game.slots[13] = new Sprite2((Sprite2) game.slots[24], 8);
            BoardRenderer.dispatchCommand(game);
            return (Sprite2) game.slots[24];
        } finally {
            BoardRenderer.releaseLock();
        }
    }

    /* How many cells of rows i to j of the mode's board are filled with blocks of kind k. */
    static int blocks(int i, int j, int k, Sprite2 mode) {
        int n = 0;
        Sprite2 board = (Sprite2) mode.slots[25];
        for (int row = 0; row < 40; row++) {
            for (int col = 0; col < 10; col++) {
                if (Board.isCellFilled(col, row, board)) {
                    assertTrue(row >= i && row <= j);
                    assertEquals(k, ((Cell[]) ((Sprite2[]) board.slots[6])[row].slots[0])[col].kind);
                    n++;
                }
            }
        }
        return n;
    }

    // The first mode has no parameters; its board starts empty, with the next piece from its
    // bag.
    @Test
    public void theFirstModeStartsOnAnEmptyBoardWithTheNextPiece() {
        Sprite2 mode = start(61);
        assertEquals(0, blocks(0, 39, 0, mode));
        Sprite2 bag = (Sprite2) mode.slots[23];
        Sprite next = ((Sprite[]) bag.slots[1])[0];
        assertEquals(BoardRenderer.createNode(((byte[]) bag.slots[3])[0], mode).kind, next.kind);
        assertEquals(1, BoardRenderer.getIntField0(0, bag));
    }

    // Mode 9: its bundle's six blocks of kind 9 in rows 32 to 39, none next to another; its two
    // column markers over a random column (short 5), 56 + 13 a column from the left.
    @Test
    public void mode9PlacesItsBlocksAndMarksAColumn() {
        Sprite2 mode = start(9);
        assertEquals(6, blocks(32, 39, 9, mode));
        assertEquals(6, BoardRenderer.getIntField1(13, mode));
        int x = 56 + Board.getShort(5, mode) * 13;
        assertEquals(x, ((Sprite2) mode.slots[31]).x);
        assertEquals(x - 1, ((Sprite2) mode.slots[32]).x);
    }

    // Mode 168: four blocks of kind 13 in rows 30 to 36, each in a column of its own; int 25 is
    // three rows below the lowest row of them.
    @Test
    public void mode168PlacesOneBlockAColumn() {
        Sprite2 mode = start(168);
        assertEquals(4, blocks(30, 36, 13, mode));
        Sprite2 board = (Sprite2) mode.slots[25];
        for (int col = 0; col < 10; col++) {
            int n = 0;
            for (int row = 0; row < 40; row++) {
                n += Board.isCellFilled(col, row, board) ? 1 : 0;
            }
            assertTrue(n <= 1);
        }
        assertEquals(38, BoardRenderer.getIntField1(25, mode));
    }

    // Mode 141: two random marker rows between 30 and 37 and a piece colour from its table; the
    // markers stand left and right of the board at those rows, in the colour's marker colour.
    @Test
    public void mode141MarksTwoRows() {
        Sprite2 mode = start(141);
        int left = BoardRenderer.getIntField1(25, mode);
        int right = BoardRenderer.getIntField1(28, mode);
        assertTrue(left >= 30 && left <= 37 && right >= 30 && right <= 37);
        int colour = Board.getShort(5, mode);
        assertTrue(colour >= 0 && colour <= 6);
        assertEquals(6 + (left - 20) * 13, ((Sprite2) mode.slots[34]).y);
        assertEquals(6 + (right - 20) * 13, ((Sprite2) mode.slots[36]).y);
        assertEquals(40 * colour, ((short[]) ((Sprite2) mode.slots[34]).slots[2])[0]);
    }

    // Mode 177: its marker row (int 27, 30) is where the marker stands, 13 a row, beside the board.
    @Test
    public void mode177SetsItsMarkerRow() {
        Sprite2 mode = start(177);
        assertEquals(30, BoardRenderer.getIntField1(26, mode));
        assertEquals(52, ((Sprite2) mode.slots[31]).x);
        assertEquals(21 + 11 * 13, ((Sprite2) mode.slots[31]).y);
    }

    // Mode 69: its two signs take opposite sides of {6, 1}; side 6 first shows pictures 35 and
    // 36 of its bundle, side 1 first pictures 34 and 37.
    @Test
    public void mode69TakesOppositeSides() {
        Sprite2 mode = start(69);
        assertEquals(7, Board.getShort(7, mode) + Board.getShort(8, mode));
        Sprite2 bundle = (Sprite2) ((Sprite2) mode.slots[12]).slots[1];
        boolean six = Board.getShort(7, mode) == 6;
        assertSame(Board.elementAt(six ? 35 : 34, bundle), ((Cursor) Board.elementAt(32, bundle)).clip);
        assertSame(Board.elementAt(six ? 36 : 37, bundle), ((Cursor) Board.elementAt(33, bundle)).clip);
    }

    // Mode 102: its two overlays (elements 25 and 26 of its bundle) go into layers 7 and 8.
    @Test
    public void mode102LaysItsOverlays() {
        Sprite2 mode = start(102);
        Sprite2[] layers = (Sprite2[]) ((Sprite2) mode.slots[8]).slots[0];
        assertSame(layers[7], ((Sprite2) mode.slots[32]).slots[1]);
        assertSame(layers[8], ((Sprite2) mode.slots[31]).slots[1]);
    }

    // Mode 96: the garbage rows still to rise (int 10) are its int 26, 5.
    @Test
    public void mode96CountsItsGarbageRows() {
        Sprite2 mode = start(96);
        assertEquals(5, BoardRenderer.getIntField1(10, mode));
    }
}
