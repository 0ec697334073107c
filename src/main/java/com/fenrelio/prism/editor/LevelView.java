/*
 * Draws LevelData as a 12-column grid scrolled by panY and scaled by zoom, and edits it by touch.
 * ACTION_DOWN opens a Stroke holding the level's movers, paintAt records each changed cell with
 * its old kind, and ACTION_UP drops an empty stroke and calls editor.refresh; a second pointer
 * reverts the running stroke and pans instead. revertLastStroke restores cells in reverse order
 * through put, then extends every saved platform whose start cell still holds a segment back to
 * its old end. The changed flag is shared with Editor, which reads it before replacing the level
 * or exiting and clears it in refresh.
 */
package com.fenrelio.prism.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.prism.grid.Mover;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The editor's board: the 12 columns of the level with row 0 at the bottom, painted with the
 * chosen tool by one finger and moved by two. Each stroke goes on the undo stack as the cells it
 * changed, with their old kinds, and the moving platforms as they were before it.
 */
final class LevelView extends View {
	// Rows shown past the last used row; the vertical segment scan reads 6 rows past a cell.
	private static final int MARGIN_ROWS = 20, MAX_ROWS = 1990;

	private final Editor editor;
	/**
	 * Keyed by tile code, so onDraw looks up a cell's kind directly; a kind without an icon draws
	 * nothing.
	 */
	private final HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();
	private final Paint paint = new Paint();
	private final RectF rect = new RectF();
	private final ArrayList<Stroke> undoStack = new ArrayList<Stroke>();
	private Stroke stroke;
	private LevelData level;
	private TileType tool = TileType.BLOCK;
	private float zoom = 1f, panX, panY, lastX, lastY;
	boolean changed;
	/**
	 * changed as it was at ACTION_DOWN, restored when a second finger cancels the stroke.
	 */
	private boolean changedBeforeStroke;

	/** The cells a stroke changed, with their old kinds, and the moving platforms before it. */
	private static final class Stroke extends ArrayList<Cell> {
		final Mover[] platforms;

		Stroke(Mover[] platforms) {
			this.platforms = platforms;
		}
	}

