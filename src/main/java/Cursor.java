/* A table of parts, eight shorts a part, drawn from one image. */
public class Cursor {
    /**
     * Part i starts at entries[i * 8].
     */
    public short[] entries;
    public Clip clip;
}
