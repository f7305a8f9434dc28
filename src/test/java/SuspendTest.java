/*
 * Hides the canvas, checks that the first screen's int field 5 and the screen number stay the same
 * for 3.5 s and that the app reports it is suspended, then shows the canvas again and expects
 * screen 4 within 4 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuspendTest {

    // While the canvas is hidden the screen's time stands still; shown again, it goes on.
    @Test
    public void hidingPausesTheLoopAndShowingResumesIt() throws Exception {
        Emulator.start();
        Sprite2 first = Emulator.screen();
        BoardMIDlet app = Board.app;
        app.canvas.hideNotify();
        // The short wait lets the loop stop before the value is sampled.
        Thread.sleep(200);
        int shown = BoardRenderer.getIntField0(5, first);
        Thread.sleep(3500);
        assertEquals(shown, BoardRenderer.getIntField0(5, first));
        assertEquals(2, Emulator.screenNumber());
        assertTrue(app.suspended);
        app.canvas.showNotify();
        Thread.sleep(4000);
        assertEquals(4, Emulator.screenNumber());
    }
}
