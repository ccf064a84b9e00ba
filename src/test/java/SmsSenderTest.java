/*
 * Checks SmsSender.isNumber: digits with an optional leading plus pass, while an empty string,
 * null, letters and a plus inside the number fail.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsSenderTest {
    @Test
    public void aNumberIsDigitsWithAnOptionalLeadingPlus() {
        assertTrue(SmsSender.isNumber("5551234"));
        assertTrue(SmsSender.isNumber("+445551234"));
        assertFalse(SmsSender.isNumber(""));
        assertFalse(SmsSender.isNumber(null));
        assertFalse(SmsSender.isNumber("555a"));
        assertFalse(SmsSender.isNumber("55+5"));
    }
}
