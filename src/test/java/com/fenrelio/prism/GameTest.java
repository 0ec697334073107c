/*
 * Plays the whole game through its activity with the Play harness. Frames are advanced in batches,
 * taps and touches go to the screen, tilt drives the ball, and private game fields are read by
 * reflection to follow its state. The tests walk the main menu, a campaign level to its finish and
 * the saved progress, the pause and result panels, endless mode and its submitted score, a level
 * launched for testing from a file, and landscape tilt.
 */
package com.fenrelio.prism;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenrelio.prism.editor.EditorLevel;
import com.openfeint.api.resource.Score;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private static Object state(Play play) throws Exception {
		// The state is compared by its string form, so tests name states such as NORMAL.
		return Play.field(play.main.game, "state").toString();
	}

	/** Plays frames until the game is in the given state, at most the given count. */
	static Play until(Play play, String state, int frames) throws Exception {
		// Frames go in batches of 10, so the state may be reached up to 9 frames before the loop
		// notices; the assert fails if it is still not reached within the limit.
		for (int i = 0; i < frames && !state.equals(state(play)); i += 10) {
			play.frames(10);
		}
		assertEquals(state, state(play));
		return play;
	}

	/**
	 * Opens the level grid from the main menu, picks the given position, and then sets a level
	 * tilt.
	 */
	private static Play startLevel(int position) throws Exception {
		Play play = new Play().frames(60);
		play.tap(R.string.menu_play).frames(50).tap(R.string.menu_levels);
		ItemGridDialog dialog = (ItemGridDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) ((ViewGroup) dialog.findViewById(R.id.body)).getChildAt(0);
		grid.performItemClick(null, position, 0);
		return play.frames(60).tilt(0f, 0f);
	}

	/** Runs the item of the panel that carries the given label, as a release on it would. */
	private static void choose(Play play, String panel, int label) throws Exception {
		// The panel's items field holds its entries; the one whose name matches the label's string
		// is run directly and given 60 frames to act.
		for (CallbackRunnable item : (CallbackRunnable[]) Play.field(Play.field(play.main.game, panel), "items")) {
			if (play.main.getString(label).equals(Play.field(item, "name"))) {
				item.run();
				play.frames(60);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	@Test
	public void menuTurnsToItsFacesAndTheCornerClosesTheApp() throws Exception {
		Play play = new Play().frames(60);
		assertTrue(((android.media.MediaPlayer) Play.field(Play.field(play.main, "music"), "mediaPlayer")).isPlaying());
		Object overlay = Play.field(play.main.game, "menuOverlay");
		play.tap(R.string.menu_options).frames(50);
		// Tapping Options turns the menu overlay to row 3, and Back, which onKeyDown consumes,
		// turns it back to row 0.
		assertEquals(3, Play.field(overlay, "currentRow"));
		assertTrue(play.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		play.frames(50);
		assertEquals(0, Play.field(overlay, "currentRow"));
		// This touch lands near the top-right corner, five pixels in from each edge.
		play.touch(MotionEvent.ACTION_DOWN, Play.WIDTH - 5, 5);
		play.frames(2);
		// a second finger is no release, and a cancelled touch lets go of the corner
		play.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, Play.WIDTH - 5, 5);
		play.frames(2);
		assertFalse(play.main.isFinishing());
		play.touch(MotionEvent.ACTION_CANCEL, Play.WIDTH - 5, 5);
		play.frames(2);
		assertFalse(play.main.isFinishing());
		play.touch(MotionEvent.ACTION_DOWN, Play.WIDTH - 5, 5);
		play.frames(2);
		play.touch(MotionEvent.ACTION_UP, Play.WIDTH - 5, 5);
		play.frames(2);
		// Only a full down and up in the corner finishes the activity.
		assertTrue(play.main.isFinishing());
	}

	@Test
	public void levelIsPlayedToItsFinishTheNextFollowsAndALeftCampaignGoesOn() throws Exception {
		Play play = startLevel(0);
		// A tilt of (0, -4) rolls the ball on until the level is finished.
		until(play, "NORMAL", 400).tilt(0f, -4f);
		until(play, "LEVEL_FINISHED", 1500);
		// The save holds set, level index, score and lives separated by colons, as the later reads
		// of fields 2 and 3 show; level 1 is now open in the grid.
		String[] save = play.main.preferences.getString("__game_save2", "").split(":");
		assertEquals("bulitin", save[0]);
		assertEquals("1", save[1]);
		assertTrue(play.main.itemAdapter.isEnabled(1));
		until(play.tilt(0f, 0f), "ENTERING_LEVEL", 300);
		assertEquals("Arrows", ((EditorLevel) Play.field(play.main.game, "board")).getTitle());

		// A new activity started from the menu reads that save and resumes at the next level with
		// its score and lives.
		Play again = new Play().frames(60);
		again.tap(R.string.menu_play).frames(50).tap(R.string.menu_levels).frames(80);
		assertEquals("Arrows", ((EditorLevel) Play.field(again.main.game, "board")).getTitle());
		assertEquals(Integer.parseInt(save[3]), again.main.game.getLives());
		assertEquals(Integer.parseInt(save[2]), Play.field(again.main.game, "score"));
	}

	@Test
	public void pausePanelContinuesRestartsAndQuits() throws Exception {
		Play play = startLevel(0);
		until(play, "NORMAL", 400);
		play.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.frames(40);
		// The position is kept as a string so that a position object changed in place cannot alter
		// the snapshot.
		Object ball = Play.field(play.main.game, "ballPos").toString();
		play.frames(40);
		assertEquals(ball, Play.field(play.main.game, "ballPos").toString());
		choose(play, "pauseMenu", R.string.continue_action);
		// Continuing ends the transition at once, and the ball moves again.
		assertFalse((Boolean) Play.field(play.main.game, "transitioning"));
		play.frames(20);
		assertFalse(ball.equals(Play.field(play.main.game, "ballPos").toString()));

		play.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.frames(40);
		choose(play, "pauseMenu", R.string.restart);
		assertEquals("ENTERING_LEVEL", state(play));
		assertEquals(0, Play.field(play.main.game, "score"));

		until(play, "NORMAL", 400).main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.frames(40);
		choose(play, "pauseMenu", R.string.quit_action);
		// Quit leaves the game started but stops it running.
		assertTrue((Boolean) Play.field(play.main.game, "started"));
		assertFalse(play.main.gameRunning);
	}

	@Test
	public void lostGameShowsTheResultPanelWhoseItemsReplayAndQuit() throws Exception {
		Play play = startLevel(0);
		// A strong sideways tilt is held until every life is lost, checked every 20 frames.
		until(play, "NORMAL", 400).tilt(-9f, 0f);
		for (int i = 0; i < 150 && (Integer) Play.field(play.main.game, "lives") > 0; i++) {
			play.frames(20);
		}
		assertTrue((Boolean) Play.field(play.main.game, "panelShown"));
		// The submitted score string ends with the game's final score after a colon.
		assertEquals(Score.lastSubmitted, "p3dlpbulitin:" + Play.field(play.main.game, "score"));
		choose(play, "resultMenu", R.string.replay_action);
		assertEquals(3, play.main.game.getLives());
		assertEquals("First steps", ((EditorLevel) Play.field(play.main.game, "board")).getTitle());
	}

	@Test
	public void endlessModeRunsUntilItsLivesAreGoneAndSendsItsScore() throws Exception {
		Play play = new Play().frames(60);
		// Endless mode is started from the menu and then played with a tilt of (0, -3).
		play.tap(R.string.menu_play).frames(50).tap(R.string.menu_endless).frames(60).tilt(0f, 0f);
		until(play, "NORMAL", 400).tilt(0f, -3f);
		for (int i = 0; i < 300 && (Integer) Play.field(play.main.game, "lives") > 0; i++) {
			play.frames(20);
		}
		assertNotNull(Score.lastSubmitted);
		assertTrue(Score.lastSubmitted.startsWith("p3dinf:"));
		assertTrue((Boolean) Play.field(play.main.game, "panelShown"));
	}

	@Test
	public void levelTriedInTheEditorIsPlayedAndTheEditorComesBack() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The level is copied into app-private storage, where the test-level extra names it by
		// file name.
		try (InputStream in = app.getAssets().open("level1.p3dl"); OutputStream out = app.openFileOutput("editor_test.p3dl", 0)) {
			in.transferTo(out);
		}
		Play play = new Play(new Intent(app, Main.class).putExtra(Main.EXTRA_TEST_LEVEL, "editor_test.p3dl"));
		until(play.frames(60).tilt(0f, 0f), "NORMAL", 400);
		assertTrue(Play.field(play.main.game, "sequence") instanceof SavedScoreLevelSet);
		play.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.frames(40);
		choose(play, "pauseMenu", R.string.quit_action);
		// Quitting a tested level finishes the activity rather than returning to the menu.
		assertTrue(play.main.isFinishing());
	}

	@Test
	public void finishedCampaignShowsTheResultPanelWhoseNextStartsItOver() throws Exception {
		Play play = new Play();
		// The save is written before the menu opens, so the campaign resumes at level index 5 with
		// score 0 and 3 lives.
		play.main.preferences.edit().putString("__game_save2", "bulitin:5:0:3").commit();
		play.frames(60).tap(R.string.menu_play).frames(50).tap(R.string.menu_levels).frames(60).tilt(0f, 0f);
		assertEquals("Marathon", ((EditorLevel) Play.field(play.main.game, "board")).getTitle());
		until(play, "NORMAL", 400).tilt(0f, -4f);
		// The extra 150 frames let the result panel appear after the finish.
		until(play, "LEVEL_FINISHED", 4000).frames(150);
		assertTrue((Boolean) Play.field(play.main.game, "panelShown"));
		choose(play, "resultMenu", R.string.next_level_action);
		play.frames(60);
		assertEquals("First steps", ((EditorLevel) Play.field(play.main.game, "board")).getTitle());
	}

	@Test
	public void landscapeTiltSteersAlongTheScreen() throws Exception {
		Play play = new Play();
		shadowOf(play.main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		play.tilt(1f, 3f).frames(2);
		// With the display turned 90°, a sensor tilt of (1, 3) is swapped to (3, -1), so steering
		// follows the screen's own axes.
		assertArrayEquals(new float[] { 3f, -1f }, (float[]) Play.field(play.main.game, "rawTilt"), 0f);
	}
}
