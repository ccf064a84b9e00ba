/**
 * Runs software timers from a table of 15 slots and, on expiry, raises the FlagSet flag stored as
 * the slot's tag, so callers poll flags instead of getting callbacks. allocate reuses the first
 * slot whose elapsed time is negative or appends one, then leaves it paused, so resume must follow
 * before it counts. Each update measures wall time since the previous call, minus pauseOffset once
 * when set, and adds it to every running slot. A one-shot slot is freed on expiry, while a
 * repeating slot moves its deadline on by its interval and advances at most one interval per
 * update.
 */
public final class SlotTimer
{
    // per slot: elapsed time (-1 when free), next fire time, flag to set, timeout, repeat interval
    private static int[][] slots = new int[15][5];
    private static boolean[] paused = new boolean[15];

    private static int count = 0;

    private static long lastTime;
    private static long now = System.currentTimeMillis();
    private static int elapsed;
    private static int delta;

    public static long pauseOffset = -1;

    public static boolean isActive(int slot)
    {
        return !paused[slot] && (slots[slot][0] != -1);
    }

    public static synchronized int allocate(int timeout, int callback, int interval)
    {
        int i;

        int slot = 0;

        for (i = 0; i < count; i++)
        {
            if (slots[i][0] < 0)
            {
                slot = i;
                break;
            }
        }

        if (i == count)
        {
            slot = count++;
        }

        configure(slot, timeout, callback, interval);

        return slot;
    }

    public static void restart(int slot)
    {
        slots[slot][0] = 0;
        slots[slot][1] = slots[slot][3];
    }

    private static void configure(int slot, int timeout, int callback, int interval)
    {
        slots[slot][0] = 0;
        slots[slot][1] = timeout;
        slots[slot][2] = callback;
        slots[slot][3] = timeout;
        slots[slot][4] = interval;
        paused[slot] = true;
    }

    public static synchronized void cancel(int slot)
    {
        slots[slot][0] = -1;
    }

    public static int getTag(int slot)
    {
        return slots[slot][2];
    }

    public static void pause(int slot)
    {
        paused[slot] = true;
    }

    public static void resume(int slot)
    {
        paused[slot] = false;
    }

    public static synchronized void update()
    {
        lastTime = now;
        now = System.currentTimeMillis();

        if (pauseOffset != -1)
        {
            // leave the time spent paused out of the elapsed time
            lastTime += pauseOffset;
            pauseOffset = -1;
        }

        elapsed = (int)(now - lastTime);

        for (int i = 0; i < count; i++)
        {
            // repeating slots advance by at most one interval per update
            delta = ((slots[i][4] != 0) && (elapsed > slots[i][4])) ? slots[i][4] : elapsed;
            if (slots[i][0] >= 0)
            {
                if (!paused[i])
                {
                    slots[i][0] += delta;
                    if (slots[i][0] >= slots[i][1])
                    {
                        if (slots[i][4] != 0)
                            slots[i][1] += slots[i][4];
                        else
                            slots[i][0] = -1;
                        FlagSet.setFlag(slots[i][2]);
                    }
                }
            }
        }
    }
}
