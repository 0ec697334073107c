/*
 * Exercises the online level list and the player's own levels end to end. Before each test, a
 * LevelServer serving three copied level files from a temporary folder is started, and it is
 * stopped afterwards; a Play harness supplies the Main activity. Loading and downloading run on
 * real background threads, so tests poll with await while advancing the main looper, and they
 * reach dialogs through Robolectric's shadows. openStoreAndDownload is the shared path that lists
 * the levels and downloads one. After it, tests check paging, ratings as counted by the server,
 * best scores, deletion, retries after failures and when the menu entries are available.
 */
package com.fenrelio.prism;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.editor.LevelFileAdapter;

import levelserver.LevelServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineLevelsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LevelServer server;
	private Play play;
	private Main activity;

	@Before
	public void setUp() throws Exception {
		for (int i = 1; i <= 3; i++) {
			// The server lists whatever is in the temporary folder, so these three asset levels
			// are the three entries every test waits for.
			Files.copy(Paths.get("src/main/assets/level" + i + ".p3dl"), folder.getRoot().toPath().resolve("l" + i + ".p3dl"));
		}
		server = startServer();
		play = new Play();
		activity = play.main;
	}

	/** Port 80 may be held for a moment by another test run on the machine. */
	private LevelServer startServer() throws Exception {
		// This makes up to 101 attempts with 100 pauses of 300 ms, about 30 s in all; the last
		// BindException is rethrown, and any other exception goes straight up.
		for (int i = 0;; i++) {
			try {
				LevelServer s = new LevelServer(folder.getRoot());
				s.start();
				return s;
			} catch (BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		// Advances the looper clock by 20 ms and runs everything that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Background threads are real: waits for their message to reach the main looper. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// This allows up to 500 rounds, each a 10 ms real sleep plus 20 ms of looper time, so
		// about 5 s of wall clock; the final assert fails the test if the condition still does not
		// hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The first view of the given type in the tree, depth first. */
	public static <T extends View> T viewIn(View view, Class<T> type) {
		// Returns null when no view of that type exists below; for a view that is not a group, the
		// loop ends at once.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = viewIn(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View footerRow(ListView list) {
		// This takes the last child currently laid out, which is the footer only while the list is
		// scrolled to its end, as it is wherever this is used.
		return list.getChildAt(list.getChildCount() - 1);
	}

	private static Dialog latest() {
		// Idling first lets a dialog posted to the main looper be shown before it is looked up.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void rate(int stars) {
		// Sets the stars in the latest dialog and confirms it; the rating then goes to the server
		// in the background, so callers await the server's count.
		Dialog rating = latest();
		((RatingBar) rating.findViewById(R.id.rating_rating)).setRating(stars);
		rating.findViewById(R.id.positive_button).performClick();
	}

	/** The server's count of ratings for a level, read from its list. */
	private static int ratingCount(UUID uuid) {
		// Reads the server's list of entries 0 to 50 and returns the level's rating_count, or -1
		// when that uuid is not listed.
		try (InputStream in = new URL("http://levels.example/levels.php?action=list&from=0&to=50").openStream()) {
			JSONArray list = new JSONArray(new Scanner(in).useDelimiter("\\A").next());
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("uuid").equals(uuid.toString())) {
					return list.getJSONObject(i).getInt("rating_count");
				}
			}
			return -1;
		} catch (Exception e) {
			// Any failure becomes an AssertionError; inside await, this ends the test at once
			// instead of being retried.
			throw new AssertionError(e);
		}
	}

	/** Opens the online levels and downloads "First steps" (level1.p3dl) through its dialog. */
	private ListView openStoreAndDownload() throws InterruptedException {
		activity.showOnlineLevels();
		ListView list = viewIn(latest().getWindow().getDecorView(), ListView.class);
		// The list fills in from a background load, so the test waits for all three server levels
		// before it reads positions.
		await(() -> activity.onlineLevels.levels.size() == 3);
		int position = 0;
		// The row is found by its name, because the list is ordered by name and not by file.
		while (!"First steps".equals(((LevelInfo) list.getItemAtPosition(position)).name)) {
			position++;
		}
		LevelInfo level = (LevelInfo) list.getItemAtPosition(position);
		list.performItemClick(null, position, 0);
		Dialog result = latest();
		// Clicking a level must open Main's download dialog, whose name field repeats the level's
		// name.
		assertSame(activity.downloadDialog, result);
		assertEquals(level.name, ((TextView) result.findViewById(R.id.overwrite_level_name)).getText().toString());
		result.findViewById(R.id.positive_button).performClick();
		// The download finishes on a background thread; once the level is stored, both the confirm
		// dialog and the progress dialog must be closed.
		await(() -> activity.levelStore.containsLevel(level.uuid));
		assertFalse(result.isShowing());
		assertFalse(activity.progressDialog.isShowing());
		return list;
	}

	@Test
	public void onlineListLoadsPagesDownloadsAndRates() throws Exception {
		ListView list = openStoreAndDownload();
		// each level of the server is shown, ordered by name; the downloaded one in bold
		List<String> names = new ArrayList<>();
		// The expected titles are read from the server's own files with the same summary reader,
		// so the test does not hard-code them.
		for (File file : folder.getRoot().listFiles((dir, name) -> name.endsWith(".p3dl"))) {
			try (InputStream in = new FileInputStream(file)) {
				names.add(EditorLevel.readSummary(file, in).title);
			}
		}
		names.sort(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < 3; i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.static_title);
			assertEquals(names.get(i), title.getText().toString());
			// Only the level already in the local store is drawn bold.
			assertEquals(names.get(i).equals("First steps") ? Typeface.BOLD : Typeface.NORMAL, title.getTypeface().getStyle());
		}
		// the footer is shown while more may come; scrolled to it, the next page is empty and ends the list
		assertEquals(4, list.getCount());
		// Position 3 is the footer, the fourth of 4 rows (3 levels + footer); selecting it asks
		// for the next page, and when the footer goes the count becomes 3.
		list.setSelection(3);
		await(() -> !activity.onlineLevels.showFooter);
		assertEquals(3, list.getCount());

		LevelInfo level = (LevelInfo) list.getItemAtPosition(1);
		// A long press on row 1 opens the rating dialog for that row's level; one rating sent
		// means the server counts 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		rate(4);
		await(() -> 1 == ratingCount(level.uuid));
	}

	@Test
	public void myLevelsPlaysKeepsBestScoreRatesAndDeletesADownload() throws Exception {
		openStoreAndDownload();
		// The store dialog is dismissed so that latest() next returns the my-levels dialog.
		latest().dismiss();
		assertTrue(activity.canShowMyLevels());
		activity.showMyLevels();
		Dialog mine = latest();
		ListView list = viewIn(mine.getWindow().getDecorView(), ListView.class);
		assertEquals(1, list.getCount());
		com.fenrelio.prism.editor.LevelInfo info = activity.levelStore.getLevel(0);
		// No score has been set yet, so the star stays hidden.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.star).getVisibility());

		// Choosing a level closes the list and starts that level in the game.
		list.performItemClick(null, 0, 0);
		assertFalse(mine.isShowing());
		// The device is held flat until play reaches NORMAL, then tilted forward until the level
		// is finished.
		play.frames(60).tilt(0f, 0f);
		GameTest.until(play, "NORMAL", 400);
		play.tilt(0f, -4f);
		GameTest.until(play, "LEVEL_FINISHED", 1500);
		// The game's board is read by reflection and must be the downloaded level, matched by its
		// id.
		EditorLevel level = (EditorLevel) Play.field(activity.game, "board");
		assertEquals(info.levelId, level.getLevelId());
		// The finishing score becomes the stored best, is shown on the row and turns the star
		// visible.
		int score = (Integer) Play.field(activity.game, "score");
		assertEquals(score, activity.levelStore.getBestScore(level));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(String.valueOf(score), ((TextView) row.findViewById(R.id.progress)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.star).getVisibility());
		// a lower score leaves the best one
		((SavedScoreLevelSet) Play.field(activity.game, "sequence")).canPlace(level, score - 1);
		// canPlace was just given score - 1, yet the best stays at score, both in the store and
		// under the level id's key in preferences.
		assertEquals(score, activity.levelStore.getBestScore(level));
		assertEquals(score, activity.preferences.getInt(info.levelId.toString(), -1));

		// long press: rate, then delete
		activity.showMyLevels();
		// showMyLevels shows the same dialog object again instead of building a new one.
		assertSame(mine, latest());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// In the long-press menu, item 0 rates the level and item 1 deletes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		rate(3);
		await(() -> 1 == ratingCount(info.levelId));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Deleting empties the list, turns the menu entry off, shows a toast and leaves no file in
		// the app's private files.
		assertEquals(0, list.getCount());
		assertFalse(activity.canShowMyLevels());
		await(() -> activity.getString(R.string.level_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, activity.fileList().length);
	}

	@Test
	public void retryAfterTheServerWasDownAndFailedDownload() throws Exception {
		// With the server down the first page fails, and the retry button appears in the dialog
		// body while the footer retry stays GONE.
		server.stop();
		activity.showOnlineLevels();
		Dialog online = latest();
		View retry = online.findViewById(R.id.retryBtn);
		await(() -> View.VISIBLE == retry.getVisibility());
		assertEquals(View.GONE, online.findViewById(R.id.retryFooter).getVisibility());
		assertEquals(activity.getString(R.string.levels_pack_retry_message), ((TextView) online.findViewById(R.id.retryText)).getText().toString());

		server = startServer();
		// The click hides the button at once (INVISIBLE, not GONE) while the new load runs.
		retry.performClick();
		assertEquals(View.INVISIBLE, retry.getVisibility());
		await(() -> activity.onlineLevels.levels.size() == 3);

		// a later page that fails shows the retry button in the footer row, and scrolling does not load again
		server.stop();
		ListView list = viewIn(online.getWindow().getDecorView(), ListView.class);
		list.setSelection(3);
		idle();
		// Loading the next page from a stopped server fails, and the footer row then shows its own
		// retry button.
		await(() -> View.VISIBLE == footerRow(list).findViewById(R.id.retryBtn).getVisibility());
		// Scrolling away and back must not start another load, so the footer's retry button is
		// still visible afterwards.
		list.setSelection(0);
		idle();
		list.setSelection(3);
		idle();
		assertEquals(View.VISIBLE, footerRow(list).findViewById(R.id.retryBtn).getVisibility());

		// a failed download says so and adds nothing to my levels
		list.performItemClick(null, 0, 0);
		latest().findViewById(R.id.positive_button).performClick();
		await(() -> activity.getString(R.string.level_not_downloaded).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.progressDialog.isShowing());
		assertFalse(activity.canShowMyLevels());
	}

	@Test
	public void menuItemsNeedANetworkAndLevelsAndUnreadableLevelsAreReported() throws Exception {
		assertTrue(activity.canShowOnlineLevels());
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a network that reports DISCONNECTED and having no active network at all make the
		// online entry unavailable.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(activity.canShowOnlineLevels());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(activity.canShowOnlineLevels());

		assertFalse(activity.canShowMyLevels());
		// The player's own levels are read from the external levels directory, so storage is
		// reported as mounted before a file is copied there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(LevelFileAdapter.getLevelsDir(), "mine.p3dl");
		Files.copy(Paths.get("src/main/assets/level2.p3dl"), file.toPath());
		activity.levelStore.reload();
		assertTrue(activity.canShowMyLevels());
		activity.showMyLevels();
		Dialog mine = latest();
		ListView list = viewIn(mine.getWindow().getDecorView(), ListView.class);
		// the player's own level files offer no rating or deleting
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		// Deleting the file after it was listed makes opening it fail: a toast appears, the dialog
		// stays open and no game starts.
		file.delete();
		list.performItemClick(null, 0, 0);
		assertEquals(activity.getString(R.string.level_not_read), ShadowToast.getTextOfLatestToast());
		assertTrue(mine.isShowing());
		assertFalse(activity.gameRunning);

		// after a delete, the level below the deleted one keeps its own best score
		Files.copy(Paths.get("src/main/assets/level2.p3dl"), file.toPath());
		Files.copy(Paths.get("src/main/assets/level3.p3dl"), new File(file.getParent(), "other.p3dl").toPath());
		activity.levelStore.reload();
		// A best score of 524 is written under the second level's id; after the first level is
		// deleted, the second moves to row 0 and must still show 524.
		com.fenrelio.prism.editor.LevelInfo second = activity.levelStore.getLevel(1);
		activity.preferences.edit().putInt(second.levelId.toString(), 524).commit();
		activity.levelStore.reload();
		activity.levelStore.deleteLevel(activity.levelStore.getLevel(0).levelId);
		// For a file-based level, source holds its File, which is read again so the score is
		// looked up from the level's own content.
		try (InputStream in = new FileInputStream((File) second.source)) {
			assertEquals(524, activity.levelStore.getBestScore(EditorLevel.read(in)));
		}
		assertEquals("524", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.progress)).getText().toString());
	}
}
