/*
 * Walks through the texts: today's text chosen by the calendar day, a day picked from the list,
 * then a message from the message list. After each back press it checks that the list and screen
 * 22 keep the row that was focused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Job 9: today's text, the list of days and the messages. */
public class TextsTest {
    @Test
    public void todaysTextADayFromTheListAndAMessage() throws Exception {
        Game game = Game.toPlayMenu(3, 44);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(45);
        // The day's text is at index 198 plus the day of the month, so on the 5th it is text 203.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertTrue(game.shown().endsWith(game.text(198 + today)));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(46);
        game.selectRow(3);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(47);
        assertTrue(game.shown().endsWith(game.text(202)));
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(46);
        assertEquals(3, game.focused());
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(22);
        // Back on screen 22 the focus stays on row 3, where the texts were opened; DOWN then moves
        // to row 4 for the messages.
        assertEquals(3, game.focused());

        game.press(Game.DOWN, Game.SELECT);
        game.waitScreen(48);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(49);
        game.selectRow(2);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(50);
        assertTrue(game.shown().endsWith(game.text(233)));
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(49);
        assertEquals(2, game.focused());
        game.press(Game.RIGHT_SOFT);
        game.waitScreen(22);
        // Leaving the messages returns the focus to row 4 on screen 22.
        assertEquals(4, game.focused());
        game.stop();
    }
}
