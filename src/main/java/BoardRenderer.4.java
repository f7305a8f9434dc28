public final class BoardRenderer {

    /**
     * Returns whether the sprite could move by (dx, dy) in the given rotation without leaving the
     * board or overlapping a filled cell. Shape 0 always passes, shape 6 ignores rotation, and an
     * unknown rotation of any shape also passes.
     */
    public static boolean canStep(int dx, int dy, int rotation, Sprite sprite) {
        switch (sprite.shape) {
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
                return nx > Board.minColumn((Sprite2)grid.slots[5]) + 1 && nx < getRowLimit((Sprite2)grid.slots[5]) - 1 && ny <= Board.maxRow((Sprite2)grid.slots[5])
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
            Sprite2 panel = (Sprite2)((Sprite2)Board.root().slots[12]).slots[21];

            if (sprite instanceof Sprite2 && Board.isKind(((Sprite2)sprite).state, (short)44)) {
                byte code = (byte)readField(1, sprite);

                // Codes -2 and -3 only open the sprite in the panel on kind -127; any other kind
                // falls through to the later checks.
                if ((code == -2 || code == -3) && kind == -127) {
                    Board.openIn(sprite, panel);
                } else {
                    if (code == -7 || code == -6 || code == -8 || code == -9) {
                        Cell2 cell = (Cell2)nodeAt(0, sprite);

                        // Field 4 selects whether a channel is applied at all, field 5 picks
                        // between channel 1 and 0; with field 4 clear channel 2 is applied.
                        if (readField(4, sprite) != 0) {
                            if (readField(5, sprite) != 0) {
                                applyChannelValue(1, cell);
                            } else {
                                applyChannelValue(0, cell);
                            }
                        } else {
                            applyChannelValue(2, cell);
                        }
                    } else if (code == 1 && kind == -127 && readField(4, sprite) != 0 && arg == 1) {
                        Sprite2 target = getNextNode(getNextNode(sprite));
                        Sprite2 scroller = (Sprite2)((Sprite2)Board.root().slots[12]).slots[16];
                        int index = Board.readIndex(2, target);

                        // The scroll is only redone when slot 7 is set and the requested step
                        // differs from the step already stored in cell 7, so repeating the same
                        // selection does nothing.
                        if ((Sprite2)scroller.slots[7] != null) {
                            int step = ((int[])scroller.slots[12])[index];

                            if (readCell(7, scroller) != step) {
                                int current = readCell(2, (Sprite2)scroller.slots[7]);
                                // The goal is the base in cell 10 plus cell 4 times the step; for
                                // example base 20, cell 4 of 15 and step 3 give a goal of 65.
                                int goal = readCell(10, scroller) + readCell(4, scroller) * step;

                                int direction;

                                if (goal > current) {
                                    direction = 1;
                                } else {
                                    direction = -1;
                                }

                                Board.writeCell(0, direction, scroller);
                                // Cell 2 is written after the direction in cell 0, because the
                                // target position adds cell 5 times that direction.
                                Board.writeCell(2, goal + readCell(5, scroller) * readCell(0, scroller), scroller);
                                applyStep(readCell(0, scroller), false, scroller);
                                Board.writeCell(3, 0, scroller);
                                // Storing the step last marks the scroll as started, so the next
                                // event with the same step skips this block.
                                Board.writeCell(7, step, scroller);
                            }
                        }
                    }
                }
            }

            // This popup handling runs after and in addition to the block above, so a code -2 on
            // kind -127 both opens in the panel and moves into the popup.
            if (kind == -127 && arg == 1) {
                Sprite2 popup = (Sprite2)owner.slots[2];

                if (popup != null && sprite instanceof Sprite2 && Board.isKind(((Sprite2)sprite).state, (short)44)) {
                    byte code = (byte)readField(1, sprite);

                    if (code == -2 || code == -1) {
                        Sprite2 list = (Sprite2)popup.slots[0];
                        // The popup list is first positioned from the sprite's group and key, then
                        // the node two places after the sprite is reparented into it and brought
                        // to front.
                        short[] pair = pairOf(Board.groupOf(sprite), keyOf(sprite));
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
            consumed = arg == 0 && Board.runCommand(readField(8, sprite), owner);

            break;

        case -127: {
            boolean done = false;

            switch (owner.state) {
            case 33:
                // Owner state 33 activates child 11 only when the index in slot 10 is 1; otherwise
                // the event is left unconsumed.
                if (arg == 1 && Board.readIndex(2, (Sprite2)owner.slots[10]) == 1) {
                    Board.activate((Sprite2)Board.childAt(11, (Sprite2)owner.slots[4]));
                    done = true;
                }
                break;

            case 140:
                if (arg == 1) {
                    int selected = Board.readIndex(2, (Sprite2)owner.slots[10]);

                    // The item is rebound only when the selection changed, keeping cell 5 as the
                    // last bound index.
                    if (selected != readCell(5, owner)) {
                        Board.writeCell(5, selected, owner);
                        bindItem((Sprite2)owner.slots[13], ((Attributes[])owner.slots[14])[selected]);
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
                Sprite2 input = (Sprite2)((Sprite2)Board.root().slots[12]).slots[3];

                if (!keyDown) {
                    // While typed input is active every release is treated as handled, even when
                    // the key is not a digit.
                    if (input.flags != 0) {
                        Board.writeCell(2, 0, input);
                        boolean noMatch = true;
                        search: {
                            // Only keys 7..16 are recorded. The count is stored before the array
                            // write, and the array index is not checked, so a long typed run
                            // relies on earlier clearing.
                            if (arg >= 7 && arg <= 16) {
                                int[] typedKeys = (int[])input.slots[2];
                                int count = readCell(3, input);
                                Board.writeCell(3, count + 1, input);
                                typedKeys[count] = arg;

                                Sprite2[] entries = (Sprite2[])((Sprite2)Board.root().slots[12]).slots[4];

                                // Up to 18 entries are compared; the first entry whose prefix and
                                // value length are fully typed wins, and partial matches only keep
                                // the input alive.
                                for (int i = 0; i < 18; ++i) {
                                    Sprite2 entry = entries[i];

                                    if (entry != null) {
                                        int[] typed = (int[])input.slots[2];
                                        int typedCount = readCell(3, input);
                                        int[] prefix = (int[])entry.slots[1];
                                        int prefixLength = readCell(0, entry);
                                        int valueLength = readCell(2, entry);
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
                                                int keyCount = readCell(3, input);
                                                int digitCount = readCell(2, entry);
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
                    } else if (arg == 7 && readCell(0, input) == 0) {
                        Board.writeCell(0, arg, input);
                        Board.writeCell(1, 0, input);
                        addToRegistry((Sprite2)input.slots[1]);
                    }
                } else {
                    // A key press outside the typed-input path only resets cell 0.
                    Board.writeCell(0, 0, input);
                }
            }

            if (!handled) {
                if (keyDown) {
                    handled = handleKey(arg, owner);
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
            Sprite2 child = newChildNode(readAttr(14, sprite));
            sprite.slots[12] = child;
            return;
        }

        case 3:
            onStateChange(sprite);
            // The shared cache entry is created once, only when the metric is 5 and slot 1 is
            // still empty, so later sprites reuse it.
            if (fetchMetric(sprite) == 5) {
                Sprite2 cache = (Sprite2)((Sprite2)((Sprite2)Board.root().slots[12]).slots[15]).slots[1];

                if ((Sprite2)cache.slots[1] == null) {
                    Sprite2 entry = newChildNode(360459);
                    cache.slots[1] = entry;
                }
            }

            return;

        case 9:
        case 141: {
            Sprite2 child = newChildNode(readAttr(14, sprite));
            sprite.slots[12] = child;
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
            Board.initNode(sprite);

            // The state-155 child is only added when the root's slot 9 entry has x equal to 0.
            if (((Sprite2)((Sprite2)Board.root().slots[12]).slots[9]).x == 0) {
                Sprite2 child = new Sprite2(155);
                sprite.slots[11] = child;
                createChildren((Sprite2)sprite.slots[11]);
            }

            return;

        case 22: {
            Sprite2 child = newChildNode(32769);
            sprite.slots[1] = child;
            return;
        }

        case 25: {
            Sprite2 child = newChildNode(-2140700605);
            sprite.slots[0] = child;
            return;
        }

        case 33: {
            Board.initNode(sprite);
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
            return;
        }

        case 97:
        case 99:
        case 136: {
            Sprite2 child = newChildNode(readCell(0, sprite));
            sprite.slots[1] = child;
            // Slot 2 is taken from the new child's slot 1, so the child must be created before it.
            sprite.slots[2] = (Sprite2)((Sprite2)sprite.slots[1]).slots[1];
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
            Board.initNode(sprite);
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
            Sprite2 cache = (Sprite2)((Sprite2)((Sprite2)Board.root().slots[12]).slots[15]).slots[1];

            // The shared cache slot 0 is filled only on first use.
            if ((Sprite2)cache.slots[0] == null) {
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

            if ((Sprite2)sprite.slots[24] == null) {
                Board.createDefaultChild(sprite);
            }

            createChildren((Sprite2)sprite.slots[24]);

            // A sprite with zero height and flag 6 switches to mode 9 and also gets a state-25
            // child in slot 15.
            if (sprite.height == 0 && (byte)Board.readFlag(0, sprite) == 6) {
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
            Board.initNode(sprite);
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
            Board.initNode(sprite);
        }
    }
}
