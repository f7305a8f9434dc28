import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BoardRenderer {
	// Counts the set bits of i between positions k - 16 (inclusive) and l - 16 (exclusive).
	public static int countBitsInRange(final int i, final int k, final int l)
	{
		int start = k - 16;
		int end = l - 16;
		int count = 0;
		for (int bit = start; bit < end; bit++)
		{
			// The shift uses only the low five bits of its count, so positions outside 0..31 wrap;
			// for k = 16, l = 20 the bits 0..3 are counted, giving 3 for i = 0b1011.
			if ((i & 1 << bit) != 0)
			{
				count++;
			}
		}
		return count;
	}
	
	public static short[] shortQuad(final short p1, final short p2, final short p3, final short p4)
	{
		return new short[] { p1, p2, p3, p4 };
	}
	
	public static boolean isSpecialState(final Sprite2 p)
	{
		final short state = p.state;
		return state == 168 || state == 26 || state == 9 || state == 1;
	}
	
	public static boolean isPassableState(final Sprite2 p)
	{
		final short state = p.state;
		return state != 68 && state != 9 && state != 52 && state != 141;
	}
	
	public static Sprite2 itemAt(final int i, final Sprite2 p)
	{
		return ((Sprite2[])p.slots[6])[i];
	}
	
	public static int countAt(final int i, final Sprite2 p)
	{
		return ((int[])p.slots[11])[Board.slotIndex(i, p)];
	}
	
	// Offers the event to each node of the chain until one handles it.
	public static void dispatchChain(final Sprite2 target, final int kind, final int arg, Sprite2 node)
	{
		// The first call runs with the caller's node, so a null node is passed to both handlers once
		// before the loop can stop.
		do
		{
			if (handleEvent(target, kind, arg, node))
			{
				return;
			}
			// Board.handleEvent gets the first chance; dispatchEvent is tried on the same node
			// only if it declines.
			if (dispatchEvent(target, kind, arg, node))
			{
				return;
			}
			node = getNextNode(node);
		}
		while (node != null);
	}
	
	public static boolean isDisplayable(final Sprite2 p)
	{
		final short state = p.state;
		return state != 9 && state != 52 && state != 141;
	}
	
	public static boolean isLockDelayOver(final Sprite2 p)
	{
		return getIntField1(11, p) <= 0;
	}
	
	public static int countActiveSlots(final Sprite2 s)
	{
		int count = 0;
		for (int i = 0; i < 14; i++)
		{
			if (Board.isSlotActive(i, s))
			{
				count++;
			}
		}
		return count;
	}
	
	public static int findLevelIndex(final int value, final Sprite2 p)
	{
		int i = 0;
		// The scan has no upper limit, so the table at slot 26 needs an entry at least as large as
		// any value passed; for table {10, 20, 30} and value 15 the result is 1.
		while (value > ((int[])p.slots[26])[i])
		{
			i++;
		}
		return i;
	}
	
	private static void applyBoolFlag(final boolean b, final Sprite2 p)
	{
		dispatchChain(p, -128, b ? 1 : 0, p);
	}
	
	public static void setClipRect(final int x, final int y, final int width, final int height, final Sprite2 p)
	{
		((Graphics)p.slots[9]).setClip(x, y, width, height);
	}
	
	public static int getIndexedSlot(final Sprite2 p)
	{
		return ((int[])p.slots[6])[getIntField1(1, p)];
	}
	
	public static boolean isFullyFlagged(final Sprite2 s)
	{
		// True only when the combined flags are exactly the low ten bits; any higher bit makes it
		// false.
		return (s.flags | s.height) == 1023;
	}
	
	public static Sprite2[] createNodeTriple(final Sprite2 bId)
	{
		final Sprite2[] nodes;
		(nodes = new Sprite2[3])[1] = new Sprite2(180, 146);
		nodes[2] = new Sprite2(10, 146);
		nodes[0] = new Sprite2(18, 146);
		return nodes;
	}
	
	public static void addToField(final int delta, final Sprite2 p)
	{
		setIntFieldAt(12, getIntField1(12, p) + delta, p);
	}
	
	private static void applyIfRoot(final boolean b, final Sprite2 p)
	{
		if (isUnderRoot(p))
		{
			Board.resetState(p);
			Board.applyFlag(b, p);
		}
	}
	
	public static boolean hasEnoughSlots(final Sprite2 p)
	{
		return getIntField1(1, p) >= getIntField1(4, p);
	}
	
	public static void initWithShorts(final Sprite2 p1, final Sprite2 linkedSp, final short[] d, final int linkValue)
	{
		initLink(linkedSp, linkValue, p1);
		setShortSlot(d, p1);
	}
	
	public static Attributes attributesOf(final byte b)
	{
		return new Attributes(new byte[] { b, 0 });
	}
	
	public static void shiftCell(final int deltaX, final int deltaY, final Cell c)
	{
		c.x += deltaX;
		c.y += deltaY;
		Board.refreshCell(c);
	}
	
	// Mode 0 gives no offset, mode 1 half the difference, any other mode the full difference.
	public static short computeDelta(final byte shift, final short a, final short b)
	{
		short dif = 0;
		
		if (shift != 0)
		{
			// The difference is cast to short, so it wraps when a - b leaves the short range.
			dif = (short)(a - b);
			if (shift == 1)
			{
				// The arithmetic shift rounds toward negative infinity: a difference of -5 gives
				// -3, not -2.
				dif >>= 1;
			}
		}
		return dif;
	}
	
	public static short randomInRange(final short min, final short max)
	{
		if (max == min)
		{
			return min;
		}
		// The range is inclusive of both ends: min 2, max 5 takes the remainder modulo 4 for an
		// offset of 0..3. A negative random value would give a result below min.
		return (short)(min + Board.nextRandom(true) % (max - min + 1));
	}
	
	public static Grid getGrid(final Sprite2 p)
	{
		return (Grid)p.slots[0];
	}
	
	public static short[] getShortData(final Sprite2 p)
	{
		return (short[])p.slots[8];
	}
	
	private static void setShortSlot(final short[] d, final Sprite2 p)
	{
		p.slots[3] = d;
	}
	
	public static int four()
	{
		return 4;
	}
	
	public static void applyCursorToCell(final byte b, final Cursor cur, final Cell c)
	{
		Board.applyCursor(b, cur, c.clip);
	}
	
	// The grid stores pairs of values for a 5-column layout; this returns the second of the pair.
	private static int cellValue(final int col, final int row, final Grid g)
	{
		// With two values per cell and five cells per row, col 1 of row 2 reads index (2 * 5 + 1)
		// * 2 + 1 = 23.
		return g.cells[(row * 5 + col) * 2 + 1];
	}
	
	// Decrements the current thread's lock count and clears its state once it reaches zero.
	public static void releaseLock()
	{
		int index = Board.threadIndex(Thread.currentThread());
		int[] counts = Board.lockDepth;
		// The count is lowered before the check, so a count already at zero goes negative and the
		// state is cleared again.
		int remaining = counts[index] - 1;
		counts[index] = remaining;
		if (remaining <= 0)
		{
			Board.tickets[index] = 0;
		}
	}
	
	public static int maskShift(final int value, final int mask, final int offset)
	{
		return (value & mask) >>> offset;
	}
	
	public static boolean flagsEqual(final byte b, final Sprite2 p)
	{
		return (byte)p.flags == b;
	}
	
	private static boolean isUnderRoot(Sprite2 p)
	{
		Sprite2 last;
		do
		{
			last = p;
			p = getNextNode(p);
		}
		while (p != null);
		return last == Board.getRoot();
	}
	
	public static byte getExtraFlagsByte(final Sprite2 p)
	{
		return (byte)p.height;
	}
	
	private static byte getYByte(final Sprite2 p)
	{
		return (byte)p.y;
	}
	
	public static void initSlotArray(final Sprite2 p)
	{
		p.slots[2] = new int[12];
	}
	
	public static boolean hasShortField6(final Sprite2 p)
	{
		return getShortField2(6, p) != 0;
	}
	
	private static void setValueOne(final int value, final Sprite2 p)
	{
		Board.setValue(1, value, p);
	}
	
	public static boolean isShortField6Odd(final Sprite2 p)
	{
		// Only the low byte is kept; its low bit equals that of the full short, so the result
		// matches a direct parity test.
		return ((byte)getShortField2(6, p) & 1) != 0;
	}
	
	public static byte readValue4Byte(final Sprite2 p)
	{
		return (byte)Board.readValue(4, p);
	}
	
	public static boolean isRegularCell(final Cell c)
	{
		return c.kind != -1 && c.kind != 12 && c.kind != 17;
	}
	
	private static boolean isInBounds(final int x, final int y)
	{
		return x >= 0 && x < 4 && y >= 0 && y < 4;
	}
	
	public static short[] pairOf(final short a, final short b)
	{
		return new short[] { a, b };
	}
	
	public static int mergeBits(final int original, final int value, final int mask, final int offset)
	{
		// The value is not masked after shifting, so bits of value that fall outside mask still
		// reach the result.
		return (original & ~mask) | value << offset;
	}
	
	public static int codeToValue(final int code)
	{
		int result;
		switch (code)
		{
			case -80:
				result = 19;
				break;
			case -79:
				result = 14;
				break;
			case -78:
				result = 11;
				break;
			case -76:
				result = 12;
				break;
			case -74:
				result = 9;
				break;
			default:
				result = 1;
				break;
		}
		return result;
	}
	
	public static int getField2(final Sprite2 p)
	{
		return getIntField0(2, p);
	}
	
	public static boolean readBool(final Sprite2 p)
	{
		return readByte(p) != 0;
	}
	
	public static short getYShort(final Sprite2 p)
	{
		return p.y;
	}
	
	public static void initBuffersAndReset(final int count, final int type, final Sprite2 p)
	{
		initBuffers(count, type, p);
		Board.setShort(3, 2, p);
	}
	
	public static short getVarShort(final Sprite2 p)
	{
		return readVarShort(p);
	}
	
	public static short cursorValue(final int index, final Cursor cur)
	{
		// Entries hold eight shorts each and this reads the seventh: index 2 reads position 22.
		return cur.entries[(index << 3) + 6];
	}
	
	public static int computeMaskedValue(final int value, final int base, final int mask, final int offset)
	{
		// The field is read, base is added and it is written back; a sum that overflows the mask
		// spills into neighbouring bits.
		return mergeBits(value, maskShift(value, mask, offset) + base, mask, offset);
	}
	
	public static boolean hasFlags(final Sprite2 p)
	{
		return p.flags != 0;
	}
	
	public static void setFlagsOne(final Sprite2 s)
	{
		s.flags = 1;
	}
	
	public static void setShortAt(final int index, final short value, final Sprite2 p)
	{
		((short[])p.slots[9])[index] = value;
	}
	
	public static boolean isActiveKind(final Sprite2 p)
	{
		final int kind = fetchMetric(p);
		return kind == 22 || kind == 6 || kind == 7 || kind == 8;
	}
	
	public static void setIntFieldAt(final int index, final int value, final Sprite2 p)
	{
		((int[])p.slots[1])[index] = value;
	}
	
	public static boolean containsNode(Sprite2 p, final Sprite2 target)
	{
		while (p != null)
		{
			if (p == target)
			{
				return true;
			}
			p = getNextNode(p);
		}
		return false;
	}
	
	public static void setShortField2At(final int index, final short value, final Sprite2 p)
	{
		((short[])p.slots[2])[index] = value;
	}
	
	public static int getIntField1(final int index, final Sprite2 p)
	{
		return ((int[])p.slots[1])[index];
	}
	
	public static int getIntField0(final int index, final Sprite2 p)
	{
		return ((int[])p.slots[0])[index];
	}
	
	public static short getShortField2(final int index, final Sprite2 p)
	{
		return ((short[])p.slots[2])[index];
	}

    // Sets up each screen according to its state

    /**
     * Selects the setup branch from u.state. Every branch returns, so no state falls through into
     * another, and any state not listed uses the default branch.
     */
    public static void dispatchState(Sprite2 u) {
        switch (u.state) {
            case 3:
                Board.beginUpdate(u);
                if (getIntField0(4, u) != 0) {
                    refreshScroller((Sprite2) u.slots[7]);
                }
                Board.resetView(u);
                if (fetchMetric(u) == 2) {
                    Board.setBounds((short) 0, (short) 0, (short) 240, (short) 320, (Sprite2) Board.elementAt(3, (Sprite2) u.slots[4]));
                }
                // The title screen (5) starts the menu music it loaded.
                if (fetchMetric(u) == 5) {
                    playMusic(1, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                }
                // Every entry shown here starts from records.slots[8]. A value above -1 means it
                // is available, so -1 or lower keeps the entry hidden.
                return;
            case 11:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            case 16:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Sprite2 progress = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10];
                    Sprite2 records = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9];
                    if ((Sprite2) u.slots[11] != null) {
                        Sprite2 results = (Sprite2) u.slots[11];
                        Sprite2 unlocks = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10];
                        int rows = getCount(0, results);
                        for (int row = 0; row < rows; row++) {
                            int cols = getSubCount(0, row, results);
                            for (int col = 0; col < cols; col++) {
                                int id = Board.getCellId(0, row, col, results);
                                int value = Board.getCellValue(0, row, col, results);
                                // Only a value higher than the stored best replaces it. Each cell
                                // it reaches also unlocks its id. The id is used as an index
                                // without a range check.
                                if (value > ((int[]) records.slots[8])[id]) {
                                    ((int[]) records.slots[8])[id] = value;
                                }
                                Board.setUnlocked(id, true, unlocks);
                            }
                        }
                        // The records are flagged dirty only when results were merged into them.
                        records.x = 1;
                    }
                    for (int i = 0; i < 14; i++) {
                        boolean available;
                        if (((int[]) records.slots[8])[i] > -1) {
                            available = true;
                        } else {
                            available = false;
                        }
                        boolean enabled = available;
                        Sprite2 entry = itemAt(i, (Sprite2) u.slots[10]);
                        if (available) {
                            Sprite2 icon = nthChild(1, entry);
                            entry.slots[5] = icon;
                            int selected;
                            if (Board.isCompleted(i, progress)) {
                                selected = 1;
                            } else {
                                selected = 0;
                            }
                            Board.select(icon, selected, true, true);
                            // When param 4 is -1, nothing is selected yet, and each available
                            // entry overwrites it. So after the loop the highest available index
                            // ends up selected.
                            if (getIntField0(4, u) == -1) {
                                Board.setInt(4, i, u);
                            }
                        }
                        setPaused(enabled, entry);
                        Board.setVisible(enabled, entry);
                    }
                    // Laid out after the loop, so that the selection set just above is in place.
                    layoutRow((Sprite2) u.slots[10], 0, getIntField0(4, u), false);
                    Sprite2 header = (Sprite2) u.slots[6];
                    Board.setActive(Board.isActive(progress), header);
                    return;
                }
            // In mode 1 the item with id 12 is removed before the row is laid out again.
            case 25:
                if (Board.getMode((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]) == 1) {
                    int index = Board.findItem((Sprite2) u.slots[3], 12);
                    removeItem((Sprite2) u.slots[3], index);
                }
                layoutRow((Sprite2) u.slots[3], 0, 0, false);
                return;
            case 32:
            case 108:
                Board.beginUpdate(u);
                Board.resetView(u);
                Board.clearItems((Sprite2) u.slots[10]);
                return;
            case 33:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Sprite2 panel = (Sprite2) Board.elementAt(11, (Sprite2) u.slots[4]);
                    // Builds a grid of 14 cells. Each cell i takes its text from element 19 + i,
                    // and its label sits at child index i * 3 + 1. For example, cell 2 uses
                    // element 21 and child 7.
                    initLayout((Sprite2) Board.elementAt(10, (Sprite2) u.slots[4]), (short) 14, (byte) 1, (byte) 0, (byte) 1, panel, (Sprite2) u.slots[11]);
                    for (int i = 0; i < 14; i++) {
                        Board.mapIndex(i, i, (Sprite2) u.slots[11]);
                        Sprite2 grid = (Sprite2) u.slots[11];
                        bindItem((Attributes) Board.elementAt(19 + i, (Sprite2) grid.slots[3]), ((Sprite2[]) grid.slots[4])[i * 3 + 1]);
                        Sprite2 gridItems = (Sprite2) u.slots[11];
                        // The item flag of each cell mirrors entry i of the shared boolean table
                        // under root slot 12, child 9.
                        Board.setItemFlag(i, ((boolean[]) ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9]).slots[2])[i], gridItems);
                    }
                    showPanel(panel);
                    refreshPanel(panel);
                    return;
                }
            case 47:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Sprite2 headers = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[16];
                    Board.bindCarousel(fetchMetric(u), (Sprite2) u.slots[8], (Sprite2) u.slots[10], headers);
                    Board.select((Sprite2) u.slots[10], getIntField0(4, u), false, false);
                    return;
                }
            case 49:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Board.clearItems((Sprite2) u.slots[10]);
                    Sprite2 texts = (Sprite2) u.slots[4];
                    Attributes body = (Attributes) Board.elementAt(getIntField0(6, u), texts);
                    bindItemLayout((Sprite2) u.slots[10], body);
                    bindItem((Attributes) Board.elementAt(getIntField0(8, u), texts), (Sprite2) u.slots[6]);
                    Sprite2 leftButton = (Sprite2) u.slots[6];
                    setCommand(getIntField0(7, u), leftButton);
                    bindItem((Attributes) Board.elementAt(getIntField0(5, u), texts), (Sprite2) u.slots[5]);
                    Sprite2 rightButton = (Sprite2) u.slots[5];
                    setCommand(getIntField0(4, u), rightButton);
                    // Non-zero flags make the shared state under root slot 12, child 15, reset
                    // once. The flags are then cleared so a later setup does not repeat the reset.
                    if (u.flags != 0) {
                        resetState((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                        u.flags = 0;
                    }
                    return;
                }
            case 57:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            // Creates this screen's child nodes. slots[9] and slots[10] must exist before slots[7]
            // is built from them, and slots[17] and slots[18] must exist before they are linked
            // into the header.
            case 75:
                {
                    Sprite2 slot14 = new Sprite2(85);
                    u.slots[14] = slot14;
                    Sprite2 slot15 = new Sprite2(62);
                    u.slots[15] = slot15;
                    Sprite2 slot19 = new Sprite2(143);
                    u.slots[19] = slot19;
                    Sprite2 slot8 = new Sprite2(149);
                    u.slots[8] = slot8;
                    Sprite2 slot11 = new Sprite2(156);
                    u.slots[11] = slot11;
                    Sprite2 slot5 = new Sprite2(37);
                    u.slots[5] = slot5;
                    Sprite2 slot2 = new Sprite2(165);
                    u.slots[2] = slot2;
                    Sprite2 slot9 = new Sprite2(109);
                    u.slots[9] = slot9;
                    Sprite2 slot10 = new Sprite2(87);
                    u.slots[10] = slot10;
                    Sprite2 slot7 = new Sprite2((Sprite2) u.slots[10], (Sprite2) u.slots[9], 41);
                    u.slots[7] = slot7;
                    Sprite2 slot12 = new Sprite2(76);
                    u.slots[12] = slot12;
                    Sprite2 slot21 = new Sprite2(98);
                    u.slots[21] = slot21;
                    Sprite2 slot20 = new Sprite2(86);
                    u.slots[20] = slot20;
                    Sprite2 slot18 = new Sprite2(18);
                    u.slots[18] = slot18;
                    Sprite2 slot17 = new Sprite2(72);
                    u.slots[17] = slot17;
                    Sprite2 slot1 = new Sprite2(73);
                    u.slots[1] = slot1;
                    // Builds one text block: the text at element 5, a blank line, the text at
                    // element 6, a blank line, the version line, a blank line, the text at element
                    // 7, a blank line, and the text at element 8.
                    Sprite2 slot6 = new Sprite2(150);
                    u.slots[6] = slot6;
                    Sprite2 slot0 = new Sprite2(0);
                    // Sets up a screen that lists up to 8 groups of up to 4 entries each, with
                    // group 7 limited to a single entry. Entries are filled from the last item
                    // index backwards.
                    u.slots[0] = slot0;
                    Sprite2 slot16 = new Sprite2(166);
                    u.slots[16] = slot16;
                    Sprite2 header = (Sprite2) u.slots[6];
                    Sprite2 headerParent = (Sprite2) u.slots[17];
                    header.slots[1] = u.slots[18];
                    header.slots[0] = headerParent;
                    // An 18-entry table of layouts. Each table is stored at the index given by its
                    // own fetchMetric value, so that value must stay within 0..17.
                    u.slots[4] = new Sprite2[18];
                    Sprite2 slot3 = new Sprite2(139);
                    u.slots[3] = slot3;
                    // Column widths for layout 0. The count passed to initLayout must match the
                    // array length (4 here, 5 for layout 14, 6 for layout 15).
                    int[] columns0 = new int[4];
                    columns0[0] = 15;
                    columns0[1] = 14;
                    columns0[2] = 15;
                    columns0[3] = 16;
                    Sprite2 table0 = new Sprite2(154);
                    Board.initLayout(0, columns0, 4, 2, table0);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table0)] = table0;
                    int[] columns7 = new int[4];
                    columns7[0] = 15;
                    columns7[1] = 14;
                    columns7[2] = 16;
                    columns7[3] = 7;
                    Sprite2 table7 = new Sprite2(93);
                    Board.initLayout(7, columns7, 4, 3, table7);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table7)] = table7;
                    int[] columns6 = new int[4];
                    columns6[0] = 15;
                    columns6[1] = 14;
                    columns6[2] = 16;
                    columns6[3] = 8;
                    Sprite2 table6 = new Sprite2(104);
                    Board.initLayout(6, columns6, 4, 0, table6);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table6)] = table6;
                    int[] columns8 = new int[4];
                    columns8[0] = 15;
                    columns8[1] = 14;
                    columns8[2] = 16;
                    columns8[3] = 16;
                    Sprite2 table8 = new Sprite2(64);
                    Board.initLayout(8, columns8, 4, 0, table8);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table8)] = table8;
                    int[] columns14 = new int[5];
                    columns14[0] = 12;
                    columns14[1] = 10;
                    columns14[2] = 15;
                    columns14[3] = 10;
                    columns14[4] = 12;
                    Sprite2 table14 = new Sprite2(111);
                    Board.initLayout(14, columns14, 5, 0, table14);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table14)] = table14;
                    int[] columns15 = new int[6];
                    columns15[0] = 16;
                    columns15[1] = 13;
                    columns15[2] = 14;
                    columns15[3] = 12;
                    columns15[4] = 10;
                    columns15[5] = 14;
                    Sprite2 table15 = new Sprite2(111);
                    Board.initLayout(15, columns15, 6, 0, table15);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table15)] = table15;
                    int[] columns16 = new int[4];
                    columns16[0] = 10;
                    columns16[1] = 10;
                    columns16[2] = 9;
                    columns16[3] = 15;
                    Sprite2 table16 = new Sprite2(111);
                    Board.initLayout(16, columns16, 4, 0, table16);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table16)] = table16;
                    int[] columns17 = new int[4];
                    columns17[0] = 15;
                    columns17[1] = 11;
                    columns17[2] = 14;
                    columns17[3] = 14;
                    Sprite2 table17 = new Sprite2(111);
                    Board.initLayout(17, columns17, 4, 0, table17);
                    ((Sprite2[]) u.slots[4])[fetchMetric(table17)] = table17;
                    Sprite2 slot13 = new Sprite2(144);
                    u.slots[13] = slot13;
                    return;
                }
            case 77:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            case 79:
                Board.beginUpdate(u);
                Board.resetView(u);
                Board.setInt(4, Board.indexOf(Board.getCurrentId(), u), u);
                layoutRow((Sprite2) u.slots[10], 0, getIntField0(4, u), false);
                // Screen 18 gets selection -54 and appends nodes for both buttons to list 27. All
                // other screens only get selection -53.
                if (fetchMetric(u) == 18) {
                    setCommand(-54, (Sprite2) u.slots[5]);
                    Sprite2 list = (Sprite2) Board.elementAt(27, (Sprite2) u.slots[4]);
                    // The nodes are the labels of the left and right soft button; slots 12 and 13
                    // keep them for release to give back.
                    u.slots[12] = nthChild(0, (Sprite2) ((Sprite2) u.slots[6]).slots[0]);
                    u.slots[13] = nthChild(0, (Sprite2) ((Sprite2) u.slots[5]).slots[0]);
                    appendChild(list, nthChild(0, (Sprite2) ((Sprite2) u.slots[6]).slots[0]));
                    appendChild(list, nthChild(0, (Sprite2) ((Sprite2) u.slots[5]).slots[0]));
                    return;
                }
                setCommand(-53, (Sprite2) u.slots[5]);
                return;
            case 122:
            case 171:
                Board.beginUpdate(u);
                Board.resetView(u);
                return;
            case 125:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            case 129:
                Board.beginUpdate(u);
                return;
            case 134:
                Board.beginUpdate(u);
                Board.resetView(u);
                Board.clearItems((Sprite2) u.slots[10]);
                refreshScroller((Sprite2) u.slots[7]);
                return;
            case 140:
                Board.beginUpdate(u);
                Board.resetView(u);
                Board.setInt(5, -1, u);
                Board.select((Sprite2) u.slots[10], getIntField0(4, u), false, true);
                return;
            // Param 2 is drawn from randomBetween before the shared rng is reseeded from the
            // clock, so it does not come from the new seed.
            case 144:
                Board.setInt(0, 0, u);
                Board.setInt(2, randomInRange((short) 0, (short) 100), u);
                Board.setInt(0, (int) System.currentTimeMillis(), Board.root);
                // Fills all 128 entries of row 0 with values picked from the first 6 entries of
                // slots[2]. A result of 1..6 minus 1 gives index 0..5.
                for (int i = 0; i < 128; i++) {
                    int value = ((int[]) u.slots[2])[randomInRange((short) 1, (short) 6) - 1];
                    ((int[][]) u.slots[3])[0][i] = value;
                }
                return;
            case 161:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Sprite2 screen = (Sprite2) u.slots[1];
                    // When slots[1] is null, the check is skipped, and the -39 item is kept.
                    if (screen != null && fetchMetric(screen) == 35) {
                        removeItem((Sprite2) u.slots[10], Board.findItem((Sprite2) u.slots[10], -39));
                    }
                    Sprite2 firstOption = (Sprite2) Board.elementAt(4, (Sprite2) u.slots[4]);
                    int firstState;
                    if (Board.getOption()) {
                        firstState = 1;
                    } else {
                        firstState = 0;
                    }
                    Board.select(firstOption, firstState, true, true);
                    Sprite2 secondOption = (Sprite2) Board.elementAt(5, (Sprite2) u.slots[4]);
                    int secondState;
                    if (((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]).flags != 0) {
                        secondState = 1;
                    } else {
                        secondState = 0;
                    }
                    Board.select(secondOption, secondState, true, true);
                    Board.setActive(false, (Sprite2) u.slots[6]);
                    Sprite2 headers = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[16];
                    Board.bindCarousel(fetchMetric(u), (Sprite2) u.slots[8], (Sprite2) u.slots[10], headers);
                    // A param of -1 means nothing is selected yet. The last item is selected by
                    // default.
                    if (getIntField0(4, u) == -1) {
                        Board.setInt(4, Board.getInt(1, (Sprite2) u.slots[10]) - 1, u);
                    }
                    Board.select((Sprite2) u.slots[10], getIntField0(4, u), false, false);
                    return;
                }
            case 162:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Attributes label = (Attributes) Board.elementAt(5, (Sprite2) u.slots[4]);
                    bindItemLayout((Sprite2) Board.elementAt(4, (Sprite2) u.slots[4]), label);
                    // The stored width is narrowed to a byte before it becomes the selected index.
                    Board.setInt(4, (byte) ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]).width, u);
                    Board.select((Sprite2) u.slots[10], getIntField0(4, u), true, true);
                    return;
                }
            case 163:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            case 164:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    // The game screen starts the game music it loaded.
                    playMusic(0, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                    int newMode;
                    // Toggles between 0 and 1. An index of 0 gives mode 1, and any other index
                    // gives mode 0.
                    if (u.y == 0) {
                        newMode = 1;
                    } else {
                        newMode = 0;
                    }
                    u.x = (short) newMode;
                    updateToggle(u);
                    return;
                }
            case 167:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[10]);
                return;
            case 172:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Board.clearItems((Sprite2) u.slots[10]);
                    Attributes text = new Attributes();
                    Board.append(((Attributes) Board.elementAt(5, (Sprite2) u.slots[4])).data, text);
                    Board.append(Board.toText("\n\n").data, text);
                    Board.append(((Attributes) Board.elementAt(6, (Sprite2) u.slots[4])).data, text);
                    Attributes formatted = new Attributes();
                    // The version text is assembled as ".", 0, ".", 99, ".", 75, with a fresh
                    // Attributes wrapping each number.
                    Attributes dot = new Attributes(Board.toText("."));
                    Attributes version = new Attributes((byte) 0);
                    Board.append(dot.data, version);
                    Board.append(new Attributes((byte) 99).data, version);
                    Board.append(dot.data, version);
                    Board.append(new Attributes((short) 75).data, version);
                    Attributes versionText = new Attributes(version);
                    Attributes checkedVersion;
                    // The version is compared against the MIDlet-Version application property. On
                    // a mismatch "-Error" is appended, and the marked text is still shown.
                    if (Board.textEquals(versionText, new Attributes(readAppProperty(Board.toText("MIDlet-Version"))))) {
                        checkedVersion = versionText;
                    } else {
                        Board.append(Board.toText("-Error").data, versionText);
                        checkedVersion = versionText;
                    }
                    Board.append(checkedVersion.data, formatted);
                    int strLen = Board.textLength(formatted.data);
                    // upper-case the ASCII letters
                    for (int ch = 0; ch < strLen; ch++) {
                        byte letter = formatted.data[ch];
                        // Only bytes in 97..122 (ASCII 'a'..'z') are shifted by -32 to 'A'..'Z'.
                        // For example, "-error" becomes "-ERROR". Digits and dots are left as they
                        // are.
                        if (letter >= 97 && letter <= 122) {
                            formatted.data[ch] = (byte) (letter - 32);
                        }
                    }
                    Board.append(formatted.data, text);
                    Board.append(Board.toText("\n\n").data, text);
                    Board.append(((Attributes) Board.elementAt(7, (Sprite2) u.slots[4])).data, text);
                    Board.append(Board.toText("\n\n").data, text);
                    Board.append(((Attributes) Board.elementAt(8, (Sprite2) u.slots[4])).data, text);
                    bindItemLayout((Sprite2) u.slots[10], text);
                    return;
                }
            case 175:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Sprite2 leftCell = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9];
                    Sprite2 bottomInfo = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10];
                    Sprite2 lrS = (Sprite2) u.slots[17];
                    // A width of 0 means the totals in leftCell have not been computed yet.
                    // Setting width to 1 first makes this block run only once, while stat 5 keeps
                    // adding up.
                    if (leftCell.width == 0) {
                        leftCell.width = 1;
                        for (int i7 = 0; i7 < 8; i7++) {
                            ((int[]) leftCell.slots[9])[i7] = getCount((byte) i7, lrS);
                            // Group 7 adds its sub count. Every other group adds its count times
                            // 3. For example, counts of 2 add 6 to stat 5.
                            if ((byte) i7 == 7) {
                                setIntFieldAt(5, getIntField1(5, leftCell) + getSubCount((byte) i7, 0, lrS), leftCell);
                            } else {
                                setIntFieldAt(5, getIntField1(5, leftCell) + ((int[]) leftCell.slots[9])[i7] * 3, leftCell);
                            }
                        }
                    }
                    Board.setInt(6, (byte) Board.readValue(6, leftCell), u);
                    Board.setInt(7, Board.getInt(1, (Sprite2) u.slots[10]), u);
                    // The walk starts at the last item (count - 1) and goes down by one per entry.
                    // The 8 groups × 4 entries, less 3 for group 7, come to 29 steps, and these
                    // must fit within the item count.
                    int numInitViews = getIntField0(7, u) - 1;
                    for (int i8 = 0; i8 < 8; i8++) {
                        int nt3;
                        if (i8 < 8) {
                            nt3 = getCount(i8, (Sprite2) u.slots[17]);
                        } else {
                            nt3 = 0;
                        }
                        for (int j7 = 0; j7 < 4 && (i8 != 7 || j7 < 1); j7++) {
                            boolean enabled;
                            if (j7 < nt3) {
                                enabled = true;
                            } else {
                                enabled = false;
                            }
                            setPaused(enabled, itemAt(numInitViews, (Sprite2) u.slots[10]));
                            int style = -96;
                            // Only the first entry of group 0 gets style 17. Every other entry
                            // gets -96.
                            if (j7 == 0 && i8 == 0) {
                                style = 17;
                            }
                            setCommand((short) style, itemAt(numInitViews, (Sprite2) u.slots[10]));
                            numInitViews--;
                        }
                    }
                    Sprite2 topCf = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[16];
                    Board.bindCarousel(fetchMetric(u), (Sprite2) u.slots[8], (Sprite2) u.slots[10], topCf);
                    byte row2 = getLevelIndex(bottomInfo);
                    byte stage = (byte) bottomInfo.y;
                    byte col2 = stage;
                    // When readValue(0) is non-zero, the cursor moves one past the current stage.
                    // At the end of a group's entries it wraps to column 0 of the next row, but
                    // only while that row is below param 6. Otherwise it stays on the last stage.
                    if (Board.readValue(0, leftCell) != 0) {
                        if (stage >= getCount(row2, (Sprite2) u.slots[17]) - 1) {
                            if ((byte) (row2 + 1) < getIntField0(6, u)) {
                                row2++;
                                col2 = 0;
                            }
                        } else {
                            col2 = (byte) (stage + 1);
                        }
                    }
                    setParent((Sprite2) u.slots[19], (Sprite2) u.slots[13]);
                    setPosition((short) 109, (short) 94, (Sprite2) u.slots[13]);
                    // The selection index mirrors (row, col), because entries were laid out
                    // backwards. For example, with 29 items, row 1 and col 2 give 29 - 6 - 1 = 22.
                    Board.setInt(4, getIntField0(7, u) - (4 * row2 + col2) - 1, u);
                    Board.setNodeVisible(false, (Node) u.slots[15]);
                    Board.setNodeVisible(false, (Node) u.slots[16]);
                    Board.setNodeVisible(false, (Node) u.slots[14]);
                    Board.select((Sprite2) u.slots[10], getIntField0(4, u), false, false);
                    return;
                }
            case 178:
                loadScreen(u);
                return;
            case 179:
                loadScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[10]);
                Board.select((Sprite2) u.slots[9], 0, true, true);
                return;
            default:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Sprite2 texts = (Sprite2) u.slots[4];
                    Sprite2 leftLabel = (Sprite2) Board.elementAt(6, texts);
                    Sprite2 rightLabel = (Sprite2) Board.elementAt(7, texts);
                    // The params are narrowed to a byte and then widened to a short, so values
                    // outside -128..127 wrap around.
                    setCommand((short) (byte) getIntField0(7, u), leftLabel);
                    setCommand((short) (byte) getIntField0(5, u), rightLabel);
                    Board.select((Sprite2) u.slots[10], getIntField0(4, u), true, true);
                    Board.elementAt(5, texts);
                    Board.elementAt(4, texts);
                    Attributes body = (Attributes) Board.elementAt(getIntField0(6, u), texts);
                    bindItemLayout((Sprite2) Board.elementAt(4, texts), body);
                    return;
                }
        }
    }

    /* Node state executor. */
    public static void setupGame(Sprite2 node) {
        switch (node.state) {
            case 1:
                Board.dealFirstPiece(node);
                spawnItems(getIntField1(30, node), getIntField1(24, node), getIntField1(28, node), (byte) 11, node);
                // Steps are computed over slot 27 minus one in 3 parts, while case 52 uses the
                // full count in 5 parts.
                computeSteps(getIntField1(27, node) - 1, 3, node);
                node.slots[31] = new Node[getIntField1(28, node)];
                node.slots[32] = new Node[getIntField1(28, node)];
                return;

            case 9:
                Board.dealFirstPiece(node);
                spawnItems(getIntField1(26, node), getIntField1(24, node), getIntField1(27, node), (byte) 9, node);
                Board.setShort(5, randomInRange((short) 0, (short) 9), node);
                return;

            case 26:
                Board.dealFirstPiece(node);
                spawnItems(getIntField1(30, node), getIntField1(24, node), getIntField1(31, node), (byte) 10, node);
                setIntFieldAt(27, 0, node);
                computeSteps(getIntField1(29, node) - 1, 3, node);
                // Slot 26 must be set before slot 31 is allocated from it. With slot 31 = 4 and
                // slot 29 = 2, it holds 4 * 3 = 12 entries.
                setIntFieldAt(26, getIntField1(31, node) * (getIntField1(29, node) + 1), node);
                // The arrays are sized from the slot values read just above, so they must be
                // allocated after those slot values are set.
                node.slots[31] = new Node[getIntField1(26, node)];
                node.slots[32] = new Node[getIntField1(31, node)];
                return;

            case 52:
                Board.dealFirstPiece(node);
                computeSteps(getIntField1(27, node), 5, node);
                // one fifth of the total in 16.16 fixed point; each step is rounded and kept to 16 bits
                int step = (int) (((long) getIntField1(29, node) << 16) / 5);
                for (int i = 0; i < 4; i++)
                    ((int[]) node.slots[31])[i] = (step * (i + 1) + 32768 >> 16) << 16 >> 16;
                ((int[]) node.slots[31])[4] = getIntField1(29, node);
                return;

            case 69:
                Board.dealFirstPiece(node);

                // Short values 7 and 8 always receive opposite halves of the pair {6, 1}. The
                // inner case 69 reads value 7 to choose its clips.
                if (randomInRange((short) 0, (short) 1) == 0) {
                    Board.setShort(7, (short) 6, node);
                    Board.setShort(8, (short) 1, node);
                } else {
                    Board.setShort(7, (short) 1, node);
                    Board.setShort(8, (short) 6, node);
                }
                return;

            case 71:
                Board.dealFirstPiece(node);
                Sprite2 listNode = (Sprite2) node.slots[31];
                Board.selectEntry(getIntField1(24, node), listNode);
                return;

            case 96:
                Board.dealFirstPiece(node);
                setIntFieldAt(10, getIntField1(26, node), node);
                return;

            case 118:
                Board.dealFirstPiece(node);
                setSlotPair(19, 19, node);
                setIntFieldAt(30, getIntField1(24, node), node);
                return;

            case 141:
                Board.dealFirstPiece(node);

                // Slots 25 and 28 each take an independent random value between slot 29 and slot
                // 24.
                setIntFieldAt(25, (int) randomInRange((short) getIntField1(29, node), (short) getIntField1(24, node)), node);
                setIntFieldAt(28, (int) randomInRange((short) getIntField1(29, node), (short) getIntField1(24, node)), node);

                // The index into the byte table is random between 0 and slot 26, so the table must
                // hold enough entries for that range.
                Board.setShort(5, ((byte[]) node.slots[31])[randomInRange((short) 0, (short) getIntField1(26, node))], node);
                return;

            case 153:
                Board.dealFirstPiece(node);
                Sprite2 pickNode = (Sprite2) node.slots[31];
                Board.selectEntry(getIntField1(24, node), pickNode);
                return;

            case 164:
                Sprite2 child = (Sprite2) node.slots[24];
                prepareLinks(child);
                Board.linkNodes(child, (Sprite2) node.slots[27]);
                Board.linkNodes(child, (Sprite2) node.slots[12]);
                resetTree(node);

                Sprite2 root = Board.getRoot();
                Board.refreshNode(root);

                // Only zero entries among the first 29 are overwritten with their own index, and
                // nonzero entries are kept. Entry 0 ends up 0 either way.
                for (short s = 0; s < 29; s++) {
                    if (((short[]) root.slots[10])[s] != 0) continue;
                    ((short[]) root.slots[10])[s] = s;
                }

                node.slots[14] = new Sprite2((Sprite2) child.slots[25], 180);
                Sprite2 slotGroup = (Sprite2) node.slots[14];
                Sprite2 resources = (Sprite2) node.slots[4];
                Board.configureRange(1, 47, resources);
                for (int i = 0; i < 9; i++)
                    ((Sprite2[]) slotGroup.slots[0])[i] = (Sprite2) Board.elementAt(-1, resources);

                node.slots[11] = new Sprite2(getTag(child), 81);
                Sprite2 panel = (Sprite2) node.slots[11];
                Sprite2 layerGroup = (Sprite2) node.slots[14];
                panel.slots[2] = node.slots[4];
                // The count is re-read on each pass, so panel slot 4 must hold at least that many
                // entries.
                for (int i = 0; i < readCount(0, panel); i++) {
                    ((Sprite2[]) panel.slots[4])[i] = (Sprite2) Board.elementAt(20 + i, (Sprite2) panel.slots[2]);
                    Board.addToLayer(((Sprite2[]) panel.slots[4])[i], (byte) 4, layerGroup);
                }
                for (int i = 0; i < 4; i++) {
                    ((Sprite2[]) panel.slots[5])[i] = (Sprite2) Board.elementAt(71 + i, (Sprite2) panel.slots[2]);
                    Board.addToLayer(((Sprite2[]) panel.slots[5])[i], (byte) 2, layerGroup);
                }
                Board.setEnabled(false, (Sprite2) node.slots[28]);

                Sprite2 baseNode = (Sprite2) Board.elementAt(0, (Sprite2) node.slots[4]);
                node.slots[30] = Board.elementAt(10, (Sprite2) node.slots[4]);
                // Slots 30 and 29 are attached under resource 0 of the same bundle.
                setParent(baseNode, (Sprite2) node.slots[30]);
                node.slots[29] = Board.elementAt(53, (Sprite2) node.slots[4]);
                setParent(baseNode, (Sprite2) node.slots[29]);
                // Slot 20 marks the board's layer (element 1) from the box of element 95, so that a
                // pause hides the board (propagateToChildren).
                node.slots[20] = new Sprite2((Sprite2) Board.elementAt(95, (Sprite2) node.slots[4]), (Cursor) Board.elementAt(63, (Sprite2) node.slots[4]));

                Sprite entry = (Sprite) ((Sprite2) node.slots[24]).slots[11];
                // The entry layer is added only when the child has a sprite entry in slot 11.
                if (entry != null)
                    Board.addEntryToLayer(entry, (byte) 6, (Sprite2) node.slots[14]);

                Board.bindNode(node, (Sprite2) node.slots[27]);
                // The second binding is added only when the child passes isNotSpecialOp.
                if (isNotSpecialOp(child))
                    Board.bindNode(node, (Sprite2) node.slots[12]);
                Sprite2 targetSlots = (Sprite2) node.slots[26];
                configureSlots(Board.resolveId(lookupIndex((Sprite2) node.slots[24]), -2138242988), targetSlots);


                // The flag is cleared before the child is dispatched, so a later pass over this
                // node with height still zero skips the child dispatch.
                if (node.height != 0) {
                    node.height = 0;
                    setupGame(child);
                }

                // The mode is read twice. The child type is checked only when the mode is neither
                // 9 nor 6, and mode 7 is then forced after children are told false.
                if ((byte) Board.getModeValue(0, node) != 9 && (byte) Board.getModeValue(0, node) != 6 &&
                        classifyType((Sprite2) ((Sprite2) node.slots[24]).slots[7]) == 1) {
                    propagateToChildren(false, node);
                    Board.setMode((byte) 7, node);
                }

                Board.finishSetup(node);
                Board.refreshLayout(node);


                // Every branch of this inner switch, including default, returns. So case 164 never
                // falls through into case 168 below.
                switch (child.state) {
                    case 1:
                        linkParent(node, child);
                        Sprite2 loaded = newChildNode(-2142830552);
                        Sprite2 loadedRoot = (Sprite2) loaded.slots[1];
                        Sprite2 spriteRoot = (Sprite2) ((Sprite2) child.slots[12]).slots[1];

                        addSlot((byte) 7, 650, getIntField1(28, child), (Sprite2) child.slots[4]);
                        addSlot((byte) 11, 650, getIntField1(28, child), (Sprite2) child.slots[4]);
                        addSlot((byte) 10, 500, getIntField1(28, child), (Sprite2) child.slots[4]);

                        Cursor lowerImage = (Cursor) Board.elementAt(41, spriteRoot);
                        child.slots[34] = Board.elementAt(40, spriteRoot);
                        Cursor upperImage = (Cursor) Board.elementAt(2, loadedRoot);
                        child.slots[33] = Board.elementAt(0, loadedRoot);

                        // Both sprite arrays were allocated with slot 28 entries by the outer case
                        // 1, so this loop fills every element.
                        for (int i = 0; i < getIntField1(28, child); i++) {
                            ((Node[]) child.slots[31])[i] = new Node(0);
                            ((Node[]) child.slots[31])[i].setImage(upperImage);
                            ((Node[]) child.slots[32])[i] = new Node(0);
                            ((Node[]) child.slots[32])[i].setImage(lowerImage);
                        }

                        int index = 0;
                        // Index walks both sprite arrays alongside the entry list. The list must
                        // hold no more entries than slot 28, which sized the arrays in the outer
                        // case 1.
                        for (Sprite current = getFirstSprite((Sprite2) ((Sprite2) ((Sprite2) child.slots[25]).slots[3]).slots[0]); current != null; index++, current = current.next) {
                            Node cellClip = Board.firstCell(current.cells).clip;
                            Board.addToLayer(((Node[]) child.slots[31])[index], (byte) 8, (Sprite2) child.slots[8]);
                            // The upper sprite is drawn 4 units up and left of the cell, at 50 + x
                            // - 4 and 22 + y - 4.
                            setPosition((short) (50 + Board.getX(cellClip) - 4), (short) (22 + readShort(cellClip) - 4), ((Node[]) child.slots[31])[index]);
                            Board.addToLayer(((Node[]) child.slots[32])[index], (byte) 8, (Sprite2) child.slots[8]);
                            // The lower sprite sits 13 units below the upper row's base, at y +
                            // 35.
                            setPosition((short) (50 + Board.getX(cellClip)), (short) (35 + readShort(cellClip)), ((Node[]) child.slots[32])[index]);
                        }

                        // The loaded bundle is released only after its images and table have been
                        // taken into the child's slots.
                        Board.free(loaded);
                        return;

                    case 9:
                        linkParent(node, child);

                        // The column sits at 56 plus 13 per unit of short value 5. That value is
                        // set by the outer case 9 through randomIndex(0, 9), so a value of 3 gives
                        // 95.
                        int size = 56 + Board.getShort(5, child) * 13;
                        Sprite2 firstMarker = (Sprite2) child.slots[31];
                        setPosition((short) size, readShort((Sprite2) child.slots[31]), firstMarker);


                        Sprite2 secondMarker = (Sprite2) child.slots[32];
                        // The second marker is placed one unit left of the first.
                        setPosition((short) (size - 1), readShort((Sprite2) child.slots[32]), secondMarker);

                        // Slot 32 is added to the layer before slot 31, with both at the same
                        // level 8.
                        Board.addToLayer((Sprite2) child.slots[32], (byte) 8, (Sprite2) child.slots[8]);
                        Board.addToLayer((Sprite2) child.slots[31], (byte) 8, (Sprite2) child.slots[8]);
                        return;

                    case 26:
                        linkParent(node, child);
                        addSlot((byte) 6, 200, getIntField1(26, child), (Sprite2) child.slots[4]);
                        addSlot((byte) 7, 350, getIntField1(31, child), (Sprite2) child.slots[4]);
                        Sprite2 countBundle = newChildNode(-2142994393);
                        Sprite2 countRoot = (Sprite2) countBundle.slots[1];
                        Sprite2 imageBundle = newChildNode(-2142830552);
                        Sprite2 imageRoot = (Sprite2) imageBundle.slots[1];

                        child.slots[33] = Board.elementAt(1, countRoot);
                        child.slots[34] = Board.elementAt(0, imageRoot);

                        Cursor rowImage = (Cursor) Board.elementAt(1, imageRoot);
                        // Slot 32 was sized by slot 31 and slot 31 by slot 26 in the outer case
                        // 26, so these loop bounds match those arrays.
                        for (int i = 0; i < getIntField1(31, child); i++) {
                            ((Node[]) child.slots[32])[i] = new Node(0);
                            ((Node[]) child.slots[32])[i].setImage(rowImage);
                        }

                        Cursor tileImage = loadSprite((byte) 34);
                        for (int i = 0; i < getIntField1(26, child); i++) {
                            ((Node[]) child.slots[31])[i] = new Node(1);
                            Board.applyImage((byte) 34, tileImage, ((Node[]) child.slots[31])[i]);
                        }
                        // Both bundles are released only after their tables and images have been
                        // copied into slots.
                        Board.free(countBundle);
                        Board.free(imageBundle);
                        return;


                    case 52:
                        linkParent(node, child);
                        Sprite firstChild = Board.getChildAt(0, (Sprite2) child.slots[23]);
                        initSlots(firstChild, getIntField1(27, child), child);
                        // Both buffers get the same setup: element 4 set to 1 and element 5
                        // cleared.
                        child.slots[32] = Board.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                        ((short[]) child.slots[32])[5] = 0;
                        ((short[]) child.slots[32])[4] = 1;
                        child.slots[33] = Board.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                        ((short[]) child.slots[33])[5] = 0;
                        ((short[]) child.slots[33])[4] = 1;
                        return;

                    case 69:
                        linkParent(node, child);
                        Sprite2 clipRoot = (Sprite2) ((Sprite2) child.slots[12]).slots[1];
                        child.slots[31] = Board.elementAt(30, clipRoot);
                        child.slots[32] = Board.elementAt(31, clipRoot);
                        Clip firstClip;
                        Clip secondClip;
                        // A value of 6 in short value 7 selects clips 35 and 36, and any other
                        // value selects 34 and 37.
                        if ((byte) Board.getShort(7, child) == 6) {
                            firstClip = (Clip) Board.elementAt(35, clipRoot);
                            secondClip = (Clip) Board.elementAt(36, clipRoot);
                        } else {
                            firstClip = (Clip) Board.elementAt(34, clipRoot);
                            secondClip = (Clip) Board.elementAt(37, clipRoot);
                        }
                        Cursor firstImage = (Cursor) Board.elementAt(32, clipRoot);
                        Cursor secondImage = (Cursor) Board.elementAt(33, clipRoot);
                        firstImage.clip = firstClip;
                        secondImage.clip = secondClip;

                        Board.addToLayer((Sprite2) child.slots[31], (byte) 8, (Sprite2) child.slots[8]);
                        Board.addToLayer((Sprite2) child.slots[32], (byte) 8, (Sprite2) child.slots[8]);
                        return;

                    case 71:
                        linkParent(node, child);
                        Sprite2 layer = (Sprite2) child.slots[8];
                        Board.addToLayer(getNextNode((Sprite2) child.slots[31]), (byte) 0, layer);
                        addSlot((byte) 5, 200, 200, (Sprite2) child.slots[4]);
                        Board.addToLayer((Sprite2) child.slots[32], (byte) 8, (Sprite2) child.slots[8]);
                        setIntFieldAt(25, 0, child);
                        Board.finalizeNode(child);
                        return;

                    case 96:
                        linkParent(node, child);
                        addSlot((byte) 5, 200, 10, (Sprite2) child.slots[4]);
                        return;

                    case 102:
                        linkParent(node, child);

                        Sprite2 pairRoot = (Sprite2) ((Sprite2) child.slots[12]).slots[1];
                        child.slots[32] = Board.elementAt(25, pairRoot);
                        Board.addToLayer((Sprite2) child.slots[32], (byte) 7, (Sprite2) child.slots[8]);

                        child.slots[31] = Board.elementAt(26, pairRoot);
                        Board.addToLayer((Sprite2) child.slots[31], (byte) 8, (Sprite2) child.slots[8]);
                        return;

                    case 118:
                        linkParent(node, child);

                        addSlot((byte) 7, 350, 10, (Sprite2) child.slots[4]);

                        Sprite2 slotBundle = newChildNode(-2142830552);
                        Sprite2 slotRoot = (Sprite2) slotBundle.slots[1];

                        Cursor slotImage = (Cursor) Board.elementAt(3, slotRoot);
                        child.slots[32] = Board.elementAt(0, slotRoot);

                        // These arrays are fixed at 10 entries to match the addSlot count of 10
                        // above.
                        child.slots[31] = new Node[10];
                        child.slots[33] = new short[10][];
                        child.slots[34] = new short[10][];

                        for (int i = 0; i < 10; i++) {
                            ((Node[]) child.slots[31])[i] = new Node(0);
                            ((Node[]) child.slots[31])[i].setImage(slotImage);

                            ((short[][]) child.slots[33])[i] = Board.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                            ((short[][]) child.slots[33])[i][5] = 0;
                            ((short[][]) child.slots[33])[i][4] = 1;
                            ((short[][]) child.slots[34])[i] = Board.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                            ((short[][]) child.slots[34])[i][5] = 0;
                            ((short[][]) child.slots[34])[i][4] = 1;
                        }
                        // The bundle is released after all ten sprites have been given its image.
                        Board.free(slotBundle);
                        return;

                    case 141:
                        linkParent(node, child);
                        Sprite2 resourceRoot = (Sprite2) ((Sprite2) child.slots[12]).slots[1];
                        short[] vector = (short[]) Board.elementAt((byte) Board.getShort(5, child) + 50, resourceRoot);
                        child.slots[34] = new Sprite2(152);
                        syncShortTriple(vector, (Sprite2) child.slots[34]);
                        // The marker row is offset from value 20 in 13-unit cells. A slot 25 value
                        // of 30 gives 6 + 10*13 = 136.
                        Board.setBounds((short) 6, (short) (6 + (getIntField1(25, child) - 20) * 13), (short) 12, (short) 12, (Sprite2) child.slots[34]);
                        Board.addToLayer((Sprite2) child.slots[34], (byte) 1, (Sprite2) child.slots[8]);
                        child.slots[36] = new Sprite2(152);
                        syncShortTriple(vector, (Sprite2) child.slots[36]);
                        Board.setBounds((short) 123, (short) (6 + (getIntField1(28, child) - 20) * 13), (short) 12, (short) 12, (Sprite2) child.slots[36]);
                        Board.addToLayer((Sprite2) child.slots[36], (byte) 1, (Sprite2) child.slots[8]);

                        // The offsets run back from 288 in 13-unit cells. For a slot 25 value of
                        // 30: 288 - 10*13 - 1 = 157, and the marker is placed at 158.
                        int leftY = 288 - ((40 - getIntField1(25, child)) * 13) - 1;
                        int rightY = 288 - ((40 - getIntField1(28, child)) * 13) - 1;
                        Sprite2 markerRoot = (Sprite2) ((Sprite2) child.slots[12]).slots[1];
                        short[] vector1 = (short[]) Board.elementAt((byte) Board.getShort(5, child) + 43, markerRoot);
                        child.slots[33] = new Sprite2(152);
                        syncShortTriple(vector1, (Sprite2) child.slots[33]);
                        Board.setBounds((short) 53, (short) (1 + leftY), (short) 2, (short) 12, (Sprite2) child.slots[33]);
                        Board.addToLayer((Sprite2) child.slots[33], (byte) 8, (Sprite2) child.slots[8]);
                        child.slots[35] = new Sprite2(152);
                        syncShortTriple(vector1, (Sprite2) child.slots[35]);
                        Board.setBounds((short) 186, (short) (1 + rightY), (short) 2, (short) 12, (Sprite2) child.slots[35]);
                        Board.addToLayer((Sprite2) child.slots[35], (byte) 8, (Sprite2) child.slots[8]);
                        return;

                    case 153:
                        linkParent(node, child);
                        Sprite2 overlay = (Sprite2) child.slots[8];
                        Board.addToLayer(getNextNode((Sprite2) child.slots[31]), (byte) 0, overlay);
                        addSlot((byte) 5, 200, 10, (Sprite2) child.slots[4]);
                        return;

                    // Unlisted child states only sync the frame.
                    default:
                        linkParent(node, child);
                        return;

                    case 177:
                        linkParent(node, child);
                        Board.addToLayer((Sprite2) child.slots[31], (byte) 8, (Sprite2) child.slots[8]);
                        updateScore(child);
                        return;
                }

            case 168:
                Board.dealFirstPiece(node);
                spawnItems(getIntField1(27, node), getIntField1(24, node), getIntField1(26, node), (byte) 13, node);
                int candidate = getIntField1(24, node) + 3;
                // The value is clamped to at most 38. A slot 24 value of 36 gives 39, which is
                // stored as 38.
                setIntFieldAt(25, candidate >= 38 ? 38 : candidate, node);
                return;

            case 177:
                Board.dealFirstPiece(node);
                setIntFieldAt(26, getIntField1(27, node), node);
                return;
        }
        // States with no case above get only the base dispatch. Every listed case returns before
        // reaching this line.
        Board.dealFirstPiece(node);
    }


    /**
     * Returns whether the sprite could move by (dx, dy) in the given rotation without leaving the
     * board or overlapping a filled cell. Shape 0 always passes, shape 6 ignores rotation, and an
     * unknown rotation of any shape also passes.
     */
    public static boolean canStep(int dx, int dy, int rotation, Sprite sprite) {
        switch (sprite.kind) {
        case 0:
            return true;

        case 1: {
            Sprite2 grid = sprite.grid;
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            // The column margins differ per rotation because the pivot sits at a different place
            // in the piece; for example a +1 on the left bound means one cell of the piece lies
            // left of nx.
            switch (rotation) {
            case 0:
                // Each rotation checks the new pivot (nx, ny) against the column bounds from slot
                // 5 and the bottom row, then tests the cells the piece would cover; isSpanFilled
                // takes a bit mask (3 = two cells, 7 = three, 15 = four) starting at the given
                // column.
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5])
                        && !Board.isCellFilled(nx - 1, ny - 1, grid) && !Board.isSpanFilled(7, nx - 1, ny, grid);
            case 1:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(3, nx, ny - 1, grid) && !Board.isCellFilled(nx, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            case 2:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(7, nx - 1, ny, grid) && !Board.isCellFilled(nx + 1, ny + 1, grid);
            case 3:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx <= getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isCellFilled(nx, ny, grid) && !Board.isSpanFilled(3, nx - 1, ny + 1, grid);
            default:
                return true;
            }
        }

        case 2: {
            Sprite2 grid = sprite.grid;
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            switch (rotation) {
            case 0:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5])
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isSpanFilled(7, nx - 1, ny, grid);
            case 1:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isSpanFilled(3, nx, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            case 2:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(7, nx - 1, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            case 3:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isSpanFilled(3, nx - 1, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            default:
                return true;
            }
        }

        case 4: {
            Sprite2 grid = sprite.grid;
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            switch (rotation) {
            case 0:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx <= getRowLimit((Sprite2)grid.slots[5]) - 1 - 1 && ny < Board.maxRow((Sprite2)grid.slots[5])
                        && !Board.isSpanFilled(3, nx, ny - 1, grid) && !Board.isSpanFilled(3, nx - 1, ny, grid);
            case 1:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx <= getRowLimit((Sprite2)grid.slots[5]) - 1 - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isSpanFilled(3, nx, ny, grid) && !Board.isCellFilled(nx + 1, ny + 1, grid);
            case 2:
                // In rotation 2 the two 3-wide spans are offset by one column between rows ny and
                // ny+1, so the row below starts one cell further left.
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx <= getRowLimit((Sprite2)grid.slots[5]) - 1 - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(3, nx, ny, grid) && !Board.isSpanFilled(3, nx - 1, ny + 1, grid);
            case 3:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx <= getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx - 1, ny - 1, grid) && !Board.isSpanFilled(3, nx - 1, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            default:
                return true;
            }
        }

        case 5: {
            Sprite2 grid = sprite.grid;
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            switch (rotation) {
            case 0:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5])
                        && !Board.isSpanFilled(3, nx - 1, ny - 1, grid) && !Board.isSpanFilled(3, nx, ny, grid);
            case 1:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx + 1, ny - 1, grid) && !Board.isSpanFilled(3, nx, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            case 2:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(3, nx - 1, ny, grid) && !Board.isSpanFilled(3, nx, ny + 1, grid);
            case 3:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isSpanFilled(3, nx - 1, ny, grid) && !Board.isCellFilled(nx - 1, ny + 1, grid);
            default:
                return true;
            }
        }

        case 6: {
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            // Shape 6 has the same footprint in every rotation, a 2x2 block at columns nx..nx+1
            // and rows ny-1..ny, so the right bound stops one column early.
            return nx > Board.minColumn((Sprite2)sprite.grid.slots[5]) + 0 && nx <= getRowLimit((Sprite2)sprite.grid.slots[5]) - 1 - 1 && ny <= Board.maxRow((Sprite2)sprite.grid.slots[5]) - 1
                    && !Board.isSpanFilled(3, nx, ny - 1, sprite.grid) && !Board.isSpanFilled(3, nx, ny, sprite.grid);
        }

        case 7: {
            Sprite2 grid = sprite.grid;
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            switch (rotation) {
            case 0:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny <= Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx + 1, ny - 1, grid) && !Board.isSpanFilled(7, nx - 1, ny, grid);
            case 1:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isCellFilled(nx, ny, grid) && !Board.isSpanFilled(3, nx, ny + 1, grid);
            case 2:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(7, nx - 1, ny, grid) && !Board.isCellFilled(nx - 1, ny + 1, grid);
            case 3:
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx <= getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isSpanFilled(3, nx - 1, ny - 1, grid) && !Board.isCellFilled(nx, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            default:
                return true;
            }
        }

        default: {
            Sprite2 grid = sprite.grid;
            int nx = sprite.col + dx;
            int ny = sprite.row + dy;

            switch (rotation) {
            case 0:
                // Rotation 0 lays four cells flat from nx-1 to nx+2 (mask 15), so nx must stay at
                // least two columns inside the right limit.
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 2 && ny < Board.maxRow((Sprite2)grid.slots[5])
                        && !Board.isSpanFilled(15, nx - 1, ny, grid);
            case 1:
                // Rotation 1 stands the piece upright in column nx over rows ny-1..ny+2, which is
                // why the bottom bound loses two rows.
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx < getRowLimit((Sprite2)grid.slots[5]) && ny < Board.maxRow((Sprite2)grid.slots[5]) - 2
                        && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isCellFilled(nx, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid) && !Board.isCellFilled(nx, ny + 2, grid);
            case 2:
                // Rotation 2 is the flat piece with its pivot shifted one place right, covering
                // nx-2 to nx+1.
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 2 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny < Board.maxRow((Sprite2)grid.slots[5])
                        && !Board.isSpanFilled(15, nx - 2, ny, grid);
            case 3:
                // Rotation 3 is upright with its pivot one row lower, covering ny-2..ny+1.
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 0 && nx < getRowLimit((Sprite2)grid.slots[5]) && ny < Board.maxRow((Sprite2)grid.slots[5]) - 1
                        && !Board.isCellFilled(nx, ny - 2, grid) && !Board.isCellFilled(nx, ny - 1, grid) && !Board.isCellFilled(nx, ny, grid) && !Board.isCellFilled(nx, ny + 1, grid);
            default:
                return true;
            }
        }
        }
    }

    /**
     * Routes one input event to the sprite and its owner and returns whether it was consumed.
     * Several kinds (-128..-125, -122) first run the shared handling for kind-44 sprites before
     * the per-kind switch.
     */
    public static boolean handleEvent(Sprite2 sprite, int kind, int arg, Sprite2 owner) {
        boolean consumed = false;

        if (kind == -127 || kind == -126 || kind == -128 || kind == -125 || kind == -122) {
            Sprite2 panel = (Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[21];

            if (sprite instanceof Sprite2 && Board.isKind(sprite.state, (short)44)) {
                byte code = (byte)getShortField2(1, sprite);

                // Codes -2 and -3 only open the sprite in the panel on kind -127; any other kind
                // falls through to the later checks.
                if ((code == -2 || code == -3) && kind == -127) {
                    Board.showFocus(sprite, panel);
                } else {
                    if (code == -7 || code == -6 || code == -8 || code == -9) {
                        Node cell = Board.layerOf(nodeAt(0, sprite));

                        // Field 4 selects whether a channel is applied at all, field 5 picks
                        // between channel 1 and 0; with field 4 clear channel 2 is applied.
                        if (getShortField2(4, sprite) != 0) {
                            if (getShortField2(5, sprite) != 0) {
                                showFrame(1, cell);
                            } else {
                                showFrame(0, cell);
                            }
                        } else {
                            showFrame(2, cell);
                        }
                    } else if (code == 1 && kind == -127 && getShortField2(4, sprite) != 0 && arg == 1) {
                        Sprite2 target = getNextNode(getNextNode(sprite));
                        Sprite2 scroller = (Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[16];
                        int index = Board.getInt(2, target);

                        // The scroll is only redone when slot 7 is set and the requested step
                        // differs from the step already stored in cell 7, so repeating the same
                        // selection does nothing.
                        if (scroller.slots[7] != null) {
                            int step = ((int[])scroller.slots[12])[index];

                            if (getIntField0(7, scroller) != step) {
                                int current = getIntField0(2, (Sprite2)scroller.slots[7]);
                                // The goal is the base in cell 10 plus cell 4 times the step; for
                                // example base 20, cell 4 of 15 and step 3 give a goal of 65.
                                int goal = getIntField0(10, scroller) + getIntField0(4, scroller) * step;

                                int direction;

                                if (goal > current) {
                                    direction = 1;
                                } else {
                                    direction = -1;
                                }

                                Board.setInt(0, direction, scroller);
                                // Cell 2 is written after the direction in cell 0, because the
                                // target position adds cell 5 times that direction.
                                Board.setInt(2, goal + getIntField0(5, scroller) * getIntField0(0, scroller), scroller);
                                applyStep(getIntField0(0, scroller), false, scroller);
                                Board.setInt(3, 0, scroller);
                                // Storing the step last marks the scroll as started, so the next
                                // event with the same step skips this block.
                                Board.setInt(7, step, scroller);
                            }
                        }
                    }
                }
            }

            // This popup handling runs after and in addition to the block above, so a code -2 on
            // kind -127 both opens in the panel and moves into the popup.
            if (kind == -127 && arg == 1) {
                Sprite2 popup = (Sprite2)owner.slots[2];

                if (popup != null && sprite instanceof Sprite2 && Board.isKind(sprite.state, (short)44)) {
                    byte code = (byte)getShortField2(1, sprite);

                    if (code == -2 || code == -1) {
                        Sprite2 list = (Sprite2)popup.slots[0];
                        // The popup list is first positioned from the sprite's group and key, then
                        // the node two places after the sprite is reparented into it and brought
                        // to front.
                        short[] pair = pairOf(Board.groupOf(sprite), bottomOf(sprite));
                        placeAt(pair[0], pair[1], list);
                        Sprite2 dest = (Sprite2)popup.slots[0];
                        setParent(getNextNode(sprite), dest);
                        moveToFront((Sprite2)popup.slots[0]);
                    }
                }
            }
        }

        switch (kind) {
        case -125:
            consumed = arg == 0 && Board.runCommand(getShortField2(8, sprite), owner);

            break;

        case -127: {
            boolean done = false;

            switch (owner.state) {
            case 33:
                // Owner state 33 activates child 11 only when the index in slot 10 is 1; otherwise
                // the event is left unconsumed.
                if (arg == 1 && Board.getInt(2, (Sprite2)owner.slots[10]) == 1) {
                    Board.activate((Sprite2)Board.childAt(11, (Sprite2)owner.slots[4]));
                    done = true;
                }
                break;

            // The game screen keeps the focus of its list's items (nothing under it takes it).
            case 164:
                done = true;
                break;

            case 140:
                if (arg == 1) {
                    int selected = Board.getInt(2, (Sprite2)owner.slots[10]);

                    // The item is rebound only when the selection changed, keeping cell 5 as the
                    // last bound index.
                    if (selected != getIntField0(5, owner)) {
                        Board.setInt(5, selected, owner);
                        bindItemLayout((Sprite2)owner.slots[13], ((Attributes[])owner.slots[14])[selected]);
                    }

                    done = true;
                }

                break;

            default:
                break;
            }

            consumed = done;
            break;
        }

        case -121:
        case -120:
        case -119: {
            // Kind -121 is a key press, -120 a key release, and -119 is never handled by the
            // typed-input logic nor by the default key handler.
            boolean keyDown = kind == -121;
            boolean handled = false;

            if (kind != -119) {
                Sprite2 input = (Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[3];

                if (!keyDown) {
                    // While typed input is active every release is treated as handled, even when
                    // the key is not a digit.
                    if (input.flags != 0) {
                        Board.setInt(2, 0, input);
                        boolean noMatch = true;
                        search: {
                            // Only keys 7..16 are recorded. The count is stored before the array
                            // write, and the array index is not checked, so a long typed run
                            // relies on earlier clearing.
                            if (arg >= 7 && arg <= 16) {
                                int[] typedKeys = (int[])input.slots[2];
                                int count = getIntField0(3, input);
                                Board.setInt(3, count + 1, input);
                                typedKeys[count] = arg;

                                Sprite2[] entries = (Sprite2[])((Sprite2)Board.getRoot().slots[12]).slots[4];

                                // Up to 18 entries are compared; the first entry whose prefix and
                                // value length are fully typed wins, and partial matches only keep
                                // the input alive.
                                for (int i = 0; i < 18; ++i) {
                                    Sprite2 entry = entries[i];

                                    if (entry != null) {
                                        int[] typed = (int[])input.slots[2];
                                        int typedCount = getIntField0(3, input);
                                        int[] prefix = (int[])entry.slots[1];
                                        int prefixLength = getIntField0(0, entry);
                                        int valueLength = getIntField0(2, entry);
                                        int limit = prefixLength;

                                        // The comparison runs over the shorter of what has been
                                        // typed and the prefix, so a short input can still be a
                                        // partial match.
                                        if (typedCount < prefixLength) {
                                            limit = typedCount;
                                        }

                                        int pos = 0;

                                        // 0 = mismatch, 1 = partial match, 2 = prefix and value complete
                                        int matchState;

                                        while (true) {
                                            if (pos >= limit) {
                                                // A complete match needs exactly prefix length plus
                                                // value length keys; for a 2-key prefix with 3 value
                                                // digits that is 5 keys.
                                                if (typedCount == prefixLength + valueLength) {
                                                    matchState = 2;
                                                } else {
                                                    matchState = 1;
                                                }
                                                break;
                                            }

                                            if (typed[pos] != prefix[pos]) {
                                                matchState = 0;
                                                break;
                                            }

                                            pos++;
                                        }

                                        if (matchState == 2) {
                                            if (entry.flags != 0) {
                                                resetLinkState(entry);
                                            } else {
                                                int[] keys = (int[])input.slots[2];
                                                int keyCount = getIntField0(3, input);
                                                int digitCount = getIntField0(2, entry);
                                                int value = 0;

                                                // keys 7..16 stand for the digits 0..9
                                                for (int place = digitCount - 1; place >= 0; place--) {
                                                    int shifted = value * 10;
                                                    // Digits are read from the last digitCount keys,
                                                    // oldest first; typed 9,10,11 as the value keys give
                                                    // 2,3,4 and a value of 234.
                                                    int key = keys[keyCount - 1 - place];
                                                    int digit;

                                                    if (key >= 7 && key <= 16) {
                                                        digit = key - 7;
                                                    } else {
                                                        digit = -1;
                                                    }

                                                    value = shifted + digit;
                                                }

                                                Board.submitNumber(value, entry);
                                            }

                                            // The input is cleared after any complete match,
                                            // whether the entry was reset or a number submitted.
                                            Board.clearInput(input);
                                            break search;
                                        }

                                        if (matchState == 1) {
                                            noMatch = false;
                                        }
                                    }
                                }
                            }

                            // With no full or partial match left, the typed run is dropped so the
                            // next key starts fresh.
                            if (noMatch) {
                                Board.clearInput(input);
                            }
                        }

                        handled = true;
                    } else if (arg == 7 && getIntField0(0, input) == 0) {
                        Board.setInt(0, arg, input);
                        Board.setInt(1, 0, input);
                        addToRegistry((Sprite2)input.slots[1]);
                    }
                } else {
                    // A key press outside the typed-input path only resets cell 0.
                    Board.setInt(0, 0, input);
                }
            }

            if (!handled) {
                if (keyDown) {
                    handled = handleKeyInternal(arg, owner);
                } else if (kind == -119) {
                    handled = false;
                } else {
                    handled = Board.handleDefaultKey(arg, owner);
                }
            }

            // Unhandled key 6 drives the lower sprite and key 5 the upper one, passing true on
            // release and false on press; both count as consumed.
            if (!handled && arg == 6) {
                Sprite2 lower = (Sprite2)owner.slots[5];
                boolean released;

                if (keyDown) {
                    released = false;
                } else {
                    released = true;
                }

                propagateFlag(released, lower);
                consumed = true;
            } else if (!handled && arg == 5) {
                Sprite2 upper = (Sprite2)owner.slots[6];
                boolean released;

                if (keyDown) {
                    released = false;
                } else {
                    released = true;
                }

                propagateFlag(released, upper);
                consumed = true;
            } else {
                consumed = handled;
            }
            break;
        }

        default:
            break;
        }

        return consumed;
    }

    /**
     * Builds the child nodes each sprite state needs, storing them in fixed slots. Nested children
     * built with new Sprite2 are filled by recursing into this method, so their state must have a
     * case here or they fall to initNode.
     */
    public static void createChildren(Sprite2 sprite) {
        switch (sprite.state) {
        case 1:
        case 26:
        case 52:
        case 61:
        case 68:
        case 69:
        case 71:
        case 96:
        case 102:
        case 118:
        case 153:
        case 168:
        case 177: {
            Sprite2 child = newChildNode(getIntField1(14, sprite));
            sprite.slots[12] = child;
            Board.loadParameters(sprite);
            return;
        }

        case 3:
            onStateChange(sprite);
            // The shared cache entry is created once, only when the metric is 5 and slot 1 is
            // still empty, so later sprites reuse it.
            if (fetchMetric(sprite) == 5) {
                Sprite2 cache = (Sprite2)((Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[15]).slots[1];

                if (cache.slots[1] == null) {
                    Sprite2 entry = newChildNode(360459);
                    cache.slots[1] = entry;
                }
            }

            return;

        case 9:
        case 141: {
            Sprite2 child = newChildNode(getIntField1(14, sprite));
            sprite.slots[12] = child;
            Board.loadParameters(sprite);
            return;
        }

        case 11: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2144141307);
            sprite.slots[8] = second;
            return;
        }

        case 16:
            onStateChange(sprite);

            // The state-155 child is only added when the root's slot 9 entry has x equal to 0.
            if (((Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[9]).x == 0) {
                Sprite2 child = new Sprite2(155);
                sprite.slots[11] = child;
                createChildren((Sprite2)sprite.slots[11]);
            }

            return;

        // A popup keeps the list it shows (slot 0), element 0 of its entry, as the star does.
        case 22: {
            Sprite2 child = newChildNode(32769);
            sprite.slots[1] = child;
            sprite.slots[0] = Board.elementAt(0, (Sprite2) child.slots[1]);
            return;
        }

        case 25: {
            Sprite2 child = newChildNode(-2140700605);
            sprite.slots[0] = child;
            return;
        }

        case 33: {
            onStateChange(sprite);
            Sprite2 child = new Sprite2(127);
            sprite.slots[11] = child;
            createChildren((Sprite2)sprite.slots[11]);
            return;
        }

        case 57: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2143649784);
            sprite.slots[8] = second;
            Sprite2 third = new Sprite2(127);
            sprite.slots[9] = third;
            createChildren((Sprite2)sprite.slots[9]);
            return;
        }

        case 77: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2143485943);
            sprite.slots[8] = second;
            return;
        }

        case 80: {
            Sprite2 child = newChildNode(-2139553717);
            sprite.slots[1] = child;
            // The star keeps the elements of its entry (slot 2) and shows element 1 (slot 3).
            sprite.slots[2] = child.slots[1];
            sprite.slots[3] = Board.elementAt(1, (Sprite2) sprite.slots[2]);
            return;
        }

        case 97:
        case 99:
        case 136: {
            Sprite2 child = newChildNode(getIntField0(0, sprite));
            sprite.slots[1] = child;
            // Slot 2 is taken from the new child's slot 1, so the child must be created before it.
            sprite.slots[2] = ((Sprite2)sprite.slots[1]).slots[1];
            return;
        }

        case 125: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2144305148);
            sprite.slots[9] = second;
            Sprite2 third = new Sprite2(80);
            sprite.slots[8] = third;
            createChildren((Sprite2)sprite.slots[8]);
            return;
        }

        case 127: {
            Sprite2 child = newChildNode(-2139226035);
            sprite.slots[2] = child;
            // The grid keeps the elements of its entry (slot 3), which its layout reads, and the
            // picture of its rows' cells (element 2) in slot 0.
            sprite.slots[3] = child.slots[1];
            sprite.slots[0] = Board.elementAt(2, (Sprite2) sprite.slots[3]);
            return;
        }

        case 129:
            onStateChange(sprite);
            return;

        case 155: {
            Sprite2 child = newChildNode(1343529);
            sprite.slots[0] = child;
            return;
        }

        case 156: {
            Sprite2 child = newChildNode(0);
            sprite.slots[0] = child;
            return;
        }

        case 162: {
            onStateChange(sprite);
            Sprite2 child = new Sprite2(155);
            sprite.slots[11] = child;
            createChildren((Sprite2)sprite.slots[11]);
            return;
        }

        case 163: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2144468989);
            sprite.slots[8] = second;
            return;
        }

        case 164: {
            onStateChange(sprite);
            Sprite2 cache = (Sprite2)((Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[15]).slots[1];

            // The shared cache slot 0 is filled only on first use.
            if (cache.slots[0] == null) {
                Sprite2 entry = newChildNode(393228);
                cache.slots[0] = entry;
            }

            Sprite2 first = new Sprite2(99);
            sprite.slots[27] = first;
            Sprite2 second = new Sprite2(97);
            sprite.slots[12] = second;
            // Both children are stored before either is built, and slot 24 gets a default child
            // when absent so the recursive call never sees null.
            createChildren((Sprite2)sprite.slots[27]);
            createChildren((Sprite2)sprite.slots[12]);

            if (sprite.slots[24] == null) {
                Board.createDefaultChild(sprite);
            }

            createChildren((Sprite2)sprite.slots[24]);

            // A sprite with zero height and flag 6 switches to mode 9 and also gets a state-25
            // child in slot 15.
            if (sprite.height == 0 && (byte)Board.getModeValue(0, sprite) == 6) {
                Board.setMode((byte)9, sprite);
                Sprite2 extra = new Sprite2(25);
                sprite.slots[15] = extra;
                createChildren((Sprite2)sprite.slots[15]);
            }

            return;
        }

        case 167: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2143813625);
            sprite.slots[8] = second;
            return;
        }

        case 175: {
            onStateChange(sprite);
            Sprite2 child = new Sprite2(155);
            sprite.slots[17] = child;
            createChildren((Sprite2)sprite.slots[17]);
            Sprite2 second = new Sprite2(80);
            sprite.slots[13] = second;
            createChildren((Sprite2)sprite.slots[13]);
            return;
        }

        case 178: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            return;
        }

        case 179: {
            Sprite2 child = newChildNode(-2144632830);
            sprite.slots[2] = child;
            Sprite2 second = newChildNode(-2143977466);
            sprite.slots[8] = second;
            return;
        }

        default:
            onStateChange(sprite);
        }
    }

    // Layout, movement, path and node-resolution helpers for the board and its nodes.

    /**
     * A node is active according to its type, often by recursing into a child slot. An unlisted
     * type falls back to its slot-12 child, and a null slot 12 gives false.
     */
    public static boolean hasLoaded(Sprite2 node) {
        switch (node.state) {
            case 3: {
                Sprite2 root = Board.getRoot();
                // Variant 5 also requires the shared panel slot reached from the root to be open.
                boolean needsPanel = fetchMetric(node) == 5;
                return isReady(node)
                        && (!needsPanel || Board.isOpen((Sprite2) ((Sprite2) ((Sprite2) root.slots[12]).slots[15]).slots[1]));
            }
            case 16: {
                return isReady(node) && (node.slots[11] == null || hasLoaded((Sprite2) node.slots[11]));
            }
            case 32:
            case 33:
            case 35:
            case 47:
            case 49:
            case 79:
            case 100:
            case 108:
            case 122:
            case 134:
            case 140:
            case 161:
            case 171:
            case 172:
                return isReady(node);
            case 25: {
                return node.slots[0] != null && hasLoaded((Sprite2) node.slots[0]);
            }
            case 156: {
                Sprite2 target = (Sprite2) node.slots[0];
                return target != null && hasLoaded(target);
            }
            case 155: {
                return node.slots[0] != null && hasLoaded((Sprite2) node.slots[0]);
            }
            case 57:
            case 77:
            case 163:
            case 167:
            case 179: {
                return node.slots[8] != null && hasLoaded((Sprite2) node.slots[8]) && hasEntries(node);
            }
            case 22: {
                Sprite2 target = (Sprite2) node.slots[1];
                return target != null && hasLoaded(target);
            }
            case 136:
            case 99:
            case 97: {
                return node.slots[1] != null && hasLoaded((Sprite2) node.slots[1]);
            }
            case 73: {
                return hasLoaded((Sprite2) node.slots[1]);
            }
            case 51: {
                return node.slots[1] != null && hasLoaded((Sprite2) node.slots[1]);
            }
            case 129: {
                return isReady(node);
            }
            case 162: {
                return isReady(node) && hasLoaded((Sprite2) node.slots[11]);
            }
            case 175: {
                return isReady(node) && hasLoaded((Sprite2) node.slots[17]);
            }
            case 125: {
                return node.slots[9] != null && hasLoaded((Sprite2) node.slots[9]) && hasEntries(node);
            }
            case 185: {
                // Type 185 is active only in mode 6.
                if ((byte) node.flags == 6) {
                    return true;
                }
                return false;
            }
            case 178: {
                return hasEntries(node);
            }
            case 11: {
                return node.slots[8] != null && hasLoaded((Sprite2) node.slots[8]) && hasEntries(node);
            }
            case 164: {
                // Type 164 needs a clear board, three active children and an active panel child.
                // Field 0 equal to 6 adds one more requirement: slot 15 must be active.
                Sprite2 root = Board.getRoot();
                if (isReady(node) && node.slots[24] != null && hasLoaded((Sprite2) node.slots[24])
                        && hasLoaded((Sprite2) node.slots[27]) && hasLoaded((Sprite2) node.slots[12])) {
                    Sprite2 panelSlot = (Sprite2) ((Sprite2) ((Sprite2) root.slots[12]).slots[15]).slots[1];
                    if (panelSlot.slots[0] != null && hasLoaded((Sprite2) panelSlot.slots[0])) {
                        if ((byte) Board.getModeValue(0, node) != 6) {
                            return true;
                        }
                        return hasLoaded((Sprite2) node.slots[15]);
                    }
                    return false;
                }
                return false;
            }
        }
        if (node.slots[12] != null && hasLoaded((Sprite2) node.slots[12])) {
            return true;
        }
        return false;
    }

    /**
     * Each row owns three entries in slot 4: primary at i*3, secondary at i*3+1 (mode 1 only) and
     * footer at i*3+2 (other modes). The unused entry in each row stays null.
     */
    public static void initLayout(Sprite2 parent, short rowCount, byte mode, byte primarySlot, byte secondarySlot, Sprite2 panel, Sprite2 list) {
        list.width = rowCount;
        list.flags = mode;
        list.slots[5] = new Sprite2[rowCount];
        list.slots[4] = new Sprite2[rowCount * 3];
        list.slots[1] = new Node[rowCount];

        for (int i = 0; i < ((Sprite2[]) list.slots[5]).length; i++) {
            ((Sprite2[]) list.slots[5])[i] = null;
        }

        for (int i = 0; i < ((Sprite2[]) list.slots[4]).length; i++) {
            ((Sprite2[]) list.slots[4])[i] = null;
        }

        for (int i = 0; i < ((Node[]) list.slots[1]).length; i++) {
            ((Node[]) list.slots[1])[i] = null;
        }

        Sprite2 primaryTemplate = (Sprite2) Board.slotAt(primarySlot, (Sprite2) list.slots[3]);
        Sprite2 secondaryTemplate = (Sprite2) Board.slotAt(secondarySlot, (Sprite2) list.slots[3]);
        Sprite2 footerTemplate = (Sprite2) Board.slotAt(0, (Sprite2) list.slots[3]);
        short totalWidth = Board.lengthOf(parent);

        int rowHeight = 28;
        int columnInset = 0;
        int rowInset = 4;
        int secondaryY = 14;
        short secondaryWidth = (short) (totalWidth - 24);
        short cellX = (short) (totalWidth - 24);
        int cellY = 0;

        // Mode 1 uses taller 54-pixel rows with a header and a secondary line. Every other mode
        // uses 28-pixel rows.
        if (mode == 1) {
            rowHeight = 54;
            columnInset = 10;
            rowInset = 3;
            secondaryY = 21;
            secondaryWidth = 167;
            cellX = (short) (totalWidth - 24 - 10);
            cellY = 21;
        }

        int primaryX = columnInset;
        int primaryY = rowInset;

        if (panel != null) {
            Board.allocate(0, rowCount, panel);
            // After allocation, the panel row array is resized to count 0. It keeps as many old
            // rows as the smaller of the two counts allows, and the rest stay null until the loop
            // below fills them.
            Sprite2[] panelRows = new Sprite2[Board.getInt(0, panel)];
            int copyLimit;
            if (Board.getInt(0, panel) < Board.getInt(1, panel)) {
                copyLimit = Board.getInt(0, panel);
            } else {
                copyLimit = Board.getInt(1, panel);
            }

            for (int i = 0; i < copyLimit; i++) {
                panelRows[i] = ((Sprite2[]) panel.slots[6])[i];
            }

            panel.slots[6] = panelRows;
            initRows(rowCount, panel);
        }

        for (int i = 0; i < list.width; i++) {
            Sprite2 row = new Sprite2(parent, 128);
            ((Sprite2[]) list.slots[5])[i] = row;
            // Rows stack down at rowHeight each; for example, row 2 in mode 1 starts at y = 108.
            Board.setRect((short) 0, (short) (rowHeight * i), totalWidth, (short) rowHeight, row);
            setShortField2At(0, (short) 1, row);
            if (panel != null) {
                ((Sprite2[]) panel.slots[6])[i] = row;
            }

            if (mode == 1) {
                short[] seedSource = (short[]) Board.slotAt(18, (Sprite2) list.slots[3]);
                Sprite2 header = new Sprite2(row, 152);
                syncShortTriple(seedSource, header);
                Board.setRect((short) 2, (short) 0, (short) 212, (short) 21, header);
            }

            Sprite2 primary = new Sprite2(row, primaryTemplate, new Attributes(), (short) primaryX, (short) primaryY, totalWidth, (short) 14, (byte) 0);
            ((Sprite2[]) list.slots[4])[i * 3 + 0] = primary;
            Node coords = new Node(0);
            ((Node[]) list.slots[1])[i] = coords;
            coords.setImage((Cursor) list.slots[0]);
            applyLayout(row, coords);
            setCellPos(cellX, (short) cellY, coords);
            if (mode == 1) {
                Sprite2 secondary = new Sprite2(row, secondaryTemplate, new Attributes(), (short) columnInset, (short) secondaryY, secondaryWidth, (short) 28, (byte) 0);
                ((Sprite2[]) list.slots[4])[i * 3 + 1] = secondary;
                // The secondary node is only framed and synced when flag 0 is not already 1, and
                // it is reset first if the flag holds some other nonzero value.
                if (1 != getShortField2(0, secondary)) {
                    setShortField2At(0, (short) 1, secondary);
                    if (getShortField2(0, secondary) != 0) {
                        Board.reset(secondary);
                    }

                    Board.sync(secondary);
                }
            }

            if (mode != 1) {
                Sprite2 footer = new Sprite2(row, footerTemplate, new Attributes(), (short) 0, (short) rowInset, totalWidth, (short) 14, (byte) 0);
                ((Sprite2[]) list.slots[4])[i * 3 + 2] = footer;
            }
        }

        // The panel is committed once, after every row has been put in place.
        if (panel != null) {
            Board.commit(panel);
        }
    }

    // Shortest-path search over the visible rows 20..39, optionally limited to cells of one kind.
    public static Sprite2 findPath(int startColumn, int startRow, int endColumn, int endRow, byte tokenType, Sprite2 root) {
        if (!Board.hasCellAt(startColumn, startRow, root)) {
            return null;
        } else if ((endColumn < 0 || endRow < 0 || Board.hasCellAt(endColumn, endRow, root))) {
            boolean useColor = tokenType != -1;
            // With a kind filter, both endpoints must already hold that kind, or no path can exist
            // and the search stops early.
            if (useColor && (tokenType != Board.kindAt(((Cell[]) ((Sprite2[]) root.slots[6])[startRow].slots[0])[startColumn])
                    || tokenType != Board.kindAt(((Cell[]) ((Sprite2[]) root.slots[6])[endRow].slots[0])[endColumn]))) {
                return null;
            } else {
                Sprite2[] queueBuf = new Sprite2[200];
                int frontierCount = 0;
                for (int y = 20; y < 40; y++) {
                    for (int x = 0; x < 10; x++) {
                        Sprite2 cell = null;
                        if (Board.hasCellAt(x, y, root)) {
                            Cell cellData = ((Cell[]) ((Sprite2[]) root.slots[6])[y].slots[0])[x];
                            if (!useColor || tokenType == Board.kindAt(cellData)) {
                                // Each grid entry is rebuilt on every call, and a cell that fails
                                // the filter stays null, so a stale node from an earlier search is
                                // never reused.
                                cell = new Sprite2(x, y, 145);
                                if (x == startColumn && y == startRow) {
                                    // Only the start cell gets distance 0; every later relaxation
                                    // grows from it.
                                    Board.setInt(1, 0, cell);
                                }

                                queueBuf[frontierCount] = cell;
                                frontierCount++;
                            }
                        }

                        ((Sprite2[][]) root.slots[2])[y][x] = null;
                        ((Sprite2[][]) root.slots[2])[y][x] = cell;
                    }
                }

                int totalNodes = frontierCount;
                // This is a shortest-path search with unit step cost. Each pass takes the queued
                // node with the lowest distance by a linear scan, so the cost is quadratic in the
                // cell count, which stays small at 200.
                while (frontierCount > 0) {
                    Sprite2 best = null;
                    int bestIndex = 0;
                    for (int i = 0; i < totalNodes; i++) {
                        if (queueBuf[i] != null) {
                            if (best == null) {
                                best = queueBuf[i];
                                bestIndex = i;
                            } else if (getIntField0(1, queueBuf[i]) < getIntField0(1, best)) {
                                best = queueBuf[i];
                                bestIndex = i;
                            }
                        }
                    }

                    // The chosen node leaves the queue for good; its distance is final because
                    // every step costs exactly 1.
                    queueBuf[bestIndex] = null;
                    Sprite2 current = best;
                    frontierCount--;
                    int currentRow = getIntField0(2, best);
                    int currentColumn = getIntField0(0, best);
                    // Directions 0..3 are left, right, up and down. A move that would leave
                    // columns 0..9 or rows 20..39 leaves the position unchanged and is skipped
                    // below.
                    for (int dir = 0; dir < 4; dir++) {
                        int nextColumn = currentColumn;
                        int nextRow = currentRow;
                        switch (dir) {
                            case 0: {
                                if (currentColumn - 1 >= 0) {
                                    nextColumn = currentColumn - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (currentColumn + 1 < 10) {
                                    nextColumn = currentColumn + 1;
                                }
                                break;
                            }
                            case 2: {
                                if (currentRow - 1 >= 20) {
                                    nextRow = currentRow - 1;
                                }
                                break;
                            }
                            case 3: {
                                if (currentRow + 1 < 40) {
                                    nextRow = currentRow + 1;
                                }
                                break;
                            }
                        }

                        if ((nextColumn != currentColumn || nextRow != currentRow) && Board.hasCellAt(nextColumn, nextRow, root)) {
                            byte neighborColor = Board.kindAt(((Cell[]) ((Sprite2[]) root.slots[6])[nextRow].slots[0])[nextColumn]);
                            if (!useColor || tokenType == neighborColor) {
                                Sprite2 neighbor = ((Sprite2[][]) root.slots[2])[nextRow][nextColumn];
                                // A neighbour is improved only by a strictly shorter distance, and
                                // its slot 1 then records the predecessor used to walk the path
                                // back.
                                if (getIntField0(1, current) + 1 < getIntField0(1, neighbor)) {
                                    Board.setInt(1, getIntField0(1, current) + 1, neighbor);
                                    neighbor.slots[1] = current;
                                }
                            }
                        }
                    }
                }

                // A cell counts as reached only if it has a predecessor, so the start cell itself
                // is never returned as an endpoint.
                boolean foundEndpoint = false;
                Sprite2 endpoint = null;
                if (endColumn < 0) {
                    for (int x = 0; x < 10 && !foundEndpoint; x++) {
                        endpoint = ((Sprite2[][]) root.slots[2])[endRow][x];
                        foundEndpoint = endpoint != null && endpoint.slots[1] != null;
                    }
                } else if (endRow < 0) {
                    // Only rows 20..39 are filled by this search.
                    for (int y = 0; y < 40 && !foundEndpoint; y++) {
                        endpoint = ((Sprite2[][]) root.slots[2])[y][endColumn];
                        foundEndpoint = endpoint != null && endpoint.slots[1] != null;
                    }
                } else {
                    endpoint = ((Sprite2[][]) root.slots[2])[endRow][endColumn];
                    foundEndpoint = endpoint.slots[1] != null;
                }

                if (!foundEndpoint) {
                    endpoint = null;
                }

                return endpoint;
            }
        } else {
            return null;
        }
    }

    public static void applyMove(int directionCode, Sprite2 root) {
        switch (directionCode) {
            case 0:
            case 1: {
                // Codes 0 and 1 shift the piece one column left or right.
                int deltaX = directionCode == 0 ? -1 : 1;
                // Counter 3 holds the moves left. With none left, the board is only refreshed and
                // the piece stays put.
                if (getIntField1(3, root) <= 0) {
                    Board.refresh(root);
                } else {
                    boolean canActivate = root.state != 168 ? true : !Board.isGrounded(root);
                    if (canActivate && canPlace(deltaX, 0, (Sprite) root.slots[9])) {
                        Board.setShort(2, (short) 0, root);
                        Board.moveBy(deltaX, 0, (Sprite) root.slots[9]);
                        // Each accepted move uses one from counter 3. While moves remain, counter
                        // 11 is reset to 500.
                        int remaining = getIntField1(3, root) - 1;
                        setIntFieldAt(3, remaining, root);
                        if (remaining > 0) {
                            setIntFieldAt(11, 500, root);
                        }
                    }

                    Board.refresh(root);
                }
                break;
            }
            case 2:
            case 3: {
                int fromCol = ((Sprite) root.slots[9]).col;
                int fromRow = ((Sprite) root.slots[9]).row;
                boolean moved = false;
                if (getIntField1(3, root) > 0) {
                    boolean canRotateField = root.state != 168 ? true : !Board.isGrounded(root);
                    if (canRotateField) {
                        Sprite sprite = (Sprite) root.slots[9];
                        // Rotation level cycles through 0..3. Code 2 steps up and wraps 3 to 0;
                        // code 3 steps down and wraps 0 to 3.
                        boolean willRotate = directionCode == 2
                                ? tryRotate(sprite.rotation >= 3 ? 0 : sprite.rotation + 1, sprite)
                                : tryRotate(sprite.rotation <= 0 ? 3 : sprite.rotation - 1, sprite);
                        if (willRotate) {
                            moved = true;
                        }
                    }
                }

                // This compares the position before and after the rotation test, so any relocation
                // made by the step counts as a move.
                boolean relocated = ((Sprite) root.slots[9]).col != fromCol || ((Sprite) root.slots[9]).row != fromRow;
                if (moved) {
                    if (mapGlyphKind((Sprite) root.slots[9]) == 5) {
                        if (relocated) {
                            Board.setShort(2, (short) 0, root);
                        } else {
                            Sprite sprite = (Sprite) root.slots[9];
                            int currentCol = sprite.col;
                            int currentRow = sprite.row;
                            // A shape-5 piece that turned without moving is checked at its four
                            // diagonals. The column guard 1..8 and the row guard below 39 keep
                            // every diagonal index on the board, and 3 or more of the 4 diagonals
                            // passing the bounds test sets state 1. For example, three passing
                            // corners give 1+1+1+0 = 3, so the state becomes 1.
                            boolean snapped = currentCol >= 1
                                    && currentCol < 9
                                    && currentRow < 39
                                    && (Board.hasCellAt(currentCol - 1, currentRow + 1, (Sprite2) root.slots[25])
                                    ? 1
                                    : 0) + (Board.hasCellAt(currentCol + 1, currentRow + 1, (Sprite2) root.slots[25]) ? 1 : 0) + (Board.hasCellAt(currentCol - 1, currentRow - 1, (Sprite2) root.slots[25]) ? 1 : 0) + (Board.hasCellAt(currentCol + 1, currentRow - 1, (Sprite2) root.slots[25]) ? 1 : 0) >= 3;
                            if (snapped) {
                                Board.setShort(2, (short) 1, root);
                            } else {
                                Board.setShort(2, (short) 0, root);
                            }
                        }
                    }

                    int remaining = getIntField1(3, root) - 1;
                    setIntFieldAt(3, remaining, root);
                    if (remaining > 0) {
                        setIntFieldAt(11, 500, root);
                    }
                }

                // The level is mirrored onto slot 10 only when that piece exists and the shared
                // mode is nonzero.
                if (((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]).flags != 0 && root.slots[10] != null) {
                    ((Sprite) root.slots[10]).rotation = ((Sprite) root.slots[9]).rotation;
                    Board.refresh(root);
                }
                break;
            }
        }
    }

    /**
     * This recurses through slot 24 until it reaches a type-55 node, so every node on the chain
     * must end in a type-55 node. A null link would fail on the next access.
     */
    private static void resolveNode(Sprite2 node) {
        if (node.state == 55) {
            // On the terminating node, field 1 goes up by one and field 0 is zeroed, and this
            // happens before any ancestor is processed.
            Board.setInt(1, getIntField0(1, node) + 1, node);
            Board.setInt(0, 0, node);
        } else {
            resolveNode((Sprite2) node.slots[24]);
            // Value 7 wins when counter 4 is already set. Otherwise value 6 applies only if the
            // node has a state and counter 23 is nonzero.
            int result = getIntField1(4, node) != 0 ? 7 : 0;
            if (result == 0 && node.state != 0 && getIntField1(23, node) != 0) {
                result = 6;
            }

            if (result != 0) {
                setIntFieldAt(4, result, node);
            }

            switch (node.state) {
                case 153: {
                    setIntFieldAt(25, 0, node);
                    break;
                }
                case 177: {
                    updateScore(node);
                    Board.checkCleared(node);
                    if (anyLaneActive(node)) {
                        setIntFieldAt(4, 7, node);
                    }

                    updateMeter(node);
                    break;
                }
                case 9: {
                    updateMeter(node);
                    if (Board.getShort(0, node) != 0 && getIntField1(25, node) <= 20) {
                        Board.countEvent((Sprite2) node.slots[24]);
                    }
                    break;
                }
                case 71: {
                    updateMeter(node);
                    break;
                }
                case 96: {
                    Board.checkCleared(node);
                    updateMeter(node);
                    break;
                }
                case 1: {
                    updateMeter(node);
                    // A gap of 2 or more between the two counters drops a child. Counter 25 then
                    // catches up, so the same gap is not counted twice.
                    if (getIntField1(26, node) - getIntField1(25, node) >= 2) {
                        Board.countEvent((Sprite2) node.slots[24]);
                    }

                    setIntFieldAt(25, getIntField1(26, node), node);
                    break;
                }
                case 26: {
                    // Its blocks' stacks show the cells now lying on each (layoutColumns).
                    layoutColumns(node);
                    updateMeter(node);
                    if (getIntField1(27, node) - getIntField1(25, node) >= 2) {
                        Board.countEvent((Sprite2) node.slots[24]);
                    }

                    setIntFieldAt(25, getIntField1(27, node), node);
                    break;
                }
                case 141: {
                    // Its count (int 27) is the length of the path of blocks of its colour (short
                    // 5) from its left marker's row (int 25) in the first column to its right
                    // marker's (int 28) in the last (findPath).
                    Sprite2 end = findPath(0, getIntField1(25, node), 9, getIntField1(28, node), (byte) Board.getShort(5, node), (Sprite2) node.slots[25]);
                    if (end != null) {
                        setIntFieldAt(27, getIntField0(1, end), node);
                    }
                    updateMeter(node);
                    if (getIntField1(27, node) > 0 && getIntField1(27, node) <= 15) {
                        Board.countEvent((Sprite2) node.slots[24]);
                    }

                    setIntFieldAt(27, 0, node);
                    break;
                }
                case 118: {
                    // Counter 30 counts down. Only when it reaches zero are pieces above row 20
                    // cleared, and it is then reloaded from counter 24.
                    if (getIntField1(30, node) == 0) {
                        if (getIntField0(1, (Sprite2) node.slots[25]) - getIntField1(31, node) >= 2) {
                            Board.countEvent((Sprite2) node.slots[24]);
                        }

                        Sprite piece = headOf((Sprite2) ((Sprite2) ((Sprite2) node.slots[25]).slots[3]).slots[0]);

                        while (piece != null) {
                            // The successor is read before the piece is removed, because removal
                            // can unlink it from the list.
                            Sprite next = piece.next;
                            if (piece.row < 20) {
                                Board.clearCell(piece.row, piece.col, (byte) -1, (Sprite2) node.slots[25]);
                                Board.removeSprite(piece, node);
                            }

                            piece = next;
                        }

                        Board.setShort(4, (short) 0, node);
                        setIntFieldAt(30, getIntField1(24, node), node);
                    } else {
                        setIntFieldAt(30, getIntField1(30, node) - 1, node);
                    }

                    updateMeter(node);
                    break;
                }
                case 168: {
                    updateMeter(node);
                    if (Board.getShort(5, node) == 0 && Board.getShort(0, node) != 0) {
                        Board.countEvent((Sprite2) node.slots[24]);
                    }
                    break;
                }
                default: {
                    updateMeter(node);
                }
            }
        }
    }

    public static void layoutColumns(Sprite2 root) {
        boolean restacked = false;
        Sprite piece = headOf((Sprite2) ((Sprite2) ((Sprite2) root.slots[25]).slots[3]).slots[0]);

        while (piece != null) {
            Sprite next = piece.next;
            if (Board.lookupKind(piece).kind == 10) {
                int baseColumn = piece.col;
                int baseRow = piece.row;
                int ceiling = 0;

                // This counts how many cells straight above the piece pass the bounds test, capped
                // by counter 29. For example, with a cap of 3 and two passing cells, the loop ends
                // with ceiling 3 and target 2.
                do {
                    ceiling++;
                } while (ceiling <= getIntField1(29, root) && Board.hasCellAt(baseColumn, baseRow - ceiling, (Sprite2) root.slots[25]));

                int target = ceiling - 1;
                // Only a changed height marks the piece dirty, so an unchanged board skips the
                // whole redraw below.
                if (piece.count != target) {
                    piece.count = target;
                    piece.dirty = true;
                    restacked = true;
                }
            }

            piece = next;
        }

        if (restacked) {
            int baseIndex = 0;
            int anchorIndex = 0;
            int columnOffset = 0;
            int maxHeight = 0;
            Sprite cursor = headOf((Sprite2) ((Sprite2) ((Sprite2) root.slots[25]).slots[3]).slots[0]);

            while (cursor != null) {
                Sprite next = cursor.next;
                if (cursor.dirty) {
                    int stackHeight = cursor.count;
                    Node pieceCoords = Board.lookupKind(cursor).clip;
                    short startX = Board.layerX(pieceCoords);

                    // A dirty piece takes height+1 sprites from the shared pool, drawn top down at
                    // 13 pixels per level. Only level 0 also gets an anchor sprite, offset by 46
                    // on x and 18 on y.
                    for (int level = stackHeight; level >= 0; level--) {
                        // Pool slots step by 100 for each level within the column, and the offset
                        // restarts at 0 for every piece.
                        int poolSlot = columnOffset * 100;
                        drawCell((byte) 6, ((Node[]) root.slots[31])[baseIndex], (short[]) root.slots[33], 7, poolSlot, 200, (Sprite2) root.slots[4]);
                        Board.setTile(((Node[]) root.slots[31])[baseIndex], (byte) 7, (Sprite2) root.slots[8]);
                        short baseY = (short) (layerY(pieceCoords) - level * 13);
                        setCellPos(startX, baseY, ((Node[]) root.slots[31])[baseIndex]);
                        if (level == 0) {
                            drawCell((byte) 7, ((Node[]) root.slots[32])[anchorIndex], (short[]) root.slots[34], 7, poolSlot, 350, (Sprite2) root.slots[4]);
                            Board.setTile(((Node[]) root.slots[32])[anchorIndex], (byte) 8, (Sprite2) root.slots[8]);
                            setCellPos((short) (50 + startX - 4), (short) (22 + baseY - 4), ((Node[]) root.slots[32])[anchorIndex]);
                            showFrame(0, ((Node[]) root.slots[32])[anchorIndex]);
                            anchorIndex++;
                        }

                        baseIndex++;
                        columnOffset++;
                    }

                    if (maxHeight < columnOffset) {
                        maxHeight = columnOffset;
                    }

                    columnOffset = 0;
                }

                cursor = next;
            }

            // The tallest restacked column sets how long effects 6 and 7 play; for example, a
            // height of 3 sprites gives 3*100+350 = 650 ms.
            int duration = maxHeight * 100 + 350;
            Board.setInt(0, duration, ((Sprite2[]) ((Sprite2) root.slots[3]).slots[0])[6]);
            Board.setInt(0, duration, ((Sprite2[]) ((Sprite2) root.slots[3]).slots[0])[7]);
            Board.replayEffect((byte) 6, (Sprite2) root.slots[3]);
            Board.replayEffect((byte) 7, (Sprite2) root.slots[3]);
        }
    }

    public static Sprite2 lookupValue(int valueCode, Sprite2 root) {
        // Only a type-150 root has special codes; every other root builds the node straight from
        // the code.
        if (root.state != 150) {
            return createForCode(valueCode, root);
        } else {
            Sprite2 composite = null;
            switch (valueCode) {
                case 19: {
                    Sprite2 satchel = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9];
                    // A pending satchel yields a composite only once, because pending is cleared
                    // right after. Slot 7 maps to variant 9, and any other slot maps to 10+slot;
                    // for example, slot 2 gives 12.
                    if (satchel.y != 0) {
                        byte slot = (byte) ((byte) Board.getShort(6, satchel) - 1);
                        int variant;
                        if (slot == 7) {
                            variant = 9;
                        } else {
                            variant = 11 + slot - 1;
                        }
                        composite = new Sprite2(16, -2140045240, variant, 108);
                        satchel.y = 0;
                    } else {
                        composite = new Sprite2(12, -2141028287, 175);
                    }

                    // When this bit is set, it replaces whatever composite was chosen above.
                    if (testBit((byte) 0, (byte) 0, satchel)) {
                        composite = new Sprite2(32, -2140536764, 17, -100, 15, -53, 11);
                    }
                    break;
                }
                case 23: {
                    composite = new Sprite2(15, -2140045240, 10, 108);
                    break;
                }
                case 24: {
                    // Codes 24 and 25 first relink children from the code -96 node, then leave
                    // composite null so the generic builder below runs.
                    relinkChildren(lookupValue(-96, root), root);
                    composite = null;
                    break;
                }
                case 25: {
                    relinkChildren(lookupValue(-96, root), root);
                    composite = null;
                    break;
                }
                case 26: {
                    composite = new Sprite2(20, -2139717558, 33);
                    break;
                }
            }

            if (composite == null) {
                composite = createForCode(valueCode, root);
            }

            return composite;
        }
    }

    /**
     * Static helpers for the board tree: stage advancing, node factories, key
     * dispatch, teardown, record writing and piece spawning.
     */

    /**
     * Resets the current stage handler and moves it to its next phase or stage,
     * depending on the shape count it held.
     * @param context the game's node tree
     */
    public static void advance(Sprite2 context) {
        // Deactivates the node in slot 7 before anything else in the tree is copied or relinked.
        Board.setActive(false, (Sprite2) context.slots[7]);

        removeFrom(context, (Sprite2) Board.getRoot().slots[8]);
        Board.setInt(4, 0, context);
        initLink((Sprite2) ((Sprite2) context.slots[1]).slots[7], Board.getRoot());

        Sprite2 stageHandler = (Sprite2) context.slots[1];
        // remainingTurns is read before resetTree runs at the end, so the branches below see the
        // value from before the reset.
        int remainingTurns = getIntField0(1, context);
        // The shape count must be read before width is zeroed on the next step, because width is
        // where the count is kept.
        byte shapeCount = (byte) stageHandler.width;

        // After this the handler holds no shape count, so a second call to advance takes the final
        // else branch.
        stageHandler.width = 0;

        releasePopup(stageHandler);

        applyMode(2, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[12]);

        // Counts 4 and 5 take the same path; only 4 also sets the item state of slot 24 to 2.
        if (shapeCount == 4) {
            Sprite2 slot6 = (Sprite2) stageHandler.slots[6];
            attachNode(Board.lookupSlot(4, -2138242988), slot6);

            applyControlBase(15, (Sprite2) stageHandler.slots[6]);
            setFlagsActive(true, stageHandler);
            Board.setPhase((byte) 3, stageHandler);

            Board.setItemState((byte) 2, (Sprite2) stageHandler.slots[24]);
        } else if (shapeCount == 5) {
            Sprite2 slot6 = (Sprite2) stageHandler.slots[6];
            attachNode(Board.lookupSlot(4, -2138242988), slot6);

            applyControlBase(15, (Sprite2) stageHandler.slots[6]);
            setFlagsActive(true, stageHandler);
            Board.setPhase((byte) 3, stageHandler);
        } else if (shapeCount == 2 || shapeCount == 3) {
            // A status of 1 is set straight away only when slot 24 is not paused and the shared
            // status is not already 1. Otherwise the cells are copied and the result is checked.
            if (!Board.isGoalMet((Sprite2) stageHandler.slots[24])
                    && Board.getStatus((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]) != 1) {
                Board.setStatus((byte) 1, stageHandler);
            } else {
                Sprite2 images = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9];
                Board.copyCells(getIntField1(1, (Sprite2) stageHandler.slots[24]), images);

                // When the images are not ready, the handler goes back to phase 1 instead of
                // choosing a result.
                if (isReady(images)) {
                    Board.resetSlot(images);
                    syncRecordStore(1, (Sprite2) ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[5]).slots[0]);

                    byte result = Board.getStatus((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]);
                    if (result == 0) {
                        // A result of 0 goes to stage 23 only when field 4 of the images is 7; any
                        // other value gives status 6.
                        if ((byte) Board.getShort(4, images) == 7) {
                            Board.setStage(23, stageHandler);
                        } else {
                            Board.setStatus((byte) 6, stageHandler);
                        }
                    } else if (result == 1) {
                        Board.setStatus((byte) 7, stageHandler);
                    } else if (result == 2) {
                        Board.setStatus((byte) 7, stageHandler);
                    }
                } else {
                    Board.setPhase((byte) 1, stageHandler);
                }
            }
        } else if (shapeCount == 6 || shapeCount == 7) {
            // When remainingTurns is 3, the handler stays in the stage and returns to phase 1.
            if (remainingTurns == 3) {
                Board.setPhase((byte) 1, stageHandler);
            } else {
                // Count 7 goes to stage -63 and count 6 goes to stage 27.
                int toStage = shapeCount == 7 ? -63 : 27;
                Board.setStage(toStage, stageHandler);
            }
        } else {
            if (remainingTurns == 3) {
                Board.setPhase((byte) 1, stageHandler);
            } else {
                Board.setStage(-63, stageHandler);
            }
        }

        // The tree is reset on every path, after the new phase, status or stage has been set.
        resetTree(stageHandler);
    }

    /**
     * Creates the node for the given code, or runs the code's action and
     * returns null.
     *
     * @param code the code selecting the variant
     * @param parent the parent container
     * @return a new node, or null
     */
    private static Sprite2 createForCode(int code, Sprite2 parent) {
        // Most codes fill newObj and a few fill newObj2. When both are set, newObj2 wins at the
        // end.
        Sprite2 newObj = null;
        Sprite2 newObj2 = null;
        switch (code) {
            // This code never creates a node, so the method always returns null for it.
            case -100: {
                // Opens the buy link in the platform browser when browser launch is enabled
                dismissOverlay((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                String appProperty = ((MIDlet) Board.app).getAppProperty("Buy-URI");
                Sprite2 store = Board.root;
                // Slot 2 of the store is created on demand, so it exists even when the buy link
                // turns out to be empty.
                if ((Sprite2) store.slots[2] == null) {
                    Sprite2 created = new Sprite2(2);
                    store.slots[2] = created;
                }
                Attributes uri = Board.toText(appProperty);
                // A zero first character means there is no Buy-URI property text, so nothing is
                // launched.
                if (uri.data[0] == 0) {
                    break;
                }
                String url = bytesToString(uri, 0, Board.textLength(uri.data));
                BoardMIDlet app = Board.app;
                Attributes enabled = readAppProperty(Board.toText("Browser-Launch-Enabled"));
                String flag = bytesToString(enabled, 0, Board.textLength(enabled.data));
                // The launch happens only when the Browser-Launch-Enabled value is exactly "1".
                if (flag != null && flag.equals("1")) {
                    try {
                        // In MIDP, a true result means the MIDlet must exit before the platform
                        // can serve the request, so the app exits here.
                        if (((MIDlet) app).platformRequest(url)) {
                            Board.exit(app);
                        }
                    } catch (Throwable e1) {
                        // the platform refused the request
                    }
                }
                break;
            }
            case -99:
                newObj = new Sprite2(33, -2140536764, 18, 16, 16, -53, 11);
                break;
            case -98:
                newObj = new Sprite2(34, -2140536764, 17, -100, 15, -53, 11);
                break;
            case -97:
                newObj = new Sprite2(32, -2140536764, 17, -100, 15, -53, 11);
                break;
            case -96:
                newObj = new Sprite2(31, -2140536764, 14, -100, 15, -54, 7);
                break;
            case -39:
                relinkChildren(lookupValue(-96, parent), parent);
                break;
            case -26:
                newObj = new Sprite2(28, -2140372923, 28, -54, 9, 100);
                break;
            case -25:
                newObj = new Sprite2(27, -2140372923, -53, -54, 8, 100);
                break;
            case -24:
                newObj = new Sprite2(10, -2141192128, 172);
                break;
            case -23:
                newObj = new Sprite2(11, -2141355969, 140);
                break;
            case -22:
                newObj = new Sprite2(17, -2140864446, 161);
                break;
            // A stage of the stage map (17) starts the game as -20 does, in the stage's mode.
            case 17:
                newObj = createForCode(-20, parent);
                Board.createStageChild((Sprite2) Board.getRoot().slots[6], newObj);
                break;
            case -20:
                newObj = new Sprite2(35, 2293830, 164);
                newObj.slots[2] = new Sprite2(22);
                break;
            // After a game, -63 leads to the menu, as -18 does, and 27 to the stage map; 28, the
            // answer of question -26 that does not exit (where -25 has close), to the menu too.
            case 28:
            case -63:
            case -18:
                newObj2 = new Sprite2(9, -2141519810, 47);
                break;
            case -17:
                newObj = new Sprite2(5, -2142666697, 6000, 3);
                break;
            case -14:
                newObj = new Sprite2(7, -2139881399, -44, -45, 13, 35);
                break;
            case -9:
                newObj2 = new Sprite2(18, -2142175174, 79);
                newObj2.slots[2] = new Sprite2(22);
                break;
            case -8:
                newObj2 = new Sprite2(8, -2142175174, 79);
                newObj2.slots[2] = new Sprite2(22);
                break;
            case -3:
                newObj = new Sprite2(4, -2142339015, 3000, 3);
                break;
            case -2:
                newObj = new Sprite2(2, -2142502856, 3000, 3);
                break;
            case 16:
                newObj = new Sprite2(134);
                break;
            // The mode-select list (screen 13, entry 80) and the list of type 162 (screen 14,
            // entry 81), from the main menu.
            case -13:
                newObj = new Sprite2(16);
                break;
            case -12:
                newObj = new Sprite2(14, -2138570671, 162);
                break;
            case 27:
                newObj = new Sprite2(12, -2141028287, 175);
                break;
            default: break;
        }
        // newObj2 takes priority over newObj when the node is returned.
        if (newObj2 != null)
            newObj = newObj2;
        return newObj;
    }

    /**
     * Handles an event code sent to a node.
     *
     * @param context the sending node
     * @param event the event code
     * @param arg the event argument
     * @param obj the receiving node
     * @return true if the event was handled
     */
    public static boolean dispatchEvent(Sprite2 context, int event, int arg, Sprite2 obj) {
        int state = obj.state;
        switch (state) {
            case 7:
                // State 7 passes every event on to the board's key handler.
                return Board.handleKey(context, event, arg, obj);

            case 14:
                switch (event) {
                    case -115:
                        // When obj already has a chained child in slot 5, the event is forwarded
                        // to that child and obj is cleared.
                        if (obj.slots[5] != null) {
                            setParent(null, obj);
                            dispatchChain(context, event, arg, (Sprite2) obj.slots[5]);
                        } else {
                            Sprite2 root = Board.getRoot();
                            // The previous overlay in root slot 7 is dismissed with -116 before
                            // obj takes its place.
                            dispatchChain((Sprite2) root.slots[7], -116, -1, obj);
                            root.slots[7] = obj;
                            setShortField2At(7, (short) 0, root);
                            Sprite2 currentRoot = Board.getRoot();
                            Sprite2 topDialog = (Sprite2) currentRoot.slots[7];
                            Sprite2 dialogChild = (Sprite2) topDialog.slots[5];
                            // With a dialog child, the root moves to phase 1 and forwards -117 to
                            // the child. Without one, slot 7 is emptied and the overlay is
                            // cleared.
                            if (dialogChild != null) {
                                Sprite2 rootDlg = Board.getRoot();
                                setShortField2At(7, (short) 1, rootDlg);
                                initLink(rootDlg, Board.getRoot());
                                dispatchChain((Sprite2) rootDlg.slots[7], -117, -3, dialogChild);
                            } else {
                                initLink(currentRoot, Board.getRoot());
                                currentRoot.slots[7] = null;
                                setParent(null, topDialog);
                            }
                        }
                        return true;
                    case -117: {
                        Sprite2 root = Board.getRoot();
                        // The phase is read before slot 7 changes, and it decides whether the top
                        // dialog comes from the root or from obj.
                        byte phase = (byte) getShortField2(7, root);
                        Sprite2 topDlg;
                        if (phase == 1) {
                            topDlg = (Sprite2) root.slots[7];
                        } else {
                            topDlg = (Sprite2) obj.slots[5];
                        }
                        Sprite2 tag = null;
                        if (topDlg != null) {
                            // The tag is moved from the top dialog only when obj has none of its
                            // own.
                            if (getTagNode(obj) == null) {
                                tag = getTagNode(topDlg);
                            }

                            if (phase == 1) {
                                dispatchChain(topDlg, -116, -1, obj);
                                root.slots[7] = obj;
                            } else if (phase == 2) {
                                setParent(null, topDlg);
                            }

                            if (tag != null) {
                                setParent(tag, obj);
                            }
                        }
                        Board.unlinkRoot(root);
                        initLink(obj, Board.getRoot());
                        // The root's phase is reset to 0 once obj is linked in.
                        setShortField2At(7, (short) 0, root);
                        return true;
                    }
                    case -116:
                        // Dismiss all chained dialogs up to obj
                        {
                            // obj must be reachable from context through the slot 5 chain.
                            Sprite2 current = context;
                            while (current != obj) {
                                Sprite2 next = (Sprite2) current.slots[5];
                                // Each link is cleared before its target is released, so a node is
                                // never visited twice.
                                current.slots[5] = null;
                                dispatchChain(current, -118, -1, next);
                                current = next;
                            }
                        }
                        return true;
                    case -118:
                        setParent(null, context);
                        return true;
                    default:
                        return false;
                }

            case 132:
                if (-124 == event) {
                    // The slot count is read again on each pass, and assigning it to i below stops
                    // the loop after the first match.
                    for (int i = 0; i < Board.getInt(1, obj); i++) {
                        Sprite2 entry = itemAt(i, obj);
                        if (attachNode(context, entry)) {
                            // Bit 4 of state field 6 decides whether the matched slot is marked
                            // with fade-in.
                            Board.selectItem(i, ((byte) getShortField2(6, obj) & 4) != 0, obj);
                            dispatchChain(obj, -111, arg, obj);
                            // ends the loop after the first match
                            i = Board.getInt(1, obj);
                        }
                    }
                }
                return Board.handleKey(context, event, arg, obj);

            case 44:
                // Only events -121 to -119 with node 5 are handled. -121 sets the flag false; -120
                // and -119 set it true.
                if (event >= -121 && event <= -119 && arg == 5) {
                    Board.setFlagState(event != -121, obj);
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Handles a key code for the given node.
     * @param key key code
     * @param node the node
     * @return true if the key was consumed
     */
    private static boolean handleKeyInternal(int key, Sprite2 node) {
        int state = node.state;
        switch (state) {
            case 16:
                if (key == 17) {
                    Sprite2 board = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10];
                    int count = Board.getInt(1, (Sprite2) node.slots[10]);
                    // changed is computed once, before the loop, and the same value is applied to
                    // every entry with a non-zero field 4.
                    boolean changed = entryCount(board) != imageCount((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9]);
                    for (int i = 0; i < count; i++) {
                        Sprite2 entry = itemAt(i, (Sprite2) node.slots[10]);
                        if (getShortField2(4, entry) != 0) {
                            Sprite2 slot = getTagAt(1, entry);
                            Board.selectItem(changed ? 1 : 0, false, slot);
                            Board.setUnlocked(i, changed, board);
                            Board.setActive(changed, (Sprite2) node.slots[6]);
                        }
                    }
                }
                // This case always returns false, so the key is still passed on after the update.
                return false;

            case 164:
                // The key is delegated to the node in slot 13 only when field 0 equals 3.
                if (Board.getModeValue(0, node) == 3
                        && handleKeyInternal(key, (Sprite2) node.slots[13])) {
                    return true;
                }
                return false;

            case 8: {
                boolean handled = true;
                // Slot 2 is tested before slot 0. A match on slot 0 copies slot 2 into slot 0 and
                // then zeroes slot 2, so this order must be kept.
                if (key == getIntField0(2, node)) {
                    Board.setInt(2, 0, node);
                } else if (key == getIntField0(0, node)) {
                    Board.setInt(0, getIntField0(2, node), node);
                    Board.setInt(2, 0, node);
                }
                // Only keys 2 and 15 count as handled, whatever happened above.
                switch (key) {
                    case 2:
                    case 15:
                        holdDown(false, (Sprite2) node.slots[1]);
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }

            case 134: {
                // Cycles the selection between 6 and 13
                if (((Sprite2[]) ((Sprite2) Board.getRoot().slots[12]).slots[4])[17].flags != 0) {
                    int current = getIntField0(4, node);
                    int next = current;
                    // The range 6 to 13 wraps around: 13 + 1 gives 6, and 6 - 1 gives 13. Any key
                    // other than 3 or 4 leaves the value unchanged.
                    if (key == 4) {
                        next = current + 1;
                        if (next > 13) {
                            next = 6;
                        }
                    } else if (key == 3) {
                        next = current - 1;
                        if (next < 6) {
                            next = 13;
                        }
                    }
                    // The label and refresh are updated only when the value actually changes.
                    if (getIntField0(4, node) != next) {
                        Board.setInt(4, next, node);
                        Sprite2 label = ((Sprite2[]) ((Sprite2) node.slots[10]).slots[6])[0];
                        attachNode(Board.labelFor(next, node), label);
                        Board.refresh((Sprite2) node.slots[10]);
                    }
                }
                // The key is never reported as consumed, even when the selection moves.
                return false;
            }

            case 3:
                return false;

            default:
                return false;
        }
    }

    /**
     * Tells whether the node or one of its child nodes is occupied.
     * @param node the node
     * @return true if any checked slot is occupied
     */
    public static boolean isAnimating(Sprite2 node) {
        // The default case follows slot 4 without a null check, so the slot 4 chain must end at a
        // node whose state is one of the listed cases.
        int state = node.state;
        switch (state) {
            case 71:
                if (!isOccupied((byte) 12, (Sprite2) node.slots[3]) && !isOccupied((byte) 5, (Sprite2) node.slots[3]) &&
                    !isAnimating((Sprite2) node.slots[31]) && !isAnimating((Sprite2) node.slots[4])) return false;
                return true;

            case 118:
                if (!isOccupied((byte) 7, (Sprite2) node.slots[3]) &&
                    !isAnimating((Sprite2) node.slots[4])) return false;
                return true;

            case 1:
                if (!isOccupied((byte) 7, (Sprite2) node.slots[3]) && !isOccupied((byte) 11, (Sprite2) node.slots[3]) &&
                    !isOccupied((byte) 10, (Sprite2) node.slots[3]) && !isAnimating((Sprite2) node.slots[4])) return false;
                return true;

            case 83:
                // State 83 checks slot 1, not slot 3, and does not recurse.
                return isOccupied((byte) 8, (Sprite2) node.slots[1]);

            case 153:
                if (!isAnimating((Sprite2) node.slots[4]) && !isAnimating((Sprite2) node.slots[31]) &&
                    !isOccupied((byte) 5, (Sprite2) node.slots[3])) return false;
                return true;

            case 26:
                if (!isOccupied((byte) 6, (Sprite2) node.slots[3]) && !isOccupied((byte) 7, (Sprite2) node.slots[3]) &&
                    !isAnimating((Sprite2) node.slots[4])) return false;
                return true;

            case 96:
                if (!isAnimating((Sprite2) node.slots[4]) && !isOccupied((byte) 5, (Sprite2) node.slots[3]) &&
                    !isOccupied((byte) 14, (Sprite2) node.slots[3])) return false;
                return true;

            case 81: {
                // State 81 checks the shared context in root slot 12, not its own slots.
                Sprite2 ctx = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[0];
                if (!isOccupied((byte) 4, ctx) && !isOccupied((byte) 15, ctx) &&
                    !isOccupied((byte) 16, ctx)) return false;
                return true;
            }

            default: return isAnimating((Sprite2) node.slots[4]);
        }
    }

    /**
     * Releases the child nodes held by the given node.
     * @param obj the node to tear down
     */
    public static void dispose(Sprite2 obj) {
        int state = obj.state;

        switch (state) {

        case 180: {
            // The 40 rows of slot 6 are scanned, 10 cells each (a cell above row 20 shows in the
            // layers' margin, and a stage played again keeps the layers). Only busy rows are
            // visited.
            for (int i = 0; i < 40; i++) {
                Sprite2 row = ((Sprite2[]) ((Sprite2) obj.slots[1]).slots[6])[i];
                if (Board.isBusy(row)) {
                    for (int j = 0; j < 10; j++) {
                        if (Board.hasCell(j, row)) {
                            clearNode(null, ((Cell[]) row.slots[0])[j].clip);
                        }
                    }
                }
            }
            obj.slots[0] = null;
            break;
        }

        case 81: {
            // The counts in fields 3 and 4 are read before they are zeroed below. Moving the
            // resets up would skip these loops.
            for (int l = 0; l < getIntField0(3, obj); l++) {
                Sprite2 entry = ((Sprite2[]) obj.slots[1])[l];
                initLink((Sprite2) null, 0, entry);
                setShortSlot((short[]) null, entry);
            }
            Board.setInt(2, 0, obj);
            for (int l = 0; l < getIntField0(4, obj); l++) {
                if (((Sprite2[]) obj.slots[3])[l] != null) {
                    disposeChild(((Sprite2[]) obj.slots[3])[l], obj);
                }
            }
            Board.setInt(4, 0, obj);
            // The second pass covers all 10 entries of slot 3 and nulls each one before the array
            // is dropped.
            for (int l = 0; l < 10; l++) {
                if (((Sprite2[]) obj.slots[3])[l] != null) {
                    disposeChild(((Sprite2[]) obj.slots[3])[l], obj);
                    ((Sprite2[]) obj.slots[3])[l] = null;
                }
            }
            obj.slots[1] = null;
            obj.slots[3] = null;
            obj.slots[6] = null;
            for (int l = 0; l < getIntField0(0, obj); l++) {
                setParent(null, ((Sprite2[]) obj.slots[4])[l]);
            }
            obj.slots[4] = null;
            // Slot 5 is expected to hold at least 4 nodes; each is deactivated before it is
            // cleared.
            for (int l = 0; l < 4; l++) {
                Board.setActive(false, ((Sprite2[]) obj.slots[5])[l]);
                setParent(null, ((Sprite2[]) obj.slots[5])[l]);
            }
            obj.slots[5] = null;
            break;
        }

        case 97: {
            // The cleanup runs only when slot 6 exists and is attached.
            if (obj.slots[6] != null && Board.isAttached((Sprite2) obj.slots[6])) {
                Sprite2 cpmA = (Sprite2) obj.slots[12];
                Board.setState(Board.getCell((Sprite2) obj.slots[12]), (short) 45, cpmA);
                Sprite2 cpmB = (Sprite2) obj.slots[13];
                Board.setState(Board.getCell((Sprite2) obj.slots[13]), (short) 45, cpmB);
                setParent(null, (Sprite2) obj.slots[9]);
                setParent(null, (Sprite2) obj.slots[10]);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Binds an entity to its parent and builds its layout and grid data.
     * @param parent the parent container
     * @param entity the entity
     */
    private static void linkParent(Sprite2 parent, Sprite2 entity) {
        // Slot 5 must be set first, because slots 4 and 8 are read through it.
        entity.slots[5] = parent;
        entity.slots[4] = ((Sprite2) entity.slots[5]).slots[11];
        entity.slots[8] = ((Sprite2) entity.slots[5]).slots[14];

        Sprite2 targetTree = (Sprite2) entity.slots[8];
        Sprite2 firstEntry = (Sprite2) ((Sprite2) ((Sprite2) entity.slots[25]).slots[3]).slots[0];
        for (Sprite piece = firstChild(firstEntry); piece != null; piece = piece.next) {
            // Only entries in no layer yet (index -1) are initialised into the target tree, with
            // the picture of their block type.
            if (piece.index == -1) {
                fillPieceCells(Board.cellType(Board.firstCell(piece.cells)), piece);
                setGlyphIndex(piece, (byte) 3, targetTree);
            }
        }

        Sprite2 layout = (Sprite2) entity.slots[4];
        int totalRows;
        if (entity.state != 118) {
            // Example: a tag of 3 gives 3 * 2 + 6 = 12 rows. State 118 takes the count from cell
            // 25 instead.
            totalRows = getTag(entity) * 2 + 6;
        } else {
            totalRows = getIntField1(25, entity);
        }
        addSlot((byte) 15, 300, totalRows, layout);

        Sprite2 entry = newChildNode(2293830);
        Sprite2 sheet = (Sprite2) entry.slots[1];
        short[] data0 = (short[]) Board.elementAt(30, sheet);
        // The three data arrays are copied into slots 28 to 30 before the temporary sprite is
        // released.
        entity.slots[28] = data0;
        short[] data1 = (short[]) Board.elementAt(31, sheet);
        entity.slots[29] = data1;
        short[] data2 = (short[]) Board.elementAt(32, sheet);
        entity.slots[30] = data2;
        Board.free(entry);

        Sprite2 grid = (Sprite2) entity.slots[4];
        Sprite2 raw = newChildNode(-2140209081);
        Sprite2 cfg = (Sprite2) raw.slots[1];
        // Kind 10 uses data entry 1, while other grid entities use entry 0. Non-grid entities
        // leave slot 7 untouched.
        if (Board.getKind(entity) == 10) {
            grid.slots[7] = new short[1][];
            ((short[][]) grid.slots[7])[0] = (short[]) Board.elementAt(1, cfg);
        } else if (isGrid(entity)) {
            grid.slots[7] = new short[1][];
            for (int i = 0; i < 1; i++) {
                ((short[][]) grid.slots[7])[i] = (short[]) Board.elementAt(0 + i, cfg);
            }
        }
        Board.free(raw);
        // The second layout pass runs after the grid data has been attached.
        addSlot((byte) 16, 50, 4, (Sprite2) entity.slots[4]);
    }

    /**
     * Loads the cursors for one slot and wires up its nodes.
     * @param variant 0 for the first variant, anything else for the second
     * @param index slot index
     * @param owner the owning node
     */
    public static void setupCursor(int variant, int index, Sprite2 owner) {
        Sprite2 source = (Sprite2) ((Sprite2) owner.slots[4]).slots[1];

        int activeCells;
        // Variant 0 uses 56 when field 17 is 12 and 65 otherwise; any other variant uses 70.
        if (variant == 0) {
            if (getIntField0(17, owner) == 12) {
                activeCells = 56;
            } else {
                activeCells = 65;
            }
        } else {
            activeCells = 70;
        }
        Board.setInt(1, activeCells, source);

        int count = Board.countEntries(-1, source);

        Sprite2 goal;
        // With no entries, slot 1 is not replaced, so slot 1 must already hold at least one cursor
        // for use below.
        if (count > 0) {
            owner.slots[1] = new Cursor[count];
            for (int i = 0; i < count; i++) {
                ((Cursor[]) owner.slots[1])[i] = (Cursor) Board.elementAt(-1, source);
            }
            Board.setInt(15, count, owner);
            ((Sprite2[]) owner.slots[8])[index] = (Sprite2) Board.elementAt(67, source);
            ((Sprite2[]) owner.slots[10])[index] = (Sprite2) Board.elementAt(68, source);
            goal = (Sprite2) Board.elementAt(69, source);
        } else {
            ((Sprite2[]) owner.slots[8])[index] = (Sprite2) Board.elementAt(-1, source);
            ((Sprite2[]) owner.slots[10])[index] = (Sprite2) Board.elementAt(-1, source);
            goal = (Sprite2) Board.elementAt(-1, source);
        }

        setParent((Sprite2) owner.slots[9], goal);
        setParent((Sprite2) owner.slots[9], ((Sprite2[]) owner.slots[10])[index]);
        ((Sprite2[]) owner.slots[5])[index] = new Sprite2(goal, ((Cursor[]) owner.slots[1])[0]);
        addToRegistry(((Sprite2[]) owner.slots[8])[index]);
        Board.setInt(2, 0, ((Sprite2[]) owner.slots[8])[index]);
        Board.seekEffect(0, 0, ((Sprite2[]) owner.slots[8])[index]);
        moveToFront(((Sprite2[]) owner.slots[8])[index]);
        ((Node[]) owner.slots[3])[index] = (Node) getTagAt(1, (Sprite2) owner.slots[6]);
        clearNode(((Sprite2[]) owner.slots[10])[index], ((Node[]) owner.slots[3])[index]);
        stopPlayback(((Node[]) owner.slots[3])[index]);
    }

    /**
     * Writes the state of a node to a record.
     * @param record the record being written
     * @param obj the node to save
     */
    private static void saveState(Sprite2 record, Sprite2 obj) {
        int state = obj.state;
        switch (state) {

        case 143: {
            short feverFlag = ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]).height;
            short score = Board.getVolume();
            short level = Board.getLevelOf(obj);
            // The order of the writes below is the record layout, and any reader must follow the
            // same sequence.
            Board.setFlag(feverFlag != 0, record);
            writeInt(score, record);
            writeInt(level, record);
            Board.markFlag(true, record);
            break;
        }

        case 87: {
            writeByte((byte) obj.y, record);
            writeByte((byte) obj.height, record);
            writeByte((byte) obj.width, record);
            writeInt(getIntField0(0, obj), record);
            Board.setFlag(obj.flags != 0, record);
            Board.markFlag(true, record);
            break;
        }

        case 109: {
            writeInt(getIntField1(2, obj), record);
            writeInt(getIntField1(3, obj), record);
            writeByte((byte) Board.getShort(6, obj), record);
            Board.setFlag(Board.getShort(0, obj) != 0, record);
            writeByte((byte) Board.getShort(5, obj), record);
            writeInt(getIntField1(6, obj), record);
            Board.setFlag(obj.x != 0, record);
            Board.setFlag(obj.height != 0, record);
            Board.setFlag(obj.flags != 0, record);
            // Fourteen flag and byte pairs are written, followed by 32 byte and short pairs.
            for (int i = 0; i < 14; i++) {
                Board.setFlag(((boolean[]) obj.slots[2])[i], record);
                writeByte((byte) ((int[]) obj.slots[8])[i], record);
            }
            for (int i = 0; i < 32; i++) {
                writeByte(((byte[]) obj.slots[4])[i], record);
                Board.writeShort(((short[]) obj.slots[10])[i], record);
            }
            Board.markFlag(true, record);
            break;
        }

        default: {
            Board.setMode(0, obj);
            int active;
            // Any non-zero height is saved as 1.
            if (obj.height != 0) {
                active = 1;
            } else {
                active = 0;
            }
            writeInt(active, record);
            appendBytes((byte[]) obj.slots[1], Board.getCount(obj), record);
            // The flags are cleared only after the data has been written.
            obj.flags = 0;
            break;
        }
        }
    }

    /**
     * Takes the next piece from the bag, refilling the bag after seven draws,
     * and sets it up as the target's current piece.
     * @param target the playing field node
     * @return the new current piece, or null when the bag is inactive
     */
    public static Sprite nextPiece(Sprite2 target) {
        Sprite2 bag = (Sprite2) target.slots[23];
        Sprite current;
        if (bag.state != 66) {
            // The front piece is kept before slot 0 is refilled from the bag sequence at the
            // current counter.
            Sprite first = ((Sprite[]) bag.slots[1])[0];
            Sprite[] queue = (Sprite[]) bag.slots[1];
            Sprite2 bagSlot = (Sprite2) bag.slots[2];
            queue[0] = newPiece(((byte[]) bag.slots[3])[getIntField0(0, bag)], bagSlot);
            Board.setInt(0, getIntField0(0, bag) + 1, bag);
            // Example: a counter of 6 becomes 7, the bag is refreshed, and the counter goes back
            // to 0, so each cycle draws seven pieces.
            if (getIntField0(0, bag) == 7) {
                Board.refillBag(bag);
                Board.setInt(0, 0, bag);
            }
            current = first;
        } else {
            current = null;
        }
        target.slots[9] = current;
        setGlyphIndex((Sprite) target.slots[9], (byte) 4, (Sprite2) ((Sprite2) target.slots[5]).slots[14]);

        Sprite piece = (Sprite) target.slots[9];
        // The current piece is given its slots from the shape table, then starts not falling fast
        // and not grounded.
        addSlotsFor(Board.getPieceAt(piece.kind), 19, piece);
        piece.alternate = false;
        piece.grounded = false;

        int kind = target.state;
        if (kind != 69) {
            if (kind != 52) {
                Sprite2 holder = (Sprite2) target.slots[4];
                Board.markFlag(Board.checkPiece((Sprite) target.slots[9], target), holder);
            } else {
                initSlots(Board.getSlotEntry(0, (Sprite2) target.slots[23]), getIntField1(27, target), target);
                Sprite2 holder = (Sprite2) target.slots[4];
                Board.markFlag(Board.checkPiece((Sprite) target.slots[9], target), holder);
                setIntFieldAt(24, getIntField1(26, target), target);
            }
        } else {
            byte pieceType = Board.toPieceType(Board.toText(((Sprite) target.slots[9]).label));
            // A piece type of 3 leaves byte 6 unchanged. Byte 9 is always copied from field 6
            // afterwards.
            if (pieceType != 3) {
                Board.setByte(6, pieceType, target);
            }
            Board.setByte(9, (byte) Board.getShort(6, target), target);
            Board.setState(5, (short) 1, target);
            Board.setState(4, (short) 1, target);
            Sprite2 holder = (Sprite2) target.slots[4];
            Board.markFlag(Board.checkPiece((Sprite) target.slots[9], target), holder);
        }
        return (Sprite) target.slots[9];
    }


    public static void holdPiece(Sprite2 mode) {
        if (mode.height == 0) return;

        // Only piece types 4 and 5 start a new turn; other types leave the board as it is.
        if (classifyType((Sprite2) mode.slots[7]) == 4 || classifyType((Sprite2) mode.slots[7]) == 5) {
            Board.prepareTurn(mode);
            ((Sprite) mode.slots[9]).alternate = false;
            Board.clearLayer((Sprite2) mode.slots[4]);

            // With slot 11 empty the current piece moves into it and nextPiece() supplies the next one;
            // otherwise slots 9 and 11 swap so the held piece comes back into play.
            if (mode.slots[11] == null) {
                mode.slots[11] = mode.slots[9];
                nextPiece(mode);
                Board.setValue(2, (short) 0, mode);
            } else {
                Sprite held = (Sprite) mode.slots[11];
                mode.slots[11] = mode.slots[9];
                mode.slots[9] = held;
                Board.setValue(2, (short) 0, mode);
                Sprite2 layer = (Sprite2) mode.slots[4];
                // Scrolls the layer to the piece just swapped in so it is shown.
                Board.markTopOut(Board.blockedFlag((Sprite) mode.slots[9], mode), layer);
            }

            Sprite piece = (Sprite) mode.slots[9];
            // The incoming piece starts at row 19 in a column chosen from its kind.
            setOrigin(Board.startColumn(piece.kind), 19, piece);
            piece.alternate = false;
            piece.marked = false;
            ((Sprite) mode.slots[11]).counter = 0;

            Sprite2 screen = (Sprite2) mode.slots[5];
            Sprite2 screenMode = (Sprite2) screen.slots[24];
            Board.addSprite((Sprite) screenMode.slots[11], (byte) 6, (Sprite2) screen.slots[14]);
            attachPiece((Sprite) screenMode.slots[9], (byte) 4, (Sprite2) screen.slots[14]);

            // Cleared before initLayout so the early return at the top blocks a second advance
            // until height is set again.
            mode.height = 0;
            initLayout(mode);
            setIntFieldAt(8, 19, mode);
            Board.updateHud(mode);

            Board.redraw((Sprite2) mode.slots[5]);
            Board.triggerEvent((byte) 4, mode);
        }
    }

    public static void openList(Sprite2 screen) {
        stopMusic((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
        propagateToChildren(false, screen);
        updateChain((Sprite2) screen.slots[24]);

        if (screen.slots[16] != null) {
            releaseHeldPiece((Sprite2) screen.slots[16]);
            releasePopup(screen);
        }

        if (canUpdate((Sprite2) screen.slots[8]) && hasLoaded((Sprite2) screen.slots[15])) {
            dispatch((Sprite2) screen.slots[15]);
            setParent((Sprite2) screen.slots[8], (Sprite2) screen.slots[15]);

            Sprite2 list = (Sprite2) screen.slots[15];
            int count = Board.getInt(1, (Sprite2) list.slots[3]);
            Sprite2 panel = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[21];

            for (int i = 0; i < count; i++) {
                Sprite2 item = itemAt(i, (Sprite2) list.slots[3]);
                Board.setStates(false, false, item);
                Board.addChild(item, panel);
            }

            Board.setFlag(0, true, (Sprite2) list.slots[3]);
            Board.resetLayout((Sprite2) list.slots[4]);
            Board.setVisible(true, (Sprite2) list.slots[4]);

            Sprite2 anchor = (Sprite2) screen.slots[6];
            setText(Board.lookup(1, -2138242988), anchor);
            setFlagFromInt(-69, (Sprite2) screen.slots[6]);

            Sprite2 anchor2 = (Sprite2) screen.slots[5];
            setText(Board.lookup(0, -2138242988), anchor2);
            setFlagFromInt(13, (Sprite2) screen.slots[5]);
        }

        Sprite2 timer = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[12];
        setMode(3, timer);
        Board.sendEvent((byte) 6, screen);
    }

    public static void syncProperty(int mode, boolean increment, Sprite2 target, Sprite2 source) {
        if (increment) {
            short extra = 0;
            short extra2 = 0;

            if (mode == 1 || mode == 2 || mode == 3) {
                int[] attrs = (int[]) target.slots[2];
                // The low byte of flags chooses whether the stored offsets at indices 4 and 5 are
                // added to the base values at 0 and 1.
                if ((byte) target.flags != 0) {
                    extra = (short) (attrs[0] + attrs[4]);
                } else {
                    extra = (short) attrs[0];
                }

                attrs = (int[]) target.slots[2];
                if ((byte) target.flags != 0) {
                    extra2 = (short) (attrs[1] + attrs[5]);
                } else {
                    extra2 = (short) attrs[1];
                }
            }

            switch (mode) {
                case 1:
                    setPosition(extra, extra2, source);
                    break;
                case 2:
                    Board.configure(extra, extra2, source);
                    break;
                case 3:
                    // Centres a box of size extra by extra2 on the source, e.g. x 10, width 40,
                    // extra 20 gives 10 + 20 - 10 = 20.
                    short targetX = (short) (Board.getX(source) + (Board.getWidth(source) >> 1) - (extra >> 1));
                    short targetY = (short) (getY(source) + (Board.getHeight(source) >> 1) - (extra2 >> 1));
                    Board.setBounds(targetX, targetY, extra, extra2, source);
                    break;
                case 4:
                    short[] pos = computeBounds(target);
                    Board.setBounds(pos[0], pos[1], pos[2], pos[3], source);
                    break;
                case 5:
                    // Visibility follows the low bit of the slot sum: odd shows, even hides.
                    Board.setVisible((sumSlots(target) & 1) != 0, source);
                    break;
            }
        } else {
            // Writing back: modes 2 and 3 both store size, mode 1 stores position, mode 5 stores
            // completion as 1 or 0.
            switch (mode) {
                case 1:
                    ((int[]) target.slots[2])[4] = source.x;
                    ((int[]) target.slots[2])[5] = source.y;
                    break;
                case 2:
                case 3:
                    ((int[]) target.slots[2])[4] = source.width;
                    ((int[]) target.slots[2])[5] = source.height;
                    break;
                case 4:
                    setStats(source.x, source.y, source.width, source.height, target);
                    break;
                case 5:
                    ((int[]) target.slots[2])[4] = isDone(source) ? 1 : 0;
                    break;
            }
        }
    }

    public static int pickAnimationFrame(Sprite2 lm) {
        Sprite2 controlSprite = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10];
        Sprite2 animSprite = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1];

        byte controlState = Board.getMode(controlSprite);
        byte actionSlot = (byte) animSprite.x;

        if (actionSlot != -1) {
            Board.setFrame(actionSlot, animSprite);
        }

        byte currentFrame = getFrame(animSprite);

        // A random frame is chosen only when control is active and no frame is set yet; control
        // state 0 restores the default frame instead.
        if (controlState != 0 && currentFrame == -1) {
            boolean modeOne = Board.getMode((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]) == 1;
            byte poolSize = (byte) Board.readValue(6, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9]);
            // True when poolSize is even, e.g. 6 gives 3*2 == 6, 7 gives 3*2 != 7.
            boolean evenPool = (byte) (poolSize / 2) * 2 == poolSize;
            boolean evenInModeOne = modeOne && evenPool;
            // Highest pick index: half the pool, one less when mode 1 and an even pool, e.g. pool
            // 6 in mode 1 gives 2.
            int upper = (byte) (poolSize / 2) - (evenInModeOne ? 1 : 0);
            byte selectedFrame = 0;
            if (upper != 0) {
                // Picks an even frame 0, 2, 4 ... up to 2*upper; nextRandom is assumed
                // non-negative so the remainder stays in range.
                int pickIndex = Board.nextRandom(false) % (upper + 1);
                selectedFrame = (byte) (pickIndex * 2);
            }

            byte chosenSlot = selectedFrame;

            // Outside mode 1 any non-zero pick is shifted to the odd frame just below it, e.g. 4
            // becomes 3; frame 0 stays 0.
            byte nextSlot = (byte) (chosenSlot - ((chosenSlot != 0 && !modeOne) ? 1 : 0));

            Board.setFrame(nextSlot, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]);

        } else if (controlState == 0) {
            Board.setFrame(defaultFrame(controlSprite), animSprite);
        }

        // Maps frames 0..7 to fixed result codes; any other frame, including -1 when none was set,
        // falls to 86.
        switch (getFrame((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1])) {
            case 0:
                return 1441836;
            case 1:
                return 1474605;
            case 2:
                return 1507374;
            case 3:
                return 1540143;
            case 4:
                return 1572912;
            case 5:
                return 1605681;
            case 6:
                return 1638450;
            case 7:
                return 1671219;
            default:
                return 86;
        }
    }

    public static boolean fillRandomSlots(short flags, short count, Sprite2 mode) {
        Sprite2 board = (Sprite2) mode.slots[25];
        boolean full = false;

        // When row 0 is not empty (the stack is at the top) nothing is shifted or added and the
        // method returns true; the shift below starts one row above the top row (int 1).
        if (!isEmptyRow(((Sprite2[]) board.slots[6])[0])) {
            full = true;
        } else {
            // Shifts each row down one index up to 39, so the last copy fills row 39 from row 38
            // before the new row is written there.
            for (int i = getIntField0(1, board) - 1; i < 39; i++) {
                copyStateFrom(((Sprite2[]) board.slots[6])[i + 1], ((Sprite2[]) board.slots[6])[i]);
            }
        }

        if (!full) {
            Sprite2 targetRow;
            short limit = randomInRange(flags, count);
            // Assumes limit is at most ten; with all ten bits cleared the inner search would never
            // find a set bit and would not end.
            int mask = 1023;

            // clear "limit" distinct bits out of the ten column bits
            for (int i = 0; i < limit; i++) {
                int bit;
                // Picks a random start bit 0..9 and, while that bit is already cleared, moves
                // three places down; dropping below bit 3 wraps it up by ten, so the walk always
                // lands on a still-set bit within the low ten.
                for (bit = 1 << randomInRange((short) 0, (short) 9); (mask & bit) == 0; bit >>= 3) {
                    if (bit < 8) {
                        bit <<= 10;
                    }
                }
                // Clears the chosen column; 1023 is ten set bits, one per column, so after "limit"
                // passes exactly "limit" columns are empty, e.g. limit 3 leaves seven set bits.
                mask &= ~bit;
            }

            short finalMask = (short) mask;
            // The freshly generated row always goes into the bottom index 39, which the shift
            // above has freed.
            targetRow = ((Sprite2[]) ((Sprite2) mode.slots[25]).slots[6])[39];

            Board.emptyRow(mode, (byte) -1, targetRow);

            for (int x = 0; x < 10; x++) {
                if ((finalMask & (1 << x)) != 0) {
                    Sprite newSprite = createPiece((byte) 8, mode);
                    // Pieces are placed at board row 40, one below the stored row index 39.
                    setOrigin(x, 40, newSprite);
                    storeSlot(x, Board.firstCell(newSprite.cells), targetRow);
                    attachPiece(newSprite, (byte) 3, (Sprite2) mode.slots[8]);
                }
            }

            setIntFieldAt(10, getIntField1(10, mode) - 1, mode);
            Sprite2 targetChild = (Sprite2) mode.slots[25];
            Board.setInt(1, getIntField0(1, targetChild) - 1, targetChild);

            // Runs after the counters are lowered so the row shift sees the updated count.
            Board.shiftRows(0, 39, targetChild);
            drawBoard(39, (Sprite2) mode.slots[25], (Sprite2) mode.slots[4]);
            Board.playEffect((byte) 5, (Sprite2) mode.slots[3]);
        }

        return full;
    }

    public static void updateSideFlags(Sprite2 source) {
        if (source.state == 7) {
            // Skips the update when slot 7 is absent or the count is not positive.
            if (source.slots[7] == null || Board.getInt(1, source) <= 0) return;

            short[] bounds = new short[2];
            Sprite2 content = (Sprite2) source.slots[9];
            short[] itemBounds = computeBounds(findFallbackCandidate(source));
            Board.measure(bounds, itemBounds, false, content);
            Sprite2 secondArrow = (Sprite2) source.slots[8];
            setPaused(bounds[1] < 0, secondArrow);

            Sprite2 contentAgain = (Sprite2) source.slots[9];
            itemBounds = computeBounds(findCandidate(source));
            Board.measure(bounds, itemBounds, true, contentAgain);
            Sprite2 firstArrow = (Sprite2) source.slots[7];
            setPaused(bounds[1] > 0, firstArrow);
        } else {
            if (source.slots[7] != null) {
                if (!Board.isLocked(source)) {
                    int row = Board.getInt(2, source);
                    int left = -1;
                    int right = -1;
                    int limit = Board.getInt(1, source) - 1;

                    for (int i = 0; i < Board.getInt(1, source); i++) {
                        // Scans from both ends together; "right" takes the first marked index from
                        // the start and "left" the first from the end.
                        if (right == -1 && getShortField2(4, ((Sprite2[]) source.slots[6])[i]) != 0) {
                            right = i;
                        }
                        if (left == -1 && getShortField2(4, ((Sprite2[]) source.slots[6])[limit - i]) != 0) {
                            left = limit - i;
                        }
                        // Stops once either edge is found, since -1 OR any index of 0 or more is
                        // not -1.
                        if ((left | right) != -1) break;
                    }
                    Sprite2 firstArrow = (Sprite2) source.slots[7];
                    // Pauses the side control when the row lies outside the marked span.
                    setPaused(row < left, firstArrow);
                    Sprite2 secondArrow = (Sprite2) source.slots[8];
                    setPaused(row > right, secondArrow);
                } else {
                    setPaused(true, (Sprite2) source.slots[7]);
                    setPaused(true, (Sprite2) source.slots[8]);
                }
            }
        }
    }

    public static void tickTimer(int elapsed, Sprite2 timer) {
        switch (timer.state) {
            default:
                Board.setInt(1, getIntField0(1, timer) + elapsed, timer);
                if (timer.height == 0) {
                    if (getIntField0(1, timer) < getIntField0(0, timer)) {
                        // Counts in steps of 1000 per group, so count 2500 uses the entry at index
                        // 2 of slot 5.
                        int groupIndex = getIntField0(1, timer) / 1000;
                        Board.configure(((short[]) timer.slots[5])[groupIndex], (short) 2, (Sprite2) timer.slots[2]);
                    } else {
                        Board.configure((short) 129, (short) 2, (Sprite2) timer.slots[2]);
                        Board.resetSlot(timer);
                        timer.height = 1;
                    }
                } else if (Board.hasEvent((byte) 8, (Sprite2) timer.slots[1])) {
                    refreshSlot((byte) 8, (Sprite2) timer.slots[1]);
                }
                break;
            case 8:
                if (getIntField0(1, timer) > 0) {
                    // In state 8 a positive count runs down by the time elapsed; only at zero does it act
                    // and then add 30 to wait again.
                    Board.setInt(1, getIntField0(1, timer) - elapsed, timer);
                } else {
                    int targetSlot = getIntField0(2, timer);
                    // Falls back to slot 0 when slot 2 holds 0; a result of 0 does nothing.
                    if (targetSlot == 0) {
                        targetSlot = getIntField0(0, timer);
                    }

                    if (targetSlot != 0) {
                        Sprite2 slotSprite = (Sprite2) timer.slots[1];
                        if (Board.isReady(slotSprite)) {
                            switch (targetSlot) {
                                case 3:
                                case 11:
                                    shiftPiece(0, slotSprite);
                                    break;
                                case 4:
                                case 13:
                                    shiftPiece(1, slotSprite);
                                    break;
                            }
                        }

                        Board.setInt(1, getIntField0(1, timer) + 30, timer);
                    }
                }
                break;
            case 99:
                Board.setInt(2, getIntField0(2, timer) + elapsed, timer);
                // Rolls over at 1000 and refreshes the time text once per rollover.
                if (getIntField0(2, timer) >= 1000) {
                    Board.setInt(2, 0, timer);
                    formatTime(getIntField1(18, (Sprite2) timer.slots[6]), timer);
                }
                break;
        }
    }

    public static Sprite newPiece(byte slot, Sprite2 src) {
        Sprite glyph;
        Sprite2 list;

        switch (src.state) {
            default:
                // Other states build the glyph through slot 25 first, then adjust its index for
                // states 69 and 141.
                glyph = newPiece(slot, (Sprite2) src.slots[25]);
                switch (src.state) {
                    case 69:
                        // A roll of 0, 1 or 2 picks glyph 1, 6 or 3; any other roll leaves -1.
                        short roll = randomInRange((short) 0, (short) getIntField1(24, src));
                        byte size = -1;

                        if (roll == 0) {
                            size = 1;
                        } else if (roll == 1) {
                            size = 6;
                        } else if (roll == 2) {
                            size = 3;
                        }

                        setBlockType(size, glyph);
                        break;
                    case 141:
                        setBlockType(((byte[]) src.slots[31])[randomInRange((short) 0, (short) getIntField1(26, src))], glyph);
                        break;
                }
                return glyph;
            case 21:
                list = (Sprite2) src.slots[4];
                if (slot == -2) list = (Sprite2) src.slots[3];

                glyph = null;
                // Slots other than -2 and 0..6 leave glyph null, which fails at the palette lookup
                // below.
                switch (slot) {
                    case -2:
                        glyph = new Sprite(src, 0);
                        break;
                    case 0:
                        glyph = new Sprite(src, 8);
                        break;
                    case 1:
                        glyph = new Sprite(src, 1);
                        break;
                    case 2:
                        glyph = new Sprite(src, 7);
                        break;
                    case 3:
                        glyph = new Sprite(src, 6);
                        break;
                    case 4:
                        glyph = new Sprite(src, 4);
                        break;
                    case 5:
                        glyph = new Sprite(src, 2);
                        break;
                    case 6:
                        glyph = new Sprite(src, 5);
                        break;
                }

                glyph.palette = (mapGlyphKind(glyph) == 0) ? Board.basePalette : Board.altPalette;

                computeEdgeMask(glyph);
                list = (Sprite2) list.slots[0];
                glyph.prev = null;

                // push the new node at the head of the list
                Sprite head = (Sprite) list.slots[0];
                // The new node becomes the list head and the old head, if any, points back to it.
                if (head != null) {
                    glyph.next = head;
                    head.prev = glyph;
                } else {
                    glyph.next = null;
                }
                list.slots[0] = glyph;

                return glyph;
        }
    }

    public static boolean syncRecordStore(int flags, Sprite2 store) {
        if (flags != 0) {
            boolean flagFound = false;
            // A save is written only when at least one entry has non-zero flags.
            for (int i = 0; i < getIntField0(0, store); i++) {
                if (((Sprite2[]) store.slots[1])[i].flags != 0) {
                    flagFound = true;
                    break;
                }
            }

            if (flagFound) {
                Sprite2 record = new Sprite2((Attributes) store.slots[2], (byte) 1, Board.storeSize(store));
                // The record starts with a fixed marker and an incremented count, and loading
                // accepts only data that begins with the same marker.
                writeInt(-1877177384, record);
                int newCount = getIntField0(1, store) + 1;
                Board.setInt(1, newCount, store);
                writeInt(newCount, record);

                for (int i = 0; i < getIntField0(0, store); i++) {
                    saveState(record, ((Sprite2[]) store.slots[1])[i]);
                }
                Board.close(record);
            }
        } else {
            boolean newRecord = false;
            RecordStore rs = null;

            try {
                // Opening with create set to false only succeeds for an existing store, so a
                // missing store skips loading.
                rs = RecordStore.openRecordStore(bytesToString((Attributes) store.slots[2], 0, Board.sizeOf(((Attributes) store.slots[2]).data)), false);
                newRecord = true;
            } catch (Exception e) {
            }

            try {
                if (rs != null) {
                    // The store is closed straight after the check; a failed close also cancels
                    // loading.
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                newRecord = false;
            }

            if (newRecord) {
                Sprite2 record = new Sprite2((Attributes) store.slots[2], (byte) 0, Board.storeSize(store));
                // State is reset before loading, so a bad marker leaves the reset values.
                Board.reset(store);

                if (Board.hasData(record) &&
                readInt(record) == -1877177384) {
                    Board.setInt(1, readInt(record), store);

                    for (int i = 0; i < getIntField0(0, store); i++) {
                        Board.loadState(record, ((Sprite2[]) store.slots[1])[i]);
                    }
                }
                Board.close(record);
            }
        }

        // Always returns true, whether anything was saved or loaded.
        return true;
    }

    public static void drawSprites(Sprite source, int yo, short[] shift1, short[] shift2, Sprite2 layer) {
        Cell cursor;
        int cellX, renderIndex, row;
        Sprite2 sheet = (Sprite2) layer.slots[2];
        byte index = Board.cellType(Board.firstCell(source.cells));

        // Cell type 29 shares the clip of type 2.
        if (index == 29) {
            index = 2;
        }

        Cursor cursor1 = (Cursor) Board.elementAt(63, sheet);

        cursor1.clip = (Clip) Board.elementAt(64 + index, sheet);

        cursor = Board.firstCell(source.cells);
        while (true) {
            while (cursor != null) {
                if (isRegularCell(cursor) && isBlocked(cursor.index, 0, -1, source)) {
                    // Cells are 13 pixels wide with a 6 pixel margin, e.g. column 3 gives x 45.
                    cellX = cursor.x * 13 + 6;
                    renderIndex = getIntField0(1, layer);
                    Sprite2 entry = ((Sprite2[]) layer.slots[4])[renderIndex];
                    // Rows below 20 are hidden; the visible row is the cell row minus 20.
                    row = cursor.y - 20;

                    // Visible rows are sized from yo; rows 20 and up are parked at y 214 instead.
                    if (row < 20) {
                        Board.setBounds((short) cellX, (short) (row * 13 + 6 - yo), (short) 13, (short) yo, entry);
                        Board.setBounds((short) 0, (short) 26, (short) 13, (short) (yo - 39), nodeAt(0, entry));
                        setPosition((short) 0, (short) (yo - 13), nodeAt(2, entry));
                    } else {
                        setPosition((short) cellX, (short) 214, entry);
                    }

                    Board.setVisible(true, entry);
                    Sprite2 sp1 = Board.newAnimation(layer);
                    Board.setEnabled(false, sp1);
                    initWithShorts(sp1, entry, shift1, 1);
                    Board.schedule(sp1, (byte) 15, 0, 300, layer);

                    Sprite2 sp2 = Board.newAnimation(layer);
                    initWithShorts(sp2, entry, shift2, 2);
                    Board.schedule(sp2, (byte) 15, 0, 300, layer);

                    // Each drawn cell uses the next render entry, so the counter must stay below
                    // the size of slot 4.
                    Board.setInt(1, getIntField0(1, layer) + 1, layer);
                }
                cursor = cursor.next;
            }
            break;
        }
    }

    public static void initLevelSprites(Sprite2 mode) {
        Sprite2 canvasSprite = (Sprite2) mode.slots[12];
        Sprite2 canvasData = (Sprite2) canvasSprite.slots[1];
        Cursor selectorFrame = (Cursor) Board.elementAt(37, canvasData);

        mode.slots[32] = new Node[getIntField1(27, mode)];

        int column = 0;
        for (int j = 0; j < getIntField1(27, mode); j++) {
            // Skips occupied columns in row 39 so each selector sits on an empty one.
            while (Board.isCellFilled(column, 39, (Sprite2) mode.slots[25])) {
                column++;
            }

            ((Node[]) mode.slots[32])[j] = new Node(0);
            // Selectors are spaced 13 pixels apart with a 4 pixel offset at y 274.
            placeCell((short) (column * 13 + 4), (short) 274, ((Node[]) mode.slots[32])[j]);
            column++;

            ((Node[]) mode.slots[32])[j].setImage(selectorFrame);
            Board.addCell(((Node[]) mode.slots[32])[j], (byte) 0, (Sprite2) mode.slots[8]);
        }

        Sprite2 panel = (Sprite2) mode.slots[4];
        addSlot((byte) 13, 1000, getIntField1(27, mode), panel);

        boolean switchFlag = true;
        short[] pattern1 = (short[]) Board.elementAt(35, canvasData);
        short[] pattern2 = (short[]) Board.elementAt(36, canvasData);

        for (int k = 0; k < getIntField1(27, mode); k++) {
            // Alternates the two patterns from one selector to the next.
            short[] pattern = switchFlag ? pattern1 : pattern2;
            switchFlag = !switchFlag;
            renderClip((byte) 13, ((Node[]) mode.slots[32])[k], pattern, 7, 0, 32767, (Sprite2) mode.slots[4]);
        }

        Board.playEffect((byte) 13, (Sprite2) mode.slots[3]);
    }

    public static void onStateChange(Sprite2 screen) {
        screen.slots[3] = createRootNode(getIntField0(1, screen));
        screen.slots[4] = ((Sprite2) screen.slots[3]).slots[1];

        if (screen.slots[2] != null) {
            createChildren((Sprite2) screen.slots[2]);
        }

        switch (screen.state) {
            case 3:
                // State 3 sets phase 0 only when the slot-16 count is 5.
                if (fetchMetric(screen) == 5) {
                    setPhase((byte) 0, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]);
                }
                break;
            case 129:
                break;
            case 134:
                setPhase((byte) -1, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]);
                break;
            case 164:
                // The game picks the theme of its backdrop before the backdrop of phase 1 loads.
                pickAnimationFrame(screen);
                setPhase((byte) 1, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]);
                break;
            default:
                setPhase((byte) 0, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]);
                break;
        }
    }

    public static void setKeyState(int index, boolean clearing, Sprite2 view) {
        switch (index) {
            case 0:
                return;

            // Indices 24 and 25 only move the screen level by 51 up or down and never touch
            // occupancy.
            case 24:
                if (!clearing) {
                    Sprite2 child = (Sprite2) Board.root.slots[4];
                    setLevelOf((short) (child.height + 51), child);
                }
                return;

            case 25:
                if (!clearing) {
                    Sprite2 child = (Sprite2) Board.root.slots[4];
                    setLevelOf((short) (child.height - 51), child);
                }
                return;

            default: {
                int key = Board.groupOf(index, view);
                short group = ((short[]) view.slots[10])[key];
                short holder = ((short[]) view.slots[9])[group];
                Sprite2 screen = (Sprite2) view.slots[6];

                if (clearing) {
                    // Clearing frees the group only when it holds this index; otherwise, with
                    // marker 5 set, the holder is cleared instead.
                    if (holder == index) {
                        ((short[]) view.slots[9])[group] = 0;
                        if (Board.getInt(1, view) == index) {
                            Board.setSelection(1, 0, view);
                        }
                        dispatchChain(screen, -121, key, screen);
                        return;
                    }
                    if (getShortField2(5, view) != 0) {
                        setKeyState(holder, true, view);
                        return;
                    }
                } else if (holder != 0) {
                    // A group held by another index is freed first; without marker 5 the claim is
                    // retried with the group now empty.
                    if (group == 0 || Board.groupOf(holder, view) != key) {
                        setKeyState(holder, true, view);
                        if (getShortField2(5, view) == 0) {
                            setKeyState(index, false, view);
                            return;
                        }
                    }
                } else {
                    ((short[]) view.slots[9])[group] = (short) index;
                    Board.setSelection(1, index, view);
                    Board.setSelection(0, Integer.MAX_VALUE, view);
                    dispatchChain(screen, -120, key, screen);
                    if ((Sprite2) view.slots[6] == screen) {
                        dispatchChain(screen, -119, key, screen);
                    }
                }
                return;
            }
        }
    }

    public static void reparentNode(Sprite2 newParent, Sprite2 node) {
        // State 58 forwards to its slot 0 node.
        if (node.state == 58) {
            reparentNode(newParent, (Sprite2) node.slots[0]);
            return;
        }

        // Every path after this releases the lock, including the early return below.
        acquireLock();

        if (node.slots[1] != null) {
            if (isPlaying(node) || (Board.isStopped(node) && !isRoot((Sprite2) Board.root.slots[1]))) {
                Board.stop(node);
            }

            // Reattaching to the same parent with a live player changes nothing.
            if ((Sprite2) node.slots[2] == newParent &&
                ((Sprite2) node.slots[1]).slots[2] != null) {

                releaseLock();
                return;
            }

            // The old player is closed unless its state is 300.
            if (getPlayerState((Sprite2) node.slots[1]) != 300 &&
                ((Sprite2) node.slots[1]).slots[2] != null) {

                Board.close((Sprite2) node.slots[1]);
            }
        }

        node.slots[2] = newParent;
        Board.setInt(0, 0, node);

        if (node.slots[2] != null) {
            Sprite2 soundData = (Sprite2) newParent.slots[0];
            node.slots[1] = soundData;

            // A player is created for the new parent only when it has none.
            if (soundData.slots[2] == null) {
                Board.createPlayer(soundData);
            }

            Board.setLooping(node.flags != 0, node);
        } else {
            node.slots[1] = null;
        }

        releaseLock();
    }

    public static void releaseNode(Sprite2 node) {
        switch (node.state) {
            case 40:
                releaseNode((Sprite2) node.slots[12]);
                return;

            case 62:
                node.flags = 0;
                node.height = 0;
                stopMusic(node);
                return;

            case 80:
                // Clears the five cells stored at resources 6 to 10.
                for (int i = 0; i < 5; i++) {
                    setSlotAt(0, (Node) Board.elementAt(6 + i, (Sprite2) node.slots[2]));
                }
                return;

            case 87:
                // State 87 resets to x -1 with zero size and flags set to 1.
                node.x = -1;
                node.y = 0;
                node.height = 0;
                node.width = 0;
                Board.setInt(0, 0, node);
                node.flags = 1;
                return;

            case 143:
                releaseNode((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                return;

            default:
                Board.reset((Sprite2) ((Sprite2) node.slots[5]).slots[0]);
                Board.release((Sprite2) node.slots[9]);
                releaseNode((Sprite2) node.slots[10]);
                releaseNode((Sprite2) node.slots[19]);
                return;
        }
    }


    public static void clearOverlay(Sprite2 node) {
        int newValue;
        // This runs only when bit 2 of value 0 is set. Nothing is done otherwise.
        if ((getIntField0(0, node) & 2) != 0) {
            Sprite2 root = Board.getRoot();
            Sprite2 events = (Sprite2) ((Sprite2) root.slots[12]).slots[8];
            setSlotValue((byte) 1, 1, (Sprite2) ((Sprite2) root.slots[12]).slots[0]);
            sendEvent(327690, events);
            sendEvent(-2138406829, events);
            sendEvent(32769, events);
            sendEvent(360459, events);
            Sprite2 panel = (Sprite2) ((Sprite2) root.slots[12]).slots[15];
            closeMusic(panel);
            Sprite2 holder = (Sprite2) panel.slots[1];
            if (holder.slots[1] != null) {
                Board.free((Sprite2) holder.slots[1]);
                holder.slots[1] = null;
            }
            panel.flags = 0;
            // Value 0 is read again rather than reused, because the calls above may have changed
            // it. XOR clears bit 2 only when it is still set.
            int current = getIntField0(0, node);
            if ((current & 2) == 0) {
                newValue = current;
            } else {
                newValue = current ^ 2;
            }
            Board.setInt(0, newValue, node);
        }
    }

    public static void drawClipped(Clip clip, short x, short y, short srcX, short srcY, short width, short height, Sprite2 node) {
        short left = (short) (x + Board.getMetric(1, node));
        short top = (short) (y + Board.getMetric(2, node));
        short clipLeft = left;
        short clipTop = top;
        short clipWidth = width;
        short clipHeight = height;
        // Flags 0 means the node has a bounds rectangle. Its left edge is y, its top edge is
        // width, its width is metric 0 and its height is x. The requested rectangle is intersected
        // with it. Any other flags value draws unclipped.
        if (node.flags == 0) {
            short boundsLeft = node.y;
            short boundsTop = node.width;
            int boundsRight = boundsLeft + Board.getMetric(0, node);
            int right = left + width;
            int boundsBottom = boundsTop + node.x;
            int bottom = top + height;
            if (boundsLeft > left) {
                clipLeft = boundsLeft;
            }
            if (boundsTop > top) {
                clipTop = boundsTop;
            }
            if (boundsRight < right) {
                right = boundsRight;
            }
            if (boundsBottom < bottom) {
                bottom = boundsBottom;
            }
            // The width and height may come out zero or negative when the rectangles do not
            // overlap. The checks below then skip drawing.
            clipWidth = (short) (right - clipLeft);
            clipHeight = (short) (bottom - clipTop);
        }
        if (clipWidth > 0) {
            if (clipHeight <= 0) {
                return;
            }
            setClipRect((int) clipLeft, (int) clipTop, (int) clipWidth, (int) clipHeight, node);
            ((Graphics) node.slots[9]).drawImage(((ImageClip) clip).image, clipLeft - (srcX + (clipLeft - left)), clipTop - (srcY + (clipTop - top)), 20);
        }
    }

    public static void closeList(boolean withSecondary, Sprite2 node) {
        unregister((Sprite2) node.slots[7], Board.getRoot());
        Board.applyPhase(((byte) (Board.getState(1, node))), node);
        Board.setVisible(false, ((Sprite2) ((Sprite2) node.slots[15]).slots[4]));
        if (withSecondary) {
            Sprite2 secondary = (Sprite2) node.slots[6];
            bindItem(Board.loadResource(4, -2138242988), secondary);
            setSoftCommand(15, ((Sprite2) node.slots[6]));
        }
        Sprite2 primary = (Sprite2) node.slots[5];
        bindItem(Board.loadResource(2, -2138242988), primary);
        setSoftCommand(-21, ((Sprite2) node.slots[5]));
        setMode(2, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[12]);
        // A nonzero width byte means a pending result to show. It takes precedence over finishing
        // in state 3.
        if ((byte) node.width != 0) {
            node.x = ((short) 1);
            Board.showResult(((byte) (node.width)), node);
        } else if ((byte) Board.getState(1, node) == 3) {
            resumeGame(true, node);
        }
        resetTree(node);
        ((Sprite2) node.slots[15]).release();
        node.slots[15] = null;
    }

    public static int setMode(int mode, Sprite2 node) {
        // The previous mode is returned, so a caller can restore it. Keys are rebound only when
        // the mode actually changes, so repeating the same mode has no effect.
        int previous = getIntField0(0, node);
        Board.setInt(0, mode, node);
        if (mode != previous) {
            Sprite2 root = Board.getRoot();
            if (mode == 3) {
                Board.bindKey(11, 3, root);
                Board.bindKey(13, 4, root);
                Board.bindKey(9, 1, root);
                Board.bindKey(15, 2, root);
                Board.bindKey(12, 5, root);
                Board.bindKey(20, 5, root);
            } else if (mode == 2) {
                Board.bindKey(9, 9, root);
                Board.bindKey(11, 11, root);
                Board.bindKey(12, 12, root);
                Board.bindKey(13, 13, root);
                Board.bindKey(15, 15, root);
                Board.bindKey(20, 0, root);
            } else if (mode == 1) {
                Board.bindKey(7, 7, root);
                Board.bindKey(8, 8, root);
                Board.bindKey(9, 9, root);
                Board.bindKey(10, 10, root);
                Board.bindKey(11, 11, root);
                Board.bindKey(12, 12, root);
                Board.bindKey(13, 13, root);
                Board.bindKey(14, 14, root);
                Board.bindKey(15, 15, root);
                Board.bindKey(16, 16, root);
            }
            // Keys 26 and 27 are bound for every mode. Mode 4 disables them, and every other mode
            // maps them to 5 and 6.
            if (mode == 4) {
                Board.bindKey(26, 0, root);
                Board.bindKey(27, 0, root);
            } else {
                Board.bindKey(26, 5, root);
                Board.bindKey(27, 6, root);
            }
        }
        return previous;
    }

    public static void layoutItems(boolean visible, Sprite2 node) {
        Board.setVisible(visible, ((Sprite2) ((Sprite2) node.slots[6]).slots[8]));
        Board.setVisible(visible, ((Sprite2) ((Sprite2) node.slots[6]).slots[7]));
        Board.setVisible(visible, ((Sprite2) node.slots[6]));
        if (visible) {
            // When property 16 is above 1, value 8 being 0 selects the offset layout and anything
            // else places both children at x 0.
            dispatchChain(((Sprite2) node.slots[6]), 100, 0, ((Sprite2) node.slots[6]));
            if ((getIntField0(16, node)) > 1) {
                int firstX;
                int firstY;
                int secondX;
                if ((getIntField0(8, node)) == 0) {
                    firstX = 13;
                    firstY = 36;
                    secondX = 13;
                } else {
                    firstX = 0;
                    firstY = 0;
                    secondX = 0;
                }
                setPosition(((short) firstX), ((short) firstY), ((Sprite2) ((Sprite2) node.slots[6]).slots[8]));
                setPosition(((short) secondX), ((short) 111), ((Sprite2) ((Sprite2) node.slots[6]).slots[7]));
            }
        } else {
            dispatchChain(((Sprite2) node.slots[6]), 101, 0, ((Sprite2) node.slots[6]));
        }
    }

    private static void setPhase(byte phase, Sprite2 node) {
        int spriteId;
        // Reloading happens only on an actual phase change. Slot 1 is freed before the new sprite
        // replaces it, while slots 0 and 2 are only dropped.
        if ((byte) node.flags != phase) {
            if (node.slots[0] != null) {
                node.slots[0] = null;
            }
            if (node.slots[2] != null) {
                node.slots[2] = null;
            }
            if (node.slots[1] != null) {
                Board.free((Sprite2) node.slots[1]);
                node.slots[1] = null;
            }
            node.flags = phase;
            if (phase == 0) {
                Board.setFrame(((byte) -1), node);
                Sprite2 sprite = newChildNode(1736757);
                node.slots[1] = sprite;
            } else if (phase == 1) {
                // Level values above 7 or below 0 fall back to the default sprite.
                switch (getFrame(((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]))) {
                    case 0:
                        spriteId = 491535;
                        break;
                    case 1:
                        spriteId = 524304;
                        break;
                    case 2:
                        spriteId = 557073;
                        break;
                    case 3:
                        spriteId = 589842;
                        break;
                    case 4:
                        spriteId = 622611;
                        break;
                    case 5:
                        spriteId = 655380;
                        break;
                    case 6:
                        spriteId = 688149;
                        break;
                    case 7:
                        spriteId = 720918;
                        break;
                    default:
                        spriteId = 86;
                        break;
                }
                Sprite2 sprite = newChildNode(spriteId);
                node.slots[1] = sprite;
            }
        }
    }

    private static void loadSlots(Sprite2 node) {
        Sprite2 source = (Sprite2) node.slots[4];
        Sprite2 first = Board.getChild(0, source);
        node.slots[8] = first;
        Board.setInt(1, 3, source);
        if (node.slots[2] != null) {
            refresh(((Sprite2) node.slots[2]));
        }
        Sprite2 level = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1];
        if (level.slots[1] != null) {
            Sprite2 levelFirst = Board.getChild(0, ((Sprite2) ((Sprite2) level.slots[1]).slots[1]));
            level.slots[0] = levelFirst;
            Sprite2 levelSecond = Board.getChild(1, ((Sprite2) ((Sprite2) level.slots[1]).slots[1]));
            level.slots[2] = levelSecond;
        }
    }

    public static void releaseSlots(Sprite2 node) {
        if (node.slots[7] != null) {
            removeFromList(((Sprite2) node.slots[7]), (Sprite2) Board.getRoot().slots[8]);
        }
        ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]).release();
        ((Sprite2) node.slots[6]).slots[0] = null;
        ((Sprite2) node.slots[5]).slots[0] = null;
        if (node.slots[2] != null) {
            ((Sprite2) node.slots[2]).release();
        }
        if (node.slots[8] != null) {
            setParent(null, (Sprite2) node.slots[8]);
            node.slots[8] = null;
        }
        if (node.slots[4] != null) {
            Board.free((Sprite2) node.slots[3]);
            node.slots[4] = null;
            node.slots[3] = null;
        }
    }

    public static void initNode(Sprite2 source, Sprite2 target) {
        int flag;
        Board.inherit(source, target);
        Sprite2 first = Board.createChild(((byte) 97), true, false, source);
        target.slots[7] = first;
        Sprite2 second = Board.createChild(((byte) 97), true, false, source);
        target.slots[8] = second;
        Sprite2 third = Board.createChild(((byte) 68), true, false, source);
        target.slots[9] = third;
        if (readBool(source)) {
            flag = 1;
        } else {
            flag = 0;
        }
        setShortField2At(4, ((short) flag), target);
        if (readBool(source)) {
            flag = 1;
        } else {
            flag = 0;
        }
        setShortField2At(5, ((short) flag), target);
        Board.setInt5(1, readInt(source), target);
        Board.setInt5(0, readInt(source), target);
        // The array is sized by count 0 but filled with count 1 items. Count 1 must not exceed
        // count 0, or the loop throws ArrayIndexOutOfBoundsException. The reads from source must
        // stay in this order: two booleans, then count 1, then count 0.
        Sprite2[] items = new Sprite2[Board.getInt(0, target)];
        target.slots[6] = items;
        int index = 0;
        while (index < (Board.getInt(1, target))) {
            Sprite2 item = Board.createChild(((byte) 67), true, false, source);
            ((Sprite2[]) target.slots[6])[index] = item;
            ++index;
        }
        Board.layout(target);
    }

    public static void initTable(Sprite2 table) {
        Sprite2 reader;
        // The table is built only once. Later calls return at once while slot 1 holds data.
        if (table.slots[1] == null) {
            Sprite2 data = new Sprite2((Attributes) table.slots[2], 92);
            table.slots[1] = data;
            reader = new Sprite2(185);
            reader.slots[2] = table.slots[1];
            // The first int is read and discarded. Only the second becomes value 0.
            readInt(reader);
            Board.setInt(0, 0, table);
            Board.setInt(0, readInt(reader), table);
            int size = readShort(reader);
            // The array gets one more entry than size. Only the first size entries are filled, so
            // the last stays 0.
            table.slots[3] = new int[size + 1];
            int index = 0;
            while (index < size) {
                int value = readInt(reader);
                ((int[]) table.slots[3])[index] = value;
                ++index;
            }
        }
    }

    public static void fillFrame(short x, short y, short width, short height, boolean filled, int red, int green, int blue, Sprite2 node) {
        short left = (short) ((Board.getMetric(1, node)) + x);
        short top = (short) ((Board.getMetric(2, node)) + y);
        ((Graphics) node.slots[9]).setColor(red, green, blue);
        if (!filled) {
            // In outline mode each edge is drawn only if it lies within the node bounds. The right
            // edge is checked last, and the method returns early when it is outside.
            if ((node.width) <= top) {
                Board.fillRect(left, top, width, ((short) 1), node);
            }
            if ((node.y) <= left) {
                Board.fillRect(left, top, ((short) 1), height, node);
            }
            if (((node.width) + (node.x)) >= (top + height)) {
                Board.fillRect(left, ((short) (top + height - 1)), width, ((short) 1), node);
            }
            if ((node.y) + (Board.getMetric(0, node)) < (left + width)) {
                return;
            }
            Board.fillRect(((short) (left + width - 1)), top, ((short) 1), height, node);
        } else {
            Board.fillRect(left, top, width, height, node);
        }
    }

    private static void resetSpeed(int speed, boolean fast, Sprite2 node) {
        if (fast) {
            // Speed is stored in 16.16 fixed point. Fast mode is 1.5 times that, so speed 2 gives
            // 131072, or 196608 when fast.
            setSpeed(((speed << 16) * 3 / 2), ((Sprite2) node.slots[7]));
        } else {
            setSpeed((speed << 16), ((Sprite2) node.slots[7]));
        }

        restart(((Sprite2) node.slots[7]));
        int index = 0;
        while (index < (getIntField0(16, node))) {
            Board.setInt(2, 0, ((Sprite2[]) node.slots[8])[index]);
            Board.setTarget(0, 0, ((Sprite2[]) node.slots[8])[index]);
            resetItem(((Sprite2[]) node.slots[8])[index]);
            ++index;
        }

        layoutItems(false, node);
        Board.setInt(9, 0, node);
    }

    // Splits total into count rounded 16.16 fixed-point steps; the last step is exactly total.
    private static void computeSteps(int total, int count, Sprite2 node) {
        node.slots[26] = new int[count];
        // The step is total/count in 16.16 fixed point, computed in long so that total << 16
        // cannot overflow. A count of zero makes this division throw ArithmeticException, so count
        // must be at least 1.
        int step = (int) ((((long) total) << 16) / (((long) count)));
        int index = 0;
        while (index < count - 1) {
            ((int[]) node.slots[26])[index] = ((((step * (index + 1)) + 0x8000) >> 16) << 16) >> 16;
            ++index;
        }

        ((int[]) node.slots[26])[count - 1] = total;
    }

    private static void layoutRow(Sprite2 list, int spacing, int selection, boolean singleRow) {
        Sprite2 content = nodeAt(0, list);
        Sprite2 scrollBar = nodeAt(1, list);
        Sprite2 upArrow = nodeAt(0, scrollBar);
        Sprite2 downArrow = nodeAt(1, scrollBar);
        short listWidth = Board.getWidth(list);
        short listHeight = Board.getHeight(list);
        int contentHeight = listHeight;
        short barHeight = Board.getHeight(scrollBar);
        list.slots[7] = downArrow;
        list.slots[8] = upArrow;
        list.slots[9] = content;
        int itemCount = Board.getInt(1, list);
        short itemHeight = Board.getHeight(itemAt(0, list));
        // A scroll bar is needed only when all items plus the gaps between them exceed the list
        // height. Example: 5 items of 20 with spacing 4 need 116. With a list height of 100 and a
        // bar height of 10, that leaves (100-10)/24 = 3 rows, so the content height is 72.
        if (itemCount * itemHeight + (itemCount - 1) * spacing > listHeight) {
            int rowHeight = itemHeight + spacing;
            contentHeight = rowHeight * (singleRow ? 1 : (listHeight - barHeight) / rowHeight);
            setPosition(Board.getX(scrollBar), ((short) (listHeight - barHeight)), scrollBar);
        }

        Board.setSize(listWidth, ((short) contentHeight), content);
        int offset = 0;
        int index = 0;
        while (index < itemCount) {
            Sprite2 item = itemAt(index, list);
            // Items whose property 4 is 0 keep their place in the list but take no vertical space.
            if (getShortField2(4, item) != 0) {
                setPosition((short) 0, ((short) offset), item);
                setParent(content, item);
                offset += itemHeight + spacing;
            }

            ++index;
        }

        Board.layout(list);
        Board.select(selection, false, list);
    }

    public static void closeView(Sprite2 view) {
        closeMusic(((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]));
        ((Sprite2) view.slots[24]).release();
        if (view.slots[11] != null) {
            dispose(((Sprite2) view.slots[11]));
        }

        if (view.slots[14] != null) {
            dispose(((Sprite2) view.slots[14]));
        }

        if (view.slots[12] != null) {
            dispose(((Sprite2) view.slots[12]));
        }

        if (view.slots[30] != null) {
            setParent(null, ((Sprite2) view.slots[30]));
            setParent(null, ((Sprite2) view.slots[29]));
        }

        view.slots[11] = null;
        view.slots[14] = null;
    }

    // For each solid cell, sets one bit pair per neighbouring cell that is solid too.
    public static void computeEdgeMask(Sprite shape) {
        // The grid is indexed by cell row and column plus 1, so a shape cell may use rows and
        // columns -1 to 2. Anything outside that range overflows the array.
        boolean[][] solid = new boolean[4][4];
        int row = 0;
        while (row < 4) {
            int column = 0;
            while (column < 4) {
                solid[row][column] = false;
                ++column;
            }

            ++row;
        }

        Cell cell = Board.firstCell(shape.cells);
        while (cell != null) {
            row = cell.dy + 1;
            int column = cell.dx + 1;
            if (isRegularCell(cell)) {
                solid[row][column] = true;
            }

            cell = cell.next;
        }

        cell = Board.firstCell(shape.cells);
        while (cell != null) {
            int index = cell.index;
            if (!isRegularCell(cell)) {
                shape.edgeMasks[index] = 0;
            } else {
                row = cell.dy + 1;
                int column = cell.dx + 1;
                int mask = 0;
                if (isInBounds(row, column - 1) && solid[row][column - 1]) {
                    // This is plain assignment, not OR, because it is the first bit pair set. It
                    // also resets the mask from 0. -120 becomes 0x88 as a byte. The pairs are 0x88
                    // for left, 0x44 for below, 0x22 for right and 0x11 for above.
                    mask = -120;
                }

                if (isInBounds(row + 1, column) && solid[row + 1][column]) {
                    mask |= 0x44;
                }

                if (isInBounds(row, column + 1) && solid[row][column + 1]) {
                    mask |= 0x22;
                }

                if (isInBounds(row - 1, column) && solid[row - 1][column]) {
                    mask |= 0x11;
                }

                // Cells that are not solid always get mask 0, whatever their neighbours are.
                shape.edgeMasks[index] = (byte) mask;
            }

            cell = cell.next;
        }
    }

    private static void bindItemLayout(Sprite2 list, Attributes attributes) {
        Sprite2 content = nodeAt(0, list);
        Sprite2 scrollBar = nodeAt(1, list);
        Sprite2 upArrow = nodeAt(0, scrollBar);
        Sprite2 downArrow = nodeAt(1, scrollBar);
        short listWidth = Board.getWidth(list);
        short listHeight = Board.getHeight(list);
        int contentHeight = listHeight;
        short barHeight = Board.getHeight(scrollBar);
        list.slots[7] = downArrow;
        list.slots[8] = upArrow;
        list.slots[9] = content;
        Sprite2 item = ((Sprite2[]) list.slots[6])[0];
        setParent(content, item);
        bindItem(attributes, item);
        int lineHeight = Board.lineHeight(((Sprite2) item.slots[4]));
        short lineCount = getShortField2(4, item);
        Board.setSize(listWidth, ((short) (lineCount * lineHeight)), item);
        // The line height must not be 0, since it is a divisor here and below. The content is cut
        // to whole lines above the scroll bar.
        if (lineCount > listHeight / lineHeight) {
            contentHeight = lineHeight * ((listHeight - barHeight) / lineHeight);
            setPosition(Board.getX(scrollBar), ((short) (listHeight - barHeight)), scrollBar);
        }

        Board.setSize(listWidth, ((short) contentHeight), content);
        Board.layout(list);
    }

    public static void landPiece(boolean copyPositions, Sprite2 node) {
        // Board.finish is called only when stat 22 is 26 or less. Above that, the shape is placed
        // only if slot 15 is not already active, and it is then armed with 300.
        if ((getIntField1(22, node)) > 26) {
            if (!isSlotActive(((byte) 15), ((Sprite2) node.slots[3]))) {
                if (copyPositions) {
                    Board.copyPositions(((short[]) node.slots[30]), ((Sprite2) node.slots[8]), ((Sprite2) node.slots[4]));
                }

                drawSprites(((Sprite) node.slots[9]), 65, ((short[]) node.slots[28]), ((short[]) node.slots[29]), ((Sprite2) node.slots[4]));
                Sprite2 slot = ((Sprite2[]) ((Sprite2) node.slots[3]).slots[0])[15];
                Board.setInt(0, 300, slot);
                setSlotState(((byte) 15), ((byte) 1), ((Sprite2) node.slots[3]));
            }
        } else {
            Board.finish(node);
        }
    }

    public static void addSlot(byte key, int value, int id, Sprite2 node) {
        int free = 0;
        // This looks for the first empty entry among the first 10. If all 10 are taken, free stays
        // 10, so a free entry must exist before calling.
        while (free < 10) {
            if (((Sprite2[]) node.slots[3])[free] == null) {
                break;
            }

            ++free;
        }

        Board.setInt(4, getIntField0(4, node) + 1, node);
        ((Sprite2[]) node.slots[3])[free] = new Sprite2(id, 181);
        Sprite2 registry = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[0];
        Sprite2 slot = ((Sprite2[]) node.slots[3])[free];
        Sprite2 entry = new Sprite2(78);
        entry.slots[1] = slot;
        Board.setInt(0, value, entry);
        ((Sprite2[]) registry.slots[0])[key] = entry;
        ((int[]) node.slots[6])[key] = free;
    }

    public static void updateScrollButtons(Sprite2 list) {
        boolean scrollable = false;
        if (list.slots[7] != null) {
            if ((Board.getInt(1, list)) > 0) {
                short[] extent = new short[2];
                Sprite2 content = ((Sprite2) list.slots[9]);
                Board.measure(extent, getScrollStart(list), false, content);
                boolean startAtX = false;
                if (extent[0] == 0) {
                    startAtX = true;
                }

                boolean startAtY = false;
                if (extent[1] == 0) {
                    startAtY = true;
                }

                Sprite2 contentAgain = ((Sprite2) list.slots[9]);
                Board.measure(extent, getScrollEnd(list), true, contentAgain);
                boolean endAtX = false;
                if (extent[0] == 0) {
                    endAtX = true;
                }

                boolean endAtY = false;
                if (extent[1] == 0) {
                    endAtY = true;
                }

                // The arrows are shown if the content is away from either end on either axis. A
                // list with no items always hides them.
                if (!startAtX || !startAtY || !endAtX || !endAtY) {
                    scrollable = true;
                }
            }

            Board.setVisible(scrollable, ((Sprite2) list.slots[7]));
            Board.setVisible(scrollable, ((Sprite2) list.slots[8]));
        }
    }

    public static boolean canPlace(int dx, int dy, Sprite shape) {
        Cell cell = Board.firstCell(shape.cells);
        if (cell == null) {
            return false;
        }

        // A shape with no cells is never placeable. Otherwise every cell must pass. A cell that is
        // not free blocks only when isBlocked agrees for that cell and move.
        for (; cell != null; cell = cell.next) {
            int bottom = Board.maxRow(((Sprite2) cell.owner.slots[5]));
            int newX = cell.x + dx;
            int newY = cell.y + dy;
            // An upward move (dy -1) measures against a fixed bottom of 19 instead of the owner's
            // own bottom.
            if (dy == -1) {
                bottom = 19;
            }

            boolean insideX = true;
            if (newX == Board.minColumn(((Sprite2) cell.owner.slots[5])) || newX == getRowLimit(((Sprite2) cell.owner.slots[5]))) {
                insideX = false;
            }

            boolean aboveBottom = true;
            if (newY == bottom) {
                aboveBottom = false;
            }

            boolean free = true;
            // Occupancy is checked only for rows below 40.
            if (dx != 0 && !insideX || dy != 0 && !aboveBottom || newY < 40 && Board.isCellFilled(newX, newY, cell.owner)) {
                free = false;
            }

            if (!free && isBlocked(cell.index, dx, dy, shape)) {
                return false;
            }
        }

        return true;
    }

    private static void removeItem(Sprite2 list, int index) {
        Board.setVisible(false, ((Sprite2[]) list.slots[6])[index]);
        int count = Board.getInt(1, list);
        short itemHeight = Board.getHeight(((Sprite2[]) list.slots[6])[index]);
        // Later items shift up one place and are repositioned at index*itemHeight. This assumes
        // all items share the height of the removed one.
        while (index < count - 1) {
            ((Sprite2[]) list.slots[6])[index] = ((Sprite2[]) list.slots[6])[index + 1];
            setPosition(((short) 0), ((short) (index * itemHeight)), ((Sprite2[]) list.slots[6])[index]);
            ++index;
        }

        setVisibleCount(count - 1, list);
        updateScrollButtons(list);
        Board.relayout(list);
    }

    private static void spawnItems(int min, int max, int count, byte type, Sprite2 board) {
        prepareSpawn(min, max, board);
        int placed = 0;
        // This keeps drawing random cells until count placements succeed. Rejected draws do not
        // count.
        while (placed < count) {
            short column = randomInRange((short) 0, (short) 9);
            short row = randomInRange((short) min, (short) max);
            boolean allowed;
            // In state 168, a column that already holds a mark in any of the first stat-16 rows is
            // refused, so each column takes at most one spawn.
            if (board.state != 168) {
                allowed = canSpawnAt(column, row, board);
            } else {
                allowed = true;
                int used = 0;
                int index = 0;
                while (index < getIntField1(16, board)) {
                    if (((boolean[][]) board.slots[2])[index][column]) {
                        ++used;
                    }

                    ++index;
                }

                if (used >= 1 || !canSpawnAt(column, row, board)) {
                    allowed = false;
                }
            }

            if (allowed) {
                Board.markCell(row, column, true, board);
                Sprite shape = createShape(type, board);
                setOrigin(column, row, shape);
                Sprite2 entries = (Sprite2) board.slots[25];
                assignEntry(row, column, Board.firstCell(shape.cells), entries);
                ++placed;
            }
        }

        Board.commit(board);
    }

    public static void bindItem(Attributes attributes, Sprite2 item) {
        // State 158 is a wrapper. Binding passes on to the first child of its slot 0 until a
        // non-wrapper item is reached.
        if (item.state != 158) {
            item.slots[5] = attributes;
            int length = Board.textLength(((Attributes) item.slots[5]).data);
            ((int[]) item.slots[3])[0] = length;
            Board.layoutText(item);
            short selection;
            if (0 >= getShortField2(4, item) && getShortField2(4, item) > 0) {
                selection = (short) (getShortField2(4, item) - 1);
            } else {
                selection = 0;
            }

            setShortField2At(3, selection, item);
            Board.invalidate(item);
            return;
        }

        bindItem(attributes, nodeAt(0, (Sprite2) item.slots[0]));
    }

    public static void setParent(Sprite2 parent, Sprite2 child) {
        // Only the states listed first hold the parent link themselves. The first set is removed
        // from the old parent before being added to the new one, and a null parent just detaches.
        // All other states forward the call to the slot that holds their real child.
        switch (child.state) {
            case 7:
            case 14:
            case 23:
            case 24:
            case 34:
            case 36:
            case 40:
            case 44:
            case 48:
            case 105:
            case 117:
            case 128:
            case 132:
            case 152: {
                Sprite2 oldParent = (Sprite2) child.slots[1];
                if (oldParent != null) {
                    setAttached(false, child);
                    Board.removeChild(child, oldParent);
                }

                child.slots[1] = parent;
                if (parent != null) {
                    Board.addChild(child, parent);
                    setAttached(true, child);
                }

                return;
            }
            case 11:
            case 57:
            case 77:
            case 125:
            case 163:
            case 167:
            case 178:
            case 179:
                setParent(parent, (Sprite2) child.slots[6]);
                return;
            case 22:
                if (child.slots[0] != null) {
                    setParent(parent, (Sprite2) child.slots[0]);
                }

                return;
            case 25:
                setParent(parent, (Sprite2) child.slots[4]);
                return;
            case 80:
                setParent(parent, (Sprite2) child.slots[3]);
                return;
            default:
                if (child.slots[7] != null) {
                    setParent(parent, (Sprite2) child.slots[7]);
                }

                return;
        }
    }

    public static void refreshSlot(byte key, Sprite2 node) {
        int value;
        Sprite2 target = (Sprite2) ((Sprite2[]) node.slots[0])[key].slots[1];
        Board.stop(target);
        removeFromList(target, ((Sprite2) Board.getRoot().slots[8]));
        Sprite2 entry = ((Sprite2[]) node.slots[0])[key];
        Sprite2 slot = (Sprite2) entry.slots[1];
        // Only a negative velocity restarts from the entry's stored value. Otherwise the slot is
        // reset to 0.
        boolean reversed = getVelocity(slot) < 0;
        if (!reversed) {
            value = 0;
        } else {
            value = getIntField0(0, entry);
        }

        Board.setInt(2, value, slot);
        Board.setTarget(value, 0, slot);
    }

    public static void sendCommand(int command, Sprite2 node) {
        Sprite2 source = (Sprite2) node.slots[0];
        Sprite2 root = Board.getRoot();
        // Command 1 and any unknown command do nothing.
        switch (command) {
            case 0: {
                Sprite2 target = (Sprite2) ((Sprite2) root.slots[12]).slots[19];
                sendEvent(getEventCode(0, source), target);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                Sprite2 target = (Sprite2) ((Sprite2) root.slots[12]).slots[10];
                sendEvent(getEventCode(2, source), target);
                return;
            }
        }

        return;
    }

  
  public static int readInt(Sprite2 node) {
    byte[] buf;
    int offset;
    int value;

    switch (node.state) {
      case 38:
        buf = (byte[]) node.slots[1];
        offset = getIntField0(1, node);
        // Big-endian: the four bytes at the current offset are combined most significant first, so
        // bytes 00 00 01 02 give 258.
        value = (buf[offset] & 255) << 24 | (buf[offset + 1] & 255) << 16 |
                (buf[offset + 2] & 255) << 8 | buf[offset + 3] & 255;
        // The offset in field 1 moves past the four bytes just read, so the next read starts after
        // them.
        Board.setInt(1, getIntField0(1, node) + 4, node);
        return value;
      case 92:
        buf = (byte[]) node.slots[1];
        Board.readFully(buf, 0, 4, node);
        // Same big-endian layout as the buffered case, but the four bytes are first pulled from
        // the stream into the start of slots[1].
        return (buf[0] & 255) << 24 | (buf[1] & 255) << 16 | (buf[2] & 255) << 8 | buf[3] & 255;
      case 185:
        return readInt((Sprite2) node.slots[2]);
      default:
        // Two 16-bit reads, high half first; the mask keeps a negative low half from setting the
        // upper 16 bits, e.g. 0x0001 and 0xFFFF give 0x0001FFFF.
        return Board.readShort(node) << 16 | Board.readShort(node) & 65535;
    }
  }

  public static byte readByte(Sprite2 source) {
    byte[] buf;
    int offset;

    switch (source.state) {
      case 92:
        // When the byte count in field 2 reaches the chunk size in field 4, the current chunk is
        // closed and the next numbered chunk is opened before reading.
        if (getIntField0(2, source) >= getIntField0(4, source)) {
          Board.closeChunk(source);
          Board.setInt(0, getIntField0(0, source) + 1, source);
          Board.openChunk(getIntField0(0, source), source);
        }

        buf = (byte[]) source.slots[1];
        // A failed or ended read leaves the previous byte in the buffer
        try {
          // read may return 0 without reaching end of stream, so it is retried until at least one
          // byte arrives; end of stream is turned into an exception that ends the loop.
          for (;;) {
            int count = ((InputStream) source.slots[3]).read(buf, 0, 1);
            if (count >= 1) {
              break;
            }

            if (count < 0) {
              throw new IOException();
            }
          }
        } catch (Exception exception) {
        }

        // The count advances even when the read failed, so chunk switching stays in step with the
        // number of calls.
        Board.setInt(2, getIntField0(2, source) + 1, source);
        return buf[0];
      case 185:
        return readByte((Sprite2) source.slots[2]);
      default:
        buf = (byte[]) source.slots[1];
        offset = getIntField0(1, source);
        Board.setInt(1, offset + 1, source);
        // Buffered mode: returns the byte at the offset in field 1 and advances that offset by
        // one, with no bounds check beyond the array's own.
        return buf[offset];
    }
  }

  public static void initLayout(int[] data, Sprite2 node) {
    node.slots[5] = new short[3];
    node.slots[6] = new short[3];
    node.slots[7] = new short[3];
    node.slots[4] = new short[3];
    node.slots[2] = new int[3];
    // The value slots are filled before slots[8] is built and before value 1 is set to the layout
    // width data[0]; data needs at least three entries.
    setIntFieldAt(0, -1, node);
    node.height = 1;
    node.slots[3] = new int[] { data[0], data[1], data[2] };
    node.slots[8] = shortQuad((short) 0, (short) 0, (short) data[0], (short) data[1]);
    setIntFieldAt(1, data[0], node);
  }

  private static void muteChannels(Sprite2 node) {
    switch (node.state) {
      case 167:
        Board.setEnabled(false, (Sprite2) node.slots[10]);
        return;
      case 163:
        Board.setEnabled(false, (Sprite2) node.slots[11]);
        return;
      case 125:
        Board.setEnabled(false, (Sprite2) node.slots[11]);
        return;
      case 57:
        Board.setEnabled(false, (Sprite2) node.slots[11]);
        return;
      case 11:
        Board.setEnabled(false, (Sprite2) node.slots[11]);
        return;
      case 77:
        Board.setEnabled(false, (Sprite2) node.slots[11]);
        return;
      case 178:
        // Case vazio - não faz nada
        return;
      default:
        Board.setEnabled(false, (Sprite2) node.slots[10]);
        return;
    }
  }

  public static void queueEvent(short code, short param2, short param3, short param4,
                                BoardMIDlet midlet) {
    // Once recording is finished or suspended, only code 6 still gets through, so the frozen state
    // can still be released.
    if ((midlet.finished || midlet.suspended) && code != 6) {
      return;
    }

    boolean keepRecording = true;

    switch (code) {
      case 5:
        midlet.finished = true;
        // The final state is captured before the board is frozen, so the snapshot holds the last
        // live state.
        midlet.finalState = Board.snapshot(Board.current());
        Board.setFrozen(true, Board.current());

        // The sprite in root slot 5 is created on first use only and reused after that.
        if (Board.root.slots[5] == null) {
          Board.root.slots[5] = new Sprite2(67);
        }

        Board.open((Sprite2) Board.root.slots[5]);
        acquireLock();

        // The event count is reset under the lock, so the end marker recorded below becomes the
        // first entry of a new list.
        midlet.eventCount = 0;
        releaseLock();
        break;

      case 6:
        Board.current();
        Board.setFrozen(false, Board.current());
        break;
    }

    acquireLock();
    // Codes 5 and 6 may fill up to 8 entries, code 1 only 5, and any other code 6, so the later
    // slots stay free for the end and resume markers.
    if (code == 5 || code == 6) {
      keepRecording = (midlet.eventCount < 8);
    } else if (code == 1) {
      keepRecording = (midlet.eventCount < 5);
    } else {
      keepRecording = (midlet.eventCount < 6);
    }

    if (keepRecording) {
      // Packs four 16-bit values into one long, code in the top 16 bits and param4 in the
      // bottom; the masks drop the sign extension of negative shorts, e.g. param2 = -1 adds only
      // 0xFFFF00000000.
      midlet.events[midlet.eventCount++] = (long) code << 48 | ((long) param2 << 32) & 281470681743360L |
              ((long) param3 << 16) & 4294901760L | (long) (param4 & '\uffff');
    }

    releaseLock();
  }

  public static void setChoice(int command, Sprite2 popup) {
    // States 163 and 167 first zero the levels of two sub-nodes before sharing the same mute,
    // notify and refresh steps.
    if (popup.state != 163 && popup.state != 167) {
      muteChannels(popup);
      replaceChain(Board.getRoot(), Board.getRoot());
      Board.setInt(1, command, popup);
      Board.setInt(4, 3, popup);
      Board.refresh(popup);
    } else {
      Sprite2 node = (Sprite2) popup.slots[1];
      setLevel((short) 0, (Sprite2) node.slots[6]);
      setLevel((short) 0, (Sprite2) node.slots[5]);
      muteChannels(popup);
      replaceChain(Board.getRoot(), Board.getRoot());
      Board.setInt(1, command, popup);
      Board.setInt(4, 3, popup);
      Board.refresh(popup);
    }
  }

  public static void writeSlots(Sprite2 node) {
    ((Clip) Board.elementAt(0, (Sprite2) node.slots[2])).setData(
        (byte[]) Board.elementAt(2, (Sprite2) node.slots[2]));

    // The first cellFlag(0) of the five cells, starting at element 6, get state 1 and the rest get
    // state 0; a count above 5 leaves none at state 0.
    for (int i = 0; i < getIntField0(0, node); i = i + 1) {
      setCellState(1, (Node) Board.elementAt(6 + i, (Sprite2) node.slots[2]));
    }

    for (int i = getIntField0(0, node); i < 5; i = i + 1) {
      setCellState(0, (Node) Board.elementAt(6 + i, (Sprite2) node.slots[2]));
    }
  }

  public static void updateChain(Sprite2 group) {
    if (group.state != 28) {
      Sprite2 level = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1];
      level.x = layoutX(level);

      if (modeOf((Sprite2) group.slots[7]) == 2) {
        // Recurses along slots[19] for as long as slots[7] reports mode 2, so the chain ends at
        // the first group in another mode or in state 28.
        updateChain((Sprite2) group.slots[19]);
      }
    } else {
      group.height = 1;
      resetSlot((byte) 3, (Sprite2) ((Sprite2) group.slots[0]).slots[3]);
    }
  }

  public static void applyVolume(Sprite2 channel) {
    if (channel.state != 58) {
      // The lock is released after the try block, so an exception raised by the player does not
      // leave it held.
      acquireLock();
      try {
        if (channel.slots[1] != null) {
          Player player = (Player) ((Sprite2) channel.slots[1]).slots[2];

          // Obtém controle de volume
          VolumeControl volumeControl =
              (VolumeControl) player.getControl("VolumeControl");

          if (volumeControl != null) {
            Board.current();

            // Calcula nível de volume e aplica
            int volumeLevel = 100 * channel.y *
                ((Sprite2) Board.root.slots[4]).x >> 16;
            volumeControl.setLevel(volumeLevel);
          }
        }
      } catch (Exception e) {
        // Ignora exceções silenciosamente
      }
      releaseLock();
    } else {
      // State 58 passes the change on to its parent in slots[0].
      applyVolume((Sprite2) channel.slots[0]);
    }
  }

  public static void checkBoardState(Sprite2 mode) {
    if (!Board.isReady(mode) && !isOccupied((byte) 5, (Sprite2) mode.slots[3])) {
      Board.trigger((byte) 5, (Sprite2) mode.slots[4]);
    } else {
      if (hasPiece(mode)) {
        placeAt((short) getIntField1(25, mode), (short) getIntField1(24, mode), mode);

        if (getIntField1(10, mode) == 0) {
          int empty = 0;

          // Counts the empty cells of row 39 across all 10 columns and stores the result as value
          // 27.
          for (int column = 0; column < 10; column++) {
            if (!Board.isCellFilled(column, 39, (Sprite2) mode.slots[25])) {
              empty++;
            }
          }

          setIntFieldAt(27, empty, mode);
          finishRow(mode);
        }
      }
    }
  }

  public static void clearReferences(Sprite2 node) {
    // Drops references so the released objects can be collected; slots outside this list are left
    // as they are.
    node.slots[26] = null;
    node.slots[24] = null;
    node.slots[25] = null;
    node.slots[23] = null;
    node.slots[13] = null;
    node.slots[14] = null;
    node.slots[15] = null;
    node.slots[16] = null;
    node.slots[17] = null;
    node.slots[18] = null;
    node.slots[19] = null;
    node.slots[20] = null;
    node.slots[21] = null;
    node.slots[22] = null;
    node.slots[7] = null;
  }

  public static void resetLinkState(Sprite2 node) {
    switch (node.state) {
      case 111:
      case 65:
        node.flags = 0;
        return;
      case 64:
        node.flags = 0;
        resetLinkState(
            (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[13]);
        return;
      case 144:
        node.flags = 0;
        Board.setInt(1, -1, node);
        removeFromList((Sprite2) node.slots[1], (Sprite2) Board.getRoot().slots[8]);
        return;
      default:
        return;
    }
  }

  public static void hardDrop(Sprite piece, Sprite2 mode) {
    int startRow = piece.row;

    // A preset landing point in slots[10] is used directly; otherwise the piece is moved down one
    // row at a time until it can move no further.
    if (mode.slots[10] != null) {
      setOrigin(((Sprite) mode.slots[10]).col,
              ((Sprite) mode.slots[10]).row, piece);
    } else {
      while (canPlace(0, 1, piece)) {
        Board.moveBy(0, 1, piece);
      }
    }

    // Value 22 receives 13 per row dropped, so a fall of 4 rows gives 52.
    setIntFieldAt(22, (piece.row - startRow) * 13, mode);
    setIntFieldAt(11, 0, mode);
  }

  public static void freeSlot(int index, Sprite2 archive) {
    // Only the low 15 bits of the index select the slot.
    int slotIndex = maskShift(index, 32767, 0);
    int packedValue = ((int[]) archive.slots[2])[slotIndex];

    short extra = (short) maskShift(packedValue, 16711680, 16);
    // The low 16 bits of the packed slot are decreased by one, with bits 16-23 kept as the link
    // count; a result of 0 means the last reference has gone.
    int updated = computeMaskedValue(packedValue, -1, 65535, 0);

    if (maskShift(updated, 65535, 0) == 0) {
      slotIndex = maskShift(index, 32767, 0);
      Sprite2 displayable = ((Sprite2[]) archive.slots[1])[slotIndex];

      // The displayable is unloaded and its entry cleared only when its own reference bits in
      // field 1 are also zero.
      if (displayable != null && Board.isLoaded(displayable)) {
        if (maskShift(getIntField0(1, displayable), 16383, 0) == 0) {
          Board.unload(displayable);
          ((Sprite2[]) archive.slots[1])[slotIndex] = null;
        }
      }
    }

    int[] links = new int[10];
    int relatedCount = Board.collectLinks(index, links, extra, archive);

    // Linked slots are released recursively before the new packed value is written back; at most
    // 10 links are gathered per call.
    for (int i = 0; i < relatedCount; i++) {
      freeSlot(links[i], archive);
    }

    ((int[]) archive.slots[2])[slotIndex] = updated;
  }

  public static void flushPending(int priority, Sprite2 group) {
    boolean shouldFlush = false;

    if (group.state != 116) {
      shouldFlush = ((byte) group.flags != 0);
    } else if ((byte) group.flags != 0) {
      Sprite2 nested = (Sprite2) group.slots[0];
      shouldFlush = (Board.getCount(1, nested) == 0);
    }

    if (shouldFlush) {
      // The pending code is posted once and then cleared, so a repeated call does nothing until a
      // new code is set.
      Board.post((byte) group.flags, (Sprite2) group.slots[0]);
      group.flags = 0;
    }
  }

  public static void formatTime(int current, Sprite2 ctx) {
    int remaining = getIntField1(23, (Sprite2) ctx.slots[6]) - current;
    // Clamped at zero, so the display stops at 00:00 instead of going negative.
    if (remaining < 0) {
      remaining = 0;
    }

    Sprite2 timerDisplay = (Sprite2) ctx.slots[9];
    // Milliseconds split into minutes and seconds, each padded to two digits: 125000 ms shows as
    // 02:05.
    int minutes = remaining / 60000;
    int seconds = (remaining - minutes * 60000) / 1000;

    Attributes formattedText = new Attributes();

    if (minutes < 10) {
      Board.append(new Attributes(0).data, formattedText);
    }

    Board.append(new Attributes(minutes).data, formattedText);

    Board.append(Board.toText(":").data, formattedText);

    if (seconds < 10) {
      Board.append(new Attributes(0).data, formattedText);
    }

    Board.append(new Attributes(seconds).data, formattedText);

    bindItem(formattedText, timerDisplay);
  }

  public static void releaseBuffers(Sprite2 node) {
    if (node.slots[33] != null) {
      detach(null, (Sprite2) node.slots[33]);
      node.slots[33] = null;
    }

    if (node.slots[35] != null) {
      detach(null, (Sprite2) node.slots[35]);
      node.slots[35] = null;
    }

    if (node.slots[34] != null) {
      detach(null, (Sprite2) node.slots[34]);
      node.slots[34] = null;
    }

    if (node.slots[36] != null) {
      detach(null, (Sprite2) node.slots[36]);
      node.slots[36] = null;
    }
  }

  private static boolean isFreeCell(int column, int row, Sprite2 node) {
    boolean free = true;

    // A cell is free only if it is unmarked and none of its four neighbours in the 10 by 40 grid
    // is filled; neighbours outside the grid are ignored.
    if (getCellFlag(row, column, node)) {
      free = false;
    } else if (column + 1 < 10 && Board.isCellFilled(column + 1, row, (Sprite2) node.slots[25])) {
      free = false;
    } else if (column - 1 >= 0 && Board.isCellFilled(column - 1, row, (Sprite2) node.slots[25])) {
      free = false;
    } else if (row + 1 < 40 && Board.isCellFilled(column, row + 1, (Sprite2) node.slots[25])) {
      free = false;
    } else if (row - 1 >= 0 && Board.isCellFilled(column, row - 1, (Sprite2) node.slots[25])) {
      free = false;
    }

    return free;
  }

  public static void resetSlot(byte index, Sprite2 wrapper) {
    Sprite2 container = ((Sprite2[]) wrapper.slots[0])[index];
    Sprite2 node = (Sprite2) container.slots[1];

    // A negative position falls back to column 0 instead of the stored column.
    boolean invalid = (positionOf(node) < 0);

    if (!invalid) {
      int col = getIntField0(0, container);
      Board.setInt(2, col, node);
      Board.startAt(col, 0, node);
    } else {
      Board.setInt(2, 0, node);
      Board.startAt(0, 0, node);
    }

    refreshSlot(index, wrapper);
  }

  public static void setActive(boolean active, Sprite2 parent) {
    // Does nothing when the flag already matches, so tiles are not set and the node is not shown
    // twice.
    if (getShortField2(6, parent) != (active ? 1 : 0)) {
      setShortField2At(6, (short) (active ? 1 : 0), parent);

      if (active) {
        for (int i = 0; i < 29; i++) {
          setTile(((short[]) parent.slots[9])[i], true, parent);
        }

        short[] curve = (short[]) parent.slots[11];
        short[] point = makePoint(Board.columnOf(parent),
                Board.rowOf(parent));

        curve[0] = point[0];
        curve[1] = point[1];

        Board.show(parent);
      } else {
        Board.hide(parent);
      }
    }
  }

  public static void setOrigin(int newX, int newY, Sprite piece) {
    piece.col = newX;
    piece.row = newY;

    for (Cell cell = Board.firstCell(piece.cells); cell != null; cell = cell.next) {
      int x = 0;

      // Rotates the cell's (dx, dy) offset by its direction in quarter turns before adding it to
      // the origin.
      switch (cell.piece.rotation) {
        case 0:
          x = cell.dy;
          break;
        case 1:
          x = -cell.dx;
          break;
        case 2:
          x = -cell.dy;
          break;
        case 3:
          x = cell.dx;
          break;
      }

      x = newX + x;
      int y = 0;

      switch (cell.piece.rotation) {
        case 0:
          y = cell.dx;
          break;
        case 1:
          y = cell.dy;
          break;
        case 2:
          y = -cell.dx;
          break;
        case 3:
          y = -cell.dy;
          break;
      }

      y = newY + y;

      cell.x = x;
      cell.y = y;

      Board.updateCell(cell);
    }
  }

  public static void setPosition(short x, short y, Sprite2 node) {
    switch (node.state) {
      case 80:
        setPosition(x, y, (Sprite2) node.slots[3]);
        break;
      case 156:
        // State 156 forwards to the first element of its inner holder, state 80 to slots[3]; the
        // chain ends at the first other state.
        setPosition(x, y, (Sprite2) Board.elementAt(0, (Sprite2) ((Sprite2) node.slots[0]).slots[1]));
        break;
      default:
        // The old area is invalidated before the move and the new one after it, so both get
        // repainted.
        Board.invalidate(node);
        node.x = x;
        node.y = y;
        Board.relayout(node);
        Board.invalidate(node);
    }
  }

  public static void drawBoard(int row, Sprite2 mainNode, Sprite2 paintCtx) {
    Sprite2 cursor = newChildNode(-2142994393);
    short[] offsets = (short[]) Board.elementAt(0, (Sprite2) cursor.slots[1]);

    Cursor cellCursor = cursorFor((byte) 34);
    int column = 0;

    while (column < 10) {
      Sprite2 rowNode = ((Sprite2[]) mainNode.slots[6])[row];
      Cell cell = ((Cell[]) rowNode.slots[0])[column];

      if (cell != null) {
        applyCursorToCell((byte) 34, cellCursor, cell);
        renderPartial((byte) 5, cell, offsets, 0, 200, paintCtx);
      }

      column++;
    }

    // The cursor taken at the start is released after the loop.
    Board.release(cursor);
  }

  public static void clearList(byte kind, Sprite2 host) {
    if (kind != 4 && kind != 5 && kind != 16) {
      Sprite2 container = Board.getList(kind, host);
      int total = ((Vector) container.slots[1]).size();

      for (int i = 0; i < total; i++) {
        Sprite2 child = nodeAt(i, container);
        // Stops at the first missing child, so entries after a gap are left untouched.
        if (child == null) {
          break;
        }

        Board.setHidden(true, child);

        initLink((Sprite2) null, 0, child);
        setShortSlot((short[]) null, child);
      }
    }

    rebuildList(Board.getList(kind, host), host);
  }

  public static Sprite2 readData(Sprite2 source, Sprite2 ctx) {
    byte[] buffer;

    switch (ctx.state) {
      case 126:
        short[] offsets = Board.readArray((byte) 52, false, false, source);
        ctx.slots[1] = offsets;
        // The frame count is read from the stream before the 3-byte tail, so the order of these
        // reads matches the stored layout.
        short[] frames = new short[readInt(source)];
        ctx.slots[2] = frames;
        buffer = readBytes(3, source);
        ctx.slots[0] = buffer;
        return ctx;
      default:
        buffer = readBytes(readInt(source), source);
        ctx.slots[0] = buffer;
        return ctx;
    }
  }

  public static void removeFromList(Sprite2 target, Sprite2 holder) {
    if (holder.state != 181) {
      Vector list = (Vector) holder.slots[1];
      int at = list.indexOf(target);

      if (at >= 0) {
        // The slot is set to null instead of removed, so the indices of other entries stay the
        // same; flag 1 marks the list as needing compaction.
        list.setElementAt(null, at);
        holder.flags = 1;
      }
    } else {
      Vector list = (Vector) holder.slots[1];
      int i = 0;

      // State 181 clears every occurrence of the target, not only the first, and does not set the
      // flag.
      while (i < list.size()) {
        Sprite2 entry = (Sprite2) list.elementAt(i);
        if (entry == target) {
          list.setElementAt(null, i);
        }

        i++;
      }
    }
  }

  public static void setPaused(boolean paused, Sprite2 parent) {
    if ((paused ? 1 : 0) != getShortField2(4, parent)) {
      if (!paused) {
        // On unpause, any highlight is cleared and event -125 sent before everything is stopped
        // and the flag changes.
        if (getShortField2(5, parent) != 0) {
          setHighlighted(false, parent);
          dispatchChain(parent, -125, 3, parent);
        }

        Board.stopAll(false, false, parent);
      }

      setShortField2At(4, (short) (paused ? 1 : 0), parent);
      dispatchChain(parent, -126, paused ? 1 : 0, parent);

      if (getShortField2(4, parent) == 0 && isVisible(parent)) {
        replaceChain(parent, Board.getRoot());
      }
    }
  }

  private static boolean isReadyState(Sprite2 node) {
    boolean ready = (node.slots[9] != null &&
        isLive((Sprite2) node.slots[9]));

    if (Board.isActive(node) && ready &&
        (isWaiting(node) || Board.isIdle((Sprite2) ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]).slots[1]))) {
      return true;
    }

    return false;
  }

  public static boolean isDone(Sprite2 node) {
    switch (node.state) {
      case 156:
        Sprite2 intermediate = (Sprite2) node.slots[0];
        if (!isLive(node)) {
          return false;
        }

        return (ownerOf((Sprite2) Board.elementAt(0, (Sprite2) intermediate.slots[1])) == Board.getRoot());
      case 80:
        return isDone((Sprite2) node.slots[3]);
      default:
        return node.flags != 0;
    }
  }

  public static void restartSlot(byte idx, byte mode, Sprite2 parent) {
    Sprite2 holder = ((Sprite2[]) parent.slots[0])[idx];
    Sprite2 data = (Sprite2) holder.slots[1];

    // Mode 1 restarts at 0; other modes restart at the stored column in field 0.
    int resetValue = (mode == 1) ? 0 : getIntField0(0, holder);
    Board.setInt(2, resetValue, data);
    setMode(mode << 16, data);

    resetFrame(data);
    resume(data);
    Board.startAt(resetValue, 1, data);
  }

  public static void updateHud(Sprite2 mode) {
    for (int i = 0; i < 10; i++) {
      if (((Node[]) mode.slots[31])[i] != null) {
        bind(null, ((Node[]) mode.slots[31])[i]);
      }
    }

    Sprite2 out = (Sprite2) ((Sprite2) mode.slots[25]).slots[3];

    for (Sprite piece = firstPiece((Sprite2) out.slots[0]); piece != null; piece = piece.next) {
      markPiece((byte) 29, piece);
    }
  }

  public static Sprite copyState(Sprite source, Sprite2 container) {
    Sprite copy = createPiece(typeOf(source), container);

    copy.grid = source.grid;
    copy.rotation = source.rotation;
    setOrigin(source.col, source.row, copy);
    copy.cellCount = source.cellCount;
    copy.tag = source.tag;
    copy.index = source.index;

    Cell cell = Board.firstCell(source.cells);

    while (cell != null) {
      int index = cell.index;

      Cell target = Board.cellAt(index, copy.cells);
      // Copies each cell's bit mask and style by index, so the target piece needs at least as many
      // cells as the source.
      copy.edgeMasks[index] = source.edgeMasks[index];

      byte styleFlag = Board.styleOf(cell);
      Cursor cursor = cursorFor(styleFlag);
      applyCursorToCell(styleFlag, cursor, target);

      Node overlay = target.clip;

      bind(linkOf(cell.clip), overlay);

      cell = cell.next;
    }

    return copy;
  }

  public static boolean isBlocked(int index, int dirX, int dirY, Sprite piece) {
    int mask;

    // Picks the edge bits to test for each direction: left 1, down 2, right 4, up 8, and diagonals
    // combine two of them, e.g. up-left 1|8 = 9.
    if (dirX < 0 && dirY < 0) {
      mask = 0x9;
    } else if (dirX > 0 && dirY < 0) {
      mask = 0xC;
    } else if (dirX < 0 && dirY > 0) {
      mask = 0x3;
    } else if (dirX > 0 && dirY > 0) {
      mask = 0x6;
    } else if (dirX > 0) {
      mask = 0x4;
    } else if (dirX < 0) {
      mask = 0x1;
    } else if (dirY > 0) {
      mask = 0x2;
    } else if (dirY < 0) {
      mask = 0x8;
    } else {
      mask = 0x0;
    }

    // Aplica rotação à máscara de bits da célula
    int shifted = (piece.edgeMasks[index] >> piece.rotation) & 0xF;

    // Verifica se máscara de movimento é bloqueada
    return ((shifted & mask) == 0);
  }

  public static void readShorts(Sprite2 source, short[] buf) {
    buf[0] = (short) (readByte(source) & 0xFF);
    buf[1] = (short) (readByte(source) & 0xFF);
    buf[2] = (short) (readByte(source) & 0xFF);
  }

  public static void initState(Sprite2 grid, int count, Sprite piece) {
    piece.edgeMasks = new byte[4];
    piece.grid = grid;
    piece.col = -1;
    piece.row = -1;
    piece.rotation = 0;
    piece.index = -1;
    piece.cellCount = count;
    piece.cells = new Cache();

    // Pushed in reverse order so the list runs from index 0 to count-1; a count of 0 leaves the
    // list empty, and the lines below then need a first cell.
    for (int i = count - 1; i >= 0; i--) {
      Cache list = piece.cells;

      Cell cell = new Cell(piece.grid, piece);
      Board.push(cell, list);

      cell.index = i;
    }

    Board.firstCell(piece.cells).dy = 0;
    Board.firstCell(piece.cells).dx = 0;
  }

  public static void resetPanels(Sprite2 view) {
    if (view.state != 40) {
      return;
    }

    Sprite2 target = (Sprite2) ((Sprite2) view.slots[12]).slots[5];

    int idx = 0;
    while (idx < 3) {
      storeEntry(idx, target);
      idx++;
    }
    // The second store keeps the three buffers of createNodeTriple, read back as the first is.
    ((Sprite2) target.slots[1]).slots[1] = createNodeTriple(target);
    syncRecordStore(0, (Sprite2) target.slots[1]);

    syncRecordStore(1, (Sprite2) ((Sprite2) ((Sprite2) view.slots[12]).slots[5]).slots[0]);
  }

  public static void destroy(Sprite2 node) {
    if (node.slots[3] != null) {
      ((Sprite2) node.slots[3]).release();
      node.slots[3] = null;
    }

    if (node.slots[6] != null) {
      detach(null, node);
    }

    if (node.slots[2] != null) {
      Board.release((Sprite2) node.slots[2]);
      node.slots[2] = null;
    }

    removeFromList(node, (Sprite2) Board.getRoot().slots[8]);
  }

  private static boolean tryRotate(int dir, Sprite piece) {
    if (piece.kind == 6) {
      return true;
    }

    boolean success = false;

    // Tries the five kick offsets in order and keeps the first that fits, so the lowest index
    // wins; kind 6 always rotates.
    for (int i = 0; i < 5; i++) {
      int currX = Board.kickX(i, piece.rotation, piece);
      int currY = kickY(i, piece.rotation, piece);

      int targetX = Board.kickX(i, dir, piece);
      int targetY = kickY(i, dir, piece);

      int deltaX = currX - targetX;
      int deltaY = currY - targetY;

      if (canStep(deltaX, deltaY, dir, piece)) {
        piece.rotation = dir;
        setOrigin(piece.col + deltaX, piece.row + deltaY, piece);
        success = true;
        break;
      }
    }

    return success;
  }

  public static boolean checkAllowed(int channel, Sprite2 screen) {
    if (screen.state != 161) {
      return true;
    }

    boolean approved = true;

    if (channel == 1) {
      Sprite2 controller = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[5];
      approved = syncRecordStore(1, (Sprite2) controller.slots[0]);
    }

    return approved;
  }

  public static int lookupIndex(Sprite2 instance) {
    switch (instance.state) {
      case 26:
        return 82;
      case 1:
        return 46;
      case 9:
        return 42;
      case 96:
        return 86;
      case 141:
        return 38;
      case 52:
        return 54;
      case 153:
        return 50;
      case 69:
        return 66;
      case 102:
        return 78;
      case 168:
        return 58;
      case 61:
        return 34;
      case 177:
        return 62;
      case 118:
        return 70;
      default:
        return 74;
    }
  }

  public static boolean isOccupied(byte index, Sprite2 registry) {
    if (((Sprite2[]) registry.slots[0])[index] == null) {
      return false;
    }

    Sprite2 entry = ((Sprite2[]) registry.slots[0])[index];
    Sprite2 payload = (Sprite2) entry.slots[1];

    int remaining = getIntField0(2, payload);
    // Occupied only while playing with a positive count that is below the limit stored in field 0
    // of the entry.
    if (!Board.isPlaying(payload) || remaining <= 0) {
      return false;
    }

    return (remaining < cellFlag(0, entry));
  }


    public static int opcodeOffset(Sprite2 node) {
        switch (node.state) {
            case 1:   return 48;
            case 9:   return 44;
            case 26:  return 84;
            case 52:  return 56;
            case 61:  return 36;
            case 69:  return 68;
            case 96:  return 88;
            case 102: return 80;
            case 118: return 72;
            case 141: return 40;
            case 153: return 52;
            case 168: return 60;
            case 177: return 64;
            default:  return 76;
        }
    }

    // Bakery-style lock over three thread slots; re-entrant for the owning thread.
    public static void acquireLock() {
        int idx = Board.threadIndex(Thread.currentThread());
        // Only the first entry by a thread takes a ticket; nested entries just raise the depth
        // count, so each acquireLock needs a matching releaseLock.
        if (Board.lockDepth[idx] <= 0) {
            Board.choosing[idx] = true;
            int max = 0;
            // Scans all three slots, including the caller's own, so the new ticket is larger than
            // any ticket already taken.
            for (int i = 3; --i >= 0; ) {
                if (Board.tickets[i] > max) max = Board.tickets[i];
            }
            Board.tickets[idx] = max + 1;
            Board.choosing[idx] = false;
            // Slots are checked in order 0 to 2, and the caller's own slot is skipped by the
            // conditions.
            for (int i = 0; i < 3; i++) {
                // A slot still picking its ticket may end up with a smaller one, so its choice
                // must finish before the tickets are compared.
                while (Board.choosing[i]) {
                    try { Thread.sleep(10L); } catch (InterruptedException ignored) {}
                }
                // Waits while another slot holds a smaller ticket, or an equal ticket with a lower
                // slot index, so exactly one thread proceeds. A ticket of zero means that slot is
                // not competing.
                while (Board.tickets[i] > 0 && (Board.tickets[i] < Board.tickets[idx] || (Board.tickets[i] == Board.tickets[idx] && i < idx))) {
                    try { Thread.sleep(10L); } catch (InterruptedException ignored) {}
                }
            }
        }
        // The depth rises on every call, including the first, so the lock counts as held until the
        // depth drops back to zero.
        Board.lockDepth[idx]++;
    }

    public static void shiftPosition(short dx, short dy, Sprite2 group) {
        short state = group.state;
        if (state == 27 || state == 59) {
            Board.setShort(1, (short) (Board.getShort(1, group) + dx), group);
            Board.setShort(2, (short) (Board.getShort(2, group) + dy), group);
        } else {
            setShortField2At(2, (short) (getShortField2(2, group) + dx), group);
            setShortField2At(3, (short) (getShortField2(3, group) + dy), group);
            Board.invalidate(group);
        }
    }

    public static Sprite2 newChildNode(int type) {
        return Board.createNode(type, Board.current(), 0, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[8]);
    }

    // Reads a value of up to three bytes; the low bit of each byte marks a following byte.
    private static short readVarShort(Sprite2 ctx) {
        byte b = BoardRenderer.readByte(ctx);
        // The shift is arithmetic, so a first byte with its top bit set yields a negative partial
        // value.
        int result = b >> 1;
        if ((b & 1) != 0) {
            b = BoardRenderer.readByte(ctx);
            // The second byte supplies bits 7 and up; its low bit is shifted out by the mask, so
            // only the first byte's 7 value bits survive below. Example: bytes 0x03 then 0x04 give
            // 1, then (0x04 << 6) with the low 7 bits cleared is 0x100, so the result is 0x101 =
            // 257.
            result = ((b << 6) & ~0x7F) | (result & 0x7F);
            if ((b & 1) != 0) {
                b = BoardRenderer.readByte(ctx);
                // A third byte supplies bits 14 and up over the 14 bits already read; the final
                // cast keeps only 16 bits, so anything above bit 15 is dropped.
                result = ((b << 13) & ~0x3FFF) | (result & 0x3FFF);
            }
        }
        return (short) result;
    }

    public static void refreshLayout(Sprite2 track, Sprite2 loop) {
        Sprite2 wrapper = BoardRenderer.newChildNode(-2138242988);
        Sprite2 wrapperData = (Sprite2) wrapper.slots[1];
        Attributes text = (Attributes) Board.fetch(getIntField0(1, loop), wrapperData);
        loop.slots[5] = text;
        Board.release(wrapper);
        Sprite2 entry = (Sprite2) loop.slots[8];
        Sprite2 next = BoardRenderer.getNextNode(track);
        BoardRenderer.setParent(next, entry);
        BoardRenderer.setSource((Attributes) loop.slots[5], (Sprite2) loop.slots[7]);
    }

    /**
     * Compares the 3 shorts held by the node against the first 3 shorts in newValues.
     * If they differ, overwrites them and invalidates the node.
     *
     * @param newValues  the new 3 values
     * @param target     the node to update
     */
    public static void syncShortTriple(short[] newValues, Sprite2 target) {
        boolean equal = ((short[]) target.slots[2])[0] == newValues[0]
                && ((short[]) target.slots[2])[1] == newValues[1]
                && ((short[]) target.slots[2])[2] == newValues[2];
        if (!equal) {
            ((short[]) target.slots[2])[0] = newValues[0];
            ((short[]) target.slots[2])[1] = newValues[1];
            ((short[]) target.slots[2])[2] = newValues[2];
            Board.invalidate(target);
        }
    }

    public static void initVectorSlot(Sprite2 holder) {
        Board.setInt(1, 65536, holder);
        Board.setInt(0, 0, holder);
        Vector list = new Vector(0, 32);
        holder.slots[1] = list;
    }

    public static void propagateFlag(boolean flag, Sprite2 graph) {
        if (graph.state == 44) {
            setShortField2At(5, (short) (flag ? 1 : 0), graph);
            return;
        }
        if (graph.slots[0] != null
                && getShortField2(4, (Sprite2) graph.slots[0]) != 0) {
            Board.setFlag(flag, (Sprite2) graph.slots[0]);
            return;
        }
    }

    public static byte classifyType(Sprite2 node) {
        switch (node.state) {
            case 12:  return 5;
            case 184: return 6;
            case 124: return 3;
            case 183: return 10;
            case 43:  return 1;
            case 90:  return 4;
            case 28:  return 2;
            case 29:  return 8;
            case 116: return 7;
            default:  break;
        }
        return 9;
    }

    public static int calcSpan(Sprite2 ctx) {
        switch (ctx.state) {
            case 52: {
                return getIntField1(28, ctx);
            }
            case 26: {
                int span = getIntField1(28, ctx) - getIntField1(27, ctx);
                // A negative difference is clamped to zero, so the span is never negative.
                if (span < 0) {
                    span = 0;
                }
                return span;
            }
            default:
                return getIntField1(6, ctx);
        }
    }

    public static void releaseSlot(int idx, byte alertEvent,
                                   Sprite2 owner) {
        if (((Cell[]) owner.slots[0])[idx] != null) {

            if (alertEvent != -1) {
                Board.notifyCell(
                        alertEvent, true,
                        ((Cell[]) owner.slots[0])[idx]);
            }

            // Clears bit idx in both masks, whichever one storeSlot set, so the masks match the
            // now empty cell.
            owner.height &=
                    0xFFFFFFFF ^ (1 << idx);
            owner.flags &=
                    0xFFFFFFFF ^ (1 << idx);
            ((Cell[]) owner.slots[0])[idx] = null;
        }
    }

    public static void writeInt(int value, Sprite2 ctx) {
        if (ctx.state != 38) {
            Board.writeShort((short) (value >> 16), ctx);
            Board.writeShort((short) (value & 0xFFFF), ctx);
            return;
        }
        // State 38 writes the int big-endian through the node's 4-byte scratch buffer. Other
        // states write two shorts, high half first.
        byte[] buf = (byte[]) ctx.slots[2];
        buf[0] = (byte) ((value >> 24) & 0xFF);
        buf[1] = (byte) ((value >> 16) & 0xFF);
        buf[2] = (byte) ((value >> 8) & 0xFF);
        buf[3] = (byte) (value & 0xFF);
        BoardRenderer.appendBytes(buf, 4, ctx);
    }

    public static void moveToFront(Sprite2 item) {
        Sprite2 data = (Sprite2) item.slots[1];
        // When slots 3 and 4 already hold the same node, the item is not relinked. It is still
        // invalidated either way.
        if ((Sprite2) data.slots[3] != (Sprite2) data.slots[4]) {
            Board.unlink(item, data);
            item.slots[0] = data.slots[4];
            data.slots[4] = item;
        }
        Board.invalidate(item);
    }

    private static int appendBytes(byte[] data, int length, Sprite2 node) {
        System.arraycopy(data, 0, (byte[]) node.slots[1],
                getIntField0(1, node), length);
        Board.setInt(1, getIntField0(1, node) + length, node);
        // Slots 2 and 3 follow the highest write position, so writing after a seek back does not
        // shrink them.
        if (getIntField0(1, node) > getIntField0(2, node)) {
            Board.setInt(2, getIntField0(1, node), node);
            Board.setInt(3, getIntField0(1, node), node);
        }
        return length;
    }

    public static void stopPlayback(Sprite2 channel) {
        if (channel.state != 137) {
            channel.height = 1;
            return;
        }
        BoardRenderer.acquireLock();
        try {
            if (!BoardRenderer.isPlaying(channel)) {
                // The early return releases here because the final release below is skipped.
                BoardRenderer.releaseLock();
                return;
            }
            Player player = (Player) ((Sprite2) channel.slots[1]).slots[2];
            player.stop();
            // Set only after stop returns normally, so a failed stop leaves x unchanged.
            channel.x = 1;
        } catch (Throwable throwable) {
            // empty catch block
        }
        BoardRenderer.releaseLock();
    }

    /* Starts the sound attached to a channel (type 137), from where stopPlayback stopped it.
       While the sound option is off the channel only counts as stopped, so that turning the
       sound on starts it. */
    public static void startPlayback(Sprite2 channel) {
        if (channel.slots[1] == null) {
            return;
        }
        if (!Board.getOption()) {
            channel.x = 1;
            return;
        }
        BoardRenderer.acquireLock();
        try {
            Player player = (Player) ((Sprite2) channel.slots[1]).slots[2];
            player.start();
            channel.x = 0;
        } catch (Throwable throwable) {
            // A sound with no player, or one that cannot start, stays silent.
        }
        BoardRenderer.releaseLock();
    }

    /* Plays tune i of the music node (type 62), 0 the game music or 1 the menu music, both kept
       loaded in its slot 1. The channel takes the tune's sound unless it has it already, in which
       case the tune goes on where it is; the music loops. */
    public static void playMusic(int i, Sprite2 node) {
        Sprite2 channel = (Sprite2) ((Sprite2) node.slots[0]).slots[0];
        Sprite2 tune = (Sprite2) ((Sprite2) node.slots[1]).slots[i];
        Sprite2 sound = (Sprite2) Board.elementAt(0, (Sprite2) tune.slots[1]);
        if ((Sprite2) channel.slots[2] != sound) {
            channel.flags = 1;
            reparentNode(sound, channel);
        }
        if (!isPlaying(channel)) {
            startPlayback(channel);
        }
    }

    public static void buildEdgesBack(Sprite2 grid, int col,
                                      Sprite piece) {

        initEdges(grid, col, piece);

        Cell c =
                Board.firstCell(piece.cells);
        Board.setEdgeType((byte) 6, c);

        c = c.next;
        Board.setEdgeType((byte) 6, c);
        c.dx = 0;
        c.dy = -1;

        c = c.next;
        Board.setEdgeType((byte) 6, c);
        c.dx = 1;
        c.dy = 0;

        c = c.next;
        Board.setEdgeType((byte) 6, c);
        c.dx = -1;
        c.dy = -1;
    }

    public static void buildEdgesForward(Sprite2 grid, int col,
                                         Sprite piece) {

        initEdges(grid, col, piece);

        Cell c =
                Board.firstCell(piece.cells);
        Board.setEdgeType((byte) 1, c);

        c = c.next;
        Board.setEdgeType((byte) 1, c);
        c.dx = -1;
        c.dy = 0;

        c = c.next;
        Board.setEdgeType((byte) 1, c);
        c.dx = 1;
        c.dy = 0;

        c = c.next;
        Board.setEdgeType((byte) 1, c);
        c.dx = -1;
        c.dy = -1;
    }

    public static void buildEdgesMirror(Sprite2 grid, int col,
                                        Sprite piece) {

        initEdges(grid, col, piece);

        Cell c =
                Board.firstCell(piece.cells);
        Board.setEdgeType((byte) 5, c);

        c = c.next;
        Board.setEdgeType((byte) 5, c);
        c.dx = 0;
        c.dy = -1;

        c = c.next;
        Board.setEdgeType((byte) 5, c);
        c.dx = -1;
        c.dy = 0;

        c = c.next;
        Board.setEdgeType((byte) 5, c);
        c.dx = 1;
        c.dy = 0;
    }

    public static Sprite2 findCandidate(Sprite2 list) {
        Sprite2[] items = (Sprite2[]) list.slots[6];
        // Searches from the last entry back and falls back to the last entry if none qualifies.
        // With a count of zero the fallback index is -1 and throws.
        for (int i = Board.getInt(1, list) - 1; i >= 0; --i) {
            if (!BoardRenderer.isDone(items[i])) continue;
            Sprite2 limit = (Sprite2) list.slots[9];
            if (!BoardRenderer.matches(BoardRenderer.getNextNode(items[i]), limit)) continue;
            return items[i];
        }
        return ((Sprite2[]) list.slots[6])[Board.getInt(1, list) - 1];
    }

    public static int classifyChar(byte ch) {
        int code = ch & 0xFF;
        // NUL, space and tab share class 14, and carriage return and line feed share class 30.
        if (ch == 0) {
            return 14;
        }
        if (ch == 32 || ch == 9) {
            return 14;
        }
        if (ch == 13 || ch == 10 || ch == 13) {
            return 30;
        }
        if (ch == 13) {
            return 30;
        }
        // The remaining codes split into ranges: digits give 1156; letters and codes 192 to 255
        // give 644; all other codes give 2180.
        if (code <= 47) return 2180;
        if (code <= 57) return 1156;
        if (code <= 64) return 2180;
        if (code <= 90) return 644;
        if (code <= 96) return 2180;
        if (code <= 122) return 644;
        if (code <= 191) return 2180;
        if (code <= 255) return 644;
        return 2180;
    }

    public static void flushAll(Sprite2 root) {
        for (Sprite sprite = BoardRenderer.firstSprite((Sprite2) root.slots[0]); sprite != null; sprite = sprite.next) {
            Cell cell = Board.firstCell(sprite.cells);
            while (cell != null) {
                if (cell.clip != null) {
                    cell.clip.reset();
                }
                cell = cell.next;
            }
        }
    }

    public static Sprite2 nodeAt(int index, Sprite2 group) {
        short state = group.state;
        if (state == 119 || state == 181) {
            return (Sprite2) ((Vector) group.slots[1]).elementAt(index);
        }
        Sprite2 current = (Sprite2) group.slots[4];
        // Outside the vector-backed states this walks the chain through slot 0. The cost grows
        // with the index, and it throws once the chain ends.
        for (int i = 0; i < index; ++i) {
            current = (Sprite2) current.slots[0];
        }
        return current;
    }

    public static void renderPartial(byte ptrTag, Cell cell,
                                     short[] transform, int start, int depth,
                                     Sprite2 ctx) {
        Node layer = cell.clip;
        Sprite2 src = layer.owner;
        BoardRenderer.applyTransform(src, layer, transform, 7);
        Board.drawLayer(src, ptrTag, start, depth, ctx);
    }

    public static void updateStatusFlag(Sprite2 menu) {
        if (getIntField1(9, menu) != 0) {
            boolean enabled = getIntField1(6, menu) <= 0;
            Board.setShort(0, (short) (enabled ? 1 : 0), menu);
        } else {
            Board.setShort(0, (short) menu.x, menu);
        }
    }

    public static byte classifyPattern(Sprite2 hand) {
        int zeros = 0;
        int ones = 0;
        for (int i = 0; i < 3; ++i) {
            if (((int[]) hand.slots[5])[i] == 0) {
                ++zeros;
                continue;
            }
            if (((int[]) hand.slots[5])[i] != 1) continue;
            ++ones;
        }
        // 5 means all three are zero. 4 covers mixes of zeros and ones with no other value, plus
        // all ones. 3 covers two of one kind, or one zero and one one. 2 covers the rest.
        byte kind = zeros == 3 ? (byte) 5
                : (zeros == 2 && ones == 1 || zeros == 1 && ones == 2 || ones == 3 ? (byte) 4
                : (zeros == 2 || ones == 2 || zeros == 1 && ones == 1 ? (byte) 3 : (byte) 2));
        return kind;
    }

    public static void clearSlotRange(byte first, int count, Sprite2 node) {
        // The bound is first + count computed as an int, so indices past 127 are cast back to byte
        // and wrap negative.
        for (int i = first; i < first + count; ++i) {
            if (((Sprite2[]) node.slots[0])[i] == null) continue;
            byte slot = (byte) i;
            if (((Sprite2[]) node.slots[0])[slot] == null) continue;
            BoardRenderer.resetSlot(slot, node);
            ((Sprite2[]) node.slots[0])[slot] = null;
        }
    }

    public static void resetChannels(int slot, Sprite2 owner) {
        BoardRenderer.renderClip((byte) 7, ((Node[]) owner.slots[31])[slot],
                (short[]) owner.slots[33], 7, 0, 350, (Sprite2) owner.slots[4]);
        BoardRenderer.renderClip((byte) 11, ((Node[]) owner.slots[32])[slot],
                (short[]) owner.slots[34], 7, 0, 500, (Sprite2) owner.slots[4]);
    }

    public static Sprite2 wrapNode(Sprite2 inner, Sprite2 parent) {
        Sprite2 outerData = (Sprite2) Board.fetch(-1, inner);
        int count = Board.sizeOf(-1, inner);
        Sprite2 wrapper = new Sprite2(78);
        wrapper.slots[1] = outerData;
        Board.setInt(0, count, wrapper);
        return wrapper;
    }

    // Replaces every occurrence of target in src with replacement.
    public static void replaceText(Attributes src, Attributes target,
                                    Attributes replacement) {
        int idx = Board.indexOf(target, src);
        // The search goes on in the rest after the replacement, so a replacement that itself
        // contains target is not replaced again.
        while (idx >= 0) {
            Attributes work = new Attributes();
            Attributes left = Board.substring(0, idx, src);
            Board.append(left.data, work);
            Board.append(replacement.data, work);
            Attributes right = Board.substring(
                    idx + Board.textLength(target.data),
                    Board.textLength(src.data) - 1, src);
            Board.append(right.data, work);
            Board.copyInto(work, src);
            int next = Board.indexOf(target, right);
            idx = next < 0 ? -1 : idx + Board.textLength(replacement.data) + next;
        }
    }

    public static short[] computeBounds(Sprite2 quad) {
        int[] pts = (int[]) quad.slots[2];
        // Only the low byte of flags is tested. When it is nonzero, the second group of four
        // values is added to the first group before narrowing to short.
        if ((byte) quad.flags != 0) {
            return shortQuad((short) (pts[0] + pts[4]), (short) (pts[1] + pts[5]),
                    (short) (pts[2] + pts[6]), (short) (pts[3] + pts[7]));
        }
        return shortQuad((short) pts[0], (short) pts[1], (short) pts[2], (short) pts[3]);
    }

    public static void addToRegistry(Sprite2 node) {
        Sprite2 registry = (Sprite2) Board.getRoot().slots[8];
        // A registry in state 181 accepts no additions, and a node already present is not added
        // twice.
        if (registry.state == 181) return;
        if (Board.contains(node, registry)) return;
        ((Vector) registry.slots[1]).addElement(node);
    }

    public static void attachNode(Sprite2 owner, Sprite2 extra, Sprite2 node) {
        BoardRenderer.replaceChain(Board.getRoot(), Board.getRoot());
        node.slots[1] = owner;
        node.slots[3] = extra;
        node.slots[0] = null;
        BoardRenderer.addToRegistry((Sprite2) node.slots[4]);
    }

    public static void setLevelOf(short w, Sprite2 elem) {
        if (elem.state == 103) {
            // The master volume of the audio root stays within 0..255, and the gain in x that
            // applyVolume reads follows it.
            elem.height = (short) Math.max(0, Math.min(255, w));
            elem.x = Board.masterGain(elem);
            return;
        }
        if (elem.state != 143) {
            elem.height = w;
            return;
        }
        Sprite2 inner =
                (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[14];
        // State 143 forwards to a shared node from the root and recurses on it. This loops forever
        // if that node also has state 143.
        BoardRenderer.setLevelOf(w, inner);
    }

    public static void storeSlot(int idx, Cell cell, Sprite2 owner) {
        ((Cell[]) owner.slots[0])[idx] = cell;
        if (Board.isSolid(cell.kind)) {
            // A solid cell sets its bit in height, any other cell sets it in flags; releaseSlot
            // clears both.
            owner.height |= 1 << idx;
        } else {
            owner.flags |= 1 << idx;
        }
    }

    public static void propagateToChildren(boolean flag, Sprite2 screen) {
        Board.setEnabled(flag, (Sprite2) screen.slots[30]);
        Board.setEnabled(flag, BoardRenderer.getNextNode(
                BoardRenderer.getNextNode((Sprite2) screen.slots[20])));
        Board.setEnabled(flag, (Sprite2) screen.slots[27]);
        Board.setEnabled(flag, (Sprite2) screen.slots[12]);
        Board.setEnabled(flag, (Sprite2) screen.slots[14]);
    }

    public static byte mapGlyphKind(Sprite glyph) {
        switch (glyph.kind) {
            case 1: return 1;
            case 7: return 2;
            case 2: return 5;
            case 6: return 3;
            case 4: return 4;
            case 5: return 6;
            case 0: return -2;
            case 3: return -1;
        }
        return 0;
    }

    public static void replaceChain(Sprite2 src, Sprite2 dst) {
        Sprite2 clone = Board.keyScreen(src);
        Sprite2 oldList = (Sprite2) dst.slots[6];
        dst.slots[6] = clone;
        int i = 0;
        Sprite2 cursor = clone;
        do {
            // Both lengths count the head node as well, so each chain counts at least one node.
            // The old chain must not be null.
            ++i;
        } while ((cursor = BoardRenderer.getNextNode(cursor)) != null);
        int newLength = i;
        i = 0;
        cursor = oldList;
        do {
            ++i;
        } while ((cursor = BoardRenderer.getNextNode(cursor)) != null);
        // The last argument is the new length minus the old length and may be negative.
        relocateNode(oldList, clone, newLength - i);
    }

    public static void refreshPlaybackState(Sprite2 ctx) {
        BoardRenderer.resetSlot((byte) 15, (Sprite2) ctx.slots[3]);
        Board.refresh((Sprite2) ctx.slots[4]);
        if (Board.firstCell(((Sprite) ctx.slots[9]).cells) != null) {
            Board.setMode((byte) 5, ctx);
        } else {
            Board.setMode((byte) 6, ctx);
        }
    }

    public static void showFrame(int idx, Node layer) {
        Cursor frames = layer.frames;
        if (frames != null) {
            // Each frame takes 8 shorts, so the index wraps modulo the frame count. An empty frame
            // table makes this divide by zero.
            int frame = idx % (frames.entries.length >> 3);
            layer.frame = frame;
            short x = cursorValue(frame, frames);
            short y = Board.frameY(frame, frames);
            if (BoardRenderer.getClipFlag(0, layer) != 0) {
                x = Board.clipX(layer);
            }
            if (BoardRenderer.getClipFlag(1, layer) != 0) {
                y = Board.clipY(layer);
            }
            Board.setClipOffset(x, y, layer);
        }
    }

    public static boolean anyLaneActive(Sprite2 mode) {
        Sprite2 grid = (Sprite2) mode.slots[25];
        int idx = getIntField1(26, mode);
        Sprite2 lane = ((Sprite2[]) grid.slots[6])[idx];
        for (int i = 0; i < 10; ++i) {
            if (!Board.isLaneActive(i, lane)) continue;
            return true;
        }
        return false;
    }

    public static void assignEntry(int col, int row, Cell cell, Sprite2 grid) {
        BoardRenderer.storeSlot(row, cell, ((Sprite2[]) grid.slots[6])[col]);
        // Keeps slot 1 of the grid at the lowest column holding a non-solid cell.
        if (!Board.isSolid(cell.kind) && col < getIntField0(1, grid)) {
            Board.setInt(1, col, grid);
        }
    }

    public static void forwardEvent(Sprite2 evt) {
        if (evt.slots[8] != null) {
            Sprite2 chain = (Sprite2) ((Sprite2) Board.getRoot()
                    .slots[12]).slots[1];
            Board.forward((Sprite2) evt.slots[8], chain);
        }
    }

    public static void copyStateFrom(Sprite2 src, Sprite2 dst) {
        dst.flags = src.flags;
        dst.height = src.height;
        for (int c = 0; c < 10; ++c) {
            ((Cell[]) dst.slots[0])[c] = ((Cell[]) src.slots[0])[c];
        }
    }

    public static void setLevel(short level, Sprite2 field) {
        if (field.state != 85) {
            int packed = getIntField0(1, field);
            // Merges the level into the top 16 bits of slot 1 and keeps the low half. This assumes
            // mergeBits takes a mask and a shift.
            Board.setInt(1, BoardRenderer.mergeBits(packed, level, -65536, 16), field);
        } else {
            int alt = Board.slotIndex(level, field);
            if (alt == -1) {
                // An unknown level sets flags to 11 instead of storing the level.
                field.flags = 11;
                return;
            }
            field.flags = level;
        }
    }

    private static void allocateBitTable(int minIdx, int maxIdx, Sprite2 matrix) {
        int count = maxIdx - minIdx + 1;
        setIntFieldAt(16, count, matrix);
        setIntFieldAt(17, minIdx, matrix);
        // A new Java array already starts all false, so the loop below only restates that.
        matrix.slots[2] = new boolean[count][10];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 10; ++j) {
                ((boolean[][]) matrix.slots[2])[i][j] = false;
            }
        }
    }

    public static Sprite2 findFallbackCandidate(Sprite2 list) {
        Sprite2[] items = (Sprite2[]) list.slots[6];
        for (int i = 0; i < Board.getInt(1, list); ++i) {
            if (!BoardRenderer.isDone(items[i])) continue;
            Sprite2 limit = (Sprite2) list.slots[9];
            if (!BoardRenderer.matches(BoardRenderer.getNextNode(items[i]), limit)) continue;
            return items[i];
        }
        // The forward search falls back to the first entry instead.
        return items[0];
    }

    public static void pushIndex(int value, Sprite2 carousel) {
        BoardRenderer.markIndex(value, true, carousel);
        int cursor = getIntField0(17, carousel);
        ((int[]) carousel.slots[11])[Board.slotFor(cursor, carousel)] = value;
        Board.setInt(3, -1, carousel);
    }

    public static void initBuffers(int raw, int capacity, Sprite2 packet) {
        Board.setInt(1, capacity, packet);
        Board.setInt(3, 0, packet);
        Board.setInt(0, raw, packet);
        Board.setInt(2, 0, packet);
        Sprite2 counterNode = new Sprite2(158);
        packet.slots[6] = counterNode;
        Sprite2 optionsNode = new Sprite2(158);
        packet.slots[5] = optionsNode;
    }

    public static boolean isPlaying(Sprite2 player) {
        Sprite2 inner = (Sprite2) player.slots[1];
        // Returns early without taking the lock when there is no inner node or player.
        if (inner == null || inner.slots[2] == null) {
            return false;
        }
        BoardRenderer.acquireLock();
        // The state is read under the same lock that stopPlayback holds, so the state check and
        // the stop cannot interleave. 400 is compared as the started state.
        boolean result = inner != null && BoardRenderer.getPlayerState(inner) == 400;
        BoardRenderer.releaseLock();
        return result;
    }

    public static boolean isSlotActive(byte idx, Sprite2 owner) {
        if (((Sprite2[]) owner.slots[0])[idx] == null) {
            return false;
        }
        return Board.isActive((Sprite2) ((Sprite2[]) owner.slots[0])[idx].slots[1]);
    }

    public static void assignGlyph(Sprite glyph, int code, Sprite2 owner) {
        glyph.code = code;
        byte kind = Board.kindAt(Board.slotIndex(code, owner), owner);
        BoardRenderer.applyGlyphKind(kind, glyph);
        Board.applyKind(kind, (Sprite2) owner.slots[4]);
    }

    public static int computeLimit(Sprite2 mode) {
        int limit = ((Sprite) mode.slots[9]).alternate
                ? getIntField1(20, mode)
                : getIntField1(15, mode);
        // The limit never drops below 30.
        if (limit < 30) {
            limit = 30;
        }
        return limit;
    }

    public static Sprite2 getNextNode(Sprite2 node) {
        short state = node.state;
        switch (state) {
            case 164: {
                return (Sprite2) node.slots[8];
            }
            case 83: {
                return (Sprite2) node.slots[4];
            }
        }
        return (Sprite2) node.slots[1];
    }

    public static void flushPending(Sprite2 bridge) {
        if (bridge.slots[10] != null) {
            int dropped = Board.getInt(2, (Sprite2) bridge.slots[10]);
            Board.setInt(4, dropped, bridge);
            bridge.slots[10] = null;
        }
        Board.flush(bridge);
    }

    public static short computeTotalWidth(Sprite2 layout) {
        Sprite2 columns = (Sprite2) layout.slots[1];
        if (columns == null) {
            return layout.x;
        }
        int inner = BoardRenderer.computeTotalWidth(columns);
        int gap = getShortField2(2, columns);
        // Recurses down slot 1 and sums each level's x. Each nested level's property 2 is
        // subtracted from the total.
        return (short) (layout.x + inner - gap);
    }

    public static void readSamples(int channel, int[] dst, int offset,
                                   short[] audio) {
        short channels = audio[0];
        short sampleBytes = audio[2];
        short bufLen = audio[1];
        int pos = BoardRenderer.frameIndex(channel, audio);
        int stride = bufLen * sampleBytes;
        int out = offset;
        int idx = 7 + channels;
        // Example: frame 2, 100 samples, 2 bytes each gives a byte offset of 400. With one channel
        // that becomes short index 8 + 200 = 208.
        int cursor = pos * stride;
        if (sampleBytes > 1) {
            // For 16-bit samples the byte offset is halved into a short index and moved past the 7
            // + channels header shorts.
            cursor = idx + (cursor >> 1);
        }
        for (int i = 0; i < bufLen; ++i) {
            // 16-bit samples are read whole; 8-bit ones are packed two to a short, high byte first
            int val = sampleBytes == 2
                    ? audio[cursor]
                    : (byte) (audio[idx + (cursor >> 1)] >> ((~cursor & 1) << 3));
            ++cursor;
            dst[out + i] = val;
        }
    }

    public static void initNode(Sprite2 owner, Sprite2 layout, Sprite2 column,
                                Sprite2 child) {
        child.slots[1] = owner;
        child.slots[5] = layout;
        child.slots[4] = column;
        Board.setInt(3, -1, child);
        Board.setInt(4, 0, child);
        Board.setInt(1, 0, child);
    }

    public static void setGlyphIndex(Sprite glyph, byte idx, Sprite2 owner) {
        glyph.index = idx;
        Cell c = Board.firstCell(glyph.cells);
        while (c != null) {
            Board.setClipIndex(c.clip, idx, owner);
            c = c.next;
        }
    }

    public static int lookupTableValue(Cursor cur, byte bits, boolean out,
                                       boolean dup, boolean map, Sprite2 menu) {
        short[] pairs = cur.entries;
        int value = Board.mapKey(Board.keyFor(bits, menu), menu);
        // 255 means no mapped key and yields zero. Otherwise each entry spans 8 shorts: it adds
        // the value at offset 2 or 6 to the value at offset 4 unless out is set. Example: key 3
        // with dup and map set reads pairs[26] + pairs[28].
        int result = value == 255
                ? 0
                : pairs[(value <<= 3) + (dup && map ? 2 : 6)] + (out ? 0 : pairs[value + 4]);
        return result;
    }

    public static int fetchMetric(Sprite2 row) {
        short state = row.state;
        switch (state) {
            case 154:
            case 111:
            case 104:
            case 93:
            case 64:
            case 65:
                return getIntField0(1, row);
            case 51: {
                return getIntField0(0, row);
            }
        }
        return getIntField0(0, row);
    }

    public static void renderRegion(byte ptrTag, Sprite2 paletteData,
                                    short[] transform, int start, int depth,
                                    int count, Sprite2 ctx) {
        Sprite2 src = Board.layerFor(ctx);
        initWithShorts(src, paletteData, transform, start);
        Board.drawLayer(src, ptrTag, depth, count, ctx);
    }

    public static void relinkChildren(Sprite2 node, Sprite2 holder) {
        Board.linkFirst(node, (Sprite2) holder.slots[0]);
        Board.linkSecond(node, (Sprite2) holder.slots[1]);
    }

    /**
     * Updates the owner, then drops its target sprite once that sprite has no cells left.
     */
    public static void clearTarget(Sprite2 owner) {
        Board.update(true, owner);
        Sprite target = (Sprite) owner.slots[9];
        if (target != null) {
            if (Board.firstCell(target.cells) == null) {
                owner.slots[9] = null;
            }
        }
    }

    private static void resetTree(Sprite2 holder) {
        if (holder.state != 164) {

            Board.setInt(0, 0, holder);
            Board.setInt(2, 0, holder);

        } else {

            // State 164 delegates the reset to the holder in slot 13, recursing until a holder of
            // another state is found.
            resetTree((Sprite2) holder.slots[13]);

            BoardRenderer.applyFlag(false,
                    (Sprite2) holder.slots[24]);
        }
    }


    /**
     * This pops an entry. The packed count at field 0 is decremented first, so the read index is
     * the new count, which is the old last element.
     */
    public static int takeLastEntry(Sprite2 parent) {
        parent.flags = 0;
        Board.setInt(0, getIntField0(0, parent) - 1, parent);
        return ((int[])parent.slots[1])[getIntField0(0, parent)];
    }

    public static void attachNext(Sprite2 parent) {
        Sprite2 first = (Sprite2)parent.slots[0];
        Board.freezeNode(first);
        Sprite2 linked = Board.getLinkedNode(first);
        // The flag update is skipped when the first node has no linked node.
        if (linked != null) {
            Board.updateFlag(linked, (Sprite2)parent.slots[1]);
        }
    }

    public static int copyToBuffer(Sprite2 parent, int length, byte[] dest, int pos) {
        Board.readInto(dest, pos, length, (Sprite2)parent.slots[2]);
        return pos + length;
    }

    /**
     * The cursor at packed field 1 always advances. status becomes 1 only when the stored byte
     * actually changes, so rewriting the same value leaves status unchanged.
     */
    public static void setByteAt(byte value, Sprite2 parent) {
        int index = getIntField0(1, parent);
        if (((byte[])parent.slots[1])[index] != value) {
            ((byte[])parent.slots[1])[index] = value;
            parent.flags = 1;
        }
        Board.setInt(1, index + 1, parent);
    }

    public static void releaseHeldPiece(Sprite2 parent) {
        // The active node is reset to the root's slot 8 only if a held piece existed to remove.
        if (parent.slots[7] != null) {
            Board.removeNode(false, (Sprite2)parent.slots[7]);
            muteChannels(parent);
            addUnique(parent, (Sprite2)Board.getRoot().slots[8]);
        }
    }

    public static void applyPending(boolean flag, Sprite2 parent) {
        if (parent.state != 168) {
            Board.setFastFall(flag, parent);
            return;
        }
        Sprite piece = (Sprite)parent.slots[9];
        if (piece != null) {
            // For kind 168, a false flag is applied only if the entity is not fully anchored or no
            // cell value is below 40. A true flag is always applied. Nothing happens when there is
            // no piece.
            if (flag || !Board.isFullyAnchored(parent) || !hasShortEntry(parent)) {
                Board.setFastFall(flag, parent);
            }
        }
    }

    // Walks both nodes towards each other; a non-positive depth moves "from", a non-negative one moves "to".
    private static void relocateNode(Sprite2 from, Sprite2 to, int depth) {
        if (from == to) {
            return;
        }
        int nextDepth = depth;
        Sprite2 pending = null;
        if (depth <= 0) {
            linkChild(false, from);
            from = getNextNode(from);
            nextDepth = depth + 1;
            if (from == to) {
                linkChild(true, to);
            }
        }
        if (depth >= 0) {
            pending = to;
            to = getNextNode(to);
            nextDepth--;
        }
        relocateNode(from, to, nextDepth);
        if (pending != null) {
            linkChild(true, pending);
        }
    }

    public static boolean hasActiveFlag(Sprite2 parent) {
        if (parent.state != 71) {
            return isEnabled(parent);
        }
        return ((Sprite2)parent.slots[31]).x != 0;
    }

    public static boolean isInState(int pid, Sprite2 parent) {
        if (parent.state != 150) {
            return Board.checkState(pid, parent);
        }
        return Board.checkState(pid, parent);
    }

    public static void releasePopup(Sprite2 screen) {
        // The slot is cleared even when it held nothing or was not running.
        if (screen.slots[16] != null && isRunning((Sprite2)screen.slots[16])) {
            ((Sprite2)screen.slots[16]).release();
        }
        screen.slots[16] = null;
    }

    public static void updateTiming(BoardMIDlet midlet) {
        // The millisecond clock is cut to an int, so the stored times wrap. -1 marks a start time
        // that has not been set yet.
        int timestampMs = (int)System.currentTimeMillis();
        if (midlet.startTime == -1) {
            midlet.startTime = timestampMs;
        }
        // A move is recorded only while none of the paused, stopped, hidden or busy flags is set.
        if (!midlet.paused && !midlet.stopped && !midlet.hidden && !midlet.busy) {
            queueEvent((short) 5, (short)0, (short)0, (short)0, midlet);
        }
    }

    public static boolean isWaitingForInput(Sprite2 parent) {
        return parent.slots[0] == null && (Board.hasPendingItem(parent) || parent.slots[3] != null) ? true : false;
    }

    public static byte[] readBytes(int count, Sprite2 parent) {
        byte[] dest = new byte[count];
        Board.readInto(dest, 0, count, (Sprite2)parent.slots[2]);
        return dest;
    }

    public static boolean hasShortEntry(Sprite2 parent) {
        for (Cell cell = Board.firstCell(((Sprite)parent.slots[9]).cells); cell != null; cell = cell.next) {
            if (cell.index < 40) {
                return true;
            }
        }
        return false;
    }

    public static Cursor loadSprite(byte type) {
        Sprite2 resource = newChildNode(1376298);
        Cursor cursor = (Cursor)Board.elementAt(0 + type, (Sprite2)resource.slots[1]);
        Board.free(resource);
        return cursor;
    }

    private static void assignSubTable(Sprite2 source, byte index, int key, Sprite2 target) {
        Board.setInt(1, key, source);
        ((Sprite2[])target.slots[0])[index] = getValueByIndex(source, target);
    }

    public static void resetBoards(Sprite2 parent) {
        refreshSlot((byte) 5, (Sprite2)parent.slots[3]);
        clearList((byte) 5, (Sprite2)parent.slots[4]);
        Board.postEvent(39, parent);
    }

    public static int buildRowMask(Sprite2 parent) {
        // Only rows from the packed start up to 39 are scanned. Rows below 16 add no bit: row 16
        // sets bit 0 and row 39 sets bit 23.
        int start = getIntField0(1, parent);
        int bits = 0;
        for (int i = start; i < 40; i++) {
            if (isFullyFlagged(((Sprite2[])parent.slots[6])[i])) {
                int index = i - 16;
                if (index >= 0) bits |= (1 << index);
            }
        }
        return bits;
    }

    public static void refreshEntries(Sprite2 parent, Sprite2 other) {
        Vector vector = (Vector)parent.slots[1];
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            addUnique(nodeAt(i, parent), parent);
        }
    }

    public static boolean isKeyHeld(int keyCode) {
        return isInState(keyCode, (Sprite2)((Sprite2)Board.getRoot().slots[12]).slots[6]);
    }

    public static Sprite createPiece(byte type, Sprite2 parent) {
        Sprite piece = newPiece((byte)-2, (Sprite2)parent.slots[25]);
        setBlockType(type, piece);
        // Value 13 is incremented only when the new piece reports complete.
        if (Board.isSolidPiece(piece)) {
            setIntFieldAt(13, getIntField1(13, parent) + 1, parent);
        }
        return piece;
    }

    public static void setIntAt(Sprite2 parent, int index, int value) {
        ((int[])parent.slots[1])[index * 3 + 0] = value;
    }

    private static void resetAnchorA(Sprite2 parent) {
        loadSlots(parent);
        Sprite2 anchor = (Sprite2)Board.elementAt(-1, (Sprite2)parent.slots[4]);
        parent.slots[10] = anchor;
    }

    private static void resetAnchorB(Sprite2 parent) {
        loadSlots(parent);
        Sprite2 anchor = (Sprite2)Board.elementAt(-1, (Sprite2)parent.slots[4]);
        parent.slots[10] = anchor;
    }

    public static short[] readShortArray(int count, Sprite2 parent) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = readShort(parent);
        }
        return values;
    }

    public static boolean checkPositive(int index, Sprite2 parent) {
        int[] ints = (int[])parent.slots[2];
        int v = ints[maskShift(index, 32767, 0)];
        int bits = maskShift(v, 65535, 0);
        if (bits > 0) {
            return true;
        }
        return false;
    }

    public static Sprite2 findRoot(Sprite2 parent) {
        // The lookup climbs through slot 0 while the kind is 58 and returns slot 2 of the first
        // other node.
        if (parent.state != 58) {
            return (Sprite2)parent.slots[2];
        }
        return findRoot((Sprite2)parent.slots[0]);
    }

    /**
     * Codes 0 to 6 map to themselves. Codes 7 and 12 and anything above 17 return -1.
     */
    public static byte mapCode(byte code) {
        switch (code) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return code;
        case 8:
            return 21;
        case 9:
            return 22;
        case 10:
            return 24;
        case 11:
            return 25;
        case 13:
            return 33;
        case 14:
            return 29;
        case 15:
            return 31;
        case 16:
            return 32;
        case 17:
            return 35;
        default:
            return (byte)-1;
        }
    }

    /**
     * Only the neighbours and the list head are relinked. The removed node keeps its own prev and
     * next. A null node is ignored.
     */
    public static void unlinkNode(Cell node, Cache list) {
        if (node != null) {
            Cell prev = node.prev;
            Cell next = node.next;
            if (next != null) {
                next.prev = prev;
            }
            if (prev != null) {
                prev.next = next;
            } else {
                list.head = next;
            }
        }
    }

    public static int getTripleValue(Sprite2 vars, int index) {
        int[] ints = (int[])vars.slots[1];
        return ints[index * 3 + 0];
    }

    private static int countUnlockedSlots(Sprite2 parent) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            if (((int[])parent.slots[8])[i] != -1) {
                count++;
            }
        }
        return count;
    }

    public static boolean isBitSet(byte value, Sprite2 parent) {
        int mask = getIntField1(3, parent);
        return (mask & (1 << value)) != 0;
    }

    public static void initQuestion(int x, int y, int z, int rotation, int mirror, Sprite2 parent) {
        initBuffers(x, y, parent);
        Board.setInt(7, z, parent);
        Board.setInt(5, rotation, parent);
        Board.setInt(6, mirror, parent);
    }

    public static void setParentLink(Sprite2 parent, Sprite2 child) {
        // The early return skips invalidate and refresh when the parent is unchanged. Setting a
        // null parent stores the null but refreshes nothing.
        if ((Sprite2)child.slots[4] == parent) {
            return;
        }
        child.slots[4] = parent;
        if (parent == null) {
            return;
        }
        Board.invalidate(child);
        Board.refresh(child);
    }

    public static void applyRules(Sprite2 parent) {
        Sprite2 child = (Sprite2)parent.slots[0];
        resolveNode(child);
        if (getIntField1(4, child) == 0) {
            Board.setValueRef((byte) 3, parent);
            return;
        }
        Board.setValueRef((byte)10, parent);
    }

    public static byte getByteAt(byte row, byte col, Sprite2 vars) {
        byte[] grid = (byte[])vars.slots[4];
        // The grid is stored row by row, four bytes per row, so col must be below 4.
        return grid[row * 4 + col];
    }

    public static String bytesToString(Attributes instance, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each byte is masked to 0..255 before widening, so bytes of 128 and above become
            // chars 128..255 rather than negative values.
            chars[i] = (char)(instance.data[offset++] & 0xff);
        }
        return new String(chars);
    }

    public static Attributes readAppProperty(Attributes instance) {
        int byteCount = Board.textLength(instance.data);
        String key = bytesToString(instance, 0, byteCount);
        String value = "NULL";
        // A NullPointerException from the lookup is swallowed. A missing property and that failure
        // both give the text "NULL".
        try {
            value = ((MIDlet)Board.app).getAppProperty(key);
        }
        catch (NullPointerException e) { }
        if (value == null) {
            value = "NULL";
        }
        return Board.toText(value);
    }

    /**
     * data[0] is the entry count, and a nonzero data[5] makes the index wrap instead of stop at
     * the ends. With a count of 5, -1 becomes 4 when wrapping and 0 otherwise, and 5 becomes 0
     * when wrapping and 4 otherwise.
     */
    public static int clampIndex(int index, short[] data) {
        short count = data[0];
        if (index < 0) {
            index = 0;
            if (data[5] != 0) {
                index = count - 1;
            }
        }
        else if (index >= count) {
            index = count - 1;
            if (data[5] != 0) {
                index = 0;
            }
        }
        return index;
    }

    public static short getShortField(Sprite2 entity) {
        if (entity.state != 85) {
            int packed = getIntField0(1, entity);
            return (short)maskShift(packed, -65536, 16);
        }
        return entity.flags;
    }

    public static boolean testBit(byte index, byte bit, Sprite2 parent) {
        int bits = getIntField1(2, parent);
        int mask = Board.bitFor(index, bit);
        return (bits & mask) != 0;
    }

    public static void resetSlot(Sprite2 parent) {
        Board.update((Sprite2) parent.slots[0]);
        attach((Sprite2)null, (Sprite2) parent.slots[0]);
    }

    public static void ensureEnabled(Sprite2 entity) {
        if (!hasOption((byte) 9, (Sprite2)entity.slots[1])) {
            Board.addOption((byte) 9, (Sprite2)entity.slots[1]);
        }
    }

    public static void initLink(Sprite2 parent, int value, Sprite2 link) {
        link.slots[1] = parent;
        Board.setInt(0, value, link);
        link.y = 0;
        link.x = 0;
    }

    public static int currentValue(Sprite2 parent) {
        int index = getIntField1(1, parent);
        int[] ints = (int[])parent.slots[7];
        return ints[index];
    }

    public static int getMappedValue(int index, Sprite2 parent) {
        int[] ints = (int[])parent.slots[2];
        return Board.mapValue(ints[index], (Sprite2)parent.slots[1]);
    }

    public static int lookupCell(int x, int y, Sprite2 parent) {
        Sprite2 table = (Sprite2)parent.slots[1];
        int idx = Board.cellIndex(x, y, parent);
        return Board.mapValue(idx, table);
    }

    /**
     * Types 7, 8 and 12, and any other unlisted type, leave bits at 0.
     */
    public static void setBlockType(byte type, Sprite piece) {
        Board.applyType(type, Board.firstCell(piece.cells));
        piece.label = String.valueOf(type);
        int bits = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                bits = 8;
                break;
            case 9:
            case 10:
            case 11:
            case 13:
            case 15:
            case 16:
                bits = 4;
                break;
            default:
                break;
        }
        piece.bits = bits;
    }

    // Writes the ASCII digits right-aligned before index 15 and returns the index of the first character.
    public static int writeDecimal(byte[] dest, int value) {
        // dest must hold at least 16 bytes: byte 15 gets a 0 terminator and the digits are written
        // backwards from 14. For -42, '2' goes to 14, '4' to 13 and '-' to 12, and 12 is returned.
        int pos = 15;
        boolean isNegative = false;
        if (value < 0) {
            isNegative = true;
            value = -value;
        }
        dest[pos] = 0;
        // The do-while writes "0" for a value of zero, where a plain while loop would write no
        // digit at all.
        do {
            int digit = 48 + value % 10;
            dest[--pos] = (byte)digit;
            value /= 10;
        } while (value != 0);
        if (isNegative) {
            dest[--pos] = 45;
        }
        return pos;
    }

    public static void setLowBits(int value, Sprite2 parent) {
        Board.setInt(1, value >> 0, parent);
    }

    public static void setFlagFromInt(int value, Sprite2 parent) {
        Board.setEnabled(value != 0, parent);
        Board.setResult((short)(byte)value, (Sprite2)parent.slots[0]);
    }

    public static boolean matchesSlot(Sprite2 parent) {
        return matches((Sprite2)Board.getRoot().slots[6], parent);
    }

    private static int getRowLimit(Sprite2 entity) {
        if (entity.state != 102) {
            return 10;
        }
        int count = Board.getCount(4, entity);
        // Kind 102 drops the limit to 5 while its count 4 is nonzero. Every other kind keeps 10.
        return (count != 0) ? 5 : 10;
    }

    public static boolean canMoveDown(Sprite2 parent) {
        return Board.isReady(parent) && !hasState((byte) 5, (Sprite2)parent.slots[3]) ? true : false;
    }

    public static void fillPieceCells(byte pieceType, Sprite piece) {
        Cell first = Board.firstCell(piece.cells);
        Cursor cursor = loadSprite(pieceType);
        for (Cell cell = first; cell != null; cell = cell.next) {
            applySprite(pieceType, cursor, cell);
        }
    }

    /**
     * The score falls as the level rises. Levels below 1 or above 15 score 0.
     */
    public static int scoreForLevel(int level) {
        switch (level) {
        case 1:
            return 1000;
        case 2:
            return 900;
        case 3:
            return 800;
        case 4:
            return 700;
        case 5:
            return 600;
        case 6:
            return 450;
        case 7:
            return 320;
        case 8:
            return 220;
        case 9:
            return 150;
        case 10:
            return 100;
        case 11:
            return 85;
        case 12:
            return 70;
        case 13:
            return 55;
        case 14:
            return 40;
        case 15:
            return 30;
        default:
            return 0;
        }
    }

    private static int getLowField(Sprite2 entity) {
        return getIntField0(1, entity) << 0;
    }

    public static int getPlayerState(Sprite2 parent) {
        // lock and unlock bracket every access to the player, and a missing player reports state
        // 0.
        acquireLock();
        int state = 0;
        Player player = (Player)parent.slots[2];
        if (player != null) {
            state = player.getState();
        }
        releaseLock();
        return state;
    }

    public static void resetIdleTimer(Sprite2 parent) {
        if (parent.state != 89) {
            parent.x = 0;
        }
        else {
            System.currentTimeMillis();
        }
    }

    public static int sumSlots(Sprite2 parent) {
        int[] ints = (int[])parent.slots[2];
        // The low byte of status is sign-extended. Any nonzero value adds ints[4] to ints[0].
        int flag = (byte)parent.flags;
        if (flag != 0) {
            return ints[0] + ints[4];
        }
        return ints[0];
    }

    /**
     * Each char is written as two bytes, high byte first, so dest needs 2 * length bytes from
     * startOffset. The return value is the offset just past the last byte.
     */
    public static int writeStringUtf16(String value, byte[] dest, int startOffset) {
        int offset = startOffset;
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            dest[offset++] = (byte)(ch >>> 8);
            dest[offset++] = (byte)(ch & 255);
        }
        return offset;
    }

    /**
     * The 0 byte is copied before the loop stops. dest therefore stays terminated even when src
     * ends early.
     */
    public static void copyBytes(byte[] dest, byte[] src, int destOffset, int srcOffset, int length) {
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0) {
                return;
            }
        }
    }

    public static Sprite2 getNodeAt(int index, Sprite2 parent) {
        Sprite2 node = ((Sprite2[])parent.slots[1])[index];
        Board.setMode(0, node);
        return node;
    }

    public static void updateScore(Sprite2 parent) {
        Sprite2 score = (Sprite2)parent.slots[31];
        int tag = getIntField1(26, parent);
        // Each tag step moves the score down 13 units, starting at 34 for tag 20. Tag 21 gives 21
        // + 2 * 13 = 47.
        int offset = 21 + (tag - 20 + 1) * 13;
        moveTo((short)52, (short)offset, score);
    }

    private static boolean hasEntryB(Sprite2 parent) {
        return parent.slots[2] != null && isRunning((Sprite2)parent.slots[2]) ? true : false;
    }

    public static void initLayout(Sprite2 parent) {
        setIntFieldAt(11, 500, parent);
        setIntFieldAt(3, 15, parent);
    }

    public static boolean isNotSpecialOp(Sprite2 parent) {
        return !(parent.state == 177 || parent.state == 96 || parent.state == 153 || parent.state == 141 || parent.state == 9 || parent.state == 1) ? true : false;
    }

    private static void updateMeter(Sprite2 parent) {
        if (Board.isToppedOut(parent)) {
            setIntFieldAt(4, 7, parent);
        }
        Board.redraw((Sprite2)parent.slots[5]);
    }

    public static boolean getCellFlag(int x, int y, Sprite2 parent) {
        int firstColumn = getIntField1(17, parent);
        // The flag columns start at the column stored in value 17. x must lie at or beyond it, or
        // the array lookup fails.
        int xIndex = x - firstColumn;
        int yIndex = y;
        boolean[][] flags = (boolean[][])parent.slots[2];
        boolean[] col = flags[xIndex];
        return col[yIndex];
    }

    public static int countBitsFor(byte type, Sprite2 parent) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (testBit(type, (byte)i, parent)) {
                count++;
            }
        }
        return count;
    }

    public static void setStats(short x, short y, short width, short height, Sprite2 parent) {
        int[] ints = (int[])parent.slots[2];
        ints[4] = x;
        ints[5] = y;
        ints[6] = width;
        ints[7] = height;
    }

    public static int indexOfShort(short target, Sprite2 parent) {
        // Only the first five shorts are searched. The first match wins, and -1 means no match.
        for (int i = 0; i < 5; i++) {
            if (target == ((short[])parent.slots[0])[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int getTag(Sprite2 entity) {
        int tag = 4;
        if (entity.state != 118) {
            return tag;
        }
        return getIntField1(26, entity);
    }

    public static void updateAudio(Sprite2 parent) {
        acquireLock();
        int count = 1;
        // count is fixed at 1, so only the first child is updated.
        for (int i = 0; i < count; i++) {
            Sprite2 child = ((Sprite2[])parent.slots[1])[i];
            Board.update(child);
        }
        releaseLock();
    }

    public static void setLevel(int level) {
        if (Board.getInt(1, Board.settings) != level) {
            changeLevel(level, false, Board.settings);
        }
    }

    /* A drawn node starts shown; flags holds whether it is. */
    public static void activateState(Sprite2 node) {
        node.flags = 1;
    }

    /* A piece, its cells shaped by its kind and shown in the blocks of its kind (the bag's
       number of the shape, mapGlyphKind), is placed at row i in its kind's start column. */
    public static void addSlotsFor(Sprite2 p, int i, Sprite sprite) {
        fillPieceCells(mapGlyphKind(sprite), sprite);
        setOrigin(Board.startColumn(sprite.kind), i, sprite);
    }

    /* Node goes into p as its newest child, drawn in front of the others (setParent). */
    public static void appendChild(Sprite2 p, Sprite2 node) {
        setParent(p, node);
    }

    /* A soft holder's button runs command i, as setCommand. */
    public static void applyControlBase(int i, Sprite2 node) {
        setCommand(i, node);
    }

    /* A game mode's soft drop (flags), which the key repeat ends when down is let go. */
    public static void applyFlag(boolean flag, Sprite2 node) {
        node.flags = (short) (flag ? 1 : 0);
    }

    /* A piece takes block type b, as newPiece gives a glyph its type (setBlockType). */
    public static void applyGlyphKind(byte b, Sprite sprite) {
        setBlockType(b, sprite);
    }

    /* The layer sprite of a grid's row p is drawn in the row: a container of the row's size
       (type 48, which paints the sprites of its slot 5) holds it. */
    public static void applyLayout(Sprite2 p, Node layer) {
        Sprite2 holder = new Sprite2(48);
        setParent(p, holder);
        Board.setBounds((short) 0, (short) 0, p.width, p.height, holder);
        setNodeParent(holder, layer);
    }

    /* The keys take map i of the key-map node, as setMode. */
    public static void applyMode(int i, Sprite2 node) {
        setMode(i, node);
    }

    /* A soft holder's button shows text p, as bindItem. */
    public static void setText(Attributes p, Sprite2 node) {
        bindItem(p, node);
    }

    /* A cell shows block type b: its sprite takes the type's part table. */
    public static void applySprite(byte b, Cursor cursor, Cell cell) {
        applyCursorToCell(b, cursor, cell);
    }

    /* The header carousel (type 166) moves its strip (slot 7) one step in direction i: the
       strip's position (int 2) by the carousel's spacing (int 4); with flag it stands at the
       carousel's goal (int 2) at once. */
    public static void applyStep(int i, boolean flag, Sprite2 node) {
        Sprite2 strip = (Sprite2) node.slots[7];
        if (flag) {
            Board.setInt(2, getIntField0(2, node), strip);
        } else {
            Board.setInt(2, getIntField0(2, strip) + i * getIntField0(4, node), strip);
        }
    }

    /* A sprite of layer p starts off its place by the first two of its offsets. */
    public static void applyTransform(Sprite2 p, Node layer, short[] shorts, int i) {
        setCellPos((short) (layer.x + shorts[0]), (short) (layer.y + shorts[1]), layer);
    }

    /* A channel takes sound p, with null none (reparentNode), as closeMusic lets one go. */
    public static void attach(Sprite2 p, Sprite2 node) {
        reparentNode(p, node);
    }

    /* A piece goes into layer b of a layer group, as nextPiece puts one in play. */
    public static void attachPiece(Sprite sprite, byte b, Sprite2 node) {
        setGlyphIndex(sprite, b, node);
    }

    /* A sprite goes into layer p, or out of its layer for null (setNodeParent). */
    public static void bind(Sprite2 p, Node layer) {
        setNodeParent(p, layer);
    }

    /* A block may go to column s, row t when the cell is free and no neighbour is filled. */
    public static boolean canSpawnAt(short s, short t, Sprite2 node) {
        return isFreeCell(s, t, node);
    }

    /* Whether the game's place for its list (slot 8) is shown, as isRoot. */
    public static boolean canUpdate(Sprite2 node) {
        return isRoot(node);
    }

    /* Int i of a node whose ints are in slot 0, as getIntField0. */
    public static int cellFlag(int i, Sprite2 node) {
        return getIntField0(i, node);
    }

    /* The settings take level i in their int 1 (slot 5), where setLevel reads it; like
       Board.select, the flag changes nothing. */
    public static void changeLevel(int i, boolean flag, Sprite2 node) {
        Board.setInt5(1, i, node);
    }

    /* A sprite leaves its layer for p, with null for none (setNodeParent). */
    public static void clearNode(Sprite2 p, Node layer) {
        setNodeParent(p, layer);
    }


    /* Stops what the player of a music node (type 62) plays. */
    public static void stopMusic(Sprite2 node) {
        stopPlayback((Sprite2) ((Sprite2) node.slots[0]).slots[0]);
    }

    /* The game screen shows the mode's title in its slot 26. No code makes that slot, so with
       none the title is not shown. */
    public static void configureSlots(Attributes text, Sprite2 node) {
        if (node != null) {
            bindItem(text, node);
        }
    }

    /* P leaves the view's ticks (the registry node). */
    public static void removeFrom(Sprite2 p, Sprite2 node) {
        removeFromList(p, node);
    }

    public static Sprite2 createRootNode(int i) {
        return newChildNode(i);
    }

    /* A mode's block of kind b: a one-cell piece of the mode's board. */
    public static Sprite createShape(byte b, Sprite2 node) {
        return createPiece(b, node);
    }

    /* The part table of block type b, as loadSprite. */
    public static Cursor cursorFor(byte b) {
        return loadSprite(b);
    }

    /* A mode (96, 153) let go while its effect 5 plays stops it and sets it back to its start
       (refreshSlot). */
    public static void cycleState(Sprite2 node) {
        refreshSlot((byte) 5, (Sprite2) node.slots[3]);
    }

    /* The theme the settings (type 87) keep in height. */
    public static byte defaultFrame(Sprite2 node) {
        return (byte) node.height;
    }

    /* A marker of mode 141 (type 152) goes under p; with null it leaves its layer. */
    public static void detach(Sprite2 p, Sprite2 node) {
        setParent(p, node);
    }

    /* Stops the music of the music node (type 62) before the platform takes the screen over. */
    public static void dismissOverlay(Sprite2 node) {
        stopMusic(node);
    }

    /* The in-game list (type 25) takes its root (element 0, slot 4) and its list of items
       (element 1, slot 3) from its entry and sets them up (dispatchState). */
    public static void dispatch(Sprite2 node) {
        Sprite2 elements = (Sprite2) ((Sprite2) node.slots[0]).slots[1];
        node.slots[4] = Board.elementAt(0, elements);
        node.slots[3] = Board.elementAt(1, elements);
        dispatchState(node);
    }

    /* A panel (type 81) lets go of its effect p: the effect stops and the view ticks it no more
       (Board.stop); a second call finds it stopped already. */
    public static void disposeChild(Sprite2 p, Sprite2 node) {
        Board.stop(p);
    }

    /* A result popup takes its frame and its panel (elements 0 and 1 of entry 2, slots 6 and 7)
       and from its own entry (slot 8, slot 9 for 125), laid out as a screen's (resetView), its
       content (element 0: slot 10 for 167 and 179, else slot 11) and its soft buttons (elements
       2 and 3), which go into the game's soft holders it was given (slots 5 and 4); 179 also
       takes the list of the two (element 1) into slot 9. */
    public static void loadScreen(Sprite2 node) {
        Sprite2 frame = (Sprite2) ((Sprite2) node.slots[2]).slots[1];
        node.slots[6] = Board.elementAt(0, frame);
        node.slots[7] = Board.elementAt(1, frame);
        if (node.state == 178) {
            return;
        }
        Sprite2 elements = (Sprite2) ((Sprite2) node.slots[node.state == 125 ? 9 : 8]).slots[1];
        node.slots[node.state == 167 || node.state == 179 ? 10 : 11] = Board.elementAt(0, elements);
        ((Sprite2) node.slots[5]).slots[0] = Board.elementAt(2, elements);
        ((Sprite2) node.slots[4]).slots[0] = Board.elementAt(3, elements);
        if (node.state == 179) {
            node.slots[9] = Board.elementAt(1, elements);
        }
    }

    /* A sprite plays with effect b of a panel from j to k ms, as renderClip. */
    public static void drawCell(byte b, Node layer, short[] shorts, int i, int j, int k, Sprite2 node) {
        renderClip(b, layer, shorts, i, j, k, node);
    }

    /* How many of the 14 modes the progress (type 87) has checked. */
    public static int entryCount(Sprite2 node) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            count += Board.isCompleted(i, node) ? 1 : 0;
        }
        return count;
    }

    /* Picks the first key map of the key-map node (type 76). */
    public static void extendState(int i, Sprite2 node) {
        setMode(i, node);
    }

    /* When mode 96's garbage rows have risen, the holes of the bottom row (int 27) are marked
       (initLevelSprites). */
    public static void finishRow(Sprite2 node) {
        switch (node.state) {
            case 96:
                initLevelSprites(node);
                return;
            default:
                return;
        }
    }

    /* The head of a list of pieces (type 115), which newPiece pushes in front in slot 0. */
    public static Sprite firstChild(Sprite2 node) {
        return (Sprite) node.slots[0];
    }

    /* The first piece of a board's list of pieces (type 115), as firstChild. */
    public static Sprite firstPiece(Sprite2 node) {
        return firstChild(node);
    }

    /* The first piece of a board's piece list (slot 0), as getFirstSprite. */
    public static Sprite firstSprite(Sprite2 node) {
        return firstChild(node);
    }

    /* The frame that channel i of a sample table has reached: the table (readSamples) holds 7
       shorts, then one a channel, then its samples. */
    public static int frameIndex(int i, short[] shorts) {
        return shorts[7 + i];
    }

    /* The table of the entries that a store of the save manager (type 37) keeps: the sound flag,
       master volume and level, the progress and settings, and the records. */
    public static Sprite2[] newEntryTable(Sprite2 node) {
        return new Sprite2[3];
    }

    /* Whether a sprite keeps its offset along x (i 0) or y (i 1) when it shows another frame:
       bit i of the mode it was made with. */
    public static int getClipFlag(int i, Node layer) {
        return layer.mode >> i & 1;
    }

    public static short getClipOffset(Sprite2 node) {
        return node.y;
    }

    /* The count of stages of group i of the stage table (type 155). */
    public static int getCount(int i, Sprite2 node) {
        int count = 0;
        while (Board.stageAt(i, count, node) < Board.stageTable(i, node).length) {
            count++;
        }
        return count;
    }

    /* Event code i of a node: its int i. */
    public static int getEventCode(int i, Sprite2 node) {
        return getIntField0(i, node);
    }

    /* The first piece of a list of pieces (type 115, the newest first in slot 0). */
    public static Sprite getFirstSprite(Sprite2 node) {
        return firstChild(node);
    }

    public static byte getFrame(Sprite2 node) {
        return (byte) node.height;
    }


    /* The group of the current stage: the progress (type 87) keeps it in height and the stage
       in y, as the stage map's setup reads them; defaultFrame takes the same height as the theme,
       one for each of the eight groups. */
    public static byte getLevelIndex(Sprite2 node) {
        return (byte) node.height;
    }

    public static int getRowOffset(byte b, short s, short t) {
        return computeDelta(b, s, t);
    }

    /* The box of a list's last item that is shown (findCandidate): where its scroll ends. */
    public static short[] getScrollEnd(Sprite2 node) {
        Sprite2 item = findCandidate(node);
        return shortQuad(item.x, item.y, item.width, item.height);
    }

    /* The box of a list's first item that is shown (findFallbackCandidate): where its scroll
       starts. */
    public static short[] getScrollStart(Sprite2 node) {
        Sprite2 item = findFallbackCandidate(node);
        return shortQuad(item.x, item.y, item.width, item.height);
    }


    /* The count of cells of stage j of group i of the stage table (type 155). */
    public static int getSubCount(int i, int j, Sprite2 node) {
        return Board.stageTable(i, node)[Board.stageAt(i, j, node)];
    }

    /* Child i of a button (type 44), as nthChild gives it: a row's check on the mode-select list. */
    public static <T> T getTagAt(int i, Sprite2 node) {
        switch (node.state) {
            case 44:
                return (T) nodeAt(i, node);
            default:
                return null;
        }
    }

    /* The node a dialog (type 14) hangs from, its parent (getNextNode): a new dialog with none
       takes the place of the one it replaces (dispatchEvent -117). */
    public static Sprite2 getTagNode(Sprite2 node) {
        return getNextNode(node);
    }

    /* The element of the data p at its int 1, which assignSubTable sets to the key (Board.elementAt
       reads it with -1 and moves it on). */
    public static Sprite2 getValueByIndex(Sprite2 p, Sprite2 node) {
        return (Sprite2) Board.elementAt(-1, p);
    }

    /* The pace of an effect (type 181, int 1): 65536 plays it at the time of the loop, less than
       0 backwards. */
    public static int getVelocity(Sprite2 node) {
        return getIntField0(1, node);
    }

    /* The y of a node, as Board.getX its x. */
    public static int getY(Sprite2 node) {
        return node.y;
    }

    /* A result popup has loaded its frame (entry 2, slot 2). */
    public static boolean hasEntries(Sprite2 node) {
        return hasLoaded((Sprite2) node.slots[2]);
    }

    /* Whether option b of a node is on (bit b of its int 0, Board.addOption). */
    public static boolean hasOption(byte b, Sprite2 node) {
        return (getIntField0(0, node) & 1 << b) != 0;
    }

    /* Whether mode 96 raises a garbage row now: effect 5, started again for it, holds none of a
       row's cells yet (drawBoard puts them in), so one row rises each time it is started. */
    public static boolean hasPiece(Sprite2 node) {
        switch (node.state) {
            case 96:
                Sprite2 entry = ((Sprite2[]) ((Sprite2) node.slots[3]).slots[0])[5];
                return ((Vector) ((Sprite2) entry.slots[1]).slots[1]).elementAt(0) == null;
            default:
                return false;
        }
    }

    /* Whether effect b of the hub's effect registry (type 0) plays. */
    public static boolean hasState(byte b, Sprite2 node) {
        return isSlotActive(b, node);
    }

    /* The first piece of a list of pieces (type 115), as firstChild. */
    public static Sprite headOf(Sprite2 node) {
        return firstChild(node);
    }

    /* How many of the 14 modes the records (type 109) show: those with a best above -1. */
    public static int imageCount(Sprite2 node) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            count += ((int[]) node.slots[8])[i] > -1 ? 1 : 0;
        }
        return count;
    }


    /* A shape of four cells on the grid p, at column i (initState), whose cells the buildEdges
       methods then place and colour. */
    public static void initEdges(Sprite2 p, int i, Sprite sprite) {
        initState(p, 4, sprite);
        sprite.col = i;
    }

    /* A list holds the s rows of a grid (int 1), as setVisibleCount. */
    public static void initRows(short s, Sprite2 node) {
        setVisibleCount(s, node);
    }

    /* Mode 52 gives the piece it deals next (the bag's first, at its setup and after each piece
       comes in) its count i, the mode's int 27. */
    public static void initSlots(Sprite p, int i, Sprite2 node) {
        switch (node.state) {
            case 52:
                p.count = i;
                return;
            default:
                return;
        }
    }

    /* Whether a board row (type 121) holds no cell: storeSlot sets a bit of height or flags for
       each cell. */
    public static boolean isEmptyRow(Sprite2 node) {
        return node.flags == 0 && node.height == 0;
    }

    /* Whether a node is on: its flags, as Board.setEnabled sets them. */
    public static boolean isEnabled(Sprite2 node) {
        return node.flags != 0;
    }

    /* Whether a node plays on a board: a grid (type 21) in its slot 25, as the game modes have. */
    public static boolean isGrid(Sprite2 node) {
        return node.slots.length > 25 && node.slots[25] instanceof Sprite2 && ((Sprite2) node.slots[25]).state == 21;
    }

    /* A node is live while it hangs in a tree: it has a node above it (getNextNode). */
    public static boolean isLive(Sprite2 node) {
        return getNextNode(node) != null;
    }

    /* A screen is ready once the entry it loads (its handle in slot 3) has loaded; the records
       (type 109) once they hold a stage cleared (short 0). */
    public static boolean isReady(Sprite2 node) {
        if (node.state == 109) {
            return Board.getShort(0, node) != 0;
        }
        return hasLoaded((Sprite2) node.slots[3]);
    }

    /* Whether a node is shown: it hangs, through its parents, from the main view. */
    public static boolean isRoot(Sprite2 node) {
        return node != null && isUnderRoot(node);
    }

    /* A result popup holds its frame's entry (slot 2) until it is released. */
    public static boolean isRunning(Sprite2 node) {
        return node.slots[2] != null;
    }

    public static boolean isVisible(Sprite2 node) {
        return node.flags != 0;
    }

    /* Whether a node waits for what it is to show, as isWaitingForInput. */
    public static boolean isWaiting(Sprite2 node) {
        return isWaitingForInput(node);
    }

    /* Where a button of code -1 or -2 places its popup list down: just under itself. */
    public static short bottomOf(Sprite2 node) {
        return (short) (node.y + node.height);
    }

    /* The row offset of kick i for rotation j (see Board.kickX); rows count downward. */
    public static int kickY(int i, int j, Sprite sprite) {
        return -(sprite.kind == 8 ? Board.LONG_KICKS : Board.KICKS)[j][i * 2 + 1];
    }

    /* The x a node is laid out at. */
    public static short layoutX(Sprite2 node) {
        return node.x;
    }

    /* A node comes into the key chain (flag) or leaves it: it is told with the flag event
       (-128, applyBoolFlag). */
    public static void linkChild(boolean flag, Sprite2 node) {
        applyBoolFlag(flag, node);
    }

    /* The layer a sprite is drawn in (its owner, setNodeParent). */
    public static Sprite2 linkOf(Node layer) {
        return layer.owner;
    }

    /* The parts of the archive's resource name: 47 comes before it and 46 after it. */
    public static Attributes lookupAttribute(byte b) {
        switch (b) {
            case 47:
                return Board.toText("/");
            default:
                return Board.toText("");
        }
    }


    /* Child i of a node, the newest first (nodeAt). */
    public static Sprite2 nthChild(int i, Sprite2 node) {
        return nodeAt(i, node);
    }

    /* A point (x, y), as pairOf. */
    public static short[] makePoint(short p, short node) {
        return pairOf(p, node);
    }

    /* Index i becomes the carousel's last one (int 11); with flag its cursor (int 17) moves on
       to the next place of the ring (slot 11), where pushIndex writes i. */
    public static void markIndex(int i, boolean flag, Sprite2 node) {
        Board.setInt(11, i, node);
        if (flag) {
            Board.setInt(17, getIntField0(17, node) + 1, node);
        }
    }

    /* Each cell of a piece shows block type b, as drawBoard marks the cells of a row. */
    public static void markPiece(byte b, Sprite sprite) {
        Cursor cursor = cursorFor(b);
        for (Cell cell = Board.firstCell(sprite.cells); cell != null; cell = cell.next) {
            applyCursorToCell(b, cursor, cell);
        }
    }

    /* Whether p is the node or lies inside it (containsNode). */
    public static boolean matches(Sprite2 p, Sprite2 node) {
        return containsNode(p, node);
    }

    /* The class of a node's type, as classifyType: 2 a type 28. */
    public static int modeOf(Sprite2 node) {
        return classifyType(node);
    }

    /* A game mode's piece moves a column left (0) or right (1), also while the key is held
       (tickTimer), when it takes keys (Board.takesKeys). */
    public static void shiftPiece(int i, Sprite2 node) {
        if (Board.takesKeys(node)) {
            applyMove(i, node);
        }
    }

    /* A drawn node moves to (s, t). */
    public static void moveTo(short s, short t, Sprite2 node) {
        setPosition(s, t, node);
    }

    /* The topmost node above a node (the node itself when it hangs in nothing), as isUnderRoot
       walks up. */
    public static Sprite2 ownerOf(Sprite2 node) {
        while (getNextNode(node) != null) {
            node = getNextNode(node);
        }
        return node;
    }

    /* Property i of a drawn node goes from the values of p to the node (flag) or back into p:
       1 its place, 2 and 3 its size, 4 its bounds, 5 whether it shows (syncProperty). */
    public static void paintPart(int i, boolean flag, Sprite2 p, Sprite2 node) {
        syncProperty(i, flag, p, node);
    }

    /* Mode 96 raises a garbage row with s to t holes (fillRandomSlots); a popup's list (type 132,
       slot 0 of a type 22) goes to (s, t) beside the button that places it (handleEvent). */
    public static void placeAt(short s, short t, Sprite2 node) {
        switch (node.state) {
            case 96:
                fillRandomSlots(s, t, node);
                return;
            case 132:
                setPosition(s, t, node);
                return;
            default:
                return;
        }
    }

    /* A sprite is put at (s, t), as setCellPos. */
    public static void placeCell(short s, short t, Node layer) {
        setCellPos(s, t, layer);
    }

    /* Where an effect (type 181) stands: its time (int 2), below 0 once it has played back past
       its start (Board.tick). */
    public static int positionOf(Sprite2 node) {
        return getIntField0(2, node);
    }

    /* A game mode that nobody gave a controller (slot 7, read by classifyType) is played by
       the player: a type-12 controller, which can hold a piece (holdPiece). The mode counts its
       pieces in a type-55 counter at the end of its chain (slot 24, resolveNode) and runs its
       effects in the hub's registry (slot 3). */
    public static void prepareLinks(Sprite2 node) {
        if (node.slots[7] == null) {
            node.slots[7] = new Sprite2(node, null, 12);
        }
        if (node.slots[24] == null) {
            node.slots[24] = new Sprite2(0, (byte) 0);
        }
        node.slots[3] = ((Sprite2) Board.getRoot().slots[12]).slots[0];
    }

    /* Before a mode places its blocks in rows i to j: a clear table of the cells taken there. */
    public static void prepareSpawn(int i, int j, Sprite2 node) {
        allocateBitTable(i, j, node);
    }

    /* A count kept in an int of slot 0: the row count of a panel (type 81) in int 0. */
    public static int readCount(int i, Sprite2 node) {
        return getIntField0(i, node);
    }

    /* A layer sprite's y (its x is Board.getX). */
    public static short readShort(Node layer) {
        return layer.y;
    }

    /* A short from a stream (types 38, 92 and 185); on other nodes their y. */
    public static short readShort(Sprite2 node) {
        switch (node.state) {
            case 38:
            case 92:
            case 185:
                return (short) Board.readShort(node);
            default:
                return node.y;
        }
    }

    /* The effect p of a panel holds no tracks again, its places free for Board.schedule, as
       Board.clearLayer leaves a panel's effects. */
    public static void rebuildList(Sprite2 p, Sprite2 node) {
        Vector tracks = (Vector) p.slots[1];
        for (int t = 0; t < tracks.size(); t++) {
            tracks.setElementAt(null, t);
        }
    }

    /* A row of a panel (type 112) or a type-5 node starts unlinked: no parent, value 0, at
       (0, 0), as dispose leaves a panel's rows. */
    public static void clearLink(Sprite2 node) {
        initLink(null, 0, node);
    }

    /* Refreshes a node, as Board.refresh. */
    public static void refresh(Sprite2 node) {
        Board.refresh(node);
    }

    /* The grid's panel (a list) shows its selected row, its content scrolled to it, drawn again. */
    public static void refreshPanel(Sprite2 node) {
        Board.layout(node);
        Board.invalidate(node);
    }

    /* Scrolls a container back to its top left corner (its origin is shorts 2 and 3). */
    public static void refreshScroller(Sprite2 node) {
        setShortField2At(2, (short) 0, node);
        setShortField2At(3, (short) 0, node);
        Board.invalidate(node);
    }


    /* The game screen (type 164) lets go of what its setup made for the game: the mode (slot 24)
       first, while the panel and the layers it plays in are still there, then the panel (slot 11)
       and the layer group (slot 14). The view ticks none of its countdown (slot 12), key repeat
       (slot 13, dropped here) and clock (slot 27) any more. */
    public static void releaseChildren(Sprite2 node) {
        if (node.slots[20] != null) {
            ((Sprite2) node.slots[20]).release();
            node.slots[20] = null;
        }
        ((Sprite2) node.slots[24]).release();
        node.slots[24] = null;
        dispose((Sprite2) node.slots[11]);
        node.slots[11] = null;
        dispose((Sprite2) node.slots[14]);
        node.slots[14] = null;
        Sprite2 registry = (Sprite2) Board.getRoot().slots[8];
        removeFromList((Sprite2) node.slots[12], registry);
        removeFromList((Sprite2) node.slots[13], registry);
        removeFromList((Sprite2) node.slots[27], registry);
        node.slots[13] = null;
    }

    /* The game screen (type 164) undoes what showing it did (updateToggle): the view ticks it no
       more. And the keys go back to the menus' map as the MIDlet starts them, since the release has
       just taken the keys that stand for themselves out of the view's key table: each key stands
       for itself again (Board.initView), and the hub's key map (slot 12) binds map 2 anew from no
       map (int 0), whatever map the game left. */
    public static void releaseEffects(Sprite2 node) {
        Sprite2 keyMap = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[12];
        removeFromList(node, (Sprite2) Board.getRoot().slots[8]);
        for (short s = 0; s < 29; s++) {
            ((short[]) Board.getRoot().slots[10])[s] = s;
        }
        Board.setInt(0, 0, keyMap);
        setMode(2, keyMap);
    }

    /* A result popup lets go of its frame, the entry it came from and the buttons it gave the
       game's soft holders. */
    public static void releaseResources(Sprite2 node) {
        if (node.slots[6] != null) {
            setParent(null, (Sprite2) node.slots[6]);
            node.slots[6] = null;
        }
        Board.free((Sprite2) node.slots[2]);
        node.slots[2] = null;
        ((Sprite2) node.slots[4]).slots[0] = null;
        ((Sprite2) node.slots[5]).slots[0] = null;
    }



    /* A sprite plays with effect b of a panel from j to k ms, as renderPartial does a cell's. */
    public static void renderClip(byte b, Node layer, short[] shorts, int i, int j, int k, Sprite2 node) {
        applyTransform(layer.owner, layer, shorts, i);
        Board.drawLayer(layer.owner, b, j, k, node);
    }

    /* Puts entry i of the hub into the table of the save manager's (type 37) first store, in the
       order of the cases of saveState: 0 the sound flag, master volume and level (143, hub slot
       19), 1 the progress and settings (87, slot 10), 2 the records (109, slot 9). Once the table
       is full the store is read back, so what was saved replaces the defaults before anything
       saves again. */
    public static void storeEntry(int i, Sprite2 node) {
        Sprite2 store = (Sprite2) node.slots[0];
        int[] hubSlots = { 19, 10, 9 };
        ((Sprite2[]) store.slots[1])[i] = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[hubSlots[i]];
        if (i == getIntField0(0, store) - 1) {
            syncRecordStore(0, store);
        }
    }

    /* An effect (type 181) that plays again holds none of the tracks it held before, as
       Board.trigger lets them go. */
    public static void resetFrame(Sprite2 node) {
        switch (node.state) {
            case 181:
                rebuildList(node, node);
                return;
            default:
                return;
        }
    }

    /* An item of a track (an effect, type 181) that resetSpeed put back at its start stops
       there: the view ticks it no more. */
    public static void resetItem(Sprite2 node) {
        switch (node.state) {
            case 181:
                Board.stop(node);
                return;
            default:
                return;
        }
    }

    /* Stops the music node (type 62) for good before its tunes are freed: the channel lets go of
       its tune, and the tune's player is closed. */
    public static void closeMusic(Sprite2 node) {
        Sprite2 channel = (Sprite2) ((Sprite2) node.slots[0]).slots[0];
        Sprite2 data = (Sprite2) channel.slots[1];
        reparentNode(null, channel);
        if (data != null) {
            Board.close(data);
        }
    }

    /* The music node (type 62) goes back to its first state, as Board.resetState: its height,
       the sound flag that Board.loadState reads into it, is cleared. */
    public static void resetState(Sprite2 node) {
        Board.resetState(node);
    }

    /* An effect (type 181) plays again from its start, ticked by the view. */
    public static void restart(Sprite2 node) {
        switch (node.state) {
            case 181:
                Board.startAt(0, 1, node);
                return;
            default:
                return;
        }
    }

    /* An effect (type 181) plays on from where its time (int 2) stands, ticked by the view. */
    public static void resume(Sprite2 node) {
        switch (node.state) {
            case 181:
                Board.startAt(positionOf(node), 1, node);
                return;
            default:
                return;
        }
    }

    /* Event i sent to a node. The archive (type 149) lets go of its loaded copy of the entry of
       resource id i (its low 15 bits), so that the next request reads the entry again; the
       handles that hold the copy keep it (clearOverlay, as a choice screen closes). */
    public static void sendEvent(int i, Sprite2 node) {
        switch (node.state) {
            case 149:
                ((Sprite2[]) node.slots[1])[i & 32767] = null;
                return;
            default:
                return;
        }
    }

    /* p is in the list of node (a Vector in slot 1) once. */
    public static void addUnique(Sprite2 p, Sprite2 node) {
        if (!Board.contains(p, node)) {
            ((Vector) node.slots[1]).addElement(p);
        }
    }

    /* Attaching or detaching a node changes what is drawn. */
    public static void setAttached(boolean flag, Sprite2 node) {
        Board.invalidate(node);
    }

    /* A sprite's place in its layer. */
    public static void setCellPos(short s, short t, Node layer) {
        layer.x = s;
        layer.y = t;
    }

    /* A star's cell shows frame i of its picture: 1 lit, 0 not (writeSlots). */
    public static void setCellState(int i, Node layer) {
        layer.frame = i;
    }

    /* The game screen plays on after its list (flag) as it played before: its clock, countdown,
       panel and layers go on (openList held them), its music starts again and its keys take
       the game's map again (Board.finishSetup). */
    public static void resumeGame(boolean flag, Sprite2 node) {
        propagateToChildren(flag, node);
        playMusic(0, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
        Board.finishSetup(node);
    }

    /* The game screen's clock, countdown, panel and layers go on (flag) or are held, as
       propagateToChildren. */
    public static void setFlagsActive(boolean flag, Sprite2 node) {
        propagateToChildren(flag, node);
    }

    /* While down is held, a game mode's piece falls at the fast delay (computeLimit), as
       applyPending sets it. */
    public static void holdDown(boolean flag, Sprite2 node) {
        applyPending(flag, node);
    }

    /* A button shows pressed (flag) or not: short 5, as Board.setFlagState keeps it, without
       running its command. */
    public static void setHighlighted(boolean flag, Sprite2 node) {
        setShortField2At(5, (short) (flag ? 1 : 0), node);
        Board.invalidate(node);
    }

    /* A sprite goes into the layer p, or into none with null: a layer keeps the sprites it
       paints in its slot 5 (Board.drawChild), and the sprite leaves the one it was in. */
    public static void setNodeParent(Sprite2 p, Node layer) {
        if (layer.owner != null) {
            ((Vector) layer.owner.slots[5]).removeElement(layer);
            Board.invalidate(layer.owner);
        }
        layer.owner = p;
        if (p != null) {
            if (p.slots[5] == null) {
                p.slots[5] = new Vector();
            }
            ((Vector) p.slots[5]).addElement(layer);
            Board.invalidate(p);
        }
    }

    /* A soft holder's button runs command i, as setCommand. */
    public static void setSoftCommand(int i, Sprite2 node) {
        setCommand(i, node);
    }

    /* Gives a button (type 44) the command it runs when pressed (short 8); a soft button's
       holder (type 158) gives it to the button it holds. */
    public static void setCommand(int i, Sprite2 node) {
        switch (node.state) {
            case 158:
                setCommand(i, (Sprite2) node.slots[0]);
                return;
            default:
                setShortField2At(8, (short) i, node);
                return;
        }
    }

    /* A star's cell goes back to frame i of its picture (releaseNode: 0, not lit), as
       setCellState. */
    public static void setSlotAt(int i, Node layer) {
        setCellState(i, layer);
    }

    /* Int i of a game mode (its ints in slot 1) takes j. */
    public static void setSlotPair(int i, int j, Sprite2 node) {
        setIntFieldAt(i, j, node);
    }

    /* Effect b of the hub's registry (type 0: its entries, type 78, hold the effect in slot 1
       and its time in int 0) plays from its start while its flags are c (1), and stops at its
       time (Board.tick). */
    public static void setSlotState(byte b, byte c, Sprite2 node) {
        Sprite2 entry = ((Sprite2[]) node.slots[0])[b];
        Sprite2 effect = (Sprite2) entry.slots[1];
        effect.flags = c;
        Board.setInt(0, getIntField0(0, entry), effect);
        Board.setInt(2, 0, effect);
        addToRegistry(effect);
    }

    /* Entry b of the hub's registry (type 0: its entries, type 78, keep the time of their effect
       in int 0) takes time i, where the registry has one (clearSlotRange passes over empty
       entries too). */
    public static void setSlotValue(byte b, int i, Sprite2 node) {
        Sprite2 entry = ((Sprite2[]) node.slots[0])[b];
        if (entry != null) {
            Board.setInt(0, i, entry);
        }
    }

    /* A text (type 34) draws in font p (slot 4); its text is laid out when it is bound. */
    public static void setSource(Sprite2 p, Sprite2 node) {
        node.slots[4] = p;
    }

    /* A text node takes the text it shows (bindItem). */
    public static void setSource(Attributes attributes, Sprite2 node) {
        bindItem(attributes, node);
    }

    /* An effect (type 181) takes the pace i (int 1, getVelocity: 65536 the normal one). */
    public static void setSpeed(int i, Sprite2 node) {
        switch (node.state) {
            case 181:
                Board.setInt(1, i, node);
                return;
            default:
                return;
        }
    }


    /* Key s of the view's held keys is let go (flag) or pressed, as the MIDlet lets the held keys
       go when it is frozen (setKeyState). */
    public static void setTile(short s, boolean flag, Sprite2 node) {
        setKeyState(s, flag, node);
    }

    /* A list (ints in slot 5) holds i items. */
    public static void setVisibleCount(int i, Sprite2 node) {
        Board.setInt5(1, i, node);
    }

    /* The grid's panel is shown. */
    public static void showPanel(Sprite2 node) {
        Board.setVisible(true, node);
    }

    /* A layer sprite's y, as readShort. */
    public static int layerY(Node layer) {
        return layer.y;
    }


    /* The block type of a piece: the type setBlockType gave its first cell. */
    public static byte typeOf(Sprite sprite) {
        return Board.cellType(Board.firstCell(sprite.cells));
    }

    /* p leaves the view's registry (slot 8): the view ticks it no more. */
    public static void unregister(Sprite2 p, Sprite2 node) {
        removeFromList(p, (Sprite2) node.slots[8]);
    }

    /* The game screen (type 164) applies its toggle x, which dispatchState sets from y: with 1
       the game plays and the keys go to its key repeat (mode 3, as handleKeyInternal reads it);
       with 0 the mode goes back to 0 and the keys stay with the screen. A mode the setup chose
       (7, or 9 with the in-game list) is kept. */
    public static void updateToggle(Sprite2 node) {
        switch (node.state) {
            case 164:
                boolean playing = node.x != 0;
                byte mode = (byte) Board.getModeValue(0, node);
                if (mode == 0 || mode == 3) {
                    Board.setMode(playing ? 3 : 0, node);
                }
                // It takes the keys first (the view's slot 6, as resetView does for other
                // screens) and plays its mode with the view's ticks (Board.tick).
                Board.getRoot().slots[6] = node;
                addToRegistry(node);
                return;
            default:
                return;
        }
    }


    /* One byte into a written record stream (type 38), through its scratch buffer in slot 2. */
    public static void writeByte(byte b, Sprite2 node) {
        ((byte[]) node.slots[2])[0] = b;
        appendBytes((byte[]) node.slots[2], 1, node);
    }

    /* A layer sprite moves to (x, y) in its layer, as setCellPos. */
    public static void setPosition(short x, short y, Node layer) {
        setCellPos(x, y, layer);
    }

    /* A layer sprite stops its animation at its first frame, as flushAll sets them back. */
    public static void stopPlayback(Node layer) {
        layer.reset();
    }

    /* A screen's drawn root p comes to the front of the view again. */
    public static void initLink(Sprite2 p, Sprite2 node) {
        setParent(node, p);
    }

    /* A soft holder's button shows text p, as bindItem. */
    public static void attachNode(Attributes p, Sprite2 node) {
        bindItem(p, node);
    }

    /* A container (type 48) shows p alone: what it held before is let go and p is put in. */
    public static boolean attachNode(Sprite2 p, Sprite2 node) {
        switch (node.state) {
            case 48:
                while (node.slots[4] != null) {
                    setParent(null, (Sprite2) node.slots[4]);
                }
                setParent(node, p);
                return true;
            default:
                return false;
        }
    }
}
