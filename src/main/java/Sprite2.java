/*
 * Builds, loads, draws and tears down one game object whose per-type data lives in the generic
 * slots array. Each constructor turns its kind argument into a short type id, passes it with
 * layout numbers to Board.initObject, and then fills the slots that type needs. The ids match the
 * case labels that release, draw, paintPart and loadFrom switch on state. loadFrom fills a built
 * object from a reader, draw paints it onto a target that carries the current clip, paintPart
 * swaps bounds or colour with another object, and release detaches and frees what the type holds.
 * Many types read or change objects reached through Board.getRoot(), so that root must be set up
 * first.
 */
import java.util.Vector;

/* Game object whose behaviour is selected by its type id in {@code state}. */
public class Sprite2 {
    /**
     * Per-type storage. Each type keeps its children, arrays, text and stream objects at fixed
     * indices, and every use casts the element back to the expected class. What a slot means
     * therefore depends on state, and a slot holding the wrong class throws ClassCastException at
     * the point of use.
     */
    public Object[] slots;
    /**
     * Type id compared by release, draw, paintPart and loadFrom. It equals the first argument a
     * constructor gave initObject, which is not always the kind the caller passed: kinds 32, 49,
     * 108 and 134 of the three-int constructor all become type 32.
     */
    public short state;
    /**
     * Box width. draw uses it to clip a child and to place text rows through getRowOffset; type
     * 164 starts it at 0.
     */
    public short width;
    /**
     * Box height. It bounds the child clip and the visible text lines in draw; types 164 and 166
     * start it at 1, type 73 at -1 and type 103 at 255.
     */
    public short height;
    /**
     * Short marker whose use depends on role: draw writes 1 or 0 here on its target around
     * drawText calls, paintPart for type 152 tests the low byte of its partner's flags, and many
     * pair and list types start it at 0.
     */
    public short flags;
    /**
     * Vertical position of the box; on the target passed to draw the same field is read instead as
     * the left edge of the clip.
     */
    public short y;
    /**
     * Horizontal position of the box; on a draw target it is read as the clip height, and type 73
     * starts it at -1.
     */
    public short x;

