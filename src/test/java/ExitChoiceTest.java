import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ExitChoiceTest {

    /**
     * Children are chained from slot 4 through each child's slot 0.
     */
    static int children(Sprite2 node) {
        int n = 0;
        for (Sprite2 c = (Sprite2) node.slots[4]; c != null; c = (Sprite2) c.slots[0]) {
            n++;
        }
        return n;
    }

    // The choice screens open from their buttons in the options. Screen 8 (-8) keeps close (-53)
    // on its right soft button; screen 18 (-9) opens over the options on the current setting
    // with exit (-54) there and its soft buttons' labels moved into element 27. Choosing (left
    // soft key) closes it back to the options with the labels on their buttons again, and the
    // loop goes on: the arrows move the focus.
    @Test
    public void screen18OpensWithExitOnItsRightSoftButtonAndAChoiceClosesItBackToTheOptions() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.choose(-22);
        Sprite2 options = Emulator.screen();
        KeysTest.choose(-8);
        Sprite2 choice = Emulator.screen();
        assertEquals(-53, DialogTest.command((Sprite2) choice.slots[5]));
        // Screen 8 keeps its soft buttons' labels, so element 27 is empty.
        assertEquals(0, children((Sprite2) Board.elementAt(27, (Sprite2) choice.slots[4])));
        // The right soft key closes screen 8 (-53) back to the options before -9 opens.
        KeysTest.press(-7);
        KeysTest.choose(-9);
        choice = Emulator.screen();
        assertEquals(79, choice.state);
        assertEquals(18, Emulator.screenNumber());
        assertSame(options, choice.slots[1]);
        Sprite2 list = (Sprite2) choice.slots[10];
        assertEquals(5, Board.getInt(1, list));
        // The list's focus starts on the index of the current setting.
        assertEquals(Board.indexOf(Board.getCurrentId(), choice), Board.getInt(2, list));
        assertEquals(-54, DialogTest.command((Sprite2) choice.slots[5]));
        assertEquals(2, children((Sprite2) Board.elementAt(27, (Sprite2) choice.slots[4])));
        // The buttons are taken before closing, so their labels can be checked as back on them.
        Sprite2 left = (Sprite2) ((Sprite2) choice.slots[6]).slots[0];
        Sprite2 right = (Sprite2) ((Sprite2) choice.slots[5]).slots[0];
        Sprite2 label = (Sprite2) choice.slots[12];
        Sprite2 exitLabel = (Sprite2) choice.slots[13];
        KeysTest.press(-6);
        assertSame(options, Emulator.screen());
        assertSame(left, label.slots[1]);
        assertSame(right, exitLabel.slots[1]);
        int first = Board.getInt(2, KeysTest.list());
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        // The list has five entries, so down wraps around; from 4 the focus goes to 0.
        assertEquals((first + 1) % 5, Board.getInt(2, KeysTest.list()));
    }
}
