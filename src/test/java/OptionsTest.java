import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class OptionsTest {

    // Opened from the menu, the options keep item -39; select on the first option turns the
    // sound off, and the music player keeps it for the save, which follows at once.
    @Test
    public void theSoundOptionTakesEffectAndIsKept() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.run(-22);
        Sprite2 options = Emulator.screen();
        assertEquals(161, options.state);
        Sprite2 list = (Sprite2) options.slots[10];
        assertEquals(4, Board.findItem(list, -39));
        boolean sound = Board.getOption();
        Sprite2 store = (Sprite2) ((Sprite2) ((Sprite2) Board.view.slots[12]).slots[5]).slots[0];
        // The save count is read first, so exactly one added save can be checked.
        int saves = BoardRenderer.getIntField0(1, store);
        // Pressing up until index 0 reaches the first option wherever the list started.
        while (Board.getInt(2, list) != 0) {
            KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        }
        KeysTest.press(-6);
        assertEquals(!sound, Board.getOption());
        Sprite2 music = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[15];
        // The player's height follows the setting from before: 1 when the sound was on and is now
        // off.
        assertEquals(sound ? 1 : 0, music.height);
        assertEquals(saves + 1, BoardRenderer.getIntField0(1, store));
        // A second select turns the sound back, and the options stay on screen.
        KeysTest.press(-6);
        assertEquals(sound, Board.getOption());
        assertTrue(options == Emulator.screen());
        // Its close button stands over the right soft key, which closes it.
        assertTrue(((Sprite2) ((Sprite2) options.slots[5]).slots[0]).x >= 120);
        KeysTest.press(-7);
        assertEquals(47, Emulator.screen().state);
    }
}
