import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class BoardRenderer {

    /**
     * This pops an entry. The packed count at field 0 is decremented first, so the read index is
     * the new count, which is the old last element.
     */
    public static int takeLastEntry(Entity parent) {
        parent.status = 0;
        Core.setPacked(0, getPacked(0, parent) - 1, parent);
        return ((int[])parent.slots[1])[getPacked(0, parent)];
    }

    public static void attachNext(Entity parent) {
        Entity first = (Entity)parent.slots[0];
        Core.freezeNode(first);
        Entity linked = Core.getLinkedNode(first);
        // The flag update is skipped when the first node has no linked node.
        if (linked != null) {
            Core.updateFlag(linked, (Entity)parent.slots[1]);
        }
    }

    public static int copyToBuffer(Entity parent, int length, byte[] dest, int pos) {
        Core.readInto(dest, pos, length, (Entity)parent.slots[2]);
        return pos + length;
    }

    /**
     * The cursor at packed field 1 always advances. status becomes 1 only when the stored byte
     * actually changes, so rewriting the same value leaves status unchanged.
     */
    public static void setByteAt(byte value, Entity parent) {
        int index = getPacked(1, parent);
        if (((byte[])parent.slots[1])[index] != value) {
            ((byte[])parent.slots[1])[index] = value;
            parent.status = 1;
        }
        Core.setPacked(1, index + 1, parent);
    }

    public static void releaseHeldPiece(Entity parent) {
        // The active node is reset to the root's slot 8 only if a held piece existed to remove.
        if ((Entity)parent.slots[7] != null) {
            Core.removeNode(false, (Entity)parent.slots[7]);
            muteChannels(parent);
            setActiveNode(parent, (Entity)Core.getRoot().slots[8]);
        }
    }

    public static void applyPending(boolean flag, Entity parent) {
        if (parent.kind != 168) {
            Core.setSortFlag(flag, parent);
            return;
        }
        Piece piece = (Piece)parent.slots[9];
        if (piece != null) {
            // For kind 168, a false flag is applied only if the entity is not fully anchored or no
            // cell value is below 40. A true flag is always applied. Nothing happens when there is
            // no piece.
            if (flag || !Core.isFullyAnchored(parent) || !hasShortEntry(parent)) {
                Core.setSortFlag(flag, parent);
            }
        }
    }

    // Walks both nodes towards each other; a non-positive depth moves "from", a non-negative one moves "to".
    private static void relocateNode(Entity from, Entity to, int depth) {
        if (from == to) {
            return;
        }
        int nextDepth = depth;
        Entity pending = null;
        if (depth <= 0) {
            linkChild(false, from);
            from = nextNode(from);
            nextDepth = depth + 1;
            if (from == to) {
                linkChild(true, to);
            }
        }
        if (depth >= 0) {
            pending = to;
            to = nextNode(to);
            nextDepth--;
        }
        relocateNode(from, to, nextDepth);
        if (pending != null) {
            linkChild(true, pending);
        }
    }

    public static boolean hasActiveFlag(Entity parent) {
        if (parent.kind != 71) {
            return isEnabled(parent);
        }
        return ((Entity)parent.slots[31]).count != 0;
    }

    public static boolean isInState(int pid, Entity parent) {
        if (parent.kind != 150) {
            return Core.checkState(pid, parent);
        }
        return Core.checkState(pid, parent);
    }

    public static void releaseSlot16(Entity vars) {
        // The slot is cleared even when it held nothing or was not running.
        if ((Entity)vars.slots[16] != null && isRunning((Entity)vars.slots[16])) {
            ((Entity)vars.slots[16]).stop();
        }
        vars.slots[16] = null;
    }

    public static void updateTiming(tetrispop midlet) {
        // The millisecond clock is cut to an int, so the stored times wrap. -1 marks a start time
        // that has not been set yet.
        int timestampMs = (int)System.currentTimeMillis();
        if (midlet.startTime == -1) {
            midlet.startTime = timestampMs;
        }
        // A move is recorded only while none of the paused, stopped, hidden or busy flags is set.
        if (!midlet.paused && !midlet.stopped && !midlet.hidden && !midlet.busy) {
            recordMove((short) 5, (short)0, (short)0, (short)0, midlet);
        }
    }

    public static boolean isWaitingForInput(Entity parent) {
        return (Entity)parent.slots[0] == null && (Core.hasPendingItem(parent) || (Entity)parent.slots[3] != null) ? true : false;
    }

    public static byte[] readBytes(int count, Entity parent) {
        byte[] dest = new byte[count];
        Core.readInto(dest, 0, count, (Entity)parent.slots[2]);
        return dest;
    }

    public static boolean hasShortEntry(Entity parent) {
        for (Cell node = Core.firstCell(((Piece)parent.slots[9]).cells); node != null; node = node.next) {
            if (node.value < 40) {
                return true;
            }
        }
        return false;
    }

    public static Sprite loadSprite(byte type) {
        Entity resource = findResource(1376298);
        Sprite sprite = (Sprite)Core.elementAt(0 + type, (Entity)resource.slots[1]);
        Core.releaseResource(resource);
        return sprite;
    }

    private static void assignSubTable(Entity source, byte index, int key, Entity target) {
        Core.setPacked(1, key, source);
        ((Entity[])target.slots[0])[index] = getValueByIndex(source, target);
    }

    public static void resetBoards(Entity parent) {
        refreshSlot((byte) 5, (Entity)parent.slots[3]);
        clearList((byte) 5, (Entity)parent.slots[4]);
        Core.registerCallback(39, parent);
    }

    public static int buildRowMask(Entity parent) {
        // Only rows from the packed start up to 39 are scanned. Rows below 16 add no bit: row 16
        // sets bit 0 and row 39 sets bit 23.
        int start = getPacked(1, parent);
        int bits = 0;
        for (int i = start; i < 40; i++) {
            if (isFilled(((Entity[])parent.slots[6])[i])) {
                int index = i - 16;
                if (index >= 0) bits |= (1 << index);
            }
        }
        return bits;
    }

    public static void refreshEntries(Entity parent, Entity other) {
        Vector vector = (Vector)parent.slots[1];
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            setActiveNode(entryAt(i, parent), parent);
        }
    }

    public static boolean isKeyHeld(int keyCode) {
        return isInState(keyCode, (Entity)((Entity)Core.getRoot().slots[12]).slots[6]);
    }

    public static Piece createPiece(byte type, Entity parent) {
        Piece slot = createSlotWithTemplate((byte)-2, (Entity)parent.slots[25]);
        setPieceSize(type, slot);
        // Value 13 is incremented only when the new piece reports complete.
        if (Core.isComplete(slot)) {
            setValue(13, getValue(13, parent) + 1, parent);
        }
        return slot;
    }

    public static void setIntAt(Entity parent, int count, int value) {
        ((int[])parent.slots[1])[count * 3 + 0] = value;
    }

    private static void resetAnchorA(Entity parent) {
        loadSlots(parent);
        Entity anchor = (Entity)Core.elementAt(-1, (Entity)parent.slots[4]);
        parent.slots[10] = anchor;
    }

    private static void resetAnchorB(Entity parent) {
        loadSlots(parent);
        Entity anchor = (Entity)Core.elementAt(-1, (Entity)parent.slots[4]);
        parent.slots[10] = anchor;
    }

    public static short[] readShortArray(int count, Entity parent) {
        short[] src = new short[count];
        for (int i = 0; i < count; i++) {
            src[i] = readShort(parent);
        }
        return src;
    }

    public static boolean checkPositive(int index, Entity parent) {
        int[] ints = (int[])parent.slots[2];
        int v = ints[extractBits(index, 32767, 0)];
        int bits = extractBits(v, 65535, 0);
        if (bits > 0) {
            return true;
        }
        return false;
    }

    public static Entity findRoot(Entity parent) {
        // The lookup climbs through slot 0 while the kind is 58 and returns slot 2 of the first
        // other node.
        if (parent.kind != 58) {
            return (Entity)parent.slots[2];
        }
        return findRoot((Entity)parent.slots[0]);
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
    public static void unlinkNode(Cell node, CellList list) {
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

    public static int getTripleValue(Entity vars, int index) {
        int[] ints = (int[])vars.slots[1];
        return ints[index * 3 + 0];
    }

    private static int countActiveSlots(Entity parent) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            if (((int[])parent.slots[8])[i] != -1) {
                count++;
            }
        }
        return count;
    }

    public static boolean isBitSet(byte value, Entity parent) {
        int mask = getValue(3, parent);
        return (mask & (1 << value)) != 0;
    }

    public static void setPosition3(int x, int y, int z, int rotation, int mirror, Entity parent) {
        setPosition(x, y, parent);
        Core.setPacked(7, z, parent);
        Core.setPacked(5, rotation, parent);
        Core.setPacked(6, mirror, parent);
    }

    public static void setParentLink(Entity parent, Entity child) {
        // The early return skips invalidate and refresh when the parent is unchanged. Setting a
        // null parent stores the null but refreshes nothing.
        if ((Entity)child.slots[4] == parent) {
            return;
        }
        child.slots[4] = parent;
        if (parent == null) {
            return;
        }
        Core.invalidate(child);
        Core.refresh(child);
    }

    public static void chooseDropType(Entity parent) {
        Entity child = (Entity)parent.slots[0];
        resolveNode(child);
        if (getValue(4, child) == 0) {
            Core.setValueRef((byte) 3, parent);
            return;
        }
        Core.setValueRef((byte)10, parent);
    }

    public static byte getByteAt(byte row, byte col, Entity vars) {
        byte[] grid = (byte[])vars.slots[4];
        // The grid is stored row by row, four bytes per row, so col must be below 4.
        return grid[row * 4 + col];
    }

    public static String bytesToString(Text instance, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each byte is masked to 0..255 before widening, so bytes of 128 and above become
            // chars 128..255 rather than negative values.
            chars[i] = (char)(instance.data[offset++] & 0xff);
        }
        return new String(chars);
    }

    public static Text readAppProperty(Text instance) {
        int byteCount = Core.textLength(instance.data);
        String key = bytesToString(instance, 0, byteCount);
        String value = "NULL";
        // A NullPointerException from the lookup is swallowed. A missing property and that failure
        // both give the text "NULL".
        try {
            value = ((MIDlet)Core.midlet).getAppProperty(key);
        }
        catch (NullPointerException e) { }
        if (value == null) {
            value = "NULL";
        }
        return Core.toText(value);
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

    public static short getShortField(Entity entity) {
        if (entity.kind != 85) {
            int packed = getPacked(1, entity);
            int bits = extractBits(packed, -65536, 16);
            return (short)bits;
        }
        return entity.status;
    }

    public static boolean testBit(byte index, byte bit, Entity parent) {
        int bits = getValue(2, parent);
        int mask = Core.bitFor(index, bit);
        return (bits & mask) != 0;
    }

    public static void resetSlot(Entity parent) {
        Core.update((Entity) parent.slots[0]);
        attach((Entity)null, (Entity) parent.slots[0]);
    }

    public static void ensureEnabled(Entity entity) {
        if (!hasOption((byte) 9, (Entity)entity.slots[1])) {
            Core.addOption((byte) 9, (Entity)entity.slots[1]);
        }
    }

    public static void initLink(Entity parent, int value, Entity link) {
        link.slots[1] = parent;
        Core.setPacked(0, value, link);
        link.index = 0;
        link.count = 0;
    }

    public static int currentValue(Entity parent) {
        int index = getValue(1, parent);
        int[] ints = (int[])parent.slots[7];
        return ints[index];
    }

    public static int getMappedValue(int index, Entity parent) {
        int[] ints = (int[])parent.slots[2];
        return Core.mapValue(ints[index], (Entity)parent.slots[1]);
    }

    public static int lookupCell(int x, int y, Entity parent) {
        Entity table = (Entity)parent.slots[1];
        int idx = Core.cellIndex(x, y, parent);
        return Core.mapValue(idx, table);
    }

    /**
     * Types 7, 8 and 12, and any other unlisted type, leave bits at 0.
     */
    public static void setPieceSize(byte type, Piece slot) {
        Core.applyType(type, Core.firstCell(slot.cells));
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
        slot.bits = bits;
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

    public static void setLowBits(int value, Entity parent) {
        Core.setPacked(1, value >> 0, parent);
    }

    public static void setFlagFromInt(int value, Entity parent) {
        Core.setEnabled(value != 0, parent);
        Core.setResult((short)(byte)value, (Entity)parent.slots[0]);
    }

    public static boolean matchesSlot(Entity parent) {
        return matches((Entity)Core.getRoot().slots[6], parent);
    }

    private static int getRowLimit(Entity entity) {
        if (entity.kind != 102) {
            return 10;
        }
        int count = Core.getCount(4, entity);
        // Kind 102 drops the limit to 5 while its count 4 is nonzero. Every other kind keeps 10.
        return (count != 0) ? 5 : 10;
    }

    public static boolean canMoveDown(Entity parent) {
        return Core.isReady(parent) && !hasState((byte) 5, (Entity)parent.slots[3]) ? true : false;
    }

    public static void fillPieceCells(byte pieceType, Piece slot) {
        Cell node = Core.firstCell(slot.cells);
        Sprite sprite = loadSprite(pieceType);
        for (Cell next = node; next != null; next = next.next) {
            applySprite(pieceType, sprite, next);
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

    private static int getLowField(Entity entity) {
        return getPacked(1, entity) << 0;
    }

    public static int getPlayerState(Entity parent) {
        // lock and unlock bracket every access to the player, and a missing player reports state
        // 0.
        lock();
        int state = 0;
        Player player = (Player)parent.slots[2];
        if (player != null) {
            state = player.getState();
        }
        unlock();
        return state;
    }

    public static void resetIdleTimer(Entity parent) {
        if (parent.kind != 89) {
            parent.count = 0;
        }
        else {
            System.currentTimeMillis();
        }
    }

    public static int sumSlots(Entity parent) {
        int[] ints = (int[])parent.slots[2];
        // The low byte of status is sign-extended. Any nonzero value adds ints[4] to ints[0].
        int flag = (byte)parent.status;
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
            int idx = destOffset + i;
            dest[idx] = src[srcOffset + i];
            if (src[srcOffset + i] == 0) {
                return;
            }
        }
    }

    public static Entity getNodeAt(int index, Entity parent) {
        Entity node = ((Entity[])parent.slots[1])[index];
        Core.setMode(0, node);
        return node;
    }

    public static void updateScore(Entity parent) {
        Entity score = (Entity)parent.slots[31];
        int tag = getValue(26, parent);
        // Each tag step moves the score down 13 units, starting at 34 for tag 20. Tag 21 gives 21
        // + 2 * 13 = 47.
        int offset = 21 + (tag - 20 + 1) * 13;
        moveTo((short)52, (short)offset, score);
    }

    private static boolean hasEntryB(Entity parent) {
        return (Entity)parent.slots[2] != null && isRunning((Entity)parent.slots[2]) ? true : false;
    }

    public static void initLayout(Entity parent) {
        setValue(11, 500, parent);
        setValue(3, 15, parent);
    }

    public static boolean isNotSpecialOp(Entity parent) {
        return !(parent.kind == 177 || parent.kind == 96 || parent.kind == 153 || parent.kind == 141 || parent.kind == 9 || parent.kind == 1) ? true : false;
    }

    private static void updateMeter(Entity parent) {
        if (Core.isDirty(parent)) {
            setValue(4, 7, parent);
        }
        Core.redraw((Entity)parent.slots[5]);
    }

    public static boolean getCellFlag(int x, int y, Entity parent) {
        int firstColumn = getValue(17, parent);
        // The flag columns start at the column stored in value 17. x must lie at or beyond it, or
        // the array lookup fails.
        int xIndex = x - firstColumn;
        int yIndex = y;
        boolean[][] flags = (boolean[][])parent.slots[2];
        boolean[] col = flags[xIndex];
        return col[yIndex];
    }

    public static int countBitsFor(byte type, Entity parent) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (testBit(type, (byte)i, parent)) {
                count++;
            }
        }
        return count;
    }

    public static void setStats(short value, short value2, short any1, short any2, Entity parent) {
        int[] ints = (int[])parent.slots[2];
        ints[4] = value;
        ints[5] = value2;
        ints[6] = any1;
        ints[7] = any2;
    }

    public static int indexOfShort(short target, Entity parent) {
        // Only the first five shorts are searched. The first match wins, and -1 means no match.
        for (int i = 0; i < 5; i++) {
            if (target == ((short[])parent.slots[0])[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int getTag(Entity entity) {
        int tag = 4;
        if (entity.kind != 118) {
            return tag;
        }
        return getValue(26, entity);
    }

    public static void renderAll(Entity parent) {
        lock();
        int count = 1;
        // count is fixed at 1, so only the first child is updated.
        for (int i = 0; i < count; i++) {
            Entity child = ((Entity[])parent.slots[1])[i];
            Core.update(child);
        }
        unlock();
    }

    public static void setLevel(int level) {
        if (Core.getInt(1, Core.settings) != level) {
            changeLevel(level, false, Core.settings);
        }
    }

}
