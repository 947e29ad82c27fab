/*
 * Maps seven note colour indexes to background drawables. The constants 0 to 6 are positions in
 * two parallel arrays, one of normal shapes and one of selected shapes. Both getters index those
 * arrays directly, so BLUE (2) yields shapenote_blue or shapenote_blue_selected. An index outside
 * 0 to 6 throws ArrayIndexOutOfBoundsException.
 */
package com.pelvadex.notas.publi;

public class ResourceParser {
    public static final int YELLOW = 0;
    public static final int WHITE = 1;
    public static final int BLUE = 2;
    public static final int GREEN = 3;
    public static final int PINK = 4;
    public static final int RED = 5;
    public static final int ORANGE = 6;
    /**
     * The default background is the yellow shape.
     */
    public static final int BG_DEFAULT_COLOR = YELLOW;

    public static class NoteBgResources {
        /**
         * Order must match the colour constants above, since each constant is used as the array
         * position.
         */
        private static final int[] BG_DRAWABLE_RESOURCES = new int[] { R.drawable.shapenote_yellow,
                R.drawable.shapenote_white, R.drawable.shapenote_blue, R.drawable.shapenote_green,
                R.drawable.shapenote_pink, R.drawable.shapenote_red, R.drawable.shapenote_orange };

        /**
         * Kept in the same order as BG_DRAWABLE_RESOURCES so one index selects matching normal and
         * selected shapes.
         */
        private static final int[] BG_DRAWABLE_RESOURCES_SELECTED = new int[] { R.drawable.shapenote_yellow_selected,
                R.drawable.shapenote_white_selected, R.drawable.shapenote_blue_selected, R.drawable.shapenote_green_selected,
                R.drawable.shapenote_pink_selected, R.drawable.shapenote_red_selected, R.drawable.shapenote_orange_selected };

        public static int getNoteBgResource(int index) {
            return BG_DRAWABLE_RESOURCES[index];
        }

        public static int getNoteBgResourceSelected(int index) {
            return BG_DRAWABLE_RESOURCES_SELECTED[index];
        }
    }
}
