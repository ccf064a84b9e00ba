/*
 * Checks SlotTimer against real elapsed time. A slot is allocated with a delay, a flag number and
 * a repeat interval, and it starts inactive until resumed. When the slot expires, update sets its
 * flag in FlagSet. Time only counts through a sleep followed by update, so every check comes after
 * a tick. Each test uses its own flag number.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotTimerTest {
    static void tick(long millis) throws InterruptedException {
        Thread.sleep(millis);
        SlotTimer.update();
    }

    @Test
    public void aOneShotSlotFiresOnceAndIsFreed() throws Exception {
        SlotTimer.update();
        int slot = SlotTimer.allocate(300, 50, 0);
        assertFalse(SlotTimer.isActive(slot));
        SlotTimer.resume(slot);
        tick(30);
        assertFalse(FlagSet.isFlagSet(50));
        // 30 + 300 ms passes the 300 ms delay, so the flag is set and the one-shot slot is no
        // longer active; once cleared, later ticks leave the flag unset.
        tick(300);
        assertTrue(FlagSet.isFlagSet(50));
        assertFalse(SlotTimer.isActive(slot));
        FlagSet.clearFlag(50);
        tick(150);
        assertFalse(FlagSet.isFlagSet(50));
    }

    @Test
    public void aRepeatingSlotFiresAgainUntilPaused() throws Exception {
        SlotTimer.update();
        int slot = SlotTimer.allocate(50, 51, 60);
        SlotTimer.resume(slot);
        tick(70);
        assertTrue(FlagSet.isFlagSet(51));
        FlagSet.clearFlag(51);
        // Two 40 ms ticks add up to 80 ms, past the 60 ms repeat interval, so the flag comes back.
        tick(40);
        tick(40);
        assertTrue(FlagSet.isFlagSet(51));
        assertTrue(SlotTimer.isActive(slot));
        FlagSet.clearFlag(51);
        SlotTimer.pause(slot);
        tick(150);
        assertFalse(FlagSet.isFlagSet(51));
        SlotTimer.cancel(slot);
    }

    @Test
    public void thePauseOffsetLeavesTheTimeSpentPausedOut() throws Exception {
        SlotTimer.update();
        int slot = SlotTimer.allocate(400, 52, 0);
        SlotTimer.resume(slot);
        Thread.sleep(300);
        // Counting the 300 ms just slept as paused time keeps the 400 ms delay from being reached
        // at this update; it fires only after another 450 ms.
        SlotTimer.pauseOffset = 300;
        SlotTimer.update();
        assertFalse(FlagSet.isFlagSet(52));
        tick(450);
        assertTrue(FlagSet.isFlagSet(52));
        FlagSet.clearFlag(52);
    }
}
