/*
 * Drives the Editor activity under Robolectric through taps on its LevelView, its toolbox and its
 * dialogs, then checks the level being edited. The tests cover painting, cutting segments, undo,
 * saving and reopening, test runs in the game, panning, zooming, erasing, generating and uploading
 * to a local LevelServer. The helpers turn cell coordinates into screen touches. They also pump
 * the main looper after clicks, so that posted work and dialogs exist before a test reads them.
 * setUp builds a fresh activity for every test.
 */
package com.fenrelio.prism.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.fenrelio.prism.Main;
import com.fenrelio.prism.OnlineLevelsTest;
import com.fenrelio.prism.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import levelserver.LevelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private Editor editor;
	private LevelView view;

	@Before
	public void setUp() {
		// This is set before the activity is built, so its setup already sees external storage as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		editor = Robolectric.buildActivity(Editor.class).setup().get();
		view = editor.levelView;
	}

	// Touches the middle of a cell at zoom 1.
	private void touch(int action, float column, float row) {
		// The board is 12 cells wide at zoom 1, and rows count up from the bottom edge. On a 480
		// pixel wide view, cell (5, 0) is therefore touched at x 220, 20 pixels above the bottom.
		float cell = view.getWidth() / 12f;
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
			(column + 0.5f) * cell, view.getHeight() - (row + 0.5f) * cell, 0);
		view.dispatchTouchEvent(e);
	}

	private void tap(float column, float row) {
		touch(MotionEvent.ACTION_DOWN, column, row);
		touch(MotionEvent.ACTION_UP, column, row);
	}

	private void pickFromToolbox(int position) {
		editor.findViewById(R.id.editor_toolbox_button).performClick();
		GridView tiles = (GridView) editor.findViewById(R.id.editor_tiles);
		tiles.performItemClick(null, position, position);
		idle();
	}

	private static void idle() {
		// Runs every main looper task due within the next second, delayed ones included, so that
		// dialogs and posted work are in place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// Waits for the upload thread's answer to show in a new dialog.
	private static String awaitMessage(AlertDialog before) throws InterruptedException {
		// Polls for up to 200 × 50 ms, ten seconds in all. If no new dialog appears, it returns
		// the old dialog's message, and the caller's assertion then fails.
		for (int i = 0; i < 200 && latest() == before; i++) {
			Thread.sleep(50);
			idle();
		}
		return shadowOf(latest()).getMessage().toString();
	}

	private void menu(int id) {
		shadowOf(editor).clickMenuItem(id);
	}

	private static byte[] bytes(LevelData level) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serialises the level as save writes it, so two levels can be compared byte for byte.
		level.save(out);
		return out.toByteArray();
	}

	@Test
	public void drawsUndoesSavesAndReopens() throws IOException {
		// the commands are in the action bar's menu, and the board is below the bar
		assertTrue(editor.getActionBar().isShowing());
		idle();
		assertNotNull(OnlineLevelsTest.viewIn(editor.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(R.id.editor_upload));
		int[] board = new int[2];
		view.getLocationInWindow(board);
		assertTrue(board[1] >= editor.getActionBar().getHeight());
		LevelData level = editor.currentLevel;
		pickFromToolbox(15); // start
		assertTrue(view.isEnabled());
		// Places the start at column 5 of the bottom row; the asserts below show the start stored
		// as 16 and the finish as 17.
		tap(5, 0);
		editor.findViewById(R.id.editor_tool).performClick();
		shadowOf(latest()).clickOnItem(10); // finish, from the tile choice dialog
		tap(5, 12);
		pickFromToolbox(21); // moving platform, across
		tap(2, 5);
		editor.findViewById(R.id.editor_wall).performClick();
		// Down and move paint walls in both (8, 7) and (9, 7).
		touch(MotionEvent.ACTION_DOWN, 8, 7);
		touch(MotionEvent.ACTION_MOVE, 9, 7);
		touch(MotionEvent.ACTION_UP, 9, 7);
		assertEquals(16, level.cellAt(5, 0));
		assertEquals(17, level.cellAt(5, 12));
		assertEquals(15, level.cellAt(2, 5));
		// At column 2 there are 2 cells on the left and 9 on the right, so the across platform
		// runs right to column 11.
		Segment s = level.getSegment(2, 5);
		assertEquals(11, s.endX); // runs toward the wider side
		assertEquals(1, level.cellAt(9, 7));

		editor.findViewById(R.id.editor_undo).performClick(); // the two walls go in one stroke
		assertEquals(0, level.cellAt(8, 7));
		assertEquals(0, level.cellAt(9, 7));
		assertEquals(15, level.cellAt(2, 5));
		// Undo took back only the walls, so the level still differs from its last save.
		assertTrue(view.changed);

		menu(R.id.editor_save);
		AlertDialog save = latest();
		EditText name = (EditText) save.findViewById(R.id.save_editor_name);
		EditText author = (EditText) save.findViewById(R.id.save_editor_author);
		// filled in its order, the name's watcher sees the author
		ViewGroup fields = (ViewGroup) name.getParent();
		assertTrue(fields.indexOfChild(author) < fields.indexOfChild(name));
		author.setText("Ann");
		// OK stays disabled while the name is empty.
		assertFalse(save.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.setText("Hills");
		((EditText) save.findViewById(R.id.save_editor_par)).setText("90");
		// Saving clears changed, and the 90 typed as par comes back from getLevel after reopening.
		ok(save);
		assertFalse(view.changed);
		byte[] saved = bytes(level);

		// The level was just saved, so New replaces it without asking first.
		menu(R.id.editor_new);
		assertEquals(0, editor.currentLevel.cellAt(5, 0));
		menu(R.id.editor_open);
		// The file just saved is the first item in the open dialog's list.
		shadowOf(latest()).clickOnItem(0);
		assertNotSame(level, editor.currentLevel);
		assertEquals("Hills", editor.currentLevel.getTitle());
		assertEquals(90, editor.currentLevel.getLevel());
		assertArrayEquals(saved, bytes(editor.currentLevel));

		menu(R.id.editor_save); // the name must be new
		assertFalse(latest().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void blockCutsSegmentUndoGivesItBackAndInvalidOnesAreCleared() {
		LevelData level = editor.currentLevel;
		// values[22] is the vertical platform; placed at column 3, row 2, it reaches row 8.
		editor.setTool(TileType.values[22]); // moving platform, along
		tap(3, 2);
		assertEquals(8, level.getSegment(3, 2).endY);
		editor.setTool(TileType.BLOCK);
		// A block at row 5 cuts the segment so that it ends at row 4, the cell just below the
		// block.
		tap(3, 5);
		assertEquals(4, level.getSegment(3, 2).endY);
		editor.findViewById(R.id.editor_undo).performClick();
		assertEquals(8, level.getSegment(3, 2).endY);
		// A block directly above the start cuts the segment back to its start cell, which makes it
		// invalid.
		tap(3, 3);
		assertFalse(level.getSegment(3, 2).isValid());

		// saving asks to clear the invalid segment; until then no file is written
		menu(R.id.editor_save);
		AlertDialog save = latest();
		((EditText) save.findViewById(R.id.save_editor_author)).setText("Ann");
		((EditText) save.findViewById(R.id.save_editor_name)).setText("Cut");
		ok(save);
		assertEquals(editor.getString(R.string.editor_clear_question), shadowOf(latest()).getMessage());
		// Declining the clear leaves the invalid segment in place, and no file is written.
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(0, LevelFileAdapter.getLevelsDir().list().length);

		menu(R.id.editor_clear);
		// Confirming removes the invalid segment and its start cell but keeps the block, and
		// afterwards one file exists.
		ok(latest());
		assertNull(level.getSegment(3, 2));
		assertEquals(0, level.cellAt(3, 2));
		assertEquals(1, level.cellAt(3, 3));
		assertEquals(1, LevelFileAdapter.getLevelsDir().list().length);
	}

	@Test
	public void testsTheLevelInTheGame() throws IOException {
		editor.setTool(TileType.values[15]);
		tap(4, 1);
		// With only a start, testing is refused with a message and no activity is started.
		editor.findViewById(R.id.editor_test).performClick();
		assertEquals(editor.getString(R.string.editor_no_start_finish),
			shadowOf(latest()).getMessage());
		assertNull(shadowOf(editor).getNextStartedActivity());

		editor.setTool(TileType.values[10]);
		tap(4, 9);
		editor.setTool(TileType.values[21]); // a moving platform cut to nothing
		// An across platform at column 10 has 1 cell on its right and 10 on its left, so it runs
		// left. The block at column 9 then cuts it back to its start cell.
		tap(10, 3);
		editor.setTool(TileType.BLOCK);
		tap(9, 3);
		editor.findViewById(R.id.editor_test).performClick();
		assertEquals(editor.getString(R.string.editor_clear_question), shadowOf(latest()).getMessage());
		// Confirming the clear removes the cut platform's cell.
		ok(latest());
		assertEquals(0, editor.currentLevel.cellAt(10, 3));

		editor.findViewById(R.id.editor_test).performClick();
		// The game is launched with the name of a private file, holding the level, in the
		// test_level extra.
		Intent game = shadowOf(editor).getNextStartedActivity();
		assertEquals(Main.class.getName(), game.getComponent().getClassName());
		// The editor's own level stays without a title; only the copy written for the game gets
		// the untitled string.
		assertNull(editor.currentLevel.getTitle());
		InputStream in = editor.openFileInput(game.getStringExtra("test_level"));
		EditorLevel played = EditorLevel.read(in);
		in.close();
		assertEquals(editor.getString(R.string.editor_untitled), played.getTitle());
		assertEquals(new Point(4, 1), played.getStart());
		// The finish on row 9 makes the level 10 rows long.
		assertEquals(10, played.getRowCount());
	}

	@Test
	public void twoFingersPanWithoutPainting() {
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		fingers[1].id = 1;
		at[0].x = at[1].x = 30;
		at[0].y = at[1].y = view.getHeight() - 10;
		// The first finger paints a block, the default tool, as soon as it goes down.
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(1, editor.currentLevel.cellAt(0, 0));
		// Pointer index 1 is packed above the action bits, so this event is the second finger
		// going down.
		int down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, down, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// The second finger takes back the first finger's paint and leaves no change and no undo
		// step.
		assertEquals(0, editor.currentLevel.cellAt(0, 0));
		assertFalse(view.changed);
		assertFalse(view.canUndo());
	}

	@Test
	public void zoomChangesTheCellUnderATouch() {
		menu(R.id.editor_zoom);
		AlertDialog zoom = latest();
		((SeekBar) zoom.findViewById(R.id.seek_bar)).setProgress(0);
		ok(zoom);
		assertEquals(0.5f, view.getZoom(), 0f);
		tap(6.3f, 1.3f); // at half size, centred: the touch lands on column 7, row 3
		assertEquals(1, editor.currentLevel.cellAt(7, 3));
	}

	@Test
	public void eraserTogglesAndUnsavedLevelIsDroppedOnlyWhenConfirmed() {
		tap(0, 0);
		editor.findViewById(R.id.editor_toolbox_button).performClick();
		// The eraser button sets the tool to EMPTY.
		editor.findViewById(R.id.editor_eraser).performClick();
		idle();
		assertSame(TileType.EMPTY, view.getTool());
		tap(0, 0);
		assertEquals(0, editor.currentLevel.cellAt(0, 0));
		// Choosing the eraser again while it is active gives back BLOCK.
		editor.selectEraser(TileType.EMPTY);
		assertSame(TileType.BLOCK, view.getTool());

		menu(R.id.editor_new);
		LevelData drawn = editor.currentLevel;
		// The level has unsaved paint, so New asks first, and only OK replaces the level.
		ok(latest());
		assertNotSame(drawn, editor.currentLevel);
		tap(0, 0);
		editor.onBackPressed();
		// Back with unsaved changes also waits for confirmation before the activity finishes.
		assertFalse(editor.isFinishing());
		ok(latest());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void generatesAndRandomizes() {
		menu(R.id.editor_generate);
		AlertDialog generate = latest();
		((SeekBar) generate.findViewById(R.id.seek_bar)).setProgress(100);
		ok(generate);
		LevelData level = editor.currentLevel;
		assertEquals(20, level.getRowCount()); // the 21 rows shown but the last
		int blocks = count(level, 1);
		menu(R.id.editor_randomize);
		AlertDialog randomize = latest();
		((SeekBar) randomize.findViewById(R.id.seek_bar)).setProgress(100);
		ok(randomize);
		// Every block is drawn again; a block or a 13 leaves it a block.
		assertTrue(count(level, 1) < blocks / 3);
	}

	private static int count(LevelData level, int kind) {
		// Counts the cells whose whole value equals kind over the first 20 rows of 12 columns, so
		// a value with variant bits set does not match.
		int n = 0;
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 12; x++) {
				n += (kind == level.cellAt(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void uploadsToTheLevelServer() throws Exception {
		LevelData level = editor.currentLevel;
		editor.setTool(TileType.values[15]);
		tap(1, 0);
		editor.setTool(TileType.values[10]);
		tap(1, 9);
		menu(R.id.editor_upload);
		// Uploading a level with no name is refused with a request to save it first.
		assertEquals(editor.getString(R.string.editor_save_first), shadowOf(latest()).getMessage());
		level.setNameAndAuthor("Up", "Ann");
		editor.refresh();

		File folder = Files.createTempDirectory("levels").toFile();
		// The server stores each upload in the temporary folder as levelId.p3dl.
		LevelServer server = new LevelServer(folder);
		server.start();
		try {
			AlertDialog before = latest();
			menu(R.id.editor_upload);
			// The upload answers on another thread, so the test waits for a new dialog to show the
			// result.
			assertEquals(editor.getString(R.string.editor_uploaded), awaitMessage(before));
			assertTrue(new File(folder, level.getLevelId() + ".p3dl").isFile());
		} finally {
			server.stop();
		}
		AlertDialog before = latest();
		menu(R.id.editor_upload);
		// With the server stopped the upload fails, and the message is formatted with -1000.
		assertEquals(editor.getString(R.string.editor_upload_failed, -1000), awaitMessage(before));
	}
}
