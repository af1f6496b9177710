/**
 * Holds fixed screen coordinates, angles, prices and width tables as shared constants, mostly as
 * x,y pairs. suitOffsets and rankOffsets are running sums of suitWidths and rankWidths, so a width
 * change must be repeated in its offsets and in rankStrip2X. rankStripX works out to 19+6 = 25,
 * and rankStrip2X adds the 54 of all rank widths, giving 79.
 */
public interface Layout {
   public static final int[][] portraitPos = new int[][]{{-5, 65}, {-5, -2}, {109, -2}, {109, 65}};
   public static final int[][] amountPos = new int[][]{{30, 53}, {30, 45}, {127, 45}, {127, 53}, {127, 106}};
   public static final int[][] fanCentres = new int[][]{{14, 63}, {14, 20}, {93, 20}, {93, 62}};
   public static final int[][] totalPos = new int[][]{{67, 48}, {43, 55}, {43, 43}, {95, 43}, {95, 55}, {64, 108}, {64, 108}};
   public static final int[][] iconPos = new int[][]{{9, 55}, {9, 25}, {106, 25}, {106, 55}, {54, 53}};
   public static final int[] fanAngles = new int[]{93, 70, 190, 167};
   public static final int[] prices = new int[]{500, 1000, 2000, 3000};
   public static final int[] suitWidths = new int[]{6, 7, 6, 6};
   public static final int[] rankWidths = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 5, 4};
   public static final int[] suitOffsets = new int[]{0, 6, 13, 19};
   public static final int[] rankOffsets = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 41, 45, 50};
   public static final int rankStripX = suitOffsets[3] + suitWidths[3];
   public static final int rankStrip2X = rankStripX + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 5 + 4 + 5 + 4;
}
