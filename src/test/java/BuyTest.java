import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest {

    // With Browser-Launch-Enabled "1" the buy command, here the left soft key of dialog -98 over
    // the menu, hands the JAD's Buy-URI to the platform once; the platform answering true means
    // the MIDlet must end for it, and it does, once.
    @Test
    public void buyLaunchesTheBuyUriWhenBrowserLaunchIsEnabled() throws Exception {
        Emulator.start("MIDlet-Version: 0.99.75\nBuy-URI: http://localhost:8080/buy\nBrowser-Launch-Enabled: 1\n");
        KeysTest.run(-18);
        // True tells the MIDlet that it must end for the request; the ending is counted, not
        // carried out.
        Emulator.recordPlatform(true);
        KeysTest.run(-98);
        // -6 is the left soft key.
        KeysTest.press(-6);
        assertEquals(1, Emulator.requests.size());
        assertEquals("http://localhost:8080/buy", Emulator.requests.elementAt(0));
        // One exit, and only one, for the one request.
        assertEquals(1, Emulator.destroyed);
        assertTrue(Board.app.stopped);
    }
}
