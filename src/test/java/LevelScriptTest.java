import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelScriptTest {
    /** Screen 33 with a chapter that has no animation sets up no timers: pausing it is a no-op. */
    @Test
    public void aLevelWithoutTimersPausesAndCapturesNothing() {
        LevelScript.resetLevel(null);
        LevelScript.pause(2);
        LevelScript.captureTimerStates();
        assertFalse(LevelScript.paused);
    }
}
