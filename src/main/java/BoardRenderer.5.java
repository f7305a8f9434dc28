// Layout, movement, path and node-resolution helpers for the board and its nodes.
public final class BoardRenderer {

    /**
     * A node is active according to its type, often by recursing into a child slot. An unlisted
     * type falls back to its slot-12 child, and a null slot 12 gives false.
     */
    public static boolean isActive(Node node) {
        switch (node.type) {
            case 3: {
                Node root = Board.root();
                // Variant 5 also requires the shared panel slot reached from the root to be open.
                boolean needsPanel = variantOf(node) == 5;
                return Board.isClear(node)
                        && (!needsPanel || Board.isOpen((Node) ((Node) ((Node) root.slots[12]).slots[15]).slots[1]));
            }
            case 16: {
                return isReady(node) && ((Node) node.slots[11] == null || isActive((Node) node.slots[11]));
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
                return (Node) node.slots[0] != null && isActive((Node) node.slots[0]);
            }
            case 156: {
                Node target = (Node) node.slots[0];
                return target != null && isActive(target);
            }
            case 155: {
                return (Node) node.slots[0] != null && isActive((Node) node.slots[0]);
            }
            case 57:
            case 77:
            case 163:
            case 167:
            case 179: {
                return (Node) node.slots[8] != null && isActive((Node) node.slots[8]) && hasEntries(node);
            }
            case 22: {
                Node target = (Node) node.slots[1];
                return target != null && isActive(target);
            }
            case 136:
            case 99:
            case 97: {
                return (Node) node.slots[1] != null && isActive((Node) node.slots[1]);
            }
            case 73: {
                return isActive((Node) node.slots[1]);
            }
            case 51: {
                return (Node) node.slots[1] != null && isActive((Node) node.slots[1]);
            }
            case 129: {
                return Board.isClear(node);
            }
            case 162: {
                return isReady(node) && isActive((Node) node.slots[11]);
            }
            case 175: {
                return isReady(node) && isActive((Node) node.slots[17]);
            }
            case 125: {
                return (Node) node.slots[9] != null && isActive((Node) node.slots[9]) && hasEntries(node);
            }
            case 185: {
                // Type 185 is active only in mode 6.
                if ((byte) node.mode == 6) {
                    return true;
                }
                return false;
            }
            case 178: {
                return hasEntries(node);
            }
            case 11: {
                return (Node) node.slots[8] != null && isActive((Node) node.slots[8]) && hasEntries(node);
            }
            case 164: {
                // Type 164 needs a clear board, three active children and an active panel child.
                // Field 0 equal to 6 adds one more requirement: slot 15 must be active.
                Node root = Board.root();
                if (Board.isClear(node) && (Node) node.slots[24] != null && isActive((Node) node.slots[24])
                        && isActive((Node) node.slots[27]) && isActive((Node) node.slots[12])) {
                    Node panelSlot = (Node) ((Node) ((Node) root.slots[12]).slots[15]).slots[1];
                    if ((Node) panelSlot.slots[0] != null && isActive((Node) panelSlot.slots[0])) {
                        if ((byte) Board.readField(0, node) != 6) {
                            return true;
                        }
                        return isActive((Node) node.slots[15]);
                    }
                    return false;
                }
                return false;
            }
        }
        if ((Node) node.slots[12] != null && isActive((Node) node.slots[12])) {
            return true;
        }
        return false;
    }

