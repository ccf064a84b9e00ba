/*
 * Toggles the sound twice from the options screen, checking each flip, the message that reports
 * it, and that track 1 is current afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: sound on and off from the options. */
public class SoundTest {
    @Test
    public void theOptionFlipsTheSoundAndSaysSo() throws Exception {
        Game game = Game.toMainMenu();
        game.press(Game.DOWN, Game.SELECT);
        game.waitScreen(9);
        // Two rounds, so both directions, on to off and off to on, are checked whatever the
        // starting value.
        for (int i = 0; i < 2; i++) {
            boolean on = ((Boolean) game.get("soundOn")).booleanValue();
            game.press(Game.SELECT);
            game.waitScreen(71);
            game.press(Game.LEFT_SOFT);
            game.waitScreen(82);
            assertEquals(!on, ((Boolean) game.get("soundOn")).booleanValue());
            // The message is list 31 item 0 followed by item 2 if the sound was on before the
            // press, or item 1 if it was off.
            assertTrue(game.shown().endsWith(game.list(31, 0) + game.list(31, on ? 2 : 1)));
            game.waitScreen(9);
            assertEquals(1, ((Integer) game.get("SoundManager", "currentTrack")).intValue());
        }
        game.stop();
    }
}
