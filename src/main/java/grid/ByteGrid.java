/*
 * A fixed-size grid of bytes stored row by row, so cells[y][x] is column x of row y, with a text
 * dump for inspection.
 */
package grid;

/**
 * A byte-backed grid whose {@link #toString()} draws each cell as " 0", " 1" or blank.
 */
public final class ByteGrid {
    public final byte[][] cells;
    public final int width;
    public final int height;

    public ByteGrid(int width, int height) {
        // Rows come first: height arrays of width bytes each. Coordinates outside that range throw
        // ArrayIndexOutOfBoundsException.
        cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }


    public final byte get(int x, int y) {
        return cells[y][x];
    }

    public final void set(int x, int y, int value) {
        // The int is narrowed to a byte, so 256 is stored as 0 and 255 as -1, which toString
        // prints as a blank.
        cells[y][x] = (byte) value;
    }

    public final void setFlag(int x, int y, boolean flag) {
        cells[y][x] = (byte) (flag ? 1 : 0);
    }

    @Override
    public final String toString() {
        // The capacity covers two characters per cell; the builder grows if the newline at the end
        // of each row needs more room.
        StringBuilder result = new StringBuilder(width * height * 2 + 2);
        for (byte[] row : this.cells) {
            for (byte cell : row) {
                result.append(switch (cell) {
                    case 0 -> " 0";
                    case 1 -> " 1";
                    default -> "  ";
                });
            }

            result.append('\n');
        }

        return result.toString();
    }
}
