import java.util.Vector;
import javax.microedition.media.Player;

public final class BoardRenderer {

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

    public static void shiftPosition(short bx, short by, Sprite2 group) {
        short state = group.state;
        if (state == 27 || state == 59) {
            Board.setShort(1, (short) (Board.getShort(1, group) + bx), group);
            Board.setShort(2, (short) (Board.getShort(2, group) + by), group);
        } else {
            BoardRenderer.setProperty(2, (short) (BoardRenderer.getProperty(2, group) + bx), group);
            BoardRenderer.setProperty(3, (short) (BoardRenderer.getProperty(3, group) + by), group);
            Board.invalidate(group);
        }
    }

    public static Sprite2 newChildNode(int type) {
        return Board.createNode(type, Board.currentContext(), 0, (Sprite2) ((Sprite2) Board.root().slots[12]).slots[8]);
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
        Attributes wrapperSlot = (Attributes) Board.fetch(BoardRenderer.getIntSlot(1, loop), wrapperData);
        loop.slots[5] = wrapperSlot;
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
        Board.setIntSlot(1, 65536, holder);
        Board.setIntSlot(0, 0, holder);
        Vector v = new Vector(0, 32);
        holder.slots[1] = v;
    }

    public static void propagateFlag(boolean flag, Sprite2 graph) {
        if (graph.state == 44) {
            BoardRenderer.setProperty(5, (short) (flag ? 1 : 0), graph);
            return;
        }
        if ((Sprite2) graph.slots[0] != null
                && BoardRenderer.getProperty(4, (Sprite2) graph.slots[0]) != 0) {
            Board.setFlag(flag, (Sprite2) graph.slots[0]);
            return;
        }
    }

