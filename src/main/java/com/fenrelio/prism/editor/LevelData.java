/*
 * Holds an editable level as a grid of 12 columns by at most 2000 rows of tile bytes, plus the
 * moving segments placed on it, and reads and writes it as a binary stream. Each tile byte keeps
 * its element in the low five bits and a variant in the bits above; element 15 marks a segment's
 * start cell, backed by a Segment kept both in a map keyed by cell index x + y * 12 and in a list.
 * setCell keeps tiles, segments and the start point in step: placing a segment scans free cells to
 * size it, and placing anything else shortens segments it crosses. load clears everything with
 * reset before reading and zeroes cells that do not fit, while save fills in a missing par and
 * level id first.
 */
package com.fenrelio.prism.editor;

import android.graphics.Point;

import com.fenrelio.prism.grid.Mover;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

final class LevelData extends EditorLevel {

	/**
	 * Cell of the start element (16), or null when none is placed; set by setCell and load,
	 * cleared by setCell and reset.
	 */
	Point start;
	/**
	 * Row-major grid, 12 bytes per row; its row capacity is tiles.length / 12 and cells past the
	 * last used row stay 0.
	 */
	byte[] tiles;

	/**
	 * Grows the buffer once rowCount reaches its row capacity, copying the old bytes, to
	 * min((rowCount + 50) * 12, 2000) * 12 bytes. The initial 2400 bytes hold 200 rows, so
	 * ensureRows(200) allocates min(3000, 2000) * 12 = 24000 bytes, 2000 rows. Returns rowCount
	 * clamped to 2000.
	 */
	final int ensureRows(int rowCount) {
		if (rowCount >= tiles.length / 12) {
	        final byte[] bigger = new byte[Math.min((rowCount + 50) * 12, 2000) * 12];
	        System.arraycopy(tiles, 0, bigger, 0, tiles.length);
	        tiles = bigger;
		}
		return Math.min(rowCount, 2000);
	}

	LevelData() {
        // 2400 bytes are 200 rows of 12 cells.
        tiles = new byte[2400];
		segmentIndex = new HashMap(100);
		segments = new ArrayList(100);
	}

	@Override
	public final int cellAt(final int x, final int y) {
		// Returns the raw signed byte, so variant bits make the value differ from the bare element
		// and can make it negative.
		return tiles[x + y * 12];
	}

	/**
	 * Replaces the segment starting at (x, y) with a copy carrying the new scale, in the map and
	 * in the same list slot; a segment must start at that cell.
	 */
	final void setSegmentScale(int x, int y, float scale) {
		final int i = x + y * 12;
		final Segment seg = (Segment) segmentIndex.get(i);
		final Segment newSeg = new Segment(scale, seg.startX, seg.startY, seg.endX, seg.endY);
		segmentIndex.put(i, newSeg);
		segments.set(segments.indexOf(seg), newSeg);
	}
	
