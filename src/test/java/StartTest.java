/*
 * Starts the emulator and polls the screen number every 20 ms for up to 20 s. It records each
 * number that differs from the last one seen, along with the time it first appeared, until four
 * have been seen. The test then checks their order and how long screens 4 and 5 stayed up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    // The start screens 2 and 4 show for 3 s each and the title 5 for 6 s, then the main menu 9.
    @Test
    public void startScreensGiveWayToTheMainMenu() throws Exception {
        Emulator.start();
        int[] order = new int[4];
        long[] since = new long[4];
        int seen = 0;
        long end = System.currentTimeMillis() + 20000;
        while (seen < 4 && System.currentTimeMillis() < end) {
            int number = Emulator.screenNumber();
            // Negative numbers and repeats of the previous number are skipped.
            if (number >= 0 && (seen == 0 || order[seen - 1] != number)) {
                order[seen] = number;
                since[seen] = System.currentTimeMillis();
                seen++;
            }
            Thread.sleep(20);
        }
        assertEquals(4, seen);
        assertEquals(2, order[0]);
        assertEquals(4, order[1]);
        assertEquals(5, order[2]);
        assertEquals(9, order[3]);
        // Margins of 2900 and 5900 ms allow 100 ms of polling lag against the 3 s and 6 s
        // durations. Screen 2's duration is not checked, because polling starts partway through
        // it.
        assertTrue(since[2] - since[1] >= 2900);
        assertTrue(since[3] - since[2] >= 5900);
        assertEquals(47, Emulator.screen().state);
    }
}
