public final class BoardRenderer {
    /* Node state executor. */
    public static void dispatchCommand(Node node) {
        switch (node.state) {
            case 1:
                GameCore.dispatchBase(node);
                spawnItems(readInt(30, node), readInt(24, node), readInt(28, node), (byte) 11, node);
                // Steps are computed over slot 27 minus one in 3 parts, while case 52 uses the
                // full count in 5 parts.
                computeSteps(readInt(27, node) - 1, 3, node);
                node.slots[31] = new Sprite[readInt(28, node)];
                node.slots[32] = new Sprite[readInt(28, node)];
                return;

            case 9:
                GameCore.dispatchBase(node);
                spawnItems(readInt(26, node), readInt(24, node), readInt(27, node), (byte) 9, node);
                GameCore.setShortValue(5, randomIndex((short) 0, (short) 9), node);
                return;

            case 26:
                GameCore.dispatchBase(node);
                spawnItems(readInt(30, node), readInt(24, node), readInt(31, node), (byte) 10, node);
                setSlotValue(27, 0, node);
                computeSteps(readInt(29, node) - 1, 3, node);
                // Slot 26 must be set before slot 31 is allocated from it. With slot 31 = 4 and
                // slot 29 = 2, it holds 4 * 3 = 12 entries.
                setSlotValue(26, readInt(31, node) * (readInt(29, node) + 1), node);
                // The arrays are sized from the slot values read just above, so they must be
                // allocated after those slot values are set.
                node.slots[31] = new Sprite[readInt(26, node)];
                node.slots[32] = new Sprite[readInt(31, node)];
                return;

            case 52:
                GameCore.dispatchBase(node);
                computeSteps(readInt(27, node), 5, node);
                // one fifth of the total in 16.16 fixed point; each step is rounded and kept to 16 bits
                int step = (int) (((long) readInt(29, node) << 16) / 5);
                for (int i = 0; i < 4; i++)
                    ((int[]) node.slots[31])[i] = (step * (i + 1) + 32768 >> 16) << 16 >> 16;
                ((int[]) node.slots[31])[4] = readInt(29, node);
                return;

            case 69:
                GameCore.dispatchBase(node);

                // Short values 7 and 8 always receive opposite halves of the pair {6, 1}. The
                // inner case 69 reads value 7 to choose its clips.
                if (randomIndex((short) 0, (short) 1) == 0) {
                    GameCore.setShortValue(7, (short) 6, node);
                    GameCore.setShortValue(8, (short) 1, node);
                } else {
                    GameCore.setShortValue(7, (short) 1, node);
                    GameCore.setShortValue(8, (short) 6, node);
                }
                return;

            case 71:
                GameCore.dispatchBase(node);
                Node listNode = (Node) node.slots[31];
                GameCore.selectEntry(readInt(24, node), listNode);
                return;

            case 96:
                GameCore.dispatchBase(node);
                setSlotValue(10, readInt(26, node), node);
                return;

            case 118:
                GameCore.dispatchBase(node);
                setSlotPair(19, 19, node);
                setSlotValue(30, readInt(24, node), node);
                return;

            case 141:
                GameCore.dispatchBase(node);

                // Slots 25 and 28 each take an independent random value between slot 29 and slot
                // 24.
                setSlotValue(25, (int) randomIndex((short) readInt(29, node), (short) readInt(24, node)), node);
                setSlotValue(28, (int) randomIndex((short) readInt(29, node), (short) readInt(24, node)), node);

                // The index into the byte table is random between 0 and slot 26, so the table must
                // hold enough entries for that range.
                GameCore.setShortValue(5, ((byte[]) node.slots[31])[randomIndex((short) 0, (short) readInt(26, node))], node);
                return;

            case 153:
                GameCore.dispatchBase(node);
                Node pickNode = (Node) node.slots[31];
                GameCore.selectEntry(readInt(24, node), pickNode);
                return;

            case 164:
                Node child = (Node) node.slots[24];
                prepareLinks(child);
                GameCore.linkNodes(child, (Node) node.slots[27]);
                GameCore.linkNodes(child, (Node) node.slots[12]);
                resetTree(node);

                Node root = GameCore.getRootNode();
                GameCore.refreshNode(root);

                // Only zero entries among the first 29 are overwritten with their own index, and
                // nonzero entries are kept. Entry 0 ends up 0 either way.
                for (short s = 0; s < 29; s++) {
                    if (((short[]) root.slots[10])[s] != 0) continue;
                    ((short[]) root.slots[10])[s] = s;
                }

                node.slots[14] = new Node((Node) child.slots[25], 180);
                Node slotGroup = (Node) node.slots[14];
                Node resources = (Node) node.slots[4];
                GameCore.configureRange(1, 47, resources);
                for (int i = 0; i < 9; i++)
                    ((Node[]) slotGroup.slots[0])[i] = (Node) GameCore.getResource(-1, resources);

                node.slots[11] = new Node(getTag(child), 81);
                Node panel = (Node) node.slots[11];
                Node layerGroup = (Node) node.slots[14];
                panel.slots[2] = (Node) node.slots[4];
                // The count is re-read on each pass, so panel slot 4 must hold at least that many
                // entries.
                for (int i = 0; i < readCount(0, panel); i++) {
                    ((Node[]) panel.slots[4])[i] = (Node) GameCore.getResource(20 + i, (Node) panel.slots[2]);
                    GameCore.addToLayer(((Node[]) panel.slots[4])[i], (byte) 4, layerGroup);
                }
                for (int i = 0; i < 4; i++) {
                    ((Node[]) panel.slots[5])[i] = (Node) GameCore.getResource(71 + i, (Node) panel.slots[2]);
                    GameCore.addToLayer(((Node[]) panel.slots[5])[i], (byte) 2, layerGroup);
                }
                GameCore.setEnabled(false, (Node) node.slots[28]);

                Node baseNode = (Node) GameCore.getResource(0, (Node) node.slots[4]);
                node.slots[30] = (Node) GameCore.getResource(10, (Node) node.slots[4]);
                // Slots 30 and 29 are attached under resource 0 of the same bundle.
                setParent(baseNode, (Node) node.slots[30]);
                node.slots[29] = (Node) GameCore.getResource(53, (Node) node.slots[4]);
                setParent(baseNode, (Node) node.slots[29]);

                SpriteEntry entry = (SpriteEntry) ((Node) node.slots[24]).slots[11];
                // The entry layer is added only when the child has a sprite entry in slot 11.
                if (entry != null)
                    GameCore.addEntryToLayer(entry, (byte) 6, (Node) node.slots[14]);

                GameCore.bindNode(node, (Node) node.slots[27]);
                // The second binding is added only when the child passes isNotSpecialOp.
                if (isNotSpecialOp(child))
                    GameCore.bindNode(node, (Node) node.slots[12]);
                Node targetSlots = (Node) node.slots[26];
                configureSlots(GameCore.resolveId(lookupIndex((Node) node.slots[24]), -2138242988), targetSlots);


                // The flag is cleared before the child is dispatched, so a later pass over this
                // node with height still zero skips the child dispatch.
                if (node.height != 0) {
                    node.height = 0;
                    dispatchCommand(child);
                }

                // The mode is read twice. The child type is checked only when the mode is neither
                // 9 nor 6, and mode 7 is then forced after children are told false.
                if ((byte) GameCore.getModeValue(0, node) != 9 && (byte) GameCore.getModeValue(0, node) != 6 &&
                        classifyType((Node) ((Node) node.slots[24]).slots[7]) == 1) {
                    propagateToChildren(false, node);
                    GameCore.setMode((byte) 7, node);
                }

                GameCore.finishSetup(node);
                GameCore.refreshLayout(node);


                // Every branch of this inner switch, including default, returns. So case 164 never
                // falls through into case 168 below.
                switch (child.state) {
                    case 1:
                        syncFrame(node, child);
                        Node loaded = newChildNode(-2142830552);
                        Node loadedRoot = (Node) loaded.slots[1];
                        Node spriteRoot = (Node) ((Node) child.slots[12]).slots[1];

                        addSlot((byte) 7, 650, readInt(28, child), (Node) child.slots[4]);
                        addSlot((byte) 11, 650, readInt(28, child), (Node) child.slots[4]);
                        addSlot((byte) 10, 500, readInt(28, child), (Node) child.slots[4]);

                        SpriteImage lowerImage = (SpriteImage) GameCore.getResource(41, spriteRoot);
                        child.slots[34] = (short[]) GameCore.getResource(40, spriteRoot);
                        SpriteImage upperImage = (SpriteImage) GameCore.getResource(2, loadedRoot);
                        child.slots[33] = (short[]) GameCore.getResource(0, loadedRoot);

                        // Both sprite arrays were allocated with slot 28 entries by the outer case
                        // 1, so this loop fills every element.
                        for (int i = 0; i < readInt(28, child); i++) {
                            ((Sprite[]) child.slots[31])[i] = new Sprite(0);
                            ((Sprite[]) child.slots[31])[i].setImage(upperImage);
                            ((Sprite[]) child.slots[32])[i] = new Sprite(0);
                            ((Sprite[]) child.slots[32])[i].setImage(lowerImage);
                        }

                        int index = 0;
                        // Index walks both sprite arrays alongside the entry list. The list must
                        // hold no more entries than slot 28, which sized the arrays in the outer
                        // case 1.
                        for (SpriteEntry current = getFirstSprite((Node) ((Node) ((Node) child.slots[25]).slots[3]).slots[0]); current != null; index++, current = current.next) {
                            Sprite cmd_param = GameCore.lookupCell(current.cell).bounds;
                            GameCore.addToLayer(((Sprite[]) child.slots[31])[index], (byte) 8, (Node) child.slots[8]);
                            // The upper sprite is drawn 4 units up and left of the cell, at 50 + x
                            // - 4 and 22 + y - 4.
                            setPosition((short) (50 + GameCore.getX(cmd_param) - 4), (short) (22 + readShort(cmd_param) - 4), ((Sprite[]) child.slots[31])[index]);
                            GameCore.addToLayer(((Sprite[]) child.slots[32])[index], (byte) 8, (Node) child.slots[8]);
                            // The lower sprite sits 13 units below the upper row's base, at y +
                            // 35.
                            setPosition((short) (50 + GameCore.getX(cmd_param)), (short) (35 + readShort(cmd_param)), ((Sprite[]) child.slots[32])[index]);
                        }

                        // The loaded bundle is released only after its images and table have been
                        // taken into the child's slots.
                        GameCore.releaseNode(loaded);
                        return;

                    case 9:
                        syncFrame(node, child);

                        // The column sits at 56 plus 13 per unit of short value 5. That value is
                        // set by the outer case 9 through randomIndex(0, 9), so a value of 3 gives
                        // 95.
                        int size = 56 + GameCore.getShortValue(5, child) * 13;
                        Node firstMarker = (Node) child.slots[31];
                        setPosition((short) size, readShort((Node) child.slots[31]), firstMarker);


                        Node secondMarker = (Node) child.slots[32];
                        // The second marker is placed one unit left of the first.
                        setPosition((short) (size - 1), readShort((Node) child.slots[32]), secondMarker);

                        // Slot 32 is added to the layer before slot 31, with both at the same
                        // level 8.
                        GameCore.addToLayer((Node) child.slots[32], (byte) 8, (Node) child.slots[8]);
                        GameCore.addToLayer((Node) child.slots[31], (byte) 8, (Node) child.slots[8]);
                        return;

                    case 26:
                        syncFrame(node, child);
                        addSlot((byte) 6, 200, readInt(26, child), (Node) child.slots[4]);
                        addSlot((byte) 7, 350, readInt(31, child), (Node) child.slots[4]);
                        Node countBundle = newChildNode(-2142994393);
                        Node countRoot = (Node) countBundle.slots[1];
                        Node imageBundle = newChildNode(-2142830552);
                        Node imageRoot = (Node) imageBundle.slots[1];

                        child.slots[33] = (short[]) GameCore.getResource(1, countRoot);
                        child.slots[34] = (short[]) GameCore.getResource(0, imageRoot);

                        SpriteImage rowImage = (SpriteImage) GameCore.getResource(1, imageRoot);
                        // Slot 32 was sized by slot 31 and slot 31 by slot 26 in the outer case
                        // 26, so these loop bounds match those arrays.
                        for (int i = 0; i < readInt(31, child); i++) {
                            ((Sprite[]) child.slots[32])[i] = new Sprite(0);
                            ((Sprite[]) child.slots[32])[i].setImage(rowImage);
                        }

                        SpriteImage tileImage = loadSprite((byte) 34);
                        for (int i = 0; i < readInt(26, child); i++) {
                            ((Sprite[]) child.slots[31])[i] = new Sprite(1);
                            GameCore.applyImage((byte) 34, tileImage, ((Sprite[]) child.slots[31])[i]);
                        }
                        // Both bundles are released only after their tables and images have been
                        // copied into slots.
                        GameCore.releaseNode(countBundle);
                        GameCore.releaseNode(imageBundle);
                        return;


                    case 52:
                        syncFrame(node, child);
                        Node firstChild = GameCore.getChildAt(0, (Node) child.slots[23]);
                        initSlots(firstChild, readInt(27, child), child);
                        // Both buffers get the same setup: element 4 set to 1 and element 5
                        // cleared.
                        child.slots[32] = GameCore.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                        ((short[]) child.slots[32])[5] = 0;
                        ((short[]) child.slots[32])[4] = 1;
                        child.slots[33] = GameCore.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                        ((short[]) child.slots[33])[5] = 0;
                        ((short[]) child.slots[33])[4] = 1;
                        return;

                    case 69:
                        syncFrame(node, child);
                        Node clipRoot = (Node) ((Node) child.slots[12]).slots[1];
                        child.slots[31] = (Node) GameCore.getResource(30, clipRoot);
                        child.slots[32] = (Node) GameCore.getResource(31, clipRoot);
                        Clip firstClip;
                        Clip secondClip;
                        // A value of 6 in short value 7 selects clips 35 and 36, and any other
                        // value selects 34 and 37.
                        if ((byte) GameCore.getShortValue(7, child) == 6) {
                            firstClip = (Clip) GameCore.getResource(35, clipRoot);
                            secondClip = (Clip) GameCore.getResource(36, clipRoot);
                        } else {
                            firstClip = (Clip) GameCore.getResource(34, clipRoot);
                            secondClip = (Clip) GameCore.getResource(37, clipRoot);
                        }
                        SpriteImage firstImage = (SpriteImage) GameCore.getResource(32, clipRoot);
                        SpriteImage secondImage = (SpriteImage) GameCore.getResource(33, clipRoot);
                        firstImage.clip = firstClip;
                        secondImage.clip = secondClip;

                        GameCore.addToLayer((Node) child.slots[31], (byte) 8, (Node) child.slots[8]);
                        GameCore.addToLayer((Node) child.slots[32], (byte) 8, (Node) child.slots[8]);
                        return;

                    case 71:
                        syncFrame(node, child);
                        Node layer = (Node) child.slots[8];
                        GameCore.addToLayer(getNextNode((Node) child.slots[31]), (byte) 0, layer);
                        addSlot((byte) 5, 200, 200, (Node) child.slots[4]);
                        GameCore.addToLayer((Node) child.slots[32], (byte) 8, (Node) child.slots[8]);
                        setSlotValue(25, 0, child);
                        GameCore.finalizeNode(child);
                        return;

                    case 96:
                        syncFrame(node, child);
                        addSlot((byte) 5, 200, 10, (Node) child.slots[4]);
                        return;

                    case 102:
                        syncFrame(node, child);

                        Node pairRoot = (Node) ((Node) child.slots[12]).slots[1];
                        child.slots[32] = (Node) GameCore.getResource(25, pairRoot);
                        GameCore.addToLayer((Node) child.slots[32], (byte) 7, (Node) child.slots[8]);

                        child.slots[31] = (Node) GameCore.getResource(26, pairRoot);
                        GameCore.addToLayer((Node) child.slots[31], (byte) 8, (Node) child.slots[8]);
                        return;

                    case 118:
                        syncFrame(node, child);

                        addSlot((byte) 7, 350, 10, (Node) child.slots[4]);

                        Node slotBundle = newChildNode(-2142830552);
                        Node slotRoot = (Node) slotBundle.slots[1];

                        SpriteImage slotImage = (SpriteImage) GameCore.getResource(3, slotRoot);
                        child.slots[32] = (short[]) GameCore.getResource(0, slotRoot);

                        // These arrays are fixed at 10 entries to match the addSlot count of 10
                        // above.
                        child.slots[31] = new Sprite[10];
                        child.slots[33] = new short[10][];
                        child.slots[34] = new short[10][];

                        for (int i = 0; i < 10; i++) {
                            ((Sprite[]) child.slots[31])[i] = new Sprite(0);
                            ((Sprite[]) child.slots[31])[i].setImage(slotImage);

                            ((short[][]) child.slots[33])[i] = GameCore.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                            ((short[][]) child.slots[33])[i][5] = 0;
                            ((short[][]) child.slots[33])[i][4] = 1;
                            ((short[][]) child.slots[34])[i] = GameCore.createShortBuffer((short) 3, (byte) 2, (byte) 0, (byte) 2);
                            ((short[][]) child.slots[34])[i][5] = 0;
                            ((short[][]) child.slots[34])[i][4] = 1;
                        }
                        // The bundle is released after all ten sprites have been given its image.
                        GameCore.releaseNode(slotBundle);
                        return;

                    case 141:
                        syncFrame(node, child);
                        Node resourceRoot = (Node) ((Node) child.slots[12]).slots[1];
                        short[] vector = (short[]) GameCore.getResource((byte) GameCore.getShortValue(5, child) + 50, resourceRoot);
                        child.slots[34] = new Node(152);
                        syncShortTriple(vector, (Node) child.slots[34]);
                        // The marker row is offset from value 20 in 13-unit cells. A slot 25 value
                        // of 30 gives 6 + 10*13 = 136.
                        GameCore.setBounds((short) 6, (short) (6 + (readInt(25, child) - 20) * 13), (short) 12, (short) 12, (Node) child.slots[34]);
                        GameCore.addToLayer((Node) child.slots[34], (byte) 1, (Node) child.slots[8]);
                        child.slots[36] = new Node(152);
                        syncShortTriple(vector, (Node) child.slots[36]);
                        GameCore.setBounds((short) 123, (short) (6 + (readInt(28, child) - 20) * 13), (short) 12, (short) 12, (Node) child.slots[36]);
                        GameCore.addToLayer((Node) child.slots[36], (byte) 1, (Node) child.slots[8]);

                        // The offsets run back from 288 in 13-unit cells. For a slot 25 value of
                        // 30: 288 - 10*13 - 1 = 157, and the marker is placed at 158.
                        int ui_x = 288 - ((40 - readInt(25, child)) * 13) - 1;
                        int ui_y = 288 - ((40 - readInt(28, child)) * 13) - 1;
                        Node markerRoot = (Node) ((Node) child.slots[12]).slots[1];
                        short[] vector1 = (short[]) GameCore.getResource((byte) GameCore.getShortValue(5, child) + 43, markerRoot);
                        child.slots[33] = new Node(152);
                        syncShortTriple(vector1, (Node) child.slots[33]);
                        GameCore.setBounds((short) 53, (short) (1 + ui_x), (short) 2, (short) 12, (Node) child.slots[33]);
                        GameCore.addToLayer((Node) child.slots[33], (byte) 8, (Node) child.slots[8]);
                        child.slots[35] = new Node(152);
                        syncShortTriple(vector1, (Node) child.slots[35]);
                        GameCore.setBounds((short) 186, (short) (1 + ui_y), (short) 2, (short) 12, (Node) child.slots[35]);
                        GameCore.addToLayer((Node) child.slots[35], (byte) 8, (Node) child.slots[8]);
                        return;

                    case 153:
                        syncFrame(node, child);
                        Node overlay = (Node) child.slots[8];
                        GameCore.addToLayer(getNextNode((Node) child.slots[31]), (byte) 0, overlay);
                        addSlot((byte) 5, 200, 10, (Node) child.slots[4]);
                        return;

                    // Unlisted child states only sync the frame.
                    default:
                        syncFrame(node, child);
                        return;

                    case 177:
                        syncFrame(node, child);
                        GameCore.addToLayer((Node) child.slots[31], (byte) 8, (Node) child.slots[8]);
                        updateScore(child);
                        return;
                }

            case 168:
                GameCore.dispatchBase(node);
                spawnItems(readInt(27, node), readInt(24, node), readInt(26, node), (byte) 13, node);
                int candidate = readInt(24, node) + 3;
                // The value is clamped to at most 38. A slot 24 value of 36 gives 39, which is
                // stored as 38.
                setSlotValue(25, candidate >= 38 ? 38 : candidate, node);
                return;

            case 177:
                GameCore.dispatchBase(node);
                setSlotValue(26, readInt(27, node), node);
                return;
        }
        // States with no case above get only the base dispatch. Every listed case returns before
        // reaching this line.
        GameCore.dispatchBase(node);
    }

}
