// Sets up each screen according to its state
public final class BoardRenderer {

    /**
     * Selects the setup branch from u.state. Every branch returns, so no state falls through into
     * another, and any state not listed uses the default branch.
     */
    public static void dispatchState(Sprite2 u) {
        switch (u.state) {
            case 3:
                Board.beginUpdate(u);
                if (getParam(4, u) != 0) {
                    refreshScroller((Sprite2) u.slots[7]);
                }
                Board.resetView(u);
                if (fetchMetric(u) == 2) {
                    Board.setBounds((short) 0, (short) 0, (short) 240, (short) 320, (Sprite2) Board.elementAt(3, (Sprite2) u.slots[4]));
                }
                // Every entry shown here starts from records.slots[8]. A value above -1 means it
                // is available, so -1 or lower keeps the entry hidden.
                return;
            case 11:
                disposeScreen(u);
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
                        records.dirty = 1;
                    }
                    for (int i = 0; i < 14; i++) {
                        boolean available;
                        if (((int[]) records.slots[8])[i] > -1) {
                            available = true;
                        } else {
                            available = false;
                        }
                        boolean enabled = available;
                        Sprite2 entry = getSlot(i, (Sprite2) u.slots[10]);
                        if (available) {
                            Sprite2 icon = makeNode(1, entry);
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
                            if (getParam(4, u) == -1) {
                                Board.setParam(4, i, u);
                            }
                        }
                        setEnabled(enabled, entry);
                        Board.setVisible(enabled, entry);
                    }
                    // Laid out after the loop, so that the selection set just above is in place.
                    layoutRow((Sprite2) u.slots[10], 0, getParam(4, u), false);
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
                    buildGrid((Sprite2) Board.elementAt(10, (Sprite2) u.slots[4]), (short) 14, (byte) 1, (byte) 0, (byte) 1, panel, (Sprite2) u.slots[11]);
                    for (int i = 0; i < 14; i++) {
                        Board.mapIndex(i, i, (Sprite2) u.slots[11]);
                        Sprite2 grid = (Sprite2) u.slots[11];
                        applyText((Attributes) Board.elementAt(19 + i, (Sprite2) grid.slots[3]), ((Sprite2[]) grid.slots[4])[i * 3 + 1]);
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
                    Board.updateMonsterCell(fetchMetric(u), (Sprite2) u.slots[8], (Sprite2) u.slots[10], headers);
                    Board.select((Sprite2) u.slots[10], getParam(4, u), false, false);
                    return;
                }
            case 49:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Board.clearItems((Sprite2) u.slots[10]);
                    Sprite2 texts = (Sprite2) u.slots[4];
                    Attributes body = (Attributes) Board.elementAt(getParam(6, u), texts);
                    bindItem((Sprite2) u.slots[10], body);
                    applyText((Attributes) Board.elementAt(getParam(8, u), texts), (Sprite2) u.slots[6]);
                    Sprite2 leftButton = (Sprite2) u.slots[6];
                    setSelection(getParam(7, u), leftButton);
                    applyText((Attributes) Board.elementAt(getParam(5, u), texts), (Sprite2) u.slots[5]);
                    Sprite2 rightButton = (Sprite2) u.slots[5];
                    setSelection(getParam(4, u), rightButton);
                    // Non-zero flags make the shared state under root slot 12, child 15, reset
                    // once. The flags are then cleared so a later setup does not repeat the reset.
                    if (u.flags != 0) {
                        resetState((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                        u.flags = 0;
                    }
                    return;
                }
            case 57:
                disposeScreen(u);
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
                    header.slots[1] = (Sprite2) u.slots[18];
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
                disposeScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            case 79:
                Board.beginUpdate(u);
                Board.resetView(u);
                Board.setParam(4, Board.indexOf(Board.getCurrentId(), u), u);
                layoutRow((Sprite2) u.slots[10], 0, getParam(4, u), false);
                // Screen 18 gets selection -54 and appends nodes for both buttons to list 27. All
                // other screens only get selection -53.
                if (fetchMetric(u) == 18) {
                    setSelection(-54, (Sprite2) u.slots[5]);
                    Sprite2 list = (Sprite2) Board.elementAt(27, (Sprite2) u.slots[4]);
                    appendChild(list, makeNode(0, (Sprite2) ((Sprite2) u.slots[6]).slots[0]));
                    appendChild(list, makeNode(0, (Sprite2) ((Sprite2) u.slots[5]).slots[0]));
                    return;
                }
                setSelection(-53, (Sprite2) u.slots[5]);
                return;
            case 122:
            case 171:
                Board.beginUpdate(u);
                Board.resetView(u);
                return;
            case 125:
                disposeScreen(u);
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
                Board.setParam(5, -1, u);
                Board.select((Sprite2) u.slots[10], getParam(4, u), false, true);
                return;
            // Param 2 is drawn from randomBetween before the shared rng is reseeded from the
            // clock, so it does not come from the new seed.
            case 144:
                Board.setParam(0, 0, u);
                Board.setParam(2, randomBetween((short) 0, (short) 100), u);
                Board.setParam(0, (int) System.currentTimeMillis(), Board.rng);
                // Fills all 128 entries of row 0 with values picked from the first 6 entries of
                // slots[2]. A result of 1..6 minus 1 gives index 0..5.
                for (int i = 0; i < 128; i++) {
                    int value = ((int[]) u.slots[2])[randomBetween((short) 1, (short) 6) - 1];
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
                    Board.updateMonsterCell(fetchMetric(u), (Sprite2) u.slots[8], (Sprite2) u.slots[10], headers);
                    // A param of -1 means nothing is selected yet. The last item is selected by
                    // default.
                    if (getParam(4, u) == -1) {
                        Board.setParam(4, Board.getItemCount(1, (Sprite2) u.slots[10]) - 1, u);
                    }
                    Board.select((Sprite2) u.slots[10], getParam(4, u), false, false);
                    return;
                }
            case 162:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Attributes label = (Attributes) Board.elementAt(5, (Sprite2) u.slots[4]);
                    bindItem((Sprite2) Board.elementAt(4, (Sprite2) u.slots[4]), label);
                    // The stored width is narrowed to a byte before it becomes the selected index.
                    Board.setParam(4, (byte) ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]).width, u);
                    Board.select((Sprite2) u.slots[10], getParam(4, u), true, true);
                    return;
                }
            case 163:
                disposeScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[11]);
                return;
            case 164:
                {
                    Board.beginUpdate(u);
                    int newMode;
                    // Toggles between 0 and 1. An index of 0 gives mode 1, and any other index
                    // gives mode 0.
                    if (u.index == 0) {
                        newMode = 1;
                    } else {
                        newMode = 0;
                    }
                    u.mode = (short) newMode;
                    updateToggle(u);
                    return;
                }
            case 167:
                disposeScreen(u);
                setParent((Sprite2) u.slots[6], (Sprite2) u.slots[10]);
                return;
            case 172:
                {
                    Board.beginUpdate(u);
                    Board.resetView(u);
                    Board.clearItems((Sprite2) u.slots[10]);
                    Attributes tempInfo = new Attributes();
                    Board.append(((Attributes) Board.elementAt(5, (Sprite2) u.slots[4])).bytes, tempInfo);
                    Board.append(Board.toText("\n\n").bytes, tempInfo);
                    Board.append(((Attributes) Board.elementAt(6, (Sprite2) u.slots[4])).bytes, tempInfo);
                    Attributes formatted = new Attributes();
                    // The version text is assembled as ".", 0, ".", 99, ".", 75, with a fresh
                    // Attributes wrapping each number.
                    Attributes formatA = new Attributes(Board.toText("."));
                    Attributes formatB = new Attributes((byte) 0);
                    Board.append(formatA.bytes, formatB);
                    Board.append(new Attributes((byte) 99).bytes, formatB);
                    Board.append(formatA.bytes, formatB);
                    Board.append(new Attributes((short) 75).bytes, formatB);
                    Attributes tempVinfoB = new Attributes(formatB);
                    Attributes forComparison;
                    // The version is compared against the MIDlet-Version application property. On
                    // a mismatch "-Error" is appended, and the marked text is still shown.
                    if (Board.textEquals(tempVinfoB, new Attributes(readAppProperty(Board.toText("MIDlet-Version"))))) {
                        forComparison = tempVinfoB;
                    } else {
                        Board.append(Board.toText("-Error").bytes, tempVinfoB);
                        forComparison = tempVinfoB;
                    }
                    Board.append(forComparison.bytes, formatted);
                    int strLen = Board.length(formatted.bytes);
                    // upper-case the ASCII letters
                    for (int ch = 0; ch < strLen; ch++) {
                        byte letter = formatted.bytes[ch];
                        // Only bytes in 97..122 (ASCII 'a'..'z') are shifted by -32 to 'A'..'Z'.
                        // For example, "-error" becomes "-ERROR". Digits and dots are left as they
                        // are.
                        if (letter >= 97 && letter <= 122) {
                            formatted.bytes[ch] = (byte) (letter - 32);
                        }
                    }
                    Board.append(formatted.bytes, tempInfo);
                    Board.append(Board.toText("\n\n").bytes, tempInfo);
                    Board.append(((Attributes) Board.elementAt(7, (Sprite2) u.slots[4])).bytes, tempInfo);
                    Board.append(Board.toText("\n\n").bytes, tempInfo);
                    Board.append(((Attributes) Board.elementAt(8, (Sprite2) u.slots[4])).bytes, tempInfo);
                    bindItem((Sprite2) u.slots[10], tempInfo);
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
                                setStat(5, getStat(5, leftCell) + getSubCount((byte) i7, 0, lrS), leftCell);
                            } else {
                                setStat(5, getStat(5, leftCell) + ((int[]) leftCell.slots[9])[i7] * 3, leftCell);
                            }
                        }
                    }
                    Board.setParam(6, (byte) Board.readValue(6, leftCell), u);
                    Board.setParam(7, Board.getItemCount(1, (Sprite2) u.slots[10]), u);
                    // The walk starts at the last item (count - 1) and goes down by one per entry.
                    // The 8 groups × 4 entries, less 3 for group 7, come to 29 steps, and these
                    // must fit within the item count.
                    int numInitViews = getParam(7, u) - 1;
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
                            setEnabled(enabled, getSlot(numInitViews, (Sprite2) u.slots[10]));
                            int style = -96;
                            // Only the first entry of group 0 gets style 17. Every other entry
                            // gets -96.
                            if (j7 == 0 && i8 == 0) {
                                style = 17;
                            }
                            Board.setStyle((short) style, getSlot(numInitViews, (Sprite2) u.slots[10]));
                            numInitViews--;
                        }
                    }
                    Sprite2 topCf = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[16];
                    Board.updateMonsterCell(fetchMetric(u), (Sprite2) u.slots[8], (Sprite2) u.slots[10], topCf);
                    byte row2 = getLevelIndex(bottomInfo);
                    byte stage = (byte) bottomInfo.index;
                    byte col2 = stage;
                    // When readValue(0) is non-zero, the cursor moves one past the current stage.
                    // At the end of a group's entries it wraps to column 0 of the next row, but
                    // only while that row is below param 6. Otherwise it stays on the last stage.
                    if (Board.readValue(0, leftCell) != 0) {
                        if (stage >= getCount(row2, (Sprite2) u.slots[17]) - 1) {
                            if ((byte) (row2 + 1) < getParam(6, u)) {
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
                    Board.setParam(4, getParam(7, u) - (4 * row2 + col2) - 1, u);
                    Board.setCell2Visible(false, (Cell2) u.slots[15]);
                    Board.setCell2Visible(false, (Cell2) u.slots[16]);
                    Board.setCell2Visible(false, (Cell2) u.slots[14]);
                    Board.select((Sprite2) u.slots[10], getParam(4, u), false, false);
                    return;
                }
            case 178:
                disposeScreen(u);
                return;
            case 179:
                disposeScreen(u);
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
                    Board.setStyle((short) (byte) getParam(7, u), leftLabel);
                    Board.setStyle((short) (byte) getParam(5, u), rightLabel);
                    Board.select((Sprite2) u.slots[10], getParam(4, u), true, true);
                    Board.elementAt(5, texts);
                    Board.elementAt(4, texts);
                    Attributes body = (Attributes) Board.elementAt(getParam(6, u), texts);
                    bindItem((Sprite2) Board.elementAt(4, texts), body);
                    return;
                }
        }
    }
}
