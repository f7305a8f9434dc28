import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameToggleTest {
    private Sprite2 game;

    @Before
    public void newGame() {
        Board.root = new Sprite2(13);
        new Sprite2(103);
        new Sprite2(40);
        game = new Sprite2(35, 2293830, 164);
    }

    // The game screen's toggle: with x 1 the keys go to its key repeat (mode 3), with 0 they do not.
    @Test
    public void theToggleGivesTheKeysToTheGame() {
        game.x = 1;
        BoardRenderer.updateToggle(game);
        assertEquals(3, (byte) Board.getModeValue(0, game));
        game.x = 0;
        BoardRenderer.updateToggle(game);
        assertEquals(0, (byte) Board.getModeValue(0, game));
    }

    // A mode the setup chose (7) is kept.
    @Test
    public void aModeTheSetupChoseIsKept() {
        // Set before the toggle, so it is the setup's mode the toggle must keep.
        Board.setMode(7, game);
        game.x = 1;
        BoardRenderer.updateToggle(game);
        assertEquals(7, (byte) Board.getModeValue(0, game));
    }
}
