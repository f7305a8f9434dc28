import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest {

    /**
     * The MIDlet is started once for the class; Emulator.start returns at once if it already ran.
     */
    @BeforeClass
    public static void menu() throws Exception {
        Emulator.start();
    }

    // The command a soft button holder (type 158) or a button (type 44) runs.
    static int command(Sprite2 button) {
        // A holder's button is in its slot 0.
        if (button.state == 158) {
            button = (Sprite2) button.slots[0];
        }
        return BoardRenderer.getShortField2(8, button);
    }

    // Dialogs -99 and -98 (type 49) open from their buttons in the main menu over it with their
    // two commands on their soft buttons, and their right soft key closes them back to the menu
    // (-96, opened here by its code, exits instead).
    @Test
    public void dialogsOpenOverTheMenuAndCloseBack() throws Exception {
        int[] codes = { -99, -98, -96 };
        int[] left = { 16, -100, -100 };
        int[] right = { -53, -53, -54 };
        for (int k = 0; k < codes.length; k++) {
            KeysTest.run(-18);
            Sprite2 menu = Emulator.screen();
            // Only -99 and -98 are opened through a button; -96 is run by its code.
            if (k < 2) {
                KeysTest.choose(codes[k]);
            } else {
                KeysTest.run(codes[k]);
            }
            Sprite2 dialog = Emulator.screen();
            assertEquals(49, dialog.state);
            assertSame(menu, dialog.slots[1]);
            assertEquals(left[k], command((Sprite2) dialog.slots[6]));
            assertEquals(right[k], command((Sprite2) dialog.slots[5]));
            // The right key is pressed only where it closes (-53); on -96 it runs exit (-54),
            // which would end the MIDlet.
            if (right[k] == -53) {
                KeysTest.press(-7);
                assertSame(menu, Emulator.screen());
            }
        }
    }

    // The questions (type 100 for -26 and -25, type 35 for -14) open from their buttons in the
    // main menu over it with their two commands on the buttons of their list. The left one of -25
    // (-53) closes it back; that of -26 (28) opens the menu anew; those of -14 turn the sound on
    // (-44, left) or off (-45, right), kept for the save, and close it.
    @Test
    public void questionsOpenFromTheMenuAndTheirAnswersDoTheirJobs() throws Exception {
        int[] codes = { -26, -25, -14 };
        int[] types = { 100, 100, 35 };
        int[] left = { 28, -53, -44 };
        int[] right = { -54, -54, -45 };
        KeysTest.run(-18);
        Sprite2 first = Emulator.screen();
        // Question -14 is answered with its right button (sound off) first, so the later left
        // answer is seen to turn the sound on.
        KeysTest.choose(-14);
        KeysTest.press(-7);
        assertSame(first, Emulator.screen());
        assertFalse(Board.getOption());
        for (int k = 0; k < codes.length; k++) {
            KeysTest.run(-18);
            Sprite2 menu = Emulator.screen();
            KeysTest.choose(codes[k]);
            Sprite2 question = Emulator.screen();
            assertEquals(types[k], question.state);
            assertSame(menu, question.slots[1]);
            Sprite2 elements = (Sprite2) question.slots[4];
            assertEquals(left[k], command((Sprite2) Board.elementAt(6, elements)));
            assertEquals(right[k], command((Sprite2) Board.elementAt(7, elements)));
            KeysTest.press(-6);
            // The left command of -26 (28) opens a new menu, type 47, not the one it came from.
            if (k == 0) {
                assertEquals(47, Emulator.screen().state);
                assertNotSame(menu, Emulator.screen());
            } else {
                assertSame(menu, Emulator.screen());
            }
        }
        assertTrue(Board.getOption());
        // The sound setting kept for the save.
        assertEquals(0, ((Sprite2) ((Sprite2) Board.view.slots[12]).slots[15]).height);
    }
}
