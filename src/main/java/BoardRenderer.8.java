import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {

    public static void clearOverlay(Sprite2 node) {
        int newValue;
        // This runs only when bit 2 of value 0 is set. Nothing is done otherwise.
        if ((getValue(0, node) & 2) != 0) {
            Sprite2 root = Board.getRoot();
            Sprite2 events = (Sprite2) ((Sprite2) root.slots[12]).slots[8];
            setSlotValue((byte) 1, 1, (Sprite2) ((Sprite2) root.slots[12]).slots[0]);
            sendEvent(327690, events);
            sendEvent(-2138406829, events);
            sendEvent(32769, events);
            sendEvent(360459, events);
            Sprite2 panel = (Sprite2) ((Sprite2) root.slots[12]).slots[15];
            resetPanel(panel);
            Sprite2 holder = (Sprite2) panel.slots[1];
            if ((Sprite2) holder.slots[1] != null) {
                Board.free((Sprite2) holder.slots[1]);
                holder.slots[1] = null;
            }
            panel.flags = 0;
            // Value 0 is read again rather than reused, because the calls above may have changed
            // it. XOR clears bit 2 only when it is still set.
            int current = getValue(0, node);
            if ((current & 2) == 0) {
                newValue = current;
            } else {
                newValue = current ^ 2;
            }
            Board.setValue(0, newValue, node);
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
            setClip((int) clipLeft, (int) clipTop, (int) clipWidth, (int) clipHeight, node);
            ((Graphics) node.slots[9]).drawImage(((ImageClip) clip).image, clipLeft - (srcX + (clipLeft - left)), clipTop - (srcY + (clipTop - top)), 20);
        }
    }

    public static void disposeState(boolean withSecondary, Sprite2 node) {
        unregister((Sprite2) node.slots[7], Board.getRoot());
        Board.applyPhase(((byte) (Board.getState(1, node))), node);
        Board.setVisible(false, ((Sprite2) ((Sprite2) node.slots[15]).slots[4]));
        if (withSecondary) {
            Sprite2 secondary = (Sprite2) node.slots[6];
            bindItem(Board.loadResource(4, -2138242988), secondary);
            setOffset(15, ((Sprite2) node.slots[6]));
        }
        Sprite2 primary = (Sprite2) node.slots[5];
        bindItem(Board.loadResource(2, -2138242988), primary);
        setOffset(-21, ((Sprite2) node.slots[5]));
        setMode(2, (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[12]);
        // A nonzero width byte means a pending phase to enter. It takes precedence over finishing
        // in state 3.
        if ((byte) node.width != 0) {
            node.x = ((short) 1);
            Board.enterPhase(((byte) (node.width)), node);
        } else if ((byte) Board.getState(1, node) == 3) {
            setFinished(true, node);
        }
        resetTree(node);
        ((Sprite2) node.slots[15]).release();
        node.slots[15] = null;
    }

    public static int setMode(int mode, Sprite2 node) {
        // The previous mode is returned, so a caller can restore it. Keys are rebound only when
        // the mode actually changes, so repeating the same mode has no effect.
        int previous = getValue(0, node);
        Board.setValue(0, mode, node);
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
            playAnimation(((Sprite2) node.slots[6]), 100, 0, ((Sprite2) node.slots[6]));
            if ((getValue(16, node)) > 1) {
                int firstX;
                int firstY;
                int secondX;
                if ((getValue(8, node)) == 0) {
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
            playAnimation(((Sprite2) node.slots[6]), 101, 0, ((Sprite2) node.slots[6]));
        }
    }

    private static void setPhase(byte phase, Sprite2 node) {
        int spriteId;
        // Reloading happens only on an actual phase change. Slot 1 is freed before the new sprite
        // replaces it, while slots 0 and 2 are only dropped.
        if ((byte) node.flags != phase) {
            if ((Sprite2) node.slots[0] != null) {
                node.slots[0] = null;
            }
            if ((Sprite2) node.slots[2] != null) {
                node.slots[2] = null;
            }
            if ((Sprite2) node.slots[1] != null) {
                Board.free((Sprite2) node.slots[1]);
                node.slots[1] = null;
            }
            node.flags = phase;
            if (phase == 0) {
                Board.selectItem(((byte) -1), node);
                Sprite2 sprite = loadSprite(1736757);
                node.slots[1] = sprite;
            } else if (phase == 1) {
                // Level values above 7 or below 0 fall back to the default sprite.
                switch (getLevel(((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]))) {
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
                Sprite2 sprite = loadSprite(spriteId);
                node.slots[1] = sprite;
            }
        }
    }

    private static void loadSlots(Sprite2 node) {
        Sprite2 source = (Sprite2) node.slots[4];
        Sprite2 first = ((Sprite2) (Board.getChild(0, source)));
        node.slots[8] = first;
        Board.setValue(1, 3, source);
        if ((Sprite2) node.slots[2] != null) {
            refresh(((Sprite2) node.slots[2]));
        }
        Sprite2 level = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1];
        if ((Sprite2) level.slots[1] != null) {
            Sprite2 levelFirst = (Sprite2) Board.getChild(0, ((Sprite2) ((Sprite2) level.slots[1]).slots[1]));
            level.slots[0] = levelFirst;
            Sprite2 levelSecond = (Sprite2) Board.getChild(1, ((Sprite2) ((Sprite2) level.slots[1]).slots[1]));
            level.slots[2] = levelSecond;
        }
    }

    public static void releaseSlots(Sprite2 node) {
        if ((Sprite2) node.slots[7] != null) {
            removeFrom(((Sprite2) node.slots[7]), (Sprite2) Board.getRoot().slots[8]);
        }
        ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]).release();
        ((Sprite2) node.slots[6]).slots[0] = null;
        ((Sprite2) node.slots[5]).slots[0] = null;
        if ((Sprite2) node.slots[2] != null) {
            ((Sprite2) node.slots[2]).release();
        }
        if ((Sprite2) node.slots[8] != null) {
            setParent(null, (Sprite2) node.slots[8]);
            node.slots[8] = null;
        }
        if ((Sprite2) node.slots[4] != null) {
            Board.free((Sprite2) node.slots[3]);
            node.slots[4] = null;
            node.slots[3] = null;
        }
    }

    public static void initNode(Sprite2 source, Sprite2 target) {
        int flag;
        Board.inherit(source, target);
        Sprite2 first = ((Sprite2) Board.createChild(((byte) 97), true, false, source));
        target.slots[7] = first;
        Sprite2 second = ((Sprite2) Board.createChild(((byte) 97), true, false, source));
        target.slots[8] = second;
        Sprite2 third = ((Sprite2) Board.createChild(((byte) 68), true, false, source));
        target.slots[9] = third;
        if (readBoolean(source)) {
            flag = 1;
        } else {
            flag = 0;
        }
        setProperty(4, ((short) flag), target);
        if (readBoolean(source)) {
            flag = 1;
        } else {
            flag = 0;
        }
        setProperty(5, ((short) flag), target);
        Board.setCount(1, readInt(source), target);
        Board.setCount(0, readInt(source), target);
        // The array is sized by count 0 but filled with count 1 items. Count 1 must not exceed
        // count 0, or the loop throws ArrayIndexOutOfBoundsException. The reads from source must
        // stay in this order: two booleans, then count 1, then count 0.
        Sprite2[] items = new Sprite2[Board.getCount(0, target)];
        target.slots[6] = items;
        int index = 0;
        while (index < (Board.getCount(1, target))) {
            Sprite2 item = ((Sprite2) Board.createChild(((byte) 67), true, false, source));
            ((Sprite2[]) target.slots[6])[index] = item;
            ++index;
        }
        Board.layout(target);
    }

    public static void initTable(Sprite2 table) {
        Sprite2 reader;
        // The table is built only once. Later calls return at once while slot 1 holds data.
        if ((Sprite2) table.slots[1] == null) {
            Sprite2 data = new Sprite2((Attributes) table.slots[2], 92);
            table.slots[1] = data;
            reader = new Sprite2(185);
            reader.slots[2] = (Sprite2) table.slots[1];
            // The first int is read and discarded. Only the second becomes value 0.
            readInt(reader);
            Board.setValue(0, 0, table);
            Board.setValue(0, readInt(reader), table);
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
        while (index < (getValue(16, node))) {
            Board.setValue(2, 0, ((Sprite2[]) node.slots[8])[index]);
            Board.setTarget(0, 0, ((Sprite2[]) node.slots[8])[index]);
            resetItem(((Sprite2[]) node.slots[8])[index]);
            ++index;
        }

        layoutItems(false, node);
        Board.setValue(9, 0, node);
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
        Sprite2 content = childAt(0, list);
        Sprite2 scrollBar = childAt(1, list);
        Sprite2 upArrow = childAt(0, scrollBar);
        Sprite2 downArrow = childAt(1, scrollBar);
        short listWidth = Board.getWidth(list);
        short listHeight = Board.getHeight(list);
        int contentHeight = listHeight;
        short barHeight = Board.getHeight(scrollBar);
        list.slots[7] = downArrow;
        list.slots[8] = upArrow;
        list.slots[9] = content;
        int itemCount = Board.getCount(1, list);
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
            if (getProperty(4, item) != 0) {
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
        resetPanel(((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]));
        ((Sprite2) view.slots[24]).release();
        if ((Sprite2) view.slots[11] != null) {
            dispose(((Sprite2) view.slots[11]));
        }

        if ((Sprite2) view.slots[14] != null) {
            dispose(((Sprite2) view.slots[14]));
        }

        if ((Sprite2) view.slots[12] != null) {
            dispose(((Sprite2) view.slots[12]));
        }

        if ((Sprite2) view.slots[30] != null) {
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
            row = cell.shapeRow + 1;
            int column = cell.shapeColumn + 1;
            if (isSolid(cell)) {
                solid[row][column] = true;
            }

            cell = cell.next;
        }

        cell = Board.firstCell(shape.cells);
        while (cell != null) {
            int index = cell.index;
            if (!isSolid(cell)) {
                shape.edgeMasks[index] = 0;
            } else {
                row = cell.shapeRow + 1;
                int column = cell.shapeColumn + 1;
                int mask = 0;
                if (isInside(row, column - 1) && solid[row][column - 1]) {
                    // This is plain assignment, not OR, because it is the first bit pair set. It
                    // also resets the mask from 0. -120 becomes 0x88 as a byte. The pairs are 0x88
                    // for left, 0x44 for below, 0x22 for right and 0x11 for above.
                    mask = -120;
                }

                if (isInside(row + 1, column) && solid[row + 1][column]) {
                    mask |= 0x44;
                }

                if (isInside(row, column + 1) && solid[row][column + 1]) {
                    mask |= 0x22;
                }

                if (isInside(row - 1, column) && solid[row - 1][column]) {
                    mask |= 0x11;
                }

                // Cells that are not solid always get mask 0, whatever their neighbours are.
                shape.edgeMasks[index] = (byte) mask;
            }

            cell = cell.next;
        }
    }

    private static void bindItemLayout(Sprite2 list, Attributes attributes) {
        Sprite2 content = childAt(0, list);
        Sprite2 scrollBar = childAt(1, list);
        Sprite2 upArrow = childAt(0, scrollBar);
        Sprite2 downArrow = childAt(1, scrollBar);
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
        int lineHeight = Board.getLineHeight(((Sprite2) item.slots[4]));
        short lineCount = getProperty(4, item);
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

    public static void updateStatus(boolean copyPositions, Sprite2 node) {
        // Board.finish is called only when stat 22 is 26 or less. Above that, the shape is placed
        // only if slot 15 is not already active, and it is then armed with 300.
        if ((getStat(22, node)) > 26) {
            if (!isSlotActive(((byte) 15), ((Sprite2) node.slots[3]))) {
                if (copyPositions) {
                    Board.copyPositions(((short[]) node.slots[30]), ((Sprite2) node.slots[8]), ((Sprite2) node.slots[4]));
                }

                placeShape(((Sprite) node.slots[9]), 65, ((short[]) node.slots[28]), ((short[]) node.slots[29]), ((Sprite2) node.slots[4]));
                Sprite2 slot = ((Sprite2[]) ((Sprite2) node.slots[3]).slots[0])[15];
                Board.setValue(0, 300, slot);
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

        Board.setValue(4, getValue(4, node) + 1, node);
        ((Sprite2[]) node.slots[3])[free] = new Sprite2(id, 181);
        Sprite2 registry = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[0];
        Sprite2 slot = ((Sprite2[]) node.slots[3])[free];
        Sprite2 entry = new Sprite2(78);
        entry.slots[1] = slot;
        Board.setValue(0, value, entry);
        ((Sprite2[]) registry.slots[0])[key] = entry;
        ((int[]) node.slots[6])[key] = free;
    }

    public static void updateScrollButtons(Sprite2 list) {
        boolean scrollable = false;
        if ((Sprite2) list.slots[7] != null) {
            if ((Board.getCount(1, list)) > 0) {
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
            int bottom = Board.getBottom(((Sprite2) cell.owner.slots[5]));
            int newX = cell.boardX + dx;
            int newY = cell.boardY + dy;
            // An upward move (dy -1) measures against a fixed bottom of 19 instead of the owner's
            // own bottom.
            if (dy == -1) {
                bottom = 19;
            }

            boolean insideX = true;
            if (newX == getLeftLimit(((Sprite2) cell.owner.slots[5])) || newX == Board.getRightLimit(((Sprite2) cell.owner.slots[5]))) {
                insideX = false;
            }

            boolean aboveBottom = true;
            if (newY == bottom) {
                aboveBottom = false;
            }

            boolean free = true;
            // Occupancy is checked only for rows below 40.
            if (dx != 0 && !insideX || dy != 0 && !aboveBottom || newY < 40 && Board.isOccupied(newX, newY, cell.owner)) {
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
        int count = Board.getCount(1, list);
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
        relayout(list);
    }

    private static void spawnItems(int min, int max, int count, byte type, Sprite2 board) {
        prepareSpawn(min, max, board);
        int placed = 0;
        // This keeps drawing random cells until count placements succeed. Rejected draws do not
        // count.
        while (placed < count) {
            short column = randomBetween((short) 0, (short) 9);
            short row = randomBetween((short) min, (short) max);
            boolean allowed;
            // In state 168, a column that already holds a mark in any of the first stat-16 rows is
            // refused, so each column takes at most one spawn.
            if (board.state != 168) {
                allowed = canSpawnAt(column, row, board);
            } else {
                allowed = true;
                int used = 0;
                int index = 0;
                while (index < getStat(16, board)) {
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
                moveShape(column, row, shape);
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
            int index = Board.indexOf(((Attributes) item.slots[5]).key);
            ((int[]) item.slots[3])[0] = index;
            Board.rebuild(item);
            short selection;
            if (0 >= getProperty(4, item) && getProperty(4, item) > 0) {
                selection = (short) (getProperty(4, item) - 1);
            } else {
                selection = 0;
            }

            setProperty(3, selection, item);
            Board.invalidate(item);
            return;
        }

        bindItem(attributes, childAt(0, (Sprite2) item.slots[0]));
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
                if ((Sprite2) child.slots[0] != null) {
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
                if ((Sprite2) child.slots[7] != null) {
                    setParent(parent, (Sprite2) child.slots[7]);
                }

                return;
        }
    }

    public static void refreshSlot(byte key, Sprite2 node) {
        int value;
        Sprite2 target = (Sprite2) ((Sprite2[]) node.slots[0])[key].slots[1];
        Board.stop(target);
        removeFrom(target, ((Sprite2) Board.getRoot().slots[8]));
        Sprite2 entry = ((Sprite2[]) node.slots[0])[key];
        Sprite2 slot = (Sprite2) entry.slots[1];
        // Only a negative velocity restarts from the entry's stored value. Otherwise the slot is
        // reset to 0.
        boolean reversed = getVelocity(slot) < 0;
        if (!reversed) {
            value = 0;
        } else {
            value = getValue(0, entry);
        }

        Board.setValue(2, value, slot);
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
}
