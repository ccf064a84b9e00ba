/*
 * Runs the intro from the sound question to the main menu, timing it once by its own timer and
 * once skipped with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the intro animation ends in the main menu. */
public class IntroTest {
    @Test
    public void theIntroEndsInTheMainMenuByItsTimer() throws Exception {
        Game game = Game.start();
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(3);
        long start = System.currentTimeMillis();
        Object layer = game.waitImage(19);
        // Waits until the intro's step counter 1 reaches 3, so several frames have drawn image 19,
        // which must still be the same decoded object.
        while (((int[]) game.get("LevelScript", "stepCounters"))[1] < 3) {
            Game.check(start + Game.TIMEOUT, "the intro's frames did not run");
            Thread.sleep(20);
        }
        assertSame(layer, ((Object[]) game.get("images"))[19]);
        game.waitScreen(21);
        // The timer's end comes after more than 8 s, while the skip test expects less than 5 s.
        assertTrue(System.currentTimeMillis() - start > 8000);
        assertEquals(0, game.focused());
        game.stop();
    }

    @Test
    public void theSkipKeyEndsTheIntro() throws Exception {
        Game game = Game.start();
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(3);
        long start = System.currentTimeMillis();
        game.press(Game.LEFT_SOFT);
        game.waitScreen(21);
        assertTrue(System.currentTimeMillis() - start < 5000);
        game.stop();
    }
}
