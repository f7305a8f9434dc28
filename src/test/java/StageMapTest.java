import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StageMapTest {

    // Play (code 19) opens the stage map on the first stage, the last item of its list (laid out
    // backwards), with its star over it. Any other stage offers the full game (-96); the first
    // starts the game (17).
    @Test
    public void onlyTheFirstStageStartsTheGame() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.press(-6);
        assertEquals(12, Emulator.screenNumber());
        Sprite2 list = KeysTest.list();
        assertEquals(Board.getInt(1, list) - 1, Board.getInt(2, list));
        assertEquals(Emulator.screen().slots[19], ((Sprite2) ((Sprite2) Emulator.screen().slots[13]).slots[3]).slots[1]);
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        KeysTest.press(-6);
        assertEquals(31, Emulator.screenNumber());
        KeysTest.run(19);
        KeysTest.press(-6);
        Thread.sleep(1000);
        assertEquals(164, Emulator.screen().state);
    }
}
