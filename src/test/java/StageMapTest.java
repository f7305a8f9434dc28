import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StageMapTest {

    // Play (code 19) opens the stage map on the first stage, the last item of its list (laid out
    // backwards), with its star over it. Any other stage offers the full game (-96). Once a stage
    // is cleared (the records' short 0) the map opens on the stage after it. The first stage
    // starts the game (17) in its mode: its first cell's id, here made 2 (type 9).
    @Test
    public void onlyTheFirstStageStartsTheGame() throws Exception {
        // Started afresh because this test changes the records.
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.press(-6);
        assertEquals(12, Emulator.screenNumber());
        int count = Board.getInt(1, KeysTest.list());
        // The list is laid out backwards, so the first stage is the last item, count - 1.
        assertEquals(count - 1, Board.getInt(2, KeysTest.list()));
        assertEquals(Emulator.screen().slots[19], ((Sprite2) ((Sprite2) Emulator.screen().slots[13]).slots[3]).slots[1]);
        // UP moves to another stage, so firing it offers the full game (screen 31).
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.UP));
        KeysTest.press(-6);
        assertEquals(31, Emulator.screenNumber());

        // Short 0 = 1 marks the first stage cleared, so the map now opens one item earlier, on
        // count - 2.
        Board.setShort(0, 1, (Sprite2) ((Sprite2) Board.view.slots[12]).slots[9]);
        KeysTest.run(19);
        assertEquals(count - 2, Board.getInt(2, KeysTest.list()));
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        // Sets the first cell's id to 2, so the mode state checked below is 9.
        Board.stageTable(0, (Sprite2) Emulator.screen().slots[17])[1] = 2;
        KeysTest.press(-6);
        Thread.sleep(1000);
        assertEquals(164, Emulator.screen().state);
        assertEquals(9, ((Sprite2) Emulator.screen().slots[24]).state);
    }

    // The stage table leaves group 6's last stage out (item 1): its button is switched off, and
    // fired it opens nothing, while the stage before it offers the full game.
    @Test
    public void aStageTheTableLeavesOutIsSwitchedOff() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        KeysTest.run(19);
        // A field value of 0 means the item's button is switched off.
        assertEquals(0, BoardRenderer.getShortField2(4, BoardRenderer.itemAt(1, KeysTest.list())));
        BoardRenderer.acquireLock();
        Board.select(1, false, KeysTest.list());
        BoardRenderer.releaseLock();
        KeysTest.press(-6);
        // The switched-off button opens nothing, so the map stays on screen.
        assertEquals(12, Emulator.screenNumber());
        KeysTest.press(Board.app.canvas.getKeyCode(Canvas.DOWN));
        KeysTest.press(-6);
        assertEquals(31, Emulator.screenNumber());
    }
}
