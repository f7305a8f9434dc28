import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/* Static state and helpers shared by the game objects. */
public final class Board {
    /* Set when something drawn has changed since the last paint. */
    public static boolean dirty;
    /* The runtime root (type 13): int 0 seeds the random numbers, slot 4 holds the audio root,
       slot 5 the pause screen and slot 6 the loader queue. */
    public static Sprite2 root;
    public static Sprite2 view;
    public static BoardMIDlet app;
    public static Sprite2 settings;
    public static int capacity;
    public static Sprite2 texts;
    public static int[] basePalette;
    public static int[] altPalette;
    /* The lock of each of the three threads: its depth, ticket and whether it is taking one. */
    public static int[] lockDepth = new int[3];
    public static int[] tickets = new int[3];
    public static boolean[] choosing = new boolean[3];
    /* The thread that holds each slot of the lock tables. */
    public static Thread[] threads = new Thread[3];

    /* A list takes the keys of the screen shown, as its main list (slot 10) does: the grid's
       panel once the screen's list has moved onto its second item. */
    public static void activate(Sprite2 node) {
        ((Sprite2) getRoot().slots[6]).slots[10] = node;
    }

    /* A sprite goes into layer b of a layer group, as addToLayer. */
    public static void addCell(Node layer, byte b, Sprite2 node) {
        addToLayer(layer, b, node);
    }

    /* Adds a child in front of the others: slot 4 of a container is its front child, slot 3 its
       back one, and slot 0 of a child the next one behind it. */
    public static void addChild(Sprite2 p, Sprite2 node) {
        // The popup place of the hub (type 98, slot 21) holds no slots: an item given to it stays
        // where it is drawn.
        if (node.state == 98) {
            return;
        }
        // The new child links to the one that was in front (slot 4) and takes its place. The first
        // child added is also the back one (slot 3), which later adds leave as it is.
        p.slots[0] = node.slots[4];
        node.slots[4] = p;
        if (node.slots[3] == null) {
            node.slots[3] = p;
        }
        invalidate(node);
    }

    /* A piece goes into layer b of a layer group, as addSprite (the held piece of a game set up
       again, BoardRenderer.setupGame). */
    public static void addEntryToLayer(Sprite sprite, byte b, Sprite2 node) {
        addSprite(sprite, b, node);
    }

    /* Turns option b of a node on: bit b of its int 0, as setUnlocked checks a mode. */
    public static void addOption(byte b, Sprite2 node) {
        // Option 3 sets bit 8; b runs from 0 to 31.
        setInt(0, BoardRenderer.getIntField0(0, node) | 1 << b, node);
    }

    /* A piece goes into layer b of a layer group, as BoardRenderer.nextPiece puts one in play. */
    public static void addSprite(Sprite sprite, byte b, Sprite2 node) {
        BoardRenderer.setGlyphIndex(sprite, b, node);
    }

    /* An animated sprite is drawn for layer b of a layer group (type 180, its nine layers in
       slot 0): the layer becomes its owner and keeps it (BoardRenderer.setNodeParent). */
    public static void addToLayer(Node layer, byte b, Sprite2 node) {
        switch (node.state) {
            case 180:
                BoardRenderer.setNodeParent(((Sprite2[]) node.slots[0])[b], layer);
                return;
            default:
                return;
        }
    }

    /* A node goes into layer b of a layer group (type 180, its nine layers in slot 0): it
       becomes a child of that layer. */
    public static void addToLayer(Sprite2 p, byte b, Sprite2 node) {
        switch (node.state) {
            case 180:
                BoardRenderer.setParent(((Sprite2[]) node.slots[0])[b], p);
                return;
            default:
                return;
        }
    }

    /* A list (ints in slot 5) makes room for s items: int i (0, the size of its item array). */
    public static void allocate(int i, short s, Sprite2 node) {
        setInt5(i, s, node);
    }

    public static short widthOf(Sprite2 node) {
        return node.width;
    }

    /* Appends a text to the end of another and returns it. */
    public static Attributes append(byte[] data, Attributes text) {
        int start = textLength(text.data);
        int length = textLength(data);
        // One byte beyond the two texts stays zero as the end mark: "ab" and "cd" make 5 bytes.
        byte[] joined = new byte[start + length + 1];
        System.arraycopy(text.data, 0, joined, 0, start);
        System.arraycopy(data, 0, joined, start, length);
        // The text given is changed in place. The caller's Attributes now holds the joined bytes,
        // and the same object is returned.
        text.data = joined;
        return text;
    }

    public static void appendAll(Attributes tail, Attributes text) {
        append(tail.data, text);
    }

    /* A sprite takes the image of block type b: the part table cursor, from its first part. */
    public static void applyCursor(byte b, Cursor cursor, Node layer) {
        layer.setImage(cursor);
    }

    /* Sets or clears the flags of a node, as BoardRenderer.applyFlag. */
    public static void applyFlag(boolean flag, Sprite2 node) {
        BoardRenderer.applyFlag(flag, node);
    }

    /* A layer sprite takes the image of block type b, as applyCursor. */
    public static void applyImage(byte b, Cursor cursor, Node layer) {
        applyCursor(b, cursor, layer);
    }

    /* The owner's label (its slot 4, BoardRenderer.assignGlyph) shows the glyph's block kind b as
       its text, as setBlockType labels the glyph with it. */
    public static void applyKind(byte b, Sprite2 node) {
        BoardRenderer.bindItem(new Attributes(b), node);
    }

    /* The game screen goes back to the play mode b it was in before its list opened. */
    public static void applyPhase(byte b, Sprite2 node) {
        setMode(b, node);
    }

    /* Gives a cell its block type b (BoardRenderer.setBlockType: 0-6 and 14 the coloured blocks,
       8 a garbage block). */
    public static void applyType(byte b, Cell cell) {
        cell.kind = b;
    }

    /* A screen takes its drawn root, element 0 of the entry it loaded. */
    public static void beginUpdate(Sprite2 node) {
        node.slots[7] = elementAt(0, (Sprite2) node.slots[4]);
    }

    public static void bindKey(int i, int j, Sprite2 node) {
        ((short[]) node.slots[10])[i] = (short) j;
    }

    /* The clock (type 99) and the countdown (type 97) of the game screen p tick with the view
       (Board.tick runs them through tickTimer). Each shows element 0 of its entry over the
       screen's root: the clock its time in element 1 (slot 9); the countdown the frames of
       element 1 (slot 5), a second each, on element 2. */
    public static void bindNode(Sprite2 p, Sprite2 node) {
        BoardRenderer.setParent((Sprite2) elementAt(0, (Sprite2) p.slots[4]), (Sprite2) elementAt(0, (Sprite2) node.slots[2]));
        switch (node.state) {
            case 97:
                node.slots[5] = elementAt(1, (Sprite2) node.slots[2]);
                // The countdown runs a second a frame: 5 frames give 5000 ms in int 0.
                setInt(0, ((short[]) node.slots[5]).length * 1000, node);
                BoardRenderer.addToRegistry(node);
                return;
            case 99:
                node.slots[9] = elementAt(1, (Sprite2) node.slots[2]);
                BoardRenderer.addToRegistry(node);
                return;
            default:
                return;
        }
    }

    /* The mask of stage c of group b in a set of bits, four stages a group (countBitsFor counts
       a group's four). */
    public static int bitFor(byte b, byte c) {
        // Four bits to a group: group 2, stage 1 is bit 9, mask 512. Groups 0 to 7 fit in an int.
        return 1 << (b * 4 + c);
    }

    /* Mode 168 locks the moves and turns of a piece once it is grounded, a mark that
       BoardRenderer.nextPiece clears for each new piece. */
    public static boolean isGrounded(Sprite2 node) {
        return ((Sprite) node.slots[9]).grounded;
    }

    public static Cell cellAt(int index, Cache cache) {
        Cell cell = cache.head;
        // Follows next from the head index times. index must be below the count of cells, since
        // the walk has no end check.
        for (int i = 0; i < index; i++) {
            cell = cell.next;
        }
        return cell;
    }

    /* The index of the cell at column i and row j of a node, rows of its width. */
    public static int cellIndex(int i, int j, Sprite2 node) {
        // Column 3 of row 2, in rows 10 wide, is 2 * 10 + 3 = 23.
        return j * node.width + i;
    }

    /* The block type of a cell (applyType). */
    public static byte cellType(Cell cell) {
        return (byte) cell.kind;
    }

    /* Whether a piece that comes in finds its place taken: the stack has topped out. */
    public static boolean checkPiece(Sprite sprite, Sprite2 node) {
        return !BoardRenderer.canPlace(0, 0, sprite);
    }

    /* Whether the navigator (type 150) is at screen i: the screen its shown holder (slot 1, type
       18) shows has number i (fetchMetric). */
    public static boolean checkState(int i, Sprite2 node) {
        Sprite2 shown = (Sprite2) ((Sprite2) node.slots[1]).slots[1];
        // With no screen shown, the answer is no.
        return shown != null && BoardRenderer.fetchMetric(shown) == i;
    }

    /* Element i of a loaded entry, or child i of a container (BoardRenderer.nodeAt). */
    public static Sprite2 childAt(int i, Sprite2 node) {
        return BoardRenderer.nodeAt(i, node);
    }

    /* Modes 177 and 96 reach their goal (int 23) when a piece leaves their board clear, no row
       holding a cell; the rule of the next piece then ends the game with 6 (resolveNode). */
    public static void checkCleared(Sprite2 node) {
        switch (node.state) {
            case 96:
            case 177:
                Sprite2[] rows = (Sprite2[]) ((Sprite2) node.slots[25]).slots[6];
                // Every row must be empty; the first one that is not leaves int 23 as it was.
                for (int row = 0; row < rows.length; row++) {
                    if (!BoardRenderer.isEmptyRow(rows[row])) {
                        return;
                    }
                }
                BoardRenderer.setIntFieldAt(23, 1, node);
                return;
            default:
                return;
        }
    }

    /* The cell at row i, column j of a board (type 21) is taken out: its sprite leaves its layer
       and the row lets it go (b the event, -1 none, as releaseSlot takes it). */
    public static void clearCell(int i, int j, byte b, Sprite2 node) {
        Sprite2 row = ((Sprite2[]) node.slots[6])[i];
        // Only a column that holds a cell has a picture to take off. releaseSlot runs in either
        // case.
        if (((Cell[]) row.slots[0])[j] != null) {
            BoardRenderer.clearNode(null, ((Cell[]) row.slots[0])[j].clip);
        }
        BoardRenderer.releaseSlot(j, b, row);
    }

    /* Drops the typed run and closes the input. */
    public static void clearInput(Sprite2 node) {
        setInt(3, 0, node);
        node.flags = 0;
    }

    /* A list (ints in slot 5: 1 the count, 2 the selected item) that shows a text in place of
       its items has none to select. */
    public static void clearItems(Sprite2 node) {
        setInt5(1, 0, node);
        setInt5(2, -1, node);
    }

    /* A panel (type 81) takes its trail back, as a piece lands or is held: its trail nodes (int
       1 of them drawn) hide, its tracks (int 2 taken) are unlinked and its effects hold none. */
    public static void clearLayer(Sprite2 node) {
        for (int k = 0; k < BoardRenderer.getIntField0(1, node); k++) {
            setVisible(false, ((Sprite2[]) node.slots[4])[k]);
        }
        for (int k = 0; k < BoardRenderer.getIntField0(2, node); k++) {
            BoardRenderer.initWithShorts(((Sprite2[]) node.slots[1])[k], null, null, 0);
        }
        for (int k = 0; k < BoardRenderer.getIntField0(4, node); k++) {
            // Every effect the panel holds (int 4) drops its tracks, which frees their places for
            // schedule.
            Vector tracks = (Vector) ((Sprite2[]) node.slots[3])[k].slots[1];
            for (int t = 0; t < tracks.size(); t++) {
                tracks.setElementAt(null, t);
            }
        }
        // The counts go back to 0, so newAnimation hands out tracks from the first one again.
        setInt(1, 0, node);
        setInt(2, 0, node);
    }

    /* Effect b of the hub's registry plays again from its start, as playEffect. */
    public static void replayEffect(byte b, Sprite2 node) {
        playEffect(b, node);
    }

    public static short clipValue(int i, Sprite2 node) {
        return getShort(i, node);
    }

    /* The offset a layer sprite keeps along x (setClipOffset). */
    public static short clipX(Node layer) {
        return layer.offsetX;
    }

    /* The offset a layer sprite keeps along y (setClipOffset). */
    public static short clipY(Node layer) {
        return layer.offsetY;
    }

    /* The head of the view's key chain: the screen that has the keys (the view's slot 6). Only
       screens take it (resetView, updateToggle), so a button switched off
       (BoardRenderer.setPaused) leaves it where it is. */
    public static Sprite2 keyScreen(Sprite2 node) {
        return (Sprite2) getRoot().slots[6];
    }

