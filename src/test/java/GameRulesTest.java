import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameRulesTest {
    /**
     * The seven piece kinds a game uses; 6 is the square and 8 the long piece.
     */
    private static final int[] KINDS = { 1, 2, 4, 5, 6, 7, 8 };
    private Sprite2 mode;
    private Sprite2 board;

    // A first game mode (type 61) with its board, and the view the moves read; the ghost (the
    // second option) is off, since its blocks come from the archive.
    @Before
    public void newMode() {
        Board.root = new Sprite2(13);
        new Sprite2(103);
        new Sprite2(40);
        ((Sprite2) ((Sprite2) Board.view.slots[12]).slots[10]).flags = 0;
        mode = new Sprite2(61);
        board = (Sprite2) mode.slots[25];
    }

    /**
     * Marks (col, row) filled by putting the first cell of a new kind-0 piece into the board's row
     * array: rows are slot 6 of the board, columns slot 0 of a row.
     */
    private void fill(int col, int row) {
        Sprite block = piece(0, col, row, 0);
        ((Cell[]) ((Sprite2[]) board.slots[6])[row].slots[0])[col] = Board.firstCell(block.cells);
    }

    // Whether every cell of the piece, turned and placed, lies on the board on an empty place.
    private boolean fits(Sprite piece, int col, int row, int rotation) {
        piece.rotation = rotation;
        BoardRenderer.setOrigin(col, row, piece);
        for (Cell cell = Board.firstCell(piece.cells); cell != null; cell = cell.next) {
            if (Board.isCellFilled(cell.x, cell.y, board)) {
                return false;
            }
        }
        return true;
    }

    private Sprite piece(int kind, int col, int row, int rotation) {
        Sprite piece = new Sprite(board, kind);
        piece.rotation = rotation;
        BoardRenderer.setOrigin(col, row, piece);
        return piece;
    }

    // canStep agrees with the cells of each shape in each turn, at both walls, the floor and a block.
    @Test
    public void canStepMatchesTheCellsOfEachShape() {
        // This block lies inside the area swept below, so canStep is checked against a filled cell
        // as well as the walls and the floor.
        fill(4, 30);
        for (int k = 0; k < KINDS.length; k++) {
            for (int rotation = 0; rotation < 4; rotation++) {
                // Columns -3 to 12 reach past both walls of the ten-column board, and rows 26 to
                // 41 reach past the floor.
                for (int col = -3; col < 13; col++) {
                    for (int row = 26; row < 42; row++) {
                        // The piece stands at column 0, row 20, so canStep gets the target as a
                        // step from there: the column as it is, the row less 20.
                        Sprite piece = piece(KINDS[k], 0, 20, rotation);
                        boolean step = BoardRenderer.canStep(col, row - 20, rotation, piece);
                        // The square has one footprint whatever its turn.
                        assertEquals("kind " + KINDS[k] + " turn " + rotation + " at " + col + "," + row,
                                fits(piece, col, row, KINDS[k] == 6 ? 0 : rotation), step);
                    }
                }
            }
        }
        // A kind-0 piece, the kind fill uses for a block, is let step even far off the board.
        assertTrue(BoardRenderer.canStep(-50, 50, 0, piece(0, 0, 20, 0)));
    }

    // Left and right moves stop at the walls and at a filled cell; each uses one of the moves left.
    @Test
    public void movesStopAtWallsAndBlocks() {
        Sprite piece = piece(2, 4, 21, 0);
        mode.slots[9] = piece;
        // Int 3 holds the moves left.
        BoardRenderer.setIntFieldAt(3, 30, mode);
        for (int i = 0; i < 10; i++) {
            BoardRenderer.applyMove(0, mode);
        }
        // From column 4 the T stops at 1, so its cell left of the origin is at the wall.
        assertEquals(1, piece.col);
        for (int i = 0; i < 10; i++) {
            BoardRenderer.applyMove(1, mode);
        }
        assertEquals(8, piece.col);
        // Only the ten moves that happened (3 left, then 7 right) used a move; the ten that were
        // stopped at a wall used none.
        assertEquals(30 - 10, BoardRenderer.getIntField1(3, mode));
        // The block is on the piece's row, so the piece moving left from 8 stops at 7, next to it.
        fill(5, 21);
        for (int i = 0; i < 10; i++) {
            BoardRenderer.applyMove(0, mode);
        }
        assertEquals(7, piece.col);
    }

    // A turn that does not fit in place tries the kicks: the T, pointing right at the left wall,
    // turns down by moving one column right; the long piece upright at the right wall moves left.
    @Test
    public void turnsKickOffTheWalls() {
        Sprite t = piece(2, 0, 25, 1);
        mode.slots[9] = t;
        BoardRenderer.setIntFieldAt(3, 15, mode);
        BoardRenderer.applyMove(2, mode);
        assertEquals(2, t.rotation);
        assertEquals(1, t.col);
        assertEquals(25, t.row);
        // Two turns the other way bring the T from 2 back to 0.
        BoardRenderer.applyMove(3, mode);
        BoardRenderer.applyMove(3, mode);
        assertEquals(0, t.rotation);

        Sprite line = piece(8, 9, 25, 1);
        mode.slots[9] = line;
        BoardRenderer.applyMove(2, mode);
        assertEquals(2, line.rotation);
        assertTrue(fits(line, line.col, line.row, 2));
        // Four turns were made from 15 moves (one, two back, then the long piece's), and each used
        // one.
        assertEquals(11, BoardRenderer.getIntField1(3, mode));
    }

    // A piece that falls to a row lower than any it reached (int 8) gets its moves and lock delay
    // back; one that falls to a row above that mark gets nothing back.
    @Test
    public void aNewLowestRowGivesTheMovesBack() {
        Sprite piece = piece(2, 4, 21, 0);
        mode.slots[9] = piece;
        // Int 15 is the fall delay, so one play of 1000 ms drops the piece one row; int 11 is the
        // lock delay.
        BoardRenderer.setIntFieldAt(15, 1000, mode);
        BoardRenderer.setIntFieldAt(8, 21, mode);
        BoardRenderer.setIntFieldAt(3, 0, mode);
        BoardRenderer.setIntFieldAt(11, 100, mode);
        Board.play(1000, mode);
        assertEquals(22, piece.row);
        assertEquals(22, BoardRenderer.getIntField1(8, mode));
        assertEquals(15, BoardRenderer.getIntField1(3, mode));
        assertEquals(500, BoardRenderer.getIntField1(11, mode));
        // With the mark at 30, row 23 is not a new lowest, so the moves stay at 0.
        BoardRenderer.setIntFieldAt(8, 30, mode);
        BoardRenderer.setIntFieldAt(3, 0, mode);
        Board.play(1000, mode);
        assertEquals(23, piece.row);
        assertEquals(0, BoardRenderer.getIntField1(3, mode));
    }

    // The square keeps its turn; a piece boxed in on all sides cannot turn and uses no move.
    @Test
    public void squareAndBlockedTurns() {
        Sprite square = piece(6, 4, 25, 0);
        mode.slots[9] = square;
        BoardRenderer.setIntFieldAt(3, 15, mode);
        BoardRenderer.applyMove(2, mode);
        assertEquals(0, square.rotation);

        for (int col = 0; col < 10; col++) {
            for (int row = 33; row < 40; row++) {
                // All of rows 33 to 39 is filled except columns 3 to 5 of row 37, the hole the
                // long piece is put in.
                if (row != 37 || col < 3 || col > 5) {
                    fill(col, row);
                }
            }
        }
        Sprite line = piece(8, 4, 37, 0);
        mode.slots[9] = line;
        int moves = BoardRenderer.getIntField1(3, mode);
        BoardRenderer.applyMove(2, mode);
        BoardRenderer.applyMove(3, mode);
        assertEquals(0, line.rotation);
        assertEquals(4, line.col);
        assertEquals(moves, BoardRenderer.getIntField1(3, mode));
        // Boxed in, the piece cannot step down either.
        assertFalse(BoardRenderer.canPlace(0, 1, line));
    }

    // The bag holds each of the seven shapes once, in an order that changes from refill to
    // refill: each shape comes first in about one bag in seven.
    @Test
    public void bagHoldsSevenShapes() {
        Sprite2 bag = (Sprite2) mode.slots[23];
        int[] first = new int[7];
        // Over 7000 refills each shape should come first about 1000 times; 850 to 1200 is the
        // range allowed.
        for (int refill = 0; refill < 7000; refill++) {
            Board.refillBag(bag);
            byte[] shapes = (byte[]) bag.slots[3];
            int seen = 0;
            for (int i = 0; i < 7; i++) {
                // One bit per shape number; 127 means bits 0 to 6 are all set, so each shape is in
                // the bag once.
                seen |= 1 << shapes[i];
            }
            assertEquals(127, seen);
            first[shapes[0]]++;
        }
        for (int i = 0; i < 7; i++) {
            assertTrue(first[i] > 850 && first[i] < 1200);
        }
    }

    // The pieces the bag gives are the shapes the preview numbers stand for: 0 the long piece,
    // 3 the square, 5 the T, and the kinds of the others; each shows in the blocks of its number.
    @Test
    public void bagNumbersMakeTheirShapes() {
        // Indexed by bag number: the kind each number should give.
        int[] kinds = { 8, 1, 7, 6, 4, 2, 5 };
        for (int i = 0; i < kinds.length; i++) {
            Sprite piece = BoardRenderer.newPiece((byte) i, mode);
            assertEquals(kinds[i], piece.kind);
            assertEquals(i, BoardRenderer.mapGlyphKind(piece));
            assertEquals(4, piece.cellCount);
        }
    }

    // A hard drop without a ghost steps the piece down to the stack, counts 13 a row dropped and
    // runs the lock delay (int 11) out; the ghost of a move lands at the same place.
    @Test
    public void hardDropLandsOnTheStack() {
        // With a block at (3, 35), a kind-1 piece at row 20 lands at 34, 14 rows down: 14 * 13 =
        // 182 in int 22.
        fill(3, 35);
        Sprite piece = piece(1, 3, 20, 0);
        Sprite ghost = piece(1, 3, 20, 0);
        mode.slots[9] = piece;
        mode.slots[10] = ghost;
        // The refresh places the ghost; the slot is then cleared so that hardDrop steps the piece
        // down without one.
        Board.refresh(mode);
        mode.slots[10] = null;
        BoardRenderer.setIntFieldAt(11, 500, mode);
        BoardRenderer.hardDrop(piece, mode);
        assertEquals(34, piece.row);
        assertEquals(ghost.row, piece.row);
        assertEquals(14 * 13, BoardRenderer.getIntField1(22, mode));
        assertEquals(0, BoardRenderer.getIntField1(11, mode));
    }

    // The fall delay per level, in ms.
    @Test
    public void fallDelayPerLevel() {
        // scoreForLevel gives these delays, 1000 ms at level 1 down to 30 at level 15.
        int[] delays = { 1000, 900, 800, 700, 600, 450, 320, 220, 150, 100, 85, 70, 55, 40, 30 };
        for (int level = 1; level <= 15; level++) {
            assertEquals(delays[level - 1], BoardRenderer.scoreForLevel(level));
        }
    }
}
