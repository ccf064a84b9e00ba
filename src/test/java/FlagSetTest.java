/*
 * Checks FlagSet's static flags: setting flag 70 also sets flag 64, reset(1) drops both while
 * keeping flag 3, and reset(0) clears only the flags saved before it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagSetTest {
    @Test
    public void flagsLiveInTwoWordsAndTheSecondIsMarkedByFlag64() {
        FlagSet.setFlag(3);
        FlagSet.setFlag(70);
        assertTrue(FlagSet.isFlagSet(3));
        assertTrue(FlagSet.isFlagSet(70));
        assertTrue(FlagSet.isFlagSet(64));
        assertFalse(FlagSet.isFlagSet(6));
        FlagSet.reset(1);
        assertFalse(FlagSet.isFlagSet(70));
        assertTrue(FlagSet.isFlagSet(3));
        FlagSet.clearFlag(3);
        // No flag is left after clearing 3, so reset(1) also dropped flag 64.
        assertFalse(FlagSet.anyFlagSet());
    }

    @Test
    public void resetZeroClearsOnlyTheFlagsSavedBefore() {
        FlagSet.setFlag(12);
        FlagSet.setFlag(100);
        FlagSet.saveFlags();
        FlagSet.setFlag(13);
        FlagSet.reset(0);
        assertFalse(FlagSet.isFlagSet(12));
        assertFalse(FlagSet.isFlagSet(100));
        assertTrue(FlagSet.isFlagSet(13));
        // Flags are static and shared by both tests, so the one still set is cleared.
        FlagSet.clearFlag(13);
    }
}
