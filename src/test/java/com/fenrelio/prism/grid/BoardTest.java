/*
 * Tests the grid types: Board.countMatching on a fixed five-row board, the rows ScrollingBoard
 * generates and its 500-row window, Mover's ends and stepping, and how BoardList walks through its
 * boards.
 */
package com.fenrelio.prism.grid;

import static org.junit.Assert.*;

import android.graphics.Point;

import java.util.Random;

import org.junit.Test;

public class BoardTest {

	/** Five rows; every cell holds 1 except column 0, which holds 2. */
	private static Board grid() {
		return new Board() {
			public int cellAt(int col, int row) { return col == 0 ? 2 : 1; }
			public void setCell(int col, int row, int value) { }
			public Mover[] getMovers() { return null; }
			public int getMoverCount() { return 0; }
			public int getRowCount() { return 5; }
			public Point getStart() { return null; }
			public void reset() { }
			public int getLevel() { return 0; }
		};
	}

	@Test
	public void countMatchingWalksRowsInOrder() {
		Board b = grid();
		// The arguments are start column and row, end column and row, and a mask; a cell counts
		// when its value ANDed with the mask is non-zero. Here that means row 2 from column 10,
		// all of row 3, and row 4 up to column 1. Mask 3 matches both 1 and 2, giving 2 + 12 + 2 =
		// 16; mask 1 misses column 0, giving 2 + 11 + 1.
		assertEquals(16, b.countMatching(10, 2, 1, 4, 3));
		assertEquals(2 + 11 + 1, b.countMatching(10, 2, 1, 4, 1));
		assertEquals(3, b.countMatching(2, 1, 4, 1, 1));
		// An end before the start counts nothing.
		assertEquals(0, b.countMatching(4, 1, 2, 1, 1));
		// The middle rows stop at the last row and an end row past the board is skipped.
		assertEquals(2 + 12, b.countMatching(10, 3, 5, 9, 3));
	}

	@Test
	public void scrollingBoardMakesRowsOnDemand() {
		ScrollingBoard b = new ScrollingBoard();
		// A seeded Random makes the generated rows repeatable.
		b.random = new Random(7);
		int[] row = new int[12];
		assertTrue(b.loadRow(0, row));
		// Row 0 holds 1 in column 6, the start's column.
		assertEquals(1, row[6]);
		assertEquals(6, b.getStart().x);
		assertEquals(0, b.getStart().y);
		for (int r = 1; r < 600; r++) {
			assertTrue(b.loadRow(r, row));
			for (int c = 0; c < 12; c++) {
				assertEquals(row[c], b.cellAt(c, r));
			}
		}
		// The window keeps the newest 500 rows.
		assertFalse(b.loadRow(99, row));
		assertTrue(b.loadRow(100, row));
		int expected = 0;
		for (int r = 500; r <= 510; r++) {
			for (int c = 0; c < 12; c++) {
				expected += (b.cellAt(c, r) & 31) != 0 ? 1 : 0;
			}
		}
		assertEquals(expected, b.countMatching(0, 500, 11, 510, 31));
		assertTrue(b.getMoverCount() > 0);
		for (int i = 0; i < b.getMoverCount(); i++) {
			assertNotNull(b.getMovers()[i]);
		}
		b.reset();
		assertEquals(0, b.getMoverCount());
		assertTrue(b.loadRow(0, row));
		assertEquals(1, row[6]);
	}

	@Test
	public void moverRunsBetweenItsEnds() {
		// The ends (5, 2) and (1, 2) share a row, so the mover is horizontal with lowX 1 and highX
		// 5; it starts at x 5, at an end.
		Mover m = new Mover(0.5f, 5, 2, 1, 2);
		assertTrue(m.horizontal);
		assertEquals(1f, m.lowX, 0f);
		assertEquals(5f, m.highX, 0f);
		assertTrue(m.atEnd());
		m.advance(0.25f);
		// advance moves past highX without stopping there.
		assertEquals(5.25f, m.x, 0f);
		assertEquals(0.25f, m.distanceToEdge(), 1e-6f);
		assertFalse(m.atEnd());
		m.reverse();
		// reverse puts the mover back on the end and makes its speed negative; advancing 0.75 then
		// moves it down to 4.25.
		assertEquals(5f, m.x, 0f);
		assertTrue(m.speed < 0);
		m.advance(0.75f);
		assertEquals(4.25f, m.x, 0f);
		assertEquals(0.75f, m.distanceToEdge(), 1e-6f);

		Mover v = new Mover(1f, 3, 8, 3, 4);
		assertFalse(v.horizontal);
		// The ends are sorted whatever their order, so 8 and 4 give lowY 4 and highY 8.
		assertEquals(4f, v.lowY, 0f);
		assertEquals(8f, v.highY, 0f);
		v.advance(1.5f);
		assertEquals(9.5f, v.y, 0f);
		assertEquals(0.5f, v.distanceToEdge(), 0f);
		// Two equal ends are refused.
		assertThrows(IllegalArgumentException.class, () -> new Mover(1f, 3, 2, 3, 2));
	}

	@Test
	public void boardListStepsThroughItsBoards() {
		Board a = grid(), b = grid();
		BoardList list = new BoardList(a, b) {
			public boolean canPlace(Board level, int slot) { return false; }
			public void place(Board level, int slot) { }
		};
		assertSame(a, list.current());
		assertEquals(1, list.indexOf(b));
		assertTrue(list.hasNext());
		assertSame(b, list.next());
		assertSame(b, list.current());
		assertFalse(list.hasNext());
		assertThrows(RuntimeException.class, () -> list.indexOf(grid()));
	}
}
