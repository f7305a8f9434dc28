import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoticeTest {

    // With an unlock pending in the records, the stage map's code (19) shows the notice of the
    // group last unlocked instead (screen 16, variant 11 + group - 1), once only: the pending
    // flag is cleared. Code 23 shows notice 15, variant 10; its right soft key goes to the menu.
    @Test
    public void aPendingUnlockIsShownOnce() throws Exception {
        Emulator.start();
        KeysTest.run(-18);
        Sprite2 records = (Sprite2) ((Sprite2) Board.view.slots[12]).slots[9];
        records.y = 1;
        // A y of 1 marks an unlock as pending.
        Board.setShort(6, 3, records);
        // Code 19 is run, but the notice is shown instead of the stage map.
        KeysTest.run(19);
        assertEquals(108, Emulator.screen().state);
        assertEquals(16, Emulator.screenNumber());
        assertEquals(12, BoardRenderer.getIntField0(4, Emulator.screen()));
        // y is back at 0, which is what makes the notice show only once.
        assertEquals(0, records.y);

        KeysTest.run(23);
        assertEquals(15, Emulator.screenNumber());
        assertEquals(10, BoardRenderer.getIntField0(4, Emulator.screen()));
        KeysTest.press(-7);
        assertEquals(9, Emulator.screenNumber());
    }
}
