/*
 * Draws and queries the scrolling board. loadBoard binds a Board and loads the textures the first
 * time; followCamera then keeps the range of rows to draw and pulls new rows from the board as the
 * camera moves. update moves the movers each frame, findTouched and computePush answer where the
 * ball lands, and draw renders tiles and movers as textured unit quads. Every cell read goes
 * through the rows loaded so far, so rows beyond them read as empty.
 */
package com.fenrelio.prism;

import android.graphics.PointF;

import com.fenrelio.glu.Color4Fixed;
import com.fenrelio.glu.GlUtil;
import com.fenrelio.glu.Vector3Fixed;
import com.fenrelio.glu.Vertex2Fixed;
import com.fenrelio.prism.editor.TileType;
import com.fenrelio.prism.grid.Board;
import com.fenrelio.prism.grid.Mover;
import com.fenrelio.util.TextureCache;

import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * The board under the ball: keeps the rows around the camera loaded, moves the movers, finds the
 * cells the ball lands on and draws tiles and movers. A cell (col, row) covers [col, col + 1) x
 * [row, row + 1) of board space.
 */
final class BoardRenderer {

	/**
	 * Set in a touched cell so that it earns its base point only once.
	 */
	static final int USED = 0x1000000;

	/**
	 * Half the side of the square the ball lands on; near a corner it covers four cells.
	 */
	private static final float FOOTPRINT = 0.3f;

	/**
	 * The ball as drawn; a lost ball is pushed until it clears the tiles beside it.
	 */
	private static final float BALL_RADIUS = 0.5f;

	/**
	 * Rows below the camera that are still drawn; the first drawn row never goes below 0.
	 */
	private static final int ROWS_BEHIND = 8;

	private final TextureCache textures;
	/**
	 * Rows drawn ahead of the camera, fixed when the renderer is built.
	 */
	private final int rowsAhead;
	private final IntBuffer quad;
	private final IntBuffer quadTexCoords;
	/**
	 * Scratch row handed to Board.loadRow, as wide as the 12 columns that cell and draw walk.
	 */
	private final int[] rowData = new int[12];
	/**
	 * Texture id for each low byte of a cell value; codes that no TileType claims keep the block
	 * texture.
	 */
	private final int[] tileTextures = new int[256];
	private final PointF aimPoint = new PointF();
	/**
	 * The textures outlive loadBoard calls; only the first board loads them.
	 */
	private boolean texturesLoaded;
	private Board board;
	/**
	 * Rows pulled from the board so far, counted from row 0; cells at or past this row read as
	 * empty.
	 */
	private int loadedRows;
	private int firstRow;
	private int lastRow;

	BoardRenderer(Main activity, float aspect, TextureCache textures, Quality quality) {
		this.textures = textures;
		// Low quality draws fewer rows ahead of the camera.
		this.rowsAhead = (int) (14f * aspect) + (Quality.LOW == quality ? 0 : 6);
		// A unit square in board space, its corners in order around the edge for GL_TRIANGLE_FAN;
		// drawTile moves it onto a cell.
		this.quad = GlUtil.interleave(Arrays.asList(new Vector3Fixed(0f, 0f, 0f), new Vector3Fixed(1f, 0f, 0f),
				new Vector3Fixed(1f, 1f, 0f), new Vector3Fixed(0f, 1f, 0f)));
		// v runs against y: the corner at y 0 takes v 1 and the corner at y 1 takes v 0.
		this.quadTexCoords = GlUtil.interleave(Arrays.asList(new Vertex2Fixed(0f, 1f), new Vertex2Fixed(1f, 1f),
				new Vertex2Fixed(1f, 0f), new Vertex2Fixed(0f, 0f)));
		// Rewound so GL reads from the first vertex and the first coordinate.
		quad.position(0);
		quadTexCoords.position(0);
	}

	static boolean isSolidKind(int kind) {
		// Under bonus type 3, findTouched keeps these kinds as they are instead of turning them
		// into plain tiles.
		return 1 == kind || 15 == kind || 16 == kind || 17 == kind;
	}

	/**
	 * Pickups act once: points, bombs, power-ups, lives and multipliers turn into plain tiles.
	 */
	private static boolean isPickup(int kind) {
		return 2 == kind || 3 == kind || 9 == kind || 12 == kind || 13 == kind || 14 == kind;
	}

