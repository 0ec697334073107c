/*
 * Endless board whose rows are generated at random on demand and kept in a 500-row window of a
 * flat, 12-wide array, with baseRow as the oldest row held. loadRow both appends a new row
 * whenever it is asked for one at or past nextRow and copies the requested row out. cellAt,
 * setCell and countMatching translate absolute rows through baseRow. Generation also spawns movers
 * into a 200-slot array and rate-limits two tile kinds with lastBurstRow and lastLifeRow.
 */
package com.fenrelio.prism.grid;

import android.graphics.Point;

public final class ScrollingBoard extends Board {

	private Point start = new Point(6, 0);

	private int[] cells;
	private int baseRow = 0, nextRow = 0;
	private int lastLifeRow = 0;
	private int lastBurstRow = 0;

	private Mover[] movers;
	private int moverCount;

	public ScrollingBoard() {
		cells = new int[500 * 12];
		movers = new Mover[200];
	}

	@Override
	public final int cellAt(int col, int row) {
		return cells[(row - baseRow) * 12 + col];
	}
	@Override
	public final int countMatching(int startCol, int startRow, int endCol, int endRow, int mask) {
		int matches = 0, row = (startRow - baseRow) * 12 + startCol;
		endRow -= baseRow;
		endRow *= 12;
		endRow += endCol;
		int[] cells = this.cells;
		for (; row <= endRow; ++row) {
			if ((cells[row] & mask) != 0) ++matches;
		}
		return matches;
	}
	@Override
	public final void setCell(int col, int row, int value) {
		cells[(row - baseRow) * 12 + col] = value;
	}
	@Override
	public final boolean loadRow(int row, int[] data) {
		int[] cells = this.cells;
		// Each such call appends exactly one row, at slot nextRow - baseRow, whatever row was
		// asked for.
		if (row >= nextRow) {
			// once the buffer is full, drop the oldest row
			if (nextRow++ >= 500) {
				++baseRow;
				System.arraycopy(cells, 12, cells, 0, 500 * 12 - 12);
			}
			int offset = (nextRow - baseRow - 1) * 12;
			for (int col = 0; col < 12; ++col) {
				cells[offset + col] = 0;
				// About 32.5% of cells get a kind in the low 5 bits; half of those are kind 1,
				// with a variant from 0 to 7 in bits 5 and up. The rest get randomTile half the
				// time or stay 0.
				if (this.random.nextFloat() < 0.325f) {
					if (this.random.nextBoolean()) {
						cells[offset + col] = 1 | random.nextInt(8) << 5;
					} else {
						int tile = 1 + random.nextInt(14);
						switch (tile) {
						case 2:
						case 3: {
							tile |= random.nextInt(5) << 5;
							break;
						}
						case 9: {
							// Kind 9 is kept only if at least 3 rows have passed since the last
							// one; otherwise it becomes a kind 1 cell or empty.
							if (row - lastBurstRow < 3) {
								if (random.nextBoolean()) {
									tile = 1 | random.nextInt(8) << 5;
								} else {
									tile = 0;
								}
							} else {
								lastBurstRow = row;
							}
							break;
						}
						case 7: {
							tile |= random.nextInt(4) << 5;
							break;
						}
						case 14: {
							tile |= random.nextInt(3) << 5;
							break;
						}
						case 13: {
							// Kind 13 needs a gap of 120 rows since the last one.
							if (row - lastLifeRow < 120) {
								tile = 0;
							} else {
								lastLifeRow = row;
							}
							break;
						}
						default:
							break;
						}
						cells[offset + col] = tile;
					}
				} else {
					if (this.random.nextBoolean()) {
						cells[offset + col] = randomTile();
					}
				}
			}
			// Past row 20, a mover is tried with probability 1/4, vertical or horizontal at even
			// odds.
			if (row > 20 && random.nextBoolean() && random.nextBoolean()) {
				if (random.nextBoolean()) {
					int endRow = row - 10;
					int tries = 0;
					int col;
					// pick a random empty column, giving up after 12 tries
					while (true) {
						if (tries >= 12) {
							col = -1;
							break;
						}
						col = random.nextInt(12);
						if ((cells[offset + col] & 31) == 0) {
							break;
						}
						++tries;
					}
					// Column 0 is skipped, along with a failed search. The loop walks back through
					// earlier rows in this column to the first occupied cell and ends the span one
					// row short of it, or 10 rows back if none is found.
					if (col > 0) {
						for (int i = 0; i < 10; ++i) {
							if ((cells[offset - (12 * i) + col] & 31) != 0) {
								endRow = row - i + 1;
								break;
							}
						}
						if (row - endRow > 2) {
							// When only one slot is left, the oldest 10 movers are dropped by
							// shifting the rest down.
							if (moverCount == movers.length - 1) {
								System.arraycopy(movers, 10, movers, 0, movers.length - 10);
								moverCount -= 10;
							}
							// Speed ranges from 0.5 to 1.5 in steps of 0.1.
							movers[moverCount++] = new Mover(0.5f + 0.1f * random.nextInt(11), col,
									row, col, endRow);
						}
					}
				} else {
					// Takes the first run of empty cells. With cells 2 to 6 empty and column 7
					// occupied, the mover spans 2 to 6; a run that reaches the edge ends at 11.
					int startCol = -1, endCol = 11;
					for (int i = 0; i < 12; ++i) {
						if (startCol < 0) {
							if ((cells[offset + i] & 31) == 0) {
								startCol = i;
							}
						} else {
							if ((cells[offset + i] & 31) != 0) {
								endCol = i - 1;
								break;
							}
						}
					}
					if (startCol >= 0 && endCol >= 0 && endCol - startCol > 2) {
						if (moverCount == movers.length - 1) {
							System.arraycopy(movers, 10, movers, 0, movers.length - 10);
							moverCount -= 10;
						}
						movers[moverCount++] = new Mover(0.5f + 0.1f * random.nextInt(11),
								startCol, row, endCol, row);
					}
				}
			}
			if (row == 0) {
				// Gives the start cell (6, 0) from getStart the plain value 1.
				cells[6] = 1;
			}
		}
		// Rows that have scrolled out of the window can no longer be read.
		if (row < baseRow) {
			return false;
		}

		int offset = (row - baseRow) * 12;
		for (int col = 0; col < 12; col++) {
			data[col + 0] = cells[offset + col];
		}
		return true;
	}
	@Override
	public final Mover[] getMovers() {
		return movers;
	}
	@Override
	public final int getMoverCount() {
		return moverCount;
	}
	@Override
	public final int getRowCount() {
		// The board never runs out of rows, so the base-class row clamping never applies.
		return Integer.MAX_VALUE;
	}
	@Override
	public final Point getStart() {
		return start;
	}
	@Override
	public final void reset() {
		// Cells are not cleared; each regenerated row zeroes its cells before filling them.
		baseRow = 0;
		nextRow = 0;
		moverCount = 0;
		lastLifeRow = 0;
		lastBurstRow = 0;
	}
	@Override
	public final int getLevel() {
		return -1;
	}

}
