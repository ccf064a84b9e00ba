/*
 * Checks that a test quit after five answers resumes at the same question from a file-backed
 * record store, and that declining to continue starts it over. The store lies under a temporary
 * user.home, set once for the class. The one test starts three games on that store in turn and
 * stops each before starting the next.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: save and quit in the middle of the test, then continue or restart. */
public class SaveTest {
    @BeforeClass
    public static void recordStoresInATemporaryHome() throws Exception {
        // Must run before any Game starts, so that all three starts below see the same new home
        // directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    /** A new start on the same record store, through the play menu to the continue dialog. */
    static Game toContinueDialog() throws Exception {
        // With a saved test present, the play menu leads to screen 64. There the left soft key
        // continues the test and the right soft key goes to screen 31 to restart.
        Game game = Game.toPlayMenu(0, 64, "--rms", "file");
        return game;
    }

    @Test
    public void aSavedTestContinuesAtItsQuestionOrRestarts() throws Exception {
        Game game = Game.toPlayMenu(0, 31, "--rms", "file");
        game.press(Game.LEFT_SOFT);
        game.waitScreen(33);
        // Five presses of SELECT answer questions 0 to 4, leaving stage 5 on screen.
        for (int q = 0; q < 5; q++) {
            game.press(Game.SELECT);
        }
        String question = (String) game.get("questionText");
        game.press(Game.LEFT_SOFT);
        game.waitScreen(68);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(22);
        game.stop();

        game = toContinueDialog();
        game.press(Game.LEFT_SOFT);
        game.waitScreen(33);
        assertEquals(5, game.getInt("stage"));
        assertEquals(question, game.get("questionText"));
        // The answer given to question 4 was stored as 1 and survives the restart.
        assertEquals(1, ((int[]) game.get("answers"))[4]);
        game.stop();

        game = toContinueDialog();
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(31);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(33);
        // A restart puts stage and chapter both at 0 and clears the old answer back to 0.
        assertEquals(0, game.getInt("stage") + game.getInt("chapter"));
        assertEquals(0, ((int[]) game.get("answers"))[4]);
        game.stop();
    }
}
