import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    // A JAD whose MIDlet-Version is not the code's own has the about screen show the code's
    // version marked, upper-cased: 0.99.75-ERROR, on a line of its own, as the text's line
    // breaks lay it out.
    @Test
    public void aboutMarksAVersionThatDiffersFromTheJad() throws Exception {
        // The JAD gives 0.99.76, while the code's own version is 0.99.75.
        Emulator.start("MIDlet-Version: 0.99.76\n");
        KeysTest.run(-18);
        KeysTest.run(-24);
        Sprite2 about = Emulator.screen();
        assertEquals(172, about.state);
        Sprite2 text = ((Sprite2[]) ((Sprite2) about.slots[10]).slots[6])[0];
        // textLength gives the part of the char array that is in use.
        String shown = new String(((Attributes) text.slots[5]).data, 0, Board.textLength(((Attributes) text.slots[5]).data));
        assertTrue(shown.indexOf("0.99.75-ERROR\n") > 0);
        int[] lines = (int[]) text.slots[6];
        boolean own = false;
        // getShortField2(4) is the number of laid-out lines.
        for (int i = 0; i < BoardRenderer.getShortField2(4, text); i++) {
            // Each int packs a line's start in its low 16 bits and its last index in the high 16
            // bits; for example, 0x000C0005 gives substring(5, 13).
            own |= shown.substring(lines[i] & 0xFFFF, (lines[i] >> 16) + 1).endsWith("0.99.75-ERROR");
        }
        assertTrue(own);
    }
}
