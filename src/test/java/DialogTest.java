import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest {

    @BeforeClass
    public static void menu() throws Exception {
        Emulator.start();
    }

    // The command a soft button holder (type 158) or a button (type 44) runs.
    static int command(Sprite2 button) {
        if (button.state == 158) {
            button = (Sprite2) button.slots[0];
        }
        return BoardRenderer.getShortField2(8, button);
    }

    // Each dialog (type 49) opens over the menu with its two commands on its soft buttons, and
    // its right soft key closes it back to the menu (-99 and -98; -96 exits instead).
    @Test
    public void dialogsOpenOverTheMenuAndCloseBack() throws Exception {
        int[] codes = { -99, -98, -97, -96 };
        int[] left = { 16, -100, -100, -100 };
        int[] right = { -53, -53, -53, -54 };
        for (int k = 0; k < codes.length; k++) {
            KeysTest.run(-18);
            Sprite2 menu = Emulator.screen();
            KeysTest.run(codes[k]);
            Sprite2 dialog = Emulator.screen();
            assertEquals(49, dialog.state);
            assertSame(menu, dialog.slots[1]);
            assertEquals(left[k], command((Sprite2) dialog.slots[6]));
            assertEquals(right[k], command((Sprite2) dialog.slots[5]));
            if (right[k] == -53) {
                KeysTest.press(-7);
                assertSame(menu, Emulator.screen());
            }
        }
    }

    // The questions (type 100 for -26 and -25, type 35 for -14) open over the menu with their two
    // commands on the buttons of their list; the left one of -25 (-53) closes it back.
    @Test
    public void questionsOpenOverTheMenuWithTheirCommands() throws Exception {
        int[] codes = { -26, -25, -14 };
        int[] types = { 100, 100, 35 };
        int[] left = { 28, -53, -44 };
        int[] right = { -54, -54, -45 };
        for (int k = 0; k < codes.length; k++) {
            KeysTest.run(-18);
            Sprite2 menu = Emulator.screen();
            KeysTest.run(codes[k]);
            Sprite2 question = Emulator.screen();
            assertEquals(types[k], question.state);
            assertSame(menu, question.slots[1]);
            Sprite2 elements = (Sprite2) question.slots[4];
            assertEquals(left[k], command((Sprite2) Board.elementAt(6, elements)));
            assertEquals(right[k], command((Sprite2) Board.elementAt(7, elements)));
        }
        KeysTest.run(-18);
        Sprite2 menu = Emulator.screen();
        KeysTest.run(-25);
        KeysTest.press(-6);
        assertSame(menu, Emulator.screen());
    }
}
