import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest {

    // With Browser-Launch-Enabled "1" the buy command hands the JAD's Buy-URI to the platform;
    // the platform answering true means the MIDlet must end for it, and it does.
    @Test
    public void buyLaunchesTheBuyUriWhenBrowserLaunchIsEnabled() throws Exception {
        Emulator.start("MIDlet-Version: 0.99.75\nBuy-URI: http://localhost:8080/buy\nBrowser-Launch-Enabled: 1\n");
        KeysTest.run(-18);
        Emulator.recordPlatform(true);
        KeysTest.run(-100);
        assertEquals(1, Emulator.requests.size());
        assertEquals("http://localhost:8080/buy", Emulator.requests.elementAt(0));
        assertEquals(1, Emulator.destroyed);
        assertTrue(Board.app.stopped);
    }
}
