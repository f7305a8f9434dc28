/* An animated layer sprite: a frame of a Cursor, drawn for its owner at x, y. */
public class Node {
    public int mode;
    public Sprite2 owner;
    public Cursor frames;
    public int frame;
    public short x;
    public short y;
    public short offsetX;
    public short offsetY;

    public Node(int mode) {
        this.mode = mode;
    }

    public void setImage(Cursor frames) {
        this.frames = frames;
        // A new Cursor restarts at its first part, so an old frame number never indexes it.
        this.frame = 0;
    }

    public void reset() {
        this.frame = 0;
    }
}