	public LevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editor = (Editor) context;
		icons.put((int) TileType.BLOCK.code, BitmapFactory.decodeResource(getResources(), TileType.BLOCK.iconRes));
		for (TileType t : TileType.values) {
			icons.put((int) t.code, BitmapFactory.decodeResource(getResources(), t.iconRes));
		}
		paint.setStrokeWidth(4f);
	}

	LevelData getLevel() {
		return level;
	}

	void setLevel(LevelData level) {
		this.level = level;
		undoStack.clear();
		changed = false;
		panX = panY = 0;
		invalidate();
	}

	TileType getTool() {
		return tool;
	}

	void setTool(TileType tool) {
		this.tool = tool;
	}

	float getZoom() {
		return zoom;
	}

	void setZoom(float zoom) {
		this.zoom = zoom;
		pan(0, 0);
		invalidate();
	}

	int getRows() {
		// Example: a level with 30 used rows shows 50; the cap holds the board at 1990 rows.
		return Math.min(level.getRowCount() + MARGIN_ROWS, MAX_ROWS);
	}

	boolean canUndo() {
		return !undoStack.isEmpty();
	}

	void undo() {
		if (canUndo()) {
			revertLastStroke();
			changed = true;
			editor.refresh();
		}
	}

	/** Takes the last stroke off the stack, giving back its cells and the platforms' paths. */
	private void revertLastStroke() {
		Stroke last = undoStack.remove(undoStack.size() - 1);
		// Walking backwards writes each cell's earliest recorded kind last, so every cell ends as
		// it was before the stroke.
		for (int i = last.size() - 1; i >= 0; i--) {
			Cell c = last.get(i);
			put(c.column, c.row, c.kind & 0xff);
		}
		for (Mover m : last.platforms) {
			Segment s = (Segment) m;
			// Only platforms whose start cell still holds a segment are extended back to their
			// saved ends.
			if (level.getSegment(s.startX, s.startY) != null) {
				level.extendSegment(s.startX, s.startY, s.endX, s.endY);
			}
		}
	}

	private float cellSize() {
		// The 12 columns fill the width at zoom 1; e.g. 720 px at zoom 1.5 gives 90 px cells.
		return getWidth() * zoom / 12;
	}

	private float left() {
		// Centres the grid, then shifts it by panX; at zoom 1 the offset is panX alone.
		return (getWidth() - 12 * cellSize()) / 2 + panX;
	}

	private void pan(float dx, float dy) {
		// maxX is half the grid's overflow past the view; e.g. at zoom 1.5 on 720 px the grid is
		// 1080 px wide, so panX stays within ±180.
		float cell = cellSize(), maxX = Math.max(0, (12 * cell - getWidth()) / 2);
		panX = Math.max(-maxX, Math.min(maxX, panX + dx));
		// panY runs from 0, with row 0 at the view's bottom, to the height of all rows less the
		// view's; when all rows fit, both limits give 0.
		panY = Math.max(0, Math.min(getRows() * cell - getHeight(), panY + dy));
	}

	// A moving platform over another is set on an emptied cell, so the old one's segment goes.
	private void put(int column, int row, int kind) {
		// Only the low five bits are compared, so 15 matches a platform whatever the higher bits
		// hold.
		if (15 == (kind & 31) && 15 == (level.cellAt(column, row) & 31)) {
			level.setCell(column, row, 0);
		}
		level.setCell(column, row, kind);
	}

	private void paintAt(float x, float y) {
		float cell = cellSize();
		int column = (int) Math.floor((x - left()) / cell);
		// Rows count up from the bottom: with panY 0, a touch at the view's bottom edge is row 0.
		int row = (int) Math.floor((getHeight() + panY - y) / cell);
		if (column < 0 || column >= 12 || row < 0 || row >= getRows()) {
			return;
		}
		// Rows through row + 6 exist before the write, covering what the vertical segment scan
		// reads.
		level.ensureRows(row + 7);
		int old = level.cellAt(column, row);
		if (old != tool.code) {
			put(column, row, tool.code & 0xff);
			// Only a cell whose kind differs after put goes on the stroke and marks the board
			// changed.
			if (level.cellAt(column, row) != old) {
				stroke.add(new Cell(new Point(column, row), old));
				changed = true;
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled()) {
			return false;
		}
		int action = e.getActionMasked();
		if (e.getPointerCount() > 1) {
			// A second finger makes the touch a pan: what the first one painted is taken back.
			if (stroke != null) {
				revertLastStroke();
				stroke = null;
				changed = changedBeforeStroke;
				invalidate();
			}
			if (MotionEvent.ACTION_MOVE == action) {
				pan(e.getX() - lastX, e.getY() - lastY);
				invalidate();
			}
		} else if (MotionEvent.ACTION_DOWN == action) {
			// Movers are captured before any painting, so undo can restore paths that this stroke
			// cuts.
			stroke = new Stroke(level.getMovers());
			undoStack.add(stroke);
			changedBeforeStroke = changed;
			paintAt(e.getX(), e.getY());
		} else if (MotionEvent.ACTION_MOVE == action && stroke != null) {
			paintAt(e.getX(), e.getY());
		} else if (MotionEvent.ACTION_UP == action && stroke != null) {
			if (stroke.isEmpty()) {
				// A tap that changed nothing leaves no empty undo entry.
				undoStack.remove(stroke);
			}
			stroke = null;
			editor.refresh();
		}
		// Remembered on every event, so the next move pans by the distance since this one.
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = cellSize(), left = left(), bottom = getHeight() + panY;
		paint.setColor(0xff202020);
		canvas.drawRect(left, 0, left + 12 * cell, getHeight(), paint);
		// Only rows inside the view are drawn; e.g. panY 450 with 90 px cells starts at row 5.
		int first = (int) (panY / cell), last = Math.min(getRows(), (int) ((panY + getHeight()) / cell) + 1);
		for (int row = first; row < last; row++) {
			for (int column = 0; column < 12; column++) {
				Bitmap icon = icons.get(level.cellAt(column, row));
				// Screen y is flipped: row r spans from bottom - (r + 1) * cell at its top to
				// bottom - r * cell at its bottom.
				rect.set(left + column * cell, bottom - (row + 1) * cell, left + (column + 1) * cell, bottom - row * cell);
				if (icon != null) {
					canvas.drawBitmap(icon, null, rect, null);
				}
			}
		}
		// Each moving platform's path, red once a block has cut it to nothing.
		for (Mover m : level.getMovers()) {
			Segment s = (Segment) m;
			paint.setColor(s.isValid() ? 0xffffffff : 0xffff0000);
			// Lines join cell centres, hence the 0.5 added to each coordinate.
			canvas.drawLine(left + (s.startX + 0.5f) * cell, bottom - (s.startY + 0.5f) * cell,
				left + (s.endX + 0.5f) * cell, bottom - (s.endY + 0.5f) * cell, paint);
		}
	}
}