	final void loadTextures(GL10 gl, Main context) {
		textures.load(gl, context.getResources(), TileType.BLOCK.iconRes);
		int block = textures.get(TileType.BLOCK.iconRes);
		// Every slot starts on the block texture, so a code no TileType claims still draws
		// something.
		Arrays.fill(tileTextures, block);
		for (TileType tile : TileType.values) {
			textures.load(gl, context.getResources(), tile.iconRes);
			// Masking with 255 keeps the index inside the 256 slots.
			tileTextures[tile.code & 255] = textures.get(tile.iconRes);
		}
		texturesLoaded = true;
	}

	final void loadBoard(GL10 gl, Main context, Board board) {
		if (!texturesLoaded) {
			loadTextures(gl, context);
		}
		this.board = board;
		// Starts the rows over for the new board, so followCamera loads it again from row 0.
		loadedRows = 0;
		aimPoint.set(board.getStart().x + 0.5f, board.getStart().y + 0.5f);
		followCamera(board.getStart().y);
	}

	/**
	 * Loads the rows up to the end of the view; an endless board makes them as it goes.
	 */
	final void followCamera(float cameraY) {
		// e.g. camera at 20.7 draws rows 12 to 20 + rowsAhead; near the start the first row stays
		// at 0.
		firstRow = Math.max(0, (int) cameraY - ROWS_BEHIND);
		lastRow = (int) cameraY + rowsAhead;
		// Stops at lastRow or as soon as loadRow returns false; loaded rows are never loaded
		// again, even when the camera moves back.
		while (loadedRows <= lastRow && board.loadRow(loadedRows, rowData)) {
			loadedRows++;
		}
	}

	private int cell(int col, int row) {
		// Outside the 12 columns, below row 0, not yet loaded, or more than 500 rows behind the
		// newest loaded row, a cell reads as 0, which callers treat as empty; e.g. with 600 rows
		// loaded, row 99 reads as 0 and row 100 is read.
		if (col < 0 || col >= 12 || row < 0 || row >= loadedRows || row < loadedRows - 500) {
			return 0;
		}
		return board.cellAt(col, row);
	}

	final void update(float dt) {
		Mover[] movers = board.getMovers();
		for (int i = board.getMoverCount() - 1; i >= 0; i--) {
			Mover m = movers[i];
			// Speed is the magnitude of lane, so its sign does not change how far a mover goes in
			// one step.
			m.advance(Math.abs(m.lane) * dt);
			float pos = m.horizontal ? m.x : m.y;
			// A mover that has passed either end of its range along its axis is turned round; it
			// may already stand slightly past the end when that happens.
			if (pos < (m.horizontal ? m.lowX : m.lowY) || pos > (m.horizontal ? m.highX : m.highY)) {
				m.reverse();
			}
		}
	}

	/**
	 * Fills hits with the cells and movers under the ball (low 5 bits the kind, the next 3 the
	 * variant, USED once a cell was landed on before) and returns their count. Landing uses cells
	 * up: pickups, and under the power ball every non-solid tile, become plain tiles.
	 */
	final int findTouched(float x, float y, int bonusType, int[] hits) {
		int count = 0;
		// Walks every cell under the square of side 2 * FOOTPRINT: one cell near a cell's centre,
		// up to four near a corner. e.g. x 3.8, y 5.1 gives columns 3 to 4 and rows 4 to 5, four
		// cells.
		for (int row = (int) Math.floor(y - FOOTPRINT); row <= (int) Math.floor(y + FOOTPRINT); row++) {
			for (int col = (int) Math.floor(x - FOOTPRINT); col <= (int) Math.floor(x + FOOTPRINT); col++) {
				int value = cell(col, row);
				int kind = value & 31;
				// Empty cells are skipped, and once hits is full the rest are ignored without
				// changing them.
				if (0 == kind || count == hits.length) {
					continue;
				}
				hits[count++] = value;
				// Pickups, and any non-solid cell under bonus type 3, become kind 1 with USED;
				// every other cell keeps its value and gains USED. hits keeps the value read
				// before the change, e.g. a kind 2 cell is reported as 2 once and as a plain 1
				// afterwards.
				board.setCell(col, row, isPickup(kind) || (3 == bonusType && !isSolidKind(kind)) ? 1 | USED : value | USED);
				// Landing on kind 1, 4 or 16 moves the aim point, so getAimPoint gives the latest
				// of these.
				if (1 == kind || 4 == kind || 16 == kind) {
					aimPoint.set(col + 0.5f, row + 0.5f);
				}
			}
		}
		Mover[] movers = board.getMovers();
		for (int i = board.getMoverCount() - 1; i >= 0 && count < hits.length; i--) {
			Mover m = movers[i];
			// A mover counts when the centre of its unit square, at x + 0.5 and y + 0.5, lies
			// within 0.5 + FOOTPRINT of the ball on both axes.
			if (Math.abs(m.x + 0.5f - x) < 0.5f + FOOTPRINT && Math.abs(m.y + 0.5f - y) < 0.5f + FOOTPRINT) {
				// Movers are reported as kind 15, with no variant and no USED bit.
				hits[count++] = 15;
			}
		}
		return count;
	}

