import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static void down() throws Exception {
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
    }

    // The menu's button of code 23 shows notice 15 (variant 10); its right soft key goes back to
    // a new menu.
    @Test
    public void code23ShowsTheNoticeFromTheMenu() throws Exception {
        KeysTest.run(-18);
        Sprite2 menu = Emulator.screen();
        KeysTest.choose(23);
        assertEquals(108, Emulator.screen().state);
        assertEquals(15, Emulator.screenNumber());
        KeysTest.press(-7);
        assertEquals(9, Emulator.screenNumber());
        // Going back builds a new menu instead of reshowing the one that was left.
        assertNotSame(menu, Emulator.screen());
    }

    // The menu's buttons of codes 24 and 25 open dialog -96 (buy, exit) over the menu.
    @Test
    public void codes24And25OpenTheBuyDialogFromTheMenu() throws Exception {
        for (int code = 24; code <= 25; code++) {
            KeysTest.run(-18);
            Sprite2 menu = Emulator.screen();
            KeysTest.choose(code);
            assertEquals(31, Emulator.screenNumber());
            // The dialog keeps the menu in its slot 1, which is how it sits over the menu.
            assertSame(menu, Emulator.screen().slots[1]);
            assertEquals(-100, DialogTest.command((Sprite2) Emulator.screen().slots[6]));
        }
    }

    // The menu's button of code 26 shows the grid (screen 20): a row for each of the 14 modes,
    // its first label the mode's title (text 34 + 4 * mode), its second text 19 + mode of entry
    // 77, its cell on with the records' flag of the mode. Down onto the list's second button
    // gives the keys to the grid's rows, and down again scrolls them; the right soft key goes
    // back to the menu and takes the cells off their layers.
    @Test
    public void code26ShowsTheGridOfTheModes() throws Exception {
        ((boolean[]) ((Sprite2) ((Sprite2) Board.view.slots[12]).slots[9]).slots[2])[3] = true;
        KeysTest.run(-18);
        KeysTest.choose(26);
        Sprite2 screen = Emulator.screen();
        assertEquals(33, screen.state);
        assertEquals(20, Emulator.screenNumber());
        Sprite2 grid = (Sprite2) screen.slots[11];
        Sprite2[] labels = (Sprite2[]) grid.slots[4];
        // There are three labels per row, so label 9 is row 3's first; its text is 34 + 4 * 3 =
        // 46.
        assertEquals("46", text(labels[3 * 3]));
        // Label 13 * 3 + 1 = 40 is row 13's second label.
        assertEquals("7713", text(labels[13 * 3 + 1]));
        Node[] cells = (Node[]) grid.slots[1];
        assertEquals(1, cells[3].frame);
        assertEquals(0, cells[4].frame);
        Sprite2 panel = (Sprite2) Board.elementAt(11, (Sprite2) screen.slots[4]);
        assertEquals(14, Board.getInt(1, panel));
        // The first down reaches the list's second button, which hands the keys to the panel (slot
        // 10).
        down();
        assertSame(panel, screen.slots[10]);
        for (int i = 0; i < 6; i++) {
            down();
        }
        assertEquals(5, Board.getInt(2, panel));
        // 5 * 54 + 54 - 216 = 108.
        assertEquals(5 * 54 + 54 - 216, BoardRenderer.getShortField2(3, (Sprite2) panel.slots[9]));
        KeysTest.press(-7);
        assertEquals(9, Emulator.screenNumber());
        // Leaving takes the grid's cells off their layers.
        assertNull(cells[3].owner);
        ((boolean[]) ((Sprite2) ((Sprite2) Board.view.slots[12]).slots[9]).slots[2])[3] = false;
    }

    static String text(Sprite2 label) {
        Attributes text = (Attributes) label.slots[5];
        return new String(text.data, 0, Board.textLength(text.data));
    }
}
