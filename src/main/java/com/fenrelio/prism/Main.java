/*
 * Main activity of the game. onCreate reads the stored settings, builds the sounds, the level
 * sources, the GL view with its GameRenderer and the achievements, then plays a level the editor
 * handed over, if any. Menu actions come in on the GL thread and reach the UI through handler
 * messages or posted runnables, while onResume and onPause start and stop the accelerometer
 * sampler, the music and the view. Achievement unlocks are queued and shown one at a time as an
 * animated message.
 */
package com.fenrelio.prism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrelio.prism.achievements.AchievementManager;
import com.fenrelio.prism.achievements.BaseAchievement;
import com.fenrelio.prism.achievements.CountAchievement;
import com.fenrelio.prism.achievements.ProgressAchievement;
import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.util.SoundManager;
import com.openfeint.api.Notification;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The launcher activity: shows the game's GL view, which starts on the cube menu, and carries
 * the settings, sounds, level lists and dialogs that the menu items and the game reach.
 */
public final class Main extends Activity {

	/**
	 * Intent extra naming a private level file that the editor hands over to be played.
	 */
	public static final String EXTRA_TEST_LEVEL = "test_level";

	// Fixed facts the renderer checks: the camera is usable and no high score table is open.
	final boolean cameraValid = true;
	final int highScoreUnique = -1;

	boolean gameRunning;
	/**
	 * Written under the activity's lock: openEditor sets it and onResume clears it.
	 */
	boolean editorOpen;

	boolean soundEnabled;
	boolean slideEnabled;
	boolean vibrateEnabled;
	int sensitivity;
	Quality quality;
	/**
	 * Display names indexed by Quality ordinal, filled in onCreate.
	 */
	String[] qualityLabels;

	SharedPreferences preferences;
	MainHandler handler;
	GameView gameView;
	GameRenderer game;
	BuiltinLevelSource itemAdapter;
	LevelListAdapter2 levelStore;
	LevelAdapter onlineLevels;
	OnlineLoadListener onlineLoadListener;
	LevelResultDialog downloadDialog;
	ProgressMessageDialog progressDialog;

	/**
	 * Achievement ids whose message waits to be shown; the head is the one on screen.
	 */
	final ArrayList<String> messageQueue = new ArrayList<String>();

	private MusicPlayer music;
	private Vibrator vibrator;
	private SensorManager sensorManager;
	/**
	 * Replaced with a new sampler on every resume and interrupted on pause.
	 */
	private AccelerometerSampler sampler;
	/**
	 * True when the activity was started to play an editor level; the activity then closes when
	 * the game ends.
	 */
	private boolean testLaunch;
	private HtmlMessageDialog helpDialog;
	/**
	 * The id whose advance is running; it lets unlockAchievement tell the game's call from the
	 * manager's nested call for the same id.
	 */
	private String unlocking;
	AchievementManager achievements;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every setting lives in the private "prism" preferences, under keys that start with two
		// underscores.
		preferences = getSharedPreferences("prism", Context.MODE_PRIVATE);
		soundEnabled = preferences.getBoolean("__sound", true);
		slideEnabled = preferences.getBoolean("__slide", true);
		vibrateEnabled = preferences.getBoolean("__vibrate", true);
		sensitivity = preferences.getInt("__sensitivity", 5);
		// Stored as an ordinal; HIGH when nothing is stored.
		quality = Quality.fromOrdinal(preferences.getInt("__details", Quality.HIGH.ordinal()));
		qualityLabels = new String[Quality.values().length];
		// Indexing by ordinal keeps the labels in the order of Quality.values().
		for (Quality q : Quality.values()) {
			qualityLabels[q.ordinal()] = getString(q.getStringResId());
		}

		handler = new MainHandler(this);
		SoundManager.getInstance().init(this);
		SoundManager.getInstance().setEnabled(soundEnabled);
		music = new MusicPlayer(this);
		music.setPlaybackEnabled(soundEnabled);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		itemAdapter = new BuiltinLevelSource(this);
		levelStore = new LevelListAdapter2(this);
		levelStore.reload();
		onlineLevels = new LevelAdapter(this);
		progressDialog = new ProgressMessageDialog(this);

		gameView = new GameView(this);
		game = new GameRenderer(this, gameView, quality);
		gameView.setGame(game);
		game.setSensitivity(sensitivity);
		setContentView(R.layout.main);
		((FrameLayout) findViewById(R.id.game_frame)).addView(gameView, 0);

