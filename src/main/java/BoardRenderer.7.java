import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BoardRenderer {

    public static void advanceTurn(Sprite2 lm) {
        if (lm.height == 0) return;

        // Only piece types 4 and 5 start a new turn; other types leave the board as it is.
        if (classifyType((Sprite2) lm.slots[7]) == 4 || classifyType((Sprite2) lm.slots[7]) == 5) {
            Core.prepareTurn(lm);
            ((Sprite) lm.slots[9]).enabled = false;
            Core.clearLayer((Sprite2) lm.slots[4]);

            // With slot 11 empty the current piece moves into it and step() supplies the next one;
            // otherwise slots 9 and 11 swap so the held piece comes back into play.
            if ((Sprite) lm.slots[11] == null) {
                lm.slots[11] = (Sprite) lm.slots[9];
                step(lm);
                Core.setValue(2, (short) 0, lm);
            } else {
                Sprite temp = (Sprite) lm.slots[11];
                lm.slots[11] = (Sprite) lm.slots[9];
                lm.slots[9] = temp;
                Core.setValue(2, (short) 0, lm);
                Sprite2 lm1 = (Sprite2) lm.slots[4];
                // Scrolls the layer to the piece just swapped in so it is shown.
                Core.scrollTo(Core.indexOf((Sprite) lm.slots[9], lm), lm1);
            }

            Sprite piece = (Sprite) lm.slots[9];
            int pos = Core.startColumn(piece.kind);
            // The incoming piece starts at row 19 in a column chosen from its kind.
            relocatePiece(pos, 19, piece);
            piece.enabled = false;
            piece.marked = false;
            ((Sprite) lm.slots[11]).counter = 0;

            Sprite2 slot5sprite = (Sprite2) lm.slots[5];
            Sprite2 child24 = (Sprite2) slot5sprite.slots[24];
            Core.addSprite((Sprite) child24.slots[11], (byte) 6, (Sprite2) slot5sprite.slots[14]);
            attachPiece((Sprite) child24.slots[9], (byte) 4, (Sprite2) slot5sprite.slots[14]);

            // Cleared before initLayout so the early return at the top blocks a second advance
            // until height is set again.
            lm.height = 0;
            initLayout(lm);
            setCounter(8, 19, lm);
            Core.updateHud(lm);

            Core.redraw((Sprite2) lm.slots[5]);
            Core.triggerEvent((byte) 4, lm);
        }
    }

    public static void updateBoard(Sprite2 lm) {
        Sprite2 lm1 = Core.getRoot();
        Sprite2 lm2 = (Sprite2) ((Sprite2) lm1.slots[12]).slots[15];
        clearNode(lm2);
        propagateToChildren(false, lm);
        updateChain((Sprite2) lm.slots[24]);

        if ((Sprite2) lm.slots[16] != null) {
            releaseHeldPiece((Sprite2) lm.slots[16]);
            releaseSlot16(lm);
        }

        if (canUpdate((Sprite2) lm.slots[8]) && isActive((Sprite2) lm.slots[15])) {
            dispatch((Sprite2) lm.slots[15]);
            setParent((Sprite2) lm.slots[8], (Sprite2) lm.slots[15]);

            Sprite2 lm3 = (Sprite2) lm.slots[15];
            int val = 1;
            val = Core.getInt(val, (Sprite2) lm3.slots[3]);
            Sprite2 lm4 = (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[21];

            for (int i = 0; i < val; i++) {
                Sprite2 lm5 = nodeAt(i, (Sprite2) lm3.slots[3]);
                Core.setStates(false, false, lm5);
                Core.addChild(lm5, lm4);
            }

            Core.setFlag(0, true, (Sprite2) lm3.slots[3]);
            Core.resetLayout((Sprite2) lm3.slots[4]);
            Core.setVisible(true, (Sprite2) lm3.slots[4]);

            Sprite2 anchor = (Sprite2) lm.slots[6];
            applyPointValue(Core.lookup(1, -2138242988), anchor);
            setFlagFromInt(-69, (Sprite2) lm.slots[6]);

            Sprite2 anchor2 = (Sprite2) lm.slots[5];
            applyPointValue(Core.lookup(0, -2138242988), anchor2);
            setFlagFromInt(13, (Sprite2) lm.slots[5]);
        }

        Sprite2 timer = (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[12];
        setMode(3, timer);
        Core.sendEvent((byte) 6, lm);
    }

    public static void syncSelection(int mode, boolean increment, Sprite2 target, Sprite2 source) {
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
                    Core.configure(extra, extra2, source);
                    break;
                case 3:
                    // Centres a box of size extra by extra2 on the source, e.g. x 10, width 40,
                    // extra 20 gives 10 + 20 - 10 = 20.
                    short targetX = (short) (Core.getX(source) + (Core.getWidth(source) >> 1) - (extra >> 1));
                    short targetY = (short) (getY(source) + (Core.getHeight(source) >> 1) - (extra2 >> 1));
                    Core.setBounds(targetX, targetY, extra, extra2, source);
                    break;
                case 4:
                    short[] pos = computeBounds(target);
                    Core.setBounds(pos[0], pos[1], pos[2], pos[3], source);
                    break;
                case 5:
                    // Visibility follows the low bit of the slot sum: odd shows, even hides.
                    Core.setVisible((sumSlots(target) & 1) != 0, source);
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
        Sprite2 controlSprite = (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[10];
        Sprite2 animSprite = (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1];

        byte controlState = Core.getMode(controlSprite);
        byte actionSlot = (byte) animSprite.x;

        if (actionSlot != -1) {
            Core.setFrame(actionSlot, animSprite);
        }

        byte currentFrame = getFrame(animSprite);

        // A random frame is chosen only when control is active and no frame is set yet; control
        // state 0 restores the default frame instead.
        if (controlState != 0 && currentFrame == -1) {
            boolean flag2 = Core.getMode((Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[10]) == 1;
            byte poolSize = (byte) Core.readValue(6, (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[9]);
            // True when poolSize is even, e.g. 6 gives 3*2 == 6, 7 gives 3*2 != 7.
            boolean flag3 = (byte) (poolSize / 2) * 2 == poolSize;
            boolean flag4 = flag2 && flag3;
            // Highest pick index: half the pool, one less when mode 1 and an even pool, e.g. pool
            // 6 in mode 1 gives 2.
            int upper = (byte) (poolSize / 2) - (flag4 ? 1 : 0);
            byte selectedFrame = 0;
            if (upper != 0) {
                // Picks an even frame 0, 2, 4 ... up to 2*upper; nextRandom is assumed
                // non-negative so the remainder stays in range.
                int pickIndex = Core.nextRandom(false) % (upper + 1);
                selectedFrame = (byte) (pickIndex * 2);
            }

            byte chosenSlot = selectedFrame;

            // Outside mode 1 any non-zero pick is shifted to the odd frame just below it, e.g. 4
            // becomes 3; frame 0 stays 0.
            byte nextSlot = (byte) (chosenSlot - ((chosenSlot != 0 && !flag2) ? 1 : 0));

            Core.setFrame(nextSlot, (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1]);

        } else if (controlState == 0) {
            Core.setFrame(defaultFrame(controlSprite), animSprite);
        }

        // Maps frames 0..7 to fixed result codes; any other frame, including -1 when none was set,
        // falls to 86.
        switch (getFrame((Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1])) {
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

    public static boolean fillRandomSlots(short flags, short count, Sprite2 lm) {
        Sprite2 lm1 = (Sprite2) lm.slots[25];
        boolean advancedLoop = false;

        // When row 0 is empty nothing is shifted or added and the method returns true.
        if (isEmptyRow(((Sprite2[]) lm1.slots[6])[0])) {
            advancedLoop = true;
        } else {
            // Shifts each row down one index up to 39, so the last copy fills row 39 from row 38
            // before the new row is written there.
            for (int i = getCount(1, lm1) - 1; i < 39; i++) {
                copyStateFrom(((Sprite2[]) lm1.slots[6])[i + 1], ((Sprite2[]) lm1.slots[6])[i]);
            }
        }

        if (!advancedLoop) {
            Sprite2 targetRow;
            short limit = randomBetween(flags, count);
            // Assumes limit is at most ten; with all ten bits cleared the inner search would never
            // find a set bit and would not end.
            int iterate = 1023;

            // clear "limit" distinct bits out of the ten column bits
            for (int i = 0; i < limit; i++) {
                int bit;
                // Picks a random start bit 0..9 and, while that bit is already cleared, moves
                // three places down; dropping below bit 3 wraps it up by ten, so the walk always
                // lands on a still-set bit within the low ten.
                for (bit = 1 << randomBetween((short) 0, (short) 9); (iterate & bit) == 0; bit >>= 3) {
                    if (bit < 8) {
                        bit <<= 10;
                    }
                }
                // Clears the chosen column; 1023 is ten set bits, one per column, so after "limit"
                // passes exactly "limit" columns are empty, e.g. limit 3 leaves seven set bits.
                iterate &= ~bit;
            }

            short finalMask = (short) iterate;
            // The freshly generated row always goes into the bottom index 39, which the shift
            // above has freed.
            targetRow = ((Sprite2[]) ((Sprite2) lm.slots[25]).slots[6])[39];

            Core.fillRow(lm, (byte) -1, targetRow);

            for (int x = 0; x < 10; x++) {
                if ((finalMask & (1 << x)) != 0) {
                    Sprite newSprite = createPiece((byte) 8, lm);
                    // Pieces are placed at board row 40, one below the stored row index 39.
                    relocatePiece(x, 40, newSprite);
                    storeSlot(x, Core.firstCell(newSprite.shape), targetRow);
                    attachPiece(newSprite, (byte) 3, (Sprite2) lm.slots[8]);
                }
            }

            setCounter(10, readCount(10, lm) - 1, lm);
            Sprite2 targetChild = (Sprite2) lm.slots[25];
            Core.setInt(1, getCount(1, targetChild) - 1, targetChild);

            // Runs after the counters are lowered so the row shift sees the updated count.
            Core.shiftRows(0, 39, targetChild);
            drawBoard(39, (Sprite2) lm.slots[25], (Sprite2) lm.slots[4]);
            Core.playEffect((byte) 5, (Sprite2) lm.slots[3]);
        }

        return advancedLoop;
    }

    public static void updateSideFlags(Sprite2 source) {
        if (source.state == 7) {
            // Skips the update when slot 7 is absent or the count is not positive.
            if ((Sprite2) source.slots[7] == null || Core.getInt(1, source) <= 0) return;

            short[] bounds = new short[2];
            Sprite2 lm2 = (Sprite2) source.slots[9];
            short[] temp = findFallbackCandidate(source);
            Core.measure(bounds, temp, false, lm2);
            Sprite2 lm3 = (Sprite2) source.slots[8];
            setPaused(bounds[1] < 0, lm3);

            Sprite2 lm4 = (Sprite2) source.slots[9];
            temp = findCandidate(source);
            Core.measure(bounds, temp, true, lm4);
            Sprite2 lm5 = (Sprite2) source.slots[7];
            setPaused(bounds[1] > 0, lm5);
        } else {
            if ((Sprite2) source.slots[7] != null) {
                if (!Core.isLocked(source)) {
                    int row = Core.getInt(2, source);
                    int left = -1;
                    int right = -1;
                    int limit = Core.getInt(1, source) - 1;

                    for (int i = 0; i < Core.getInt(1, source); i++) {
                        // Scans from both ends together; "right" takes the first marked index from
                        // the start and "left" the first from the end.
                        if (right == -1 && getMarker(4, ((Sprite2[]) source.slots[6])[i]) != 0) {
                            right = i;
                        }
                        if (left == -1 && getMarker(4, ((Sprite2[]) source.slots[6])[limit - i]) != 0) {
                            left = limit - i;
                        }
                        // Stops once either edge is found, since -1 OR any index of 0 or more is
                        // not -1.
                        if ((left | right) != -1) break;
                    }
                    Sprite2 lm1 = (Sprite2) source.slots[7];
                    // Pauses the side control when the row lies outside the marked span.
                    setPaused(row < left, lm1);
                    Sprite2 lm2 = (Sprite2) source.slots[8];
                    setPaused(row > right, lm2);
                } else {
                    setPaused(true, (Sprite2) source.slots[7]);
                    setPaused(true, (Sprite2) source.slots[8]);
                }
            }
        }
    }

    public static void moveCursor2(int direction, Sprite2 cursorSprite) {
        switch (cursorSprite.state) {
            default:
                Core.setInt(1, getCount(1, cursorSprite) + direction, cursorSprite);
                if (cursorSprite.height == 0) {
                    if (getCount(1, cursorSprite) < getCount(0, cursorSprite)) {
                        // Counts in steps of 1000 per group, so count 2500 uses the entry at index
                        // 2 of slot 5.
                        int groupIndex = getCount(1, cursorSprite) / 1000;
                        Core.configure(((short[]) cursorSprite.slots[5])[groupIndex], (short) 2, (Sprite2) cursorSprite.slots[2]);
                    } else {
                        Core.configure((short) 129, (short) 2, (Sprite2) cursorSprite.slots[2]);
                        resetSlot(cursorSprite);
                        cursorSprite.height = 1;
                    }
                } else if (Core.hasEvent((byte) 8, (Sprite2) cursorSprite.slots[1])) {
                    refreshSlot((byte) 8, (Sprite2) cursorSprite.slots[1]);
                }
                break;
            case 8:
                if (getCount(1, cursorSprite) > 0) {
                    // In state 8 a positive count runs down by direction; only at zero does it act
                    // and then add 30 to wait again.
                    Core.setInt(1, getCount(1, cursorSprite) - direction, cursorSprite);
                } else {
                    int targetSlot = getCount(2, cursorSprite);
                    // Falls back to slot 0 when slot 2 holds 0; a result of 0 does nothing.
                    if (targetSlot == 0) {
                        targetSlot = getCount(0, cursorSprite);
                    }

                    if (targetSlot != 0) {
                        Sprite2 slotSprite = (Sprite2) cursorSprite.slots[1];
                        if (Core.isReady(slotSprite)) {
                            switch (targetSlot) {
                                case 3:
                                case 11:
                                    moveCursor(0, slotSprite);
                                    break;
                                case 4:
                                case 13:
                                    moveCursor(1, slotSprite);
                                    break;
                            }
                        }

                        Core.setInt(1, getCount(1, cursorSprite) + 30, cursorSprite);
                    }
                }
                break;
            case 99:
                Core.setInt(2, getCount(2, cursorSprite) + direction, cursorSprite);
                // Rolls over at 1000 and refreshes the time text once per rollover.
                if (getCount(2, cursorSprite) >= 1000) {
                    Core.setInt(2, 0, cursorSprite);
                    formatTime(readCount(18, (Sprite2) cursorSprite.slots[6]), cursorSprite);
                }
                break;
        }
    }

    public static Sprite createNode(byte slot, Sprite2 src) {
        Sprite glyph;
        Sprite2 lm;
        int[] cornerA;

        switch (src.state) {
            default:
                // Other states build the glyph through slot 25 first, then adjust its index for
                // states 69 and 141.
                glyph = createNode(slot, (Sprite2) src.slots[25]);
                switch (src.state) {
                    case 69:
                        // A roll of 0, 1 or 2 picks glyph 1, 6 or 3; any other roll leaves -1.
                        short ran = randomBetween((short) 0, (short) readCount(24, src));
                        byte val = -1;

                        if (ran == 0) {
                            val = 1;
                        } else if (ran == 1) {
                            val = 6;
                        } else if (ran == 2) {
                            val = 3;
                        }

                        setGlyphIndex(val, glyph);
                        break;
                    case 141:
                        setGlyphIndex(((byte[]) src.slots[31])[randomBetween((short) 0, (short) readCount(26, src))], glyph);
                        break;
                }
                return glyph;
            case 21:
                lm = (Sprite2) src.slots[4];
                if (slot == -2) lm = (Sprite2) src.slots[3];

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

                cornerA = (mapGlyphKind(glyph) == 0) ? Core.basePalette : Core.altPalette;
                glyph.palette = cornerA;

                initNode(glyph);
                lm = (Sprite2) lm.slots[0];
                glyph.prev = null;

                // push the new node at the head of the list
                Sprite head = (Sprite) lm.slots[0];
                // The new node becomes the list head and the old head, if any, points back to it.
                if (head != null) {
                    glyph.next = head;
                    head.prev = glyph;
                } else {
                    glyph.next = null;
                }
                lm.slots[0] = glyph;

                return glyph;
        }
    }

    public static boolean syncRecordStore(int flags, Sprite2 lm1) {
        if (flags != 0) {
            boolean flagFound = false;
            // A save is written only when at least one entry has non-zero flags.
            for (int i = 0; i < getCount(0, lm1); i++) {
                if (((Sprite2[]) lm1.slots[1])[i].flags != 0) {
                    flagFound = true;
                    break;
                }
            }

            if (flagFound) {
                Sprite2 lm3 = new Sprite2((Attributes) lm1.slots[2], (byte) 1, Core.storeId(lm1));
                // The record starts with a fixed marker and an incremented count, and loading
                // accepts only data that begins with the same marker.
                writeInt(-1877177384, lm3);
                int newCount = getCount(1, lm1) + 1;
                Core.setInt(1, newCount, lm1);
                writeInt(newCount, lm3);

                for (int i = 0; i < getCount(0, lm1); i++) {
                    saveState(lm3, ((Sprite2[]) lm1.slots[1])[i]);
                }
                Core.close(lm3);
            }
        } else {
            boolean newRecord = false;
            RecordStore rs = null;

            try {
                // Opening with create set to false only succeeds for an existing store, so a
                // missing store skips loading.
                rs = RecordStore.openRecordStore(bytesToString((Attributes) lm1.slots[2], 0, Core.sizeOf(((Attributes) lm1.slots[2]).storeName)), false);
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
                Sprite2 lm1_1 = new Sprite2((Attributes) lm1.slots[2], (byte) 0, Core.storeId(lm1));
                // State is reset before loading, so a bad marker leaves the reset values.
                Core.reset(lm1);

                if (Core.hasData(lm1_1) &&
                readInt(lm1_1) == -1877177384) {
                    Core.setInt(1, readInt(lm1_1), lm1);

                    for (int i = 0; i < getCount(0, lm1); i++) {
                        Core.loadState(lm1_1, ((Sprite2[]) lm1.slots[1])[i]);
                    }
                }
                Core.close(lm1_1);
            }
        }

        // Always returns true, whether anything was saved or loaded.
        return true;
    }

    public static void drawSprites(Sprite source, int yo, short[] shift1, short[] shift2, Sprite2 lm2) {
        Cell cursor;
        int baseY, renderIndex, limit;
        Cell temp;
        Sprite2 lm1 = (Sprite2) lm2.slots[2];
        byte index = Core.cellType(Core.firstCell(source.shape));

        // Cell type 29 shares the clip of type 2.
        if (index == 29) {
            index = 2;
        }

        Cursor cursor1 = (Cursor) Core.resource(63, lm1);
        Clip frame = (Clip) Core.resource(64 + index, lm1);

        cursor1.clip = frame;

        cursor = Core.firstCell(source.shape);
        while (true) {
            while (cursor != null) {
                if (isBlockedCell(cursor) && isBlocked(cursor.value, 0, -1, source)) {
                    // Cells are 13 pixels wide with a 6 pixel margin, e.g. column 3 gives x 45.
                    baseY = cursor.column * 13 + 6;
                    renderIndex = getCount(1, lm2);
                    Sprite2 lm3 = ((Sprite2[]) lm2.slots[4])[renderIndex];
                    // Rows below 20 are hidden; the visible row is the cell row minus 20.
                    limit = cursor.row - 20;

                    // Visible rows are sized from yo; rows 20 and up are parked at y 214 instead.
                    if (limit < 20) {
                        Core.setBounds((short) baseY, (short) (limit * 13 + 6 - yo), (short) 13, (short) yo, lm3);
                        Core.setBounds((short) 0, (short) 26, (short) 13, (short) (yo - 39), childAt(0, lm3));
                        setPosition((short) 0, (short) (yo - 13), childAt(2, lm3));
                    } else {
                        setPosition((short) baseY, (short) 214, lm3);
                    }

                    Core.setVisible(true, lm3);
                    Sprite2 sp1 = Core.newAnimation(lm2);
                    Core.setEnabled(false, sp1);
                    renderRow(sp1, lm3, shift1, 1);
                    Core.schedule(sp1, (byte) 15, 0, 300, lm2);

                    Sprite2 sp2 = Core.newAnimation(lm2);
                    renderRow(sp2, lm3, shift2, 2);
                    Core.schedule(sp2, (byte) 15, 0, 300, lm2);

                    // Each drawn cell uses the next render entry, so the counter must stay below
                    // the size of slot 4.
                    Core.setInt(1, getCount(1, lm2) + 1, lm2);
                }
                temp = cursor.next;
                cursor = temp;
            }
            break;
        }
    }

    public static void initLevelSprites(Sprite2 lm) {
        Sprite2 canvasSprite = (Sprite2) lm.slots[12];
        Sprite2 lm1 = (Sprite2) canvasSprite.slots[1];
        Cursor selectorFrame = (Cursor) Core.resource(37, lm1);

        lm.slots[32] = new Cell2[readCount(27, lm)];

        int i = 0;
        for (int j = 0; j < readCount(27, lm); j++) {
            // Skips occupied columns in row 39 so each selector sits on an empty one.
            while (Core.isOccupied(i, 39, (Sprite2) lm.slots[25])) {
                i++;
            }

            ((Cell2[]) lm.slots[32])[j] = new Cell2(0);
            // Selectors are spaced 13 pixels apart with a 4 pixel offset at y 274.
            placeCell((short) (i * 13 + 4), (short) 274, ((Cell2[]) lm.slots[32])[j]);
            i++;

            ((Cell2[]) lm.slots[32])[j].attach(selectorFrame);
            Core.addCell(((Cell2[]) lm.slots[32])[j], (byte) 0, (Sprite2) lm.slots[8]);
        }

        Sprite2 lm2 = (Sprite2) lm.slots[4];
        setMode2((byte) 13, 1000, readCount(27, lm), lm2);

        boolean switchFlag = true;
        short[] pattern1 = (short[]) Core.resource(35, lm1);
        short[] pattern2 = (short[]) Core.resource(36, lm1);

        for (int k = 0; k < readCount(27, lm); k++) {
            // Alternates the two patterns from one selector to the next.
            short[] pattern = switchFlag ? pattern1 : pattern2;
            switchFlag = !switchFlag;
            renderRegion((byte) 13, ((Cell2[]) lm.slots[32])[k], pattern, 7, 0, 32767, (Sprite2) lm.slots[4]);
        }

        Core.playEffect((byte) 13, (Sprite2) lm.slots[3]);
    }

    public static void onStateChange(Sprite2 lm) {
        lm.slots[3] = createRootNode(getCount(1, lm));
        lm.slots[4] = (Sprite2) ((Sprite2) lm.slots[3]).slots[1];

        if ((Sprite2) lm.slots[2] != null) {
            createChildren((Sprite2) lm.slots[2]);
        }

        short state = lm.state;

        switch (state) {
            case 3:
                // State 3 sets phase 0 only when the slot-16 count is 5.
                if (releaseSlot16Count(lm) == 5) {
                    setPhase((byte) 0, (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1]);
                }
                break;
            case 129:
                break;
            case 134:
                setPhase((byte) -1, (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1]);
                break;
            case 164:
                setPhase((byte) 1, (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1]);
                break;
            default:
                setPhase((byte) 0, (Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[1]);
                break;
        }
    }

    public static void setSlotOccupancy(int index, boolean clearing, Sprite2 lm) {
        switch (index) {
            case 0:
                return;

            // Indices 24 and 25 only move the screen level by 51 up or down and never touch
            // occupancy.
            case 24:
                if (!clearing) {
                    Sprite2 child = (Sprite2) Core.screen.slots[4];
                    Core.setLevel((short) (child.height + 51), child);
                }
                return;

            case 25:
                if (!clearing) {
                    Sprite2 child = (Sprite2) Core.screen.slots[4];
                    Core.setLevel((short) (child.height - 51), child);
                }
                return;

            default: {
                int s1 = Core.groupOf(index, lm);
                short s2 = ((short[]) lm.slots[10])[s1];
                short s3 = ((short[]) lm.slots[9])[s2];
                Sprite2 lm2 = (Sprite2) lm.slots[6];

                if (clearing) {
                    // Clearing frees the group only when it holds this index; otherwise, with
                    // marker 5 set, the holder is cleared instead.
                    if (s3 == index) {
                        ((short[]) lm.slots[9])[s2] = 0;
                        if (Core.getInt(1, lm) == index) {
                            Core.setSelection(1, 0, lm);
                        }
                        resetSlot16(lm2, -121, s1, lm2);
                        return;
                    }
                    if (getMarker(5, lm) != 0) {
                        setSlotOccupancy(s3, true, lm);
                        return;
                    }
                } else if (s3 != 0) {
                    // A group held by another index is freed first; without marker 5 the claim is
                    // retried with the group now empty.
                    if (s2 == 0 || Core.groupOf(s3, lm) != s1) {
                        setSlotOccupancy(s3, true, lm);
                        if (getMarker(5, lm) == 0) {
                            setSlotOccupancy(index, false, lm);
                            return;
                        }
                    }
                } else {
                    ((short[]) lm.slots[9])[s2] = (short) index;
                    Core.setSelection(1, index, lm);
                    Core.setSelection(0, Integer.MAX_VALUE, lm);
                    resetSlot16(lm2, -120, s1, lm2);
                    if ((Sprite2) lm.slots[6] == lm2) {
                        resetSlot16(lm2, -119, s1, lm2);
                    }
                }
                return;
            }
        }
    }

    public static void reparentNode(Sprite2 newParent, Sprite2 node) {
        short state = node.state;
        // State 58 forwards to its slot 0 node.
        if (state == 58) {
            reparentNode(newParent, (Sprite2) node.slots[0]);
            return;
        }

        // Every path after this releases the lock, including the early return below.
        acquireLock();

        if ((Sprite2) node.slots[1] != null) {
            if (isPlaying(node) || (Core.isStopped(node) && !isRoot((Sprite2) Core.screen.slots[1]))) {
                Core.stop(node);
            }

            // Reattaching to the same parent with a live player changes nothing.
            if ((Sprite2) node.slots[2] == newParent &&
                (Player) ((Sprite2) node.slots[1]).slots[2] != null) {

                releaseLock();
                return;
            }

            // The old player is closed unless its state is 300.
            if (getPlayerState((Sprite2) node.slots[1]) != 300 &&
                (Player) ((Sprite2) node.slots[1]).slots[2] != null) {

                Core.close((Sprite2) node.slots[1]);
            }
        }

        node.slots[2] = newParent;
        Core.setInt(0, 0, node);

        if ((Sprite2) node.slots[2] != null) {
            Sprite2 lm3 = (Sprite2) newParent.slots[0];
            node.slots[1] = lm3;

            // A player is created for the new parent only when it has none.
            if ((Player) lm3.slots[2] == null) {
                Core.createPlayer(lm3);
            }

            Core.setLooping(node.flags != 0, node);
        } else {
            node.slots[1] = null;
        }

        releaseLock();
    }

    public static void releaseNode(Sprite2 src1) {
        switch (src1.state) {
            case 40:
                releaseNode((Sprite2) src1.slots[12]);
                return;

            case 62:
                src1.flags = 0;
                src1.height = 0;
                clearNode(src1);
                return;

            case 80:
                // Clears the five cells stored at resources 6 to 10.
                for (int i = 0; i < 5; i++) {
                    setSlotAt(0, (Cell2) Core.resource(6 + i, (Sprite2) src1.slots[2]));
                }
                return;

            case 87:
                // State 87 resets to x -1 with zero size and flags set to 1.
                src1.x = -1;
                src1.y = 0;
                src1.height = 0;
                src1.width = 0;
                Core.setInt(0, 0, src1);
                src1.flags = 1;
                return;

            case 143:
                releaseNode((Sprite2) ((Sprite2) Core.getRoot().slots[12]).slots[15]);
                return;

            default:
                Core.reset((Sprite2) ((Sprite2) src1.slots[5]).slots[0]);
                Core.release((Sprite2) src1.slots[9]);
                releaseNode((Sprite2) src1.slots[10]);
                releaseNode((Sprite2) src1.slots[19]);
                return;
        }
    }
}
