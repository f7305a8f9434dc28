import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ChoiceTest {

    // The choice screen opens on the current setting; choosing another sets it and closes.
    @Test
    public void aChoiceSetsTheSettingAndCloses() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        Sprite2 menu = Emulator.screen();
        Sprite2 setting = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[14];
        assertEquals(11, setting.flags);
        KeysTest.run(-8);
        Sprite2 choice = Emulator.screen();
        assertEquals(79, choice.state);
        Sprite2 list = (Sprite2) choice.slots[10];
        assertEquals(2, Board.getInt(2, list));
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        KeysTest.press(-6);
        assertEquals(12, setting.flags);
        assertEquals(menu, Emulator.screen());
    }
}