		// Must come after itemAdapter is built, since the "all" achievement's target is its level
		// count.
		registerAchievements();
		OpenFeint.initialize(this, new OpenFeintLoginDelegate(this));
		Notification.setDelegate(new NotificationFilterDelegate(this));
		helpDialog = new HtmlMessageDialog(this);
		// Closing help gives the touches back to the game.
		helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				gameView.onDialogClosed();
			}
		});
		// Runs last, once the game and the achievements exist.
		playTestLevel();
	}

	/**
	 * A level handed over by the editor is played at once; the activity closes with the game so
	 * that the editor comes back.
	 */
	private void playTestLevel() {
		String name = getIntent().getStringExtra(EXTRA_TEST_LEVEL);
		if (name == null) {
			return;
		}
		try {
			playLevel(openFileInput(name));
			// Set only after the level loaded, so a failed open never marks the launch.
			testLaunch = true;
		} catch (IOException e) {
			// A test launch that cannot open its level closes instead of showing the menu.
			finish();
		}
	}

	/**
	 * Plays one of the player's own levels; the game keeps its best score.
	 */
	final void playLevel(InputStream file) throws IOException {
		// The stream is closed here whether reading succeeds or throws, so callers hand it over.
		try (InputStream in = file) {
			game.setSequence(new SavedScoreLevelSet(this, EditorLevel.read(in)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Locked because openEditor writes the same flag from the GL thread.
		synchronized (this) {
			editorOpen = false;
		}
		gameView.onResume();
		game.restoreTouchListener();
		music.start();
		// A new sampler on every resume; it is registered only when the device has an
		// accelerometer, but started either way.
		sampler = new AccelerometerSampler(game);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(sampler, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		sampler.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering first stops readings from reaching the sampler before it is interrupted.
		sensorManager.unregisterListener(sampler);
		sampler.interrupt();
		music.pause();
		gameView.onPause();
		synchronized (this) {
			// Saved under the activity's lock, which the achievement methods also hold.
			achievements.saveProgress();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The game gets the back key first; only when it declines does the activity handle it,
		// which by default closes it.
		if (KeyEvent.KEYCODE_BACK == keyCode && game.onBackPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Ids are the ones passed to showDialog; 3 is the level grid that showLevelSelector
			// opens.
			case 1:
				return new SortOrderDialog(this);
			case 2:
				return new SensitivityDialog(this);
			case 3:
				return new ItemGridDialog(this);
			case 4:
				return new MyLevelsDialog(this);
			case 5:
				return new OnlineLevelsDialog(this);
			case 6:
				// Dismissing the error dialog finishes the activity.
				return new AlertDialog.Builder(this).setMessage(R.string.fatal_error)
						.setPositiveButton(R.string.button_ok, null).setOnDismissListener(new FinishOnDismissListener(this))
						.create();
			case 7:
				return new LevelSelectDialog(this);
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called by the game when it leaves for the menu; a level tried from the editor goes back there.
	 */
	final void onGameEnded() {
		gameRunning = false;
		if (testLaunch) {
			// Posted to the UI thread, since this may be called from the GL thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}

	final void setTouchListener(final View.OnTouchListener listener) {
		gameView.setOnTouchListener(listener);
	}

	final void vibrate(long millis) {
		if (vibrateEnabled && vibrator != null) {
			vibrator.vibrate(millis);
		}
	}

	/* The cube menu's items; they run on the GL thread, so screens open through the handler. */

	final void showLevels() {
		// The message codes here and below must match the cases MainHandler handles.
		handler.sendEmptyMessage(10);
	}

	final void startEndless() {
		// Opens no screen, so the sequence is set directly instead of through the handler.
		game.setSequence(new DownloadHandler(this));
	}

	final void openEditor() {
		synchronized (this) {
			// Under the activity's lock, as onResume clears the same flag.
			editorOpen = true;
		}
		handler.sendEmptyMessage(2);
	}

	/**
	 * The sign-in service's dashboard; its stand-in shows no screen, so the menu takes touches
	 * again at once.
	 */
	final void openDashboard() {
		handler.sendEmptyMessage(14);
		// Posted after message 14 on the same handler, so it runs once that message has been
		// handled.
		handler.post(new Runnable() {
			@Override
			public void run() {
				game.restoreTouchListener();
			}
		});
	}

	final void showHelp() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				helpDialog.showMessage(R.string.help_text);
			}
		});
	}

	final void showTiles() {
		handler.sendEmptyMessage(9);
	}

	final void showQualityDialog() {
		handler.sendEmptyMessage(4);
	}

	final void showSensitivityDialog() {
		handler.sendEmptyMessage(3);
	}

	final void exitGame() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		// commit writes at once, on whichever thread calls it.
		preferences.edit().putBoolean("__sound", enabled).commit();
		SoundManager.getInstance().setEnabled(enabled);
		music.setPlaybackEnabled(enabled);
		music.start();
	}

	final void setSlideEnabled(boolean enabled) {
		slideEnabled = enabled;
		preferences.edit().putBoolean("__slide", enabled).commit();
	}

	final void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
		preferences.edit().putBoolean("__vibrate", enabled).commit();
	}

	/**
	 * The builtin levels: a campaign left midway ("__game_save2" holds set:level:score:lives) goes
	 * on where it stopped, otherwise the level grid opens.
	 */
	final void showLevelSelector() {
		String[] save = preferences.getString("__game_save2", "").split(":");
		// Only a four-field save whose set is "bulitin" is resumed; e.g. "bulitin:4:1200:2"
		// resumes level 4 with 1200 points and 2 lives.
		if (4 == save.length && "bulitin".equals(save[0])) {
			itemAdapter.setSelectedIndex(Integer.parseInt(save[1]));
			game.restoreGame(itemAdapter, Integer.parseInt(save[2]), Integer.parseInt(save[3]));
		} else {
			showDialog(3);
		}
	}

	/* Achievements and leaderboards */

	static void onLevelCompleted(Main activity, String leaderboard, int score) {
		// Submits with no display text; the callback is given the activity.
		new Score(score, null).submitTo(new Leaderboard(leaderboard), new ScoreSubmitRefreshCallback(activity));
	}

	final void submitEndlessScore(String leaderboard, int score) {
		// The same submission as onLevelCompleted, but with the reload callback instead of the
		// refresh one.
		new Score(score, null).submitTo(new Leaderboard(leaderboard), new ScoreSubmitReloadCallback(this));
	}

	/**
	 * A request to the sign-in service has answered; the achievement state is kept.
	 */
	final synchronized void onRequestFinished() {
		achievements.saveProgress();
	}

	private void registerAchievements() {
		achievements = new AchievementManager(preferences, new LevelSelectListener(this));
		for (String id : new String[] { "first", "customizer", "explode", "multi", "jump", "turtle", "spot",
				"score", "big_score", "impossible", "survivor" }) {
			// Eleven one-step achievements of the same shape: key id, service id "of_" plus id,
			// and 10.
			achievements.register(new BaseAchievement(id, "of_" + id, 10));
		}
		achievements.register(new CountAchievement("time_bonuses", "of_time_bonuses", 20, 3));
		achievements.register(new CountAchievement("careful", "of_careful", 20, 5));
		achievements.register(new ProgressAchievement("five", "of_five", 20, 5));
		// The target is the number of builtin levels, read from itemAdapter.
		achievements.register(new ProgressAchievement("all", "of_all", 50, itemAdapter.getCount()));
		// Runs after every register call, so migrating, loading and syncing all see the full set
		// of achievements.
		achievements.migrateSyncedKeys();
		achievements.loadProgress();
		achievements.syncUnlocks(new AchievementUnlockCallback(this));
	}

	/**
	 * A play event that counts towards the achievement, or one that breaks its run.
	 */
	final synchronized void setAchievement(String id, boolean reached) {
		if (reached) {
			unlockAchievement(id);
		} else {
			achievements.resetProgress(id);
		}
	}

	/**
	 * From the game: advances the achievement. From the manager's listener, while that advance
	 * unlocks it: its message is queued, and shown at once when no other is waiting.
	 */
	final synchronized void unlockAchievement(String id) {
		// The first call for an id marks it and advances it; if that advance unlocks it, the
		// listener calls back here with the same id and takes the queue branch. Java's locks are
		// re-entrant, so that nested call does not block, and the finally clears the mark even if
		// advance throws.
		if (!id.equals(unlocking)) {
			unlocking = id;
			try {
				achievements.advance(id);
			} finally {
				unlocking = null;
			}
			return;
		}
		synchronized (messageQueue) {
			messageQueue.add(id);
			// Only the first queued message starts the display; later ones wait behind it.
			if (1 == messageQueue.size()) {
				handler.sendEmptyMessage(12);
			}
		}
	}

	/**
	 * Shows the unlock message of the achievement at the head of the queue; it stays three seconds
	 * after coming in, then hideMessage takes it away.
	 */
	final void showUnlockMessage(String id) {
		TextView view = (TextView) findViewById(R.id.hud_message);
		// The name comes from a string resource called achievement_ plus the id, looked up at run
		// time.
		String name = getString(getResources().getIdentifier("achievement_" + id, "string", getPackageName()));
		view.setText(getString(R.string.achievement_unlocked, name));
		view.setVisibility(View.VISIBLE);
		// The listener learns when the slide or fade in has ended.
		view.startAnimation(messageAnimation(true, new DelayedMessageAnimListener(this)));
	}

	final void hideMessage() {
		findViewById(R.id.hud_message).startAnimation(messageAnimation(false, new HideAnimationListener(this)));
	}

	/**
	 * With "slide" on, the message slides in from the top and back out; otherwise it fades.
	 */
	private Animation messageAnimation(boolean in, Animation.AnimationListener listener) {
		// Slides move 200 pixels vertically; the fade runs alpha 0 to 1 in and 1 to 0 out. Both
		// last 500 ms.
		Animation animation = slideEnabled ? new TranslateAnimation(0f, 0f, in ? -200f : 0f, in ? 0f : -200f)
				: new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f);
		animation.setDuration(500);
		animation.setAnimationListener(listener);
		return animation;
	}

	/* My levels and online levels */

	final void showOnlineLevels() {
		handler.sendEmptyMessage(8);
	}

	final void showMyLevels() {
		handler.sendEmptyMessage(6);
	}

	/**
	 * The online levels need a network connection.
	 */
	final boolean canShowOnlineLevels() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the info is null, which counts as no connection.
		return network != null && network.isConnected();
	}

	final boolean canShowMyLevels() {
		return !levelStore.isEmpty();
	}
}
