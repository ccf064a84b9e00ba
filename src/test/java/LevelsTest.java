/*
 * Walks the level grid of screen 41: the focus moves on the grid, opening an item shows its
 * level's text, and each back keeps its menu's row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the levels, their grid and texts. */
public class LevelsTest {
    @Test
    public void theGridsItemOpensTheTextOfItsLevel() throws Exception {
        Game game = Game.toPlayMenu(2, 40);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(43);
        game.waitScreen(41);
        assertEquals(0, game.focused());
        // From item 0, RIGHT moves the focus to item 5, whose screen 42 ends with 6 and text 192.
        game.press(Game.RIGHT);
        assertEquals(5, game.focused());
        game.press(Game.SELECT);
        game.waitScreen(42);
        assertTrue(game.shown(), game.shown().endsWith("6 " + game.text(192)));
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(41);
        assertEquals(5, game.focused());
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(22);
        assertEquals(2, game.focused());
        game.stop();
    }
}
