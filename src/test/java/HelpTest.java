import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class HelpTest {

    private static String shown(Sprite2 help) {
        Sprite2 text = ((Sprite2[]) ((Sprite2) help.slots[13]).slots[6])[0];
        byte[] data = ((Attributes) text.slots[5]).data;
        // textLength, not the array length, bounds the text.
        return new String(data, 0, Board.textLength(data));
    }

    // Each place of a part in a text is replaced, the text's last character kept, and a
    // replacement that holds the part is not replaced again (BoardRenderer.replaceText).
    @Test(timeout = 5000)
    public void aPartIsReplacedWhereItStands() {
        Attributes text = Board.toText("abcabd");
        // "abcabd" with each "b" made "xbx" gives "axbxcaxbxd".
        BoardRenderer.replaceText(text, Board.toText("b"), Board.toText("xbx"));
        assertEquals("axbxcaxbxd", new String(text.data, 0, Board.textLength(text.data)));
    }

    // Moving over the topics of help shows the text of the topic chosen.
    @Test
    public void choosingATopicShowsItsText() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.run(-23);
        Sprite2 help = Emulator.screen();
        assertEquals(140, help.state);
        assertEquals("631", shown(help));
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        assertEquals("632", shown(help));
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        assertEquals("633", shown(help));
        // Its close button stands over the right soft key, which closes it.
        assertTrue(((Sprite2) ((Sprite2) help.slots[5]).slots[0]).x >= 120);
        KeysTest.press(-7);
        assertEquals(47, Emulator.screen().state);
    }
}
