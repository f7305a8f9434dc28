/* An image with its size. */
public abstract class Clip {
    /**
     * Kept as shorts, so a size above 32767 pixels does not fit.
     */
    public short width;
    public short height;

    /* Makes the image from the bytes of an image file. */
    public abstract void setData(byte[] data);
}
