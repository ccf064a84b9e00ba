/*
 * Drives the game through its sixty-question test with simulated key presses, and reads the game's
 * fields by name to check its state. toFirstQuestion and answerAll bring a new game to the end of
 * the questions (67), and result carries it on to the result screen. From there the two tests
 * follow the save path and the last-result path. Each test starts its own Game and stops it at the
 * end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 and 6: the test of sixty questions, its result and remarks, and the last result. */
public class QuizTest {
    /** From the main menu into the first question. */
    static Game toFirstQuestion() throws Exception {
        Game game = Game.toPlayMenu(0, 31);
        assertTrue(game.shown().endsWith(game.text(4)));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(33);
        return game;
    }

    /**
     * Returns the choice marked on the current question: the item at index choicesItem in the
     * current menu's items array holds it as its choiceIndex.
     */
    static int choice(Game game) throws Exception {
        Object[] items = (Object[]) game.field(game.get("currentMenu"), "items");
        return ((Integer) game.field(items[game.getInt("choicesItem")], "choiceIndex")).intValue();
    }

    /** Answers the questions from the first shown up to the end (67), yes or no, each checked. */
    static void answerAll(Game game, int first, boolean yes) throws Exception {
        int[] answers = (int[]) game.get("answers");
        for (int q = first; q < 60; q++) {
            // After questions 20 and 40 a break screen (65, then 66) appears, and it must be left
            // with the left soft key before the next question shows on screen 33.
            if (q == 20 || q == 40) {
                game.waitScreen(q == 20 ? 65 : 66);
                game.press(Game.LEFT_SOFT);
                game.waitScreen(33);
            }
            // The question number is stage plus twenty per chapter, so question 45 is chapter 2,
            // stage 5.
            assertEquals(q, game.getInt("stage") + 20 * game.getInt("chapter"));
            // Read before the press, because the press moves on to the next question.
            boolean reversed = ((Boolean) game.get("isStarred")).booleanValue();
            game.press(yes ? Game.LEFT : Game.RIGHT, Game.SELECT);
            // A starred question scores in reverse: yes on a plain question or no on a starred one
            // stores 2, and the other two cases store 0.
            assertEquals("question " + q, yes != reversed ? 2 : 0, answers[q]);
        }
        game.waitScreen(67);
    }

    /** From the end of the questions (67) through the animation (34) to the result (35). */
    static String result(Game game) throws Exception {
        game.press(Game.LEFT_SOFT);
        game.waitScreen(34);
        // The identity check after the soft keys appear shows that image slot 26 still holds the
        // same object once the animation is over.
        Object background = game.waitImage(26);
        game.waitSoftKeys();
        assertSame(background, ((Object[]) game.get("images"))[26]);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(35);
        return game.shown();
    }

    @Test
    public void answeredThroughTheResultIsTheBandOfTheAnswersAndIsSaved() throws Exception {
        Game game = toFirstQuestion();
        // The first question opens with choice 1 marked. RIGHT then SELECT answers it and moves to
        // stage 1, and the right soft key goes back to stage 0, where the given answer now shows
        // as choice 2.
        assertEquals(1, choice(game));
        game.press(Game.RIGHT, Game.SELECT);
        assertEquals(1, game.getInt("stage"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.getInt("stage"));
        assertEquals(2, choice(game));
        game.press(Game.LEFT);
        answerAll(game, 0, true);
        String shown = result(game);
        assertTrue(shown, shown.equals(game.text(129)) || shown.equals(game.text(130)));
        // Copied, so the check below compares savedAnswers with the values as they were on the
        // result screen.
        int[] answers = ((int[]) game.get("answers")).clone();
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(63);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(81);
        // The answers must already be stored while screen 81 is up, before the game reaches 22.
        assertArrayEquals(answers, (int[]) game.get("savedAnswers"));
        game.waitScreen(22);
        assertFalse(((Boolean) game.get("noSavedResult")).booleanValue());
        game.stop();
    }

    @Test
    public void lastResultShowsTheSavedResult() throws Exception {
        Game game = toFirstQuestion();
        answerAll(game, 0, false);
        String shown = result(game);
        assertTrue(shown, shown.equals(game.text(127)) || shown.equals(game.text(128)));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(39);
        assertTrue(game.shown().endsWith(game.text(137) + " " + game.text(138)));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(63);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(22);
        // DOWN then SELECT on screen 22 opens the saved result, which must equal the text shown
        // right after the test; going back leaves the focus on row 1.
        game.press(Game.DOWN, Game.SELECT);
        game.waitScreen(35);
        assertEquals(shown, game.shown());
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(22);
        assertEquals(1, game.focused());
        game.stop();
    }
}
