import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BoardDrawTest {
    // The colours of the blocks of the bag's shapes 0-6 in the archive's block sheet (entry 42).
    private static final int[] BLOCKS = { 0x00C8DC, 0x2846E6, 0xF08C14, 0xE6D21E, 0x28C83C, 0xAA3CD2, 0xDC2828 };

    // The game screen as the canvas paints it, with the piece put at row (unless -1) first; then
    // the colour where each cell of the piece is (its far corner), and one five rows above its
    // first cell. The board is shown at (50, 22) inside a margin of 6 pixels, where a drop's trail
    // lies, 13 pixels a cell, from row 20.
    private static int[] colours(Sprite piece, int row) {
        Image image = Image.createImage(240, 320);
        Sprite2 context = new Sprite2(new int[] { 240, 320, 0 }, 59);
        context.slots[9] = image.getGraphics();
        int[] seen = new int[piece.cellCount + 1];
        BoardRenderer.acquireLock();
        if (row != -1) {
            BoardRenderer.setOrigin(piece.col, row, piece);
        }
        Board.setClip((short) 0, (short) 0, (short) 240, (short) 320, context);
        Board.getRoot().draw(context);
        int[] rgb = new int[1];
        for (Cell cell = Board.firstCell(piece.cells); cell != null; cell = cell.next) {
            // 56 and 28 are the board's place (50, 22) plus the 6-pixel margin, and +11 is the
            // cell's far corner; e.g. cell (2, 21) is read at (56 + 26 + 11, 28 + 13 + 11) = (93,
            // 52).
            image.getRGB(rgb, 0, 1, 56 + cell.x * 13 + 11, 28 + (cell.y - 20) * 13 + 11, 1, 1);
            // getRGB gives ARGB, so the alpha byte is dropped to compare plain RGB colours.
            seen[cell.index] = rgb[0] & 0xFFFFFF;
        }
        Cell first = Board.firstCell(piece.cells);
        // (first.y - 25) is five rows above the first cell, (first.y - 5) - 20, read at the same
        // corner.
        image.getRGB(rgb, 0, 1, 56 + first.x * 13 + 11, 28 + (first.y - 25) * 13 + 11, 1, 1);
        seen[piece.cellCount] = rgb[0] & 0xFFFFFF;
        // The lock is taken before placing the piece and kept until the pixels are read.
        BoardRenderer.releaseLock();
        return seen;
    }

    // The falling piece shows in the blocks of its shape where it is, over the board's ground;
    // dropped, it shows where it landed.
    @Test
    public void theFallingAndTheLandedPieceShow() throws Exception {
        GamePlayTest.play();
        Sprite piece = (Sprite) GamePlayTest.mode.slots[9];
        int colour = BLOCKS[BoardRenderer.mapGlyphKind(piece)];
        // Row 33 puts the piece low on the board, with empty rows five above its first cell.
        int[] seen = colours(piece, 33);
        for (int i = 0; i < piece.cellCount; i++) {
            assertEquals(colour, seen[i]);
        }
        // Five rows above the piece nothing lies, so the ground colour shows there.
        assertEquals(0x181820, seen[piece.cellCount]);
        BoardRenderer.acquireLock();
        // Row 37 is two rows above the floor, so the drop lands at once.
        BoardRenderer.setOrigin(piece.col, 37, piece);
        BoardRenderer.releaseLock();
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        // The drop is waited for before the landed piece is painted.
        Thread.sleep(300);
        GamePlayTest.check();
        seen = colours(piece, -1);
        for (int i = 0; i < piece.cellCount; i++) {
            assertEquals(colour, seen[i]);
        }
    }
}
