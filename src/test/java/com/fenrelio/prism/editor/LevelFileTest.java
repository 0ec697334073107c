/*
 * Builds level files byte by byte in the P3DL layout and checks how EditorLevel and LevelData read
 * them. The checks cover header fields by version, cell kinds, start and finish, movers, and the
 * rejection of bad files. They also cover how LevelData keeps moving platform segments in step
 * with the cells as they are set.
 */
package com.fenrelio.prism.editor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.UUID;

import org.junit.Test;

public class LevelFileTest {

	/** Rows: start at (6,0); kind 1 at (0,1) and 15 at (3,1); finish at (5,2). */
	private static byte[] cells() {
		// Three rows of 12 cells, indexed as row × 12 + column, so byte 29 is (5, 2).
		byte[] c = new byte[36];
		c[6] = 16;
		c[12] = 1;
		c[15] = 15;
		c[29] = 17;
		return c;
	}

	/**
	 * The layout is magic, version, title, author, the id as two longs, a level number in version
	 * 3 only, the row count, the cells, then a mover count followed by each mover's floats. The
	 * row count is written as given, so a test can make it disagree with the cells.
	 */
	private static byte[] file(int version, int rows, byte[] cells, float[]... movers) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("P3DL");
		out.writeInt(version);
		out.writeUTF("Title");
		out.writeUTF("Author");
		out.writeLong(1);
		out.writeLong(2);
		if (version == 3) {
			out.writeInt(42);
		}
		out.writeInt(rows);
		out.write(cells);
		out.writeInt(movers.length);
		for (float[] m : movers) {
			for (float f : m) {
				out.writeFloat(f);
			}
		}
		return bytes.toByteArray();
	}

	private static ByteArrayInputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	@Test
	public void readsVersions2And3() throws IOException {
		for (int version = 2; version <= 3; version++) {
			// One mover between (3, 1) and (8, 1); both ends share a row, so it is horizontal with
			// highX 8.
			byte[] f = file(version, 3, cells(), new float[] { 0.75f, 3, 1, 8, 1 });
			EditorLevel level = EditorLevel.read(in(f));
			assertEquals("Title", level.getTitle());
			assertEquals("Author", level.getAuthor());
			assertEquals(new UUID(1, 2), level.getLevelId());
			assertEquals(version == 3 ? 42 : -1, level.getLevel());
			assertEquals(3, level.getRowCount());
			assertEquals(6, level.getStart().x);
			assertEquals(0, level.getStart().y);
			// The low five bits hold the kind, and variant bits sit above them, as 1 << 5 shows
			// below.
			assertEquals(1, level.cellAt(0, 1) & 31);
			// The kind 15 cell reads as empty here; the platform comes back only as the mover.
			assertEquals(0, level.cellAt(3, 1));
			assertEquals(17, level.cellAt(5, 2));
			assertEquals(1, level.getMovers().length);
			assertTrue(level.getMovers()[0].horizontal);
			assertEquals(8f, level.getMovers()[0].highX, 0f);

			// readSummary keeps whatever source name it is given.
			LevelInfo info = EditorLevel.readSummary("f", in(f));
			assertEquals("f", info.source);
			assertEquals("Title", info.title);
			assertEquals("Author", info.author);
			assertEquals(new UUID(1, 2), info.levelId);
		}
	}

	@Test
	public void rejectsBadFiles() throws IOException {
		byte[] magic = file(3, 3, cells());
		magic[0] = 'X';
		assertThrows(IOException.class, () -> EditorLevel.read(in(magic)));
		byte[] version = file(3, 3, cells());
		// The version int is big-endian in bytes 4 to 7, so setting byte 7 makes the version 4.
		version[7] = 4;
		assertThrows(IOException.class, () -> EditorLevel.readSummary(null, in(version)));
		assertThrows(LevelFormatException.class, () -> EditorLevel.read(in(file(3, -1, new byte[0]))));
		byte[] noFinish = cells();
		noFinish[29] = 0;
		// A missing finish, kind 17, fails even in a version 2 file.
		assertThrows(LevelFormatException.class, () -> EditorLevel.read(in(file(2, 3, noFinish))));
		byte[] truncated = file(3, 3, cells());
		// The header ends at byte 47: 4 magic, 4 version, 7 and 8 bytes for the strings, 16 for
		// the id, then 4 and 4. Cutting the file at 60 bytes leaves the 36 cells short, so the
		// read runs out.
		assertThrows(EOFException.class, () -> EditorLevel.read(in(java.util.Arrays.copyOf(truncated, 60))));

		assertThrows(LevelFormatException.class, () -> new LevelData().load(in(file(3, 2001, new byte[0]))));
		assertThrows(LevelFormatException.class,
				() -> new LevelData().load(in(file(3, 3, cells(), new float[] { 0.75f, 12, 1, 3, 1 }))));
	}

	@Test
	public void savesAndLoadsLevelData() throws IOException {
		LevelData d = new LevelData();
		d.setCell(6, 0, 16);
		d.setCell(3, 1, 15);
		d.setCell(5, 3, 17);
		d.setNameAndAuthor("T", "A");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		d.save(out);
		// 4 × 45 / 100 is 1 in integer arithmetic.
		assertEquals(4 * 45 / 100, d.getLevel());

		LevelData e = new LevelData();
		e.load(in(out.toByteArray()));
		assertEquals("T", e.getTitle());
		assertEquals("A", e.getAuthor());
		assertEquals(d.getLevelId(), e.getLevelId());
		assertEquals(d.getLevel(), e.getLevel());
		assertEquals(4, e.getRowCount());
		assertArrayEquals(d.tiles, e.tiles);
		// Column 3 has more room on its right, so the segment ends at 11.
		assertEquals(11, e.getSegment(3, 1).endX);
		assertEquals(6, e.getStart().x);
		assertTrue(e.hasStartAndFinish());
		assertEquals(1, EditorLevel.read(in(out.toByteArray())).getMovers().length);

		// A kind 15 cell without a segment and a kind 1 cell with a variant are cleared on load.
		byte[] c = cells();
		// 33 is kind 1 with the first variant bit set.
		c[12] = 1 | 1 << 5;
		e.load(in(file(3, 3, c)));
		assertEquals(0, e.cellAt(0, 1));
		assertEquals(0, e.cellAt(3, 1));
		assertEquals(-1, new LevelData().getLevel());
	}

	@Test
	public void editorKeepsSegmentsInStep() {
		LevelData d = new LevelData();
		assertFalse(d.hasStartAndFinish());
		d.setCell(6, 0, 16);
		assertFalse(d.hasStartAndFinish());
		d.setCell(2, 30, 17);
		assertTrue(d.hasStartAndFinish());

		// A horizontal segment runs toward the side with more room, a vertical one likewise.
		d.setCell(3, 1, 15);
		// Column 3 has 3 cells to its left and 8 to its right, so the end is 11. Column 9 has 9 to
		// its left and 2 to its right, so the end is 0.
		assertEquals(11, d.getSegment(3, 1).endX);
		d.setCell(9, 2, 15);
		assertEquals(0, d.getSegment(9, 2).endX);
		d.setCell(5, 8, 1);
		// Variant bit 1 << 5 makes the platform vertical, and the block at row 8 below it sends
		// the platform upward.
		d.setCell(5, 10, 15 | 1 << 5);
		assertEquals(16, d.getSegment(5, 10).endY);
		assertFalse(d.getSegment(5, 10).horizontal);
		// No room on either side: no segment and the cell stays empty.
		d.setCell(1, 20, 1);
		// Column 0 has no cell to its left, and the block at (1, 20) fills the only cell on its
		// right.
		d.setCell(0, 20, 15);
		assertNull(d.getSegment(0, 20));
		assertEquals(0, d.cellAt(0, 20));

		// Blocks cut segments short; one cut to its start cell is invalid until removed.
		d.setCell(7, 1, 1);
		// The block at column 7 stops the segment one cell short of it, at 6.
		assertEquals(6, d.getSegment(3, 1).endX);
		d.setCell(5, 13, 1);
		assertEquals(12, d.getSegment(5, 10).endY);
		d.setCell(4, 1, 1);
		// The block right next to the start leaves the segment no run at all.
		assertFalse(d.getSegment(3, 1).isValid());
		assertFalse(d.segmentsValid());
		d.removeInvalidSegments();
		assertNull(d.getSegment(3, 1));
		assertEquals(0, d.cellAt(3, 1));
		assertTrue(d.segmentsValid());
		// Placing a block on a segment's start removes it.
		d.setCell(9, 2, 1);
		assertNull(d.getSegment(9, 2));
		assertEquals(1, d.getMovers().length);

		// Near the end of the tiles a vertical segment reaches up to the last row only.
		d.setCell(4, 195, 1);
		d.setCell(4, 196, 15 | 1 << 5);
		assertEquals(199, d.getSegment(4, 196).endY);
	}
}
