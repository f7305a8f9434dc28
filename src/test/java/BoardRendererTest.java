import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardRendererTest {

    // The level sits in the high half of int 1 and leaves the low half as it was.
    @Test
    public void levelIsPackedIntoTheHighHalf() {
        Sprite2 node = new Sprite2(136);
        Board.setInt(1, 0x1234, node);
        BoardRenderer.setLevel((short) 7, node);
        assertEquals(7, BoardRenderer.getShortField(node));
        assertEquals(0x00071234, BoardRenderer.getIntField0(1, node));
    }

    // The choice screen's commands pick one of five values; any other code gives 1.
    @Test
    public void choiceCommandsMapToTheirValues() {
        int[] codes = { -80, -79, -78, -76, -74, -77 };
        int[] values = { 19, 14, 11, 12, 9, 1 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals(values[i], BoardRenderer.codeToValue(codes[i]));
        }
    }
}