    /**
     * Each row owns three entries in slot 4: primary at i*3, secondary at i*3+1 (mode 1 only) and
     * footer at i*3+2 (other modes). The unused entry in each row stays null.
     */
    public static void initLayout(Node parent, short rowCount, byte mode, byte primarySlot, byte secondarySlot, Node panel, Node list) {
        list.count = rowCount;
        list.mode = mode;
        list.slots[5] = new Node[rowCount];
        list.slots[4] = new Node[rowCount * 3];
        list.slots[1] = new Sprite[rowCount];

        for (int i = 0; i < ((Node[]) list.slots[5]).length; i++) {
            ((Node[]) list.slots[5])[i] = null;
        }

        for (int i = 0; i < ((Node[]) list.slots[4]).length; i++) {
            ((Node[]) list.slots[4])[i] = null;
        }

        for (int i = 0; i < ((Sprite[]) list.slots[1]).length; i++) {
            ((Sprite[]) list.slots[1])[i] = null;
        }

        Node primaryTemplate = (Node) Board.slotAt(primarySlot, (Node) list.slots[3]);
        Node secondaryTemplate = (Node) Board.slotAt(secondarySlot, (Node) list.slots[3]);
        Node footerTemplate = (Node) Board.slotAt(0, (Node) list.slots[3]);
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
            Node[] panelRows = new Node[Board.countSlots(0, panel)];
            int copyLimit;
            if (Board.countSlots(0, panel) < Board.countSlots(1, panel)) {
                copyLimit = Board.countSlots(0, panel);
            } else {
                copyLimit = Board.countSlots(1, panel);
            }

            for (int i = 0; i < copyLimit; i++) {
                panelRows[i] = ((Node[]) panel.slots[6])[i];
            }

            panel.slots[6] = panelRows;
            initRows(rowCount, panel);
        }

        for (int i = 0; i < list.count; i++) {
            Node row = new Node(parent, 128);
            ((Node[]) list.slots[5])[i] = row;
            // Rows stack down at rowHeight each; for example, row 2 in mode 1 starts at y = 108.
            Board.setRect((short) 0, (short) (rowHeight * i), totalWidth, (short) rowHeight, row);
            setFrame(0, (short) 1, row);
            if (panel != null) {
                ((Node[]) panel.slots[6])[i] = row;
            }

            if (mode == 1) {
                short[] seedSource = (short[]) Board.slotAt(18, (Node) list.slots[3]);
                Node header = new Node(row, 152);
                syncShortTriple(seedSource, header);
                Board.setRect((short) 2, (short) 0, (short) 212, (short) 21, header);
            }

            Node primary = new Node(row, primaryTemplate, new Attributes(), (short) primaryX, (short) primaryY, totalWidth, (short) 14, (byte) 0);
            ((Node[]) list.slots[4])[i * 3 + 0] = primary;
            Sprite coords = new Sprite(0);
            ((Sprite[]) list.slots[1])[i] = coords;
            coords.bindCursor((Cursor) list.slots[0]);
            applyLayout(row, coords);
            setCellPos(cellX, (short) cellY, coords);
            if (mode == 1) {
                Node secondary = new Node(row, secondaryTemplate, new Attributes(), (short) columnInset, (short) secondaryY, secondaryWidth, (short) 28, (byte) 0);
                ((Node[]) list.slots[4])[i * 3 + 1] = secondary;
                // The secondary node is only framed and synced when flag 0 is not already 1, and
                // it is reset first if the flag holds some other nonzero value.
                if (1 != getFlag(0, secondary)) {
                    setFrame(0, (short) 1, secondary);
                    if (getFlag(0, secondary) != 0) {
                        Board.reset(secondary);
                    }

                    Board.sync(secondary);
                }
            }

            if (mode != 1) {
                Node footer = new Node(row, footerTemplate, new Attributes(), (short) 0, (short) rowInset, totalWidth, (short) 14, (byte) 0);
                ((Node[]) list.slots[4])[i * 3 + 2] = footer;
            }
        }

