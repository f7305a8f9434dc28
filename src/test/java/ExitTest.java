import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    // Command -54 ends the MIDlet: it is destroyed, tells the host so, and its loop stops.
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        // False is answered, and the exit is only counted, so the host runs on for the other
        // tests.
        Emulator.recordPlatform(false);
        KeysTest.run(-54);
        assertEquals(1, Emulator.destroyed);
        assertTrue(Board.app.stopped);
        assertEquals(0, Emulator.requests.size());
    }
}
