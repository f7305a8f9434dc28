import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {
	// Counts the set bits of i between positions k - 16 (inclusive) and l - 16 (exclusive).
	public static int countBitsInRange(final int i, final int k, final int l)
	{
		int v1 = k - 16;
		int v2 = l - 16;
		int v3 = 0;
		for (int v1x = v1; v1x < v2; v1x++)
		{
			// The shift uses only the low five bits of its count, so positions outside 0..31 wrap;
			// for k = 16, l = 20 the bits 0..3 are counted, giving 3 for i = 0b1011.
			if ((i & 1 << v1x) != 0)
			{
				v3++;
			}
		}
		return v3;
	}
	
	public static short[] shortQuad(final short p1, final short p2, final short p3, final short p4)
	{
		return new short[] { p1, p2, p3, p4 };
	}
	
	public static boolean isSpecialState(final Sprite2 p)
	{
		final short v0 = p.kind;
		return v0 == 168 || v0 == 26 || v0 == 9 || v0 == 1;
	}
	
	public static boolean isPassableState(final Sprite2 p)
	{
		final short v0 = p.kind;
		return v0 != 68 && v0 != 9 && v0 != 52 && v0 != 141;
	}
	
	public static Sprite2 nodeAt(final int i, final Sprite2 p)
	{
		return ((Sprite2[])p.data[6])[i];
	}
	
	public static int countAt(final int i, final Sprite2 p)
	{
		return ((int[])p.data[11])[Board.slotIndex(i, p)];
	}
	
	// Offers the event to each node of the chain until one handles it.
	public static void dispatchChain(final Sprite2 v1, final int i, final int j, Sprite2 v2)
	{
		// The first call runs with the caller's node, so a null v2 is passed to both handlers once
		// before the loop can stop.
		do
		{
			if (Board.handleEvent(v1, i, j, v2))
			{
				return;
			}
			// Board.handleEvent gets the first chance; dispatchEvent is tried on the same node
			// only if it declines.
			if (dispatchEvent(v1, i, j, v2))
			{
				return;
			}
			v2 = getNextNode(v2);
		}
		while (v2 != null);
	}
	
	public static boolean isDisplayable(final Sprite2 p)
	{
		final short v0 = p.kind;
		return v0 != 9 && v0 != 52 && v0 != 141;
	}
	
	public static boolean hasNoItems(final Sprite2 p)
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
		while (value > ((int[])p.data[26])[i])
		{
			i++;
		}
		return i;
	}
	
	private static void applyBoolFlag(final boolean b, final Sprite2 p)
	{
		final int v0 = b ? 1 : 0;
		dispatchChain(p, -128, v0, p);
	}
	
	public static void setClipRect(final int x, final int y, final int width, final int height, final Sprite2 p)
	{
		((Graphics)p.data[9]).setClip(x, y, width, height);
	}
	
	public static int getIndexedSlot(final Sprite2 p)
	{
		return ((int[])p.data[6])[getIntField1(1, p)];
	}
	
	public static boolean isFullyFlagged(final Sprite2 s)
	{
		// True only when the combined flags are exactly the low ten bits; any higher bit makes it
		// false.
		return (s.flags | s.extraFlags) == 1023;
	}
	
	public static Sprite2[] createNodeTriple(final Sprite2 bId)
	{
		final Sprite2[] v0;
		(v0 = new Sprite2[3])[1] = new Sprite2(180, 146);
		v0[2] = new Sprite2(10, 146);
		v0[0] = new Sprite2(18, 146);
		return v0;
	}
	
	public static void addToField(final int delta, final Sprite2 p)
	{
		setIntFieldAt(12, getIntField1(12, p) + delta, p);
	}
	
	private static void applyIfRoot(final boolean b, final Sprite2 p)
	{
		if (isRootNode(p))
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
		return (Grid)p.data[0];
	}
	
	public static short[] getShortData(final Sprite2 p)
	{
		return (short[])p.data[8];
	}
	
	private static void setShortSlot(final short[] d, final Sprite2 p)
	{
		p.data[3] = d;
	}
	
	public static int four()
	{
		return 4;
	}
	
	public static void applyCursorToCell(final byte b, final Cursor cur, final Cell c)
	{
		Board.applyCursor(b, cur, c.target);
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
		int[] counts = Board.lockCounts;
		// The count is lowered before the check, so a count already at zero goes negative and the
		// state is cleared again.
		int remaining = counts[index] - 1;
		counts[index] = remaining;
		if (remaining <= 0)
		{
			Board.lockStates[index] = 0;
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
	
	private static boolean isRootNode(Sprite2 p)
	{
		Sprite2 last;
		do
		{
			last = p;
			p = getNextNode(p);
		}
		while (p != null);
		return last == Board.rootNode();
	}
	
	public static byte getExtraFlagsByte(final Sprite2 p)
	{
		return (byte)p.extraFlags;
	}
	
	private static byte getYByte(final Sprite2 p)
	{
		return (byte)p.y;
	}
	
	public static void initSlotArray(final Sprite2 p)
	{
		p.data[2] = new int[12];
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
		return c.type != -1 && c.type != 12 && c.type != 17;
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
	
	public static boolean hasNonZeroByte(final Sprite2 p)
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
		Board.setState(3, 2, p);
	}
	
	public static short getVarShort(final Sprite2 p)
	{
		return readVarShort(p);
	}
	
	public static short cursorValue(final int index, final Cursor cur)
	{
		// Entries hold eight shorts each and this reads the seventh: index 2 reads position 22.
		return cur.values[(index << 3) + 6];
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
		((short[])p.data[9])[index] = value;
	}
	
	public static boolean isActiveKind(final Sprite2 p)
	{
		final int v0 = fetchMetric(p);
		return v0 == 22 || v0 == 6 || v0 == 7 || v0 == 8;
	}
	
	public static void setIntFieldAt(final int index, final int value, final Sprite2 p)
	{
		((int[])p.data[1])[index] = value;
	}
	
	public static boolean containsNode(Sprite2 p, final Sprite2 t)
	{
		while (p != null)
		{
			if (p == t)
			{
				return true;
			}
			p = getNextNode(p);
		}
		return false;
	}
	
	public static void setShortField2At(final int index, final short value, final Sprite2 p)
	{
		((short[])p.data[2])[index] = value;
	}
	
	public static int getIntField1(final int index, final Sprite2 p)
	{
		return ((int[])p.data[1])[index];
	}
	
	public static int getIntField0(final int index, final Sprite2 p)
	{
		return ((int[])p.data[0])[index];
	}
	
	public static short getShortField2(final int index, final Sprite2 p)
	{
		return ((short[])p.data[2])[index];
	}
}
