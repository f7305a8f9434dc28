import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModesTest {

    /**
     * The emulator is started and the menu shown once, for all the tests in this class.
     */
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
            // Slot 13 is set before setupGame, in the order that Board.showPending uses.
            game.slots[13] = new Sprite2((Sprite2) game.slots[24], 8);
            BoardRenderer.setupGame(game);
            return (Sprite2) game.slots[24];
        } finally {
            BoardRenderer.releaseLock();
        }
    }

    /* How many cells of rows i to j of the mode's board are filled with blocks of kind k; each
       is shown in the stack's layer 3 with the picture of its kind. */
    static int blocks(int i, int j, int k, Sprite2 mode) {
        int n = 0;
        Sprite2 board = (Sprite2) mode.slots[25];
        Sprite2 stack = ((Sprite2[]) ((Sprite2) mode.slots[8]).slots[0])[3];
        // The board is 40 rows of 10 cells; rows count down from 0 at the top to 39 at the bottom.
        for (int row = 0; row < 40; row++) {
            for (int col = 0; col < 10; col++) {
                if (Board.isCellFilled(col, row, board)) {
                    // Any filled cell outside rows i to j fails the test instead of just going
                    // uncounted.
                    assertTrue(row >= i && row <= j);
                    Cell cell = ((Cell[]) ((Sprite2[]) board.slots[6])[row].slots[0])[col];
                    assertEquals(k, cell.kind);
                    assertSame(stack, cell.clip.owner);
                    assertTrue(cell.clip.frames != null);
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
        // Over all 40 rows, 0 means no cell of the board is filled at all.
        assertEquals(0, blocks(0, 39, 0, mode));
        Sprite2 bag = (Sprite2) mode.slots[23];
        Sprite next = ((Sprite[]) bag.slots[1])[0];
        // A piece made from the bag's first type must have the same kind as the piece shown as
        // next.
        assertEquals(BoardRenderer.newPiece(((byte[]) bag.slots[3])[0], mode).kind, next.kind);
        assertEquals(1, BoardRenderer.getIntField0(0, bag));
    }

    // Mode 9: its bundle's six blocks of kind 9 in rows 32 to 39, none next to another; its two
    // column markers over a random column (short 5), 56 + 13 a column from the left.
    @Test
    public void mode9PlacesItsBlocksAndMarksAColumn() {
        Sprite2 mode = start(9);
        assertEquals(6, blocks(32, 39, 9, mode));
        assertEquals(6, BoardRenderer.getIntField1(13, mode));
        // For example, a short 5 of 3 gives x = 56 + 3 * 13 = 95, which puts the second marker at
        // 94.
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
        // Marker y is 6 + (row - 20) * 13; for example, row 30 gives 136.
        assertEquals(6 + (left - 20) * 13, ((Sprite2) mode.slots[34]).y);
        assertEquals(6 + (right - 20) * 13, ((Sprite2) mode.slots[36]).y);
        // Each colour moves the marker's frame offset by 40, so colour 6 starts at 240.
        assertEquals(40 * colour, ((short[]) ((Sprite2) mode.slots[34]).slots[2])[0]);
    }

    // Mode 177: its marker row (int 27, 30) is where the marker stands, 13 a row, beside the board.
    @Test
    public void mode177SetsItsMarkerRow() {
        Sprite2 mode = start(177);
        assertEquals(30, BoardRenderer.getIntField1(26, mode));
        assertEquals(52, ((Sprite2) mode.slots[31]).x);
        // 21 + 11 * 13 = 164, which is 11 rows of 13 pixels below y 21.
        assertEquals(21 + 11 * 13, ((Sprite2) mode.slots[31]).y);
    }

    // Mode 69: its two signs take opposite sides of {6, 1}; side 6 first shows pictures 35 and
    // 36 of its bundle, side 1 first pictures 34 and 37.
    @Test
    public void mode69TakesOppositeSides() {
        Sprite2 mode = start(69);
        // The sides are 6 and 1, so their sum of 7 holds when each sign has taken a different one.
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

    // Mode 96: before its first piece its five garbage rows rise from the bottom, one each time
    // effect 5 plays, each with 1 or 2 holes (ints 25 and 24); then the holes of the bottom row
    // are counted (int 27) and marked, the first piece comes and lands on the garbage.
    @Test
    public void mode96RaisesItsGarbageRowsBeforeItsFirstPiece() throws Exception {
        Sprite2 mode = start(96);
        // Down let go through the game's key repeat while no piece has come yet does nothing.
        Sprite2 repeat = new Sprite2(mode, 8);
        BoardRenderer.dispatchChain(repeat, -121, 2, repeat);
        enter(mode);
        // The early key must have left this field at 0.
        assertEquals(0, BoardRenderer.getIntField1(10, mode));
        int cells = blocks(35, 39, 8, mode);
        // Five rows of 10 cells with 1 or 2 holes each hold between 50 - 10 = 40 and 50 - 5 = 45
        // cells.
        assertTrue(cells >= 40 && cells <= 45);
        for (int row = 35; row < 40; row++) {
            int holes = 0;
            for (int col = 0; col < 10; col++) {
                holes += Board.isCellFilled(col, row, (Sprite2) mode.slots[25]) ? 0 : 1;
            }
            assertTrue(holes == 1 || holes == 2);
            if (row == 39) {
                assertEquals(holes, BoardRenderer.getIntField1(27, mode));
                // There is one marker node for each hole of the bottom row.
                assertEquals(holes, ((Node[]) mode.slots[32]).length);
            }
        }
        land(mode);
        assertEquals(1, BoardRenderer.getIntField0(1, (Sprite2) mode.slots[24]));
        assertEquals(3, ((Sprite2) mode.slots[7]).flags);
        assertTrue(mode.slots[9] != null);
        int filled = 0;
        // All 400 cells are walked as col i % 10 and row i / 10; for example, i = 397 is col 7,
        // row 39.
        for (int i = 0; i < 400; i++) {
            filled += Board.isCellFilled(i % 10, i / 10, (Sprite2) mode.slots[25]) ? 1 : 0;
        }
        // The landed piece adds its four cells; this holds only if it completes no row.
        assertEquals(cells + 4, filled);
    }

    // Mode 1: five blocks of kind 11 in rows 32 to 39; each block's upper sprite sits 4 left of
    // and 17 above its lower one, and layer 8 paints its picture there.
    @Test
    public void mode1MarksEachBlockWithTwoSprites() {
        Sprite2 mode = start(1);
        assertEquals(5, blocks(32, 39, 11, mode));
        for (int i = 0; i < 5; i++) {
            Node upper = ((Node[]) mode.slots[31])[i];
            Node lower = ((Node[]) mode.slots[32])[i];
            assertEquals(lower.x - 4, upper.x);
            assertEquals(lower.y - 17, upper.y);
        }
        // The image and context are both 240 by 320, and the clip covers all of it, so nothing
        // layer 8 paints is cut off.
        Image image = Image.createImage(240, 320);
        Sprite2 context = new Sprite2(new int[] { 240, 320, 0 }, 59);
        context.slots[9] = image.getGraphics();
        Board.setClip((short) 0, (short) 0, (short) 240, (short) 320, context);
        Board.drawChild(context, ((Sprite2[]) ((Sprite2) mode.slots[8]).slots[0])[8]);
        Node upper = ((Node[]) mode.slots[31])[0];
        int[] rgb = new int[1];
        // The pixel is sampled 2 in from the upper sprite's corner, inside its picture.
        image.getRGB(rgb, 0, 1, upper.x + 2, upper.y + 2, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing.
        assertEquals(0xB4B4B4, rgb[0] & 0xFFFFFF);
    }

    // Modes 153 and 71: the picker shows the picture of entry 43 (their int 24) in layer 0; mode
    // 71 lays its marker in layer 8.
    @Test
    public void modes153And71ShowTheirPicture() {
        for (int t : new int[] { 153, 71 }) {
            Sprite2 mode = start(t);
            Sprite2 picker = (Sprite2) mode.slots[31];
            Sprite2[] layers = (Sprite2[]) ((Sprite2) mode.slots[8]).slots[0];
            assertEquals(43, BoardRenderer.getIntField0(0, picker));
            assertSame(layers[0], ((Sprite2) picker.slots[4]).slots[1]);
            if (t == 71) {
                assertSame(layers[8], ((Sprite2) mode.slots[32]).slots[1]);
            }
        }
    }

    // Mode 52: the piece it deals next carries its int 27, 20.
    @Test
    public void mode52GivesTheNextPieceItsCount() {
        Sprite2 mode = start(52);
        assertEquals(20, Board.getChildAt(0, (Sprite2) mode.slots[23]).count);
        assertEquals(1, ((short[]) mode.slots[32])[4]);
    }

    // Mode 118: ten sprites, each with two tables of three pairs; it counts down from int 24, 5.
    // The game screen's panel, made before the mode's own setup, has the four trail parts of a
    // hard drop that its int 26 asks for.
    @Test
    public void mode118SetsUpTenSprites() {
        Sprite2 mode = start(118);
        assertEquals(10, ((Node[]) mode.slots[31]).length);
        // Three pairs make six shorts in each table.
        assertEquals(6, ((short[][]) mode.slots[34])[9].length);
        assertEquals(5, BoardRenderer.getIntField1(30, mode));
        assertEquals(4, ((Sprite2[]) ((Sprite2) mode.slots[4]).slots[4]).length);
    }

    // Mode 26: four blocks of kind 10 in rows 34 to 39 and twelve tiles (int 26) of block 34.
    @Test
    public void mode26MakesItsTiles() {
        Sprite2 mode = start(26);
        assertEquals(4, blocks(34, 39, 10, mode));
        assertEquals(12, BoardRenderer.getIntField1(26, mode));
        Node[] tiles = (Node[]) mode.slots[31];
        assertTrue(tiles[0].frames != null);
        // The first and last of the twelve tiles share one frames array.
        assertSame(tiles[0].frames, tiles[11].frames);
    }

    // Mode 26: after a piece, a block with a cell on it shows a stack of two tiles in layer 7,
    // 13 pixels apart, and its anchor in layer 8; effects 6 and 7 play for 2 * 100 + 350 ms.
    @Test
    public void mode26StacksTilesOnItsCoveredBlocks() {
        Sprite2 mode = start(26);
        Sprite block = BoardRenderer.headOf((Sprite2) ((Sprite2) ((Sprite2) mode.slots[25]).slots[3]).slots[0]);
        // Row - 1 is the cell just above the block's head, since rows grow downward.
        GamePlayTest.block(block.col, block.row - 1, (Sprite2) mode.slots[25]);
        BoardRenderer.applyRules((Sprite2) mode.slots[7]);
        Node cell = Board.firstCell(block.cells).clip;
        Node[] tiles = (Node[]) mode.slots[31];
        Sprite2[] layers = (Sprite2[]) ((Sprite2) mode.slots[8]).slots[0];
        assertSame(layers[7], tiles[1].owner);
        // Tile 0 stands 13 pixels above tile 1.
        assertEquals(cell.y - 13, tiles[0].y);
        assertEquals(cell.y, tiles[1].y);
        assertEquals(cell.x, tiles[1].x);
        Node anchor = ((Node[]) mode.slots[32])[0];
        assertSame(layers[8], anchor.owner);
        assertEquals(50 + cell.x - 4, anchor.x);
        Sprite2[] effects = (Sprite2[]) ((Sprite2) mode.slots[3]).slots[0];
        // 550 = 2 * 100 + 350, the time effect 6 plays.
        assertEquals(550, BoardRenderer.getIntField0(0, effects[6]));
        assertTrue(BoardRenderer.isSlotActive((byte) 7, (Sprite2) mode.slots[3]));
    }

    /* The mode's game plays (Board.play, the MIDlet's loop ticking its effects) until its first
       piece comes. */
    static void enter(Sprite2 mode) throws Exception {
        // This runs at most 300 ticks of 20 ms, about 6 s, and stops as soon as slot 9 holds a
        // piece. It does not fail if none comes; the callers' asserts do.
        for (int i = 0; i < 300 && mode.slots[9] == null; i++) {
            BoardRenderer.acquireLock();
            try {
                Board.play(20, mode);
            } finally {
                BoardRenderer.releaseLock();
            }
            // The sleep is outside the lock, so the MIDlet's loop can tick effects between steps.
            Thread.sleep(20);
        }
    }

    /* The mode's game plays (Board.play) until its piece, put down at row 36 (31 over mode 96's
       garbage), lands. */
    static void land(Sprite2 mode) throws Exception {
        enter(mode);
        BoardRenderer.acquireLock();
        try {
            Sprite piece = (Sprite) mode.slots[9];
            // Row 36 puts the piece near the bottom. Mode 96's five garbage rows fill rows 35 to
            // 39, so its piece starts at 31, above them.
            BoardRenderer.setOrigin(piece.col, mode.state == 96 ? 31 : 36, piece);
            // The piece has landed once slot 9 holds another piece; this gives up after 100 steps
            // of 1000 ms.
            for (int i = 0; i < 100 && mode.slots[9] == piece; i++) {
                Board.play(1000, mode);
            }
        } finally {
            BoardRenderer.releaseLock();
        }
    }

    // Every mode plays a piece to landing: its rule runs (its counter counts the piece) and the
    // game goes on (3) with the next piece.
    @Test
    public void everyModePlaysAPieceAndRunsItsRule() throws Exception {
        for (int t : new int[] { 61, 141, 9, 1, 153, 52, 168, 177, 69, 118, 71, 102, 26, 96 }) {
            Sprite2 mode = start(t);
            land(mode);
            assertEquals(1, BoardRenderer.getIntField0(1, (Sprite2) mode.slots[24]));
            assertEquals(3, ((Sprite2) mode.slots[7]).flags);
            assertTrue(mode.slots[9] != null);
        }
    }

    // Mode 69: a piece's label names its type; one of 1 or 6 becomes the side in play (short 6),
    // 3 keeps the side of the piece before; short 9 follows.
    @Test
    public void mode69TakesItsSideFromThePieceLabel() throws Exception {
        Sprite2 mode = start(69);
        enter(mode);
        short side = Board.getShort(6, mode);
        land(mode);
        Sprite piece = (Sprite) mode.slots[9];
        byte type = Board.toPieceType(Board.toText(piece.label));
        // Type 3 keeps the side from before this piece; any other type becomes the side.
        assertEquals(type == 3 ? side : type, Board.getShort(6, mode));
        assertEquals(Board.getShort(6, mode), Board.getShort(9, mode));
    }

    // Mode 102: while its short 4 is set the square cannot pass column 4 (its well is 5 wide).
    @Test
    public void mode102NarrowsItsWell() {
        Sprite2 mode = start(102);
        Sprite block = BoardRenderer.newPiece((byte) 3, mode);
        // The square starts at column 3, where one step right is still inside columns 0 to 4;
        // setting short 4 refuses that step.
        BoardRenderer.setOrigin(3, 30, block);
        assertTrue(BoardRenderer.canPlace(1, 0, block));
        Board.setShort(4, (short) 1, mode);
        assertTrue(!BoardRenderer.canPlace(1, 0, block));
    }

    // Mode 177: a cell on its marker row (30) ends the game (7, controller 10); a board left
    // clear reaches its goal (int 23).
    @Test
    public void mode177EndsAtItsMarkerRowAndIsWonOnAClearBoard() {
        Sprite2 mode = start(177);
        Sprite2 controller = (Sprite2) mode.slots[7];
        BoardRenderer.applyRules(controller);
        // An empty board reaches the goal on the first rule run.
        assertEquals(1, BoardRenderer.getIntField1(23, mode));
        GamePlayTest.block(2, 30, (Sprite2) mode.slots[25]);
        // The goal is reset to 0 so the next run decides afresh, now with a cell on row 30.
        BoardRenderer.setIntFieldAt(23, 0, mode);
        BoardRenderer.applyRules(controller);
        assertEquals(7, BoardRenderer.getIntField1(4, mode));
        assertEquals(10, controller.flags);
    }

    // Mode 118: when its count (int 30) runs out, blocks above row 20 are taken out and the count
    // starts again from int 24.
    @Test
    public void mode118TakesOutBlocksAboveRow20() {
        Sprite2 mode = start(118);
        Sprite2 board = (Sprite2) mode.slots[25];
        Sprite block = BoardRenderer.createPiece((byte) 9, mode);
        BoardRenderer.setOrigin(4, 12, block);
        // Row 12 is above row 20, so the next count-out takes this cell.
        BoardRenderer.assignEntry(12, 4, Board.firstCell(block.cells), board);
        // A count of 0 runs out on the next rule run.
        BoardRenderer.setIntFieldAt(30, 0, mode);
        BoardRenderer.applyRules((Sprite2) mode.slots[7]);
        assertTrue(!Board.isCellFilled(4, 12, board));
        assertEquals(null, BoardRenderer.headOf((Sprite2) ((Sprite2) board.slots[3]).slots[0]));
        assertEquals(5, BoardRenderer.getIntField1(30, mode));
    }

    // Every mode's game, shown, plays to its top-out (popup 11, then 77) and is left for the
    // menu (9) after a move: the game screen lets its mode go, and the mode its effects in the
    // hub's registry (5 to 13).
    // Mode 153's rule has no top-out (resolveNode), so it is left through its list.
    @Test
    public void everyModeEndsAndIsLeft() throws Exception {
        GamePlayTest.play();
        Sprite2 hub = (Sprite2) Board.view.slots[12];
        Sprite2[] effects = (Sprite2[]) ((Sprite2) hub.slots[0]).slots[0];
        for (int t : new int[] { 141, 9, 1, 153, 52, 168, 177, 69, 118, 71, 102, 26, 96 }) {
            // (The modes set up by the other tests here are never released.)
            java.util.Arrays.fill(effects, 5, 14, null);
            Sprite2 game = new Sprite2(35, 2293830, 164);
            Sprite2 mode = (Sprite2) (game.slots[24] = new Sprite2(t));
            BoardRenderer.acquireLock();
            BoardRenderer.relinkChildren(game, (Sprite2) hub.slots[6]);
            BoardRenderer.releaseLock();
            // This waits up to 8 s for the mode's first piece.
            for (int i = 0; i < 80 && mode.slots[9] == null; i++) {
                Thread.sleep(100);
            }
            // A move is made before the top-out, as leaving requires "after a move".
            KeysTest.press(Board.app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
            GameOverTest.topOut(mode);
            if (t != 153) {
                assertEquals(11, GameOverTest.shown(game).state);
                KeysTest.press(-6);
                assertEquals(77, GameOverTest.shown(game).state);
                KeysTest.press(-7);
            } else {
                KeysTest.press(-7);
                KeysTest.press(Board.app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
                KeysTest.press(Board.app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
                KeysTest.press(-6);
            }
            // This waits up to 5 s for the menu (screen 9).
            for (int i = 0; i < 50 && Emulator.screenNumber() != 9; i++) {
                Thread.sleep(100);
            }
            GamePlayTest.check();
            assertEquals(null, game.slots[24]);
            for (int b = 5; b < 14; b++) {
                assertEquals(null, effects[b]);
            }
        }
    }

    // Mode 141 counts a piece when blocks of its colour join its marker rows, from the first
    // column of the left one's to the last of the right one's, in at most 15 steps.
    @Test
    public void mode141CountsAPathBetweenItsMarkerRows() {
        Sprite2 mode = start(141);
        Sprite2 board = (Sprite2) mode.slots[25];
        BoardRenderer.setIntFieldAt(25, 30, mode);
        // The left marker row is 30 and the right is 31. Columns 0 to 4 of row 30 and 5 to 9 of
        // row 31 touch only at a corner, so there is no path yet.
        BoardRenderer.setIntFieldAt(28, 31, mode);
        Board.setShort(5, (short) 0, mode);
        for (int col = 0; col < 5; col++) {
            GamePlayTest.block(col, 30, board);
            GamePlayTest.block(col + 5, 31, board);
        }
        BoardRenderer.applyRules((Sprite2) mode.slots[7]);
        assertEquals(0, BoardRenderer.getIntField0(0, (Sprite2) mode.slots[24]));
        // The block at column 4, row 31 joins the rows: 4 steps right, 1 down and 5 right make 10
        // steps, within the limit of 15.
        GamePlayTest.block(4, 31, board);
        BoardRenderer.applyRules((Sprite2) mode.slots[7]);
        assertEquals(1, BoardRenderer.getIntField0(0, (Sprite2) mode.slots[24]));
    }
}
