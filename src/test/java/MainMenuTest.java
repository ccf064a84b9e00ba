/*
 * Drives the main menu: rows 0..4 open their screens and the right soft key returns to the same
 * row, row 5 leads through screen 62 to the MIDlet's end, and the focus wraps both ways.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the main menu's items, and the menu focus that wraps. */
public class MainMenuTest {
    @Test
    public void eachItemOpensItsScreenAndComesBackToItsRow() throws Exception {
        Game game = Game.toMainMenu();
        int[] screens = {22, 9, 8, 7, 5};
        for (int row = 0; row < screens.length; row++) {
            game.selectRow(row);
            game.press(Game.SELECT);
            game.waitScreen(screens[row]);
            game.press(Game.RIGHT_SOFT);
            game.waitScreen(21);
            assertEquals("back from screen " + screens[row], row, game.focused());
            // Up then down leaves the focus where it was; then row presses of up bring it back to
            // row 0, since selectRow counts from 0.
            game.press(Game.UP, Game.DOWN);
            for (int i = 0; i < row; i++) {
                game.press(Game.UP);
            }
        }
        game.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = Game.toMainMenu();
        game.selectRow(5);
        game.press(Game.SELECT);
        game.waitScreen(62);
        assertEquals(game.list(21, 0), game.shown());
        game.press(Game.LEFT_SOFT);
        game.waitDestroyed();
        assertEquals(255, game.getInt("state"));
    }

    @Test
    public void theFocusWrapsAtBothEnds() throws Exception {
        Game game = Game.toMainMenu();
        // From row 0, UP wraps to row 5, the last of six.
        game.press(Game.UP);
        assertEquals(5, game.focused());
        game.press(Game.DOWN);
        assertEquals(0, game.focused());
        game.stop();
    }
}
