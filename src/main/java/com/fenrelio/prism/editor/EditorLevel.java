/*
 * Parses a level stream into a playable Board. readHeader checks the four magic bytes and the
 * version, then read fills in the title, author, ID, an optional par, the raw cell bytes and the
 * movers. buildCells copies the raw bytes into cellStates, which the Board accessors read and
 * write. cellData keeps the loaded bytes so that reset can restore the cells later. readSummary
 * stops after the ID so that file lists can be built cheaply. Random tile variants come from the
 * inherited random.
 */
package com.fenrelio.prism.editor;

import android.graphics.Point;

import com.fenrelio.prism.grid.Board;
import com.fenrelio.prism.grid.Mover;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class EditorLevel extends Board {
	protected static final byte[] MAGIC = { 'P', '3', 'D', 'L' };

	protected String title, author;
	protected UUID levelId;
	protected int par = -1;
	protected Point start = new Point();

	private int[] cellStates;
	private Mover[] pieces;
	private byte[] cellData;

	protected EditorLevel() { }

	/**
	 * Accepts only versions 2 and 3 and returns the version so the caller knows whether a par
	 * follows.
	 */
	protected static int readHeader(DataInputStream s) throws IOException {
		byte[] magic = new byte[4];
		s.readFully(magic);

		if (!Arrays.equals(magic, MAGIC)) {
			throw new IOException("Invalid magic! -> " + (char)magic[0] +
				(char)magic[1] + (char)magic[2] + (char)magic[3]);
		}

		int version = s.readInt();
		if (2 != version && 3 != version) {
			throw new IOException("Invalid version! -> " + version);
		}

		return version;
	}

	/**
	 * Stops before the par and the grid, so it works for both versions.
	 */
	public static LevelInfo readSummary(Object source, InputStream stream)
			throws IOException {
		DataInputStream s = new DataInputStream(stream);
		readHeader(s);

		String title = s.readUTF();
		String author = s.readUTF();
		UUID levelId = new UUID(s.readLong(), s.readLong());
		return new LevelInfo(source, levelId, title, author);
	}

	/**
	 * After the header come the title, the author, the ID as two longs, a par int in version
	 * 3 only, the row count, 12 bytes per row, and five floats per mover.
	 */
	public static EditorLevel read(InputStream stream) throws IOException {
		DataInputStream s = new DataInputStream(stream);

		int version = readHeader(s);

		EditorLevel level = new EditorLevel();

		level.title = s.readUTF();
		level.author = s.readUTF();
		level.levelId = new UUID(s.readLong(), s.readLong());
		if (2 == version) {
			level.par = -1;
		} else {
			level.par = s.readInt();
		}

		int rows = s.readInt();
		// Rejects negative counts and any count where rows * 12 would overflow an int.
		// Integer.MAX_VALUE / 12 is 178956970, so 178956971 rows already fails here.
		if (rows < 0 || rows > Integer.MAX_VALUE / 12) {
			throw new LevelFormatException("Invalid data");
		}
		// Each row holds exactly 12 bytes, one per column, so getRowCount later divides by 12
		// again.
		level.cellData = readBytes(s, rows * 12);

		// A level that lacks either a start cell or a finish cell is refused before any movers are
		// read.
		if (!level.buildCells()) {
			throw new LevelFormatException("Invalid data");
		}

		int count = s.readInt();
		if (count < 0) {
			throw new LevelFormatException("Invalid data");
		}
		ArrayList movers = new ArrayList();

		for (int i = 0; i < count; i++) {
			float lane = s.readFloat();
			float startX = s.readFloat();
			float startY = s.readFloat();
			float endX = s.readFloat();
			float endY = s.readFloat();

			// Each mover is stored as five floats in a fixed order: lane, startX, startY, endX,
			// endY.
			movers.add(createMover(lane, startX, startY, endX, endY));
		}

		level.pieces = (Mover[])movers.toArray(new Mover[movers.size()]);

		return level;
	}

	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared length is not allocated all at
	 * once. The output grows only as bytes arrive, and an early end of stream raises EOFException.
	 */
	private static byte[] readBytes(DataInputStream s, int length)
			throws IOException {
		ByteArrayOutputStream out =
			new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than requested, so the loop subtracts the actual count.
			int n = s.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	// Returns true only if the level has both a start (16) and a finish (17) cell.
	private boolean buildCells() {
		cellStates = new int[cellData.length];

		boolean hasStart = false, hasFinish = false;

		for (int i = 0; i < cellData.length; i++) {
			int cell = cellData[i] & 0xff;
			if (16 == cell) {
				// Index i maps to column i % 12 and row i / 12, so i = 27 gives column 3, row 2.
				// If there are several start cells, the last one wins.
				start.x = i % 12;
				start.y = i / 12;
				hasStart = true;
			} else if (17 == cell) {
				hasFinish = true;
			}

			if (cell == 0) {
				// An empty cell gets randomTile() about half the time and otherwise stays 0.
				if (random.nextBoolean()) {
					cellStates[i] = randomTile();
				}
			} else {
				int kind = cell & 0x1f;
		
				// Cells of kind 15 are never copied and stay 0 in cellStates.
				if (15 != kind) {
					// kind 1 gets a random variant in the upper three bits
					if (1 == kind) {
						// For example, a raw 0x01 with a random value of 5 becomes 0x01 | 0xA0 =
						// 0xA1.
						cell |= random.nextInt(8) << 5;
					}
					cellStates[i] = cell;
				}
			}
		}

		return hasStart && hasFinish;
	}

	@Override
	public int cellAt(int column, int row) {
		return cellStates[row * 12 + column];
	}

	@Override
	public void setCell(int column, int row, int state) {
		cellStates[row * 12 + column] = state;
	}

	@Override
	public final boolean loadRow(int y, int[] cells) {
		// An out-of-range row returns false and leaves cells untouched; cells must hold at least
		// 12 entries.
		boolean good = y >= 0 && y < getRowCount();
		if (good) {
			int[] source = cellStates;
			int offset = y * 12;

			for (int x = 0; x < 12; x++) {
				cells[x] = source[x + offset];
			}
		}
		return good;
	}

	@Override
	public Mover[] getMovers() {
		return pieces;
	}

	@Override
	public int getMoverCount() {
		return pieces.length;
	}

	@Override
	public int getRowCount() {
		return cellData.length / 12;
	}

	@Override
	public Point getStart() {
		return start;
	}

	@Override
	public void reset() {
		int[] cells = cellStates;
		byte[] data = cellData;

		for (int i = 0; i < data.length; i++) {
			int cell = data[i] & 0xff;
			// Unlike buildCells, this leaves empty cells and kind-15 cells exactly as play left
			// them. It does not roll random tiles again, and it does not recompute start.
			if (cell == 0) {
				continue;
			}

			int kind = cell & 0x1f;

			if (1 == kind) {
				cells[i] = cell | (random.nextInt(8) << 5);
			} else {
				if (15 != kind) {
					cells[i] = cell;
				}
			}
		}

		Mover[] movers = pieces;
		// Each mover gets its speed back from lane and its position back at lowX and lowY.
		for (int i = 0; i < movers.length; i++) {
			Mover m = movers[i];
			m.speed = m.lane;
			m.x = m.lowX;
			m.y = m.lowY;
		}
	}

	@Override
	public final int getLevel() {
		// Returns the par, which is -1 for version-2 files.
		return par;
	}

	public final String getTitle() {
		return title;
	}

	public final String getAuthor() {
		return author;
	}

	public final UUID getLevelId() {
		return levelId;
	}
}
