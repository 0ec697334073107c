/*
 * Abstract base for a grid that is always 12 columns wide; subclasses supply row storage, row
 * count, movers, start point and level. The shared helpers read cells only through cellAt:
 * countMatching tallies the cells that hit a bit mask over a row-major span, and loadRow copies
 * one row into the caller's array. The static block fills the shared colour tables once, when the
 * class loads. randomTile packs random values into one int using the instance's Random.
 */
package com.fenrelio.prism.grid;

import android.graphics.Point;

import com.fenrelio.glu.Color4Fixed;
import com.fenrelio.glu.Vector3Fixed;

import java.util.ArrayList;
import java.util.Random;

public abstract class Board {

    /**
     * Four offsets of length 2, along +x, -x, +y and -y in that order.
     */
    public static final Vector3Fixed[] DIRECTIONS = new Vector3Fixed[] { new Vector3Fixed(2f, 0f, 0f),
            new Vector3Fixed(-2f, 0f, 0f),
            new Vector3Fixed(0f, 2f, 0f),
            new Vector3Fixed(0f, -2f, 0f)
    };
    /**
     * Indexed by value; entries 1 to 17 are assigned below, and index 0 is left null.
     */
    public static final Color4Fixed[] TILE_COLORS = new Color4Fixed[18];
    /**
     * Six colours, copied from the list in insertion order; randomTile draws an index from 0 to 5
     * based on this length.
     */
    public static final Color4Fixed[] PALETTE;
    /**
     * Refers to the same object as TILE_COLORS[1], not a copy.
     */
    public static final Color4Fixed DEFAULT_COLOR;
    /**
     * Per-instance generator that randomTile and subclasses draw from.
     */
    protected Random random = new Random();

    static {
        ArrayList colors = new ArrayList();
        colors.add(new Color4Fixed(0.2f, 0.9f, 0.2f));
        colors.add(new Color4Fixed(0.9f, 0.9f, 0.2f));
        colors.add(new Color4Fixed(0.2f, 0.9f, 0.9f));
        colors.add(new Color4Fixed(0.9f, 0.2f, 0.2f));
        colors.add(new Color4Fixed(0.2f, 0.2f, 0.9f));
        colors.add(new Color4Fixed(0.9f, 0.2f, 0.9f));
        PALETTE = new Color4Fixed[colors.size()];
        for (int i = 0; i < colors.size(); i++)
            PALETTE[i] = (Color4Fixed) colors.get(i);

        TILE_COLORS[1] = new Color4Fixed(0.8f, 0.8f, 0.8f, (byte) 0);
        TILE_COLORS[16] = new Color4Fixed(0.8f, 0.8f, 0.8f, (byte) 0);
        TILE_COLORS[17] = new Color4Fixed(0.8f, 0.8f, 0.8f, (byte) 0);

        TILE_COLORS[2] = new Color4Fixed(0.8f, 1f, 0.8f, (byte) 0);
        TILE_COLORS[3] = new Color4Fixed(1f, 0.8f, 0.8f, (byte) 0);
        TILE_COLORS[4] = new Color4Fixed(1f, 0.8f, 1f, (byte) 0);
        TILE_COLORS[5] = new Color4Fixed(0.8f, 1f, 1f, (byte) 0);
        TILE_COLORS[6] = new Color4Fixed(1f, 1f, 0.8f, (byte) 0);
        TILE_COLORS[7] = new Color4Fixed(0.8f, 0.8f, 1f, (byte) 0);
        TILE_COLORS[8] = new Color4Fixed(0.3f, 1f, 0.3f, (byte) 0);
        TILE_COLORS[9] = new Color4Fixed(1f, 0.3f, 0.3f, (byte) 0);
        TILE_COLORS[15] = new Color4Fixed(0.8f, 0.8f, 0.8f, (byte) 0);

        TILE_COLORS[10] = new Color4Fixed(1f, 0.7f, 0.5f, (byte) 0);
        TILE_COLORS[11] = new Color4Fixed(1f, 0.5f, 0.7f, (byte) 0);
        TILE_COLORS[12] = new Color4Fixed(0.3f, 0.3f, 1f, (byte) 0);
        TILE_COLORS[13] = new Color4Fixed(1f, 0.4f, 0.9f, (byte) 0);
        TILE_COLORS[14] = new Color4Fixed(0.7f, 1f, 0.5f, (byte) 0);
        DEFAULT_COLOR = TILE_COLORS[1];
    }

