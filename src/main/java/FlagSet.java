/**
 * Keeps a static 128-bit set of numbered flags in two longs, where flag i lives in word i / 64 at
 * bit i % 64, so flag 70 is bit 6 of the second word. Other code raises flags by number, here
 * through SlotTimer expiry, and polls them with isFlagSet or anyFlagSet. saveFlags copies the
 * current bits so that a later reset(0) clears only those saved bits, while reset(1) zeroes the
 * whole second word.
 */
public final class FlagSet
{
    private static final long[] flags = {0, 0};

    private static long[] savedFlags = new long[2];

    public static void reset(int i)
    {
        switch (i)
        {
            case 1:
                flags[1] = 0;
                break;

            case 0: // clear the flags that were set when saveFlags was called
                for (int j = 0; j < 2; j++)
                {
                    flags[j] &= ~savedFlags[j];
                }

                break;
        }
    }

    public static void setFlag(int i)
    {
        if (i > 64)
        {
            flags[1] |= 1;
        }

        flags[i / 64] |= 1L << (i % 64);
    }

    public static boolean anyFlagSet()
    {
        for (int i = 0; i < 2; i++)
        {
            if (flags[i] != 0)
            {
                return true;
            }
        }

        return false;
    }

    public static void clearFlag(int i)
    {
        flags[i / 64] &= ~(1L << (i % 64));
    }

    public static boolean isFlagSet(int i)
    {
        return (flags[i / 64] & (1L << (i % 64))) != 0;
    }

    public static void saveFlags()
    {
        for (int i = 0; i < 2; i++)
        {
            savedFlags[i] = flags[i];
        }
    }
}
