import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BoardRenderer {
  
  public static int readInt(Sprite2 node) {
    byte[] tmp;
    int done;
    int value;

    switch (node.state) {
      case 38:
        tmp = (byte[]) node.slots[1];
        done = cellFlag(1, node);
        // Big-endian: the four bytes at the current offset are combined most significant first, so
        // bytes 00 00 01 02 give 258.
        value = (tmp[done] & 255) << 24 | (tmp[done + 1] & 255) << 16 |
                (tmp[done + 2] & 255) << 8 | tmp[done + 3] & 255;
        // The offset in field 1 moves past the four bytes just read, so the next read starts after
        // them.
        Board.setField(1, cellFlag(1, node) + 4, node);
        return value;
      case 92:
        tmp = (byte[]) node.slots[1];
        Board.readFully(tmp, 0, 4, node);
        // Same big-endian layout as the buffered case, but the four bytes are first pulled from
        // the stream into the start of slots[1].
        return (tmp[0] & 255) << 24 | (tmp[1] & 255) << 16 | (tmp[2] & 255) << 8 | tmp[3] & 255;
      case 185:
        return readInt((Sprite2) node.slots[2]);
      default:
        // Two 16-bit reads, high half first; the mask keeps a negative low half from setting the
        // upper 16 bits, e.g. 0x0001 and 0xFFFF give 0x0001FFFF.
        return Board.readShort(node) << 16 | Board.readShort(node) & 65535;
    }
  }

  public static byte readByte(Sprite2 sink) {
    byte[] buf;
    int offset;

    switch (sink.state) {
      case 92:
        // When the byte count in field 2 reaches the chunk size in field 4, the current chunk is
        // closed and the next numbered chunk is opened before reading.
        if (cellFlag(2, sink) >= cellFlag(4, sink)) {
          Board.closeChunk(sink);
          Board.setField(0, cellFlag(0, sink) + 1, sink);
          Board.openChunk(cellFlag(0, sink), sink);
        }

        buf = (byte[]) sink.slots[1];
        // A failed or ended read leaves the previous byte in the buffer
        try {
          // read may return 0 without reaching end of stream, so it is retried until at least one
          // byte arrives; end of stream is turned into an exception that ends the loop.
          for (;;) {
            int i = ((InputStream) sink.slots[3]).read(buf, 0, 1);
            if (i >= 1) {
              break;
            }

            if (i < 0) {
              throw new IOException();
            }
          }
        } catch (Exception exception) {
        }

        // The count advances even when the read failed, so chunk switching stays in step with the
        // number of calls.
        Board.setField(2, cellFlag(2, sink) + 1, sink);
        return buf[0];
      case 185:
        return readByte((Sprite2) sink.slots[2]);
      default:
        buf = (byte[]) sink.slots[1];
        offset = cellFlag(1, sink);
        Board.setField(1, offset + 1, sink);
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
    setValue(0, -1, node);
    node.height = 1;
    node.slots[3] = new int[] { data[0], data[1], data[2] };
    node.slots[8] = makeRect((short) 0, (short) 0, (short) data[0], (short) data[1]);
    setValue(1, data[0], node);
  }

  private static void muteChannels(Sprite2 r) {
    switch (r.state) {
      case 167:
        Board.setEnabled(false, (Sprite2) r.slots[10]);
        return;
      case 163:
        Board.setEnabled(false, (Sprite2) r.slots[11]);
        return;
      case 125:
        Board.setEnabled(false, (Sprite2) r.slots[11]);
        return;
      case 57:
        Board.setEnabled(false, (Sprite2) r.slots[11]);
        return;
      case 11:
        Board.setEnabled(false, (Sprite2) r.slots[11]);
        return;
      case 77:
        Board.setEnabled(false, (Sprite2) r.slots[11]);
        return;
      case 178:
        // Case vazio - não faz nada
        return;
      default:
        Board.setEnabled(false, (Sprite2) r.slots[10]);
        return;
    }
  }

  public static void recordMove(short param1, short param2, short param3, short param4,
                                tetrispop t) {
    // Once recording is finished or suspended, only code 6 still gets through, so the frozen state
    // can still be released.
    if ((t.finished || t.suspended) && param1 != 6) {
      return;
    }

    boolean keepRecording = true;

    switch (param1) {
      case 5:
        t.finished = true;
        // The final state is captured before the board is frozen, so the snapshot holds the last
        // live state.
        t.finalState = Board.snapshot(Board.current());
        Board.setFrozen(true, Board.current());

        Sprite2 node = (Sprite2) Board.root.slots[5];
        // The sprite in root slot 5 is created on first use only and reused after that.
        if (node == null) {
          Board.root.slots[5] = new Sprite2(67);
        }

        Board.open((Sprite2) Board.root.slots[5]);
        enterLock();

        // The event count is reset under the lock, so the end marker recorded below becomes the
        // first entry of a new list.
        t.eventCount = 0;
        exitLock();
        break;

      case 6:
        Board.current();
        Board.setFrozen(false, Board.current());
        break;
    }

    enterLock();
    // Codes 5 and 6 may fill up to 8 entries, code 1 only 5, and any other code 6, so the later
    // slots stay free for the end and resume markers.
    if (param1 == 5 || param1 == 6) {
      keepRecording = (t.eventCount < 8);
    } else if (param1 == 1) {
      keepRecording = (t.eventCount < 5);
    } else {
      keepRecording = (t.eventCount < 6);
    }

    if (keepRecording) {
      // Packs four 16-bit values into one long, param1 in the top 16 bits and param4 in the
      // bottom; the masks drop the sign extension of negative shorts, e.g. param2 = -1 adds only
      // 0xFFFF00000000.
      t.events[t.eventCount++] = (long) param1 << 48 | ((long) param2 << 32) & 281470681743360L |
              ((long) param3 << 16) & 4294901760L | (long) (param4 & '\uffff');
    }

    exitLock();
  }

  public static void redrawBoard(int p, Sprite2 t) {
    // States 163 and 167 first zero the levels of two sub-nodes before sharing the same mute,
    // notify and refresh steps.
    if (t.state != 163 && t.state != 167) {
      muteChannels(t);
      notifyChange(Board.game(), Board.game());
      Board.setField(1, p, t);
      Board.setField(4, 3, t);
      Board.refresh(t);
    } else {
      Sprite2 node = (Sprite2) t.slots[1];
      setLevel(0, (Sprite2) node.slots[6]);
      setLevel(0, (Sprite2) node.slots[5]);
      muteChannels(t);
      notifyChange(Board.game(), Board.game());
      Board.setField(1, p, t);
      Board.setField(4, 3, t);
      Board.refresh(t);
    }
  }

  public static void writeSlots(Sprite2 out) {
    ((Clip) Board.element(0, (Sprite2) out.slots[2])).setData(
        (byte[]) Board.element(2, (Sprite2) out.slots[2]));

    // The first cellFlag(0) of the five cells, starting at element 6, get state 1 and the rest get
    // state 0; a count above 5 leaves none at state 0.
    for (int fromText = 0; fromText < cellFlag(0, out); fromText = fromText + 1) {
      setCellState(1, (Cell2) Board.element(6 + fromText, (Sprite2) out.slots[2]));
    }

    for (int window = cellFlag(0, out); window < 5; window = window + 1) {
      setCellState(0, (Cell2) Board.element(6 + window, (Sprite2) out.slots[2]));
    }
  }

  public static void updateChain(Sprite2 group) {
    if (group.state != 28) {
      Sprite2 b = (Sprite2) ((Sprite2) Board.game().slots[12]).slots[1];
      b.x = layoutX(b);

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

  public static void applyVolume(Sprite2 n) {
    if (n.state != 58) {
      // The lock is released after the try block, so an exception raised by the player does not
      // leave it held.
      enterLock();
      try {
        if ((Sprite2) n.slots[1] != null) {
          Player player = (Player) ((Sprite2) n.slots[1]).slots[2];

          // Obtém controle de volume
          VolumeControl volumeControl =
              (VolumeControl) player.getControl("VolumeControl");

          if (volumeControl != null) {
            Board.current();

            // Calcula nível de volume e aplica
            int volumeLevel = 100 * n.y *
                ((Sprite2) Board.root.slots[4]).x >> 16;
            volumeControl.setLevel(volumeLevel);
          }
        }
      } catch (Exception e) {
        // Ignora exceções silenciosamente
      }
      exitLock();
    } else {
      // State 58 passes the change on to its parent in slots[0].
      applyVolume((Sprite2) n.slots[0]);
    }
  }

  public static void checkBoardState(Sprite2 r) {
    if (!Board.isReady(r) && !isOccupied((byte) 5, (Sprite2) r.slots[3])) {
      Board.trigger((byte) 5, (Sprite2) r.slots[4]);
    } else {
      if (hasPiece(r)) {
        placeAt((short) getValue(25, r), (short) getValue(24, r), r);

        if (getValue(10, r) == 0) {
          int d = 0;

          // Counts the empty cells of row 39 across all 10 columns and stores the result as value
          // 27.
          for (int key = 0; key < 10; key++) {
            if (!Board.isFilled(key, 39, (Sprite2) r.slots[25])) {
              d++;
            }
          }

          setValue(27, d, r);
          finishRow(r);
        }
      }
    }
  }

  public static void clearReferences(Sprite2 r) {
    // Drops references so the released objects can be collected; slots outside this list are left
    // as they are.
    r.slots[26] = null;
    r.slots[24] = null;
    r.slots[25] = null;
    r.slots[23] = null;
    r.slots[13] = null;
    r.slots[14] = null;
    r.slots[15] = null;
    r.slots[16] = null;
    r.slots[17] = null;
    r.slots[18] = null;
    r.slots[19] = null;
    r.slots[20] = null;
    r.slots[21] = null;
    r.slots[22] = null;
    r.slots[7] = null;
  }

  public static void resetLinkState(Sprite2 r) {
    switch (r.state) {
      case 111:
      case 65:
        r.flags = 0;
        return;
      case 64:
        r.flags = 0;
        resetLinkState(
            (Sprite2) ((Sprite2) Board.game().slots[12]).slots[13]);
        return;
      case 144:
        r.flags = 0;
        Board.setField(1, -1, r);
        removeFromList((Sprite2) r.slots[1], (Sprite2) Board.game().slots[8]);
        return;
      default:
        return;
    }
  }

  public static void advanceRow(Sprite sg, Sprite2 ctx) {
    int i4 = sg.originY;

    // A preset landing point in slots[10] is used directly; otherwise the piece is moved down one
    // row at a time until it can move no further.
    if ((Sprite) ctx.slots[10] != null) {
      setOrigin(((Sprite) ctx.slots[10]).originX,
              ((Sprite) ctx.slots[10]).originY, sg);
    } else {
      while (canMove(0, 1, sg)) {
        Board.moveBy(0, 1, sg);
      }
    }

    // Value 22 receives 13 per row dropped, so a fall of 4 rows gives 52.
    setValue(22, (sg.originY - i4) * 13, ctx);
    setValue(11, 0, ctx);
  }

  public static void freeSlot(int index, Sprite2 l) {
    // Only the low 15 bits of the index select the slot.
    int slotIndex = extractBits(index, 32767, 0);
    int packedValue = ((int[]) l.slots[2])[slotIndex];

    short extra = (short) extractBits(packedValue, 16711680, 16);
    // The low 16 bits of the packed slot are decreased by one, with bits 16-23 kept as the link
    // count; a result of 0 means the last reference has gone.
    int targetSlot = insertBits(packedValue, -1, 65535, 0);
    int cellIndex = extractBits(targetSlot, 65535, 0);

    if (cellIndex == 0) {
      slotIndex = extractBits(index, 32767, 0);
      Sprite2 displayable = ((Sprite2[]) l.slots[1])[slotIndex];

      // The displayable is unloaded and its entry cleared only when its own reference bits in
      // field 1 are also zero.
      if (displayable != null && Board.isLoaded(displayable)) {
        if (extractBits(cellFlag(1, displayable), 16383, 0) == 0) {
          Board.unload(displayable);
          ((Sprite2[]) l.slots[1])[slotIndex] = null;
        }
      }
    }

    int[] r = new int[10];
    int relatedCount = Board.collectLinks(index, r, extra, l);

    // Linked slots are released recursively before the new packed value is written back; at most
    // 10 links are gathered per call.
    for (int i = 0; i < relatedCount; i++) {
      freeSlot(r[i], l);
    }

    ((int[]) l.slots[2])[slotIndex] = targetSlot;
  }

  public static void flushPending(int priority, Sprite2 group) {
    boolean shouldFlush = false;

    if (group.state != 116) {
      shouldFlush = ((byte) group.flags != 0);
    } else if ((byte) group.flags != 0) {
      Sprite2 nested = (Sprite2) group.slots[0];
      int value = Board.getCount(1, nested);
      shouldFlush = (value == 0);
    }

    if (shouldFlush) {
      // The pending code is posted once and then cleared, so a repeated call does nothing until a
      // new code is set.
      Board.post((byte) group.flags, (Sprite2) group.slots[0]);
      group.flags = 0;
    }
  }

  public static void formatTime(int current, Sprite2 ctx) {
    int remaining = getValue(23, (Sprite2) ctx.slots[6]) - current;
    // Clamped at zero, so the display stops at 00:00 instead of going negative.
    if (remaining < 0) {
      remaining = 0;
    }

    Sprite2 timerDisplay = (Sprite2) ctx.slots[9];
    // Milliseconds split into minutes and seconds, each padded to two digits: 125000 ms shows as
    // 02:05.
    int totalSeconds = remaining / 60000;
    int intervalSeconds = (remaining - totalSeconds * 60000) / 1000;

    Attributes formattedText = new Attributes();

    if (totalSeconds < 10) {
      Board.append(new Attributes(0).chars, formattedText);
    }

    Board.append(new Attributes(totalSeconds).chars, formattedText);

    Attributes colon = Board.text(":");
    Board.append(colon.chars, formattedText);

    if (intervalSeconds < 10) {
      Board.append(new Attributes(0).chars, formattedText);
    }

    Board.append(new Attributes(intervalSeconds).chars, formattedText);

    setText(formattedText, timerDisplay);
  }

  public static void releaseBuffers(Sprite2 n) {
    if ((Sprite2) n.slots[33] != null) {
      detach(null, (Sprite2) n.slots[33]);
      n.slots[33] = null;
    }

    if ((Sprite2) n.slots[35] != null) {
      detach(null, (Sprite2) n.slots[35]);
      n.slots[35] = null;
    }

    if ((Sprite2) n.slots[34] != null) {
      detach(null, (Sprite2) n.slots[34]);
      n.slots[34] = null;
    }

    if ((Sprite2) n.slots[36] != null) {
      detach(null, (Sprite2) n.slots[36]);
      n.slots[36] = null;
    }
  }

  private static boolean isFreeCell(int j, int i, Sprite2 node) {
    boolean free = true;

    // A cell is free only if it is unmarked and none of its four neighbours in the 10 by 40 grid
    // is filled; neighbours outside the grid are ignored.
    if (cellFlagAt(i, j, node)) {
      free = false;
    } else if (j + 1 < 10 && Board.isFilled(j + 1, i, (Sprite2) node.slots[25])) {
      free = false;
    } else if (j - 1 >= 0 && Board.isFilled(j - 1, i, (Sprite2) node.slots[25])) {
      free = false;
    } else if (i + 1 < 40 && Board.isFilled(j, i + 1, (Sprite2) node.slots[25])) {
      free = false;
    } else if (i - 1 >= 0 && Board.isFilled(j, i - 1, (Sprite2) node.slots[25])) {
      free = false;
    }

    return free;
  }

  public static void resetSlot(byte i, Sprite2 wrapper) {
    Sprite2 container = ((Sprite2[]) wrapper.slots[0])[i];
    Sprite2 node = (Sprite2) container.slots[1];

    // A negative position falls back to column 0 instead of the stored column.
    boolean invalid = (positionOf(node) < 0);

    if (!invalid) {
      int col = cellFlag(0, container);
      Board.setField(2, col, node);
      Board.startAt(col, 0, node);
    } else {
      Board.setField(2, 0, node);
      Board.startAt(0, 0, node);
    }

    refreshSlot(i, wrapper);
  }

  public static void setActive(boolean active, Sprite2 parent) {
    // Does nothing when the flag already matches, so tiles are not set and the node is not shown
    // twice.
    if (getFlag(6, parent) != (active ? 1 : 0)) {
      setFlag(6, (short) (active ? 1 : 0), parent);

      if (active) {
        for (int snapshot = 0; snapshot < 29; snapshot++) {
          setTile(((short[]) parent.slots[9])[snapshot], true, parent);
        }

        short[] curve = (short[]) parent.slots[11];
        short[] shadow = makePoint(Board.columnOf(parent),
                Board.rowOf(parent));

        curve[0] = shadow[0];
        curve[1] = shadow[1];

        Board.show(parent);
      } else {
        Board.hide(parent);
      }
    }
  }

  public static void setOrigin(int newX, int newY, Sprite sg) {
    sg.originX = newX;
    sg.originY = newY;

    for (Cell r = Board.first(sg.cellList); r != null; r = r.next) {
      int k = 0;

      // Rotates the cell's (dx, dy) offset by its direction in quarter turns before adding it to
      // the origin.
      switch (r.info.dir) {
        case 0:
          k = r.dy;
          break;
        case 1:
          k = -r.dx;
          break;
        case 2:
          k = -r.dy;
          break;
        case 3:
          k = r.dx;
          break;
      }

      k = newX + k;
      int j = 0;

      switch (r.info.dir) {
        case 0:
          j = r.dx;
          break;
        case 1:
          j = r.dy;
          break;
        case 2:
          j = -r.dx;
          break;
        case 3:
          j = -r.dy;
          break;
      }

      j = newY + j;

      r.tx = k;
      r.ty = j;

      Board.updateCell(r);
    }
  }

  public static void setPosition(short val, short val2, Sprite2 ref2) {
    switch (ref2.state) {
      case 80:
        setPosition(val, val2, (Sprite2) ref2.slots[3]);
        break;
      case 156:
        // State 156 forwards to the first element of its inner holder, state 80 to slots[3]; the
        // chain ends at the first other state.
        setPosition(val, val2, (Sprite2) Board.element(0, (Sprite2) ((Sprite2) ref2.slots[0]).slots[1]));
        break;
      default:
        // The old area is invalidated before the move and the new one after it, so both get
        // repainted.
        Board.invalidate(ref2);
        ref2.x = val;
        ref2.y = val2;
        Board.relayout(ref2);
        Board.invalidate(ref2);
    }
  }

  public static void drawBoard(int i, Sprite2 mainNode, Sprite2 paintCtx) {
    Sprite2 cursor = acquire(-2142994393);
    short[] offsets = (short[]) Board.element(0, (Sprite2) cursor.slots[1]);

    Cursor r = cursorFor((byte) 34);
    int s = 0;

    while (s < 10) {
      Sprite2 n = ((Sprite2[]) mainNode.slots[6])[i];
      Cell point = ((Cell[]) n.slots[0])[s];

      if (point != null) {
        applyCursor((byte) 34, r, point);
        drawCell((byte) 5, point, offsets, 0, 200, paintCtx);
      }

      s++;
    }

    // The cursor taken at the start is released after the loop.
    Board.release(cursor);
  }

  public static void clearList(byte t, Sprite2 host) {
    if (t != 4 && t != 5 && t != 16) {
      Sprite2 container = Board.getList(t, host);
      int total = ((Vector) container.slots[1]).size();

      for (int i2 = 0; i2 < total; i2++) {
        Sprite2 child = childAt(i2, container);
        // Stops at the first missing child, so entries after a gap are left untouched.
        if (child == null) {
          break;
        }

        Board.setHidden(true, child);

        attach((Sprite2) null, 0, child);
        setOffsets((short[]) null, child);
      }
    }

    rebuildList(Board.getList(t, host), host);
  }

  public static Sprite2 readData(Sprite2 sink, Sprite2 ctx) {
    byte[] buffer;

    switch (ctx.state) {
      case 126:
        short[] offsets = (short[]) Board.readArray((byte) 52, false, false, sink);
        ctx.slots[1] = offsets;
        // The frame count is read from the stream before the 3-byte tail, so the order of these
        // reads matches the stored layout.
        short[] frames = new short[readInt(sink)];
        ctx.slots[2] = frames;
        buffer = readBytes(3, sink);
        ctx.slots[0] = buffer;
        return ctx;
      default:
        buffer = readBytes(readInt(sink), sink);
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
        Sprite2 removed = (Sprite2) list.elementAt(i);
        if (removed == target) {
          list.setElementAt(null, i);
        }

        i++;
      }
    }
  }

  public static void setPaused(boolean paused, Sprite2 parent) {
    if ((paused ? 1 : 0) != getFlag(4, parent)) {
      if (!paused) {
        // On unpause, any highlight is cleared and event -125 sent before everything is stopped
        // and the flag changes.
        if (getFlag(5, parent) != 0) {
          setHighlighted(false, parent);
          sendEvent(parent, -125, 3, parent);
        }

        Board.stopAll(false, false, parent);
      }

      setFlag(4, (short) (paused ? 1 : 0), parent);
      sendEvent(parent, -126, paused ? 1 : 0, parent);

      if (getFlag(4, parent) == 0 && isVisible(parent)) {
        notifyChange(parent, Board.game());
      }
    }
  }

  private static boolean isReadyState(Sprite2 r) {
    boolean ready = ((Sprite2) r.slots[9] != null &&
        isLive((Sprite2) r.slots[9]));

    if (Board.isActive(r) && ready &&
        (isWaiting(r) || Board.isIdle((Sprite2) ((Sprite2) ((Sprite2) Board.game().slots[12]).slots[15]).slots[1]))) {
      return true;
    }

    return false;
  }

  public static boolean isDone(Sprite2 apply) {
    switch (apply.state) {
      case 156:
        Sprite2 intermediate = (Sprite2) apply.slots[0];
        if (!isLive(apply)) {
          return false;
        }

        return (ownerOf((Sprite2) Board.element(0, (Sprite2) intermediate.slots[1])) == Board.game());
      case 80:
        return isDone((Sprite2) apply.slots[3]);
      default:
        return apply.flags != 0;
    }
  }

  public static void restartSlot(byte idx, byte mode, Sprite2 parent) {
    Sprite2[] children = (Sprite2[]) parent.slots[0];
    Sprite2 holder = children[idx];
    Sprite2 data = (Sprite2) holder.slots[1];

    // Mode 1 restarts at 0; other modes restart at the stored column in field 0.
    int resetValue = (mode == 1) ? 0 : cellFlag(0, holder);
    Board.setField(2, resetValue, data);
    setMode(mode << 16, data);

    resetFrame(data);
    resume(data);
    Board.startAt(resetValue, 1, data);
  }

  public static void updateHud(Sprite2 app) {
    for (int r = 0; r < 10; r++) {
      if (((Cell2[]) app.slots[31])[r] != null) {
        bind(null, ((Cell2[]) app.slots[31])[r]);
      }
    }

    Sprite2 out = (Sprite2) ((Sprite2) app.slots[25]).slots[3];

    for (Sprite piece = firstPiece((Sprite2) out.slots[0]); piece != null; piece = piece.nextPiece) {
      markPiece((byte) 29, piece);
    }
  }

  public static Sprite copyState(Sprite b, Sprite2 container) {
    Sprite out = createPiece(typeOf(b), container);

    out.owner = b.owner;
    out.rotation = b.rotation;
    setOrigin(b.originX, b.originY, out);
    out.cellCount = b.cellCount;
    out.tag = b.tag;
    out.index = b.index;

    Cell ptr = Board.first(b.cellList);

    while (ptr != null) {
      int index = ptr.index;

      Cell target = Board.cellAt(index, out.cellList);
      // Copies each cell's bit mask and style by index, so the target piece needs at least as many
      // cells as the source.
      out.bits[index] = b.bits[index];

      byte styleFlag = Board.styleOf(ptr);
      Cursor cursor = cursorFor(styleFlag);
      applyCursor(styleFlag, cursor, target);

      Cell2 newOverlay = target.link;

      bind(linkOf(ptr.link), newOverlay);

      ptr = ptr.next;
    }

    return out;
  }

  public static boolean isBlocked(int col, int dirX, int dirY, Sprite arg) {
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
    int shifted = (arg.bits[col] >> arg.rotation) & 0xF;

    // Verifica se máscara de movimento é bloqueada
    int blocked = shifted & mask;

    return (blocked == 0);
  }

  public static void readShorts(Sprite2 o4, short[] buf) {
    buf[0] = (short) (readByte(o4) & 0xFF);
    buf[1] = (short) (readByte(o4) & 0xFF);
    buf[2] = (short) (readByte(o4) & 0xFF);
  }

  public static void initState(Sprite2 p, int count, Sprite out) {
    out.bits = new byte[4];
    out.owner = p;
    out.originX = -1;
    out.originY = -1;
    out.rotation = 0;
    out.index = -1;
    out.cellCount = count;
    out.cellList = new Cache();

    // Pushed in reverse order so the list runs from index 0 to count-1; a count of 0 leaves the
    // list empty, and the lines below then need a first cell.
    for (int i = count - 1; i >= 0; i--) {
      Cache list = out.cellList;

      Cell r = new Cell(out.owner, out);
      Board.push(r, list);

      r.index = i;
    }

    Board.first(out.cellList).dy = 0;
    Board.first(out.cellList).dx = 0;
  }

  public static void resetPanels(Sprite2 mainGroup) {
    if (mainGroup.state != 40) {
      return;
    }

    Sprite2 target = (Sprite2) ((Sprite2) mainGroup.slots[12]).slots[5];

    int idx = 0;
    while (idx < 3) {
      resetChannel(idx, target);
      idx++;
    }

    activate(1, (Sprite2) ((Sprite2) ((Sprite2) mainGroup.slots[12]).slots[5]).slots[0]);
  }

  public static void destroy(Sprite2 f) {
    if ((Sprite2) f.slots[3] != null) {
      ((Sprite2) f.slots[3]).dispose();
      f.slots[3] = null;
    }

    if ((Sprite2) f.slots[6] != null) {
      detach(null, f);
    }

    if ((Sprite2) f.slots[2] != null) {
      Board.release((Sprite2) f.slots[2]);
      f.slots[2] = null;
    }

    removeFromList(f, (Sprite2) Board.game().slots[8]);
  }

  private static boolean tryMove(int dir, Sprite sg) {
    if (sg.kind == 6) {
      return true;
    }

    boolean success = false;

    // Tries the five kick offsets in order and keeps the first that fits, so the lowest index
    // wins; kind 6 always rotates.
    for (int i = 0; i < 5; i++) {
      int currX = Board.kickX(i, sg.rotation, sg);
      int currY = kickY(i, sg.rotation, sg);

      int targetX = Board.kickX(i, dir, sg);
      int targetY = kickY(i, dir, sg);

      int deltaX = currX - targetX;
      int deltaY = currY - targetY;

      if (canStep(deltaX, deltaY, dir, sg)) {
        sg.rotation = dir;
        setOrigin(sg.originX + deltaX, sg.originY + deltaY, sg);
        success = true;
        break;
      }
    }

    return success;
  }

  public static boolean checkAllowed(int channel, Sprite2 app) {
    if (app.state != 161) {
      return true;
    }

    boolean approved = true;

    if (channel == 1) {
      Sprite2 controller = (Sprite2) ((Sprite2) Board.game().slots[12]).slots[5];
      approved = activate(1, (Sprite2) controller.slots[0]);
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

  public static boolean isOccupied(byte index, Sprite2 snapshot2) {
    if (((Sprite2[]) snapshot2.slots[0])[index] == null) {
      return false;
    }

    Sprite2[] g = (Sprite2[]) snapshot2.slots[0];
    Sprite2 cached = g[index];
    Sprite2 payload = (Sprite2) cached.slots[1];

    int remaining = cellFlag(2, payload);
    // Occupied only while playing with a positive count that is below the limit stored in field 0
    // of the entry.
    if (!Board.isPlaying(payload) || remaining <= 0) {
      return false;
    }

    return (remaining < cellFlag(0, cached));
  }
}
