/**
 * Constant layout tables: five lists of x,y points and several column tables. EXPAND_BASE_COL
 * holds the running sums of BASE_COL_WIDTH (0, 6, 13, 19), and EXPAND_CUMULATIVE holds those of
 * STEP_WORD_TOTAL. So EXPAND_START is 19 + 6 = 25, and EXPAND_END adds the thirteen step totals,
 * 11 × 4 + 2 × 5 = 54, giving 79.
 */
public interface LayoutTables {

    static final int[][] OUTLINE = {
        {-5, 82}, {-5, 1}, {109, 1}, {109, 82}
    };

    static final int[][] PATH = {
        {30, 62}, {30, 54}, {127, 54}, {127, 62}, {127, 138}
    };

    static final int[][] POPUP = {
        {14, 73}, {14, 26}, {93, 26}, {93, 73}
    };

    static final int[][] WAYPOINTS = {
        {67, 58}, {43, 65}, {43, 50}, {95, 50}, {95, 65}, {64, 130}, {64, 130}
    };

    static final int[][] CORNERS = {
        {8, 67}, {8, 31}, {108, 31}, {108, 67}, {54, 83}
    };

    static final int[] BOOK_X = { 87, 70, 190, 173 };

    static final int[] THRESHOLDS = { 500, 1000, 2000, 3000 };

    static final int[] BASE_COL_WIDTH = { 6, 7, 6, 6 };

    static final int[] STEP_WORD_TOTAL = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 5, 4
    };

    static final int[] EXPAND_BASE_COL = { 0, 6, 13, 19 };

    static final int[] EXPAND_CUMULATIVE = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 41, 45, 50 };

    static final int EXPAND_START = LayoutTables.EXPAND_BASE_COL[3] + LayoutTables.BASE_COL_WIDTH[3];

    static final int EXPAND_END = LayoutTables.EXPAND_START + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 5 + 4 + 5 + 4;

}
