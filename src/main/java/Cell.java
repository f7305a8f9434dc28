/* One cell of a piece or of a board row, linked into a Cache. */
public class Cell {
    public Cell next;
    public Cell prev;
    public Sprite2 owner;
    public Sprite piece;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int index;
    public short kind;
    public Node clip;
    public Sprite2 content;

    /* A cell comes with its sprite, which takes an image by its block type (as
       BoardRenderer.copyState applies one to the cells of a piece just made). */
    public Cell(Sprite2 owner, Sprite piece) {
        this.owner = owner;
        this.piece = piece;
        // Each cell has its own layer sprite in mode 1, made with the cell.
        this.clip = new Node(1);
    }
}
