import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class; the tests share one running app, so each first runs -18
        // instead of restarting.
        Emulator.start();
    }

    // The face a list's item shows: the selected one of its linked list of two.
    static int face(int i, Sprite2 list) {
        return Board.getInt(2, (Sprite2) BoardRenderer.itemAt(i, list).slots[5]);
    }

    // The main menu's focused button shows its second face, the others their first; down moves
    // the focus and the faces follow it.
    @Test
    public void theMenuShowsTheFocusedButton() throws Exception {
        KeysTest.run(-18);
        Sprite2 list = KeysTest.list();
        // getInt(2) is the focused index; getInt(1) is the item count.
        int first = Board.getInt(2, list);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        int next = Board.getInt(2, list);
        for (int i = 0; i < Board.getInt(1, list); i++) {
            // Only the focused item shows face 1.
            assertEquals(i == next ? 1 : 0, face(i, list));
        }
        // If down did not move the focus, the loop above could pass with the faces unchanged.
        assertTrue(first != next);
    }

    // The mode-select list opens from its menu button; the left soft key on a row turns its
    // check over and its mode's bit with it, and the left soft button saves; again, back; the
    // right soft key goes back to the menu.
    @Test
    public void modeSelectRowsSetTheirModesBit() throws Exception {
        KeysTest.run(-18);
        KeysTest.choose(-13);
        Sprite2 screen = Emulator.screen();
        assertEquals(16, screen.state);
        Sprite2 rows = (Sprite2) screen.slots[10];
        Sprite2 progress = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[10];
        Sprite2 store = (Sprite2) ((Sprite2) ((Sprite2) Board.view.slots[12]).slots[5]).slots[0];
        int i = Board.getInt(2, rows);
        boolean was = Board.isCompleted(i, progress);
        // Two presses: the first turns the bit over and the second restores it, so the bit differs
        // from was only after the first.
        for (int k = 1; k <= 2; k++) {
            int saves = BoardRenderer.getIntField0(1, store);
            KeysTest.press(-6);
            assertEquals(was == (k == 2), Board.isCompleted(i, progress));
            assertEquals(Board.isCompleted(i, progress) ? 1 : 0, face(i, rows));
            // Each press saves once, so the store's counter grows by exactly 1.
            assertEquals(saves + 1, BoardRenderer.getIntField0(1, store));
        }
        KeysTest.press(-7);
        // 47 is the main menu's state, as StartTest shows.
        assertEquals(47, Emulator.screen().state);
    }

    // The list of type 162 opens from its menu button over the menu, with the stage table,
    // its text and its rows; down moves its focus, and the right soft key closes it back.
    @Test
    public void theListOfType162OpensAndClosesBack() throws Exception {
        KeysTest.run(-18);
        Sprite2 menu = Emulator.screen();
        KeysTest.choose(-12);
        Sprite2 screen = Emulator.screen();
        assertEquals(162, screen.state);
        // Slot 1 holds the screen this one opened over.
        assertSame(menu, screen.slots[1]);
        assertEquals(14, Board.getInt(1, (Sprite2) screen.slots[10]));
        int first = Board.getInt(2, (Sprite2) screen.slots[10]);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        // The focus does not start on the last row, so down moves it by exactly one.
        assertEquals(first + 1, Board.getInt(2, (Sprite2) screen.slots[10]));
        KeysTest.press(-7);
        assertSame(menu, Emulator.screen());
    }

    // A choice (code -1) that takes the focus places the choice screen's popup list under
    // itself, in front among the choices; down takes it under the next one.
    @Test
    public void theFocusedChoiceShowsThePopupUnderItself() throws Exception {
        KeysTest.run(-18);
        KeysTest.choose(-22);
        KeysTest.choose(-8);
        Sprite2 popup = (Sprite2) ((Sprite2) Emulator.screen().slots[2]).slots[0];
        Sprite2 list = KeysTest.list();
        for (int k = 0; k < 2; k++) {
            Sprite2 choice = BoardRenderer.itemAt(Board.getInt(2, list), list);
            // The popup takes over the focused choice's slot 1, and that object points back to the
            // popup in its slot 4.
            assertSame(choice.slots[1], popup.slots[1]);
            assertSame(popup, ((Sprite2) choice.slots[1]).slots[4]);
            // The popup's top is the focused choice's bottom edge.
            assertEquals(choice.y + choice.height, popup.y);
            KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        }
        KeysTest.press(-7);
    }
}
