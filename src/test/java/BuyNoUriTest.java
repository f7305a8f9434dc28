import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BuyNoUriTest {

    // With no Buy-URI in the JAD the buy command launches nothing, whatever
    // Browser-Launch-Enabled says, and the game goes on.
    @Test
    public void buyLaunchesNothingWithoutABuyUri() throws Exception {
        Emulator.start("MIDlet-Version: 0.99.75\nBrowser-Launch-Enabled: 1\n");
        KeysTest.run(-18);
        // With true answered, a launch would end the MIDlet, so no destroy and no stop show that
        // nothing was launched.
        Emulator.recordPlatform(true);
        KeysTest.run(-100);
        assertEquals(0, Emulator.requests.size());
        assertEquals(0, Emulator.destroyed);
        assertFalse(Board.app.stopped);
        // The menu, screen 9, is still shown.
        assertEquals(9, Emulator.screenNumber());
    }
}