    /**
     * Builds a buffer-backed type. Most kinds call BoardRenderer.initBuffers(first, second) right
     * after initObject; kind 110 instead keeps second as int 0 and may allocate first ints, and
     * kind 145 stores first and second as plain ints. Kinds with no case become type 122.
     */
    public Sprite2(int first, int second, int kind) {
        switch (kind) {
            case 3:
            case 129:
                // Kinds 3 and 129 both become type 129, which release hands to releaseSlots, the
                // same cleanup as type 3.
                Board.initObject((short) 129, 9, 0, -1, 4, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 32:
            case 49:
            case 108:
            case 134:
                // Four kinds collapse to type 32 here, although 49, 108 and 134 are separate types
                // when other constructors build them; release for type 32 drops slot 10 and calls
                // releaseControl.
                Board.initObject((short) 32, 11, 0, -1, 4, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 33:
                Board.initObject((short) 33, 14, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 47:
                Board.initObject((short) 47, 11, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 79:
                Board.initObject((short) 79, 14, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 110:
                Board.initObject((short) 110, 2, 0, -1, 2, 0, 0, -1, this);
                // Slot 1 stays null when first is 0, so users of type 110 must check it; with
                // first 12 it becomes a twelve-int array while int 0 holds second.
                this.slots[1] = null;
                Board.setInt(0, second, this);
                if (first != 0) {
                    this.slots[1] = new int[first];
                }
                return;
            case 140:
                Board.initObject((short) 140, 15, 0, -1, 6, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                // Type 140 starts with slot 14 empty and int 5 at -1; its release clears slot 14
                // again after releasing the children in slots 11 and 12.
                this.slots[14] = null;
                Board.setInt(5, -1, this);
                return;
            case 145:
                Board.initObject((short) 145, 2, 0, -1, 3, 0, 0, -1, this);
                // Type 145 takes no buffers: int 1 gets the fixed value 401, and first and second
                // go to ints 0 and 2.
                Board.setInt(1, 401, this);
                Board.setInt(0, first, this);
                Board.setInt(2, second, this);
                return;
            case 161:
                Board.initObject((short) 161, 11, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                // Type 161 marks int 4 as -1 once its buffers are in place.
                Board.setInt(4, -1, this);
                return;
            case 162:
                Board.initObject((short) 162, 19, 0, -1, 6, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                // Type 162 needs five working arrays, two of 14, two of 40 and one of 32 ints, all
                // at indices below the 19 passed to initObject.
                this.slots[18] = new int[14];
                this.slots[15] = new int[14];
                this.slots[17] = new int[40];
                this.slots[16] = new int[40];
                this.slots[14] = new int[32];
                return;
            case 164:
                Board.initObject((short) 164, 31, 2, 9, 4, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                // Type 164 borrows slot 0 of the root's slot 12 object rather than owning it, and
                // release later runs clearSlotRange on this shared object. The root's slot 12 must
                // already hold a Sprite2 with that slot filled before this kind is built.
                this.slots[10] = ((Sprite2) Board.getRoot().slots[12]).slots[0];
                BoardRenderer.setShortAt(1, (short) 5, this);
                this.width = 0;
                BoardRenderer.setShortAt(0, (short) 0, this);
                this.height = 1;
                // Int 3 starts at 8. The two statements after it change objects outside this one:
                // the flags of slot 15 and the x of slot 1 of the root's slot 12 object are reset
                // to 0 and -1, so building this type has side effects on shared state.
                Board.setInt(3, 8, this);
                ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[15]).flags = 0;
                ((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[1]).x = -1;
                return;
            case 171:
                Board.initObject((short) 171, 10, 0, -1, 4, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 172:
                Board.initObject((short) 172, 13, 0, -1, 4, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
            case 175:
                // Type 175 starts ints 5 and 7 at -1; its release sets int 5 back to -1 when it
                // tears the object down.
                Board.initObject((short) 175, 20, 0, -1, 8, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                Board.setInt(5, -1, this);
                Board.setInt(7, -1, this);
                return;
            default:
                // Unlisted kinds fall back to type 122, whose release only calls flushPending.
                Board.initObject((short) 122, 11, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initBuffers(first, second, this);
                return;
        }
    }

    /**
     * Builds a type from its kind alone. Most branches call initObject with that type's layout
     * numbers and then set defaults, make child objects or allocate arrays. Some read the root,
     * the audio object or Board.capacity. Kinds with no case become type 185 with flags 0.
     */
    public Sprite2(int kind) {
        switch (kind) {
            case 0:
                Board.initObject((short) 0, 1, 0, -1, 0, -1, 0, -1, this);
                // Type 0 holds a table of 17 Sprite2 references, each set to null by the loop.
                this.slots[0] = new Sprite2[17];
                for (int i = 0; i < ((Sprite2[]) this.slots[0]).length; i++) {
                    ((Sprite2[]) this.slots[0])[i] = null;
                }
                return;
            case 1:
                Board.initObject((short) 1, 35, 5, 0, 31, 1, 0, -1, this);
                // Every type that calls rebuildSlots does so right after initObject and before it
                // sets its own int fields.
                Board.rebuildSlots(this);
                this.slots[31] = null;
                this.slots[32] = null;
                // Int fields 24, 27, 28, 29 and 30 start at -1, field 14 gets a type-specific
                // constant and field 19 gets 2.
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(30, -1, this);
                BoardRenderer.setIntFieldAt(28, -1, this);
                BoardRenderer.setIntFieldAt(29, -1, this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(14, 851994, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 2:
                Board.initObject((short) 2, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 3:
            case 31:
            case 32:
            case 33:
            case 35:
            case 47:
            case 49:
            case 79:
            case 100:
            case 108:
            case 122:
            case 129:
            case 140:
            case 161:
            case 162:
            case 164:
            case 171:
            case 172:
            case 175:
                // Nineteen kinds share type 31, an object given no slots or ints; several of the
                // same kinds passed to the three-int constructor build full buffer-backed types
                // instead.
                Board.initObject((short) 31, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 4:
                Board.initObject((short) 4, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 5:
                Board.initObject((short) 5, 3, 0, -1, 1, 0, 0, -1, this);
                // Type 5 clears its link right after creation; loadFrom for type 5 fills it
                // through loadData.
                BoardRenderer.clearLink(this);
                return;
            case 7:
                Board.initObject((short) 7, 10, 6, 2, 2, 5, 0, -1, this);
                // activateState runs before the short-field defaults. As in types 14, 48, 117 and
                // 128, short 1 starts at -1; type 7 also sets short 4 to 1.
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                BoardRenderer.setShortField2At(4, (short) 1, this);
                return;
            case 9:
                Board.initObject((short) 9, 33, 6, 0, 28, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(26, -1, this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                // Type 9 uses the same defaults as type 1 with fewer -1 fields, namely 24, 26 and
                // 27.
                BoardRenderer.setIntFieldAt(14, 819225, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 11:
            case 57:
            case 63:
            case 77:
            case 125:
            case 163:
            case 167:
            case 178:
            case 179:
                // Nine kinds share type 63, which has no slots; types 11, 57, 77, 125, 163, 167,
                // 178 and 179 with their own setup come from the constructor taking three Sprite2
                // values.
                Board.initObject((short) 63, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 13:
                Board.initObject((short) 13, 8, 0, -1, 1, 0, 0, -1, this);
                // Type 13 keeps a Vector in slot 6 that starts empty with capacity 0 and grows by
                // 32 elements whenever it fills.
                this.slots[6] = new Vector(0, 32);
                return;
            case 14:
                Board.initObject((short) 14, 6, 4, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                return;
            case 16:
                Board.initObject((short) 16, 14, 0, -1, 5, 0, 0, -1, this);
                // Type 16 passes fixed buffer arguments instead of caller values and then sets int
                // 4 to -1.
                BoardRenderer.initBuffers(13, -2138734512, this);
                Board.setInt(4, -1, this);
                return;
            case 17:
                Board.initObject((short) 17, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 18:
                Board.initObject((short) 18, 5, 0, -1, 0, -1, 0, -1, this);
                // The type 117 child gets a back reference to this object in its slot 5, so each
                // refers to the other; types 139 and 144 build the same pair.
                this.slots[4] = new Sprite2(117);
                ((Sprite2) this.slots[4]).slots[5] = this;
                return;
            case 20:
                Board.initObject((short) 20, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 22:
                Board.initObject((short) 22, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 23:
                Board.initObject((short) 23, 12, 8, 2, 2, 5, 0, -1, this);
                // Types 23 and 40 both call initView right after initObject.
                Board.initView(this);
                return;
            case 24:
            case 36:
                // Kinds 24 and 36 both become type 24 here; the type 36 frame comes from the
                // constructor taking a parent and a Cursor.
                Board.initObject((short) 24, 2, 0, -1, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                return;
            case 25:
                Board.initObject((short) 25, 5, 0, -1, 0, -1, 0, -1, this);
                return;
            case 26:
                // Type 26 matches type 1 but adds int field 31 to the fields set to -1.
                Board.initObject((short) 26, 35, 5, 0, 32, 1, 0, -1, this);
                Board.rebuildSlots(this);
                this.slots[31] = null;
                this.slots[32] = null;
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(30, -1, this);
                BoardRenderer.setIntFieldAt(28, -1, this);
                BoardRenderer.setIntFieldAt(29, -1, this);
                BoardRenderer.setIntFieldAt(31, -1, this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(14, 1146915, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 34:
                // Type 34 is the text box that draw paints. Short 2, read by draw as the
                // alignment, starts at 0; slot 5 gets a fresh Attributes; short 4, which draw
                // compares with 1 as the line count, ends at 1.
                Board.initObject((short) 34, 8, 6, 2, 1, 3, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(2, (short) 0, this);
                this.slots[5] = new Attributes();
                BoardRenderer.setShortField2At(4, (short) 1, this);
                return;
            case 37:
                Board.initObject((short) 37, 2, 0, -1, 0, -1, 0, -1, this);
                // Two type 138 entries are built. Each uses the Attributes of 1 or 2 appended with
                // the Attributes made from "a", its own table from newEntryTable, and index 3.
                Attributes blank = new Attributes();
                Attributes la = new Attributes(Board.append(Board.toText("a").data, blank));
                this.slots[0] = new Sprite2(Board.append(new Attributes(1).data, la), BoardRenderer.newEntryTable(this), 3, 138);
                this.slots[1] = new Sprite2(Board.append(new Attributes(2).data, la), BoardRenderer.newEntryTable(this), 3, 138);
                return;
            case 38:
            case 74:
            case 92:
                Board.initObject((short) 74, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 39:
                Board.initObject((short) 39, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 40:
                Board.initObject((short) 40, 13, 8, 2, 2, 5, 0, -1, this);
                Board.initView(this);
                // The current time in milliseconds, cut to its low 32 bits by the int cast, is
                // stored as int 0 of Board.root.
                Board.setInt(0, (int) System.currentTimeMillis(), Board.root);
                // A type 75 child is placed in slot 12 and has dispatchState run on it before this
                // object is added to the registry.
                this.slots[12] = new Sprite2(75);
                BoardRenderer.dispatchState((Sprite2) this.slots[12]);
                BoardRenderer.addToRegistry(this);
                return;
            case 42:
                Board.initObject((short) 42, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 44:
                Board.initObject((short) 44, 6, 9, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                // Type 44 also marks short 7 as -1; loadFrom for type 44 later overwrites shorts
                // 4, 7 and 8 from the stream.
                BoardRenderer.setShortField2At(7, (short) -1, this);
                return;
            case 45:
                Board.initObject((short) 45, 1, 0, -1, 0, -1, 0, -1, this);
                // Type 45 starts with a type 182 child, which loadFrom replaces with a fresh child
                // carrying the MIME type it reads.
                this.slots[0] = new Sprite2(182);
                return;
            case 48:
                Board.initObject((short) 48, 6, 4, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                return;
            case 50:
                Board.initObject((short) 50, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 51:
                Board.initObject((short) 51, 2, 0, -1, 2, 0, 0, -1, this);
                // Type 51 stores the fixed value 86 in int 0.
                Board.setInt(0, 86, this);
                return;
            case 52:
                Board.initObject((short) 52, 34, 4, 0, 31, 1, 0, -1, this);
                Board.rebuildSlots(this);
                // Type 52 gets a five-int array in slot 31; its release clears slots 32 and 33 and
                // leaves this array in place.
                this.slots[31] = new int[5];
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(25, -1, this);
                BoardRenderer.setIntFieldAt(26, -1, this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(29, -1, this);
                BoardRenderer.setIntFieldAt(14, 917532, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 53:
                Board.initObject((short) 53, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 54:
                Board.initObject((short) 54, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 56:
                Board.initObject((short) 56, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 58:
                Board.initObject((short) 58, 1, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = new Sprite2(137);
                return;
            case 60:
                Board.initObject((short) 60, 3, 0, -1, 1, 0, 0, -1, this);
                // Both arrays take their length from Board.capacity as it is now, so a later
                // change to capacity does not resize them.
                this.slots[1] = new Sprite2[Board.capacity];
                this.slots[2] = new int[Board.capacity];
                return;
            case 61:
                Board.initObject((short) 61, 31, 4, 0, 24, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(14, 753687, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 62:
                Board.initObject((short) 62, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = new Sprite2(157);
                // Type 62 shares the first entry of the audio object's slot 1 array, which must be
                // a non-empty Sprite2 array. releaseNode runs only after both slots are set.
                this.slots[0] = ((Sprite2[]) Board.getAudio().slots[1])[0];
                BoardRenderer.releaseNode(this);
                return;
            case 64:
                Board.initObject((short) 64, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                // Types 64, 65, 93, 104, 111 and 154 are built the same way: slot 1 empty and int
                // 1 set to 18.
                Board.setInt(1, 18, this);
                return;
            case 65:
                Board.initObject((short) 65, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(1, 18, this);
                return;
            case 67:
                Board.initObject((short) 67, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 68:
                Board.initObject((short) 68, 31, 4, 0, 24, 1, 0, -1, this);
                Board.rebuildSlots(this);
                return;
            case 69:
                Board.initObject((short) 69, 33, 10, 0, 25, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                // Type 69 sets shorts 7 and 8 to -1, shorts 6 and 9 to 6 and shorts 4 and 5 to 1,
                // alongside int field 24 at -1 and the usual fields 14 and 19.
                Board.setShort(7, (short) -1, this);
                Board.setShort(8, (short) -1, this);
                Board.setShort(6, (short) 6, this);
                Board.setShort(9, (short) 6, this);
                BoardRenderer.setIntFieldAt(14, 1015839, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                Board.setShort(5, (short) 1, this);
                Board.setShort(4, (short) 1, this);
                return;
            case 70:
                Board.initObject((short) 70, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 71:
                Board.initObject((short) 71, 33, 4, 0, 26, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(14, 1081377, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                // Type 71 owns a type 83 child in slot 31. Its release calls release on that child
                // without a null check, so slot 31 must still hold it at teardown.
                this.slots[31] = new Sprite2(83);
                return;
            case 72:
                Board.initObject((short) 72, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            case 73:
                Board.initObject((short) 73, 3, 0, -1, 0, -1, 0, -1, this);
                // Type 73 starts flags, height and x at -1.
                this.flags = (short) -1;
                this.height = (short) -1;
                this.x = (short) -1;
                return;
            case 75:
                Board.initObject((short) 75, 22, 0, -1, 0, -1, 0, -1, this);
                return;
            case 76:
                Board.initObject((short) 76, 1, 0, -1, 1, 0, 0, -1, this);
                Board.setInt(0, 0, this);
                // Type 76 zeroes int 0 before extendState(3) runs.
                BoardRenderer.extendState(3, this);
                return;
            case 78:
                Board.initObject((short) 78, 2, 0, -1, 1, 0, 0, -1, this);
                return;
            case 80:
                Board.initObject((short) 80, 4, 0, -1, 1, 0, 0, -1, this);
                return;
            case 83:
                Board.initObject((short) 83, 6, 0, -1, 2, 0, 0, -1, this);
                this.slots[5] = null;
                // Type 83 shares slot 0 of the root's slot 12 object; its release tests and
                // removes effects 8 and 9 on that shared object.
                this.slots[1] = ((Sprite2) Board.getRoot().slots[12]).slots[0];
                return;
            case 84:
                Board.initObject((short) 84, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 85:
                Board.initObject((short) 85, 1, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = null;
                this.flags = (short) 11;
                this.height = (short) 2;
                // The five shorts are staged in a local array and copied one by one into a new
                // five-element array in slot 0; flags is 11 and height 2.
                short[] iArr = new short[5];
                iArr[0] = 9;
                iArr[1] = 11;
                iArr[2] = 12;
                iArr[3] = 14;
                iArr[4] = 19;
                this.slots[0] = new short[5];
                for (int i = 0; i < 5; i++) {
                    ((short[]) this.slots[0])[i] = iArr[i];
                }
                return;
            case 86:
                Board.initObject((short) 86, 1, 0, -1, 1, 0, 0, -1, this);
                Board.setInt(0, 0, this);
                return;
            case 87:
                Board.initObject((short) 87, 1, 0, -1, 1, 0, 0, -1, this);
                BoardRenderer.releaseNode(this);
                return;
            case 89:
                Board.initObject((short) 89, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 91:
                Board.initObject((short) 91, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 93:
                Board.initObject((short) 93, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(1, 18, this);
                return;
            case 95:
                Board.initObject((short) 95, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 96:
                Board.initObject((short) 96, 34, 4, 0, 28, 1, 0, -1, this);
                Board.rebuildSlots(this);
                this.slots[32] = null;
                this.slots[31] = null;
                BoardRenderer.setIntFieldAt(26, -1, this);
                BoardRenderer.setIntFieldAt(25, -1, this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(14, 1179684, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 97:
                Board.initObject((short) 97, 14, 0, -1, 2, 0, 0, -1, this);
                // Type 97 puts a fixed constant in int 0; type 99 below does the same with its own
                // constant and also sets int 2 to 1000.
                Board.setInt(0, -2141683651, this);
                return;
            case 98:
                Board.initObject((short) 98, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 99:
                Board.initObject((short) 99, 10, 0, -1, 3, 0, 0, -1, this);
                Board.setInt(2, 1000, this);
                Board.setInt(0, -2141847492, this);
                return;
            case 102:
                Board.initObject((short) 102, 33, 5, 0, 24, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(14, 1114146, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 103:
                Board.initObject((short) 103, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = null;
                this.height = (short) 255;
                // Type 103 builds a type 60 child, takes x from masterGain and publishes itself as
                // slot 4 of Board.root. It ends with a one-element array holding a type 58 child,
                // which in turn holds a type 137 child whose y is 255.
                this.slots[0] = new Sprite2(60);
                this.x = Board.masterGain(this);
                Board.root.slots[4] = this;
                Sprite2[] children = new Sprite2[1];
                for (int i = 0; i < 1; i++) {
                    children[i] = new Sprite2(58);
                }
                this.slots[1] = children;
                return;
            case 104:
                Board.initObject((short) 104, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(1, 18, this);
                return;
            case 105:
                Board.initObject((short) 105, 4, 2, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                return;
            case 106:
                Board.initObject((short) 106, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 107:
                Board.initObject((short) 107, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 109:
                Board.initObject((short) 109, 11, 7, 0, 7, 1, 0, -1, this);
                this.slots[9] = null;
                this.slots[6] = null;
                this.slots[7] = null;
                this.slots[5] = null;
                this.slots[10] = null;
                this.slots[2] = null;
                this.slots[3] = null;
                this.slots[4] = null;
                this.slots[8] = null;
                Board.setShort(2, (short) -1, this);
                Board.setShort(4, (short) 8, this);
                Board.setShort(3, (short) 4, this);
                BoardRenderer.setIntFieldAt(1, -1, this);
                BoardRenderer.setIntFieldAt(4, -1, this);
                // After nine slots are nulled and shorts 2, 3 and 4 and int fields 1 and 4 are
                // set, five arrays are allocated: 14 ints, 32 bytes, 8 ints, 14 booleans and 32
                // shorts. All of them exist before initTables is called.
                this.slots[8] = new int[14];
                this.slots[4] = new byte[32];
                this.slots[9] = new int[8];
                this.slots[2] = new boolean[14];
                this.slots[10] = new short[32];
                Board.initTables(this);
                return;
            case 110:
                Board.initObject((short) 110, 2, 0, -1, 2, 0, 0, -1, this);
                this.slots[1] = null;
                // Built from its kind alone, type 110 holds int 0 = 32 and no array, unlike the
                // three-int form, which can allocate one.
                Board.setInt(0, 32, this);
                return;
            case 111:
                Board.initObject((short) 111, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(1, 18, this);
                return;
            case 112:
                Board.initObject((short) 112, 4, 0, -1, 1, 0, 0, -1, this);
                BoardRenderer.clearLink(this);
                return;
            case 115:
                Board.initObject((short) 115, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 117:
                Board.initObject((short) 117, 6, 4, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                return;
            case 118:
                Board.initObject((short) 118, 35, 5, 0, 32, 1, 0, -1, this);
                Board.rebuildSlots(this);
                this.slots[31] = null;
                this.slots[33] = null;
                this.slots[34] = null;
                BoardRenderer.setIntFieldAt(30, -1, this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(28, -1, this);
                BoardRenderer.setIntFieldAt(29, -1, this);
                BoardRenderer.setIntFieldAt(14, 1048608, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 119:
                Board.initObject((short) 119, 2, 0, -1, 3, 0, 0, -1, this);
                BoardRenderer.initVectorSlot(this);
                return;
            case 120:
                Board.initObject((short) 120, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 121:
                Board.initObject((short) 121, 1, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = null;
                // Type 121 holds ten Cell references, all null; the type 21 grid creates forty of
                // these objects, one per row.
                this.slots[0] = new Cell[10];
                for (int i = 0; i < 10; i++) {
                    ((Cell[]) this.slots[0])[i] = null;
                }
                return;
            case 123:
                Board.initObject((short) 123, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 126:
                Board.initObject((short) 126, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[2] = null;
                this.slots[0] = null;
                return;
            case 127:
                Board.initObject((short) 127, 6, 0, -1, 0, -1, 0, -1, this);
                this.slots[5] = null;
                this.slots[4] = null;
                this.slots[1] = null;
                this.flags = (short) -1;
                return;
            case 128:
                Board.initObject((short) 128, 5, 4, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                return;
            case 131:
                Board.initObject((short) 131, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 132:
                Board.initObject((short) 132, 10, 7, 2, 4, 5, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                BoardRenderer.setShortField2At(4, (short) 1, this);
                // Short 4 is set to 1 above and to 0 two lines below, so it ends at 0. Ints 2 and
                // 3 written through setInt5 are -1, and short 6 is 1.
                Board.setInt5(2, -1, this);
                Board.setInt5(3, -1, this);
                BoardRenderer.setShortField2At(6, (short) 1, this);
                BoardRenderer.setShortField2At(4, (short) 0, this);
                return;
            case 133:
                Board.initObject((short) 133, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 134:
                Board.initObject((short) 134, 11, 0, -1, 6, 0, 0, -1, this);
                // Type 134 passes fixed buffer arguments, then sets int 4 to 6 and int 3 to 2; its
                // release removes slot 7 from the root's slot 8 list when slot 7 is set.
                BoardRenderer.initBuffers(22, -2139389876, this);
                Board.setInt(4, 6, this);
                Board.setInt(3, 2, this);
                return;
            case 135:
                Board.initObject((short) 135, 0, 0, -1, 0, -1, 0, -1, this);
                // Type 135 has no slots of its own; building it writes 5 into root values 20 and
                // 26 and 6 into values 22, 23 and 27.
                Board.setValue(20, 5, Board.getRoot());
                Board.setValue(26, 5, Board.getRoot());
                Board.setValue(22, 6, Board.getRoot());
                Board.setValue(23, 6, Board.getRoot());
                Board.setValue(27, 6, Board.getRoot());
                return;
            case 136:
                Board.initObject((short) 136, 9, 0, -1, 2, 0, 0, -1, this);
                return;
            case 137:
                Board.initObject((short) 137, 3, 0, -1, 1, 0, 0, -1, this);
                // Type 137 starts y at 255.
                this.y = (short) 255;
                return;
            case 139:
                Board.initObject((short) 139, 3, 0, -1, 5, 0, 0, -1, this);
                this.slots[2] = null;
                // Type 139 zeroes int 0, pairs itself with a type 117 child in slot 1 and ends
                // with a 13-int array in slot 2.
                Board.setInt(0, 0, this);
                this.slots[1] = new Sprite2(117);
                ((Sprite2) this.slots[1]).slots[5] = this;
                this.slots[2] = new int[13];
                return;
            case 141:
                Board.initObject((short) 141, 38, 6, 0, 30, 1, 0, -1, this);
                Board.rebuildSlots(this);
                this.slots[31] = null;
                BoardRenderer.setIntFieldAt(29, -1, this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(25, -1, this);
                BoardRenderer.setIntFieldAt(28, -1, this);
                BoardRenderer.setIntFieldAt(26, -1, this);
                Board.setShort(5, (short) -1, this);
                // Type 141 nulls slot 31 and marks int fields 24, 25, 26, 28 and 29 and short 5 as
                // -1, then sets fields 14 and 19.
                BoardRenderer.setIntFieldAt(14, 786456, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 142:
                Board.initObject((short) 142, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 143:
                Board.initObject((short) 143, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 144:
                Board.initObject((short) 144, 4, 0, -1, 3, 0, 0, -1, this);
                this.slots[3] = null;
                this.slots[2] = null;
                Board.setInt(1, -1, this);
                // Type 144: slot 3 is a single row of 128 ints, slot 2 holds the values 1 to 6 in
                // order, int 1 is -1 and slot 1 is the paired type 117 child.
                this.slots[3] = new int[1][128];
                this.slots[2] = new int[6];
                ((int[]) this.slots[2])[0] = 1;
                ((int[]) this.slots[2])[1] = 2;
                ((int[]) this.slots[2])[2] = 3;
                ((int[]) this.slots[2])[3] = 4;
                ((int[]) this.slots[2])[4] = 5;
                ((int[]) this.slots[2])[5] = 6;
                this.slots[1] = new Sprite2(117);
                ((Sprite2) this.slots[1]).slots[5] = this;
                return;
            case 147:
                Board.initObject((short) 147, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 149:
                Board.initObject((short) 149, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = null;
                this.slots[2] = null;
                Attributes empty = new Attributes();
                // Type 149 holds a type 30 table built from the text "gamelib" and two parallel
                // 86-element arrays, a Sprite2 array in slot 1 and an int array in slot 2.
                this.slots[0] = new Sprite2(Board.append(Board.toText("gamelib").data, empty), 30);
                this.slots[1] = new Sprite2[86];
                this.slots[2] = new int[86];
                return;
            case 150:
                Board.initObject((short) 150, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 152:
                Board.initObject((short) 152, 3, 0, -1, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                // Type 152 keeps its colour as three shorts in slot 2; draw fills its box with
                // them and loadFrom reads them with readShorts.
                this.slots[2] = new short[3];
                return;
            case 153:
                Board.initObject((short) 153, 32, 4, 0, 29, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(28, -1, this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(26, -1, this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(14, 884763, this);
                BoardRenderer.setIntFieldAt(19, 1, this);
                // Type 153 also owns a type 83 child in slot 31, which its release calls release
                // on before anything else.
                this.slots[31] = new Sprite2(83);
                return;
            case 154:
                Board.initObject((short) 154, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(1, 18, this);
                return;
            case 155:
                Board.initObject((short) 155, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[2] = null;
                return;
            case 156:
                Board.initObject((short) 156, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 157:
                Board.initObject((short) 157, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 158:
                Board.initObject((short) 158, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 159:
                Board.initObject((short) 159, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 160:
                Board.initObject((short) 160, 1, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = new Sprite2(115);
                return;
            case 165:
                Board.initObject((short) 165, 2, 0, -1, 1, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(0, -1, this);
                this.slots[1] = new int[9];
                // Type 165 starts int 0 at -1, allocates nine ints in slot 1 and then resets
                // entries 8, 7, 5, 4 and 2, in that order.
                Board.resetEntry(8, this);
                Board.resetEntry(7, this);
                Board.resetEntry(5, this);
                Board.resetEntry(4, this);
                Board.resetEntry(2, this);
                return;
            case 166:
                Board.initObject((short) 166, 14, 0, -1, 18, 0, 0, -1, this);
                Board.setInt(12, -1, this);
                Board.setInt(7, -1, this);
                Board.setInt(6, -1, this);
                this.height = (short) 1;
                Board.setInt(11, -1, this);
                Board.setInt(17, 0, this);
                Board.setInt(0, 1, this);
                Board.setInt(3, -1, this);
                // Slot 11 is a three-int array filled with -1 by a loop over its length. Ints 3,
                // 6, 7, 11 and 12 also start at -1, int 0 at 1 and int 17 at 0.
                this.slots[11] = new int[3];
                for (int i = 0; i < ((int[]) this.slots[11]).length; i++) {
                    ((int[]) this.slots[11])[i] = -1;
                }
                return;
            case 168:
                Board.initObject((short) 168, 31, 6, 0, 28, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(26, -1, this);
                BoardRenderer.setIntFieldAt(14, 950301, this);
                BoardRenderer.setIntFieldAt(19, 2, this);
                return;
            case 169:
                Board.initObject((short) 169, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 174:
                Board.initObject((short) 174, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 177:
                Board.initObject((short) 177, 32, 4, 0, 31, 1, 0, -1, this);
                Board.rebuildSlots(this);
                BoardRenderer.setIntFieldAt(27, -1, this);
                BoardRenderer.setIntFieldAt(25, -1, this);
                BoardRenderer.setIntFieldAt(30, -1, this);
                BoardRenderer.setIntFieldAt(28, -1, this);
                BoardRenderer.setIntFieldAt(29, -1, this);
                BoardRenderer.setIntFieldAt(24, -1, this);
                BoardRenderer.setIntFieldAt(26, -1, this);
                BoardRenderer.setIntFieldAt(14, 983070, this);
                BoardRenderer.setIntFieldAt(19, 1, this);
                return;
            case 181:
                Board.initObject((short) 181, 3, 0, -1, 3, 0, 0, -1, this);
                // Kind 181 here builds the list with initVectorSlot and leaves slot 2 empty; the
                // two-int constructor with count 181 also sizes both parts.
                BoardRenderer.initVectorSlot(this);
                this.slots[2] = null;
                return;
            case 182:
                Board.initObject((short) 182, 3, 0, -1, 0, -1, 0, -1, this);
                // Type 182 starts with an empty string in slot 1 and a type 123 child in slot 0.
                // loadFrom for type 45 replaces slot 1 with a MIME type, and loadFrom for type 182
                // replaces slot 0 with the result of readData.
                this.slots[1] = new String();
                this.slots[0] = new Sprite2(123);
                return;
            default:
                // Every kind without a case becomes type 185 with flags 0; release for type 185
                // also leaves flags at 0.
                Board.initObject((short) 185, 6, 0, -1, 6, 0, 0, -1, this);
                this.flags = (short) 0;
                return;
        }
    }

    /**
     * Picks one of three types by count. Count 181 gives the short-pair list, 81 gives type 81
     * with a table of type 112 objects, and any other count gives type 146 holding row bytes. row
     * sets a size in every branch.
     */
    public Sprite2(int row, int count) {
        if (count != 181) {
            if (count != 81) {
                Board.initObject((short) 146, 2, 0, -1, 2, 0, 0, -1, this);
                this.slots[1] = null;
                Board.setInt(0, row, this);
                // Type 146 records row in int 0 and allocates exactly row bytes; a negative row
                // throws NegativeArraySizeException.
                this.slots[1] = new byte[row];
                return;
            }
            Board.initObject((short) 81, 8, 0, -1, 5, 0, 0, -1, this);
            this.slots[6] = null;
            this.slots[3] = null;
            this.slots[1] = null;
            this.slots[7] = null;
            this.slots[4] = null;
            this.slots[5] = null;
            Board.setInt(0, row, this);
            // Type 81: int 0 is row and int 3 is 50; slots 1 and 3 to 7 are nulled first and then
            // replaced below.
            Board.setInt(3, 50, this);
            this.slots[3] = new Sprite2[10];
            for (int i = 0; i < 10; i++) {
                ((Sprite2[]) this.slots[3])[i] = null;
            }
            this.slots[6] = new int[17];
            for (int i = 0; i < 17; i++) {
                ((int[]) this.slots[6])[i] = -1;
            }
            // The table in slot 1 is sized and filled by reading int field 3 back through
            // getIntField0, the field set to 50 just above. Each entry is a new type 112 object
            // whose link is cleared in its constructor.
            this.slots[1] = new Sprite2[BoardRenderer.getIntField0(3, this)];
            for (int i = 0; i < BoardRenderer.getIntField0(3, this); i++) {
                ((Sprite2[]) this.slots[1])[i] = new Sprite2(112);
            }
            // Slot 4 takes its length from int field 0, that is row, and is left full of nulls;
            // slot 5 holds four null references.
            this.slots[4] = new Sprite2[BoardRenderer.getIntField0(0, this)];
            this.slots[5] = new Sprite2[4];
            return;
        }
        Board.initObject((short) 181, 3, 0, -1, 3, 0, 0, -1, this);
        BoardRenderer.initVectorSlot(this);
        this.slots[2] = null;
        // Two shorts per list element: row 5 gives a ten-short array and a Vector of size 5,
        // padded with nulls, the same pairing loadFrom keeps for type 181.
        this.slots[2] = new short[row * 2];
        ((Vector) this.slots[1]).setSize(row);
    }

    /**
     * Detaches and frees what the object's type holds, chosen by state. Children are usually
     * released or freed and their slot then set to null, so a second call skips them. Parent links
     * are cut with setParent or setNodeParent given null, and most types finish with releaseView,
     * releaseControl, flushPending or releaseResources. Types without a case use dispose plus the
     * generic cleanup of slots 1, 3, 4, 7 and 8.
     */
    public void release() {
        switch (this.state) {
            case 1:
                // The count comes from int field 28 and the same index walks slots 31 and 32, so
                // both must be Node arrays at least that long. Each non-null node is detached from
                // its parent before its entry is cleared.
                for (int i = 0; i < BoardRenderer.getIntField1(28, this); i++) {
                    if (((Node[]) this.slots[31])[i] != null) {
                        BoardRenderer.setNodeParent(null, ((Node[]) this.slots[31])[i]);
                        ((Node[]) this.slots[31])[i] = null;
                    }
                    if (((Node[]) this.slots[32])[i] != null) {
                        BoardRenderer.setNodeParent(null, ((Node[]) this.slots[32])[i]);
                        ((Node[]) this.slots[32])[i] = null;
                    }
                }
                // Handlers 7, 11 and 10 are dropped from slot 4 only when slot 4 is set.
                if (this.slots[4] != null) {
                    Board.dropHandler((byte) 7, (Sprite2) this.slots[4]);
                    Board.dropHandler((byte) 11, (Sprite2) this.slots[4]);
                    Board.dropHandler((byte) 10, (Sprite2) this.slots[4]);
                }
                this.slots[33] = null;
                this.slots[34] = null;
                Board.releaseView(this);
                return;
            case 3:
                // Types 3 and 129 are released the same way, through releaseSlots.
                BoardRenderer.releaseSlots(this);
                return;
            case 9:
                // Inside case 9 this test is always false, so releaseMarkers always runs here.
                if (this.state != 9) {
                    BoardRenderer.releaseBuffers(this);
                } else {
                    Board.releaseMarkers(this);
                }
                Board.releaseView(this);
                return;
            case 11:
                // Slot 11 is detached and cleared, slot 8 is freed but its reference kept, and
                // releaseResources runs last; types 77 and 163 follow the same steps.
                if (this.slots[11] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[11]);
                    this.slots[11] = null;
                }
                if (this.slots[8] != null) {
                    Board.free((Sprite2) this.slots[8]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 16:
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                if (this.slots[13] != null) {
                    ((Sprite2) this.slots[13]).release();
                    this.slots[13] = null;
                }
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                BoardRenderer.flushPending(this);
                return;
            case 21:
                // Type 21 first flushes its two type 160 children, then walks the Cache from
                // firstCell along the next links and releases the content of each cell that has
                // one.
                BoardRenderer.flushAll((Sprite2) this.slots[3]);
                BoardRenderer.flushAll((Sprite2) this.slots[4]);
                for (Cell d = Board.firstCell((Cache) this.slots[1]); d != null; d = d.next) {
                    if (d.content != null) {
                        d.content.release();
                    }
                }
                return;
            case 22:
                if (this.slots[1] != null) {
                    // The parent link is cut only when slot 1 reports it has loaded, but slot 1 is
                    // freed and cleared either way.
                    if (BoardRenderer.hasLoaded((Sprite2) this.slots[1])) {
                        BoardRenderer.setParent(null, this);
                    }
                    Board.free((Sprite2) this.slots[1]);
                    this.slots[1] = null;
                }
                return;
            case 25:
                // Type 25 detaches itself when slot 4 is set, releases children 1 and 2 and frees
                // slot 0, clearing each slot after its step.
                if (this.slots[4] != null) {
                    BoardRenderer.setParent(null, this);
                }
                if (this.slots[1] != null) {
                    ((Sprite2) this.slots[1]).release();
                    this.slots[1] = null;
                }
                if (this.slots[2] != null) {
                    ((Sprite2) this.slots[2]).release();
                    this.slots[2] = null;
                }
                if (this.slots[0] != null) {
                    Board.free((Sprite2) this.slots[0]);
                    this.slots[0] = null;
                }
                return;
            case 26:
                // Short 4 is set to 1 before cleanup when slot 3 has slot 6 active. The two node
                // arrays are then walked with separate counts, from int fields 26 and 31.
                if (BoardRenderer.isSlotActive((byte) 6, (Sprite2) this.slots[3])) {
                    Board.setShort(4, (short) 1, this);
                }
                for (int i = 0; i < BoardRenderer.getIntField1(26, this); i++) {
                    if (((Node[]) this.slots[31])[i] != null) {
                        BoardRenderer.setNodeParent(null, ((Node[]) this.slots[31])[i]);
                        ((Node[]) this.slots[31])[i] = null;
                    }
                }
                for (int i = 0; i < BoardRenderer.getIntField1(31, this); i++) {
                    if (((Node[]) this.slots[32])[i] != null) {
                        BoardRenderer.setNodeParent(null, ((Node[]) this.slots[32])[i]);
                        ((Node[]) this.slots[32])[i] = null;
                    }
                }
                if (this.slots[4] != null) {
                    Board.dropHandler((byte) 6, (Sprite2) this.slots[4]);
                    Board.dropHandler((byte) 7, (Sprite2) this.slots[4]);
                }
                this.slots[33] = null;
                this.slots[34] = null;
                Board.releaseView(this);
                return;
            case 32:
                // Slot 10 is dropped before releaseControl, as in types 49, 108, 134 and 172.
                this.slots[10] = null;
                Board.releaseControl(this);
                return;
            case 33:
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                if (this.slots[13] != null) {
                    ((Sprite2) this.slots[13]).release();
                    this.slots[13] = null;
                }
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                BoardRenderer.flushPending(this);
                return;
            case 35:
            case 100:
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                BoardRenderer.flushPending(this);
                return;
            case 36:
                // Type 36 cuts its own parent link and drops slot 4, the optional centre colour
                // that draw checks.
                BoardRenderer.setParent(null, this);
                this.slots[4] = null;
                return;
            case 47:
            case 161:
                // Types 47 and 161 detach slot 16 of the root's slot 12 object, so that object
                // must still exist when they are released.
                Board.detach((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[16]);
                BoardRenderer.flushPending(this);
                return;
            case 49:
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                this.slots[10] = null;
                Board.releaseControl(this);
                return;
            case 52:
                // Type 52 drops slots 32 and 33 and leaves slot 31, its five-int array, in place.
                this.slots[32] = null;
                this.slots[33] = null;
                Board.releaseView(this);
                return;
            case 57:
                if (this.slots[11] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[11]);
                    this.slots[11] = null;
                }
                // Type 57 differs from types 11 and 77 only in also releasing and clearing slot 9;
                // slot 8 is freed but its reference kept.
                if (this.slots[9] != null) {
                    ((Sprite2) this.slots[9]).release();
                    this.slots[9] = null;
                }
                if (this.slots[8] != null) {
                    Board.free((Sprite2) this.slots[8]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 61:
            case 68:
            case 168:
                // Types 61, 68 and 168 hold nothing beyond the view, so releaseView is all they
                // need.
                Board.releaseView(this);
                return;
            case 69:
                // Children in slots 31 and 32 are only detached from their parent, not released.
                if (this.slots[31] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[31]);
                    this.slots[31] = null;
                }
                if (this.slots[32] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[32]);
                    this.slots[32] = null;
                }
                Board.releaseView(this);
                return;
            case 71:
                if (this.slots[4] != null) {
                    // Handler 5 is dropped and slot 32 detached. Effect 12 is removed from slot 3
                    // only while its flag is set, and the type 83 child in slot 31 is released
                    // without a null check, so it must still be the child the constructor made.
                    Board.dropHandler((byte) 5, (Sprite2) this.slots[4]);
                }
                if (this.slots[32] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[32]);
                    this.slots[32] = null;
                }
                if (Board.hasFlag((byte) 12, (Sprite2) this.slots[3])) {
                    Board.removeEffect((byte) 12, (Sprite2) this.slots[3]);
                }
                ((Sprite2) this.slots[31]).release();
                Board.releaseView(this);
                return;
            case 73:
                // Type 73 detaches slot 0 and removes slot 2 from the list held in the root's slot
                // 8; neither slot is cleared afterwards.
                if (this.slots[0] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[0]);
                }
                if (this.slots[2] != null) {
                    BoardRenderer.removeFromList((Sprite2) this.slots[2], (Sprite2) Board.getRoot().slots[8]);
                }
                return;
            case 77:
                if (this.slots[11] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[11]);
                    this.slots[11] = null;
                }
                if (this.slots[8] != null) {
                    Board.free((Sprite2) this.slots[8]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 79:
                // When the metric is 18, the labels the soft buttons lent element 27 (slots 12
                // and 13) are moved back under their buttons (still held in slots 6 and 5) and
                // brought to the front.
                if (BoardRenderer.fetchMetric(this) == 18) {
                    BoardRenderer.setParent((Sprite2) ((Sprite2) this.slots[6]).slots[0], (Sprite2) this.slots[12]);
                    BoardRenderer.moveToFront((Sprite2) this.slots[12]);
                    this.slots[12] = null;
                    BoardRenderer.setParent((Sprite2) ((Sprite2) this.slots[5]).slots[0], (Sprite2) this.slots[13]);
                    BoardRenderer.moveToFront((Sprite2) this.slots[13]);
                    this.slots[13] = null;
                }
                // The overlay is slot 20 of the root's slot 12 object. It is cleared on every
                // release of this type, and bit 0 of its int 0 decides whether the slot range and
                // three event slots are freed.
                BoardRenderer.clearOverlay((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[20]);
                Sprite2 overlay = (Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[20];
                if ((BoardRenderer.getIntField0(0, overlay) & 1) != 0) {
                    Sprite2 root = Board.getRoot();
                    Sprite2 events = (Sprite2) ((Sprite2) root.slots[12]).slots[8];
                    BoardRenderer.clearSlotRange((byte) 0, 1, (Sprite2) ((Sprite2) root.slots[12]).slots[0]);
                    BoardRenderer.freeSlot(-2138570670, events);
                    BoardRenderer.freeSlot(2654289, events);
                    BoardRenderer.freeSlot(1769526, events);
                    // Only bit 0 is cleared: an int 0 of 5 becomes 4, so the next release of this
                    // type skips the block unless the bit is set again.
                    Board.setInt(0, BoardRenderer.getIntField0(0, overlay) & ~1, overlay);
                }
                BoardRenderer.flushPending(this);
                return;
            case 80:
                // Type 80 follows type 22 without the loaded test: slot 3 decides whether the
                // object detaches itself, and slot 1 is freed and cleared.
                if (this.slots[3] != null) {
                    BoardRenderer.setParent(null, this);
                }
                if (this.slots[1] != null) {
                    Board.free((Sprite2) this.slots[1]);
                    this.slots[1] = null;
                }
                return;
            case 83:
                if (this.slots[4] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[4]);
                }
                // Effects 8 and 9 are removed together, guarded only by the flag for 8, on the
                // root-shared object the constructor put in slot 1.
                if (Board.hasFlag((byte) 8, (Sprite2) this.slots[1])) {
                    Board.removeEffect((byte) 8, (Sprite2) this.slots[1]);
                    Board.removeEffect((byte) 9, (Sprite2) this.slots[1]);
                }
                return;
            case 96:
                // cycleState runs only when slot 3 has both flag 5 and state 5.
                if (Board.hasFlag((byte) 5, (Sprite2) this.slots[3]) && BoardRenderer.hasState((byte) 5, (Sprite2) this.slots[3])) {
                    BoardRenderer.cycleState(this);
                }
                // Slot 4 is tested twice; while it is set, handler 5 is dropped and then handlers
                // 13 and 14.
                if (this.slots[4] != null) {
                    Board.dropHandler((byte) 5, (Sprite2) this.slots[4]);
                }
                if (this.slots[4] != null) {
                    Board.dropHandler((byte) 13, (Sprite2) this.slots[4]);
                    Board.dropHandler((byte) 14, (Sprite2) this.slots[4]);
                }
                if (this.slots[32] != null) {
                    // Slot 32 is walked up to the count in int field 27 and then cleared; slot 31
                    // below is walked over a fixed ten entries.
                    for (int i = 0; i < BoardRenderer.getIntField1(27, this); i++) {
                        if (((Node[]) this.slots[32])[i] != null) {
                            BoardRenderer.setNodeParent(null, ((Node[]) this.slots[32])[i]);
                            ((Node[]) this.slots[32])[i] = null;
                        }
                    }
                    this.slots[32] = null;
                }
                if (this.slots[31] != null) {
                    for (int i = 0; i < 10; i++) {
                        if (((Node[]) this.slots[31])[i] != null) {
                            BoardRenderer.setNodeParent(null, ((Node[]) this.slots[31])[i]);
                            ((Node[]) this.slots[31])[i] = null;
                        }
                    }
                }
                this.slots[31] = null;
                Board.releaseView(this);
                return;
            case 102:
                if (this.slots[32] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[32]);
                    this.slots[32] = null;
                }
                if (this.slots[31] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[31]);
                    this.slots[31] = null;
                }
                Board.releaseView(this);
                return;
            case 108:
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                this.slots[10] = null;
                Board.releaseControl(this);
                return;
            case 118:
                if (this.slots[31] != null) {
                    // Type 118 walks ten entries, detaching nodes and clearing rows of the short
                    // tables in slots 33 and 34. Whenever slot 31 is set, those two must be arrays
                    // of at least ten rows.
                    for (int i = 0; i < 10; i++) {
                        if (((Node[]) this.slots[31])[i] != null) {
                            BoardRenderer.setNodeParent(null, ((Node[]) this.slots[31])[i]);
                            ((Node[]) this.slots[31])[i] = null;
                        }
                        ((short[][]) this.slots[33])[i] = null;
                        ((short[][]) this.slots[34])[i] = null;
                    }
                }
                this.slots[31] = null;
                this.slots[33] = null;
                this.slots[34] = null;
                if (this.slots[4] != null) {
                    Board.dropHandler((byte) 7, (Sprite2) this.slots[4]);
                }
                this.slots[32] = null;
                Board.releaseView(this);
                return;
            case 122:
                BoardRenderer.flushPending(this);
                return;
            case 125:
                if (this.slots[11] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[11]);
                    this.slots[11] = null;
                }
                // Type 125 swaps the roles of slots 8 and 9 compared with type 57: slot 8 is
                // released and cleared, while slot 9 is freed and kept.
                if (this.slots[8] != null) {
                    ((Sprite2) this.slots[8]).release();
                    this.slots[8] = null;
                }
                if (this.slots[9] != null) {
                    Board.free((Sprite2) this.slots[9]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 127:
                // stop runs before slot 2 is freed and cleared.
                Board.stop(this);
                if (this.slots[2] != null) {
                    Board.free((Sprite2) this.slots[2]);
                    this.slots[2] = null;
                }
                return;
            case 129:
                BoardRenderer.releaseSlots(this);
                return;
            case 134:
                if (this.slots[7] != null) {
                    // Type 134 removes slot 7 from the root's slot 8 list, the same list type 73
                    // uses, then drops slot 10 before releaseControl.
                    BoardRenderer.removeFromList((Sprite2) this.slots[7], (Sprite2) Board.getRoot().slots[8]);
                }
                this.slots[10] = null;
                Board.releaseControl(this);
                return;
            case 140:
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                this.slots[14] = null;
                BoardRenderer.flushPending(this);
                return;
            case 141:
                // Inside this case state is 141, so the test passes and releaseBuffers runs;
                // releaseMarkers is not reached from here.
                if (this.state != 9) {
                    BoardRenderer.releaseBuffers(this);
                } else {
                    Board.releaseMarkers(this);
                }
                this.slots[31] = null;
                Board.releaseView(this);
                return;
            case 153:
                ((Sprite2) this.slots[31]).release();
                if (this.slots[4] != null) {
                    if (BoardRenderer.hasState((byte) 5, (Sprite2) this.slots[3])) {
                        BoardRenderer.cycleState(this);
                    }
                    Board.dropHandler((byte) 5, (Sprite2) this.slots[4]);
                }
                Board.releaseView(this);
                return;
            case 155:
                if (this.slots[0] != null) {
                    Board.free((Sprite2) this.slots[0]);
                    this.slots[0] = null;
                }
                return;
            case 162:
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                if (this.slots[13] != null) {
                    ((Sprite2) this.slots[13]).release();
                    this.slots[13] = null;
                }
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                BoardRenderer.flushPending(this);
                return;
            case 163:
                if (this.slots[11] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[11]);
                    this.slots[11] = null;
                }
                if (this.slots[8] != null) {
                    Board.free((Sprite2) this.slots[8]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 164: {
                Sprite2 game = Board.getRoot();
                // resetGame runs on the root first. Then each of the first 29 entries of the
                // root's slot 10 short table that equals its own index is set to 0: entry 5
                // holding 5 becomes 0, entry 5 holding 7 is kept.
                Board.resetGame(game);
                for (short s = 0; s < 29; s++) {
                    if (((short[]) game.slots[10])[s] == s) {
                        ((short[]) game.slots[10])[s] = 0;
                    }
                }
                // Music on slot 15 of the root's slot 12 object is closed, and the object in slot
                // 0 of that object's slot 1 child is freed and cleared.
                BoardRenderer.closeMusic((Sprite2) ((Sprite2) game.slots[12]).slots[15]);
                Sprite2 panelChild = (Sprite2) ((Sprite2) ((Sprite2) game.slots[12]).slots[15]).slots[1];
                if (panelChild.slots[0] != null) {
                    Board.free((Sprite2) panelChild.slots[0]);
                    panelChild.slots[0] = null;
                }
                // Owned children are released and cleared in a fixed order: 22, 18, 19, 20, 21 and
                // 17, then 15 only when it reports loaded.
                if (this.slots[22] != null) {
                    ((Sprite2) this.slots[22]).release();
                    this.slots[22] = null;
                }
                if (this.slots[18] != null) {
                    ((Sprite2) this.slots[18]).release();
                    this.slots[18] = null;
                }
                if (this.slots[19] != null) {
                    ((Sprite2) this.slots[19]).release();
                    this.slots[19] = null;
                }
                if (this.slots[20] != null) {
                    ((Sprite2) this.slots[20]).release();
                    this.slots[20] = null;
                }
                if (this.slots[21] != null) {
                    ((Sprite2) this.slots[21]).release();
                    this.slots[21] = null;
                }
                if (this.slots[17] != null) {
                    ((Sprite2) this.slots[17]).release();
                    this.slots[17] = null;
                }
                if (this.slots[15] != null && BoardRenderer.hasLoaded((Sprite2) this.slots[15])) {
                    ((Sprite2) this.slots[15]).release();
                }
                // Slot 15 is cleared even when it had not loaded and so was not released.
                this.slots[15] = null;
                // releaseChildren runs between the two groups, before slots 27 and 12 are released
                // and slots 30 and 29 detached.
                BoardRenderer.releaseChildren(this);
                if (this.slots[27] != null) {
                    ((Sprite2) this.slots[27]).release();
                    this.slots[27] = null;
                }
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                if (this.slots[30] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[30]);
                    this.slots[30] = null;
                }
                if (this.slots[29] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[29]);
                    this.slots[29] = null;
                }
                BoardRenderer.releaseEffects(this);
                if (this.slots[10] != null) {
                    // Slot 10 is the object the constructor borrowed from the root's slot 12, so
                    // this clears part of a shared object rather than one this type owns.
                    BoardRenderer.clearSlotRange((byte) 1, 3, (Sprite2) this.slots[10]);
                }
                // releaseSlots ends the teardown, as it does for types 3 and 129.
                BoardRenderer.releaseSlots(this);
                return;
            }
            case 167:
                if (this.slots[10] != null) {
                    // Types 167 and 179 detach slot 10 where types 11, 77 and 163 use slot 11;
                    // slot 8 is freed and its reference kept.
                    BoardRenderer.setParent(null, (Sprite2) this.slots[10]);
                    this.slots[10] = null;
                }
                if (this.slots[8] != null) {
                    Board.free((Sprite2) this.slots[8]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 171:
                Board.releaseControl(this);
                return;
            case 172:
                if (this.slots[11] != null) {
                    ((Sprite2) this.slots[11]).release();
                    this.slots[11] = null;
                }
                if (this.slots[12] != null) {
                    ((Sprite2) this.slots[12]).release();
                    this.slots[12] = null;
                }
                this.slots[10] = null;
                Board.releaseControl(this);
                return;
            case 175:
                // Slot 17 is released before the root's slot 16 object is detached, and slot 13
                // after; int 5 returns to -1, its value after construction.
                if (this.slots[17] != null) {
                    ((Sprite2) this.slots[17]).release();
                    this.slots[17] = null;
                }
                Board.detach((Sprite2) ((Sprite2) Board.getRoot().slots[12]).slots[16]);
                if (this.slots[13] != null) {
                    ((Sprite2) this.slots[13]).release();
                    this.slots[13] = null;
                }
                Board.setInt(5, -1, this);
                BoardRenderer.flushPending(this);
                return;
            case 177:
                if (this.slots[31] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[31]);
                    this.slots[31] = null;
                }
                Board.releaseView(this);
                return;
            case 178:
                BoardRenderer.releaseResources(this);
                return;
            case 179:
                if (this.slots[10] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[10]);
                    this.slots[10] = null;
                }
                if (this.slots[8] != null) {
                    Board.free((Sprite2) this.slots[8]);
                }
                BoardRenderer.releaseResources(this);
                return;
            case 185:
                // A queued object is removed from the Vector in the root's slot 6, only its first
                // occurrence, and keeps slot 4; an unqueued one loses slot 4. Both paths end with
                // flags 0.
                if (Board.isQueued(this)) {
                    ((Vector) Board.root.slots[6]).removeElement(this);
                    this.flags = (short) 0;
                    return;
                }
                this.slots[4] = null;
                this.flags = (short) 0;
                return;
            default:
                // Generic teardown: dispose, detach slot 8, drop slot 7, release children 3 and 4
                // and free slot 1, clearing slots 3, 4 and 1 after their steps.
                BoardRenderer.dispose(this);
                if (this.slots[8] != null) {
                    BoardRenderer.setParent(null, (Sprite2) this.slots[8]);
                }
                this.slots[7] = null;
                if (this.slots[3] != null) {
                    ((Sprite2) this.slots[3]).release();
                    this.slots[3] = null;
                }
                if (this.slots[4] != null) {
                    ((Sprite2) this.slots[4]).release();
                    this.slots[4] = null;
                }
                if (this.slots[1] != null) {
                    Board.free((Sprite2) this.slots[1]);
                    this.slots[1] = null;
                }
                return;
        }
    }

    /**
     * Builds a layout object from transform: kind 27 gives type 27 with 9 slots and any other kind
     * gives type 59 with 10. Both run initLayout after initObject.
     */
    public Sprite2(int[] transform, int kind) {
        if (kind != 27) {
            Board.initObject((short) 59, 10, 3, 0, 3, 1, 0, -1, this);
            BoardRenderer.initLayout(transform, this);
            return;
        }
        Board.initObject((short) 27, 9, 3, 0, 3, 1, 0, -1, this);
        BoardRenderer.initLayout(transform, this);
    }

    /**
     * Stores the frame pattern and writes its part count into element 0 of the int array in slot
     * 2, which must already exist. Entries hold eight shorts per part, so 72 entries give 9 parts
     * and 24 give 3. draw for type 36 draws only the top row at 3 parts or fewer, adds sides and
     * bottom above 3, and draws part 8 as the centre above 8.
     */
    public void setPattern(Cursor pattern) {
        this.slots[3] = pattern;
        ((int[]) this.slots[2])[0] = ((Cursor) this.slots[3]).entries.length >> 3;
    }

    /**
     * Kind 100 gives type 100 and any other kind type 35; both pass all five numbers to
     * initQuestion, and release gives both the same cleanup of slot 11.
     */
    public Sprite2(int first, int second, int length, int p4, int p5, int kind) {
        if (kind != 100) {
            Board.initObject((short) 35, 12, 0, -1, 8, 0, 0, -1, this);
            BoardRenderer.initQuestion(first, second, length, p4, p5, this);
            return;
        }
        Board.initObject((short) 100, 12, 0, -1, 8, 0, 0, -1, this);
        BoardRenderer.initQuestion(first, second, length, p4, p5, this);
    }

    /**
     * Builds type 55 with the given flags. Slot 1 is the object in slot 9 of the root's slot 12
     * object, which is disabled here, and ints 0 and 1 start at 0.
     */
    public Sprite2(int x, byte flags) {
        Board.initObject((short) 55, 2, 0, -1, 2, 0, 0, -1, this);
        this.flags = flags;
        this.slots[1] = ((Sprite2) Board.getRoot().slots[12]).slots[9];
        Board.setEnabled(false, (Sprite2) this.slots[1]);
        Board.setInt(1, 0, this);
        Board.setInt(0, 0, this);
    }

    /**
     * which = 108 gives type 108 with 13 slots; any other value gives type 3 with 9 slots and also
     * sets int 3 to 1. Both take first and second as buffer arguments and size as int 4.
     */
    public Sprite2(int first, int second, int size, int which) {
        if (which != 108) {
            Board.initObject((short) 3, 9, 0, -1, 6, 0, 0, -1, this);
            BoardRenderer.initBuffers(first, second, this);
            Board.setInt(4, size, this);
            Board.setInt(3, 1, this);
            return;
        }
        Board.initObject((short) 108, 13, 0, -1, 5, 0, 0, -1, this);
        BoardRenderer.initBuffers(first, second, this);
        Board.setInt(4, size, this);
    }

    /**
     * Builds either type 30, a table over a copy of attrs, or, for which = 92, type 92, a stream
     * whose header sets its length fields.
     */
    public Sprite2(Attributes attrs, int which) {
        if (which != 92) {
            Board.initObject((short) 30, 4, 0, -1, 1, 0, 0, -1, this);
            this.slots[3] = null;
            this.slots[2] = new Attributes(attrs);
            BoardRenderer.initTable(this);
            return;
        }
        // Slot 2's text is assembled from attrs and the attributes looked up under 46 and 47, and
        // openStream(0) is called on it.
        Board.initObject((short) 92, 4, 0, -1, 5, 0, 0, -1, this);
        this.slots[1] = new byte[4];
        this.slots[2] = new Attributes();
        Attributes az = (Attributes) this.slots[2];
        Attributes bq = BoardRenderer.lookupAttribute((byte) 47);
        Attributes as = Board.append(attrs.data, bq);
        Board.appendAll(Board.append(BoardRenderer.lookupAttribute((byte) 46).data, as), az);
        Board.openStream(0, this);
        // Header fields are read only when openStream left something in slot 3; otherwise the int
        // fields keep the values set before.
        if (this.slots[3] != null) {
            Board.setInt(1, 4096, this);
            Board.setInt(4, BoardRenderer.getIntField0(1, this), this);
            int n1 = BoardRenderer.readInt(this);
            int n2 = BoardRenderer.readInt(this);
            // Int 2 is advanced by 8 once the two header ints have been read.
            Board.setInt(2, BoardRenderer.getIntField0(2, this) + 8, this);
            // The length is n2 when n1 is 0 and otherwise the smaller of the two: n1 = 0 and n2 =
            // 300 give 300, n1 = 120 and n2 = 300 give 120.
            int n = n1 == 0 ? n2 : Math.min(n1, n2);
            Board.setInt(4, n, this);
            Board.setInt(1, n2, this);
            Board.setInt(3, n, this);
            // After ints 4 and 3 take n and int 1 takes n2, seek(0) returns the stream to position
            // 0.
            Board.seek(0, this);
        }
    }

    /**
     * Builds type 38 and opens its store for item with the given kind and size, passing true as
     * the fourth argument.
     */
    public Sprite2(Attributes item, byte kind, int size) {
        Board.initObject((short) 38, 4, 0, -1, 4, 0, 0, -1, this);
        Board.openStore(item, kind, size, true, this);
    }

    /**
     * Builds type 49. After initBuffers the other five arguments go to ints in a crossed order: p3
     * to 6, p4 to 7, p5 to 8, p6 to 4 and p7 to 5. flags starts at 0.
     */
    public Sprite2(int first, int second, int p3, int p4, int p5, int p6, int p7) {
        Board.initObject((short) 49, 12, 0, -1, 9, 0, 0, -1, this);
        BoardRenderer.initBuffers(first, second, this);
        Board.setInt(6, p3, this);
        Board.setInt(7, p4, this);
        Board.setInt(4, p6, this);
        Board.setInt(8, p5, this);
        Board.setInt(5, p7, this);
        this.flags = (short) 0;
    }

    /**
     * Paints this object onto source by type. 152 fills its box with a colour, 36 draws a
     * nine-part frame from a Cursor pattern, 105 draws a Clip cropped or scaled, and 34 draws its
     * text. Every other type draws itself as a child with source shifted, clipped to its own box
     * when short 0 is set. On source, y, width and x are read as clip left, top and height, and
     * flags marks drawText calls.
     */
    public void draw(Sprite2 source) {
        short type = this.state;
        if (type != 152) {
            if (type != 36) {
                if (type != 105) {
                    if (type != 34) {
                        // source is shifted by the difference between this object's position and
                        // shorts 2 and 3, and the same amounts are taken off again after drawing;
                        // both shifts must run for source to end where it began.
                        short offsetX = (short) (this.x - BoardRenderer.getShortField2(2, this));
                        short offsetY = (short) (this.y - BoardRenderer.getShortField2(3, this));
                        BoardRenderer.shiftPosition(offsetX, offsetY, source);
                        // With short 0 set, the child is drawn only inside the intersection of
                        // source's clip, less its origin, and this object's box: a clip at 0,0 of
                        // 100 by 50 and a box at 90,40 of 20 by 20 leave a 10 by 10 area at 90,40.
                        if (BoardRenderer.getShortField2(0, this) != 0) {
                            short clipLeft = (short) (source.y - Board.originX(source));
                            short clipTop = (short) (source.width - Board.originY(source));
                            short clipWidth = Board.clipValue(0, source);
                            short clipHeight = source.x;
                            short left = BoardRenderer.getShortField2(2, this);
                            short newLeft = left;
                            short top = BoardRenderer.getShortField2(3, this);
                            short newTop = top;
                            short ownWidth = this.width;
                            int clipRight = clipLeft + clipWidth;
                            int right = left + ownWidth;
                            int clipBottom = clipTop + clipHeight;
                            int bottom = top + this.height;
                            if (clipLeft > left) {
                                newLeft = clipLeft;
                            }
                            if (clipTop > top) {
                                newTop = clipTop;
                            }
                            if (clipRight < right) {
                                right = clipRight;
                            }
                            if (clipBottom < bottom) {
                                bottom = clipBottom;
                            }
                            short visibleWidth = (short) (right - newLeft);
                            short visibleHeight = (short) (bottom - newTop);
                            // An empty or negative intersection draws nothing and leaves the clip
                            // untouched; otherwise the clip is narrowed for drawChild and then put
                            // back to the saved values.
                            if (visibleWidth > 0 && visibleHeight > 0) {
                                Board.setClip(newLeft, newTop, visibleWidth, visibleHeight, source);
                                Board.drawChild(source, this);
                                Board.setClip(clipLeft, clipTop, clipWidth, clipHeight, source);
                            }
                        } else {
                            Board.drawChild(source, this);
                        }
                        BoardRenderer.shiftPosition((short) -offsetX, (short) -offsetY, source);
                        return;
                    }
                    // Text path for type 34: slot 5 holds the text, slot 4 the font, slot 6 the
                    // packed line ranges and slot 7 the width of each line.
                    Attributes text = (Attributes) this.slots[5];
                    Sprite2 font = (Sprite2) this.slots[4];
                    int empty;
                    // A zero first data byte counts as no text and nothing is drawn; a missing
                    // font also ends the call.
                    if (text.data[0] == 0) {
                        empty = 1;
                    } else {
                        empty = 0;
                    }
                    if (empty == 0) {
                        if (font == null) {
                            return;
                        }
                        // The multi-line path needs short 0 set and a line count above 1 in short
                        // 4; otherwise the single-line path below draws the length in slot 3
                        // starting at position 0.
                        if (BoardRenderer.getShortField2(0, this) != 0 && BoardRenderer.getShortField2(4, this) > 1) {
                            int[] lineRanges = (int[]) this.slots[6];
                            short lineCount = BoardRenderer.getShortField2(4, this);
                            short xRel = this.x;
                            short yRel = this.y;
                            short boxWidth = this.width;
                            short boxHeight = this.height;
                            short spacing = BoardRenderer.getShortField2(3, this);
                            byte layoutType = (byte) BoardRenderer.getShortField2(2, this);
                            short[] advances = (short[]) this.slots[7];
                            if (font == null) {
                                return;
                            }
                            // The first line is shorter than the stride between later lines by the
                            // font's line gap.
                            int stride = Board.lineHeight(font);
                            int firstStride = stride - Board.lineGap(font);
                            short xAbs = (short) (xRel + Board.clipValue(1, source));
                            short originY = Board.clipValue(2, source);
                            short yAbs = (short) (yRel + originY);
                            int clipWide;
                            // clipWide is 1 only when the box's whole width lies inside source's
                            // horizontal clip range, one of the conditions for marking a line
                            // fully visible.
                            if (xAbs >= source.y && (short) (xAbs + boxWidth - 1) <= (short) (source.y + Board.clipValue(0, source) - 1)) {
                                clipWide = 1;
                            } else {
                                clipWide = 0;
                            }
                            short clipTop = source.width;
                            short bottom = (short) (source.width + source.x - 1);
                            short farBottom = (short) (yAbs + boxHeight - 1);
                            // hidden counts the box's pixels above source's clip top. With stride
                            // 12 and gap 2 the first line is 10 pixels; hidden 35 skips it and (35
                            // - 10) / 12 = 2 more lines, so drawing starts at line spacing + 3,
                            // and every following line counts as a full stride.
                            int hidden = clipTop - yAbs;
                            int line = spacing;
                            int visibleTop = yAbs;
                            if (hidden > 0) {
                                visibleTop = yAbs + hidden;
                                if (hidden > firstStride) {
                                    line = spacing + 1 + (hidden - firstStride) / stride;
                                    firstStride = stride;
                                }
                            }
                            // Nothing is drawn when the first visible line is past the last line.
                            if (line > lineCount - 1) {
                                return;
                            }
                            short visibleBottom = farBottom;
                            if (farBottom > bottom) {
                                visibleBottom = bottom;
                            }
                            // skipped moves the first drawn row down one stride per skipped line:
                            // three lines at stride 12 give 36.
                            int skipped = (line - spacing) * stride;
                            short localY = (short) (yAbs - Board.clipValue(2, source) + skipped);
                            // The visible band is translated back into the frame of yRel so it can
                            // be compared with lineTop and lineBottom.
                            int localTop = visibleTop - originY;
                            int localBottom = visibleBottom - originY;
                            int lineIndex = line;
                            int lineTop = yRel + skipped;
                            int lineBottom = lineTop + firstStride;
                            do {
                                int drawVisible;
                                // A line is marked fully visible on source only when the box fits
                                // horizontally and the line lies wholly inside the visible band;
                                // partly cut lines are still drawn, with flags 0.
                                if (clipWide != 0 && lineTop >= localTop && lineBottom - 1 <= localBottom) {
                                    drawVisible = 1;
                                } else {
                                    drawVisible = 0;
                                }
                                source.flags = (short) drawVisible;
                                // Each range packs the last index in the high 16 bits and the
                                // first in the low 16: 0x000A0003 draws positions 3 to 10, a
                                // length of 8.
                                int srcEnd = lineRanges[lineIndex] >> 16;
                                int srcStart = lineRanges[lineIndex] & 0xffff;
                                Board.drawText(source, text, (short) (xRel + BoardRenderer.getRowOffset(layoutType, boxWidth, advances[lineIndex])), localY, srcStart, srcEnd - srcStart + 1, font);
                                localY += stride;
                                lineIndex++;
                                lineTop = lineBottom;
                                lineBottom += stride;
                            } while (lineIndex < lineCount && lineTop <= localBottom);
                            source.flags = 0;
                            return;
                        }
                        short xRel = this.x;
                        short yRel = this.y;
                        short boxWidth = this.width;
                        short boxHeight = this.height;
                        byte layoutType = (byte) BoardRenderer.getShortField2(2, this);
                        int textLength = ((int[]) this.slots[3])[0];
                        short advance = ((short[]) this.slots[7])[0];
                        if (text.data[0] == 0) {
                            return;
                        }
                        short xAbs = (short) (xRel + Board.clipValue(1, source));
                        short yAbs = (short) (yRel + Board.clipValue(2, source));
                        short clipLeft = source.y;
                        short clipTop = source.width;
                        short clipWidth = Board.clipValue(0, source);
                        short clipHeight = source.x;
                        // A box wholly inside source's clip is drawn with flags 1; one that only
                        // overlaps it is drawn with flags as they were; one that misses it is
                        // skipped.
                        if (xAbs >= clipLeft && yAbs >= clipTop && (short) (xAbs + boxWidth - 1) <= (short) (clipLeft + clipWidth - 1)
                                && (short) (yAbs + boxHeight - 1) <= (short) (clipTop + clipHeight - 1)) {
                            source.flags = 1;
                        } else {
                            int overlaps;
                            // The overlap test uses open right and bottom edges: a box at x 100 of
                            // width 20 overlaps a clip starting at 110, but a box at 90 of width
                            // 20, ending at 110, does not.
                            if (xAbs + boxWidth > clipLeft && yAbs + boxHeight > clipTop && clipLeft + clipWidth > xAbs && clipTop + clipHeight > yAbs) {
                                overlaps = 1;
                            } else {
                                overlaps = 0;
                            }
                            if (overlaps == 0) {
                                return;
                            }
                        }
                        Board.drawText(source, text, (short) (xRel + BoardRenderer.getRowOffset(layoutType, boxWidth, advance)), yRel, 0, textLength, font);
                        source.flags = 0;
                    }
                    return;
                }
                // Clip path for type 105; with no clip in slot 3 nothing is drawn.
                Clip clip = (Clip) this.slots[3];
                if (clip == null) {
                    return;
                }
                // Shorts 0 and 1 come from the two low flag bits loadFrom reads. With neither set
                // the clip is drawn unscaled through drawClipped; otherwise the whole clip is
                // stretched to this object's box.
                if (BoardRenderer.getShortField2(0, this) == 0 && BoardRenderer.getShortField2(1, this) == 0) {
                    BoardRenderer.drawClipped(clip, Board.srcX(this), BoardRenderer.getClipOffset(this), (short) 0, (short) 0, Board.widthOf(this), Board.heightOf(this), source);
                    return;
                }
                Board.drawScaled(clip, clip.width, clip.height, (short) 0, (short) 0, (short) 0, (short) 0, clip.width, clip.height, this.x, this.y, this.width, this.height,
                        source);
                return;
            }
            // Frame path for type 36: the frame's origin comes from shorts 2 and 3 of the next
            // node, and its size from elements 2 and 3 of shortQuad over that node's box.
            Sprite2 next = BoardRenderer.getNextNode(this);
            short parentX = BoardRenderer.getShortField2(2, next);
            short parentY = BoardRenderer.getShortField2(3, next);
            short snapshotW = BoardRenderer.shortQuad(next.x, next.y, next.width, next.height)[2];
            short snapshotH = BoardRenderer.shortQuad(next.x, next.y, next.width, next.height)[3];
            Cursor pattern = (Cursor) this.slots[3];
            short leftEdge = BoardRenderer.cursorValue(0, pattern);
            short rightEdge = BoardRenderer.cursorValue(2, pattern);
            // The top row is always drawn: part 0 at the left, part 1 stretched over the width
            // minus both corner widths, and part 2 flush right. A width of 100 with corners of 8
            // and 10 stretches part 1 over 82.
            Board.drawFramePart(0, source, parentX, parentY, (short) 0, (short) 0, false, false, pattern);
            // With eight shorts per part, entries index 11 lies in part 1's block; indices 26, 34
            // and 51 below lie in the blocks of parts 3, 4 and 6, each passed with its own
            // stretched part.
            Board.drawFramePart(1, source, (short) (parentX + leftEdge), parentY, (short) (snapshotW - leftEdge - rightEdge), pattern.entries[11], true, false, pattern);
            Board.drawFramePart(2, source, (short) (parentX + snapshotW - rightEdge), parentY, (short) 0, (short) 0, false, false, pattern);
            // Above three parts the sides and bottom row are added: parts 3 and 4 span the height
            // between the top and bottom pieces, parts 5 and 7 take the bottom corners, and part 6
            // is stretched between them.
            if (((int[]) this.slots[2])[0] > 3) {
                short topAdvance = Board.partHeight(0, pattern);
                short rightAdvance = Board.partHeight(2, pattern);
                short bottomAdvance = Board.partHeight(5, pattern);
                short bottomLeftWidth = BoardRenderer.cursorValue(5, pattern);
                short bottomRightHeight = Board.partHeight(7, pattern);
                short bottomRightWidth = BoardRenderer.cursorValue(7, pattern);
                Board.drawFramePart(3, source, parentX, (short) (parentY + topAdvance), pattern.entries[26], (short) (snapshotH - topAdvance - bottomAdvance), false, true, pattern);
                Board.drawFramePart(4, source, (short) (parentX + snapshotW - BoardRenderer.cursorValue(4, pattern)), (short) (parentY + rightAdvance), pattern.entries[34], (short) (snapshotH - rightAdvance - bottomRightHeight), false,
                        true, pattern);
                Board.drawFramePart(5, source, parentX, (short) (parentY + snapshotH - bottomAdvance), (short) 0, (short) 0, false, false, pattern);
                Board.drawFramePart(6, source, (short) (parentX + bottomLeftWidth), (short) (parentY + snapshotH - Board.partHeight(6, pattern)), (short) (snapshotW - bottomLeftWidth - bottomRightWidth), pattern.entries[51], true,
                        false, pattern);
                Board.drawFramePart(7, source, (short) (parentX + snapshotW - bottomRightWidth), (short) (parentY + snapshotH - bottomRightHeight), (short) 0, (short) 0, false, false, pattern);
                // The centre is drawn when the pattern has a ninth part or slot 4 holds a colour;
                // the colour fill takes precedence over part 8.
                if (((int[]) this.slots[2])[0] > 8 || this.slots[4] != null) {
                    short innerLeftEdge = BoardRenderer.cursorValue(3, pattern);
                    short left = (short) (parentX + innerLeftEdge);
                    short innerTopEdge = Board.partHeight(1, pattern);
                    short top = (short) (parentY + innerTopEdge);
                    short centreWidth = (short) (snapshotW - innerLeftEdge - BoardRenderer.cursorValue(4, pattern));
                    short centreHeight = (short) (snapshotH - innerTopEdge - Board.partHeight(6, pattern));
                    if (this.slots[4] != null) {
                        BoardRenderer.fillFrame(left, top, centreWidth, centreHeight, true, ((short[]) this.slots[4])[0], ((short[]) this.slots[4])[1], ((short[]) this.slots[4])[2], source);
                        return;
                    }
                    Board.drawFramePart(8, source, left, top, centreWidth, centreHeight, true, true, pattern);
                }
            }
            return;
        }
        // Type 152 fills its own box with the three colour shorts from slot 2.
        BoardRenderer.fillFrame(this.x, this.y, this.width, this.height, true, ((short[]) this.slots[2])[0], ((short[]) this.slots[2])[1], ((short[]) this.slots[2])[2], source);
    }

    /**
     * Exchanges one kind of data with dst. For the node types listed first, part 14 moves bounds:
     * with up the bounds computed from dst are applied here, and otherwise this object's box is
     * written to dst; other parts go to BoardRenderer.paintPart. Type 152 treats part 8 as a
     * colour exchange, types 24, 34, 36 and 105 always delegate, and other types ignore the call.
     */
    public void paintPart(int part, boolean up, Sprite2 dst) {
        switch (this.state) {
            case 7:
            case 14:
            case 23:
            case 40:
            case 44:
            case 48:
            case 117:
            case 128:
            case 132:
                if (up) {
                    switch (part) {
                        case 14:
                            // After setBounds the contents are shifted by the change in position:
                            // moving from 10,20 to 15,18 shifts by 5 and -2.
                            short[] bounds = BoardRenderer.computeBounds(dst);
                            short newX = bounds[0];
                            short newY = bounds[1];
                            short newWidth = bounds[2];
                            short newHeight = bounds[3];
                            short oldX = this.x;
                            short oldY = this.y;
                            Board.setBounds(newX, newY, newWidth, newHeight, this);
                            BoardRenderer.shiftPosition((short) (newX - oldX), (short) (newY - oldY), this);
                            return;
                        default:
                            break;
                    }
                } else {
                    switch (part) {
                        case 14:
                            BoardRenderer.setStats(this.x, this.y, this.width, this.height, dst);
                            return;
                        default:
                            break;
                    }
                }
                BoardRenderer.paintPart(part, up, dst, this);
                return;
            case 24:
            case 34:
            case 36:
            case 105:
                BoardRenderer.paintPart(part, up, dst, this);
                return;
            case 152:
                switch (part) {
                    case 8:
                        if (up) {
                            // The colour comes from dst's int slot 2: entries 0 to 2 are a base,
                            // and when the low byte of dst.flags is non-zero entries 4 to 6 are
                            // added. The byte cast wraps each sum into 0 to 255, so 250 plus 10
                            // gives 4.
                            int[] rgb = (int[]) dst.slots[2];
                            short[] targetRgb = new short[3];
                            if ((byte) dst.flags != 0) {
                                targetRgb[0] = (short) ((byte) (rgb[0] + rgb[4]) & 0xff);
                                targetRgb[1] = (short) ((byte) (rgb[1] + rgb[5]) & 0xff);
                                targetRgb[2] = (short) ((byte) (rgb[2] + rgb[6]) & 0xff);
                            } else {
                                targetRgb[0] = (short) ((byte) rgb[0] & 0xff);
                                targetRgb[1] = (short) ((byte) rgb[1] & 0xff);
                                targetRgb[2] = (short) ((byte) rgb[2] & 0xff);
                            }
                            BoardRenderer.syncShortTriple(targetRgb, this);
                            return;
                        }
                        // Without up, this object's colour is stored into entries 4 to 6 of dst's
                        // slot 2 array, the same entries the other direction adds.
                        short[] colour = (short[]) this.slots[2];
                        int[] rgb = (int[]) dst.slots[2];
                        rgb[4] = colour[0];
                        rgb[5] = colour[1];
                        rgb[6] = colour[2];
                        return;
                    default:
                        BoardRenderer.paintPart(part, up, dst, this);
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Fills this object from reader according to type. Text boxes, frames, clips, lists, sound
     * data and key tables each read their fields in a fixed order that must match the stream, and
     * types without a case use loadDefault.
     */
    public void loadFrom(Sprite2 reader) {
        switch (this.state) {
            case 5:
                Board.loadData(reader, this);
                return;
            case 7:
                BoardRenderer.initNode(reader, this);
                return;
            case 24:
            case 36:
                Board.loadBase(reader, this);
                return;
            case 34:
                Board.loadBase(reader, this);
                this.slots[5] = null;
                // The text is read first and its length goes into int slot 3 for draw's
                // single-line path; then come the font into slot 4, the alignment byte into short
                // 2, one short read past, and the multi-line flag into short 0, before layoutText
                // builds the lines.
                this.slots[5] = Board.readObject((byte) 35, false, false, reader);
                ((int[]) this.slots[3])[0] = Board.textLength(((Attributes) this.slots[5]).data);
                this.slots[4] = Board.readObject((byte) 36, false, false, reader);
                BoardRenderer.setShortField2At(2, BoardRenderer.readByte(reader), this);
                BoardRenderer.readShort(reader);
                BoardRenderer.setShortField2At(0, (short) (BoardRenderer.readBool(reader) ? 1 : 0), this);
                Board.layoutText(this);
                return;
            case 44:
                Board.loadDefault(reader, this);
                // After loadDefault, type 44 reads slot 5, then a flag into short 4, a byte into
                // short 7 and a short into short 8, in that order.
                this.slots[5] = Board.readObject((byte) 67, true, false, reader);
                BoardRenderer.setShortField2At(4, (short) (BoardRenderer.readBool(reader) ? 1 : 0), this);
                BoardRenderer.setShortField2At(7, BoardRenderer.readByte(reader), this);
                BoardRenderer.setShortField2At(8, BoardRenderer.readShort(reader), this);
                return;
            case 45:
                String mimeType;
                // The stream int picks a MIME type; codes 2, 9, 11 and 12 and any value outside 0
                // to 12 give "Undefined".
                switch (BoardRenderer.readInt(reader)) {
                    case 0:
                        mimeType = "audio/x-wav";
                        break;
                    case 1:
                        mimeType = "audio/midi";
                        break;
                    case 2:
                        mimeType = "Undefined";
                        break;
                    case 3:
                        mimeType = "audio/vnd.qcelp";
                        break;
                    case 4:
                        mimeType = "audio/aac";
                        break;
                    case 5:
                        mimeType = "audio/x-tone-seq";
                        break;
                    case 6:
                        mimeType = "application/x-smaf";
                        break;
                    case 7:
                        mimeType = "text/x-imelody";
                        break;
                    case 8:
                        mimeType = "audio/mpeg";
                        break;
                    case 9:
                        mimeType = "Undefined";
                        break;
                    case 10:
                        mimeType = "audio/amr";
                        break;
                    case 11:
                        mimeType = "Undefined";
                        break;
                    case 12:
                        mimeType = "Undefined";
                        break;
                    default:
                        mimeType = "Undefined";
                        break;
                }
                // A fresh type 182 child replaces the one made by the constructor, gets the MIME
                // type in slot 1 and then reads its own data from the same reader.
                this.slots[0] = new Sprite2(182);
                ((Sprite2) this.slots[0]).slots[1] = mimeType;
                ((Sprite2) this.slots[0]).loadFrom(reader);
                return;
            case 95:
                this.slots[1] = Board.readObject((byte) 112, true, false, reader);
                this.slots[0] = Board.readObject((byte) 37, true, false, reader);
                Sprite2 source = (Sprite2) this.slots[1];
                // The instanceof test also rejects null. Only when isType accepts type 126 for the
                // source does the cursor take the source's slot 1 short array as its entries, so
                // both objects then use the same array.
                if (source instanceof Sprite2 && Board.isType(source.state, (short) 126)) {
                    ((Cursor) this.slots[0]).entries = (short[]) ((Sprite2) this.slots[1]).slots[1];
                    short[] shorts = ((Cursor) this.slots[0]).entries;
                    int partCount = ((Cursor) this.slots[0]).entries.length >> 3;
                    Sprite2 lookup = (Sprite2) this.slots[1];
                    // The key table in the source's slot 2 is built once, while its count at index
                    // 1 is still 0. Keys are the low bytes of short 7 in each eight-short part,
                    // and the first and last parts give the range, so parts must be sorted by key
                    // and the table must hold at least two plus the span entries.
                    if (((short[]) lookup.slots[2])[1] == 0) {
                        int minElement = shorts[7] & 0xff;
                        int maxElement = shorts[((partCount - 1) << 3) + 7] & 0xff;
                        short[] table = (short[]) lookup.slots[2];
                        for (int key = minElement; key <= maxElement; key++) {
                            table[2 + key - minElement] = -1;
                        }
                        for (int part = 0; part < partCount; part++) {
                            // Keys 65, 67 and 70 give a minimum of 65 and a span of 6, with table
                            // entries 2 to 7 holding 0, -1, 1, -1, -1, 2.
                            table[2 + (shorts[(part << 3) + 7] & 0xff) - minElement] = (short) part;
                        }
                        table[0] = (short) minElement;
                        table[1] = (short) (maxElement - minElement + 1);
                    }
                }
                return;
            case 105:
                Board.loadBase(reader, this);
                Clip clip = (Clip) Board.readObject((byte) 21, true, false, reader);
                this.slots[3] = clip;
                // Bit 0 of the flag byte goes to short 0 and bit 1 to short 1, which draw uses to
                // choose between cropped and scaled drawing.
                byte flags = BoardRenderer.readByte(reader);
                BoardRenderer.setShortField2At(0, (short) ((flags & 1) != 0 ? 1 : 0), this);
                BoardRenderer.setShortField2At(1, (short) ((flags & 2) != 0 ? 1 : 0), this);
                return;
            case 112:
                Board.loadData(reader, this);
                this.slots[3] = Board.readObject((byte) 89, false, false, reader);
                return;
            case 119:
                Board.loadList(reader, this);
                return;
            case 132:
                BoardRenderer.initNode(reader, this);
                int index = BoardRenderer.readInt(reader);
                BoardRenderer.setShortField2At(6, BoardRenderer.readByte(reader), this);
                // A negative index leaves the selection alone; otherwise select is called with
                // false.
                if (index >= 0) {
                    Board.select(index, false, this);
                }
                return;
            case 152:
                Board.loadBase(reader, this);
                // The three colour shorts are read into the array made at construction.
                BoardRenderer.readShorts(reader, (short[]) this.slots[2]);
                return;
            case 181:
                Board.loadList(reader, this);
                short shortCount = BoardRenderer.readShort(reader);
                this.slots[2] = BoardRenderer.readShortArray(shortCount, reader);
                ((Vector) this.slots[1]).setSize(shortCount / 2);
                return;
            case 182:
                // Slot 0 is replaced by the result of readData, which receives the previous child.
                this.slots[0] = BoardRenderer.readData(reader, (Sprite2) this.slots[0]);
                return;
            default:
                Board.loadDefault(reader, this);
                return;
        }
    }

    /**
     * Builds a type 34 text box under parent with the given box, font and text. Layout is
     * refreshed only when align differs from the current short 2, which draw reads as the
     * alignment passed to getRowOffset.
     */
    public Sprite2(Sprite2 parent, Sprite2 font, Attributes text, short left, short top, short boxWidth, short boxHeight, byte align) {
        Board.initObject((short) 34, 8, 6, 2, 1, 3, 0, -1, this);
        BoardRenderer.activateState(this);
        BoardRenderer.setShortField2At(4, (short) 1, this);
        BoardRenderer.setParent(parent, this);
        Board.setBounds(left, top, boxWidth, boxHeight, this);
        BoardRenderer.setSource(font, this);
        BoardRenderer.bindItem(text, this);
        if ((byte) BoardRenderer.getShortField2(2, this) != align) {
            BoardRenderer.setShortField2At(2, align, this);
            Board.refreshLayout(this);
        }
    }

    /**
     * Builds a pair type with actor in slot 0, effect in slot 1 and flags 0. Type 41 keeps only
     * effect, in slot 0, and does not set flags; type 114 also stores 10 in element 0 of slot 2's
     * int array; unlisted kinds become type 12.
     */
    public Sprite2(Sprite2 actor, Sprite2 effect, int kind) {
        switch (kind) {
            case 6:
                Board.initObject((short) 6, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 28:
                Board.initObject((short) 28, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 29:
                Board.initObject((short) 29, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 41:
                Board.initObject((short) 41, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = effect;
                return;
            case 43:
                Board.initObject((short) 43, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 90:
                Board.initObject((short) 90, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 114:
                Board.initObject((short) 114, 3, 0, -1, 1, 2, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                ((int[]) this.slots[2])[0] = 10;
                return;
            case 116:
                Board.initObject((short) 116, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 124:
                Board.initObject((short) 124, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 183:
                Board.initObject((short) 183, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            case 184:
                Board.initObject((short) 184, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
            default:
                Board.initObject((short) 12, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = actor;
                this.slots[1] = effect;
                this.flags = (short) 0;
                return;
        }
    }

    /**
     * Builds a type tied to cursor: type 8 with 300 in int 1, type 21 a 40-row grid, types 66 and
     * 130 with cursor in slot 2, type 152 a colour box and type 180 a nine-entry table. Unlisted
     * kinds give type 128 parented to cursor.
     */
    public Sprite2(Sprite2 cursor, int kind) {
        switch (kind) {
            case 8:
                Board.initObject((short) 8, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = cursor;
                Board.setInt(1, 300, this);
                Board.setInt(0, 0, this);
                Board.setInt(2, 0, this);
                return;
            case 21:
                Board.initObject((short) 21, 7, 0, -1, 2, 0, 0, -1, this);
                this.slots[2] = null;
                this.slots[6] = null;
                // Type 21: int 1 records the 40 rows. Slot 2 is a 40 by 10 grid of null
                // references, slot 6 holds one type 121 object per row, slots 3 and 4 are the type
                // 160 children that release flushes, and slot 1 is the Cache that release walks.
                Board.setInt(1, 40, this);
                this.slots[5] = cursor;
                this.slots[3] = new Sprite2(160);
                this.slots[4] = new Sprite2(160);
                this.slots[1] = new Cache();
                this.slots[2] = new Sprite2[40][10];
                this.slots[6] = new Sprite2[40];
                for (int row = 0; row < 40; row++) {
                    ((Sprite2[]) this.slots[6])[row] = new Sprite2(121);
                    for (int column = 0; column < 10; column++) {
                        ((Sprite2[][]) this.slots[2])[row][column] = null;
                    }
                }
                return;
            case 66:
                Board.initObject((short) 66, 3, 0, -1, 2, 0, 0, -1, this);
                this.slots[1] = null;
                this.slots[2] = cursor;
                return;
            case 130:
                Board.initObject((short) 130, 4, 0, -1, 2, 0, 0, -1, this);
                this.slots[1] = null;
                this.slots[2] = cursor;
                // Type 130 adds a seven-byte array in slot 3.
                this.slots[3] = new byte[7];
                return;
            case 152:
                Board.initObject((short) 152, 3, 0, -1, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                // Colour box: slot 2 holds the three colour shorts that draw, paintPart and
                // loadFrom use, and the box is then parented to cursor.
                this.slots[2] = new short[3];
                BoardRenderer.setParent(cursor, this);
                return;
            case 180:
                Board.initObject((short) 180, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = null;
                this.slots[1] = cursor;
                this.slots[0] = new Sprite2[9];
                return;
            default:
                Board.initObject((short) 128, 5, 4, 2, 0, -1, 0, -1, this);
                BoardRenderer.activateState(this);
                BoardRenderer.setShortField2At(1, (short) -1, this);
                BoardRenderer.setParent(cursor, this);
                return;
        }
    }

    /**
     * Builds type 138 whatever kind is: slot 2 holds a copy of text, int 0 the index, and slot 1
     * the given children array itself.
     */
    public Sprite2(Attributes text, Sprite2[] children, int index, int kind) {
        Board.initObject((short) 138, 3, 0, -1, 2, 0, 0, -1, this);
        this.slots[1] = null;
        this.slots[2] = new Attributes(text);
        Board.setInt(0, index, this);
        this.slots[1] = children;
    }

    /**
     * Builds a type 36 frame under parent. setPattern must follow initObject because it writes
     * into slot 2, and slot 4 is cleared so draw uses part 8 for the centre.
     */
    public Sprite2(Sprite2 parent, Cursor pattern) {
        Board.initObject((short) 36, 5, 0, -1, 1, 2, 0, -1, this);
        BoardRenderer.activateState(this);
        BoardRenderer.setParent(parent, this);
        setPattern(pattern);
        this.slots[4] = null;
    }

    /**
     * Builds a type backed by actor, character and enemy through initNode. Types 57 and 125 start
     * int 3 at 1 and the others at 0, type 167 starts int 2 at 6000, type 178 sets neither int,
     * and unlisted kinds become type 179.
     */
    public Sprite2(Sprite2 actor, Sprite2 character, Sprite2 enemy, int kind) {
        switch (kind) {
            case 11:
                Board.initObject((short) 11, 12, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 0, this);
                Board.setInt(2, 0, this);
                return;
            case 57:
                Board.initObject((short) 57, 12, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 1, this);
                Board.setInt(2, 0, this);
                return;
            case 77:
                Board.initObject((short) 77, 12, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 0, this);
                Board.setInt(2, 0, this);
                return;
            case 125:
                Board.initObject((short) 125, 12, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 1, this);
                Board.setInt(2, 0, this);
                return;
            case 163:
                Board.initObject((short) 163, 12, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 0, this);
                Board.setInt(2, 0, this);
                return;
            case 167:
                Board.initObject((short) 167, 11, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 0, this);
                Board.setInt(2, 6000, this);
                return;
            case 178:
                Board.initObject((short) 178, 8, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                return;
            default:
                Board.initObject((short) 179, 11, 0, -1, 5, 0, 0, -1, this);
                BoardRenderer.initNode(actor, character, enemy, this);
                Board.setInt(3, 0, this);
                Board.setInt(2, 0, this);
                return;
        }
    }
}
