import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

    // The MIDlet runs; the main menu is shown at once rather than after the start screens.
    @BeforeClass
    public static void menu() throws Exception {
        Emulator.start();
        run(-18);
    }

    /**
     * The command runs under the lock, between passes of the loop; the 300 ms after let the loop
     * show its screen.
     */
    static void run(int code) throws Exception {
        BoardRenderer.acquireLock();
        Board.runCommand((short) code, Board.view);
        BoardRenderer.releaseLock();
        Thread.sleep(300);
    }

    // A key pressed and let go on the canvas, then a few passes of the loop.
    static void press(int keyCode) throws Exception {
        Board.app.canvas.keyPressed(keyCode);
        Board.app.canvas.keyReleased(keyCode);
        Thread.sleep(300);
    }

    // The button of a command in the list shown (the main menu, the options), focused with
    // down and selected with the left soft key, as a player opens its screen.
    static void choose(int command) throws Exception {
        // At most 15 presses, the number of items in the main menu, so a missing command cannot
        // loop forever.
        for (int i = 0; i < 15 && DialogTest.command(BoardRenderer.itemAt(Board.getInt(2, list()), list())) != command; i++) {
            press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        }
        press(-6);
    }

    static Sprite2 list() {
        return (Sprite2) Emulator.screen().slots[10];
    }

    // Down and up move the focus over the main menu, going round at the ends.
    @Test
    public void arrowsMoveTheFocusInTheMainMenu() throws Exception {
        run(-18);
        assertEquals(9, Emulator.screenNumber());
        int first = Board.getInt(2, list());
        press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        // The main menu has 15 items, so the focus wraps modulo 15.
        assertEquals((first + 1) % 15, Board.getInt(2, list()));
        press(Board.app.canvas.getKeyCode(Canvas.UP));
        press(Board.app.canvas.getKeyCode(Canvas.UP));
        // Two ups from first + 1 reach first - 1, which is first + 14 modulo 15.
        assertEquals((first + 14) % 15, Board.getInt(2, list()));
    }

    // The about button opens about over the menu, and the right soft key closes it back to it.
    @Test
    public void aboutOpensOverTheMenuAndClosesBackToIt() throws Exception {
        run(-18);
        Sprite2 menu = Emulator.screen();
        // Item 3 of the menu is about.
        for (int i = 0; i < 4 && Board.getInt(2, list()) != 3; i++) {
            press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        }
        press(-6);
        Sprite2 about = Emulator.screen();
        assertEquals(172, about.state);
        assertSame(menu, about.slots[1]);
        // The JAD of the test host gives MIDlet-Version 0.99.75, so the version is shown unmarked
        // (after text 6 of the entry, its label).
        Sprite2 text = ((Sprite2[]) ((Sprite2) about.slots[10]).slots[6])[0];
        String shown = new String(((Attributes) text.slots[5]).data, 0, Board.textLength(((Attributes) text.slots[5]).data));
        // The index is above 0 because the label comes before the version.
        assertTrue(shown.indexOf("0.99.75\n") > 0);
        assertEquals(-1, shown.indexOf("ERROR"));
        press(-7);
        assertSame(menu, Emulator.screen());
        assertSame(menu, Board.view.slots[6]);
    }
}