	@Override
	public final void setCell(final int x, final int y, final int element) {
		final int i = x + y * 12;

		// Remove segment information
		if (15 == (tiles[i] & 31)) {
			// Overwriting a segment start drops its Segment from both collections; if the list did
			// not hold it the two are out of step and an exception is raised.
			final Segment seg = (Segment) segmentIndex.remove(i);
			if (!segments.remove(seg)) {
				throw new RuntimeException();
			}
		} else {
			// Start point
			if (16 == (tiles[i] & 31)) {
				start = null;
			}
		}

		// Add segment information
		if (15 == (element & 31)) {

			Segment seg = null;

			// Variant 0 builds a horizontal segment, any other variant a vertical one.
			if (0 == (element >> 5)) {
				// Horizontal

				int endRight = x + 1;
				// Each scan walks over empty (0) cells to the grid edge or an occupied cell, then
				// steps back to the last free one, so with no free neighbour the end equals x.
				while (endRight < 12) {
					if (tiles[endRight + y * 12] != 0) {
						break;
					}
					endRight++;
				}
				endRight--;

				int endLeft = x - 1;
				while (endLeft >= 0) {
					if (tiles[endLeft + y * 12] != 0) {
						break;
					}
					endLeft--;
				}
				endLeft++;

				final int left = x - endLeft;
				final int right = endRight - x;
				// The longer free run wins and ties go right: at x = 3 in an empty row, endLeft 0
				// and endRight 11 give left 3 and right 8, so the segment runs from 3 to 11. A
				// zero-length run leaves seg null.
				if (left > right) {
					if (x != endLeft) {
						seg = new Segment(0.75f, x, y, endLeft, y);
					}
				} else  {
					if (x != endRight) {
						seg = new Segment(0.75f, x, y, endRight, y);
					}
				}
			} else {
				// Vertical
				
				int endUp = y + 1;
				// Vertical reach is at most 6 cells each way, and upward no further than the tiles.
				while (endUp <= y + 6 && endUp < tiles.length / 12) {
					if (tiles[x + endUp * 12] != 0) {
						break;
					}
					endUp++;
				}
				endUp--;

				int endDown = y - 1;
				while (endDown >= (y - 6) && endDown >= 0) {
					if (tiles[x + endDown * 12] != 0) {
						break;
					}
					endDown--;
				}
				endDown++;

				final int up = endUp - y;
				final int down = y - endDown;
				// As horizontally, the longer run wins; ties go toward lower y.
				if (up > down) {
					if (y != endUp) {
						seg = new Segment(0.75f, x, y, x, endUp);
					}
				} else  {
					if (y != endDown) {
						seg = new Segment(0.75f, x, y, x, endDown);
					}
				}
			}

			// The tile is written only when a segment was built, so with no room the cell keeps
			// its old byte.
			if (seg != null) {
				segmentIndex.put(i, seg);
				segments.add(seg);
				
				tiles[i] = (byte) element;
			}
		} else {
			// Start point
			if (16 == (element & 31)) {
				// A second start moves start here without clearing the earlier start tile.
				start = new Point();
				start.x = x;
				start.y = y;
			}

			// Check if placing this block cut any of the segments
			for (int j = 0, n = segments.size(); j < n; j++) {
				final Segment s = (Segment) segments.get(j);
				if (!s.isValid()) {
					continue;
				}
				if (s.horizontal) {
					if (s.startY == y && x >= s.minX && x <= s.maxX) {
						if (s.startX > s.endX) {
							extendSegment(s.startX, s.startY, x + 1, s.endY);
						} else {
							extendSegment(s.startX, s.startY, x - 1, s.endY);
						}
					}
				} else if (s.startX == x && y >= s.minY && y <= s.maxY) {
					if (s.startY > s.endY) {
						extendSegment(s.startX, s.startY, s.endX, y + 1);
					} else {
						extendSegment(s.startX, s.startY, s.endX, y - 1);
					}
				}
			}

			tiles[i] = (byte) element;
		}
	}

	/**
	 * Rebuilds the segment starting at (startX, startY) with a new end, keeping scale and
	 * orientation; only the coordinate along its axis comes from endX or endY, the other is pinned
	 * to the start. Both the map entry and the list slot are replaced.
	 */
	final void extendSegment(int startX, int startY, int endX, int endY) {
		final int i = startX + startY * 12;
		final Segment seg = (Segment) segmentIndex.get(i);
		final Segment newSeg;
		if (seg.horizontal) {
			newSeg = new Segment(seg.scale, true, startX, startY, endX, startY);
			segmentIndex.put(i, newSeg);
		} else {
			newSeg = new Segment(seg.scale, false, startX, startY, startX, endY);
			segmentIndex.put(i, newSeg);
		}
		segments.set(segments.indexOf(seg), newSeg);
	}

