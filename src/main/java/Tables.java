/**
 * Holds constant lookup tables. Each topicPools entry is at least the matching topicQuestions
 * entry, and the last topicStarts value, 60, is the total of all questions. Each permutations row
 * orders the digits 0 to 9 once each, and pairTable holds 20 two-value pairs.
 */
public final class Tables
{
    public static final int[] topicQuestions = {9, 7, 9, 9, 9, 8, 9};
    public static final int[] topicPools = {18, 13, 19, 19, 18, 16, 17};
    /**
     * Each entry is the running sum of topicQuestions before it: 0, 9, 16, 25, and so on.
     */
    public static final int[] topicStarts = {0, 9, 16, 25, 34, 43, 51, 60};

    public static final int[] pageStarts = {0, 38, 112};

    public static final int[] groupIds = {0, 1, 2, 3, 126, 127, 128, 129, 130};

    public static final int[][] permutations = {{5, 2, 0, 4, 8, 1, 7, 9, 3, 6},
            {2, 5, 1, 8, 3, 0, 9, 6, 4, 7},
            {9, 3, 7, 1, 0, 6, 8, 2, 5, 4},
            {4, 3, 7, 1, 9, 8, 5, 2, 6, 0}};

    public static final int[][] pairTable = {{32, 64}, {16, 192}, {16, 192}, {32, 64}, {32, 64}, {16, 192}, {16, 192}, {32, 64}, {32, 64}, {16, 192}, {32, 64}, {32, 64}, {16, 192}, {16, 64}, {16, 192}, {32, 192}, {32, 64}, {16, 192}, {16, 192}, {32, 64}};
}
