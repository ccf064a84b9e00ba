/**
 * Layout table: sprite positions on the 176x209 play area. In x, y, z triples the third value is
 * the drawRegion transform, 2 for the mirrored one of a pair.
 */
public final class POS
{
    // marker x offset of menu row i, rows starting at x 25
    public static final int[] cursorOffsets = {0, 3, 5, 6, 5, 3};

    // screen 4: the hearts around the sound question
    public static final int[][] menuPositions = {{8, 8, 0}, {156, 8, 2}, {8, 189, 0}, {156, 189, 2}};

    // screen 3: the intro
    public static final int[][] screen3Background = {{0, 0, 0}};
    public static final int[][] sequencePos = {{58, 60, 0}};
    /**
     * Overlays 0 and 1 are a mirrored pair at x 14 and 122; the third is unmirrored.
     */
    public static final int[][] screen3Overlays = {{14, 120, 0}, {122, 120, 2}, {68, 130, 0}};
    /**
     * Eight steps 20 pixels apart from x 16 to 156. The right four carry transform 2.
     */
    public static final int[][] screen3Steps = {{16, 20, 0}, {36, 20, 0}, {56, 20, 0}, {76, 20, 0},
            {96, 20, 2}, {116, 20, 2}, {136, 20, 2}, {156, 20, 2}};
    /**
     * One triple on its own, not wrapped in an outer array like the other lists.
     */
    public static final int[] screen3Final = {48, 166, 0};

    // screen 41: the grid of ten levels, three rows of four with two gaps, as
    // Tables.permutations moves through them; screen 43 shows the same icons one by one
    public static final int[][] iconOffsets = {{20, 96, 134, 96, 20, 58, 58, 134, 58, 20},
            {50, 50, 50, 100, 100, 50, 150, 150, 100, 150}};

    // screen 33: the question's animations per chapter
    public static final int[][] chapter0Scrollers = {{20, 10}, {110, 30}};
    public static final int[][] chapter0Decor = {{10, 96}, {142, 96}};
    /**
     * The third swayer, at x 81, has no mirrored partner.
     */
    public static final int[][] chapter0Swayers = {{40, 70, 0}, {122, 70, 2}, {81, 60, 0}};
    /**
     * Plain x, y pairs with no transform value, as in the lists below.
     */
    public static final int[][] chapter1Blinkers = {{30, 40}, {130, 40}};
    public static final int[][] chapter2Counters = {{20, 20}, {140, 20}, {80, 12}};
    public static final int[][] chapter2Swayers = {{30, 80}, {130, 80}, {80, 100}};

    // blinking slots: chapters 0, 1 and 2 of screen 33, then screen 36 (screens 32 and 38 put
    // image 91 where screen 36 has it)
    public static final int[][][] slotPositions = {
            {{20, 130}, {60, 120}, {100, 130}, {140, 120}, {80, 140}},
            {{40, 110}, {80, 120}, {120, 110}},
            {{10, 130}, {30, 120}, {60, 130}, {90, 120}, {120, 130}, {150, 120}, {80, 50}},
            {{68, 10}, {20, 70}, {40, 90}, {20, 110}, {40, 130}, {60, 150}, {130, 62}, {140, 70},
                    {120, 90}, {140, 110}, {120, 130}}};

    // screen 34: the result animation
    public static final int[][] screen34Pairs = {{10, 20}, {136, 20}, {10, 60}, {136, 60}, {10, 100},
            {136, 100}};
    /**
     * Four values a band. The second band has 0 in the last two.
     */
    public static final int[][] screen34Bands = {{48, 110, 68, 150}, {48, 110, 0, 0}, {48, 110, 68, 150},
            {48, 110, 68, 150}};
    /**
     * Four steps 40 pixels apart on the row at y 180.
     */
    public static final int[][] screen34Steps = {{20, 180}, {60, 180}, {100, 180}, {140, 180}};

    // screen 36: the pair game
    public static final int[][] screen36Columns = {{50, 70, 84}, {50, 84, 85}, {50, 98, 86},
            {50, 112, 102}, {50, 126, 103}, {110, 70, 84}, {110, 84, 85}, {110, 98, 86},
            {110, 112, 102}, {110, 126, 103}};
    public static final int[][] screen36Decor = {{0, 150}, {156, 150}};
    public static final int[][] screen36Blinkers = {{143, 162}, {9, 162}};
    public static final int[][] screen36Pads = {{50, 186}, {66, 162}};
    public static final int[][] screen36Lights = {{4, 62}, {156, 62}};

    // screen 37: the rank
    public static final int[] screen37Spinner = {70, 132};
    public static final int[] screen37Door = {130, 150};
    /**
     * A pair at x 10 and 136, without a transform value.
     */
    public static final int[][] screen37Pair = {{10, 150}, {136, 150}};

    /**
     * Single x, y origins for the remaining screens.
     */
    public static final int[] panelOrigin = {8, 40};
    public static final int[] thumbOrigin = {50, 115};
    public static final int[] bottomOrigin = {58, 2};
    public static final int[] dialogOrigin = {40, 36};
    public static final int[] boxOrigin = {48, 20};
    public static final int[][] choicePositions = {{12, 30}, {142, 30}};
    /**
     * Holds one value only, not an x, y pair.
     */
    public static final int[] scrollOrigin = {0};
}