	/**
	 * Nudges a ball that landed on nothing away from the tiles it grazes, so it falls clear.
	 */
	final void computePush(float x, float y, Vector3Fixed out) {
		out.set(0f, 0f, 0f);
		int col = (int) Math.floor(x), row = (int) Math.floor(y);
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				// Only the 3 x 3 cells around the ball's cell are looked at; empty ones add
				// nothing.
				if (0 == (cell(col + dx, row + dy) & 31)) {
					continue;
				}
				float offX = x - (col + dx + 0.5f), offY = y - (row + dy + 0.5f);
				// Each tile pushes along the axis where the ball is farther from its centre, by
				// how far they overlap: e.g. offX 0.7 gives 0.5 + 0.5 - 0.7 = 0.3 away from the
				// tile. Pushes from several tiles add up, and z stays 0.
				if (Math.abs(offX) >= Math.abs(offY)) {
					out.x += Math.signum(offX) * Math.max(0f, 0.5f + BALL_RADIUS - Math.abs(offX));
				} else {
					out.y += Math.signum(offY) * Math.max(0f, 0.5f + BALL_RADIUS - Math.abs(offY));
				}
			}
		}
	}

	/**
	 * Where a lost ball drops again: the centre of the last plain, checkpoint or start tile landed
	 * on, at first the start cell.
	 */
	final PointF getAimPoint() {
		return aimPoint;
	}

	final void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		// All tiles share one quad; only the matrix, the colour and the texture change between
		// them.
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, quad);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, quadTexCoords);
		// Only rows already loaded are drawn, even when lastRow reaches further.
		for (int row = firstRow; row <= lastRow && row < loadedRows; row++) {
			for (int col = 0; col < 12; col++) {
				int value = board.cellAt(col, row);
				int kind = value & 31;
				if (0 != kind) {
					// The colour follows the kind and the texture the whole low byte, so variants
					// of one kind can have their own texture.
					drawTile(gl, col, row, 0f, Board.TILE_COLORS[kind], tileTextures[value & 255]);
				} else if (value < 0) {
					// A decoration sunk below the board, its depth and colour packed by randomTile.
					gl.glDisable(GL10.GL_TEXTURE_2D);
					// The depth sits in bits 16 to 23 and the palette index in bits 8 to 15.
					// Texturing is off while the tile draws, so only its colour shows, and it is
					// turned back on for the next tile.
					drawTile(gl, col, row, -((value >> 16) & 255), Board.PALETTE[(value >> 8) & 255], 0);
					gl.glEnable(GL10.GL_TEXTURE_2D);
				}
			}
		}
		Mover[] movers = board.getMovers();
		for (int i = board.getMoverCount() - 1; i >= 0; i--) {
			// Movers use kind 15's colour and texture, and since their position is a float they
			// can sit between cells.
			drawTile(gl, movers[i].x, movers[i].y, 0f, Board.TILE_COLORS[15], tileTextures[15]);
		}
	}

	private void drawTile(GL10 gl, float x, float y, float z, Color4Fixed color, int texture) {
		// Pushing and popping the matrix keeps each tile's translation from carrying over to the
		// next.
		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// Alpha is always 1, whatever the colour holds.
		gl.glColor4f(color.getR(), color.getG(), color.getB(), 1f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl.glPopMatrix();
	}
}
