/*
 * Drives the game's SMS flows: picking a message, typing a number, typing a multi-tap signature,
 * and sending. On sending, the SMS connection prints one line to standard output, so the first
 * test captures System.out to check the number, text and signature. The other tests check the
 * signature editor's keys and the refusal of an empty number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SmsTest {
    @Test
    public void sendsTheMessageWithNumberAndSignature() throws Exception {
        Game game = Game.toPlayMenu(4, 48);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(49);
        game.selectRow(2);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(50);
        game.press(Game.SELECT);
        game.waitScreen(76);
        game.press('5', '5', '5', '1', '2');
        game.press(Game.LEFT_SOFT);
        game.waitScreen(72);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(77);
        // HASH switches to capitals, '4' twice gives 'H', and HASH switches back, so after the
        // pause '2' adds 'a' and the signature reads "Ha".
        game.press(Game.HASH, '4', '4', Game.HASH);
        Thread.sleep(1100);
        game.press('2');
        game.press(Game.LEFT_SOFT);
        game.waitScreen(73);
        // System.out is swapped only around the send press and restored in finally, so a failing
        // wait never leaves the console redirected.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            game.press(Game.LEFT_SOFT);
            game.waitScreen(83);
        } finally {
            System.setOut(console);
        }
        String body = game.text(233);
        // The expected line is the message text without its first and last characters, then a
        // space and the signature "Ha".
        assertEquals("SMS to 55512: " + body.substring(1, body.length() - 1) + " Ha\n", out.toString());
        game.waitScreen(50);
        // After sending, screen 50 comes back with row 2 still selected.
        assertEquals(2, game.getInt("selectedIndex"));
        game.stop();
    }

    /** From today's text (45) to the number screen of its SMS. */
    static Game toNumberScreen() throws Exception {
        Game game = Game.toPlayMenu(3, 44);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(45);
        game.press(Game.SELECT);
        game.waitScreen(76);
        return game;
    }

    @Test
    public void theSignatureFieldTypesByMultiTap() throws Exception {
        Game game = toNumberScreen();
        game.press('1', Game.LEFT_SOFT);
        game.waitScreen(72);
        game.press(Game.LEFT_SOFT);
        game.waitScreen(77);
        Object field = game.field(game.field(game.get("currentMenu"), "focus"), "focus");
        // LEFT ends the pending letter, so the second '2' starts a new 'a' instead of turning the
        // first one into 'b'.
        game.press('2', Game.LEFT, '2');
        assertEquals("aa", game.field(field, "text"));
        game.press(Game.RIGHT, Game.CLEAR, Game.CLEAR);
        // Four quick presses of 2 on a new letter end on 'a', so the letters of a key wrap around.
        game.press('2', '2', '2', '2');
        assertEquals("a", game.field(field, "text"));
        Thread.sleep(1100);
        // After the pause, '2' adds a new 'a', HASH switches to capitals, and '3' gives 'D'.
        game.press('2', Game.HASH, '3');
        assertEquals("aaD", game.field(field, "text"));
        game.press(Game.CLEAR);
        assertEquals("aa", game.field(field, "text"));
        // Twelve presses of 0 leave "aa" followed by ten spaces, twelve characters in all, and
        // twelve CLEARs then empty the field.
        for (int i = 0; i < 12; i++) {
            game.press('0');
        }
        assertEquals("aa          ", game.field(field, "text"));
        for (int i = 0; i < 12; i++) {
            game.press(Game.CLEAR);
        }
        assertEquals("", game.field(field, "text"));
        game.press(Game.LEFT_SOFT);
        game.waitScreen(73);
        // The message is the day's text, index 198 plus the day of the month, without its first
        // and last characters; the signature left empty adds nothing.
        String body = game.text(198 + game.getInt("dayOfMonth"));
        assertEquals(body.substring(1, body.length() - 1), game.get("messageText"));
        game.stop();
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        Game game = toNumberScreen();
        game.press(Game.LEFT_SOFT);
        game.waitScreen(86);
        // Screen 86 stays up for more than 2.5 seconds before the number screen 76 returns.
        long shown = System.currentTimeMillis();
        game.waitScreen(76);
        assertTrue(System.currentTimeMillis() - shown > 2500);
        game.stop();
    }
}
