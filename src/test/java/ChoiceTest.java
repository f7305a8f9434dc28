import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ChoiceTest {

    // The choice screen opens from its button in the options on the current setting; choosing
    // another sets it and closes back to the options. Closing, it lets go of what was loaded
    // under the old setting where hub slot 20 marks it (bit 2, which nothing sets yet): the
    // archive forgets its copies of entries 10, 83, 1 and 11 (a holder keeps its own) and the
    // menu music goes.
    @Test
    public void aChoiceSetsTheSettingAndCloses() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.choose(-22);
        Sprite2 options = Emulator.screen();
        Sprite2 hub = (Sprite2) Board.view.slots[12];
        Sprite2 setting = (Sprite2) hub.slots[14];
        assertEquals(11, setting.flags);
        KeysTest.choose(-8);
        Sprite2 choice = Emulator.screen();
        assertEquals(79, choice.state);
        Sprite2 list = (Sprite2) choice.slots[10];
        assertEquals(2, Board.getInt(2, list));
        BoardRenderer.acquireLock();
        // This holder is made before closing, so its own copy of its entry must still be loaded
        // afterwards.
        Sprite2 kept = BoardRenderer.newChildNode(32769);
        // Bit 2 of hub slot 20 is set by hand, so closing has the old setting's loads to let go.
        Board.setInt(0, 2, (Sprite2) hub.slots[20]);
        BoardRenderer.releaseLock();
        // Down moves the focus from the current setting, index 2, to the next one, so the setting
        // goes from 11 to 12.
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        KeysTest.press(-6);
        assertEquals(12, setting.flags);
        assertEquals(options, Emulator.screen());
        // Closing clears the mark.
        assertEquals(0, BoardRenderer.getIntField0(0, (Sprite2) hub.slots[20]));
        // The archive's copy under index 1 is gone.
        assertNull(((Sprite2[]) ((Sprite2) hub.slots[8]).slots[1])[1]);
        assertTrue(Board.isLoaded((Sprite2) kept.slots[1]));
    }
}
