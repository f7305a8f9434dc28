import javax.microedition.midlet.MIDlet;

/**
 * Static helpers for the board tree: stage advancing, node factories, key
 * dispatch, teardown, record writing and piece spawning.
 */
public final class BoardRenderer {

    /**
     * Resets the current stage handler and moves it to its next phase or stage,
     * depending on the shape count it held.
     * @param context the game's node tree
     */
    public static void advance(Sprite2 context) {
        // Deactivates the node in slot 7 before anything else in the tree is copied or relinked.
        Board.setActive(false, (Sprite2) context.slots[7]);

        copyFrom(context, (Sprite2) Board.getRoot().slots[8]);
        Board.setSlotValue(4, 0, context);
        initLink((Sprite2) ((Sprite2) context.slots[1]).slots[7], Board.getRoot());

        Sprite2 stageHandler = (Sprite2) context.slots[1];
        // remainingTurns is read before resetTree runs at the end, so the branches below see the
        // value from before the reset.
        int remainingTurns = getCellFlag(1, context);
        // The shape count must be read before width is zeroed on the next step, because width is
        // where the count is kept.
        byte shapeCount = (byte) stageHandler.width;

        // After this the handler holds no shape count, so a second call to advance takes the final
        // else branch.
        stageHandler.width = 0;

        releaseSlot16(stageHandler);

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
            if (!Board.isPaused((Sprite2) stageHandler.slots[24])
                    && Board.getStatus((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]) != 1) {
                Board.setStatus((byte) 1, stageHandler);
            } else {
                Sprite2 images = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9];
                Board.copyCells(getCellAt(1, (Sprite2) stageHandler.slots[24]), images);

                // When the images are not ready, the handler goes back to phase 1 instead of
                // choosing a result.
                if (isReady(images)) {
                    Board.resetSlot(images);
                    updateHud(Board.getRoot());

                    byte result = Board.getStatus((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10]);
                    if (result == 0) {
                        // A result of 0 goes to stage 23 only when field 4 of the images is 7; any
                        // other value gives status 6.
                        if ((byte) Board.readField(4, images) == 7) {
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
     * @param sprite the code selecting the variant
     * @param parent the parent container
     * @return a new node, or null
     */
    private static Sprite2 createForCode(int sprite, Sprite2 parent) {
        // Most codes fill newObj and a few fill newObj2. When both are set, newObj2 wins at the
        // end.
        Sprite2 newObj = null;
        Sprite2 newObj2 = null;
        switch (sprite) {
            // This code never creates a node, so the method always returns null for it.
            case -100: {
                // Opens the buy link in the platform browser when browser launch is enabled
                dismissOverlay((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]);
                String appProperty = ((MIDlet) Board.app).getAppProperty("Buy-URI");
                Sprite2 store = Board.store;
                // Slot 2 of the store is created on demand, so it exists even when the buy link
                // turns out to be empty.
                if ((Sprite2) store.slots[2] == null) {
                    Sprite2 created = new Sprite2(2);
                    store.slots[2] = created;
                }
                TextBuffer uri = Board.makeText(appProperty);
                // A zero first character means there is no Buy-URI property text, so nothing is
                // launched.
                if (uri.data[0] == 0) {
                    break;
                }
                String url = textToString(uri, 0, Board.textLength(uri.data));
                tetrispop app = Board.app;
                TextBuffer enabled = lookupValue(Board.makeText("Browser-Launch-Enabled"));
                String flag = textToString(enabled, 0, Board.textLength(enabled.data));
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
                clearSlotRange(lookupSlotIndex(-96, parent), parent);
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
            case -20:
                newObj = new Sprite2(35, 2293830, 164);
                newObj.slots[2] = new Sprite2(22);
                break;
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
     * @param sprite the event code
     * @param node the event argument
     * @param obj the receiving node
     * @return true if the event was handled
     */
    public static boolean dispatchEvent(Sprite2 context, int sprite, int node, Sprite2 obj) {
        int state = obj.state;
        switch (state) {
            case 7:
                // State 7 passes every event on to the board's key handler.
                return Board.handleKey(context, sprite, node, obj);

            case 14:
                switch (sprite) {
                    case -115:
                        // When obj already has a chained child in slot 5, the event is forwarded
                        // to that child and obj is cleared.
                        if ((Sprite2) obj.slots[5] != null) {
                            clearNode(null, obj);
                            releaseNode(context, sprite, node, (Sprite2) obj.slots[5]);
                        } else {
                            Sprite2 overlay = Board.getRoot();
                            // The previous overlay in root slot 7 is dismissed with -116 before
                            // obj takes its place.
                            releaseNode((Sprite2) overlay.slots[7], -116, -1, obj);
                            overlay.slots[7] = obj;
                            initSlotAt(7, (short) 0, overlay);
                            Sprite2 currentRoot = Board.getRoot();
                            Sprite2 battleOverlay = (Sprite2) currentRoot.slots[7];
                            Sprite2 dialogChild = (Sprite2) battleOverlay.slots[5];
                            // With a dialog child, the root moves to phase 1 and forwards -117 to
                            // the child. Without one, slot 7 is emptied and the overlay is
                            // cleared.
                            if (dialogChild != null) {
                                Sprite2 rootDlg = Board.getRoot();
                                initSlotAt(7, (short) 1, rootDlg);
                                initLink(rootDlg, Board.getRoot());
                                releaseNode((Sprite2) rootDlg.slots[7], -117, -3, dialogChild);
                            } else {
                                initLink(currentRoot, Board.getRoot());
                                currentRoot.slots[7] = null;
                                clearNode(null, battleOverlay);
                            }
                        }
                        return true;
                    case -117: {
                        Sprite2 battleOverlay = Board.getRoot();
                        // The phase is read before slot 7 changes, and it decides whether the top
                        // dialog comes from the root or from obj.
                        byte phase = (byte) readStateField(7, battleOverlay);
                        Sprite2 topDlg;
                        if (phase == 1) {
                            topDlg = (Sprite2) battleOverlay.slots[7];
                        } else {
                            topDlg = (Sprite2) obj.slots[5];
                        }
                        Sprite2 dockReparent = null;
                        if (topDlg != null) {
                            // The tag is moved from the top dialog only when obj has none of its
                            // own.
                            if (getTag(obj) == null) {
                                dockReparent = getTag(topDlg);
                            }

                            if (phase == 1) {
                                releaseNode(topDlg, -116, -1, obj);
                                battleOverlay.slots[7] = obj;
                            } else if (phase == 2) {
                                clearNode(null, topDlg);
                            }

                            if (dockReparent != null) {
                                clearNode(dockReparent, obj);
                            }
                        }
                        Board.unlinkRoot(battleOverlay);
                        initLink(obj, Board.getRoot());
                        // The root's phase is reset to 0 once obj is linked in.
                        initSlotAt(7, (short) 0, battleOverlay);
                        return true;
                    }
                    case -116:
                        // Dismiss all chained dialogs up to obj
                        {
                            // obj must be reachable from context through the slot 5 chain.
                            Sprite2 current = context;
                            while (current != obj) {
                                Sprite2 tag = (Sprite2) current.slots[5];
                                // Each link is cleared before its target is released, so a node is
                                // never visited twice.
                                current.slots[5] = null;
                                releaseNode(current, -118, -1, tag);
                                current = tag;
                            }
                        }
                        return true;
                    case -118:
                        clearNode(null, context);
                        return true;
                    default:
                        return false;
                }

            case 132:
                if (-124 == sprite) {
                    // The slot count is read again on each pass, and assigning it to i below stops
                    // the loop after the first match.
                    for (int i = 0; i < Board.countSlots(1, obj); i++) {
                        Sprite2 entry = lookupCellAt(i, obj);
                        if (attachNode(context, entry)) {
                            // Bit 4 of state field 6 decides whether the matched slot is marked
                            // with fade-in.
                            boolean fadeIn = ((byte) readStateField(6, obj) & 4) != 0;
                            Board.setSlotOccupied(i, fadeIn, obj);
                            releaseNode(obj, -111, node, obj);
                            // ends the loop after the first match
                            i = Board.countSlots(1, obj);
                        }
                    }
                }
                return Board.handleKey(context, sprite, node, obj);

            case 44:
                // Only events -121 to -119 with node 5 are handled. -121 sets the flag false; -120
                // and -119 set it true.
                if (sprite >= -121 && sprite <= -119 && node == 5) {
                    boolean value = sprite != -121;
                    Board.setFlagState(value, obj);
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Handles a key code for the given node.
     * @param sprite key code
     * @param builder the node
     * @return true if the key was consumed
     */
    private static boolean handleKeyInternal(int sprite, Sprite2 builder) {
        int state = builder.state;
        switch (state) {
            case 16:
                if (sprite == 17) {
                    Sprite2 board = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[10];
                    int count = Board.countSlots(1, (Sprite2) builder.slots[10]);
                    // changed is computed once, before the loop, and the same value is applied to
                    // every entry with a non-zero field 4.
                    boolean changed = entryCount(board) != imageCount((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[9]);
                    for (int i = 0; i < count; i++) {
                        Sprite2 entry = lookupCellAt(i, (Sprite2) builder.slots[10]);
                        if (readStateField(4, entry) != 0) {
                            Sprite2 slot = getTagAt(1, entry);
                            Board.setSlotOccupied(changed ? 1 : 0, false, slot);
                            Board.setCell(i, changed, board);
                            Board.setFlagsLayout(changed, (Sprite2) builder.slots[6]);
                        }
                    }
                }
                // This case always returns false, so the key is still passed on after the update.
                return false;

            case 164:
                // The key is delegated to the node in slot 13 only when field 0 equals 3.
                if ((byte) Board.getFieldValue(0, builder) == 3
                        && handleKeyInternal(sprite, (Sprite2) builder.slots[13])) {
                    return true;
                }
                return false;

            case 8: {
                boolean handled = true;
                // Slot 2 is tested before slot 0. A match on slot 0 copies slot 2 into slot 0 and
                // then zeroes slot 2, so this order must be kept.
                if (sprite == getCellFlag(2, builder)) {
                    Board.setSlotValue(2, 0, builder);
                } else if (sprite == getCellFlag(0, builder)) {
                    Board.setSlotValue(0, getCellFlag(2, builder), builder);
                    Board.setSlotValue(2, 0, builder);
                }
                // Only keys 2 and 15 count as handled, whatever happened above.
                switch (sprite) {
                    case 2:
                    case 15:
                        setFlagsPropagate(false, (Sprite2) builder.slots[1]);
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
                    int current = getCellFlag(4, builder);
                    int next = current;
                    // The range 6 to 13 wraps around: 13 + 1 gives 6, and 6 - 1 gives 13. Any key
                    // other than 3 or 4 leaves the value unchanged.
                    if (sprite == 4) {
                        next = current + 1;
                        if (next > 13) {
                            next = 6;
                        }
                    } else if (sprite == 3) {
                        next = current - 1;
                        if (next < 6) {
                            next = 13;
                        }
                    }
                    // The label and refresh are updated only when the value actually changes.
                    if (getCellFlag(4, builder) != next) {
                        Board.setSlotValue(4, next, builder);
                        Sprite2 label = ((Sprite2[]) ((Sprite2) builder.slots[10]).slots[6])[0];
                        attachNode(Board.labelFor(next, builder), label);
                        Board.refresh((Sprite2) builder.slots[10]);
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
     * @param builder the node
     * @return true if any checked slot is occupied
     */
    public static boolean isActive2(Sprite2 builder) {
        // The default case follows slot 4 without a null check, so the slot 4 chain must end at a
        // node whose state is one of the listed cases.
        int state = builder.state;
        switch (state) {
            case 71:
                if (!isOccupied((byte) 12, (Sprite2) builder.slots[3]) && !isOccupied((byte) 5, (Sprite2) builder.slots[3]) &&
                    !isActive2((Sprite2) builder.slots[31]) && !isActive2((Sprite2) builder.slots[4])) return false;
                return true;

            case 118:
                if (!isOccupied((byte) 7, (Sprite2) builder.slots[3]) &&
                    !isActive2((Sprite2) builder.slots[4])) return false;
                return true;

            case 1:
                if (!isOccupied((byte) 7, (Sprite2) builder.slots[3]) && !isOccupied((byte) 11, (Sprite2) builder.slots[3]) &&
                    !isOccupied((byte) 10, (Sprite2) builder.slots[3]) && !isActive2((Sprite2) builder.slots[4])) return false;
                return true;

            case 83:
                // State 83 checks slot 1, not slot 3, and does not recurse.
                return isOccupied((byte) 8, (Sprite2) builder.slots[1]);

            case 153:
                if (!isActive2((Sprite2) builder.slots[4]) && !isActive2((Sprite2) builder.slots[31]) &&
                    !isOccupied((byte) 5, (Sprite2) builder.slots[3])) return false;
                return true;

            case 26:
                if (!isOccupied((byte) 6, (Sprite2) builder.slots[3]) && !isOccupied((byte) 7, (Sprite2) builder.slots[3]) &&
                    !isActive2((Sprite2) builder.slots[4])) return false;
                return true;

            case 96:
                if (!isActive2((Sprite2) builder.slots[4]) && !isOccupied((byte) 5, (Sprite2) builder.slots[3]) &&
                    !isOccupied((byte) 14, (Sprite2) builder.slots[3])) return false;
                return true;

            case 81: {
                // State 81 checks the shared context in root slot 12, not its own slots.
                Sprite2 ctx = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[0];
                if (!isOccupied((byte) 4, ctx) && !isOccupied((byte) 15, ctx) &&
                    !isOccupied((byte) 16, ctx)) return false;
                return true;
            }

            default: return isActive2((Sprite2) builder.slots[4]);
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
            // Rows 20 to 39 of slot 6 are scanned, 10 cells each. Only busy rows are visited.
            for (int i = 0; i < 20; i++) {
                Sprite2 row = ((Sprite2[]) ((Sprite2) obj.slots[1]).slots[6])[i + 20];
                if (Board.isBusy(row)) {
                    for (int j = 0; j < 10; j++) {
                        if (Board.hasCell(j, row)) {
                            clearNode(null, ((Cell[]) row.slots[0])[j].node);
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
            for (int l = 0; l < getCellFlag(3, obj); l++) {
                Sprite2 entry = ((Sprite2[]) obj.slots[1])[l];
                bindSlot((Sprite2) null, 0, entry);
                clearSlots((short[]) null, entry);
            }
            Board.setSlotValue(2, 0, obj);
            for (int l = 0; l < getCellFlag(4, obj); l++) {
                if (((Sprite2[]) obj.slots[3])[l] != null) {
                    disposeChild(((Sprite2[]) obj.slots[3])[l], obj);
                }
            }
            Board.setSlotValue(4, 0, obj);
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
            for (int l = 0; l < getCellFlag(0, obj); l++) {
                clearNode(null, ((Sprite2[]) obj.slots[4])[l]);
            }
            obj.slots[4] = null;
            // Slot 5 is expected to hold at least 4 nodes; each is deactivated before it is
            // cleared.
            for (int l = 0; l < 4; l++) {
                Board.setActive(false, ((Sprite2[]) obj.slots[5])[l]);
                clearNode(null, ((Sprite2[]) obj.slots[5])[l]);
            }
            obj.slots[5] = null;
            break;
        }

        case 97: {
            // The cleanup runs only when slot 6 exists and is attached.
            if ((Sprite2) obj.slots[6] != null && Board.isAttached((Sprite2) obj.slots[6])) {
                Sprite2 cpmA = (Sprite2) obj.slots[12];
                Board.setState(Board.getCell((Sprite2) obj.slots[12]), (short) 45, cpmA);
                Sprite2 cpmB = (Sprite2) obj.slots[13];
                Board.setState(Board.getCell((Sprite2) obj.slots[13]), (short) 45, cpmB);
                clearNode(null, (Sprite2) obj.slots[9]);
                clearNode(null, (Sprite2) obj.slots[10]);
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
        entity.slots[4] = (Sprite2) ((Sprite2) entity.slots[5]).slots[11];
        entity.slots[8] = (Sprite2) ((Sprite2) entity.slots[5]).slots[14];

        Sprite2 targetTree = (Sprite2) entity.slots[8];
        Sprite2 firstEntry = (Sprite2) ((Sprite2) ((Sprite2) entity.slots[25]).slots[3]).slots[0];
        for (Sprite lge = firstChild(firstEntry); lge != null; lge = lge.next) {
            // Only entries whose state is -1 are initialised into the target tree.
            if (lge.state == -1) {
                initNode(lge, (byte) 3, targetTree);
            }
        }

        Sprite2 layout = (Sprite2) entity.slots[4];
        int totalRows;
        if (entity.state != 118) {
            // Example: a tag of 3 gives 3 * 2 + 6 = 12 rows. State 118 takes the count from cell
            // 25 instead.
            totalRows = getTag2(entity) * 2 + 6;
        } else {
            totalRows = getCellAt(25, entity);
        }
        initLayout((byte) 15, 300, totalRows, layout);

        Sprite2 entry = createSprite(2293830);
        Sprite2 sheet = (Sprite2) entry.slots[1];
        short[] data0 = (short[]) Board.getSlotData(30, sheet);
        // The three data arrays are copied into slots 28 to 30 before the temporary sprite is
        // released.
        entity.slots[28] = data0;
        short[] data1 = (short[]) Board.getSlotData(31, sheet);
        entity.slots[29] = data1;
        short[] data2 = (short[]) Board.getSlotData(32, sheet);
        entity.slots[30] = data2;
        Board.releaseSprite(entry);

        Sprite2 grid = (Sprite2) entity.slots[4];
        Sprite2 raw = createSprite(-2140209081);
        Sprite2 cfg = (Sprite2) raw.slots[1];
        // Kind 10 uses data entry 1, while other grid entities use entry 0. Non-grid entities
        // leave slot 7 untouched.
        if (Board.getKind(entity) == 10) {
            grid.slots[7] = new short[1][];
            ((short[][]) grid.slots[7])[0] = (short[]) Board.getSlotData(1, cfg);
        } else if (isGrid(entity)) {
            grid.slots[7] = new short[1][];
            for (int i = 0; i < 1; i++) {
                ((short[][]) grid.slots[7])[i] = (short[]) Board.getSlotData(0 + i, cfg);
            }
        }
        Board.releaseSprite(raw);
        // The second layout pass runs after the grid data has been attached.
        initLayout((byte) 16, 50, 4, (Sprite2) entity.slots[4]);
    }

    /**
     * Loads the cursors for one slot and wires up its nodes.
     * @param variant 0 for the first variant, anything else for the second
     * @param index slot index
     * @param proj the owning node
     */
    public static void setupCursor(int variant, int index, Sprite2 proj) {
        Sprite2 source = (Sprite2) ((Sprite2) proj.slots[4]).slots[1];

        int activeCells;
        // Variant 0 uses 56 when field 17 is 12 and 65 otherwise; any other variant uses 70.
        if (variant == 0) {
            if (getCellFlag(17, proj) == 12) {
                activeCells = 56;
            } else {
                activeCells = 65;
            }
        } else {
            activeCells = 70;
        }
        Board.setSlotValue(1, activeCells, source);

        int count = Board.countEntries(-1, source);

        Sprite2 goal;
        // With no entries, slot 1 is not replaced, so slot 1 must already hold at least one cursor
        // for use below.
        if (count > 0) {
            proj.slots[1] = new Cursor[count];
            for (int i = 0; i < count; i++) {
                ((Cursor[]) proj.slots[1])[i] = (Cursor) Board.getSlotData(-1, source);
            }
            Board.setSlotValue(15, count, proj);
            ((Sprite2[]) proj.slots[8])[index] = (Sprite2) Board.getSlotData(67, source);
            ((Sprite2[]) proj.slots[10])[index] = (Sprite2) Board.getSlotData(68, source);
            goal = (Sprite2) Board.getSlotData(69, source);
        } else {
            ((Sprite2[]) proj.slots[8])[index] = (Sprite2) Board.getSlotData(-1, source);
            ((Sprite2[]) proj.slots[10])[index] = (Sprite2) Board.getSlotData(-1, source);
            goal = (Sprite2) Board.getSlotData(-1, source);
        }

        clearNode((Sprite2) proj.slots[9], goal);
        clearNode((Sprite2) proj.slots[9], ((Sprite2[]) proj.slots[10])[index]);
        ((Sprite2[]) proj.slots[5])[index] = new Sprite2(goal, ((Cursor[]) proj.slots[1])[0]);
        addToRegistry(((Sprite2[]) proj.slots[8])[index]);
        Board.setSlotValue(2, 0, ((Sprite2[]) proj.slots[8])[index]);
        Board.setSlotValue2(0, 0, ((Sprite2[]) proj.slots[8])[index]);
        moveToFront(((Sprite2[]) proj.slots[8])[index]);
        ((Cell2[]) proj.slots[3])[index] = (Cell2) getTagAt(1, (Sprite2) proj.slots[6]);
        clearNode(((Sprite2[]) proj.slots[10])[index], ((Cell2[]) proj.slots[3])[index]);
        stopPlayback(((Cell2[]) proj.slots[3])[index]);
    }

    /**
     * Writes the state of a node to a record.
     * @param util the record being written
     * @param obj the node to save
     */
    private static void saveState(Sprite2 util, Sprite2 obj) {
        int state = obj.state;
        switch (state) {

        case 143: {
            short feverFlag = ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]).height;
            short score = Board.getScore();
            short level = Board.getLevelOf(obj);
            // The order of the writes below is the record layout, and any reader must follow the
            // same sequence.
            Board.setFlag(feverFlag != 0, util);
            writeInt(score, util);
            writeInt(level, util);
            Board.markFlag(true, util);
            break;
        }

        case 87: {
            writeByte((byte) obj.y, util);
            writeByte((byte) obj.height, util);
            writeByte((byte) obj.width, util);
            writeInt(getCellFlag(0, obj), util);
            Board.setFlag(obj.flags != 0, util);
            Board.markFlag(true, util);
            break;
        }

        case 109: {
            writeInt(getCellAt(2, obj), util);
            writeInt(getCellAt(3, obj), util);
            writeByte((byte) Board.readField(6, obj), util);
            Board.setFlag(Board.readField(0, obj) != 0, util);
            writeByte((byte) Board.readField(5, obj), util);
            writeInt(getCellAt(6, obj), util);
            Board.setFlag(obj.x != 0, util);
            Board.setFlag(obj.height != 0, util);
            Board.setFlag(obj.flags != 0, util);
            // Fourteen flag and byte pairs are written, followed by 32 byte and short pairs.
            for (int i = 0; i < 14; i++) {
                Board.setFlag(((boolean[]) obj.slots[2])[i], util);
                writeByte((byte) ((int[]) obj.slots[8])[i], util);
            }
            for (int i = 0; i < 32; i++) {
                writeByte(((byte[]) obj.slots[4])[i], util);
                Board.writeShort(((short[]) obj.slots[10])[i], util);
            }
            Board.markFlag(true, util);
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
            writeInt(active, util);
            writeBytes((byte[]) obj.slots[1], Board.getCount(obj), util);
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
    public static Sprite step(Sprite2 target) {
        Sprite2 bag = (Sprite2) target.slots[23];
        Sprite fa;
        if (bag.state != 66) {
            // The front piece is kept before slot 0 is refilled from the bag sequence at the
            // current counter.
            Sprite first = ((Sprite[]) bag.slots[1])[0];
            Sprite[] bagId = (Sprite[]) bag.slots[1];
            Sprite2 bagSlot = (Sprite2) bag.slots[2];
            bagId[0] = createSpriteFor(((byte[]) bag.slots[3])[getCellFlag(0, bag)], bagSlot);
            Board.setSlotValue(0, getCellFlag(0, bag) + 1, bag);
            // Example: a counter of 6 becomes 7, the bag is refreshed, and the counter goes back
            // to 0, so each cycle draws seven pieces.
            if (getCellFlag(0, bag) == 7) {
                Board.updateEnabled(bag);
                Board.setSlotValue(0, 0, bag);
            }
            fa = first;
        } else {
            fa = null;
        }
        target.slots[9] = fa;
        initNode((Sprite) target.slots[9], (byte) 4, (Sprite2) ((Sprite2) target.slots[5]).slots[14]);

        Sprite piece = (Sprite) target.slots[9];
        // The current piece is given its slots from the shape table, then starts inactive and not
        // grounded.
        addSlotsFor(Board.getPieceAt(piece.shape), 19, piece);
        piece.active = false;
        piece.grounded = false;

        int kind = target.state;
        if (kind != 69) {
            if (kind != 52) {
                Sprite2 holder = (Sprite2) target.slots[4];
                Board.markFlag(Board.checkPiece((Sprite) target.slots[9], target), holder);
            } else {
                bindSlot(Board.getSlotEntry(0, (Sprite2) target.slots[23]), getCellAt(27, target), target);
                Sprite2 holder = (Sprite2) target.slots[4];
                Board.markFlag(Board.checkPiece((Sprite) target.slots[9], target), holder);
                initSlotAt(24, getCellAt(26, target), target);
            }
        } else {
            byte pieceType = Board.toPieceType(Board.makeText(((Sprite) target.slots[9]).label));
            // A piece type of 3 leaves byte 6 unchanged. Byte 9 is always copied from field 6
            // afterwards.
            if (pieceType != 3) {
                Board.setByte(6, pieceType, target);
            }
            Board.setByte(9, (byte) Board.readField(6, target), target);
            Board.setState(5, (short) 1, target);
            Board.setState(4, (short) 1, target);
            Sprite2 holder = (Sprite2) target.slots[4];
            Board.markFlag(Board.checkPiece((Sprite) target.slots[9], target), holder);
        }
        return (Sprite) target.slots[9];
    }

}
