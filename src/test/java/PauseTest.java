/*
 * Pauses and resumes the MIDlet through MicroEmulator's MIDletAccess, once on the main menu and
 * once during a question, and checks that focus, stage and question text survive.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 12: the phone pauses and resumes the game. */
public class PauseTest {
    static void pauseAndResume(Game game) throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
        host.pauseApp();
        Thread.sleep(1500);
        host.startApp();
        Thread.sleep(1000);
    }

    @Test
    public void resumingKeepsTheScreenAndTheState() throws Exception {
        Game game = Game.toMainMenu();
        game.press(Game.DOWN);
        pauseAndResume(game);
        game.waitScreen(21);
        assertEquals(1, game.focused());
        // UP then SELECT opens row 0, showing that the resumed menu still takes keys.
        game.press(Game.UP, Game.SELECT);
        game.waitScreen(22);
        game.press(Game.SELECT);
        game.waitScreen(31);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(33);
        game.press(Game.SELECT);
        Object question = game.get("questionText");
        pauseAndResume(game);
        game.waitScreen(33);
        // Selecting on screen 33 moved the stage to 1; after the resume it is still 1 with the
        // same question text, and one more select reaches 2.
        assertEquals(1, game.getInt("stage"));
        assertEquals(question, game.get("questionText"));
        game.press(Game.SELECT);
        assertEquals(2, game.getInt("stage"));
        game.stop();
    }
}
