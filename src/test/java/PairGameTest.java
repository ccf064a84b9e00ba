/*
 * Plays all twenty rounds of the pair game from play-menu row 1, then checks the win counts and
 * the texts of screens 38 and 37.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the pair game's twenty rounds, its score and its rank. */
public class PairGameTest {
    /** The number in one of screen 36's two score boxes: 0 the left one, 1 the right one. */
    static String box(Game game, int side) throws Exception {
        Object[] items = (Object[]) game.field(game.get("currentMenu"), "items");
        // scoreItem indexes the left box and scoreItem + 1 the right; the number is the first line
        // of each box's first child.
        Object label = ((Object[]) game.field(items[game.getInt("scoreItem") + side], "children"))[0];
        return ((String[]) game.field(label, "itemTexts"))[0];
    }

    @Test
    public void twentyRoundsAreCountedScoredAndRanked() throws Exception {
        Game game = Game.toPlayMenu(1, 32);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(36);
        for (int round = 0; round < 20; round++) {
            game.waitSoftKeys();
            // Round 1 begins after round 0's selection, and the boxes then hold 0 and 1.
            if (round == 1) {
                assertEquals("0", box(game, 0));
                assertEquals("1", box(game, 1));
            }
            // Odd rounds move right before selecting and even rounds select at once; the twenty
            // rounds end with winCounts 10 and 0.
            if (round % 2 == 1) {
                game.press(Game.RIGHT);
            }
            game.press(Game.SELECT);
        }
        game.waitScreen(70);
        assertArrayEquals(new int[] {10, 0}, (int[]) game.get("winCounts"));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(38);
        assertTrue(game.shown(), game.shown().endsWith(": 0 10"));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(37);
        game.waitSoftKeys();
        assertEquals("10 " + game.text(183), game.shown());
        game.stop();
    }
}
