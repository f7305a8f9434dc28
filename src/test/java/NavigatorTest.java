import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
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
            assertSame(menu, Emulator.screen().slots[1]);
            assertEquals(-100, DialogTest.command((Sprite2) Emulator.screen().slots[6]));
        }
    }
}
