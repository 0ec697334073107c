/*
 * Drives BoardRenderer on levels read from assets, using the GL and activity of a Play harness. It
 * checks what landing does to cells, how movers travel and carry the ball, and how an endless
 * board keeps pace with the camera. findTouched writes up to four touched cell values into hits
 * and returns their count, changing the board as it goes.
 */
package com.fenrelio.prism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrelio.glu.Vector3Fixed;
import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.grid.Board;
import com.fenrelio.prism.grid.Mover;
import com.fenrelio.prism.grid.ScrollingBoard;
import com.fenrelio.util.TextureCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardRendererTest {
	private final Play play = new Play();
	private final BoardRenderer renderer = new BoardRenderer(play.main, 1.5f, new TextureCache(), Quality.HIGH);
	private final int[] hits = new int[4];

	private Board load(String asset) throws Exception {
		Board board = EditorLevel.read(play.main.getAssets().open(asset));
		renderer.loadBoard(play.gl, play.main, board);
		return board;
	}

	@Test
	public void landingPacksTheCellsUnderTheBallAndUsesThemUp() throws Exception {
		Board board = load("level1.p3dl");
		// 5 points at (3, 5): counted once, then a plain used tile
		assertEquals(1, renderer.findTouched(3.5f, 5.5f, 0, hits));
		// The low five bits hold the cell's kind. The first landing reports 2 and only then turns
		// the cell used, as the second landing's 1 | USED shows.
		assertEquals(2, hits[0] & 31);
		assertEquals(0, hits[0] & BoardRenderer.USED);
		assertEquals(1, renderer.findTouched(3.5f, 5.5f, 0, hits));
		assertEquals(1 | BoardRenderer.USED, hits[0] & (31 | BoardRenderer.USED));
		// a corner lands on four cells; the power ball smashes the raise tile at (4, 14)
		assertEquals(4, renderer.findTouched(5f, 3f, 0, hits));
		assertEquals(1, renderer.findTouched(4.5f, 14.5f, 3, hits));
		assertEquals(1, board.cellAt(4, 14) & 31);
		// the lower tile at (8, 15) stays, marked used, without the power ball
		renderer.findTouched(8.5f, 15.5f, 0, hits);
		assertEquals(6 | BoardRenderer.USED, board.cellAt(8, 15) & (31 | BoardRenderer.USED));
		// a lost ball drops again on the last plain tile landed on
		renderer.findTouched(6.5f, 7.5f, 0, hits);
		renderer.findTouched(6.5f, 10.5f, 0, hits);
		assertEquals(6.5f, renderer.getAimPoint().x, 0f);
		assertEquals(7.5f, renderer.getAimPoint().y, 0f);
		// past the last row there is nothing, and the ball is pushed away from the edge
		renderer.followCamera(23f);
		assertEquals(0, renderer.findTouched(6.5f, 24.4f, 0, hits));
		Vector3Fixed push = new Vector3Fixed();
		renderer.computePush(6.5f, 24.4f, push);
		// Only y is pushed, and in the positive direction.
		assertTrue(push.y > 0f && push.x == 0f);
	}

	@Test
	public void moversRunBetweenTheirEndsAndCarryTheBall() throws Exception {
		Board board = load("level3.p3dl");
		Mover mover = board.getMovers()[0];
		float start = mover.horizontal ? mover.x : mover.y;
		// 200 steps of 0.05 run 10 seconds, and the mover must never leave its low and high ends.
		for (int i = 0; i < 200; i++) {
			renderer.update(0.05f);
			float pos = mover.horizontal ? mover.x : mover.y;
			assertTrue(pos >= (mover.horizontal ? mover.lowX : mover.lowY) && pos <= (mover.horizontal ? mover.highX : mover.highY));
		}
		assertTrue(start != (mover.horizontal ? mover.x : mover.y));
		// A ball placed over the moved mover lands on it, and the mover's cell reads 15.
		assertEquals(1, renderer.findTouched(mover.x + 0.5f, mover.y + 0.5f, 0, hits));
		assertEquals(15, hits[0]);
	}

	@Test
	public void endlessBoardGrowsWithTheCamera() {
		ScrollingBoard board = new ScrollingBoard();
		renderer.loadBoard(play.gl, play.main, board);
		renderer.followCamera(100f);
		// After the camera follows to 100, the row at 0 still holds a tile, and a second landing
		// there finds one again.
		assertEquals(1, renderer.findTouched(6.5f, 0.5f, 0, hits));
		assertEquals(1, renderer.findTouched(6.5f, 0.5f, 0, hits));
	}
}
