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
    public int[] palette;
    public String label;
    public boolean dirty;
    public boolean grounded;
    public boolean marked;
    public boolean alternate;

    /* The cells of each shape after the first, at (0, 0): a column and a row offset per cell,
       rows counting downward. Kind 0 is one cell; 1 J, 2 T, 4 S, 5 Z, 6 the square, 7 L and 8
       the long piece, as BoardRenderer.canStep tests them. */
    static final int[][] SHAPES = {
        {}, { -1, -1, -1, 0, 1, 0 }, { 0, -1, -1, 0, 1, 0 }, {}, { 0, -1, 1, -1, -1, 0 },
        { -1, -1, 0, -1, 1, 0 }, { 0, -1, 1, -1, 1, 0 }, { 1, -1, -1, 0, 1, 0 }, { -1, 0, 1, 0, 2, 0 } };

    /* Creates a piece of the given shape on the grid, with its cells and no position yet. A cell
       keeps its column offset in dy and its row offset in dx, as BoardRenderer.setOrigin reads
       them. */
    public Sprite(Sprite2 grid, int kind) {
        this.kind = kind;
        // Kinds 0 and 3 have no offsets, so each is one cell.
        int[] shape = SHAPES[kind];
        // The cell count is one plus the offset pairs: a J has 6 numbers, so 4 cells.
        BoardRenderer.initState(grid, 1 + shape.length / 2, this);
        // The first cell sits at (0, 0) and is skipped. The others must carry index 1 upward,
        // since the offsets for index i are at 2i - 2 and 2i - 1: the long piece's cell with index
        // 3 gets column 2, row 0.
        for (Cell cell = Board.firstCell(cells).next; cell != null; cell = cell.next) {
            cell.dy = shape[cell.index * 2 - 2];
            cell.dx = shape[cell.index * 2 - 1];
        }
    }
}