    /* Closes what a node holds open: a record stream (type 38), which a written one first puts
       into the first record of its store (a store that cannot be written keeps what it had), or
       the player of a sound's data (type 182), which a later createPlayer makes again. */
    public static void close(Sprite2 node) {
        switch (node.state) {
            case 38:
                try {
                    RecordStore store = (RecordStore) node.slots[3];
                    // Kind 1 writes the bytes held (int 3) before the store closes; kind 0 only
                    // closes.
                    if (BoardRenderer.getIntField0(0, node) == 1) {
                        // Record ids start at 1. An empty store gets its first record; a store
                        // that already has one sees it replaced.
                        if (store.getNumRecords() == 0) {
                            store.addRecord((byte[]) node.slots[1], 0, BoardRenderer.getIntField0(3, node));
                        } else {
                            store.setRecord(1, (byte[]) node.slots[1], 0, BoardRenderer.getIntField0(3, node));
                        }
                    }
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                // Cleared even when writing or closing failed, so the stream is not closed twice.
                node.slots[3] = null;
                return;
            case 182:
                if (node.slots[2] != null) {
                    ((Player) node.slots[2]).close();
                    // Cleared so that a later close does nothing and createPlayer can make a new
                    // player.
                    node.slots[2] = null;
                }
                return;
            default:
                return;
        }
    }

    public static void closeChunk(Sprite2 node) {
        // With no chunk open (slot 3 null), the call throws and the catch takes it, so this may
        // run before any chunk has been opened.
        try {
            ((InputStream) node.slots[3]).close();
        } catch (Exception e) {
        }
        node.slots[3] = null;
    }

    /* The entries that an entry links to are freed with it; the link count in s is 0 for every
       entry of this archive, so there are none to gather. */
    public static int collectLinks(int i, int[] ints, short s, Sprite2 node) {
        return s;
    }

    /* The column a node stands at: its x. */
    public static short columnOf(Sprite2 node) {
        return node.x;
    }

    /* A mode's blocks are placed: its table of the cells taken is let go. A list (type 132)
       whose items were all put in place lays them out (the grid's panel, BoardRenderer.initLayout). */
    public static void commit(Sprite2 node) {
        switch (node.state) {
            case 132:
                layout(node);
                return;
            default:
                node.slots[2] = null;
        }
    }

    /* Shows text s of the text table on element t of a loaded entry (type 119). */
    public static void configure(short s, short t, Sprite2 node) {
        switch (node.state) {
            case 119:
                BoardRenderer.bindItem(resolveId(s, -2138242988), (Sprite2) elementAt(t, node));
                return;
            default:
                return;
        }
    }

    /* Sets the range of elements an entry (type 119) gives one by one, from i on up to j. */
    public static void configureRange(int i, int j, Sprite2 node) {
        // The start goes in the low 16 bits and the end above them: i 2 with j 5 gives 5 << 16 | 2
        // = 327682.
        setInt(1, j << 16 | i, node);
    }

    public static boolean contains(Sprite2 p, Sprite2 node) {
        return ((Vector) node.slots[1]).indexOf(p) >= 0;
    }

    /* A stage cleared goes into the records (type 109): short 0 marks it (the stage map moves its
       cursor on), and its bit, the group and stage of the progress (hub slot 10), goes into int 2
       (bit (0, 0) is the trial's lock); a score i above the best (int 6) replaces it. A group
       whose stages (slot 9 counts them) are all cleared opens the next (short 6 the groups open)
       and the notice shows once (y). */
    public static void copyCells(int i, Sprite2 node) {
        Sprite2 progress = (Sprite2) ((Sprite2) getRoot().slots[12]).slots[10];
        int group = progress.height;
        setShort(0, 1, node);
        // The bit of the stage just cleared; a stage cleared before leaves int 2 as it was.
        BoardRenderer.setIntFieldAt(2, BoardRenderer.getIntField1(2, node) | bitFor((byte) group, (byte) progress.y), node);
        if (i > BoardRenderer.getIntField1(6, node)) {
            BoardRenderer.setIntFieldAt(6, i, node);
        }
        // The mask of every stage in the group. With 3 stages in group 1, ((1 << 3) - 1) << 4 =
        // 112, which is bits 4 to 6.
        int all = ((1 << ((int[]) node.slots[9])[group]) - 1) << (group * 4);
        // Only a group completed for the first time opens the next one. Finishing group 1 sets
        // short 6 to 3 once; later clears leave y alone.
        if ((BoardRenderer.getIntField1(2, node) & all) == all && getShort(6, node) < group + 2) {
            setShort(6, group + 2, node);
            node.y = 1;
        }
    }

    /* A text takes a copy of another (BoardRenderer.replaceText puts the rebuilt text back). */
    public static void copyInto(Attributes source, Attributes target) {
        target.data = new Attributes(source).data;
    }

    /* Before a drop's trail is drawn, the layers p of the game screen move along the positions of
       the mode's third trail track (shorts, slot 30) with the trail: a track of the mode's panel
       (node) in its effect 15 for 300 ms, as BoardRenderer.drawSprites sets the other two. */
    public static void copyPositions(short[] positions, Sprite2 p, Sprite2 node) {
        Sprite2 track = newAnimation(node);
        BoardRenderer.initWithShorts(track, p, positions, 1);
        schedule(track, (byte) 15, 0, 300, node);
    }

    /* How many part tables stand one after another in a handle's elements from element i (-1
       the one elementAt reads next), as setupCursor reads them before the nodes that follow. */
    public static int countEntries(int i, Sprite2 node) {
        if (i == -1) {
            // -1 starts where the next elementAt(-1) would read: the low 16 bits of int 1.
            i = BoardRenderer.getIntField0(1, node) & 65535;
        }
        Vector elements = (Vector) node.slots[1];
        int count = 0;
        // Counting stops at the end of the elements or at the first one that is not a part table.
        while (i + count < elements.size() && elements.elementAt(i + count) instanceof Cursor) {
            count++;
        }
        return count;
    }


    public static Sprite2 createChild(byte b, boolean flag, boolean flag2, Sprite2 node) {
        return readObject(b, flag, flag2, node);
    }

    /* A game started with no mode chosen plays the first mode (type 61). */
    public static void createDefaultChild(Sprite2 node) {
        node.slots[24] = new Sprite2(61);
    }

    /* A game started from a stage of the stage map (type 175, the screen with the keys) plays
       the mode of the stage chosen: the selected item of its list, laid out from the last, four
       stages a group (as the map's setup places its cursor). The id of the stage's first cell in
       the stage table (slot 17) is the mode's place in the text table: BoardRenderer.lookupIndex
       gives 34 + 4 * id. */
    public static void createStageChild(Sprite2 map, Sprite2 node) {
        // Items count from the last: with 8 items (int 7) and item 2 selected, place is 5, which
        // is group 1, stage 1.
        int place = BoardRenderer.getIntField0(7, map) - 1 - getInt(2, (Sprite2) map.slots[10]);
        // Indexed by the id of the stage's first cell: id 0 plays type 61, and id 13 plays type
        // 96.
        short[] modes = {61, 141, 9, 1, 153, 52, 168, 177, 69, 118, 71, 102, 26, 96};
        node.slots[24] = new Sprite2(modes[getCellId(place / 4, place % 4, 0, (Sprite2) map.slots[17])]);
    }

    /* Loads an entry of the archive the first time it is asked for and counts the handles on it;
       the handle (type 185) holds the entry's elements in slot 1. An id keeps the entry in its low
       15 bits and its place in the index above them. */
    public static Sprite2 createNode(int i, Object object, int j, Sprite2 node) {
        // The low 15 bits pick the entry, and the bits from 15 up give its place in the index (the
        // ints in the table's slot 3). Id 3 << 15 | 7 = 98311 is entry 7 at index place 3.
        int entry = i & 32767;
        Sprite2 bundle = ((Sprite2[]) node.slots[1])[entry];
        // An entry is loaded only once; later handles on the same entry share this bundle.
        if (bundle == null) {
            Sprite2 table = (Sprite2) node.slots[0];
            Sprite2 reader = new Sprite2(185);
            bundle = new Sprite2(119);
            reader.slots[2] = table.slots[1];
            reader.slots[1] = bundle;
            reader.slots[3] = new Vector();
            seek(((int[]) table.slots[3])[i >>> 15 & 65535], (Sprite2) table.slots[1]);
            loadList(reader, bundle);
            // Flags 6 is the loaded mark that isLoaded tests.
            bundle.flags = 6;
            ((Sprite2[]) node.slots[1])[entry] = bundle;
        }
        ((int[]) node.slots[2])[entry]++;
        Sprite2 handle = new Sprite2(185);
        setInt(0, i, handle);
        handle.slots[1] = bundle;
        handle.slots[4] = object;
        handle.flags = 6;
        return handle;
    }

    /* Makes the player of a sound's data (type 182) from its bytes (slot 0, type 123) and its
       content type (slot 1), realized and prefetched, in slot 2. A sound the device cannot play
       leaves slot 2 empty, and the channel stays silent. */
    public static void createPlayer(Sprite2 node) {
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) ((Sprite2) node.slots[0]).slots[0]),
                    (String) node.slots[1]);
            // Realized and prefetched here, so a later start has less to do before it plays.
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            // Manager gives no player, or an exception, for a content type it does not play.
            if (player != null) {
                // A player that was made but failed later is closed, so it holds nothing.
                player.close();
            }
            player = null;
        }
        node.slots[2] = player;
    }

    /* A table of s entries of b shorts (3 of 2 at every call), its first entry (c, d); the
       callers set the third. */
    public static short[] createShortBuffer(short s, byte b, byte c, byte d) {
        // s entries of b shorts: 3 entries of 2 make 6 shorts. Only the first entry is filled
        // here.
        short[] buffer = new short[s * b];
        buffer[0] = c;
        buffer[1] = d;
        return buffer;
    }

    /* The running MIDlet's canvas. */
    public static Object current() {
        return app.canvas;
    }

    public static void detach(Sprite2 node) {
        node.slots[7] = null;
    }

    /* A game mode takes its parameters from its bundle (slot 12) as soon as
       BoardRenderer.createChildren has loaded it from its int 14, since the game screen's setup
       reads one before the mode's own setup runs (mode 118's panel, getTag: int 26). Element 0
       is the table of its ints 24 on, elements 1 and 2, where the bundle has them, its slots 31
       and 32. */
    public static void loadParameters(Sprite2 node) {
        Sprite2 bundle = (Sprite2) ((Sprite2) node.slots[12]).slots[1];
        short[] parameters = (short[]) elementAt(0, bundle);
        for (int i = 0; i < parameters.length; i++) {
            BoardRenderer.setIntFieldAt(24 + i, parameters[i], node);
        }
        for (int i = 1; i < 3 && i < ((Vector) bundle.slots[1]).size(); i++) {
            if (elementAt(i, bundle) != null) {
                node.slots[30 + i] = elementAt(i, bundle);
            }
        }
    }

    /* What every game mode sets up first: the next piece, which BoardRenderer.nextPiece takes from
       slot 0 of its bag (type 130, slot 23) before drawing the one after it. The bag gives its
       first shape. */
    public static void dealFirstPiece(Sprite2 node) {
        Sprite2 bag = (Sprite2) node.slots[23];
        // A bag of one piece: the shape in place 0 of the shuffled order.
        bag.slots[1] = new Sprite[] { BoardRenderer.newPiece(((byte[]) bag.slots[3])[0], node) };
        setInt(0, 1, bag);
    }

    /* Paints the children of a container; the first child is the front one, so it is painted last.
       A container (type 48) that is a layer then paints the sprites it owns (slot 5), each its
       frame at its place, the newest in front. */
    public static void drawChild(Sprite2 p, Sprite2 node) {
        // drawFrom reaches the back child before drawing anything, so the front child (slot 4) is
        // painted last, over the others.
        drawFrom((Sprite2) node.slots[4], p);
        if (node.state == 48 && node.slots[5] != null) {
            Vector sprites = (Vector) node.slots[5];
            for (int i = 0; i < sprites.size(); i++) {
                Node sprite = (Node) sprites.elementAt(i);
                // A sprite with no part table has nothing to draw.
                if (sprite.frames != null) {
                    drawFramePart(sprite.frame, p, sprite.x, sprite.y, (short) 0, (short) 0, false, false, sprite.frames);
                }
            }
        }
    }

    /* Draws part i of a frame at (x, y); along an axis that repeats, the part is tiled over w or h. */
    public static void drawFramePart(int i, Sprite2 p, short x, short y, short w, short h, boolean repeatX, boolean repeatY, Cursor cursor) {
        // Each part takes eight shorts, so part 3 takes entries 24 to 31. Its source x and y are
        // at 0 and 1, and its size at 2 and 3.
        int e = i << 3;
        short sw = cursor.entries[e + 2];
        short sh = cursor.entries[e + 3];
        // A part of no width or height draws nothing; the tiling loops below would never advance
        // on a step of zero.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // Without repeating, the part is drawn once at its own size, and w or h go unused.
        int width = repeatX ? w : sw;
        int height = repeatY ? h : sh;
        for (int ty = 0; ty < height; ty += sh) {
            for (int tx = 0; tx < width; tx += sw) {
                // The last tile is cut to what remains: over a width of 30 with parts 13 wide, the
                // tiles are 13, 13 and 4.
                BoardRenderer.drawClipped(cursor.clip, (short) (x + tx), (short) (y + ty), cursor.entries[e], cursor.entries[e + 1],
                        (short) Math.min(sw, width - tx), (short) Math.min(sh, height - ty), p);
            }
        }
    }

    /* p plays with effect b of a panel from i to j ms, as schedule. */
    public static void drawLayer(Sprite2 p, byte b, int i, int j, Sprite2 node) {
        schedule(p, b, i, j, node);
    }

    /* Draws the part (u, v, y by z) of an image of s by t stretched into the box (a, b, c by d),
       before the context's translation, one pixel of the image for each pixel of the box. */
    public static void drawScaled(Clip clip, short s, short t, short u, short v, short w, short x, short y, short z, short a, short b, short c, short d, Sprite2 node) {
        // An empty box or source draws nothing. d, c, y and z also size the arrays and divide
        // below.
        if (c <= 0 || d <= 0 || y <= 0 || z <= 0) {
            return;
        }
        int[] source = new int[y * z];
        ((ImageClip) clip).image.getRGB(source, 0, y, u, v, y, z);
        int[] pixels = new int[c * d];
        for (int row = 0; row < d; row++) {
            for (int col = 0; col < c; col++) {
                // Each box pixel takes the nearest source pixel (col * y / c, row * z / d). With a
                // source 4 wide in a box 8 wide, column 5 takes source column 2.
                pixels[row * c + col] = source[(row * z / d) * y + col * y / c];
            }
        }
        // Shorts 1 and 2 are the context's translation, added to the box's place here.
        int left = a + getShort(1, node);
        int top = b + getShort(2, node);
        // The clip is kept as setClip keeps it: left in y, top in width, width in short 0 and
        // height in x.
        BoardRenderer.setClipRect(node.y, node.width, getShort(0, node), node.x, node);
        ((Graphics) node.slots[9]).drawRGB(pixels, 0, c, left, top, c, d, true);
    }


    /* A mode's rule counts an event of the piece that landed into its counter (type 55): int 0,
       which resolveNode zeroes for each piece before the rule runs. */
    public static void countEvent(Sprite2 node) {
        setInt(0, BoardRenderer.getIntField0(0, node) + 1, node);
    }

    /* A panel (type 81) lets go of the effect a mode gave it under b (BoardRenderer.addSlot), where
       the mode has one (its place in slot 6, else -1): the effect stops, its place is free again
       and the hub's effect registry holds it no more. */
    public static void dropHandler(byte b, Sprite2 node) {
        int place = ((int[]) node.slots[6])[b];
        // -1 means the mode gave the panel no effect under b, and nothing changes.
        if (place != -1) {
            BoardRenderer.disposeChild(((Sprite2[]) node.slots[3])[place], node);
            ((Sprite2[]) node.slots[3])[place] = null;
            ((int[]) node.slots[6])[b] = -1;
            // Int 4 counts the effects the panel holds; clearLayer goes over that many.
            setInt(4, BoardRenderer.getIntField0(4, node) - 1, node);
            ((Sprite2[]) ((Sprite2) ((Sprite2) getRoot().slots[12]).slots[0]).slots[0])[b] = null;
        }
    }

    /* An element of an entry (type 119); -1 takes the next one of the range its int 1 holds (the
       next element in the low 16 bits, the end above them). */
    public static <T> T elementAt(int i, Sprite2 node) {
        if (i == -1) {
            i = BoardRenderer.getIntField0(1, node) & 65535;
            // Adding 1 to the whole int steps only the low 16 bits: (5 << 16) | 2 gives element 2
            // and leaves (5 << 16) | 3. The end above is not checked here.
            setInt(1, BoardRenderer.getIntField0(1, node) + 1, node);
        }
        return (T) ((Vector) node.slots[1]).elementAt(i);
    }

    /* The game screen shows the popup of its result b in its slot 16: 2 the goal met (the star),
       3 the stack topped out, then 1 the game over and 6 the stage cleared, where the player
       chooses to play again or go on; 7 the game done, 4 and 5 play on. The popup is given the
       game's soft holders (slots 5 and 6) for its buttons, the keys take the menus' map (2), and
       it ticks until it has loaded and the player has chosen. */
    public static void showResult(byte b, Sprite2 node) {
        int kind;
        switch (b) {
            case 1:
                kind = 77;
                break;
            case 2:
                kind = 125;
                break;
            case 3:
                kind = 11;
                break;
            case 4:
                kind = 163;
                break;
            case 5:
                kind = 167;
                break;
            case 6:
                kind = 179;
                break;
            case 7:
                kind = 57;
                break;
            default:
                kind = 178;
                break;
        }
        // The popup is given the game screen and its two soft holders.
        Sprite2 popup = new Sprite2(node, (Sprite2) node.slots[5], (Sprite2) node.slots[6], kind);
        node.slots[16] = popup;
        BoardRenderer.createChildren(popup);
        // Mode 2 of the hub's key-map node, the menus' map, holds while the popup is up.
        BoardRenderer.setMode(2, (Sprite2) ((Sprite2) getRoot().slots[12]).slots[12]);
        BoardRenderer.addToRegistry(popup);
    }

    public static void exit(BoardMIDlet boardMIDlet) {
        // destroyApp(true) runs before notifyDestroyed: the MIDlet cleans up first, then tells the
        // platform it has ended.
        boardMIDlet.destroyApp(true);
        boardMIDlet.notifyDestroyed();
    }

    /* Element i of an entry's data, -1 the next one (elementAt). */
    public static <T> T fetch(int i, Sprite2 node) {
        return elementAt(i, node);
    }

    /* Moves the archive to a position counted from its start. */
    public static void seek(int i, Sprite2 node) {
        int first = BoardRenderer.getIntField0(3, node);
        // Chunk 0 holds the first int 3 bytes and each later chunk int 1 bytes. With int 3 = 1000
        // and int 1 = 500, position 1700 is chunk 2 at offset 200, and position 600 is chunk 0 at
        // offset 600.
        int chunk = i < first ? 0 : 1 + (i - first) / BoardRenderer.getIntField0(1, node);
        long skip = chunk == 0 ? i : (i - first) % BoardRenderer.getIntField0(1, node);
        // The chunk is opened again from its start even when it is the one already open, since the
        // stream is only ever skipped forward.
        closeChunk(node);
        openStream(chunk, node);
        try {
            while (skip > 0) {
                long skipped = ((InputStream) node.slots[3]).skip(skip);
                // skip may give 0 at the end of a stream; stopping then keeps the loop from
                // spinning.
                if (skipped <= 0) {
                    break;
                }
                skip -= skipped;
                // Int 2 counts the bytes taken from this chunk. readFully compares it to the
                // chunk's length (int 4).
                setInt(2, BoardRenderer.getIntField0(2, node) + (int) skipped, node);
            }
        } catch (Exception e) {
        }
    }

    public static void fillRect(short x, short y, short w, short h, Sprite2 node) {
        int left = x;
        int top = y;
        int right = x + w;
        int bottom = y + h;
        // With flags 0 the rectangle is cut to the clip of the context.
        if (node.flags == 0) {
            // Same clip layout as setClip: left in y, top in width, width in short 0 and height in
            // x.
            left = Math.max(left, node.y);
            top = Math.max(top, node.width);
            right = Math.min(right, node.y + getShort(0, node));
            bottom = Math.min(bottom, node.width + node.x);
        }
        // A rectangle cut to nothing, or one of no size, is not drawn.
        if (right > left && bottom > top) {
            BoardRenderer.setClipRect(left, top, right - left, bottom - top, node);
            ((Graphics) node.slots[9]).fillRect(left, top, right - left, bottom - top);
        }
    }

    /* A board row (type 121) of mode p is emptied before a garbage row is written into it: no
       cell and no bit of kind (b is -1, no kind, at the one call). */
    public static void emptyRow(Sprite2 p, byte b, Sprite2 node) {
        // Ten columns to a row, as on every board.
        for (int col = 0; col < 10; col++) {
            ((Cell[]) node.slots[0])[col] = null;
        }
        // Flags and height hold the row's bits (isBusy), so both go to zero along with the cells.
        node.flags = 0;
        node.height = 0;
    }

    /* Mode 71 ends its setup, its picture and marker laid, with the game screen drawn again. */
    public static void finalizeNode(Sprite2 node) {
        switch (node.state) {
            case 71:
                redraw((Sprite2) node.slots[5]);
                return;
            default:
                return;
        }
    }

    /* The place in a list of the item (a button) whose command is i, or -1. */
    public static int findItem(Sprite2 p, int i) {
        for (int k = 0; k < getInt(1, p); k++) {
            // Short 8 of an item is its command.
            if (BoardRenderer.getShortField2(8, BoardRenderer.itemAt(k, p)) == i) {
                return k;
            }
        }
        return -1;
    }

    /* A piece lands (its trail goes): its cells go into the rows of the board (type 21, slot 25), each full row
       is taken out (its cells' pictures leave their layer) and the rows above it come down one, and the mode's next piece comes in. Then
       the mode's rule for a piece runs (applyRules) and the mode takes its decision (post): when it ends the game (10), the game
       screen stops playing (mode 7) and shows the stage's result: 2 when the mode met its goal
       (int 4 is 6), 3 when the stack topped out (7). */
    public static void finish(Sprite2 node) {
        clearLayer((Sprite2) node.slots[4]);
        Sprite2 board = (Sprite2) node.slots[25];
        Sprite2[] rows = (Sprite2[]) board.slots[6];
        // Each cell of the landed piece goes in at its own row (y) and column (x).
        for (Cell cell = firstCell(((Sprite) node.slots[9]).cells); cell != null; cell = cell.next) {
            BoardRenderer.assignEntry(cell.y, cell.x, cell, board);
        }
        // Rows go from the bottom (39) up to int 1 of the board, the top row the scan reaches. A
        // full row does not step row on, so the row that came down into it is tested again: with
        // rows 38 and 39 full, both go in two passes at row 39.
        for (int row = 39; row >= BoardRenderer.getIntField0(1, board); ) {
            if (BoardRenderer.isFullyFlagged(rows[row])) {
                for (int col = 0; col < 10; col++) {
                    BoardRenderer.clearNode(null, ((Cell[]) rows[row].slots[0])[col].clip);
                }
                // Each row from this one up to row 1 takes the state of the row above it, so
                // everything above comes down one. Row 0 has none above it and is emptied next.
                for (int above = row; above > 0; above--) {
                    BoardRenderer.copyStateFrom(rows[above - 1], rows[above]);
                }
                for (int col = 0; col < 10; col++) {
                    // -1: the cells let go here report no event.
                    BoardRenderer.releaseSlot(col, (byte) -1, rows[0]);
                }
                // Int 1 grows by one for each row taken out, so the scan's top follows the stack
                // down as a row above it empties.
                setInt(1, BoardRenderer.getIntField0(1, board) + 1, board);
            } else {
                row--;
            }
        }
        // Only the rows' contents moved. This puts every cell of all forty rows at its new y, and
        // its picture at the matching place (updateCell).
        shiftRows(0, 39, board);
        // The next piece comes in before the rule runs, so the rule reads any top-out mark that
        // this piece's entry sets (markTopOut).
        enterPiece(node);
        Sprite2 controller = (Sprite2) node.slots[7];
        BoardRenderer.applyRules(controller);
        post((byte) controller.flags, node);
    }

    /* The game screen ends its setup by giving the keys the game's key map (mode 3 of the
       hub's key-map node, slot 12): 2, 4, 6, 8, 5 and fire play. */
    public static void finishSetup(Sprite2 node) {
        switch (node.state) {
            case 164:
                BoardRenderer.setMode(3, (Sprite2) ((Sprite2) getRoot().slots[12]).slots[12]);
                return;
            default:
                return;
        }
    }

    public static Cell firstCell(Cache cache) {
        return cache.head;
    }

    /* A screen lets go of what it loaded: its soft buttons and the handle of its entry (slot 3),
       whose elements it held in slot 4. */
    public static void flush(Sprite2 node) {
        ((Sprite2) node.slots[5]).slots[0] = null;
        ((Sprite2) node.slots[6]).slots[0] = null;
        if (node.slots[3] != null) {
            free((Sprite2) node.slots[3]);
            node.slots[3] = null;
            node.slots[4] = null;
        }
    }

    /* Hands the entry p on to a node: it keeps it in its slot 1, where BoardRenderer.loadSlots takes
       its first two elements from. */
    public static void forward(Sprite2 p, Sprite2 node) {
        node.slots[1] = p;
    }

    public static short frameY(int i, Cursor cursor) {
        return cursor.entries[(i << 3) + 7];
    }

    /* Gives back a handle (type 185): the entry it holds is unloaded once no handle holds it. */
    public static void free(Sprite2 node) {
        BoardRenderer.freeSlot(BoardRenderer.getIntField0(0, node), (Sprite2) ((Sprite2) getRoot().slots[12]).slots[8]);
        node.release();
    }

    /* A node is held: it is turned off (setEnabled), as the game screen holds its parts. */
    public static void freezeNode(Sprite2 node) {
        setEnabled(false, node);
    }


    /* The cell a node stands on: the index of its place x, y in its rows (cellIndex). */
    public static int getCell(Sprite2 node) {
        return cellIndex(node.x, node.y, node);
    }

    /* The id of cell k of stage j of group i of the stage table (type 155). */
    public static int getCellId(int i, int j, int k, Sprite2 node) {
        // After a stage's count, ids and values alternate: cell k's id is at + 1 + 2k, and its
        // value at + 2 + 2k.
        return stageTable(i, node)[stageAt(i, j, node) + 1 + 2 * k];
    }

    /* The value of cell k of stage j of group i of the stage table (type 155). */
    public static int getCellValue(int i, int j, int k, Sprite2 node) {
        return stageTable(i, node)[stageAt(i, j, node) + 2 + 2 * k];
    }

    /* Group i of the stage table (type 155, entry 41 in slot 0): a table of shorts in which a
       stage is its count of cells and then each cell's id and value. */
    static short[] stageTable(int i, Sprite2 node) {
        return (short[]) elementAt(i, (Sprite2) ((Sprite2) node.slots[0]).slots[1]);
    }

    /* The place of the count of stage j in the table of group i. */
    static int stageAt(int i, int j, Sprite2 node) {
        int at = 0;
        for (int k = 0; k < j; k++) {
            // Each stage takes its count plus two shorts a cell. In [2, a, b, c, d, 1, e, f],
            // stage 1 starts at 1 + 2 * 2 = 5.
            at += 1 + 2 * stageTable(i, node)[at];
        }
        return at;
    }

    /* Element i of an entry's data (elementAt). */
    public static Sprite2 getChild(int i, Sprite2 node) {
        return elementAt(i, node);
    }

    /* Piece i of the pieces a bag (type 130) deals next (slot 1; dealFirstPiece puts the first). */
    public static Sprite getChildAt(int i, Sprite2 node) {
        return ((Sprite[]) node.slots[1])[i];
    }

    /* The bytes a saved buffer (type 146, BoardRenderer.createNodeTriple) holds: its int 0. */
    public static int getCount(Sprite2 node) {
        return BoardRenderer.getIntField0(0, node);
    }

    /* Short i of a game mode (slot 0): mode 102's short 4, the one short it has beyond the first
       mode's four, narrows its well while it is set (BoardRenderer.getRowLimit). */
    public static int getCount(int i, Sprite2 node) {
        switch (node.state) {
            case 102:
                return getShort(i, node);
            default:
                return 0;
        }
    }

    /* The value of the five-way setting (hub slot 14). */
    public static int getCurrentId() {
        return BoardRenderer.getShortField((Sprite2) ((Sprite2) getRoot().slots[12]).slots[14]);
    }

    public static short getHeight(Sprite2 node) {
        return node.height;
    }

    public static int getInt(int index, Sprite2 node) {
        return ((int[]) node.slots[5])[index];
    }


    /* The kind of a node is its type id (BoardRenderer.java calls state kind). */
    public static int getKind(Sprite2 node) {
        return node.state;
    }

    /* The level of a node is its height; the sound entry (type 143: sound flag, master volume,
       level) keeps it in the hub's setting of type 85, where BoardRenderer.setLevelOf puts it. */
    public static short getLevelOf(Sprite2 node) {
        if (node.state != 143) {
            return node.height;
        }
        // The sound entry reads through to the hub's setting and takes its level.
        return getLevelOf((Sprite2) ((Sprite2) getRoot().slots[12]).slots[14]);
    }


    /* The node linked behind a child (slot 0, as addChild links them); null for the last. */
    public static Sprite2 getLinkedNode(Sprite2 node) {
        return (Sprite2) node.slots[0];
    }

    /* The effect of a panel (type 81) that plays its tracks of kind b, as schedule finds it. */
    public static Sprite2 getList(byte b, Sprite2 node) {
        return ((Sprite2[]) node.slots[3])[((int[]) node.slots[6])[b]];
    }

    public static int getMetric(int i, Sprite2 node) {
        return getShort(i, node);
    }

    /* The settings (type 87) keep in y how the game picks its theme: 0 the theme kept in height,
       otherwise a random one. */
    public static byte getMode(Sprite2 node) {
        switch (node.state) {
            case 87:
                return (byte) node.y;
            default:
                return 0;
        }
    }

    /* A short of the game screen (type 164, its shorts in slot 9); short 0 is its play mode. */
    public static byte getModeValue(int i, Sprite2 node) {
        return (byte) ((short[]) node.slots[9])[i];
    }

    /* Option 4 of the options screen: whether the sound is on. The audio root's flags are set
       while it is off. */
    public static boolean getOption() {
        return getAudio().flags == 0;
    }

    /* Sprite keeps the shapes itself (Sprite.SHAPES), so a kind has no table node of its own:
       BoardRenderer.addSlotsFor takes the kind from the piece. */
    public static Sprite2 getPieceAt(int i) {
        return null;
    }

    /* The main view (type 40). */
    public static Sprite2 getRoot() {
        return view;
    }

    /* The audio root (type 103), kept in slot 4 of the runtime root. */
    public static Sprite2 getAudio() {
        return (Sprite2) root.slots[4];
    }

    /* The master volume: the height of the audio root, which the volume keys step by 51. */
    public static short getVolume() {
        return getAudio().height;
    }

    public static short getShort(int index, Sprite2 node) {
        return ((short[]) node.slots[0])[index];
    }

    /* Piece i of a bag, as getChildAt. */
    public static Sprite getSlotEntry(int i, Sprite2 node) {
        return getChildAt(i, node);
    }

    /* Short i of the game screen: short 1 keeps the play mode that its list paused (runCommand -21). */
    public static byte getState(int i, Sprite2 node) {
        return getModeValue(i, node);
    }

    /* The kind of game the progress (type 87) is in, as getMode: 0 the stages. */
    public static byte getStatus(Sprite2 node) {
        return getMode(node);
    }

    public static short getWidth(Sprite2 node) {
        return node.width;
    }

    /* A layer sprite's x. */
    public static short getX(Node layer) {
        return layer.x;
    }

    public static short getX(Sprite2 node) {
        return node.x;
    }

    /* Where a button of code -1 or -2 places its popup list across: at its own left
       (BoardRenderer.handleEvent, with bottomOf). */
    public static short groupOf(Sprite2 node) {
        return node.x;
    }

    /* The logical key that a key index stands for in the key map of a view (slot 10), which
       BoardRenderer.setMode sets; indices outside the key tables stand for none. */
    public static int groupOf(int i, Sprite2 node) {
        // Indices 1 to 28 read the map. 0, and any index outside the 29 entries, gives 0.
        return i > 0 && i < 29 ? ((short[]) node.slots[10])[i] : 0;
    }

    /* A key pressed on a screen goes to its main list (slot 10), if it has one. */
    public static boolean handleDefaultKey(int i, Sprite2 node) {
        switch (node.state) {
            case 16:
            case 32:
            case 33:
            case 47:
            case 49:
            case 79:
            case 108:
            case 122:
            case 134:
            case 140:
            case 161:
            case 162:
            case 171:
            case 172:
            case 175:
                return node.slots[10] != null && BoardRenderer.dispatchEvent(node, -120, i, (Sprite2) node.slots[10]);
            // While its list is open (mode 6), the game's keys go to the list's items, as a
            // screen's go to its list (slot 10).
            case 164:
                if (getModeValue(0, node) == 6) {
                    return BoardRenderer.dispatchEvent(node, -120, i, (Sprite2) ((Sprite2) node.slots[15]).slots[3]);
                }
                return getModeValue(0, node) == 3 && handleDefaultKey(i, (Sprite2) node.slots[13]);
            case 8: {
                // The game's keys go to the mode (slot 1) while it has a piece: left and right
                // (3, 4 and the digits 4 and 6) move it and, held, again every 30 ms after 300 ms
                // (ints 2 and 0 the keys held, tickTimer); select, fire and 3 turn it one way, 1
                // the other; up drops it; down (and 8) makes it fall fast until let go; 0 holds it.
                // Only while the piece takes keys (takesKeys); a left or right pressed while it
                // takes none is still kept as held, so its repeat moves the next piece.
                Sprite2 mode = (Sprite2) node.slots[1];
                // Left and right (3, 4, 11, 13) go on even without a piece, so their hold and
                // repeat are set up for the next piece. Every other key waits.
                if (!takesKeys(mode) && i != 3 && i != 4 && i != 11 && i != 13) {
                    return false;
                }
                switch (i) {
                    case 3:
                    case 4:
                    case 11:
                    case 13:
                        // 0 moves the piece left (keys 3 and 11) and 1 moves it right.
                        BoardRenderer.shiftPiece(i == 3 || i == 11 ? 0 : 1, mode);
                        // The key held before stays in int 0 when no other is held since.
                        if (BoardRenderer.getIntField0(2, node) != 0) {
                            setInt(0, BoardRenderer.getIntField0(2, node), node);
                        }
                        // Int 2 is the key now held, and int 1 the 300 ms before its first repeat.
                        setInt(2, i, node);
                        setInt(1, 300, node);
                        // Registered so that the view ticks the repeat (tickTimer).
                        BoardRenderer.addToRegistry(node);
                        return true;
                    case 5:
                    case 10:
                    case 20:
                        BoardRenderer.applyMove(2, mode);
                        return true;
                    case 8:
                        BoardRenderer.applyMove(3, mode);
                        return true;
                    case 2:
                    case 15:
                        BoardRenderer.holdDown(true, mode);
                        return true;
                    case 1:
                        BoardRenderer.hardDrop((Sprite) mode.slots[9], mode);
                        return true;
                    case 7:
                        BoardRenderer.holdPiece(mode);
                        return true;
                    default:
                        return false;
                }
            }
            default:
                return false;
        }
    }

    /* A mode's piece takes the game's keys, pressed or held, while it has one and no drop waits
       for it to land: from the drop (hardDrop runs the lock delay, int 11, out) through its
       trail until finish brings the next piece, so a key in the drop's pass does not move the
       dropped piece, and no second trail starts on the parts of the first. */
    public static boolean takesKeys(Sprite2 node) {
        return isReady(node) && !BoardRenderer.isLockDelayOver(node);
    }

    /* A list (types 7 and 132) takes the keys pressed on its screen p: up and down select the
       item shown before or after the selected one, going round at the ends, and select presses
       the selected item and lets it go, which runs its command. An item linked to a list of two
       (an option) turns that list over first, but for a face that shows the focus (codes -2 and
       -3, showFocus). */
    public static boolean handleKey(Sprite2 p, int i, int j, Sprite2 node) {
        int count = getInt(1, node);
        int selected = getInt(2, node);
        // Only key presses (-120) move a list, and only a list with items; a count of 0 would make
        // the % below divide by zero.
        if (i != -120 || count <= 0) {
            return false;
        }
        switch (j) {
            case 1:
            case 2: {
                // j 1 steps to the item before and j 2 to the one after. With nothing selected,
                // stepping before lands on the last item and stepping after on the first.
                int next = selected < 0 ? (j == 1 ? 0 : count - 1) : selected;
                // There are at most count steps, ending at the first visible item. With no item
                // visible, the loop ends on the item it started from.
                for (int k = 0; k < count; k++) {
                    // Stepping back adds count - 1, so the index never goes negative: from 0 of 4
                    // items, it gives 3.
                    next = (next + (j == 1 ? count - 1 : 1)) % count;
                    if (BoardRenderer.isVisible(BoardRenderer.itemAt(next, node))) {
                        break;
                    }
                }
                select(next, true, node);
                return true;
            }
            case 5: {
                // With nothing selected, or a selection past the items, select does nothing.
                if (selected < 0 || selected >= count) {
                    return false;
                }
                Sprite2 item = BoardRenderer.itemAt(selected, node);
                Sprite2 option = item.state == 44 ? (Sprite2) item.slots[5] : null;
                if (option != null && option.state == 132 && getInt(1, option) == 2
                        && BoardRenderer.getShortField2(1, item) != -2 && BoardRenderer.getShortField2(1, item) != -3) {
                    // 1 minus the selection turns a list of two over: 0 becomes 1 and 1 becomes 0.
                    select(1 - getInt(2, option), true, option);
                    setOptions(p);
                }
                // A press (-120) and then a release (-121) of the item, as a key goes down and
                // then up.
                BoardRenderer.dispatchEvent(p, -120, 5, item);
                BoardRenderer.dispatchEvent(p, -121, 5, item);
                return true;
            }
            default:
                return false;
        }
    }

    /* The options screen (type 161) puts its two options into effect and saves them: the sound
       (element 4; the music player of the hub keeps it off in its height for the save) and the
       setting kept in the flags of the progress (element 5). */
    private static void setOptions(Sprite2 screen) {
        if (screen.state != 161) {
            return;
        }
        Sprite2 hub = (Sprite2) getRoot().slots[12];
        // Selected item 1 of the first toggle (element 4) is the sound on.
        boolean sound = getInt(2, (Sprite2) elementAt(4, (Sprite2) screen.slots[4])) == 1;
        setOption(sound);
        ((Sprite2) hub.slots[15]).height = (short) (sound ? 0 : 1);
        ((Sprite2) hub.slots[19]).flags = 1;
        ((Sprite2) hub.slots[10]).flags = (short) getInt(2, (Sprite2) elementAt(5, (Sprite2) screen.slots[4]));
        BoardRenderer.checkAllowed(1, screen);
    }

    /* Whether column i of a board row (type 121) holds a cell. */
    public static boolean hasCell(int i, Sprite2 node) {
        return ((Cell[]) node.slots[0])[i] != null;
    }

    /* A read record stream (type 38) holds data when its store gave a record of just the size
       asked for; a record of another size was written with another layout. */
    public static boolean hasData(Sprite2 node) {
        // Int 3 is the record's full length, which may be more than the buffer holds. An empty
        // store leaves it at 0, so there is no data.
        return BoardRenderer.getIntField0(3, node) == ((byte[]) node.slots[1]).length;
    }

    /* Whether effect b of a registry (its effects in slot 0) is there, as triggerEvent asks. */
    public static boolean hasEvent(byte b, Sprite2 node) {
        return ((Sprite2[]) node.slots[0])[b] != null;
    }

    /* Whether the hub's effect registry (type 0) holds an effect under b, as hasEvent. */
    public static boolean hasFlag(byte b, Sprite2 node) {
        return hasEvent(b, node);
    }

    /* A screen holder (type 18) has a screen pending while its ticker (slot 4, which linkSecond
       registers) is still in the view's ticks. */
    public static boolean hasPendingItem(Sprite2 node) {
        return ((Vector) ((Sprite2) getRoot().slots[8]).slots[1]).contains(node.slots[4]);
    }

    /* A node hides, as setActive(false) hides a plain node. */
    public static void hide(Sprite2 node) {
        setVisible(false, node);
    }

    /* Whether column i, row j lies on a board (type 21) and holds a cell there. */
    public static boolean hasCellAt(int i, int j, Sprite2 node) {
        // Unlike isCellFilled, a place off the board gives false here.
        return i >= 0 && i < 10 && j >= 0 && j < ((Sprite2[]) node.slots[6]).length && isCellFilled(i, j, node);
    }

    /* The place of the first text in the second, or -1 where it does not stand there. */
    public static int indexOf(Attributes word, Attributes text) {
        int length = textLength(word.data);
        // An empty word matches at 0, and a word longer than the text finds nothing.
        for (int k = 0; k + length <= textLength(text.data); k++) {
            int n = 0;
            // Both texts stop at their zero byte, so bytes past it are never compared.
            while (n < length && text.data[k + n] == word.data[n]) {
                n++;
            }
            if (n == length) {
                return k;
            }
        }
        return -1;
    }

    /* Whether the piece that comes back from hold finds its start place taken, as nextPiece asks of
       a new piece (checkPiece): 1 when it does. */
    public static int blockedFlag(Sprite sprite, Sprite2 node) {
        return checkPiece(sprite, node) ? 1 : 0;
    }

    public static void inherit(Sprite2 p, Sprite2 node) {
        loadDefault(p, node);
    }

    /* Sets up entry i of the typed-code table: its keys (key indices), how many there are and how
       many digits of value follow them. */
    public static void initLayout(int i, int[] keys, int j, int k, Sprite2 node) {
        setInt(1, i, node);
        node.slots[1] = keys;
        setInt(0, j, node);
        setInt(2, k, node);
    }


    /* Gives the object its type id and its slots, with the shorts and the ints of the type each
       in one slot; a slot of -1 means the type has none. */
    public static void initObject(short type, int slotCount, int shortCount, int shortSlot, int intCount, int intSlot,
                                  int extraCount, int extraSlot, Sprite2 node) {
        node.state = type;
        node.slots = new Object[slotCount];
        // A type with no shorts, ints or extra ints passes -1 for that slot, and the slot stays
        // null.
        if (shortSlot >= 0) {
            node.slots[shortSlot] = new short[shortCount];
        }
        if (intSlot >= 0) {
            node.slots[intSlot] = new int[intCount];
        }
        if (extraSlot >= 0) {
            node.slots[extraSlot] = new int[extraCount];
        }
    }

    /* The records (type 109) start with no best score in any of the 14 modes. */
    public static void initTables(Sprite2 node) {
        int[] best = (int[]) node.slots[8];
        for (int i = 0; i < best.length; i++) {
            // -1 stands for no score yet.
            best[i] = -1;
        }
    }

    /* Sets up a view (types 23 and 40): the head of its key chain, its registry of ticked nodes
       and its two key tables. The type-40 view is the main view. */
    public static void initView(Sprite2 node) {
        if (node.state == 40) {
            view = node;
        }
        // The view heads its own key chain until a screen takes it (resetView).
        node.slots[6] = node;
        node.slots[8] = new Sprite2(119);
        node.slots[9] = new short[29];
        // 29 key indices, 0 to 28: the range groupOf reads.
        node.slots[10] = new short[29];
        // Each key index stands for itself until a key map changes it.
        for (short i = 0; i < 29; i++) {
            ((short[]) node.slots[10])[i] = i;
        }
    }

    public static void invalidate(Sprite2 node) {
        dirty = true;
    }

    /* Whether the progress (type 87) has a mode checked. */
    public static boolean isActive(Sprite2 node) {
        switch (node.state) {
            case 87:
                return BoardRenderer.getIntField0(0, node) != 0;
            // An effect (type 181) plays while its flags are set (BoardRenderer.setSlotState).
            case 181:
                return node.flags != 0;
            default:
                return false;
        }
    }

    public static boolean isAttached(Sprite2 node) {
        return node.slots[1] != null;
    }

    /* Whether a board row (type 121) holds any cell: a bit of its flags or height for each. */
    public static boolean isBusy(Sprite2 node) {
        return !BoardRenderer.isEmptyRow(node);
    }

    /* Whether column i, row j of a board (type 21) holds a cell. Places off the ten columns and
       forty rows count as filled, as the walls and the floor stop a piece. */
    public static boolean isCellFilled(int i, int j, Sprite2 node) {
        Sprite2[] rows = (Sprite2[]) node.slots[6];
        // A place off the ten columns or the forty rows counts as taken, so a piece stops at the
        // walls and the floor without checks of its own. Column 10 and row 40 are taken.
        if (i < 0 || i >= 10 || j < 0 || j >= rows.length) {
            return true;
        }
        return ((Cell[]) rows[j].slots[0])[i] != null;
    }


    /* Whether a piece made for a mode is one of its solid blocks (kinds 9, 10, 11, 13, 15, 16),
       which the mode counts in its int 13. */
    public static boolean isSolidPiece(Sprite sprite) {
        return isSolid(firstCell(sprite.cells).kind);
    }

    /* Whether mode i is checked in the progress (type 87): bit i of int 0, one bit for each of
       the 14 modes. */
    public static boolean isCompleted(int i, Sprite2 node) {
        return (BoardRenderer.getIntField0(0, node) & 1 << i) != 0;
    }

    /* Whether a game mode has topped out: checkPiece's mark on its panel (slot 4). */
    public static boolean isToppedOut(Sprite2 node) {
        return ((Sprite2) node.slots[4]).flags != 0;
    }

    /* Whether mode 168's piece is grounded (the mark isGrounded reads): letting down go then keeps
       it falling fast while it has a cell above row 40 (BoardRenderer.applyPending). */
    public static boolean isFullyAnchored(Sprite2 node) {
        return ((Sprite) node.slots[9]).grounded;
    }

    /* The music holder (type 157) is idle while it holds no entry to load in its slot 1 (isOpen). */
    public static boolean isIdle(Sprite2 node) {
        return node.slots[1] == null;
    }

    public static boolean isKind(short s, short t) {
        return s == t;
    }

    /* Whether column i of a board row (type 121) holds a cell. */
    public static boolean isLaneActive(int i, Sprite2 node) {
        return ((Cell[]) node.slots[0])[i] != null;
    }

    public static boolean isLoaded(Sprite2 node) {
        // 6 is the mark that createNode gives a loaded bundle and its handles.
        return node.flags == 6;
    }

    /* A list is locked while it is paused (short 4, BoardRenderer.setPaused): both its arrows are. */
    public static boolean isLocked(Sprite2 node) {
        return BoardRenderer.getShortField2(4, node) != 0;
    }

    /* The music holder (type 157) is open once the music in its slot 1 has loaded. */
    public static boolean isOpen(Sprite2 node) {
        return BoardRenderer.hasLoaded((Sprite2) node.slots[1]);
    }

    /* Whether a game mode met its goal (its rule gave 6, BoardRenderer.resolveNode), so that its
       result goes into the records. */
    public static boolean isGoalMet(Sprite2 node) {
        return BoardRenderer.getIntField1(4, node) == 6;
    }

    /* Whether an effect (type 181) plays (isActive). */
    public static boolean isPlaying(Sprite2 node) {
        return isActive(node);
    }

    public static boolean isQueued(Sprite2 node) {
        return ((Vector) root.slots[6]).contains(node);
    }

    /* Whether a game mode has a piece in play (slot 9). */
    public static boolean isReady(Sprite2 node) {
        return node.slots[9] != null;
    }

    /* Whether effect i of a node plays, as BoardRenderer.isSlotActive. */
    public static boolean isSlotActive(int i, Sprite2 node) {
        return BoardRenderer.isSlotActive((byte) i, node);
    }

    /* Whether a cell's kind is one of the blocks a mode places (setBlockType gives them 4 bits)
       rather than part of a piece. */
    public static boolean isSolid(short s) {
        return s == 9 || s == 10 || s == 11 || s == 13 || s == 15 || s == 16;
    }

    /* Whether any cell of row k is filled among the columns that the bits of mask i pick,
       bit 0 being column j: 7 tests j, j+1 and j+2. */
    public static boolean isSpanFilled(int i, int j, int k, Sprite2 node) {
        // The loop ends once no higher bit is left: mask 5 tests columns j and j + 2 and skips j +
        // 1. The mask must not be negative, since its sign bit stays under >>.
        for (int bit = 0; (i >> bit) != 0; bit++) {
            if ((i >> bit & 1) != 0 && isCellFilled(j + bit, k, node)) {
                return true;
            }
        }
        return false;
    }

    /* A channel (type 137) that stopPlayback stopped keeps x set until it starts again or is
       stopped for good. */
    public static boolean isStopped(Sprite2 node) {
        return node.x != 0;
    }

    public static boolean isType(short s, short t) {
        return s == t;
    }

    /* The place of character b in a font's key table (slot 1, its first key in short 0), the
       first step of partOf. */
    public static int keyFor(byte b, Sprite2 node) {
        // & 255 reads the byte unsigned, so characters 128 to 255 are also counted from the first
        // key.
        return (b & 255) - ((short[]) ((Sprite2) node.slots[1]).slots[2])[0];
    }

    /* The offsets a turn tries, for rotations 0 to 3, five (x, y) pairs a rotation; y counts
       upward. A turn from a to b tries offset(a) - offset(b) of each pair in order. The long
       piece (kind 8) has its own table, the square never needs one. */
    static final int[][] KICKS = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 1, 0, 1, -1, 0, 2, 1, 2 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, -1, 0, -1, -1, 0, 2, -1, 2 } };
    static final int[][] LONG_KICKS = {
        { 0, 0, -1, 0, 2, 0, -1, 0, 2, 0 },
        { -1, 0, 0, 0, 0, 0, 0, 1, 0, -2 },
        { -1, 1, 1, 1, -2, 1, 1, 0, -2, 0 },
        { 0, 1, 0, 1, 0, 1, 0, -1, 0, 2 } };

    /* The column offset of kick i for rotation j of the piece. */
    public static int kickX(int i, int j, Sprite sprite) {
        // Pair i keeps its x at 2 * i and its y at 2 * i + 1. Kick 2 for rotation 1 of a regular
        // piece is KICKS[1][4], which is 1.
        return (sprite.kind == 8 ? LONG_KICKS : KICKS)[j][i * 2];
    }

    /* The kind of a cell's block (a mode 141 piece's colour). */
    public static byte kindAt(Cell cell) {
        return (byte) cell.kind;
    }

    /* The label of value i of screen 22 (type 134): element i of its entry. */
    public static Sprite2 labelFor(int i, Sprite2 node) {
        return elementAt(i, (Sprite2) node.slots[4]);
    }

    /* The next free track of a panel (type 81), as newAnimation takes it. */
    public static Sprite2 layerFor(Sprite2 node) {
        return newAnimation(node);
    }

    /* The first sprite that a layer container (type 48) draws (BoardRenderer.setNodeParent). */
    public static Node layerOf(Sprite2 node) {
        return (Node) ((Vector) node.slots[5]).elementAt(0);
    }

    /* Scrolls the content of a list (slot 9) so that the selected item shows. */
    public static void layout(Sprite2 node) {
        Sprite2 content = (Sprite2) node.slots[9];
        int selected = getInt(2, node);
        // With no content, nothing selected, or a selection past the items, the scroll stays where
        // it is.
        if (content == null || selected < 0 || selected >= getInt(1, node)) {
            return;
        }
        Sprite2 item = BoardRenderer.itemAt(selected, node);
        int top = BoardRenderer.getShortField2(3, content);
        // The content's top moves just enough. With top 0, content 100 high and an item at y 120
        // that is 20 high, top becomes 40, so the item's bottom shows.
        if (item.y < top) {
            top = item.y;
        } else if (item.y + item.height > top + content.height) {
            top = item.y + item.height - content.height;
        }
        BoardRenderer.setShortField2At(3, (short) top, content);
        invalidate(content);
    }



    /* The width of a container, that its rows take (BoardRenderer.initLayout). */
    public static short lengthOf(Sprite2 node) {
        return node.width;
    }

    public static int lineGap(Sprite2 node) {
        return ((byte[]) ((Sprite2) node.slots[1]).slots[0])[1];
    }

    /* A font (type 95) keeps its parts in slot 0 and, in slot 1, a key table (type 126) whose
       slot 0 holds the line height, the gap above the first line and the width of a character
       it has no part for. */
    public static int lineHeight(Sprite2 node) {
        return ((byte[]) ((Sprite2) node.slots[1]).slots[0])[0];
    }

    /* Starts loading a screen (the holder is type 72). */
    public static void linkFirst(Sprite2 p, Sprite2 node) {
        node.slots[0] = p;
        BoardRenderer.createChildren(p);
    }

    /* The game clock (type 99) keeps the mode p in slot 6, whose ints 18 (the time played) and
       23 (the time limit) it shows. The countdown (type 97) keeps nothing of the mode: its slot 6
       is its own drawn node (BoardRenderer.dispose). */
    public static void linkNodes(Sprite2 p, Sprite2 node) {
        switch (node.state) {
            case 97:
                return;
            case 99:
                node.slots[6] = p;
                return;
            default:
                return;
        }
    }

    /* Makes a screen the one to show next (the holder is type 18); its ticker waits for it to load. */
    public static void linkSecond(Sprite2 p, Sprite2 node) {
        node.slots[0] = p;
        BoardRenderer.addToRegistry((Sprite2) node.slots[4]);
    }

    /* The fields every drawn node reads: its parent (an element read before), then x, y, width
       and height. */
    public static void loadBase(Sprite2 p, Sprite2 node) {
        // The parent is read first and then the four shorts, in the order the archive holds them.
        // A parent of code 0 leaves the node unlinked.
        Sprite2 parent = readObject((byte) 67, true, false, p);
        node.x = BoardRenderer.readShort(p);
        node.y = BoardRenderer.readShort(p);
        node.width = BoardRenderer.readShort(p);
        node.height = BoardRenderer.readShort(p);
        if (parent != null) {
            BoardRenderer.setParent(parent, node);
        }
    }

    /* A track (type 5, and 112 that reads its values after) reads the node it moves (an element read
       before) and what it moves of it (int 0), as BoardRenderer.initLink links them. */
    public static void loadData(Sprite2 p, Sprite2 node) {
        BoardRenderer.initLink((Sprite2) readObject((byte) 67, true, false, p), BoardRenderer.readInt(p), node);
    }

    /* A widget adds whether it clips its children and its code. */
    public static void loadDefault(Sprite2 p, Sprite2 node) {
        loadBase(p, node);
        BoardRenderer.setShortField2At(0, (short) (BoardRenderer.readBool(p) ? 1 : 0), node);
        BoardRenderer.setShortField2At(1, BoardRenderer.readByte(p), node);
    }

    /* A counted list of objects, added to the Vector of a group. */
    public static void loadList(Sprite2 p, Sprite2 node) {
        int count = BoardRenderer.getVarShort(p);
        for (int i = 0; i < count; i++) {
            ((Vector) node.slots[1]).addElement(readObject((byte) 0, true, false, p));
        }
    }

    /* Text i of the text table j, as resolveId. */
    public static Attributes loadResource(int i, int j) {
        return resolveId(i, j);
    }

    /* Opens a record stream (type 38) on the record store named by the text; flag creates the
       store when it is missing. Kind b 1 writes up to i bytes, kind 0 reads the store's first
       record into i bytes. Int 0 holds the kind, int 1 the position and ints 2 and 3 the bytes
       held; slot 1 is the buffer, slot 2 a 4-byte scratch and slot 3 the open store. */
    public static void openStore(Attributes name, byte b, int i, boolean flag, Sprite2 node) {
        setInt(0, b, node);
        node.slots[1] = new byte[i];
        node.slots[2] = new byte[4];
        // A store that cannot be opened leaves slot 3 empty; close then finds its own exception
        // caught as well.
        try {
            // The name runs up to its zero byte.
            RecordStore store = RecordStore.openRecordStore(BoardRenderer.bytesToString(name, 0, textLength(name.data)), flag);
            node.slots[3] = store;
            // Only a read stream takes the first record. A write stream starts empty, with ints 2
            // and 3 at 0.
            if (b == 0 && store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                // Only what fits in the buffer is copied. Ints 2 and 3 keep the record's full
                // length, which hasData compares.
                System.arraycopy(record, 0, (byte[]) node.slots[1], 0, Math.min(record.length, i));
                setInt(2, record.length, node);
                setInt(3, record.length, node);
            }
        } catch (Exception e) {
        }
    }

    /* Reads an entry back from a record stream (p, type 38) in the order BoardRenderer.saveState
       writes it. 143: the music flag, the master volume and the level, each put back where it is
       read from; 87: the progress and settings; 109: the records; any other entry: whether it is
       active and its bytes. */
    public static void loadState(Sprite2 p, Sprite2 node) {
        switch (node.state) {
            case 143:
                ((Sprite2) ((Sprite2) getRoot().slots[12]).slots[15]).height = (short) (BoardRenderer.readBool(p) ? 1 : 0);
                // The flag is the sound option kept off: the audio root, which getOption reads, takes it.
                getAudio().flags = ((Sprite2) ((Sprite2) getRoot().slots[12]).slots[15]).height;
                // The master volume goes to the audio root and the level to this entry, each where
                // setLevelOf puts it.
                BoardRenderer.setLevelOf((short) BoardRenderer.readInt(p), getAudio());
                BoardRenderer.setLevelOf((short) BoardRenderer.readInt(p), node);
                return;
            case 87:
                node.y = BoardRenderer.readByte(p);
                node.height = BoardRenderer.readByte(p);
                node.width = BoardRenderer.readByte(p);
                setInt(0, BoardRenderer.readInt(p), node);
                node.flags = (short) (BoardRenderer.readBool(p) ? 1 : 0);
                return;
            case 109:
                BoardRenderer.setIntFieldAt(2, BoardRenderer.readInt(p), node);
                BoardRenderer.setIntFieldAt(3, BoardRenderer.readInt(p), node);
                setShort(6, BoardRenderer.readByte(p), node);
                setShort(0, (short) (BoardRenderer.readBool(p) ? 1 : 0), node);
                setShort(5, BoardRenderer.readByte(p), node);
                BoardRenderer.setIntFieldAt(6, BoardRenderer.readInt(p), node);
                node.x = (short) (BoardRenderer.readBool(p) ? 1 : 0);
                node.height = (short) (BoardRenderer.readBool(p) ? 1 : 0);
                node.flags = (short) (BoardRenderer.readBool(p) ? 1 : 0);
                // 14 pairs, one for each mode, and then 32: the counts that sizeOf makes room for.
                for (int i = 0; i < 14; i++) {
                    ((boolean[]) node.slots[2])[i] = BoardRenderer.readBool(p);
                    ((int[]) node.slots[8])[i] = BoardRenderer.readByte(p);
                }
                for (int i = 0; i < 32; i++) {
                    ((byte[]) node.slots[4])[i] = BoardRenderer.readByte(p);
                    ((short[]) node.slots[10])[i] = BoardRenderer.readShort(p);
                }
                return;
            default:
                setMode(0, node);
                node.height = (short) BoardRenderer.readInt(p);
                // The saved bytes go into the entry's buffer, as many as its int 0 (getCount).
                readInto((byte[]) node.slots[1], 0, getCount(node), p);
                node.flags = 0;
                return;
        }
    }

    /* Text i of the text table j, as resolveId. */
    public static Attributes lookup(int i, int j) {
        return resolveId(i, j);
    }

    /* The block of a piece that a mode placed: its first cell, which holds the block's kind and
       its sprite. */
    public static Cell lookupKind(Sprite sprite) {
        return firstCell(sprite.cells);
    }

    /* Text i of the text table j, as resolveId. */
    public static Attributes lookupSlot(int i, int j) {
        return resolveId(i, j);
    }


    /* Row i of the grid (type 127, its labels in slot 4, three a row) shows mode j: its first
       label takes the mode's title, text 34 + 4 * j of the text table (BoardRenderer.lookupIndex). */
    public static void mapIndex(int i, int j, Sprite2 node) {
        // Three labels to a row, so the first label of row 2 is label 6.
        BoardRenderer.bindItem(resolveId(34 + 4 * j, -2138242988), ((Sprite2[]) node.slots[4])[i * 3]);
    }

    /* The part of a font that key i stands for, as partOf, a byte: 255 where the font has none
       (a key outside the table, or -1 in it). */
    public static int mapKey(int i, Sprite2 node) {
        short[] keys = (short[]) ((Sprite2) node.slots[1]).slots[2];
        // keys[1] counts the keys, which start at keys[2]. & 255 makes the byte unsigned, so -1 in
        // the table reads 255, as a key outside the table does.
        return i >= 0 && i < keys[1] ? keys[2 + i] & 255 : 255;
    }

    /* Value i of a table (its ints in slot 0). */
    public static int mapValue(int i, Sprite2 node) {
        return BoardRenderer.getIntField0(i, node);
    }

    /* Marks the cell of row s, column t in a mode's table of placed blocks (int 17 its first row). */
    public static void markCell(short s, short t, boolean flag, Sprite2 node) {
        ((boolean[][]) node.slots[2])[s - BoardRenderer.getIntField1(17, node)][t] = flag;
    }

    /* Marks a node when flag is set: flags holds whether it is marked, and a mark stays. So the
       top-out mark that a held piece sets when it comes back onto taken cells (holdPiece) is
       still there when the mode's rule reads it after that piece lands (finish). */
    public static void markFlag(boolean flag, Sprite2 node) {
        if (flag) {
            node.flags = 1;
        }
    }

    /* The floor of a mode's board: the row just below its last row. */
    public static int maxRow(Sprite2 node) {
        return ((Sprite2[]) ((Sprite2) node.slots[25]).slots[6]).length;
    }


    /* How far a box (x, y, width, height) lies out of what a list's content shows (its scroll top
       in short 3, as layout keeps it): before it (flag false, a negative distance) or after it
       (flag true, a positive one), across and down; 0 where it is in view. */
    public static void measure(short[] distance, short[] box, boolean flag, Sprite2 node) {
        int top = BoardRenderer.getShortField2(3, node);
        if (flag) {
            // Only the part past the right or bottom edge counts: a box at x 90 and 20 wide, in a
            // content 100 wide, lies 10 after.
            distance[0] = (short) Math.max(0, box[0] + box[2] - node.width);
            distance[1] = (short) Math.max(0, box[1] + box[3] - top - node.height);
        } else {
            // Only a box left of 0 or above the top gives a distance here, and it is negative.
            distance[0] = (short) Math.min(0, box[0]);
            distance[1] = (short) Math.min(0, box[1] - top);
        }
    }

    /* The wall left of a mode's board. Every well starts at column 0; only its right wall
       moves (see BoardRenderer.getRowLimit). */
    public static int minColumn(Sprite2 node) {
        return -1;
    }

    /* Moves a piece by i columns and j rows. */
    public static void moveBy(int i, int j, Sprite sprite) {
        BoardRenderer.setOrigin(sprite.col + i, sprite.row + j, sprite);
    }

    /* The next of the fifty tracks (type 112) of a panel (type 81, slot 1); int 2 counts those
       taken. */
    public static Sprite2 newAnimation(Sprite2 node) {
        // Int 2 counts the tracks taken, and clearLayer sets it back to 0.
        Sprite2 track = ((Sprite2[]) node.slots[1])[BoardRenderer.getIntField0(2, node)];
        setInt(2, BoardRenderer.getIntField0(2, node) + 1, node);
        return track;
    }

    /* The next number of the generator whose seed is int 0 of the runtime root; it is never
       negative, as both callers take a remainder of it. It gives the seed's upper bits, since
       the low bits of this generator repeat within a few steps. */
    public static int nextRandom(boolean flag) {
        // Int multiplication wraps modulo 2^32, which this generator relies on.
        int seed = BoardRenderer.getIntField0(0, root) * 1103515245 + 12345;
        setInt(0, seed, root);
        // >>> 16 gives the upper 16 bits, 0 to 65535. From seed 0, the first seed is 12345 and the
        // result 0.
        return seed >>> 16;
    }

    /* A cell taken out of a board (BoardRenderer.releaseSlot) reports event b: the board's mode
       (slot 5) plays its effect b (triggerEvent). */
    public static void notifyCell(byte b, boolean flag, Cell cell) {
        triggerEvent(b, (Sprite2) cell.owner.slots[5]);
    }

    /* Opens the pause screen (type 67) over the game. */
    public static void open(Sprite2 node) {
        root.slots[1] = node;
    }

    /* Chunk i is the resource named after the archive followed by i; chunk 0 is int 3 long, the
       others int 1. */
    public static void openChunk(int i, Sprite2 node) {
        // The name comes first, then the number in decimal: archive name "a" and chunk 12 give
        // "a12". A copy of the name is appended to, so slot 2 stays as it was.
        Attributes name = append(new Attributes(i).data, new Attributes((Attributes) node.slots[2]));
        node.slots[3] = Board.class.getResourceAsStream(BoardRenderer.bytesToString(name, 0, textLength(name.data)));
        setInt(2, 0, node);
        // Int 4 is the length of this chunk: int 3 for chunk 0 and int 1 for every later one, as
        // seek counts them.
        setInt(4, BoardRenderer.getIntField0(i == 0 ? 3 : 1, node), node);
    }

    /* A button of code -2 or -3 shows in its face, a list of two (without and with the focus),
       whether it is the selected item of its list, each time the focus comes to it or leaves it
       (BoardRenderer.handleEvent); the popup place of the hub (type 98, node) keeps nothing. */
    public static void showFocus(Sprite2 p, Sprite2 node) {
        Sprite2 list = BoardRenderer.getNextNode(BoardRenderer.getNextNode(p));
        // 1 when this button is its list's selected item, so its face shows the focus.
        select(BoardRenderer.itemAt(getInt(2, list), list) == p ? 1 : 0, true, (Sprite2) p.slots[5]);
    }

    /* Opens the archive at the start of a chunk; the stream object (type 92) keeps the chunk in
       int 0, the bytes read from it in int 2 and its length in int 4. */
    public static void openStream(int i, Sprite2 node) {
        setInt(0, i, node);
        openChunk(i, node);
    }

    public static int originX(Sprite2 node) {
        return getShort(1, node);
    }

    public static int originY(Sprite2 node) {
        return getShort(2, node);
    }

    public static short partHeight(int i, Cursor cursor) {
        return cursor.entries[(i << 3) + 7];
    }

    /* Effect b of an effect registry plays from its start (BoardRenderer.setSlotState). */
    public static void playEffect(byte b, Sprite2 node) {
        BoardRenderer.setSlotState(b, (byte) 1, node);
    }

    /* A game mode's part of a pass of the loop, while the game screen gives the keys to the game:
       the time played (int 18) goes on; the first piece comes in; the piece (slot 9) falls a row
       each fall delay (computeLimit: down held, the fast one), its counter keeping the time; one
       that can fall no more lands once its lock delay (int 11) has run out. */
    public static void play(int elapsed, Sprite2 node) {
        // Int 18 counts the time played in ms, including the time while the piece waits to land.
        BoardRenderer.setIntFieldAt(18, BoardRenderer.getIntField1(18, node) + elapsed, node);
        if (node.slots[9] == null) {
            // Mode 96 raises its garbage rows (int 10 of them still to rise) before its first
            // piece comes (BoardRenderer.checkBoardState).
            if (node.state == 96 && BoardRenderer.getIntField1(10, node) > 0) {
                BoardRenderer.checkBoardState(node);
                return;
            }
            enterPiece(node);
            return;
        }
        Sprite piece = (Sprite) node.slots[9];
        // The piece can fall one row: it falls once each fall delay, and its lock delay is not
        // spent.
        if (BoardRenderer.canPlace(0, 1, piece)) {
            piece.counter += elapsed;
            if (piece.counter >= BoardRenderer.computeLimit(node)) {
                // The count starts again with each row, so a fall delay shorter than a pass still
                // moves one row a pass.
                piece.counter = 0;
                moveBy(0, 1, piece);
                // A row lower than any it reached (int 8) gives the piece its moves and lock
                // delay back.
                if (piece.row > BoardRenderer.getIntField1(8, node)) {
                    BoardRenderer.setIntFieldAt(8, piece.row, node);
                    BoardRenderer.initLayout(node);
                }
            }
        } else {
            // Grounded, the piece spends its lock delay (int 11) by the time that has passed.
            BoardRenderer.setIntFieldAt(11, BoardRenderer.getIntField1(11, node) - elapsed, node);
            // A drop of more than two rows (int 22, 13 px a row) shows its trail (effect 15)
            // first; the piece lands when the trail has played.
            if (BoardRenderer.isLockDelayOver(node) && !BoardRenderer.isSlotActive((byte) 15, (Sprite2) node.slots[3])) {
                BoardRenderer.landPiece(false, node);
                BoardRenderer.setIntFieldAt(22, 0, node);
            }
        }
    }

    /* The next piece of a mode comes in (BoardRenderer.nextPiece) at row 19, the lowest it has reached
       (int 8), with a new lock delay and moves, and the fall delay of the level (int 15; int 1
       the level, from 0); it may be held once (height 1, BoardRenderer.holdPiece). */
    public static void enterPiece(Sprite2 node) {
        // Height 1: the new piece may be held once.
        node.height = 1;
        BoardRenderer.nextPiece(node);
        updateHud(node);
        BoardRenderer.initLayout(node);
        BoardRenderer.setIntFieldAt(8, 19, node);
        // The fall delay is taken for int 1 + 1, since int 1 counts the levels from 0.
        BoardRenderer.setIntFieldAt(15, BoardRenderer.scoreForLevel(BoardRenderer.getIntField1(1, node) + 1), node);
    }

    /* A mode takes what its controller's rule decided after a piece (b, setValueRef; a
       controller's pending code, BoardRenderer.flushPending): 10 ends the game, the game screen
       (slot 5) stops playing (mode 7) and shows the result, 2 when the mode met its goal (int 4
       is 6), 3 when the stack topped out; 3 plays on. */
    public static void post(byte b, Sprite2 node) {
        if (b == 10) {
            setMode(7, (Sprite2) node.slots[5]);
            // Int 4 of 6 is a goal met (result 2); anything else is a top-out (result 3).
            setStatus((byte) (BoardRenderer.getIntField1(4, node) == 6 ? 2 : 3), (Sprite2) node.slots[5]);
        }
    }

    /* The piece that is held (BoardRenderer.holdPiece) leaves play: it turns back to its first
       rotation and goes back to its start place, where the hold layer (6) shows it. */
    public static void prepareTurn(Sprite2 node) {
        Sprite piece = (Sprite) node.slots[9];
        piece.rotation = 0;
        // Row 19 and the start column of the kind, where a new piece comes in.
        BoardRenderer.setOrigin(startColumn(piece.kind), 19, piece);
    }

    /* Puts the cell at the head of the list (BoardRenderer.initState pushes the last first). */
    public static void push(Cell cell, Cache cache) {
        // The cell goes in front and its old links are dropped, so it must not still be in another
        // list.
        cell.prev = null;
        cell.next = cache.head;
        if (cache.head != null) {
            cache.head.prev = cell;
        }
        cache.head = cell;
    }

    public static short[] readArray(byte b, boolean flag, boolean flag2, Sprite2 node) {
        // A count comes first, then that many big-endian shorts.
        short[] values = new short[BoardRenderer.getVarShort(node)];
        for (int i = 0; i < values.length; i++) {
            values[i] = BoardRenderer.readShort(node);
        }
        return values;
    }

    /* Reads len bytes, going on into the next chunk where one ends. */
    public static void readFully(byte[] bytes, int i, int j, Sprite2 node) {
        while (j > 0) {
            // When int 2 has reached the chunk's length (int 4), the next chunk opens, so a value
            // may start in one chunk and end in the next.
            if (BoardRenderer.getIntField0(2, node) >= BoardRenderer.getIntField0(4, node)) {
                closeChunk(node);
                setInt(0, BoardRenderer.getIntField0(0, node) + 1, node);
                openChunk(BoardRenderer.getIntField0(0, node), node);
            }
            int read = -1;
            try {
                read = ((InputStream) node.slots[3]).read(bytes, i,
                        Math.min(j, BoardRenderer.getIntField0(4, node) - BoardRenderer.getIntField0(2, node)));
            } catch (Exception e) {
            }
            // -1 comes from the end of a stream or from an exception; the rest of bytes is then
            // left as it was.
            if (read < 0) {
                return;
            }
            setInt(2, BoardRenderer.getIntField0(2, node) + read, node);
            i += read;
            j -= read;
        }
    }


    /* Reads from the archive (type 92) or from a byte buffer whose position is int 1. */
    public static void readInto(byte[] bytes, int i, int j, Sprite2 node) {
        switch (node.state) {
            case 92:
                readFully(bytes, i, j, node);
                return;
            default:
                // A buffer reads from its position (int 1), which moves on by j. The bytes must be
                // there, since arraycopy throws past the end.
                System.arraycopy((byte[]) node.slots[1], BoardRenderer.getIntField0(1, node), bytes, i, j);
                setInt(1, BoardRenderer.getIntField0(1, node) + j, node);
                return;
        }
    }

    /* Reads one object: its code comes first. 0 is none, -1 an object read before in the same
       entry (counted in the order they start), 35 a text, 52 and 89 a short array, 8 bytes, 21 an image, 37 a part table, 123 and
       126 raw data; any other code is the type of a Sprite2 that reads itself. */
    public static <T> T readObject(byte b, boolean flag, boolean flag2, Sprite2 node) {
        int code = BoardRenderer.getVarShort(node);
        Object read;
        switch (code) {
            case 0:
                read = null;
                break;
            case -1:
                // A back reference counts the objects of this entry in the order they started to
                // be read. It is returned as it is and not added again.
                return (T) ((Vector) node.slots[3]).elementAt(BoardRenderer.getVarShort(node));
            case 35:
                // One byte more than the characters, left zero as the end of the text.
                byte[] text = new byte[BoardRenderer.getVarShort(node) + 1];
                // The characters come from the stream in slot 2, not through the reader itself.
                readInto(text, 0, text.length - 1, (Sprite2) node.slots[2]);
                read = new Attributes(text);
                break;
            case 52:
            case 89:
                read = readArray((byte) 52, false, false, node);
                break;
            case 8:
                read = BoardRenderer.readBytes(BoardRenderer.readInt(node), node);
                break;
            case 21:
                ImageClip clip = new ImageClip();
                int length = BoardRenderer.readInt(node);
                // A length of 0 leaves the clip with no image data.
                if (length > 0) {
                    clip.setData(BoardRenderer.readBytes(length, node));
                }
                read = clip;
                break;
            case 37:
                Cursor cursor = new Cursor();
                cursor.entries = readArray((byte) 52, false, false, node);
                cursor.clip = readObject((byte) 21, true, false, node);
                read = cursor;
                break;
            case 123:
            case 126:
                read = BoardRenderer.readData(node, new Sprite2(code));
                break;
            default:
                Sprite2 object = new Sprite2(code);
                // Known before its fields are read, so the objects inside it can name it.
                ((Vector) node.slots[3]).addElement(object);
                object.loadFrom(node);
                return (T) object;
        }
        // None (code 0) takes no index, so back references count only objects that exist.
        if (read != null) {
            ((Vector) node.slots[3]).addElement(read);
        }
        return (T) read;
    }

    /* A big-endian short from the archive, from a buffer, or through a reader (type 185). */
    public static int readShort(Sprite2 node) {
        // A reader passes the read on to the stream in its slot 2.
        if (node.state == 185) {
            return readShort((Sprite2) node.slots[2]);
        }
        byte[] bytes = (byte[]) node.slots[1];
        int at = 0;
        switch (node.state) {
            case 92:
                // The archive reads the two bytes into the start of slot 1.
                readFully(bytes, 0, 2, node);
                break;
            default:
                at = BoardRenderer.getIntField0(1, node);
                setInt(1, at + 2, node);
                break;
        }
        // High byte first: 0x01, 0x02 give 258, and 0xFF, 0xFF give -1 once cast to a short.
        return (short) ((bytes[at] & 255) << 8 | bytes[at + 1] & 255);
    }

    /* A value of the records (type 109): short i, which the save keeps as a byte (6 the groups
       unlocked, 0 whether the last stage was cleared). */
    public static byte readValue(int i, Sprite2 node) {
        return (byte) getShort(i, node);
    }

    /* The base of every game mode: its board (type 21) in slot 25 and its bag (type 130) in slot
       23, filled for the first seven draws; both know the mode. */
    public static void rebuildSlots(Sprite2 node) {
        node.slots[25] = new Sprite2(node, 21);
        node.slots[23] = new Sprite2(node, 130);
        refillBag((Sprite2) node.slots[23]);
    }

    /* The game screen (type 164) is drawn again after a piece. */
    public static void redraw(Sprite2 node) {
        switch (node.state) {
            case 164:
                invalidate(node);
                return;
            default:
                return;
        }
    }

    /* After a move, a game mode's ghost (slot 10), when there is one, takes the place and turn
       of the piece (slot 9) and drops as far as it goes: where a hard drop would land. */
    public static void refresh(Sprite2 node) {
        switch (node.state) {
            case 1:
            case 9:
            case 26:
            case 52:
            case 61:
            case 68:
            case 69:
            case 71:
            case 96:
            case 102:
            case 118:
            case 141:
            case 153:
            case 168:
            case 177:
                Sprite ghost = (Sprite) node.slots[10];
                Sprite piece = (Sprite) node.slots[9];
                if (piece == null) {
                    return;
                }
                // The options' second toggle (the settings' flags) shows the ghost: a piece of the
                // falling one's kind in block type 7, in the stack's layer 3. A new kind gets a new
                // ghost, and the old one leaves the layer.
                if (((Sprite2) ((Sprite2) getRoot().slots[12]).slots[10]).flags != 0
                        && (ghost == null || ghost.kind != piece.kind)) {
                    // A null ghost has no cells to take off.
                    for (Cell cell = ghost == null ? null : firstCell(ghost.cells); cell != null; cell = cell.next) {
                        BoardRenderer.clearNode(null, cell.clip);
                    }
                    ghost = new Sprite(piece.grid, piece.kind);
                    BoardRenderer.fillPieceCells((byte) 7, ghost);
                    addSprite(ghost, (byte) 3, (Sprite2) ((Sprite2) node.slots[5]).slots[14]);
                    node.slots[10] = ghost;
                }
                // With the toggle off and no ghost made before, nothing shows.
                if (ghost == null) {
                    return;
                }
                // The ghost takes the piece's turn and place, then falls row by row while the row
                // below is free. That is where a hard drop would land.
                ghost.rotation = piece.rotation;
                BoardRenderer.setOrigin(piece.col, piece.row, ghost);
                while (BoardRenderer.canPlace(0, 1, ghost)) {
                    moveBy(0, 1, ghost);
                }
                return;
            // A list (type 132) or a result popup is drawn again.
            case 11:
            case 57:
            case 77:
            case 125:
            case 132:
            case 163:
            case 167:
            case 178:
            case 179:
                invalidate(node);
                return;
            default:
                return;
        }
    }

    /* A cell that moved takes its new place on the board (updateCell). */
    public static void refreshCell(Cell cell) {
        updateCell(cell);
    }

    /* A text (type 34) lays out its lines again after its alignment changed; the game screen,
       once set up, is drawn again. */
    public static void refreshLayout(Sprite2 node) {
        switch (node.state) {
            case 34:
                layoutText(node);
                return;
            case 164:
                invalidate(node);
                return;
            default:
                return;
        }
    }

    /* The view (type 40) forgets the keys held so far (slot 9), so that none stays held into
       the game. */
    public static void refreshNode(Sprite2 node) {
        switch (node.state) {
            case 40:
                short[] held = (short[]) node.slots[9];
                for (int i = 0; i < held.length; i++) {
                    held[i] = 0;
                }
                return;
            default:
                return;
        }
    }

    /* The master gain of the audio root: 257 at the full volume of 255, so that a channel
       volume scaled by it and shifted by 16 stays within 0..100. */
    public static short masterGain(Sprite2 node) {
        // Full volume 255 gives 255 * 257 / 255 = 257, volume 128 gives 129, and 0 gives 0.
        // Integer division rounds down.
        return (short) (node.height * 257 / 255);
    }

    /* Posts the event i of a node to the game, as sendEvent does. */
    public static void postEvent(int i, Sprite2 node) {
        sendEvent((byte) i, node);
    }

    /* A list lays its items out again when its box changes; other nodes have no layout. */
    public static void relayout(Sprite2 node) {
        switch (node.state) {
            case 7:
            case 132:
                layout(node);
                return;
            default:
                return;
        }
    }

    /* Lets go of an entry taken with newChildNode, as free. */
    public static void release(Sprite2 node) {
        free(node);
    }

    /* A screen with a control (types 32, 108 and 134) lets go of what it loaded as any screen does. */
    public static void releaseControl(Sprite2 node) {
        flush(node);
    }

    /* Mode 9 lets go of its two column markers (slots 31 and 32, elements of its bundle): they
       leave their layer. */
    public static void releaseMarkers(Sprite2 node) {
        BoardRenderer.setParent(null, (Sprite2) node.slots[31]);
        node.slots[31] = null;
        BoardRenderer.setParent(null, (Sprite2) node.slots[32]);
        node.slots[32] = null;
    }

    /* A game mode lets go of what every mode plays with: its pieces (slots 9 to 11: the falling
       one, the ghost and the held one, and the next one of its bag, slot 23) leave their layers,
       its board (slot 25) is released and the bundle of its parameters (slot 12) freed. */
    public static void releaseView(Sprite2 node) {
        // The next piece is element 0 of the bag's slot 1.
        Sprite[] pieces = { (Sprite) node.slots[9], (Sprite) node.slots[10], (Sprite) node.slots[11],
                ((Sprite[]) ((Sprite2) node.slots[23]).slots[1])[0] };
        for (int i = 0; i < pieces.length; i++) {
            for (Cell cell = pieces[i] == null ? null : firstCell(pieces[i].cells); cell != null; cell = cell.next) {
                BoardRenderer.clearNode(null, cell.clip);
            }
        }
        node.slots[9] = null;
        node.slots[10] = null;
        node.slots[11] = null;
        ((Sprite2) node.slots[25]).release();
        free((Sprite2) node.slots[12]);
        node.slots[12] = null;
    }

    public static void removeChild(Sprite2 p, Sprite2 node) {
        unlink(p, node);
        invalidate(node);
    }

    /* A drawn node leaves its parent; with flag it is let go too. */
    public static void removeNode(boolean flag, Sprite2 node) {
        BoardRenderer.setParent(null, node);
        if (flag) {
            node.release();
        }
    }

    /* A block a mode placed leaves the list of its board's blocks (type 115, board slot 3). */
    public static void removeSprite(Sprite sprite, Sprite2 node) {
        Sprite2 list = (Sprite2) ((Sprite2) ((Sprite2) node.slots[25]).slots[3]).slots[0];
        // The first block (no prev) is the head of the list, kept in its slot 0, which moves on to
        // the next block.
        if (sprite.prev != null) {
            sprite.prev.next = sprite.next;
        } else {
            list.slots[0] = sprite.next;
        }
        if (sprite.next != null) {
            sprite.next.prev = sprite.prev;
        }
    }

    /* A store (type 138) forgets what it read before: its save counter starts again from 0. */
    public static void reset(Sprite2 node) {
        switch (node.state) {
            case 138:
                setInt(1, 0, node);
                return;
            // A text (type 34) that wraps its lines again shows them from the first (short 3).
            case 34:
                BoardRenderer.setShortField2At(3, (short) 0, node);
                return;
            default:
                return;
        }
    }

    /* Puts entry i back on the free list of a table: int 0 is the first free entry (-1 none) and
       slot 1 links each free entry to the next. */
    public static void resetEntry(int i, Sprite2 node) {
        ((int[]) node.slots[1])[i] = BoardRenderer.getIntField0(0, node);
        // Entry i becomes the first free entry. Freeing 5 while 3 is first links 5 to 3 and puts 5
        // in int 0.
        setInt(0, i, node);
    }

    /* Leaving a game, the view (type 40) forgets the keys held in it, as it does before one
       (refreshNode), so that none stays held into the screen after it. */
    public static void resetGame(Sprite2 node) {
        refreshNode(node);
    }

    /* A node put in a new place is drawn again. */
    public static void resetLayout(Sprite2 node) {
        invalidate(node);
    }

    /* A countdown (type 97) that has shown its last frame stops ticking; the frame stays. */
    public static void resetSlot(Sprite2 node) {
        switch (node.state) {
            case 97:
                BoardRenderer.removeFromList(node, (Sprite2) getRoot().slots[8]);
                return;
            // The records (type 109) are marked changed (flags), so that the next save writes them.
            case 109:
                node.flags = 1;
                return;
            default:
                return;
        }
    }

    /* A node in the view goes back to its first state: its height, the state its flags are set
       from, is cleared. */
    public static void resetState(Sprite2 node) {
        node.height = 0;
    }

    /* A screen takes its main list (element 1) and its soft buttons (elements 2 and 3, kept in the
       holders of slots 5 and 6), and the keys go to the screen. */
    public static void resetView(Sprite2 node) {
        Sprite2 elements = (Sprite2) node.slots[4];
        // The game screen (type 164) keeps its soft buttons after its layers (elements 93, right,
        // and 94, left) and opens its list over its root (slot 8).
        if (node.state == 164) {
            ((Sprite2) node.slots[5]).slots[0] = elementAt(93, elements);
            ((Sprite2) node.slots[6]).slots[0] = elementAt(94, elements);
            node.slots[8] = elementAt(0, elements);
        } else if (node.state != 3 && ((Vector) elements.slots[1]).size() > 3) {
            node.slots[10] = elementAt(1, elements);
            ((Sprite2) node.slots[5]).slots[0] = elementAt(2, elements);
            ((Sprite2) node.slots[6]).slots[0] = elementAt(3, elements);
        }
        // Help (type 140) shows the text of its chosen topic (elements 5 on, one a topic) in the
        // text list of element 4.
        if (node.state == 140) {
            node.slots[13] = elementAt(4, elements);
            Attributes[] topics = new Attributes[getInt(1, (Sprite2) node.slots[10])];
            for (int i = 0; i < topics.length; i++) {
                topics[i] = elementAt(5 + i, elements);
            }
            node.slots[14] = topics;
        }
        // The stage map (type 175) puts its star in element 4, and the header carousel follows its
        // strip (element 5); its three markers (slots 14 to 16) are hidden at first.
        if (node.state == 175) {
            node.slots[19] = elementAt(4, elements);
            node.slots[8] = elementAt(5, elements);
            for (int i = 14; i <= 16; i++) {
                node.slots[i] = new Node(0);
            }
        }
        getRoot().slots[6] = node;
    }

    /* Text i of the text table j. The table stays loaded (texts holds a handle on it) for the
       next look-up, since the countdown looks its frame up on each pass of the loop, and a
       load each time slowed the game's time down. */
    public static Attributes resolveId(int i, int j) {
        // Only one table is held; a look-up in another table loads that one in its place.
        if (texts == null || BoardRenderer.getIntField0(0, texts) != j) {
            texts = BoardRenderer.newChildNode(j);
        }
        return (Attributes) elementAt(i, (Sprite2) texts.slots[1]);
    }

    /* The row a node stands at: its y. */
    public static short rowOf(Sprite2 node) {
        return node.y;
    }

    /* Runs a command: the navigator builds the screen of the code, and it is shown in place of
       the current one once it has loaded, or it carries out the code's action. Either way the
       command is used up, so the screens below the one that sent it do not run it again. */
    public static boolean runCommand(short s, Sprite2 node) {
        Sprite2 holder = (Sprite2) ((Sprite2) getRoot().slots[12]).slots[18];
        // Over a result popup (the game screen's slot 16), a command is the player's choice.
        if (node.state == 164 && node.slots[16] != null) {
            BoardRenderer.setChoice(s, (Sprite2) node.slots[16]);
            return true;
        }
        // The game's right soft key opens its list (type 25, entry 67) over the game, which pauses
        // (mode 9 while the list loads, Board.tick; short 1 keeps the mode to go back to).
        if (node.state == 164 && s == -21 && node.slots[15] == null) {
            // The mode the game was in is kept in short 1, to go back to when the list closes.
            BoardRenderer.setShortAt(1, getModeValue(0, node), node);
            setMode(9, node);
            node.slots[15] = new Sprite2(25);
            BoardRenderer.createChildren((Sprite2) node.slots[15]);
            return true;
        }
        // The list's right soft key (13) closes it and the game goes on; its left one (-69) runs
        // the focused item: 12 plays the stage again, in place, and -18 leaves for the menu, once
        // the list has closed; the options (-22) open over the paused game.
        if (node.state == 164 && getModeValue(0, node) == 6) {
            Sprite2 items = (Sprite2) ((Sprite2) node.slots[15]).slots[3];
            if (s == -69) {
                // -69 becomes the command of the list's focused item.
                s = BoardRenderer.getShortField2(8, BoardRenderer.itemAt(getInt(2, items), items));
            }
            if (s == 13 || s == 12 || s == -18) {
                // The list closes before 12 sets the game up again and before -18 goes on to the
                // menu below.
                BoardRenderer.closeList(true, node);
            }
            if (s == 12) {
                setPhase((byte) 1, node);
            }
            // 13 and 12 are done here; any other command goes on to the switch and the navigator.
            if (s == 13 || s == 12) {
                return true;
            }
        }
        switch (s) {
            // Exit: the MIDlet ends.
            case -54:
                exit(app);
                return true;
            // Close: the screen shown goes, and the one it was opened over has the keys again.
            case -53: {
                Sprite2 shown = (Sprite2) holder.slots[1];
                // Only a screen that opens over another, and has one under it, closes.
                if (shown == null || !opensOver(shown) || shown.slots[1] == null) {
                    return false;
                }
                // The screen under it is shown again, and resetView gives it the keys back.
                holder.slots[1] = shown.slots[1];
                shown.slots[1] = null;
                BoardRenderer.setParent(null, shown);
                shown.release();
                resetView((Sprite2) holder.slots[1]);
                return true;
            }
            // A choice of the choice screen sets the five-way setting (hub slot 14) and closes it.
            case -80:
            case -79:
            case -78:
            case -76:
            case -74:
                BoardRenderer.setLevel((short) BoardRenderer.codeToValue(s), (Sprite2) ((Sprite2) getRoot().slots[12]).slots[14]);
                // Then the choice screen closes, as -53 closes it.
                return runCommand((short) -53, node);
            // A row of the mode-select list (type 16) puts its check, which handleKey has turned
            // over, into its mode's bit of the progress (hub slot 10), as the list's key 17 does
            // for all rows; its left soft button shows while a mode is checked.
            case -15: {
                Sprite2 rows = (Sprite2) node.slots[10];
                Sprite2 progress = (Sprite2) ((Sprite2) getRoot().slots[12]).slots[10];
                Sprite2 check = (Sprite2) BoardRenderer.itemAt(getInt(2, rows), rows).slots[5];
                // Selected item 1 of the row's check means checked.
                setUnlocked(getInt(2, rows), getInt(2, check) == 1, progress);
                setActive(isActive(progress), (Sprite2) node.slots[6]);
                return true;
            }
            // Its left soft button, which runs with the row's command on each select (as a
            // screen's left soft key does after its list), keeps the modes checked: the first
            // store is saved, marked as the options mark it (setOptions).
            case -16: {
                Sprite2 hub = (Sprite2) getRoot().slots[12];
                ((Sprite2) hub.slots[19]).flags = 1;
                BoardRenderer.syncRecordStore(1, (Sprite2) ((Sprite2) hub.slots[5]).slots[0]);
                return true;
            }
            // The answers of question -14 (screen 7, between the title and the menu in the
            // screens' order, where the music has started): the sound on (-44) or off (-45), put
            // into effect and saved as the options' first toggle does (setOptions); it closes.
            case -44:
            case -45: {
                Sprite2 hub = (Sprite2) getRoot().slots[12];
                setOption(s == -44);
                ((Sprite2) hub.slots[15]).height = (short) (s == -44 ? 0 : 1);
                ((Sprite2) hub.slots[19]).flags = 1;
                BoardRenderer.syncRecordStore(1, (Sprite2) ((Sprite2) hub.slots[5]).slots[0]);
                return runCommand((short) -53, node);
            }
        }
        Sprite2 navigator = (Sprite2) ((Sprite2) getRoot().slots[12]).slots[6];
        // Any other code goes to the navigator. A code with no screen does nothing, and the
        // command is still used up.
        Sprite2 screen = BoardRenderer.lookupValue(s, navigator);
        if (screen != null) {
            BoardRenderer.relinkChildren(screen, navigator);
        }
        return true;
    }

    /* Track p goes into effect b of a panel (type 81: slot 6 gives the effect's place in slot 3)
       at the effect's first free place, to play from time i for j ms (two shorts a place). */
    public static void schedule(Sprite2 p, byte b, int i, int j, Sprite2 node) {
        Sprite2 effect = ((Sprite2[]) node.slots[3])[((int[]) node.slots[6])[b]];
        // The first free place of the effect. There are two shorts to a place, so place 3 keeps
        // its start at short 6 and its length at short 7.
        int at = ((Vector) effect.slots[1]).indexOf(null);
        ((Vector) effect.slots[1]).setElementAt(p, at);
        ((short[]) effect.slots[2])[at * 2] = (short) i;
        ((short[]) effect.slots[2])[at * 2 + 1] = (short) j;
    }

    /* The panel keeps that answer as the stack's top-out mark, as nextPiece marks it (markFlag). */
    public static void markTopOut(int i, Sprite2 node) {
        markFlag(i != 0, node);
    }

    /* Selects item i of a list (ints in slot 5: 1 the item count, 2 the selected item): the item
       left loses the focus and the new one takes it, told through the screen that has the keys. */
    public static void select(int i, boolean flag, Sprite2 node) {
        int old = getInt(2, node);
        Sprite2 screen = (Sprite2) getRoot().slots[6];
        // The new selection is stored before the items are told, so each sees it.
        setInt5(2, i, node);
        // The item left loses the focus only while it is still an item and differs from the new
        // one.
        if (old >= 0 && old < getInt(1, node) && old != i) {
            BoardRenderer.dispatchChain(BoardRenderer.itemAt(old, node), -127, 0, screen);
        }
        if (i >= 0 && i < getInt(1, node)) {
            BoardRenderer.dispatchChain(BoardRenderer.itemAt(i, node), -127, 1, screen);
            // The content scrolls so the new item shows.
            layout(node);
        }
    }

    public static void select(Sprite2 p, int i, boolean flag, boolean flag2) {
        switch (p.state) {
            case 7:
            case 132:
                select(i, flag, p);
                return;
            default:
                return;
        }
    }

    /* A picker (type 83, modes 153 and 71) takes archive entry i (the mode's int 24): it shows
       its element 0 (slot 4, which the mode puts in its layer 0) and holds the id in int 0. The
       entry is let go once the element is taken. */
    public static void selectEntry(int i, Sprite2 node) {
        Sprite2 loaded = BoardRenderer.newChildNode(i);
        node.slots[4] = elementAt(0, (Sprite2) loaded.slots[1]);
        setInt(0, i, node);
        free(loaded);
    }


    /* Event b goes into the MIDlet's queue as a key or the host would put it (queueEvent): 6 lets
       the next tick start from no time taken, so a pause does not count as time played. */
    public static void sendEvent(byte b, Sprite2 node) {
        BoardRenderer.queueEvent((short) b, (short) 0, (short) 0, (short) 0, app);
    }

    /* Shows or hides a node; a soft-button holder (type 158) does so for its button. */
    public static void setActive(boolean flag, Sprite2 node) {
        switch (node.state) {
            case 158:
                if (node.slots[0] != null) {
                    setActive(flag, (Sprite2) node.slots[0]);
                }
                return;
            default:
                setVisible(flag, node);
                return;
        }
    }

    public static void setBounds(short x, short y, short w, short h, Sprite2 node) {
        invalidate(node);
        node.x = x;
        node.y = y;
        node.width = w;
        node.height = h;
        relayout(node);
        invalidate(node);
    }

    /* Short i of a node (slot 0) takes b, as setShort. */
    public static void setByte(int i, byte b, Sprite2 node) {
        setShort(i, b, node);
    }


    /* A marker shows while it is in its layer: hidden, it leaves the layer. */
    public static void setNodeVisible(boolean flag, Node layer) {
        BoardRenderer.setNodeParent(flag ? layer.owner : null, layer);
    }

    /* The paint context (type 59) keeps its clip as left in y, top in width, width in short 0 and
       height in x; x and y given here are before the translation in shorts 1 and 2. */
    public static void setClip(short x, short y, short w, short h, Sprite2 node) {
        // With a translation of (10, 20), a clip set at (5, 5) is kept at left 15 and top 25.
        node.y = (short) (x + getShort(1, node));
        node.width = (short) (y + getShort(2, node));
        setShort(0, w, node);
        node.x = h;
    }

    /* A cell's image goes into layer b of a layer group. */
    public static void setClipIndex(Node layer, byte b, Sprite2 node) {
        addToLayer(layer, b, node);
    }

    /* A layer sprite takes the offset of the frame it shows (BoardRenderer.showFrame). */
    public static void setClipOffset(short s, short t, Node layer) {
        layer.offsetX = s;
        layer.offsetY = t;
    }

    /* Gives a cell of a shape its block type b, as applyType. */
    public static void setEdgeType(byte b, Cell cell) {
        applyType(b, cell);
    }

    /* Turns a node of the game on or off: its flags, which on a drawn node say whether it is
       shown and on a saved entry whether it is to be saved. The game screen's slot 28, which its
       setup turns off, is filled by no code, so an absent node is left as it is. */
    public static void setEnabled(boolean flag, Sprite2 node) {
        if (node == null) {
            return;
        }
        // A clock or a countdown (types 99 and 97) ticks with the view only while it is enabled; a
        // countdown that has run out (height 1), or that the mode never started (no frames, slot
        // 5, bindNode), stays off the view's ticks.
        if (node.state == 97 || node.state == 99) {
            if (flag && node.height == 0 && (node.state == 99 || node.slots[5] != null)) {
                BoardRenderer.addToRegistry(node);
            } else {
                BoardRenderer.removeFromList(node, (Sprite2) getRoot().slots[8]);
            }
        }
        node.flags = (short) (flag ? 1 : 0);
    }

    /* Item i of a list takes the focus, as select. */
    public static void setFlag(int i, boolean flag, Sprite2 node) {
        select(i, flag, node);
    }

    /* A flag into a written record stream (type 38) as one byte, 1 or 0;
       BoardRenderer.readBool reads it back. */
    public static void setFlag(boolean flag, Sprite2 node) {
        switch (node.state) {
            case 38:
                BoardRenderer.writeByte((byte) (flag ? 1 : 0), node);
                return;
            // A soft button (type 44) is pressed with flag set and let go without.
            case 44:
                setFlagState(flag, node);
                return;
            default:
                return;
        }
    }

    /* A button (type 44) is pressed (flag set) or let go; short 5 holds whether it is pressed, as
       BoardRenderer.propagateFlag sets it. Let go after a press, an enabled button (short 4) runs
       its command (-125 with 0), told through the screen that has the keys. */
    public static void setFlagState(boolean flag, Sprite2 node) {
        boolean pressed = BoardRenderer.getShortField2(5, node) != 0;
        BoardRenderer.setShortField2At(5, (short) (flag ? 1 : 0), node);
        invalidate(node);
        // A command runs only on a release that follows a press, and only for an enabled button; a
        // second release does nothing.
        if (pressed && !flag && BoardRenderer.getShortField2(4, node) != 0) {
            BoardRenderer.dispatchChain(node, -125, 0, (Sprite2) getRoot().slots[6]);
        }
    }


    /* The backdrop (type 73) keeps its frame, the stage it shows, in height; -1 is none. */
    public static void setFrame(byte b, Sprite2 node) {
        node.height = b;
    }

    /* Stops or lets go on the ticks of the running MIDlet; the pause screen closes with a resume. */
    public static void setFrozen(boolean flag, Object object) {
        app.suspended = flag;
        // The pause screen closes only when it is the one shown (slot 1 holds slot 5).
        if (!flag && root.slots[1] == root.slots[5]) {
            root.slots[1] = null;
        }
    }

    /* Hides a node (flag) or shows it, as setVisible the other way round. */
    public static void setHidden(boolean flag, Sprite2 node) {
        setVisible(!flag, node);
    }


    public static void setInt(int index, int value, Sprite2 node) {
        ((int[]) node.slots[0])[index] = value;
    }

    public static void setInt5(int index, int value, Sprite2 node) {
        ((int[]) node.slots[5])[index] = value;
    }

    /* The cell of row i of the grid (type 127, one layer sprite a row in slot 1) shows part 1
       of its picture with flag, else part 0. */
    public static void setItemFlag(int i, boolean flag, Sprite2 node) {
        ((Node[]) node.slots[1])[i].frame = flag ? 1 : 0;
        invalidate(node);
    }

    /* A game mode's int 19 takes b (every mode starts with 2 there). */
    public static void setItemState(byte b, Sprite2 node) {
        BoardRenderer.setIntFieldAt(19, b, node);
    }

    /* A channel (type 137) plays its sound over and over with flag set, else once. */
    public static void setLooping(boolean flag, Sprite2 node) {
        Player player = (Player) ((Sprite2) node.slots[1]).slots[2];
        if (player != null) {
            // -1 loops until the player stops, and 1 plays once (Player.setLoopCount). A sound
            // with no player stays silent.
            player.setLoopCount(flag ? -1 : 1);
        }
    }

    public static void setMode(int i, Sprite2 node) {
        switch (node.state) {
            case 164:
                BoardRenderer.setShortAt(0, (short) i, node);
                return;
            // A saved buffer (type 146) keeps its mode in int 1, beside its size.
            case 146:
                setInt(1, i, node);
                return;
            default:
                return;
        }
    }

    /* Turns option 4, the sound, on or off: off stops the channels of the audio root, and on
       starts again those stopped. */
    public static void setOption(boolean flag) {
        Sprite2 scene = getAudio();
        // Flags 0 is the sound on, as getOption reads it.
        scene.flags = (short) (flag ? 0 : 1);
        Sprite2[] channels = (Sprite2[]) scene.slots[1];
        for (int i = 0; i < channels.length; i++) {
            Sprite2 channel = (Sprite2) channels[i].slots[0];
            if (!flag) {
                BoardRenderer.stopPlayback(channel);
            } else if (isStopped(channel)) {
                BoardRenderer.startPlayback(channel);
            }
        }
    }

    /* The game screen goes to phase b: 1 plays its stage again, a new game of the same mode with
       a new clock and countdown (as createChildren makes them) in place of those let go (as its
       release lets them go), set up as showPending sets one up; 3 plays on (mode 3, with the
       game's key map). */
    public static void setPhase(byte b, Sprite2 node) {
        if (b == 1) {
            // The new mode takes the old mode's type before releaseChildren lets the old one go.
            Sprite2 mode = new Sprite2(((Sprite2) node.slots[24]).state);
            BoardRenderer.releaseChildren(node);
            ((Sprite2) node.slots[27]).release();
            ((Sprite2) node.slots[12]).release();
            node.slots[27] = new Sprite2(99);
            node.slots[12] = new Sprite2(97);
            node.slots[24] = mode;
            BoardRenderer.createChildren((Sprite2) node.slots[27]);
            BoardRenderer.createChildren((Sprite2) node.slots[12]);
            BoardRenderer.createChildren(mode);
            // A new key repeat (type 8) on the new mode, as showPending makes one.
            node.slots[13] = new Sprite2(mode, 8);
            setMode(0, node);
            node.height = 1;
            BoardRenderer.setupGame(node);
            BoardRenderer.dispatchState(node);
            return;
        }
        setMode(b, node);
        finishSetup(node);
    }

    /* Places a node at (s, t), u by v, as setBounds. */
    public static void setRect(short s, short t, short u, short v, Sprite2 node) {
        setBounds(s, t, u, v, node);
    }

    /* A button runs command s when pressed (BoardRenderer.setCommand). */
    public static void setResult(short s, Sprite2 node) {
        BoardRenderer.setCommand(s, node);
    }

    public static void setSelection(int i, int j, Sprite2 node) {
        setInt5(i, j, node);
    }

    public static void setShort(int index, int value, Sprite2 node) {
        ((short[]) node.slots[0])[index] = (short) value;
    }

    /* Sets the width and height of a node and keeps its place. */
    public static void setSize(short s, short t, Sprite2 node) {
        setBounds(node.x, node.y, s, t, node);
    }

    /* Selects item i of a list (types 7 and 132): a list attached to a screen, or a row's check. */
    public static void selectItem(int i, boolean flag, Sprite2 node) {
        select(node, i, flag, true);
    }

    /* setupCursor's name for startAt: after its time (int 2) is set to i, a node starts at i,
       playing (j) or stopped (0), as resetSlot and restartSlot pair the two. */
    public static void seekEffect(int i, int j, Sprite2 node) {
        startAt(i, j, node);
    }

    /* A game mode's piece falls at the fast delay (flag, computeLimit reads it) or not. With no
       piece yet (mode 96 while its rows rise), nothing changes. */
    public static void setFastFall(boolean flag, Sprite2 node) {
        if (node.slots[9] != null) {
            ((Sprite) node.slots[9]).alternate = flag;
        }
    }

    /* The game screen leaves for the screen of code i (23 the notice, 27 the stage map, -63 the
       menu), as a command opens it. */
    public static void setStage(int i, Sprite2 node) {
        runCommand((short) i, node);
    }

    /* Short i of a node (slot 0) takes s, as setShort. */
    public static void setState(int i, short s, Sprite2 node) {
        setShort(i, s, node);
    }

    /* The two flags that a button or a list reads after its box (shorts 4 and 5). */
    public static void setStates(boolean flag, boolean flag2, Sprite2 node) {
        BoardRenderer.setShortField2At(4, (short) (flag ? 1 : 0), node);
        BoardRenderer.setShortField2At(5, (short) (flag2 ? 1 : 0), node);
    }

    /* The game screen keeps result b in its width (the end code that BoardRenderer.advance
       reads) and shows its popup. */
    public static void setStatus(byte b, Sprite2 node) {
        node.width = b;
        showResult(b, node);
    }

    /* An effect (type 181) goes from time j to time i (int 2). */
    public static void setTarget(int i, int j, Sprite2 node) {
        setInt(2, i, node);
    }

    /* A sprite goes into layer b of a layer group, as addToLayer. */
    public static void setTile(Node layer, byte b, Sprite2 node) {
        addToLayer(layer, b, node);
    }

    /* Checks mode i in the progress (type 87), or unchecks it: bit i of int 0. */
    public static void setUnlocked(int i, boolean flag, Sprite2 node) {
        if (flag) {
            setInt(0, BoardRenderer.getIntField0(0, node) | 1 << i, node);
        } else {
            setInt(0, BoardRenderer.getIntField0(0, node) & ~(1 << i), node);
        }
    }

    /* Short i of a node, as setShort (holdPiece clears a mode's turn mark, short 2, with it). */
    public static void setValue(int i, int j, Sprite2 node) {
        setShort(i, (short) j, node);
    }

    /* A controller (type 12 and its kin: a mode in slot 0) keeps in flags what its mode's rule
       decided after a piece: 3 play on, 10 the game ends. */
    public static void setValueRef(byte b, Sprite2 node) {
        node.flags = b;
    }

    public static void setVisible(boolean flag, Sprite2 node) {
        node.flags = (short) (flag ? 1 : 0);
    }

    /* After rows of a board moved, the cells of rows i to j take the place of their row. */
    public static void shiftRows(int i, int j, Sprite2 node) {
        for (int row = i; row <= j; row++) {
            for (int col = 0; col < 10; col++) {
                Cell cell = ((Cell[]) ((Sprite2[]) node.slots[6])[row].slots[0])[col];
                if (cell != null) {
                    // The cell takes the row it is now in; its column stays.
                    cell.y = row;
                    updateCell(cell);
                }
            }
        }
    }

    /* A layer sprite's x, as getX. */
    public static short layerX(Node layer) {
        return layer.x;
    }

    /* A node shows, as setActive(true) shows a plain node. */
    public static void show(Sprite2 node) {
        setVisible(true, node);
    }

    /* The bytes entry i of a store (type 138) takes, as BoardRenderer.saveState writes it: 143 a
       flag and two ints; 87 three bytes, an int and a flag; 109 three ints, two bytes and four
       flags, 14 flag and byte pairs and 32 byte and short pairs; any other entry an int and its
       bytes. */
    public static int sizeOf(int i, Sprite2 node) {
        switch (node.state) {
            case 138: {
                Sprite2 entry = ((Sprite2[]) node.slots[1])[i];
                switch (entry.state) {
                    case 143:
                        // A flag and two ints: 1 + 4 + 4 = 9.
                        return 9;
                    case 87:
                        // Three bytes, an int and a flag: 3 + 4 + 1 = 8.
                        return 8;
                    case 109:
                        // Three ints, two bytes and four flags are 12 + 2 + 4 = 18. Then come 14
                        // pairs of a flag and a byte (28) and 32 pairs of a byte and a short (96):
                        // 142 in all.
                        return 18 + 14 * 2 + 32 * 3;
                    default:
                        // An int for its height, then its bytes (int 0).
                        return 4 + getCount(entry);
                }
            }
            default:
                return 0;
        }
    }

    /* The length of a text up to its zero byte, as textLength: the name of a store that the
       save manager opens (BoardRenderer.syncRecordStore reads it). */
    public static int sizeOf(byte[] bytes) {
        return textLength(bytes);
    }

    /* Element i of a loaded entry (type 119), as elementAt: the grid's fonts, colour and texts. */
    public static <T> T slotAt(int i, Sprite2 node) {
        return elementAt(i, node);
    }

    /* The place in the carousel's ring (slot 11) of cursor i: the ring is taken round again. */
    public static int slotFor(int i, Sprite2 node) {
        // With a ring of 5, cursor 7 is at place 2.
        return i % ((int[]) node.slots[11]).length;
    }

    /* The place of value i in a table: the five-way setting (type 85) keeps its values in slot 0;
       -1 where the value is not one of them. */
    public static int slotIndex(int i, Sprite2 node) {
        switch (node.state) {
            case 85:
                short[] values = (short[]) node.slots[0];
                for (int k = 0; k < values.length; k++) {
                    if (values[k] == i) {
                        return k;
                    }
                }
                return -1;
            default:
                return -1;
        }
    }

    /* What a suspend keeps: the node that had the keys. */
    public static Object snapshot(Object object) {
        return getRoot().slots[6];
    }

    public static short srcX(Sprite2 node) {
        return node.x;
    }

    /* An effect (type 181) stands at time i (int 2): with j 1 it plays on from there (flags, as
       BoardRenderer.setSlotState starts it), with 0 it rests there. */
    public static void startAt(int i, int j, Sprite2 node) {
        // Int 2 takes i. With j 0, the effect stops there and leaves the view's ticks.
        setTarget(i, BoardRenderer.getIntField0(2, node), node);
        if (j == 0) {
            stop(node);
            return;
        }
        // j goes into flags: 1 plays, and tick then moves the time on.
        node.flags = (short) j;
        BoardRenderer.addToRegistry(node);
    }

    /* Every kind comes in with its first cell in column 4 of the ten, so that it is centred. */
    public static int startColumn(int i) {
        return 4;
    }

    /* Stops a channel (type 137) for good: its player stops and goes back to the start of the
       sound, and the channel no longer counts as stopped by stopPlayback. */
    public static void stop(Sprite2 node) {
        switch (node.state) {
            case 137:
                // The lock of the three threads is held while the player is stopped and rewound.
                BoardRenderer.acquireLock();
                try {
                    Player player = (Player) ((Sprite2) node.slots[1]).slots[2];
                    // 400 is Player.STARTED: only a playing player is stopped.
                    if (player.getState() == 400) {
                        player.stop();
                    }
                    // Back to the start, so a later start plays the sound from its beginning.
                    player.setMediaTime(0);
                } catch (Throwable e) {
                    // A player that cannot stop or rewind is left as it is.
                }
                // The channel no longer counts as stopped (isStopped), so setOption does not start
                // it again.
                node.x = 0;
                // Every throwable in the try is caught above, so the lock is always given back.
                BoardRenderer.releaseLock();
                return;
            // An effect (type 181) stops playing and the view ticks it no more.
            case 181:
                node.flags = 0;
                BoardRenderer.removeFromList(node, (Sprite2) getRoot().slots[8]);
                return;
            // The grid (type 127) takes the cells of its rows (slot 1) off their layers; one that
            // was never laid out (a result popup's, 57) has none.
            case 127:
                if (node.slots[1] == null) {
                    return;
                }
                for (int i = 0; i < ((Node[]) node.slots[1]).length; i++) {
                    BoardRenderer.setNodeParent(null, ((Node[]) node.slots[1])[i]);
                }
                return;
            default:
                return;
        }
    }

    /* A button switched off (BoardRenderer.setPaused) lets go of its two flags, shorts 4 and
       5, as setStates. */
    public static void stopAll(boolean flag, boolean flag2, Sprite2 node) {
        setStates(flag, flag2, node);
    }

    /* The bytes a store of the save manager (type 138) writes: the marker and the save counter,
       then each entry of its table. */
    public static int storeSize(Sprite2 node) {
        // 8 bytes come before the entries: with entries 143 and 87, the store takes 8 + 9 + 8 =
        // 25.
        int size = 8;
        for (int i = 0; i < BoardRenderer.getIntField0(0, node); i++) {
            size += sizeOf(i, node);
        }
        return size;
    }

    /* The block type a cell shows, as cellType. */
    public static byte styleOf(Cell cell) {
        return cellType(cell);
    }

    /* A typed code whose entry is off turns it on. The entries that take digits (154 two, 93
       three) have no field for the number and nothing reads one, so it goes no further. */
    public static void submitNumber(int i, Sprite2 node) {
        switch (node.state) {
            case 64:
            case 104:
            case 111:
                node.flags = 1;
                return;
            case 93:
            case 154:
                return;
            default:
                return;
        }
    }

    /* At most j characters of a text from its i-th, fewer where the text ends first: replaceText
       asks for the rest of a text with its length less one, which is never short of it. */
    public static Attributes substring(int i, int j, Attributes text) {
        // From "hello", i 1 with j 10 gives "ello": the length is cut to what remains.
        int length = Math.min(j, textLength(text.data) - i);
        // One byte more for the zero end.
        byte[] data = new byte[length + 1];
        System.arraycopy(text.data, i, data, 0, length);
        return new Attributes(data);
    }

    /* A text lays its lines out again, after its wrap (short 0) changed. */
    public static void sync(Sprite2 node) {
        layoutText(node);
    }

    public static boolean textEquals(Attributes text, Attributes other) {
        int length = textLength(text.data);
        if (length != textLength(other.data)) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (text.data[i] != other.data[i]) {
                return false;
            }
        }
        return true;
    }

    /* The length of a text up to its zero byte. */
    public static int textLength(byte[] data) {
        int length = 0;
        // Also stops at the array's end, so a text with no zero byte is as long as its array.
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return length;
    }


    /* The block type a piece's label names: its number (BoardRenderer.setBlockType writes it). */
    public static byte toPieceType(Attributes label) {
        // A leading '-' makes the value negative, so "-12" gives -12. Every other byte is taken as
        // a digit.
        int i = label.data[0] == '-' ? 1 : 0;
        int type = 0;
        for (; i < textLength(label.data); i++) {
            type = type * 10 + label.data[i] - '0';
        }
        return (byte) (label.data[0] == '-' ? -type : type);
    }

    /* A String as a text, ended by a zero; no string (a property the JAD does not give, as the
       buy command reads Buy-URI) is the empty text. */
    public static Attributes toText(String string) {
        if (string == null) {
            string = "";
        }
        byte[] data = new byte[string.length() + 1];
        for (int i = 0; i < string.length(); i++) {
            // Each char keeps only its low 8 bits, so the texts hold single-byte characters.
            data[i] = (byte) string.charAt(i);
        }
        return new Attributes(data);
    }

    public static short heightOf(Sprite2 node) {
        return node.height;
    }

    /* A panel (type 81) plays its effect b (addSlot put it in the hub's effect registry) from
       its start, holding none of the tracks it held before. */
    public static void trigger(byte b, Sprite2 node) {
        Vector tracks = (Vector) ((Sprite2[]) node.slots[3])[((int[]) node.slots[6])[b]].slots[1];
        // The places are emptied, not removed, so the effect keeps its size and schedule fills it
        // again from place 0.
        for (int t = 0; t < tracks.size(); t++) {
            tracks.setElementAt(null, t);
        }
        playEffect(b, (Sprite2) ((Sprite2) getRoot().slots[12]).slots[0]);
    }

    /* A mode plays its effect b from the hub's effect registry (slot 3), where a mode has one
       under b (BoardRenderer.addSlot). */
    public static void triggerEvent(byte b, Sprite2 node) {
        Sprite2 registry = (Sprite2) node.slots[3];
        if (((Sprite2[]) registry.slots[0])[b] != null) {
            playEffect(b, registry);
        }
    }

    public static void unlink(Sprite2 p, Sprite2 node) {
        Sprite2 before = null;
        Sprite2 child = (Sprite2) node.slots[4];
        while (child != null && child != p) {
            before = child;
            child = (Sprite2) child.slots[0];
        }
        // A node that is not a child of node is left as it is.
        if (child == null) {
            return;
        }
        if (before == null) {
            node.slots[4] = p.slots[0];
        } else {
            before.slots[0] = p.slots[0];
        }
        // When p was the back child, the one before it becomes the back. When p was the only
        // child, the back becomes null.
        if (node.slots[3] == p) {
            node.slots[3] = before;
        }
        // p's link is cleared, so it can be added again.
        p.slots[0] = null;
    }

    /* The root leaves the parent it was linked to (BoardRenderer.initLink on event -115). */
    public static void unlinkRoot(Sprite2 node) {
        BoardRenderer.setParent(null, node);
    }

    public static void unload(Sprite2 node) {
        ((Vector) node.slots[1]).removeAllElements();
        node.flags = 0;
    }

    /* The hub's effect registry (type 0) lets go of its effect b: it goes back to its start and
       stops, and the entry is empty (BoardRenderer.clearSlotRange). */
    public static void removeEffect(byte b, Sprite2 node) {
        BoardRenderer.clearSlotRange(b, 1, node);
    }

    /* The audio tick of a channel (type 58) runs on its player node: its volume follows the
       master volume. */
    public static void update(Sprite2 node) {
        switch (node.state) {
            case 58:
                update((Sprite2) node.slots[0]);
                return;
            default:
                BoardRenderer.applyVolume(node);
                return;
        }
    }

    /* A game mode's piece lands, its drop's trail first with flag (BoardRenderer.landPiece). */
    public static void update(boolean flag, Sprite2 node) {
        BoardRenderer.landPiece(flag, node);
    }

    /* A cell's image follows its place on the board: 13 pixels a cell, row 20 the top one
       shown, inside the board's margin of 6 pixels, where drawSprites lays a drop's trail and
       mode 141 its row markers. */
    public static void updateCell(Cell cell) {
        // 13 px a cell, from a margin of 6: column 3 of row 22 goes to (45, 32), and row 19 lies
        // at -7, above the rows shown.
        BoardRenderer.setCellPos((short) (6 + cell.x * 13), (short) (6 + (cell.y - 20) * 13), cell.clip);
    }

    /* Refills a bag (type 130): the seven shapes, one each, in a random order. */
    public static void refillBag(Sprite2 node) {
        byte[] bag = (byte[]) node.slots[3];
        for (int i = 0; i < bag.length; i++) {
            // The shapes start as 0, 1, 2 and so on, each once, before they are shuffled.
            bag[i] = (byte) i;
        }
        // From the last place down, place i swaps with the place that randomInRange picks between
        // 0 and i.
        for (int i = bag.length - 1; i > 0; i--) {
            int j = BoardRenderer.randomInRange((short) 0, (short) i);
            byte swap = bag[i];
            bag[i] = bag[j];
            bag[j] = swap;
        }
    }

    /* Node p is turned on or off as node is (its flags, setEnabled). */
    public static void updateFlag(Sprite2 p, Sprite2 node) {
        setEnabled(node.flags != 0, p);
    }

    /* The next piece of a mode's bag (its slot 1, element 0) shows in the preview layer (5), at
       its start place and with its blocks, as it will come in; the ghost follows the new piece. */
    public static void updateHud(Sprite2 node) {
        Sprite next = ((Sprite[]) ((Sprite2) node.slots[23]).slots[1])[0];
        BoardRenderer.addSlotsFor(null, 19, next);
        addSprite(next, (byte) 5, (Sprite2) ((Sprite2) node.slots[5]).slots[14]);
        refresh(node);
    }

    /* The header carousel (type 166) follows a screen: slot 7 holds the header strip it scrolls,
       slot 12 the step of each item of the screen's list. */
    public static void bindCarousel(int i, Sprite2 p, Sprite2 list, Sprite2 node) {
        node.slots[7] = p;
        int[] steps = new int[getInt(1, list)];
        for (int k = 0; k < steps.length; k++) {
            steps[k] = k;
        }
        node.slots[12] = steps;
        setInt(7, -1, node);
    }

    /* A short into a written record stream (type 38), high byte first as readShort reads it. */
    public static void writeShort(short s, Sprite2 node) {
        // High byte first, as readShort reads it: 258 writes 1 and then 2.
        BoardRenderer.writeByte((byte) (s >> 8), node);
        BoardRenderer.writeByte((byte) s, node);
    }

    /* The place in a screen's list of the choice whose command stands for value i, or 0. */
    public static int indexOf(int i, Sprite2 node) {
        Sprite2 list = (Sprite2) node.slots[10];
        for (int k = 0; k < getInt(1, list); k++) {
            if (BoardRenderer.codeToValue(BoardRenderer.getShortField2(8, BoardRenderer.itemAt(k, list))) == i) {
                return k;
            }
        }
        // 0, the first choice, when no command matches.
        return 0;
    }

    /* The block kind at place i of a table (slotIndex); no type the code makes keeps kinds, so
       there is none (-1), the kind a glyph gets from no roll (BoardRenderer.newPiece). */
    public static byte kindAt(int i, Sprite2 node) {
        return -1;
    }


    /* The slot of a thread in the lock tables; a slot whose thread has ended is taken again. */
    public static synchronized int threadIndex(Thread thread) {
        // The method is synchronized, so two threads never take the same free slot.
        int free = -1;
        for (int i = 0; i < 3; i++) {
            if (threads[i] == thread) {
                return i;
            }
            // A slot is free when no thread took it or its thread has ended. Its lock state is
            // reset before it is given out.
            if (free < 0 && (threads[i] == null || !threads[i].isAlive())) {
                free = i;
            }
        }
        threads[free] = thread;
        lockDepth[free] = 0;
        tickets[free] = 0;
        choosing[free] = false;
        return free;
    }

    /* Ticks every node in the registry of a view; entries removed meanwhile are dropped after. */
    public static void tickAll(int elapsed, Sprite2 view) {
        Sprite2 registry = (Sprite2) view.slots[8];
        Vector list = (Vector) registry.slots[1];
        // The size is read again on each pass, so a node added while ticking is ticked in the same
        // pass.
        for (int i = 0; i < list.size(); i++) {
            Sprite2 node = (Sprite2) list.elementAt(i);
            // Null entries are skipped; the sweep below drops them once the registry's flags are
            // set.
            if (node != null) {
                tick(elapsed, node);
            }
        }
        if (registry.flags != 0) {
            // From the end, so removing one entry does not skip the next.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.elementAt(i) == null) {
                    list.removeElementAt(i);
                }
            }
            registry.flags = 0;
        }
    }

    public static void tick(int elapsed, Sprite2 node) {
        switch (node.state) {
            case 8:
            case 97:
            case 99:
                BoardRenderer.tickTimer(elapsed, node);
                return;
            case 40:
                countDown(elapsed, node);
                return;
            // An effect plays on at its pace (65536 the normal one) and stops at its time (int 0).
            case 181:
                // elapsed times the pace in 16.16: 40 ms at 32768 (half pace) moves 20 ms. The
                // product is a long, since an int could overflow.
                int time = BoardRenderer.getIntField0(2, node) + (int) ((long) elapsed * BoardRenderer.getVelocity(node) >> 16);
                setTarget(time, BoardRenderer.getIntField0(2, node), node);
                // A time below 0 (a pace under zero) or at its end stops the effect.
                if (time < 0 || time >= BoardRenderer.getIntField0(0, node)) {
                    stop(node);
                }
                return;
            case 164:
                if (getModeValue(0, node) == 3) {
                    play(elapsed, (Sprite2) node.slots[24]);
                // Its list (runCommand -21) opens once it has loaded: mode 6 while it is open.
                } else if (getModeValue(0, node) == 9 && BoardRenderer.hasLoaded((Sprite2) node.slots[15])) {
                    setMode(6, node);
                    BoardRenderer.openList(node);
                }
                return;
            // A result popup shows over the game once it has loaded, and leads on once the
            // player has chosen (int 4 is 3, BoardRenderer.setChoice).
            case 11:
            case 57:
            case 77:
            case 125:
            case 163:
            case 167:
            case 178:
            case 179:
                if (BoardRenderer.getIntField0(4, node) == 3) {
                    BoardRenderer.advance(node);
                } else if (node.slots[6] == null && BoardRenderer.hasLoaded(node)) {
                    BoardRenderer.dispatchState(node);
                    BoardRenderer.setParent(getRoot(), node);
                }
                return;
            case 117:
                Sprite2 owner = (Sprite2) node.slots[5];
                switch (owner.state) {
                    case 18:
                        showPending(owner);
                        return;
                    case 139:
                        holdKey(elapsed, owner);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /* Once the screen waiting in the holder has loaded, it is set up and takes the place of the
       screen shown before, which is released. */
    private static void showPending(Sprite2 holder) {
        Sprite2 next = (Sprite2) holder.slots[0];
        if (next == null || !BoardRenderer.hasLoaded(next)) {
            return;
        }
        holder.slots[0] = null;
        // The ticker is done: the holder's waiting screen has loaded.
        BoardRenderer.removeFromList((Sprite2) holder.slots[4], (Sprite2) getRoot().slots[8]);
        Sprite2 old = (Sprite2) holder.slots[1];
        // A dialog opens over the screen shown, which stays under it (slot 1).
        if (opensOver(next)) {
            next.slots[1] = old;
        }
        // The game screen sets up its game (the mode, the clock, the countdown, the layers)
        // before it starts like any other screen.
        switch (next.state) {
            case 164:
                // Its key repeat (type 8) for the mode, which the setup resets and the game keys
                // go to (slot 13).
                next.slots[13] = new Sprite2((Sprite2) next.slots[24], 8);
                BoardRenderer.setupGame(next);
                break;
        }
        BoardRenderer.dispatchState(next);
        // Any other screen takes the place of the screens shown, the one on top and those under it.
        while (old != null && next.slots[1] != old) {
            Sprite2 under = opensOver(old) ? (Sprite2) old.slots[1] : null;
            BoardRenderer.setParent(null, old);
            old.release();
            old = under;
        }
        BoardRenderer.setParent(getRoot(), next);
        holder.slots[1] = next;
    }

    /* The screens that open over the one shown and close back to it (-53): the dialogs (type 49),
       the questions (35 and 100), the choice (79), screen 22 (134), help (140), options (161),
       the list of type 162 and about (172). */
    private static boolean opensOver(Sprite2 screen) {
        switch (screen.state) {
            case 35:
            case 49:
            case 79:
            case 100:
            case 134:
            case 140:
            case 161:
            case 162:
            case 172:
                return true;
            default:
                return false;
        }
    }

    /* A timed screen (type 3, its time in int 4) counts the time shown in int 5 and gives way to
       the screen after it when the time is up. */
    private static void countDown(int elapsed, Sprite2 view) {
        Sprite2 screen = (Sprite2) ((Sprite2) ((Sprite2) view.slots[12]).slots[18]).slots[1];
        // Only a timed screen with time left counts; int 4 of 0 means its time is done.
        if (screen == null || screen.state != 3 || BoardRenderer.getIntField0(4, screen) <= 0) {
            return;
        }
        setInt(5, BoardRenderer.getIntField0(5, screen) + elapsed, screen);
        if (BoardRenderer.getIntField0(5, screen) >= BoardRenderer.getIntField0(4, screen)) {
            // Int 4 goes to 0 first, so the command runs only once, even while the next screen is
            // still loading.
            setInt(4, 0, screen);
            runCommand(followingScreen(BoardRenderer.getIntField0(0, screen)), view);
        }
    }

    /* The start screens follow each other: 2, then 4, then the title 5, then the main menu. */
    private static short followingScreen(int screen) {
        switch (screen) {
            case 2:
                return -3;
            case 4:
                return -17;
            default:
                return -18;
        }
    }

    private static void drawFrom(Sprite2 child, Sprite2 ctx) {
        if (child == null) {
            return;
        }
        // The child behind is drawn first, so each child is drawn over the ones behind it.
        drawFrom((Sprite2) child.slots[0], ctx);
        // Type 24 holds an animated layer and has no drawing of its own.
        if (child.state != 24 && BoardRenderer.isVisible(child)) {
            child.draw(ctx);
        }
    }

    /* The part of a character in a font, or -1 where it has none. */
    private static int partOf(byte b, Sprite2 font) {
        short[] keys = (short[]) ((Sprite2) font.slots[1]).slots[2];
        int key = (b & 255) - keys[0];
        return key >= 0 && key < keys[1] ? keys[2 + key] : -1;
    }

    /* The width of length characters of a text. */
    private static int advance(byte[] bytes, int start, int length, Sprite2 font) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            int part = partOf(bytes[i], font);
            // A character with no part takes the font's default width (byte 2); any other takes
            // its pen move, short 6 of its part.
            width += part < 0 ? ((byte[]) ((Sprite2) font.slots[1]).slots[0])[2] : ((Cursor) font.slots[0]).entries[(part << 3) + 6];
        }
        return width;
    }

    /* Draws characters of a text one part each: a part gives its place in the image (shorts 0 to
       3), where it is drawn from the pen (4 and 5) and how far the pen moves (6). */
    public static void drawText(Sprite2 p, Attributes text, short s, short t, int i, int j, Sprite2 node) {
        Cursor glyphs = (Cursor) node.slots[0];
        int x = s;
        for (int k = i; k < i + j; k++) {
            int part = partOf(text.data[k], node);
            if (part < 0) {
                x += ((byte[]) ((Sprite2) node.slots[1]).slots[0])[2];
                continue;
            }
            int e = part << 3;
            // Shorts 4 and 5 place the part relative to the pen, and short 6 moves the pen on.
            BoardRenderer.drawClipped(glyphs.clip, (short) (x + glyphs.entries[e + 4]), (short) (t + glyphs.entries[e + 5]),
                    glyphs.entries[e], glyphs.entries[e + 1], glyphs.entries[e + 2], glyphs.entries[e + 3], p);
            x += glyphs.entries[e + 6];
        }
    }

    /* Lays out a text's lines, or a list's items. A text (type 34) keeps in slot 6 the range of
       each line (end << 16 | start, end included), in slot 7 its width and in short 4 the count;
       a line ends at a line break (BoardRenderer.classifyChar's class 30), and with short 0 set
       also at a space, to fit its width. */
    public static void layoutText(Sprite2 node) {
        switch (node.state) {
            case 34:
                byte[] text = ((Attributes) node.slots[5]).data;
                Sprite2 font = (Sprite2) node.slots[4];
                int length = textLength(text);
                // There is at most one line for each character, plus one for an empty text, so
                // length + 1 entries always suffice.
                int[] lines = new int[length + 1];
                short[] widths = new short[length + 1];
                int count = 0;
                int start = 0;
                // count == 0 makes an empty text still lay out one empty line.
                while (start < length || count == 0) {
                    int end = start;
                    while (end < length && BoardRenderer.classifyChar(text[end]) != 30) {
                        end++;
                    }
                    // Without wrapping, the next line starts just after the break character at
                    // end.
                    int next = end + 1;
                    if (BoardRenderer.getShortField2(0, node) != 0) {
                        // A line is cut back only while it holds more than one character. A single
                        // character wider than the box still gets a line of its own, and the loop
                        // ends.
                        while (end > start + 1 && advance(text, start, end - start, font) > node.width) {
                            int space = end - 1;
                            while (space > start && text[space] != ' ') {
                                space--;
                            }
                            // The cut goes at the last space after start; with none, one character
                            // is dropped. The next line starts at the cut, and the space there is
                            // skipped below.
                            end = space > start ? space : end - 1;
                            next = end;
                        }
                    }
                    // Kept as end << 16 | start with end included: start 0 with five characters
                    // gives 4 << 16 | 0 = 262144. An empty line keeps start - 1 as its end.
                    lines[count] = (end - 1) << 16 | start;
                    widths[count] = (short) advance(text, start, end - start, font);
                    count++;
                    start = Math.min(next, length);
                    // Leading spaces are skipped, so a line wrapped at a space does not begin with
                    // it.
                    while (start < length && text[start] == ' ') {
                        start++;
                    }
                }
                node.slots[6] = lines;
                node.slots[7] = widths;
                BoardRenderer.setShortField2At(4, (short) count, node);
                return;
            case 132:
                layout(node);
                return;
            default:
                return;
        }
    }

    /* The typed-code input (type 139, hub slot 3): '0' held (int 0 is its key, int 1 the time it
       has been held) for a second opens the input (flags) for a run of digits (int 3 counts them). */
    private static void holdKey(int elapsed, Sprite2 node) {
        Sprite2 ticker = (Sprite2) node.slots[1];
        // With any key but 7 held, the ticker stops and the input stays closed.
        if (BoardRenderer.getIntField0(0, node) != 7) {
            BoardRenderer.removeFromList(ticker, (Sprite2) getRoot().slots[8]);
            return;
        }
        setInt(1, BoardRenderer.getIntField0(1, node) + elapsed, node);
        // Held for 1000 ms, the input opens with no digits typed.
        if (BoardRenderer.getIntField0(1, node) >= 1000) {
            node.flags = 1;
            setInt(3, 0, node);
            setInt(0, 0, node);
            BoardRenderer.removeFromList(ticker, (Sprite2) getRoot().slots[8]);
        }
    }
}
