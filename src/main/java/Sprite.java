/* A falling piece: a shape of cells placed on a board grid, kept in a doubly linked list. */
public class Sprite {
    public Sprite next;
    public Sprite prev;
    public Sprite2 grid;
    public Cache cells;
    public int kind;
    public int col;
    public int row;
    public int rotation;
    public byte[] edgeMasks;
    public int bits;
    public int index;
    public int cellCount;
    public int tag;
    public int count;
    public int counter;
    public int code;
    public int state;
    public int[] palette;
    public String label;
    public Node tile;
    public boolean dirty;
    public boolean active;
    public boolean grounded;
    public boolean enabled;
    public boolean marked;
    public boolean alternate;

    /* Creates a piece of the given shape on the grid; it has no cells and no position yet. */
    public Sprite(Sprite2 grid, int kind) {
        this.grid = grid;
        this.kind = kind;
        this.cells = new Cache();
        this.col = -1;
        this.row = -1;
    }
}
