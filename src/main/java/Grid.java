/* A table of cell values, two ints a cell, five cells a row. */
public class Grid {
    /**
     * The cell at row r, column c starts at (r * 5 + c) * 2: row 1, column 2 is at 14.
     */
    public int[] cells;
}
