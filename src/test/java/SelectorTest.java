import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class SelectorTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    // The label item of screen 22: what its list's first item holds.
    static Sprite2 shown(Sprite2 screen) {
        return (Sprite2) ((Sprite2[]) ((Sprite2) screen.slots[10]).slots[6])[0].slots[4];
    }

    /**
     * Sets entry 17 directly, which would otherwise be switched by typing 8477 (see
     * TypedCodeTest).
     */
    static void entry(int on) {
        ((Sprite2[]) ((Sprite2) Board.view.slots[12]).slots[4])[17].flags = (short) on;
    }

    static int value(Sprite2 screen, int key) throws Exception {
        KeysTest.press(Board.app.canvas.getKeyCode(key));
        // Field 4 of screen 22 holds its current value.
        return BoardRenderer.getIntField0(4, screen);
    }

    // The left button of dialog -99 (command 16), opened from the main menu, opens screen 22
    // over it on the label of 6; the right soft key closes it back to the dialog, and the dialog
    // back to the menu.
    @Test
    public void theDialogsLeftButtonOpensScreen22() throws Exception {
        KeysTest.run(-18);
        Sprite2 menu = Emulator.screen();
        KeysTest.choose(-99);
        Sprite2 dialog = Emulator.screen();
        KeysTest.press(-6);
        Sprite2 screen = Emulator.screen();
        // The state (134) and the screen number (22) are different values.
        assertEquals(134, screen.state);
        assertEquals(22, Emulator.screenNumber());
        assertSame(dialog, screen.slots[1]);
        assertEquals(6, BoardRenderer.getIntField0(4, screen));
        assertSame(Board.labelFor(6, screen), shown(screen));
        KeysTest.press(-7);
        assertSame(dialog, Emulator.screen());
        KeysTest.press(-7);
        assertSame(menu, Emulator.screen());
    }

    // With its entry (17) off, LEFT and RIGHT leave the value; on, they step it from 6 to 13
    // and round at both ends, and the label shown follows.
    @Test
    public void leftAndRightCycleSixToThirteenWhileTheEntryIsOn() throws Exception {
        KeysTest.run(-18);
        // Command 16 opens screen 22 directly, without going through the dialog.
        KeysTest.run(16);
        Sprite2 screen = Emulator.screen();
        entry(0);
        // With the entry off, RIGHT leaves 6.
        assertEquals(6, value(screen, Canvas.RIGHT));
        entry(1);
        // LEFT from 6 wraps around to 13.
        assertEquals(13, value(screen, Canvas.LEFT));
        assertSame(Board.labelFor(13, screen), shown(screen));
        // RIGHT from 13 wraps around to 6.
        assertEquals(6, value(screen, Canvas.RIGHT));
        assertEquals(7, value(screen, Canvas.RIGHT));
        assertSame(Board.labelFor(7, screen), shown(screen));
        // Switched off again because the next test in this class shares the app and its entry.
        entry(0);
        KeysTest.press(-7);
    }
}