        // The panel is committed once, after every row has been put in place.
        if (panel != null) {
            Board.commit(panel);
        }
    }

    // Shortest-path search over the visible rows 20..39, optionally limited to cells of one kind.
    public static Node findPath(int startColumn, int startRow, int endColumn, int endRow, byte tokenType, Node root) {
        if (!Board.inBounds(startColumn, startRow, root)) {
            return null;
        } else if ((endColumn < 0 || endRow < 0 || Board.inBounds(endColumn, endRow, root))) {
            boolean useColor = tokenType != -1;
            // With a kind filter, both endpoints must already hold that kind, or no path can exist
            // and the search stops early.
            if (useColor && (tokenType != Board.kindAt(((Cell[]) ((Node[]) root.slots[6])[startRow].slots[0])[startColumn])
                    || tokenType != Board.kindAt(((Cell[]) ((Node[]) root.slots[6])[endRow].slots[0])[endColumn]))) {
                return null;
            } else {
                Node[] queueBuf = new Node[200];
                int frontierCount = 0;
                for (int y = 20; y < 40; y++) {
                    for (int x = 0; x < 10; x++) {
                        Node cell = null;
                        if (Board.inBounds(x, y, root)) {
                            Cell cellData = ((Cell[]) ((Node[]) root.slots[6])[y].slots[0])[x];
                            if (!useColor || tokenType == Board.kindAt(cellData)) {
                                // Each grid entry is rebuilt on every call, and a cell that fails
                                // the filter stays null, so a stale node from an earlier search is
                                // never reused.
                                cell = new Node(x, y, 145);
                                if (x == startColumn && y == startRow) {
                                    // Only the start cell gets distance 0; every later relaxation
                                    // grows from it.
                                    Board.setField(1, 0, cell);
                                }

                                queueBuf[frontierCount] = cell;
                                frontierCount++;
                            }
                        }

                        ((Node[][]) root.slots[2])[y][x] = null;
                        ((Node[][]) root.slots[2])[y][x] = cell;
                    }
                }

                int totalNodes = frontierCount;
                // This is a shortest-path search with unit step cost. Each pass takes the queued
                // node with the lowest distance by a linear scan, so the cost is quadratic in the
                // cell count, which stays small at 200.
                while (frontierCount > 0) {
                    Node best = null;
                    int bestIndex = 0;
                    for (int i = 0; i < totalNodes; i++) {
                        if (queueBuf[i] != null) {
                            if (best == null) {
                                best = queueBuf[i];
                                bestIndex = i;
                            } else if (getValue(1, queueBuf[i]) < getValue(1, best)) {
                                best = queueBuf[i];
                                bestIndex = i;
                            }
                        }
                    }

                    // The chosen node leaves the queue for good; its distance is final because
                    // every step costs exactly 1.
                    queueBuf[bestIndex] = null;
                    Node current = best;
                    frontierCount--;
                    int currentRow = getValue(2, best);
                    int currentColumn = getValue(0, best);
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

                        if ((nextColumn != currentColumn || nextRow != currentRow) && Board.inBounds(nextColumn, nextRow, root)) {
                            byte neighborColor = Board.kindAt(((Cell[]) ((Node[]) root.slots[6])[nextRow].slots[0])[nextColumn]);
                            if (!useColor || tokenType == neighborColor) {
                                Node neighbor = ((Node[][]) root.slots[2])[nextRow][nextColumn];
                                // A neighbour is improved only by a strictly shorter distance, and
                                // its slot 1 then records the predecessor used to walk the path
                                // back.
                                if (getValue(1, current) + 1 < getValue(1, neighbor)) {
                                    Board.setField(1, getValue(1, current) + 1, neighbor);
                                    neighbor.slots[1] = current;
                                }
                            }
                        }
                    }
                }

                // A cell counts as reached only if it has a predecessor, so the start cell itself
                // is never returned as an endpoint.
                boolean foundEndpoint = false;
                Node endpoint = null;
                if (endColumn < 0) {
                    for (int x = 0; x < 10 && !foundEndpoint; x++) {
                        endpoint = ((Node[][]) root.slots[2])[endRow][x];
                        foundEndpoint = endpoint != null && (Node) endpoint.slots[1] != null;
                    }
                } else if (endRow < 0) {
                    // Only rows 20..39 are filled by this search.
                    for (int y = 0; y < 40 && !foundEndpoint; y++) {
                        endpoint = ((Node[][]) root.slots[2])[y][endColumn];
                        foundEndpoint = endpoint != null && (Node) endpoint.slots[1] != null;
                    }
                } else {
                    endpoint = ((Node[][]) root.slots[2])[endRow][endColumn];
                    foundEndpoint = (Node) endpoint.slots[1] != null;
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

    public static void applyMove(int directionCode, Node root) {
        switch (directionCode) {
            case 0:
            case 1: {
                // Codes 0 and 1 shift the piece one column left or right.
                int deltaX = directionCode == 0 ? -1 : 1;
                // Counter 3 holds the moves left. With none left, the board is only refreshed and
                // the piece stays put.
                if (getCount(3, root) <= 0) {
                    Board.refresh(root);
                } else {
                    boolean canActivate = root.type != 168 ? true : !Board.canEdit(root);
                    if (canActivate && canPlace(deltaX, 0, (Piece) root.slots[9])) {
                        Board.setState(2, (short) 0, root);
                        Board.relocatePiece(deltaX, 0, (Piece) root.slots[9]);
                        // Each accepted move uses one from counter 3. While moves remain, counter
                        // 11 is reset to 500.
                        int remaining = getCount(3, root) - 1;
                        setCounter(3, remaining, root);
                        if (remaining > 0) {
                            setCounter(11, 500, root);
                        }
                    }

                    Board.refresh(root);
                }
                break;
            }
            case 2:
            case 3: {
                int fromCol = ((Piece) root.slots[9]).col;
                int fromRow = ((Piece) root.slots[9]).row;
                boolean moved = false;
                if (getCount(3, root) > 0) {
                    boolean canRotateField = root.type != 168 ? true : !Board.canEdit(root);
                    if (canRotateField) {
                        Piece sprite = (Piece) root.slots[9];
                        // Rotation level cycles through 0..3. Code 2 steps up and wraps 3 to 0;
                        // code 3 steps down and wraps 0 to 3.
                        boolean willRotate = directionCode == 2
                                ? canStep(sprite.level >= 3 ? 0 : sprite.level + 1, sprite)
                                : canStep(sprite.level <= 0 ? 3 : sprite.level - 1, sprite);
                        if (willRotate) {
                            moved = true;
                        }
                    }
                }

                // This compares the position before and after the rotation test, so any relocation
                // made by the step counts as a move.
                boolean relocated = ((Piece) root.slots[9]).col != fromCol || ((Piece) root.slots[9]).row != fromRow;
                if (moved) {
                    if (shapeOf((Piece) root.slots[9]) == 5) {
                        if (relocated) {
                            Board.setState(2, (short) 0, root);
                        } else {
                            Piece sprite = (Piece) root.slots[9];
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
                                    && (Board.inBounds(currentCol - 1, currentRow + 1, (Node) root.slots[25])
                                    ? 1
                                    : 0) + (Board.inBounds(currentCol + 1, currentRow + 1, (Node) root.slots[25]) ? 1 : 0) + (Board.inBounds(currentCol - 1, currentRow - 1, (Node) root.slots[25]) ? 1 : 0) + (Board.inBounds(currentCol + 1, currentRow - 1, (Node) root.slots[25]) ? 1 : 0) >= 3;
                            if (snapped) {
                                Board.setState(2, (short) 1, root);
                            } else {
                                Board.setState(2, (short) 0, root);
                            }
                        }
                    }

                    int remaining = getCount(3, root) - 1;
                    setCounter(3, remaining, root);
                    if (remaining > 0) {
                        setCounter(11, 500, root);
                    }
                }

                // The level is mirrored onto slot 10 only when that piece exists and the shared
                // mode is nonzero.
                if (((Node) ((Node) Board.root().slots[12]).slots[10]).mode != 0 && (Piece) root.slots[10] != null) {
                    ((Piece) root.slots[10]).level = ((Piece) root.slots[9]).level;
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
    private static void resolveNode(Node node) {
        if (node.type == 55) {
            // On the terminating node, field 1 goes up by one and field 0 is zeroed, and this
            // happens before any ancestor is processed.
            Board.setField(1, getValue(1, node) + 1, node);
            Board.setField(0, 0, node);
        } else {
            resolveNode((Node) node.slots[24]);
            // Value 7 wins when counter 4 is already set. Otherwise value 6 applies only if the
            // node has a state and counter 23 is nonzero.
            int squelch = getCount(4, node) != 0 ? 7 : 0;
            if (squelch == 0 && node.state != 0 && getCount(23, node) != 0) {
                squelch = 6;
            }

            if (squelch != 0) {
                setCounter(4, squelch, node);
            }

            switch (node.type) {
                case 153: {
                    setCounter(25, 0, node);
                    break;
                }
                case 177: {
                    updateScore(node);
                    Board.clearAll(node);
                    if (anyLaneActive(node)) {
                        setCounter(4, 7, node);
                    }

                    updateMeter(node);
                    break;
                }
                case 9: {
                    updateMeter(node);
                    if (Board.readCount(0, node) != 0 && getCount(25, node) <= 20) {
                        Board.dropChild((Node) node.slots[24]);
                    }
                    break;
                }
                case 71: {
                    updateMeter(node);
                    break;
                }
                case 96: {
                    Board.clearAll(node);
                    updateMeter(node);
                    break;
                }
                case 1: {
                    updateMeter(node);
                    // A gap of 2 or more between the two counters drops a child. Counter 25 then
                    // catches up, so the same gap is not counted twice.
                    if (getCount(26, node) - getCount(25, node) >= 2) {
                        Board.dropChild((Node) node.slots[24]);
                    }

                    setCounter(25, getCount(26, node), node);
                    break;
                }
                case 26: {
                    updateMeter(node);
                    if (getCount(27, node) - getCount(25, node) >= 2) {
                        Board.dropChild((Node) node.slots[24]);
                    }

                    setCounter(25, getCount(27, node), node);
                    break;
                }
                case 141: {
                    updateMeter(node);
                    if (getCount(27, node) > 0 && getCount(27, node) <= 15) {
                        Board.dropChild((Node) node.slots[24]);
                    }

                    setCounter(27, 0, node);
                    break;
                }
                case 118: {
                    // Counter 30 counts down. Only when it reaches zero are pieces above row 20
                    // cleared, and it is then reloaded from counter 24.
                    if (getCount(30, node) == 0) {
                        if (getValue(1, (Node) node.slots[25]) - getCount(31, node) >= 2) {
                            Board.dropChild((Node) node.slots[24]);
                        }

                        Piece piece = headOf((Node) ((Node) ((Node) node.slots[25]).slots[3]).slots[0]);

                        while (piece != null) {
                            // The successor is read before the piece is removed, because removal
                            // can unlink it from the list.
                            Piece next = piece.next;
                            if (piece.row < 20) {
                                Board.clearCell(piece.row, piece.col, (byte) -1, (Node) node.slots[25]);
                                Board.removeSprite(piece, node);
                            }

                            piece = next;
                        }

                        Board.setState(4, (short) 0, node);
                        setCounter(30, getCount(24, node), node);
                    } else {
                        setCounter(30, getCount(30, node) - 1, node);
                    }

                    updateMeter(node);
                    break;
                }
                case 168: {
                    updateMeter(node);
                    if (Board.readCount(5, node) == 0 && Board.readCount(0, node) != 0) {
                        Board.dropChild((Node) node.slots[24]);
                    }
                    break;
                }
                default: {
                    updateMeter(node);
                }
            }
        }
    }

    public static void layoutColumns(Node root) {
        boolean restacked = false;
        Piece piece = headOf((Node) ((Node) ((Node) root.slots[25]).slots[3]).slots[0]);

        while (piece != null) {
            Piece next = piece.next;
            if (Board.lookupKind(piece.kind).code == 10) {
                int baseColumn = piece.col;
                int baseRow = piece.row;
                int ceiling = 0;

                // This counts how many cells straight above the piece pass the bounds test, capped
                // by counter 29. For example, with a cap of 3 and two passing cells, the loop ends
                // with ceiling 3 and target 2.
                do {
                    ceiling++;
                } while (ceiling <= getCount(29, root) && Board.inBounds(baseColumn, baseRow - ceiling, (Node) root.slots[25]));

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
            Piece cursor = headOf((Node) ((Node) ((Node) root.slots[25]).slots[3]).slots[0]);

            while (cursor != null) {
                Piece next = cursor.next;
                if (cursor.dirty) {
                    int stackHeight = cursor.count;
                    Sprite pieceCoords = Board.lookupKind(cursor.kind).tile;
                    short startX = Board.shortOf(pieceCoords);

                    // A dirty piece takes height+1 sprites from the shared pool, drawn top down at
                    // 13 pixels per level. Only level 0 also gets an anchor sprite, offset by 46
                    // on x and 18 on y.
                    for (int level = stackHeight; level >= 0; level--) {
                        // Pool slots step by 100 for each level within the column, and the offset
                        // restarts at 0 for every piece.
                        int poolSlot = columnOffset * 100;
                        drawCell((byte) 6, ((Sprite[]) root.slots[31])[baseIndex], (short[]) root.slots[33], 7, poolSlot, 200, (Node) root.slots[4]);
                        Board.setTile(((Sprite[]) root.slots[31])[baseIndex], (byte) 7, (Node) root.slots[8]);
                        short baseY = (short) (sizeOf(pieceCoords) - level * 13);
                        setCellPos(startX, baseY, ((Sprite[]) root.slots[31])[baseIndex]);
                        if (level == 0) {
                            drawCell((byte) 7, ((Sprite[]) root.slots[32])[anchorIndex], (short[]) root.slots[34], 7, poolSlot, 350, (Node) root.slots[4]);
                            Board.setTile(((Sprite[]) root.slots[32])[anchorIndex], (byte) 8, (Node) root.slots[8]);
                            setCellPos((short) (50 + startX - 4), (short) (22 + baseY - 4), ((Sprite[]) root.slots[32])[anchorIndex]);
                            applyChannelValue(0, ((Sprite[]) root.slots[32])[anchorIndex]);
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

            // The tallest restacked column sets the panel position; for example, a height of 3
            // sprites gives 3*100+350 = 650.
            int panelX = maxHeight * 100 + 350;
            Board.setField(0, panelX, ((Node[]) ((Node) root.slots[3]).slots[0])[6]);
            Board.setField(0, panelX, ((Node[]) ((Node) root.slots[3]).slots[0])[7]);
            Board.clearSlot((byte) 6, (Node) root.slots[3]);
            Board.clearSlot((byte) 7, (Node) root.slots[3]);
        }
    }

    public static Node lookupValue(int valueCode, Node root) {
        // Only a type-150 root has special codes; every other root builds the node straight from
        // the code.
        if (root.type != 150) {
            return createForCode(valueCode, root);
        } else {
            Node composite = null;
            switch (valueCode) {
                case 19: {
                    Node satchel = (Node) ((Node) Board.root().slots[12]).slots[9];
                    // A pending satchel yields a composite only once, because pending is cleared
                    // right after. Slot 7 maps to variant 9, and any other slot maps to 10+slot;
                    // for example, slot 2 gives 12.
                    if (satchel.pending != 0) {
                        byte slot = (byte) ((byte) Board.readCount(6, satchel) - 1);
                        int variant;
                        if (slot == 7) {
                            variant = 9;
                        } else {
                            variant = 11 + slot - 1;
                        }
                        composite = new Node(16, -2140045240, variant, 108);
                        satchel.pending = 0;
                    } else {
                        composite = new Node(12, -2141028287, 175);
                    }

                    // When this bit is set, it replaces whatever composite was chosen above.
                    if (testBit((byte) 0, (byte) 0, satchel)) {
                        composite = new Node(32, -2140536764, 17, -100, 15, -53, 11);
                    }
                    break;
                }
                case 23: {
                    composite = new Node(15, -2140045240, 10, 108);
                    break;
                }
                case 24: {
                    // Codes 24 and 25 first relink children from the code -96 node, then leave
                    // composite null so the generic builder below runs.
                    Node predecessor = lookupValue(-96, root);
                    relinkChildren(predecessor, root);
                    composite = null;
                    break;
                }
                case 25: {
                    Node predecessor = lookupValue(-96, root);
                    relinkChildren(predecessor, root);
                    composite = null;
                    break;
                }
                case 26: {
                    composite = new Node(20, -2139717558, 33);
                    break;
                }
            }

            if (composite == null) {
                composite = createForCode(valueCode, root);
            }

            return composite;
        }
    }

}