	/**
	 * Reads title, author, UUID as two longs, and par (absent in version 2). Then rows
	 * (0..2000), rows * 12 tile bytes, and a segment count followed by five floats per segment.
	 * Coordinates are truncated to int.
	 */
	final void load(final InputStream in) throws IOException {
		final DataInputStream din = new DataInputStream(in);
		// The version read here decides whether a par field follows.
		final int version = readHeader(din);
		
		// Clearing first leaves every byte the file does not supply at 0.
		reset();
		title = din.readUTF();
		author = din.readUTF();

		levelId = new UUID(din.readLong(), din.readLong());
		if (2 == version) {
			par = -1;
		} else {
			par = din.readInt();
		}

		final int rows = din.readInt();
		if (rows < 0 || rows > 2000) {
			throw new LevelFormatException("Invalid row count: " + rows);
		}
		// A large enough buffer is reused; a new one is at least 2400 bytes.
		if (tiles.length < rows * 12) {
			tiles = new byte[Math.max(2400, rows * 12)];
		}
		din.readFully(tiles, 0, rows * 12);

		// Look for the start point
		for (int i = 0; i < tiles.length; i++) {
			final int val = tiles[i] & 255;
			if (16 == val) {
				start = new Point();
				start.x = i % 12;
				start.y = i / 12;
			}
		}

		final int nSegments = din.readInt();
		for (int i = 0; i < nSegments; i++) {
			final float scale = din.readFloat();
			final int startX = (int) din.readFloat();
			final int startY = (int) din.readFloat();
			final int endX = (int) din.readFloat();
			final int endY = (int) din.readFloat();
			// Bounds use the buffer's row capacity, which can exceed the rows read.
			final int maxRows = tiles.length / 12;
			if (startX < 0 || startX >= 12 || endX < 0 || endX >= 12
					|| startY < 0 || startY >= maxRows || endY < 0 || endY >= maxRows) {
				throw new LevelFormatException("Invalid segment coordinates");
			}
			final Segment seg = new Segment(scale, startX, startY, endX, endY);
			// Two segments starting on one cell keep two list entries but one map entry, as put
			// replaces the earlier one.
			segmentIndex.put(startY * 12 + startX, seg);
			segments.add(seg);
		}
		
		// Fix any inconsistencies in the level data
		int ofs = 0;
		// Element 1 with variant bits is cleared, and a 15 cell is cleared unless a segment starts
		// on exactly that cell.
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 12; x++, ofs++) {
				final int val = tiles[ofs] & 255;
				final int element = val & 31;
				
				if (1 == element) {
					if ((val >> 5) != 0) {
						tiles[ofs] = 0;
					}
				}
				// Check there is a segment for this cell
				else if (15 == element) {
					if (getSegment(x, y) == null) {
						tiles[ofs] = 0;
					}
				}
			}
		}
	}
	
	final void save(final OutputStream out) throws IOException {
		// Rows up to the last non-empty one are written, at least one.
		final int rows = getRowCount();

		if (title == null) {
			throw new RuntimeException("L is null!");
		}
		if (-1 == par) {
			// A par of -1 is derived from rows: 40 rows gives 40 * 45 / 100 = 18.
			par = rows * 45 / 100;
		}
		// A missing id takes its low bits from a name-based UUID of the whole tile buffer and its
		// high bits from the current time in milliseconds; par and levelId set here stay on the
		// object after save.
		if (levelId == null) {
			levelId = UUID.nameUUIDFromBytes(tiles);
			levelId = new UUID(System.currentTimeMillis(), levelId.getLeastSignificantBits());
		}
		
		final DataOutputStream dout = new DataOutputStream(out);

		// Version 3 is written, which load reads with a par field.
		dout.write(MAGIC);
		dout.writeInt(3);
		dout.writeUTF(title);
		dout.writeUTF((author == null) ? "" : author);
		dout.writeLong(levelId.getMostSignificantBits());
		dout.writeLong(levelId.getLeastSignificantBits());
		dout.writeInt(par);

		dout.writeInt(rows);
		dout.write(tiles, 0, rows * 12);
		
		dout.writeInt(segments.size());
		for (final Segment seg : (ArrayList<Segment>) segments) {
			dout.writeFloat(seg.scale);
			// Coordinates go out as floats, which load truncates back to int.
			dout.writeFloat(seg.startX);
			dout.writeFloat(seg.startY);
			dout.writeFloat(seg.endX);
			dout.writeFloat(seg.endY);
		}
	}

	final void setAuthor(String newAuthor) {
		// Null leaves the field unchanged; an empty string is stored.
		if (newAuthor != null) {
			author = newAuthor;
		}
	}
	
	final void setNameAndAuthor(String newTitle, String newAuthor) {
		if (newTitle != null) {
			title = newTitle;
		}
		if (newAuthor != null) {
			author = newAuthor;
		}
	}
	
	@Override
	public final Mover[] getMovers() {
	    return (Mover[]) segments.toArray(new Mover[segments.size()]);
	}
	
	@Override
	public final int getMoverCount() {
		// Counts map entries, equal to the list length while both are updated together.
		return segmentIndex.size();
	}

	
	/* Begin editor */
	
	private HashMap segmentIndex;
	/**
	 * Same Segments as segmentIndex, in insertion order; getMovers, save and the validity checks
	 * iterate this list.
	 */
	private ArrayList segments;

	final Segment getSegment(int x, int y) {
		// Found only for the cell where a segment starts, not for cells it covers.
		return (Segment) segmentIndex.get(y * 12 + x);
	}

	/**
	 * Each cell equal to 1 is, with chance pc percent, replaced by a random element 1 to 14 with a
	 * random variant for 2, 3, 7 and 14; drawing 13 skips the cell. With pc = 25, nextInt(100) is
	 * below 25 a quarter of the time.
	 */
	void randomize(int pc) {
		final int rows = getRowCount();
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 12; x++) {
				if (1 == cellAt(x, y)) {
					if (random.nextInt(100) < pc) {
						int element = random.nextInt(14) + 1;
						if (7 == element) {
							element |= (random.nextInt(4) << 5);
						} else if (3 == element || 2 == element) {
							element |= (random.nextInt(5) << 5);
						} else if (14 == element) {
							element |= (random.nextInt(3) << 5);
						} else if (13 == element) {
							element = -1;
						}
						if (element >= 0) {
							setCell(x, y, element);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills empty cells from row y through rows - 2, stopping before row 1999, after growing the
	 * buffer for rows + 1. Each chosen cell gets 1 half the time, otherwise a random element as in
	 * randomize, with 13 becoming 0.
	 */
	void generate(int y, int rows, int pc) {
		ensureRows(rows + 1);
		
		for (; y < rows - 1 && y < 1999; y++) {
			for (int x = 0; x < 12; x++) {
				if (0 == cellAt(x, y)) {
					if (random.nextInt(100) < pc) {
						if (random.nextBoolean()) {
							setCell(x, y, 1);
						} else {
							int element = random.nextInt(14) + 1;
							if (7 == element) {
								element |= (random.nextInt(4) << 5);
							} else if (3 == element || 2 == element) {
								element |= (random.nextInt(5) << 5);
							} else if (14 == element) {
								element |= (random.nextInt(3) << 5);
							} else if (13 == element) {
								element = 0;
							}
							setCell(x, y, element);
						}
					}
				}
			}
		}
	}

	@Override
	public final int getRowCount() {
		// Scans upward from the last buffered row for a non-zero byte: a lone tile in row 2
		// returns 3, and an empty level returns 1.
		for (int y = (tiles.length / 12) - 1; y >= 0; y--) {
			final int ofs = y * 12;
			for (int x = 0; x < 12; x++) {
				if (0 != tiles[ofs + x]) {
					return y + 1;
				}
			}
		}
		return 1;
	}

	/**
	 * Par is kept for save to write.
	 */
	final void setPar(int p) {
		par = p;
	}
	
	@Override
	public final Point getStart() {
		return start;
	}
	
	@Override
	public final void reset() {
		Arrays.fill(tiles, (byte) 0);
		segmentIndex.clear();
		segments.clear();
		start = null;
		title = null;
		author = null;
		// A par of -1 makes save derive it from the row count.
		par = -1;
	}

	final boolean segmentsValid() {
		// An empty list gives true.
		for (final Segment seg : (ArrayList<Segment>) segments) {
			if (!seg.isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 16 marks the start and 17 the finish. The last start found is stored in start.
	 */
	final boolean hasStartAndFinish() {
		boolean hasStart = false, hasFinish = false;
		// Bytes are compared as unsigned values, so 16 or 17 with variant bits does not count; the
		// coordinates go into the existing start object, which must be non-null whenever a start
		// tile exists.
		for (int i = 0; i < tiles.length; i++) {
			final int val = tiles[i] & 255;
			if (16 == val) {
				hasStart = true;
				start.x = i % 12;
				start.y = i / 12;
			} else if (17 == val) {
				hasFinish = true;
			}
		}
		return hasStart && hasFinish;
	}

	final void removeInvalidSegments() {
		// Walking backward keeps removal by index from skipping entries; each removed segment also
		// has its start tile cleared to 0.
		for (int i = segments.size() - 1; i >= 0; i--) {
			final Segment seg = (Segment) segments.get(i);
			if (!seg.isValid()) {
				segments.remove(i);
				segmentIndex.remove(seg.startX + seg.startY * 12);
				tiles[seg.startX + seg.startY * 12] = 0;
			}
		}
	}
}
