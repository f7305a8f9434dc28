import javax.microedition.lcdui.Image;

/* A Clip held as a platform image. */
public class ImageClip extends Clip {
    public Image image;

    public void setData(byte[] data) {
        // Throws IllegalArgumentException when the bytes do not decode; width and height then keep
        // their old values.
        image = Image.createImage(data, 0, data.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }
}
