import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelScriptTest {
    /** Screen 33 with a chapter that has no animation sets up no timers: starting it is a no-op. */
    @Test
    public void aLevelWithoutTimersStartsAndCapturesNothing() {
        LevelScript.resetLevel(null);
        LevelScript.start(2);
        LevelScript.captureTimerStates();
        // No timers were set up, so nothing has started.
        assertFalse(LevelScript.started);
    }
}
