/* An image with its size. */
public class Clip {
    public short width;
    public short height;

    /* Makes the image from the bytes of an image file. */
    public void setData(byte[] data) {
        throw new RuntimeException("not written: Clip.setData");
    }
}
