import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class GameSetupTest {
    private Sprite2 mode;

    @Before
    public void newMode() {
        Board.root = new Sprite2(13);
        new Sprite2(103);
        new Sprite2(40);
        mode = new Sprite2(61);
    }

    // The first part of the game's setup: the mode gets the player's controller, the clock reads
    // the mode, the held keys are forgotten.
    @Test
    public void theModeIsLinkedToTheClockAndTheView() {
        BoardRenderer.prepareLinks(mode);
        assertEquals(5, BoardRenderer.classifyType((Sprite2) mode.slots[7]));
        Sprite2 clock = new Sprite2(99);
        Board.linkNodes(mode, clock);
        assertSame(mode, clock.slots[6]);
        ((short[]) Board.getRoot().slots[9])[3] = 1;
        Board.refreshNode(Board.getRoot());
        assertEquals(0, ((short[]) Board.getRoot().slots[9])[3]);
    }

    // The layer group over the mode's board: a node goes into a layer as its child, an animated
    // sprite takes the layer as its owner; the panel's 50 rows start unlinked.
    @Test
    public void nodesGoIntoTheLayersOfTheGroup() {
        Sprite2 group = new Sprite2((Sprite2) mode.slots[25], 180);
        Sprite2 layer = new Sprite2(48);
        ((Sprite2[]) group.slots[0])[4] = layer;
        Sprite2 part = new Sprite2(48);
        Board.addToLayer(part, (byte) 4, group);
        assertSame(layer, part.slots[1]);
        Node clip = new Node(0);
        Board.addToLayer(clip, (byte) 4, group);
        assertSame(layer, clip.owner);
        Sprite2 panel = new Sprite2(4, 81);
        assertEquals(50, ((Sprite2[]) panel.slots[1]).length);
        assertEquals(null, ((Sprite2[]) panel.slots[1])[0].slots[1]);
    }
}
