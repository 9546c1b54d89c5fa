/**
 * Holds a fixed table of ten rows, each with four integer values.
 */
interface ItemStats {
    int[][] itemStats = new int[][]{{0, 0, 0, 0}, {2, 5, 0, 0}, {2, 5, 0, 0}, {2, 5, 0, 0}, {2, 5, 0, 0}, {3, 5, 0, 500}, {3, 5, 0, 500}, {2, 0, 0, 0}, {2, 0, 0, 0}, {6, 5, 0, 1000}};
}
