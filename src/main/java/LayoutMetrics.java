/**
 * Screen-width-derived constants: half the width, width less 32, plus three gaps.
 */
interface LayoutMetrics {
    int[] digitGaps = {32, 24, 18};
    int halfWidth = ResourceLoader.getScreenWidth() >> 1;
    int widthMargin = ResourceLoader.getScreenWidth() - 32;
}
