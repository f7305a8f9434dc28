import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class HardDropTest {
    // A game plays (GamePlayTest.play) for both tests.
    @BeforeClass
    public static void play() throws Exception {
        GamePlayTest.play();
    }

    // The colour where the game screen paints pixel (x, y).
    private static int colourAt(int x, int y) {
        // The lock keeps the loop from changing the game while it is drawn.
        BoardRenderer.acquireLock();
        Image image = Image.createImage(240, 320);
        Sprite2 context = new Sprite2(new int[] { 240, 320, 0 }, 59);
        context.slots[9] = image.getGraphics();
        Board.setClip((short) 0, (short) 0, (short) 240, (short) 320, context);
        Board.getRoot().draw(context);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        BoardRenderer.releaseLock();
        // Only the colour is compared; the alpha byte is masked off.
        return rgb[0] & 0xFFFFFF;
    }

    // Up right after a piece comes in drops it from the top: its trail (effect 15) shows above
    // where it lands for 300 ms, then it lands, the trail goes (the next piece's ghost may show
    // there) and the next piece comes in.
    @Test
    public void aDropFromTheTopShowsItsTrailThenLands() throws Exception {
        Sprite2 mode = GamePlayTest.mode;
        Sprite2 effects = (Sprite2) mode.slots[3];
        Sprite piece = (Sprite) mode.slots[9];
        int up = Board.app.canvas.getKeyCode(Canvas.UP);
        // Left is held from before the drop; its repeat starts during the trail.
        int left = Board.app.canvas.getKeyCode(Canvas.LEFT);
        // Left is held 200 ms before the drop, so its repeat would fall in the trail.
        Board.app.canvas.keyPressed(left);
        Thread.sleep(200);
        // A turn in the drop's pass of the loop does not turn the dropped piece.
        BoardRenderer.acquireLock();
        Board.app.canvas.keyPressed(up);
        Board.app.canvas.keyReleased(up);
        Board.app.canvas.keyPressed(Canvas.KEY_NUM5);
        Board.app.canvas.keyReleased(Canvas.KEY_NUM5);
        int col = piece.col;
        int rotation = piece.rotation;
        BoardRenderer.releaseLock();
        Thread.sleep(100);
        GamePlayTest.check();
        assertTrue(BoardRenderer.isSlotActive((byte) 15, effects));
        assertTrue(mode.slots[9] == piece);
        Cell top = Board.firstCell(piece.cells);
        // The board is drawn from (50, 22) in 13-pixel cells, starting at row 20; this pixel is 8
        // px in from the top cell's left edge and 20 px above it, inside the trail.
        assertEquals(0xA0A0C8, colourAt(50 + top.x * 13 + 8, 22 + (top.y - 20) * 13 - 20));
        // Landing, the piece takes no key, pressed or held: the held left leaves it where it is.
        assertEquals(rotation, piece.rotation);
        // 400 ms is more than the 300 ms trail, so the piece has landed by now.
        Thread.sleep(400);
        Board.app.canvas.keyReleased(left);
        GamePlayTest.check();
        assertEquals(col, piece.col);
        assertFalse(BoardRenderer.isSlotActive((byte) 15, effects));
        assertTrue(mode.slots[9] != piece);
        // The next piece comes in at row 19.
        assertEquals(19, ((Sprite) mode.slots[9]).row);
        assertTrue(0xA0A0C8 != colourAt(50 + top.x * 13 + 8, 22 + (top.y - 20) * 13 - 20));
    }

    // A left pressed in a drop's trail and held moves the next piece, when it comes, to the wall.
    @Test
    public void aKeyPressedInTheTrailAndHeldMovesTheNextPiece() throws Exception {
        Sprite2 mode = GamePlayTest.mode;
        int up = Board.app.canvas.getKeyCode(Canvas.UP);
        int left = Board.app.canvas.getKeyCode(Canvas.LEFT);
        // This drops the piece left by the last test, and the wait lets the next piece come in.
        KeysTest.press(up);
        Thread.sleep(300);
        Sprite piece = (Sprite) mode.slots[9];
        Board.app.canvas.keyPressed(up);
        Board.app.canvas.keyReleased(up);
        Thread.sleep(100);
        assertTrue(BoardRenderer.isSlotActive((byte) 15, (Sprite2) mode.slots[3]));
        Board.app.canvas.keyPressed(left);
        // Held 900 ms, the key lasts through the trail and into the next piece's time.
        Thread.sleep(900);
        Board.app.canvas.keyReleased(left);
        GamePlayTest.check();
        Sprite next = (Sprite) mode.slots[9];
        assertTrue(next != piece);
        // Moved to the wall, the next piece cannot step one column left.
        assertFalse(BoardRenderer.canPlace(-1, 0, next));
    }

    // An effect plays at its pace (here half the loop's) until its time has passed, then stops
    // and the loop ticks it no more.
    @Test
    public void anEffectStopsAtItsTime() throws Exception {
        Sprite2 effects = (Sprite2) GamePlayTest.mode.slots[3];
        Sprite2 effect = (Sprite2) ((Sprite2[]) effects.slots[0])[15].slots[1];
        java.util.Vector ticked = (java.util.Vector) ((Sprite2) Board.getRoot().slots[8]).slots[1];
        BoardRenderer.acquireLock();
        // The effect's time is set to 100.
        Board.setInt(0, 100, ((Sprite2[]) effects.slots[0])[15]);
        BoardRenderer.setSlotState((byte) 15, (byte) 1, effects);
        // 32768 is half of 65536, the pace set back below.
        Board.setInt(1, 32768, effect);
        // 150 ms at half pace is 75 of the effect's time, under 100, so it still plays.
        Board.tick(150, effect);
        boolean playing = BoardRenderer.isSlotActive((byte) 15, effects);
        int time = BoardRenderer.getIntField0(2, effect);
        // 50 ms more brings it to 100, its time.
        Board.tick(50, effect);
        boolean stopped = !BoardRenderer.isSlotActive((byte) 15, effects) && !ticked.contains(effect);
        // The pace is set back before the lock is let go, so later tests play at the usual pace.
        Board.setInt(1, 65536, effect);
        BoardRenderer.releaseLock();
        assertTrue(playing);
        assertEquals(75, time);
        assertTrue(stopped);
    }
}