    public static byte classifyType(Sprite2 node) {
        short state = node.state;
        switch (state) {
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
        short state = ctx.state;
        switch (state) {
            case 52: {
                return BoardRenderer.getValue(28, ctx);
            }
            case 26: {
                int span = BoardRenderer.getValue(28, ctx) - BoardRenderer.getValue(27, ctx);
                // A negative difference is clamped to zero, so the span is never negative.
                if (span < 0) {
                    span = 0;
                }
                return span;
            }
            default:
                return BoardRenderer.getValue(6, ctx);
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
        int length = 4;
        BoardRenderer.appendBytes(buf, length, ctx);
    }

    public static void moveToFront(Sprite2 item) {
        Sprite2 data = (Sprite2) item.slots[1];
        // When slots 3 and 4 already hold the same node, the item is not relinked. It is still
        // invalidated either way.
        if ((Sprite2) data.slots[3] != (Sprite2) data.slots[4]) {
            Board.unlink(item, data);
            item.slots[0] = (Sprite2) data.slots[4];
            data.slots[4] = item;
        }
        Board.invalidate(item);
    }

    private static int appendBytes(byte[] data, int length, Sprite2 node) {
        System.arraycopy(data, 0, (byte[]) node.slots[1],
                BoardRenderer.getIntSlot(1, node), length);
        Board.setIntSlot(1, BoardRenderer.getIntSlot(1, node) + length, node);
        // Slots 2 and 3 follow the highest write position, so writing after a seek back does not
        // shrink them.
        if (BoardRenderer.getIntSlot(1, node) > BoardRenderer.getIntSlot(2, node)) {
            Board.setIntSlot(2, BoardRenderer.getIntSlot(1, node), node);
            Board.setIntSlot(3, BoardRenderer.getIntSlot(1, node), node);
        }
        return length;
    }

    public static void stopPlayback(Sprite2 player) {
        if (player.state != 137) {
            player.height = 1;
            return;
        }
        BoardRenderer.acquireLock();
        try {
            if (!BoardRenderer.isPlaying(player)) {
                // The early return releases here because the final release below is skipped.
                BoardRenderer.releaseLock();
                return;
            }
            Player p = (Player) ((Sprite2) player.slots[1]).slots[2];
            p.stop();
            // Set only after stop returns normally, so a failed stop leaves x unchanged.
            player.x = 1;
        } catch (Throwable throwable) {
            // empty catch block
        }
        BoardRenderer.releaseLock();
    }

    public static void buildEdgesBack(Sprite2 grid, int col,
                                      Sprite node) {

        initEdges(grid, col, node);

        Cell c =
                Board.firstCell(node.cells);
        Board.setEdgeType((byte) 6, c);

        c = c.next;
        Board.setEdgeType((byte) 6, c);
        c.dirX = 0;
        c.dirY = -1;

        c = c.next;
        Board.setEdgeType((byte) 6, c);
        c.dirX = 1;
        c.dirY = 0;

        c = c.next;
        Board.setEdgeType((byte) 6, c);
        c.dirX = -1;
        c.dirY = -1;
    }

    public static void buildEdgesForward(Sprite2 grid, int col,
                                         Sprite node) {

        initEdges(grid, col, node);

        Cell c =
                Board.firstCell(node.cells);
        Board.setEdgeType((byte) 1, c);

        c = c.next;
        Board.setEdgeType((byte) 1, c);
        c.dirX = -1;
        c.dirY = 0;

        c = c.next;
        Board.setEdgeType((byte) 1, c);
        c.dirX = 1;
        c.dirY = 0;

        c = c.next;
        Board.setEdgeType((byte) 1, c);
        c.dirX = -1;
        c.dirY = -1;
    }

    public static void buildEdgesMirror(Sprite2 grid, int col,
                                        Sprite node) {

        initEdges(grid, col, node);

        Cell c =
                Board.firstCell(node.cells);
        Board.setEdgeType((byte) 5, c);

        c = c.next;
        Board.setEdgeType((byte) 5, c);
        c.dirX = 0;
        c.dirY = -1;

        c = c.next;
        Board.setEdgeType((byte) 5, c);
        c.dirX = -1;
        c.dirY = 0;

        c = c.next;
        Board.setEdgeType((byte) 5, c);
        c.dirX = 1;
        c.dirY = 0;
    }

    public static Sprite2 findCandidate(Sprite2 graph) {
        Sprite2[] arr = (Sprite2[]) graph.slots[6];
        // Searches from the last entry back and falls back to the last entry if none qualifies.
        // With a count of zero the fallback index is -1 and throws.
        for (int i = Board.readInt(1, graph) - 1; i >= 0; --i) {
            if (!BoardRenderer.isDone(arr[i])) continue;
            Sprite2 limit = (Sprite2) graph.slots[9];
            if (!BoardRenderer.matches(BoardRenderer.getNextNode(arr[i]), limit)) continue;
            return arr[i];
        }
        return ((Sprite2[]) graph.slots[6])[Board.readInt(1, graph) - 1];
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

    public static void renderPartial(byte ptrTag, Cell srcCell,
                                     short[] transform, int start, int depth,
                                     Sprite2 ctx) {
        Clip frame = srcCell.clip;
        Sprite2 src = frame.owner;
        BoardRenderer.applyTransform(src, frame, transform, 7);
        Board.drawLayer(src, ptrTag, start, depth, ctx);
    }

    public static void updateStatusFlag(Sprite2 menu) {
        if (BoardRenderer.getValue(9, menu) != 0) {
            boolean enabled = BoardRenderer.getValue(6, menu) <= 0;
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
        BoardRenderer.renderClip((byte) 7, ((Clip[]) owner.slots[31])[slot],
                (short[]) owner.slots[33], 7, 0, 350, (Sprite2) owner.slots[4]);
        BoardRenderer.renderClip((byte) 11, ((Clip[]) owner.slots[32])[slot],
                (short[]) owner.slots[34], 7, 0, 500, (Sprite2) owner.slots[4]);
    }

    public static Sprite2 wrapNode(Sprite2 inner, Sprite2 parent) {
        Sprite2 outerData = (Sprite2) Board.fetch(-1, inner);
        int count = Board.sizeOf(-1, inner);
        Sprite2 wrapper = new Sprite2(78);
        wrapper.slots[1] = outerData;
        Board.setIntSlot(0, count, wrapper);
        return wrapper;
    }

    // Replaces every occurrence of clipRange in src with masks.
    public static void clipSegments(Attributes src, Attributes clipRange,
                                    Attributes masks) {
        int idx = Board.indexOf(clipRange, src);
        // The search restarts from the start of the rebuilt text, so a mask that itself contains
        // clipRange keeps matching and the loop does not end.
        while (idx >= 0) {
            Attributes work = new Attributes();
            Attributes left = Board.substring(0, idx, src);
            Board.append(left.text, work);
            Board.append(masks.text, work);
            Attributes right = Board.substring(
                    idx + Board.length(clipRange.text),
                    Board.length(src.text) - 1, src);
            Board.append(right.text, work);
            Board.copyInto(work, src);
            idx = Board.indexOf(clipRange, src);
        }
    }

    public static short[] computeBounds(Sprite2 quad) {
        int[] pts = (int[]) quad.slots[2];
        // Only the low byte of flags is tested. When it is nonzero, the second group of four
        // values is added to the first group before narrowing to short.
        if ((byte) quad.flags != 0) {
            return makeRect((short) (pts[0] + pts[4]), (short) (pts[1] + pts[5]),
                    (short) (pts[2] + pts[6]), (short) (pts[3] + pts[7]));
        }
        return makeRect((short) pts[0], (short) pts[1], (short) pts[2], (short) pts[3]);
    }

    public static void addToRegistry(Sprite2 node) {
        Sprite2 registry = (Sprite2) Board.root().slots[8];
        // A registry in state 181 accepts no additions, and a node already present is not added
        // twice.
        if (registry.state == 181) return;
        if (Board.contains(node, registry)) return;
        ((Vector) registry.slots[1]).addElement(node);
    }

    public static void attachNode(Sprite2 owner, Sprite2 extra, Sprite2 node) {
        BoardRenderer.replaceChain(Board.root(), Board.root());
        node.slots[1] = owner;
        node.slots[3] = extra;
        node.slots[0] = null;
        BoardRenderer.addToRegistry((Sprite2) node.slots[4]);
    }

    public static void setWidth(short w, Sprite2 elem) {
        if (elem.state != 143) {
            elem.height = w;
            return;
        }
        Sprite2 inner =
                (Sprite2) ((Sprite2) Board.root().slots[12]).slots[14];
        // State 143 forwards to a shared node from the root and recurses on it. This loops forever
        // if that node also has state 143.
        BoardRenderer.setWidth(w, inner);
    }

    public static void storeSlot(int idx, Cell val, Sprite2 owner) {
        ((Cell[]) owner.slots[0])[idx] = val;
        if (Board.isSolid(val.kind)) {
            // A solid cell sets its bit in height, any other cell sets it in flags; releaseSlot
            // clears both.
            owner.height |= 1 << idx;
        } else {
            owner.flags |= 1 << idx;
        }
    }

    public static void propagateToChildren(boolean flag, Sprite2 graph) {
        Board.setEnabled(flag, (Sprite2) graph.slots[30]);
        Board.setEnabled(flag, BoardRenderer.getNextNode(
                BoardRenderer.getNextNode((Sprite2) graph.slots[20])));
        Board.setEnabled(flag, (Sprite2) graph.slots[27]);
        Board.setEnabled(flag, (Sprite2) graph.slots[12]);
        Board.setEnabled(flag, (Sprite2) graph.slots[14]);
    }

    public static byte mapGlyphKind(Sprite glyph) {
        switch (glyph.type) {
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
        Sprite2 clone = Board.cloneChain(src);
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
        BoardRenderer.syncChains(oldList, clone, newLength - i);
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

    public static void applyChannelValue(int idx, Clip channel) {
        Cursor notes = channel.frames;
        if (notes != null) {
            // Each frame takes 8 shorts, so the index wraps modulo the frame count. An empty frame
            // table makes this divide by zero.
            int tuneIdx = idx % (notes.data.length >> 3);
            channel.frame = tuneIdx;
            short lo = BoardRenderer.frameX(tuneIdx, notes);
            short hi = Board.frameY(tuneIdx, notes);
            if (BoardRenderer.getClipFlag(0, channel) != 0) {
                lo = Board.clipX(channel);
            }
            if (BoardRenderer.getClipFlag(1, channel) != 0) {
                hi = Board.clipY(channel);
            }
            Board.setClipOffset(lo, hi, channel);
        }
    }

    public static boolean anyLaneActive(Sprite2 multi) {
        Sprite2 matrix = (Sprite2) multi.slots[25];
        int idx = BoardRenderer.getValue(26, multi);
        Sprite2 lane = ((Sprite2[]) matrix.slots[6])[idx];
        for (int i = 0; i < 10; ++i) {
            if (!Board.isLaneActive(i, lane)) continue;
            return true;
        }
        return false;
    }

    public static void assignEntry(int col, int row, Cell cell, Sprite2 grid) {
        BoardRenderer.storeSlot(row, cell, ((Sprite2[]) grid.slots[6])[col]);
        // Keeps slot 1 of the grid at the lowest column holding a non-solid cell.
        if (!Board.isSolid(cell.kind) && col < BoardRenderer.getIntSlot(1, grid)) {
            Board.setIntSlot(1, col, grid);
        }
    }

    public static void forwardEvent(Sprite2 evt) {
        if ((Sprite2) evt.slots[8] != null) {
            Sprite2 chain = (Sprite2) ((Sprite2) Board.root()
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
            int idx = BoardRenderer.getIntSlot(1, field);
            // Merges the level into the top 16 bits of slot 1 and keeps the low half. This assumes
            // mergeBits takes a mask and a shift.
            Board.setIntSlot(1, BoardRenderer.mergeBits(idx, level, -65536, 16), field);
        } else {
            int alt = BoardRenderer.slotIndex(level, field);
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
        BoardRenderer.setProperty(16, count, matrix);
        BoardRenderer.setProperty(17, minIdx, matrix);
        // A new Java array already starts all false, so the loop below only restates that.
        matrix.slots[2] = new boolean[count][10];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 10; ++j) {
                ((boolean[][]) matrix.slots[2])[i][j] = false;
            }
        }
    }

    public static Sprite2 findFallbackCandidate(Sprite2 graph) {
        Sprite2[] arr = (Sprite2[]) graph.slots[6];
        for (int i = 0; i < Board.readInt(1, graph); ++i) {
            if (!BoardRenderer.isDone(arr[i])) continue;
            Sprite2 limit = (Sprite2) graph.slots[9];
            if (!BoardRenderer.matches(BoardRenderer.getNextNode(arr[i]), limit)) continue;
            return arr[i];
        }
        // The forward search falls back to the first entry instead.
        return arr[0];
    }

    public static void pushIndex(int value, Sprite2 stack) {
        BoardRenderer.markIndex(value, true, stack);
        int cap = BoardRenderer.getIntSlot(17, stack);
        ((int[]) stack.slots[11])[Board.slotFor(cap, stack)] = value;
        Board.setIntSlot(3, -1, stack);
    }

    public static void initBuffers(int raw, int capacity, Sprite2 packet) {
        Board.setIntSlot(1, capacity, packet);
        Board.setIntSlot(3, 0, packet);
        Board.setIntSlot(0, raw, packet);
        Board.setIntSlot(2, 0, packet);
        Sprite2 counterNode = new Sprite2(158);
        packet.slots[6] = counterNode;
        Sprite2 optionsNode = new Sprite2(158);
        packet.slots[5] = optionsNode;
    }

    public static boolean isPlaying(Sprite2 player) {
        Sprite2 inner = (Sprite2) player.slots[1];
        // Returns early without taking the lock when there is no inner node or player.
        if (inner == null || (Player) inner.slots[2] == null) {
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
        byte kind = Board.kindAt(BoardRenderer.slotIndex(code, owner), owner);
        BoardRenderer.applyGlyphKind(kind, glyph);
        Board.applyKind(kind, (Sprite2) owner.slots[4]);
    }

    public static int computeLimit(Sprite2 menu) {
        int limit = ((Sprite) menu.slots[9]).alternate
                ? BoardRenderer.getValue(20, menu)
                : BoardRenderer.getValue(15, menu);
        // The limit never drops below 30.
        if (limit < 30) {
            limit = 30;
        }
        return limit;
    }

    public static Sprite2 getNextNode(Sprite2 graph) {
        short state = graph.state;
        switch (state) {
            case 164: {
                return (Sprite2) graph.slots[8];
            }
            case 83: {
                return (Sprite2) graph.slots[4];
            }
        }
        return (Sprite2) graph.slots[1];
    }

    public static void flushPending(Sprite2 bridge) {
        if ((Sprite2) bridge.slots[10] != null) {
            int dropped = Board.readInt(2, (Sprite2) bridge.slots[10]);
            Board.setIntSlot(4, dropped, bridge);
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
        int gap = BoardRenderer.getProperty(2, columns);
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
        Board.setIntSlot(3, -1, child);
        Board.setIntSlot(4, 0, child);
        Board.setIntSlot(1, 0, child);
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
        short[] pairs = cur.data;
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
                return BoardRenderer.getIntSlot(1, row);
            case 51: {
                return BoardRenderer.getIntSlot(0, row);
            }
        }
        return BoardRenderer.getIntSlot(0, row);
    }

    public static void renderRegion(byte ptrTag, Sprite2 paletteData,
                                    short[] transform, int start, int depth,
                                    int count, Sprite2 ctx) {
        Sprite2 src = Board.layerFor(ctx);
        BoardRenderer.applyPalette(src, paletteData, transform, start);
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
        Sprite ref = (Sprite) owner.slots[9];
        if (ref != null) {
            if (Board.firstCell(ref.cells) == null) {
                owner.slots[9] = null;
            }
        }
    }

    private static void resetTree(Sprite2 holder) {
        if (holder.state != 164) {

            Board.setIntSlot(0, 0, holder);
            Board.setIntSlot(2, 0, holder);

        } else {

            // State 164 delegates the reset to the holder in slot 13, recursing until a holder of
            // another state is found.
            resetTree((Sprite2) holder.slots[13]);

            BoardRenderer.applyFlag(false,
                    (Sprite2) holder.slots[24]);
        }
    }
}
