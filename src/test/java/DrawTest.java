/*
 * Draws into an off-screen 240x320 image through a context node that carries the image's Graphics
 * in slot 9 and a full-screen clip, then reads single pixels back to check what each node painted.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DrawTest {

    /**
     * Reads one pixel and masks off the alpha byte, so results compare as plain 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // An entry of the archive draws through its root: its image (105), its text (34) in the
    // archive's font, then a rectangle (152) and a frame (36) made in code.
    @Test
    public void archiveEntryAndEachNodeTypeDraw() throws Exception {
        Emulator.start();
        Image image = Image.createImage(240, 320);
        Sprite2 context = new Sprite2(new int[] { 240, 320, 0 }, 59);
        context.slots[9] = image.getGraphics();
        Board.setClip((short) 0, (short) 0, (short) 240, (short) 320, context);
        Sprite2 handle = BoardRenderer.newChildNode(-2142339015);
        Sprite2 root = Board.elementAt(0, (Sprite2) handle.slots[1]);
        root.draw(context);
        assertEquals(0x282861, pixel(image, 10, 10));
        assertEquals(0xC8C8C8, pixel(image, 115, 152));
        assertEquals(0x282861, pixel(image, 115, 159));

        Sprite2 rect = new Sprite2(152);
        Board.setBounds((short) 10, (short) 20, (short) 30, (short) 40, rect);
        ((short[]) rect.slots[2])[0] = 255;
        rect.draw(context);
        assertEquals(0xFF0000, pixel(image, 12, 22));
        // x 41 lies past 10 + 30, outside the rectangle, so the colour there is still the one the
        // archive entry left.
        assertEquals(0x282861, pixel(image, 41, 22));

        Image parts = Image.createImage(4, 4);
        Graphics g = parts.getGraphics();
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 4, 4);
        ImageClip clip = new ImageClip();
        clip.image = Image.createImage(parts);
        Cursor pattern = new Cursor();
        pattern.clip = clip;
        // Nine parts of eight shorts each; every part maps the whole 4x4 green image.
        pattern.entries = new short[9 * 8];
        for (int i = 0; i < 9; i++) {
            short[] part = { 0, 0, 4, 4, 0, 0, 4, 4 };
            System.arraycopy(part, 0, pattern.entries, i * 8, 8);
        }
        Sprite2 box = new Sprite2(48);
        Board.setBounds((short) 100, (short) 200, (short) 20, (short) 20, box);
        // Built only to link the pattern to the box; the new node is not kept.
        new Sprite2(box, pattern);
        box.draw(context);
        // Pixels near both corners and the middle of the 20x20 box are all green.
        assertEquals(0x00FF00, pixel(image, 101, 201));
        assertEquals(0x00FF00, pixel(image, 110, 210));
        assertEquals(0x00FF00, pixel(image, 118, 218));
    }
}
