/* An image with its size. */
public class Clip {
    public short width;
    public short height;
}