    /**
     * Gives subclasses the five-argument Mover constructor, which infers orientation from whether
     * the Y values match and stores the endpoints low end first.
     */
    protected static Mover createMover(float lane, float startX, float startY, float endX,
            float endY) {
        return new Mover(lane, startX, startY, endX, endY);
    }

    public Board() {
    }

    /**
     * Get a cell's value
     * 
     * @param col
     *            column index (0..11)
     * @param row
     *            row index
     * @return cell's value
     */
    public abstract int cellAt(int col, int row);

    /**
     * Count cells from (startCol, startRow) through (endCol, endRow), row by
     * row, whose value shares at least one bit with the mask
     * 
     * @param startCol
     *            start column
     * @param startRow
     *            start row
     * @param endCol
     *            end column (inclusive)
     * @param endRow
     *            end row (inclusive)
     * @param mask
     *            cell value mask
     * @return number of matching cells
     */
    public int countMatching(int startCol, int startRow, int endCol, int endRow, int mask) {
        int matches = 0;

        // A one-row span counts columns startCol to endCol inclusive. A multi-row span takes the
        // tail of startRow, then every whole row between, then the head of endRow.
        if (startRow == endRow) {
            for (; startCol <= endCol; ++startCol) {
                if ((cellAt(startCol, startRow) & mask) != 0) ++matches;
            }
        } else {
            // Example: (10,3) to (1,5) counts columns 10 to 11 of row 3, all 12 of row 4 and
            // columns 0 to 1 of row 5, so at most 16 cells. startCol is advanced in place, so its
            // original value is gone after this loop.
            for (; startCol < 12; ++startCol) {
                if ((cellAt(startCol, startRow) & mask) != 0) ++matches;
            }

            int lastRow = getRowCount() - 1;
            // The middle rows stop at the last existing row, so an endRow past the board does not
            // read beyond getRowCount.
            for (int i = startRow + 1, end = Math.min(lastRow, endRow - 1); i <= end; ++i) {
                for (int j = 0; j < 12; ++j) {
                    if ((cellAt(j, i) & mask) != 0) ++matches;
                }
            }

            // The final partial row is skipped when endRow lies past the last row.
            if (endRow <= lastRow) {
                for (int i = 0; i <= endCol; ++i) {
                    if ((cellAt(i, endRow) & mask) != 0) ++matches;
                }
            }
        }

        return matches;
    }

    public abstract void setCell(int col, int row, int value);

    /**
     * Copy a row's cells into data
     * 
     * @param row
     *            row index
     * @param data
     *            receives the row's 12 cell values
     * @return true if loaded, else false
     */
    public boolean loadRow(int row, int[] data) {
        // Rows outside 0 to getRowCount()-1 leave data untouched and return false; data must hold
        // at least 12 entries.
        if (row >= 0 && row < getRowCount()) {
            for (int col = 0; col < 12; col++) {
                data[0 + col] = cellAt(col, row);
            }
            return true;
        }

        return false;
    }

    public abstract Mover[] getMovers();

    public abstract int getMoverCount();

    /**
     * Get row count
     * 
     * @return row count
     */
    public abstract int getRowCount();

    public abstract Point getStart();

    public abstract void reset();

    public abstract int getLevel();

    /**
     * Sets bit 31, so the result is always negative. Bits 16 and up hold 3 to 6, and bits 8 and up
     * hold a palette index. Example: draws of 2 and 4 give 0x80000000 | 5<<16 | 4<<8 = 0x80050400.
     */
    protected final int randomTile() {
        return (0x80000000 | ((3 + random.nextInt(4)) << 16) | (random.nextInt(PALETTE.length) << 8));
    }

}
