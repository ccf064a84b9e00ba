/*
 * Starts the game from scratch and checks that loading reaches 100 and the first question asks
 * about sound. The left soft key answers yes and the right soft key no; each leads to screen 3,
 * with soundOn set to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: loading, the resources, the sound question. */
public class StartTest {
    @Test
    public void startLoadsAndYesTurnsTheSoundOn() throws Exception {
        Game game = Game.start();
        assertEquals(100, game.getInt("loadProgress"));
        assertEquals("Turn the sound on?", game.shown());
        game.press(Game.LEFT_SOFT);
        game.waitScreen(3);
        assertTrue(((Boolean) game.get("soundOn")).booleanValue());
        game.stop();
    }

    @Test
    public void noTurnsTheSoundOff() throws Exception {
        Game game = Game.start();
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(3);
        assertFalse(((Boolean) game.get("soundOn")).booleanValue());
        game.stop();
    }
}
