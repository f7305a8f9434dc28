/*
 * Checks that the save data held in a record store survives a restart, that its bytes follow a
 * fixed layout, and that a record whose first bytes are changed is not loaded. Before each test a
 * new in-memory record store manager is installed through MIDletBridge, so no test sees another
 * test's stores. Within a test, calling start() a second time rebuilds the objects and reads back
 * what the earlier sync wrote. The helpers reach the hub, its first store, and the raw bytes of
 * record 1 of a named store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveManagerTest {

    // Record stores live in memory for each test, as the emulator keeps them on disk.
    @Before
    public void emptyStores() {
        // The manager is final so that the anonymous emulator can return it. The other methods of
        // the stub do nothing or return null, 0 or false.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 0; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    // The start order of BoardMIDlet.startApp, up to reading the saves; returns the hub.
    private static Sprite2 start() {
        // The Sprite2 of type 103 is built but not kept, so it runs only for what its constructor
        // does.
        Board.root = new Sprite2(13);
        new Sprite2(103);
        Sprite2 view = new Sprite2(40);
        // resetPanels loads the stores; after that the hub sits in slot 12 of the view.
        BoardRenderer.resetPanels(view);
        return (Sprite2) view.slots[12];
    }

    private static Sprite2 firstStore(Sprite2 hub) {
        // The first store is slot 0 of the store list kept in the hub's slot 5.
        return (Sprite2) ((Sprite2) hub.slots[5]).slots[0];
    }

    private static byte[] record(String name) throws Exception {
        // The store is opened with createIfNecessary false, so a name that has never been written
        // fails instead of creating an empty store.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    // The first start writes the defaults; later changes are saved and read back on the next start.
    @Test
    public void entriesSurviveARestart() {
        Sprite2 hub = start();
        // The counter (int field 1 of the store) is already 1 after the first start, because that
        // start saves once. It reaches 3 at the second check: 1 from the first start, plus 1 from
        // the sync below, plus 1 from the second start's save.
        assertEquals(1, BoardRenderer.getIntField0(1, firstStore(hub)));
        Sprite2 records = (Sprite2) hub.slots[9];
        Sprite2 progress = (Sprite2) hub.slots[10];
        ((Sprite2) hub.slots[15]).height = 1;
        // These values are read back after the restart as getVolume 204, getOption false and a
        // level of 3.
        Board.getAudio().height = 204;
        BoardRenderer.setLevelOf((short) 3, (Sprite2) hub.slots[19]);
        progress.y = 2;
        progress.width = 5;
        // Only stage 4 is marked; the check that stage 5 stays not completed shows that the saved
        // bits are not widened.
        Board.setUnlocked(4, true, progress);
        ((int[]) records.slots[8])[6] = 90;
        ((short[]) records.slots[10])[31] = -1234;
        records.x = 1;
        Board.setShort(6, 3, records);
        Board.setShort(0, 1, records);
        Board.setShort(5, 4, records);
        // 70000 does not fit in a short, so this field must keep a full int across the save.
        BoardRenderer.setIntFieldAt(2, 11, records);
        BoardRenderer.setIntFieldAt(6, 70000, records);
        // This sync writes the record that the next start() reads.
        assertTrue(BoardRenderer.syncRecordStore(1, firstStore(hub)));

        hub = start();
        records = (Sprite2) hub.slots[9];
        progress = (Sprite2) hub.slots[10];
        assertEquals(3, BoardRenderer.getIntField0(1, firstStore(hub)));
        assertEquals(1, ((Sprite2) hub.slots[15]).height);
        assertFalse(Board.getOption());
        assertEquals(204, Board.getVolume());
        assertEquals(3, Board.getLevelOf((Sprite2) hub.slots[19]));
        assertEquals(2, progress.y);
        assertEquals(5, progress.width);
        assertTrue(Board.isCompleted(4, progress));
        assertFalse(Board.isCompleted(5, progress));
        assertEquals(90, ((int[]) records.slots[8])[6]);
        // Index 7 was never set, so it keeps the default of -1.
        assertEquals(-1, ((int[]) records.slots[8])[7]);
        assertEquals(-1234, ((short[]) records.slots[10])[31]);
        assertEquals(1, records.x);
        assertEquals(3, Board.readValue(6, records));
        assertEquals(1, Board.readValue(0, records));
        assertEquals(4, Board.readValue(5, records));
        assertEquals(11, BoardRenderer.getIntField1(2, records));
        assertEquals(70000, BoardRenderer.getIntField1(6, records));
    }

    // The record holds the marker, the counter, then the entries in the order of the table.
    @Test
    public void recordLayoutFollowsTheTable() throws Exception {
        Sprite2 hub = start();
        Sprite2 progress = (Sprite2) hub.slots[10];
        progress.y = 7;
        progress.height = 8;
        progress.width = 9;
        Board.setInt(0, 0x1234, progress);
        BoardRenderer.syncRecordStore(1, firstStore(hub));
        byte[] data = record("a1");
        assertEquals(Board.storeSize(firstStore(hub)), data.length);
        // 8 + 9 + 8 + 142 = 167 bytes, which must match the size the store reports.
        assertEquals(8 + 9 + 8 + 142, data.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The first int is the marker. The second int, 2, is the counter: one save from start()
        // and one from the sync above.
        assertEquals(-1877177384, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(0, in.readByte());
        assertEquals(255, in.readInt());
        assertEquals(2, in.readInt());
        byte[] bytes = new byte[3];
        in.readFully(bytes);
        // These three bytes come from progress.y, height and width as set above.
        assertArrayEquals(new byte[] { 7, 8, 9 }, bytes);
        assertEquals(0x1234, in.readInt());
        assertEquals(1, in.readByte());
        assertEquals(0, in.readInt());
    }

    // A record that does not start with the marker leaves the defaults and the counter at 0.
    @Test
    public void wrongMarkerIsNotLoaded() throws Exception {
        Sprite2 hub = start();
        ((int[]) ((Sprite2) hub.slots[9]).slots[8])[0] = 50;
        BoardRenderer.syncRecordStore(1, firstStore(hub));
        byte[] data = record("a1");
        // Flipping the lowest bit of the first byte changes the marker.
        data[0] ^= 1;
        RecordStore store = RecordStore.openRecordStore("a1", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();

        Board.root = new Sprite2(13);
        new Sprite2(103);
        hub = (Sprite2) new Sprite2(40).slots[12];
        // The loading half of resetPanels, without the save that follows it.
        BoardRenderer.storeEntry(0, (Sprite2) hub.slots[5]);
        BoardRenderer.storeEntry(1, (Sprite2) hub.slots[5]);
        BoardRenderer.storeEntry(2, (Sprite2) hub.slots[5]);
        // A counter of 0 and an entry of -1 instead of 50 show that the record was rejected and
        // nothing from it was loaded.
        assertEquals(0, BoardRenderer.getIntField0(1, firstStore(hub)));
        assertEquals(-1, ((int[]) ((Sprite2) hub.slots[9]).slots[8])[0]);
    }

    // The second store keeps its three buffers (createNodeTriple) and reads them back on a start.
    @Test
    public void secondStoreIsReadBack() {
        Sprite2 second = (Sprite2) ((Sprite2) start().slots[5]).slots[1];
        // The second store's slot 1 holds an array of buffers; buffer 1 is the one changed and
        // checked.
        Sprite2 buffer = ((Sprite2[]) second.slots[1])[1];
        ((byte[]) buffer.slots[1])[179] = 42;
        buffer.height = 1;
        buffer.flags = 1;
        BoardRenderer.syncRecordStore(1, second);
        second = (Sprite2) ((Sprite2) start().slots[5]).slots[1];
        buffer = ((Sprite2[]) second.slots[1])[1];
        assertEquals(42, ((byte[]) buffer.slots[1])[179]);
        assertEquals(1, buffer.height);
    }
}
