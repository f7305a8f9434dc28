import javax.microedition.lcdui.Image;

/* A Clip held as a platform image. */
public class ImageClip extends Clip {
    public Image image;
}
