import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TypedCodeTest {

    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so adding the digit gives its key.
            KeysTest.press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    private static void openInput() throws Exception {
        // Held for 1.5 s so that the press counts as a long press of '0'.
        Board.app.canvas.keyPressed(Canvas.KEY_NUM0);
        Thread.sleep(1500);
        Board.app.canvas.keyReleased(Canvas.KEY_NUM0);
        Thread.sleep(300);
    }

    // '0' held opens the input; a full code switches its entry on and, typed again, off; a
    // wrong digit drops the run.
    @Test
    public void typedCodesSwitchTheirEntry() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        Sprite2 hub = (Sprite2) Board.view.slots[12];
        Sprite2 input = (Sprite2) hub.slots[3];
        Sprite2 entry = ((Sprite2[]) hub.slots[4])[17];
        openInput();
        assertEquals(1, input.flags);
        type("8477");
        assertEquals(1, entry.flags);
        assertEquals(0, input.flags);
        openInput();
        type("84");
        // Field 3 counts the digits of the current run: 2 after "84".
        assertEquals(2, BoardRenderer.getIntField0(3, input));
        // A '1' continues no code, so the run ends and the entry keeps its state.
        type("1");
        assertEquals(0, input.flags);
        assertEquals(1, entry.flags);
        openInput();
        type("8477");
        assertEquals(0, entry.flags);
        // 8799 is entry 8 (type 64), which takes no digits either.
        openInput();
        type("8799");
        assertEquals(1, ((Sprite2[]) hub.slots[4])[8].flags);
        // 8789 takes two digits more (entry 0, type 154); its full code ends the run.
        openInput();
        type("878912");
        assertEquals(0, input.flags);
    }
}
