package com.fenrelio.prism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrelio.prism.editor.TileType;
import com.fenrelio.util.SoundManager;
import com.openfeint.api.Notification;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import glstub.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The options face, the help and tile texts and the achievements, tried from Main's start.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private static Play options() throws Exception {
		return new Play().frames(60).tap(R.string.menu_options).frames(50);
	}

	private static Play restart(Play play) throws Exception {
		play.controller.pause().stop().destroy();
		return new Play().frames(60);
	}

	private static void back(Play play) throws Exception {
		play.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.frames(50);
	}

	/** Whether the cube takes the touches on the GL view. */
	private static boolean cubeTouched(Play play) throws Exception {
		return Play.field(play.main.game, "menuOverlay") == shadowOf(play.main.gameView).getOnTouchListener();
	}

	private static Object cube(Play play, String slot) throws Exception {
		return Play.field(Play.field(play.main.game, "menuOverlay"), slot);
	}

	private static MenuItem item(Play play, int stringId) throws Exception {
		for (Object item : ((ArrayList[]) cube(play, "itemsByRow"))[3]) {
			if (((MenuItem) item).stringId == stringId) {
				return (MenuItem) item;
			}
		}
		throw new AssertionError("no item " + stringId);
	}

	private static MediaPlayer music(Play play) throws Exception {
		return (MediaPlayer) Play.field(Play.field(play.main, "music"), "mediaPlayer");
	}

	private static TextView hud(Play play) {
		return (TextView) play.main.findViewById(R.id.hud_message);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void optionsChangeAreSavedTakeEffectAndSurviveARestart() throws Exception {
		Play play = options();
		assertTrue(item(play, R.string.menu_sound).checked && item(play, R.string.menu_slide).checked
				&& item(play, R.string.menu_vibrate).checked);
		assertTrue(music(play).isPlaying());
		play.tap(R.string.menu_sound).tap(R.string.menu_slide).tap(R.string.menu_vibrate);
		assertFalse(music(play).isPlaying());

		play.tap(R.string.menu_quality);
		QualityDialog details = (QualityDialog) ShadowDialog.getLatestDialog();
		assertFalse(cubeTouched(play));
		ListView list = (ListView) ((ViewGroup) details.findViewById(R.id.body)).getChildAt(0);
		assertEquals(Quality.HIGH.ordinal(), list.getCheckedItemPosition());
		list.performItemClick(null, Quality.LOW.ordinal(), 0);
		details.findViewById(R.id.positive_button).performClick();
		assertTrue(cubeTouched(play));
		assertEquals(Quality.LOW.ordinal(), cube(play, "quality"));

		play.tap(R.string.menu_sensitivity);
		SensitivityDialog sensitivity = (SensitivityDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) sensitivity.findViewById(R.id.sensitivity);
		assertEquals(5, bar.getProgress());
		bar.setProgress(8);
		sensitivity.findViewById(R.id.positive_button).performClick();
		assertTrue(cubeTouched(play));
		assertEquals(8, cube(play, "hoverIndex"));

		Play again = restart(play).tap(R.string.menu_options).frames(50);
		assertFalse(item(again, R.string.menu_sound).checked || item(again, R.string.menu_slide).checked
				|| item(again, R.string.menu_vibrate).checked);
		assertFalse(music(again).isPlaying());
		assertEquals(Quality.LOW, Play.field(again.main.game, "quality"));
		assertEquals(Quality.LOW.ordinal(), cube(again, "quality"));
		assertEquals(8, cube(again, "hoverIndex"));
		assertEquals(0.11f + 0.014f * 8, (Float) Play.field(Play.field(again.main.game, "tiltFilter"), "cutoff"), 1e-6f);
	}

	@Test
	public void soundVibrationAndTheSlidingMessageActOnlyWhileOn() throws Exception {
		Play play = options();
		SoundPool sounds = (SoundPool) Play.field(SoundManager.getInstance(), "soundPool");
		Vibrator vibrator = (Vibrator) play.main.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.menu_select));
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
		play.main.unlockAchievement("explode");
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(hud(play).getAnimation() instanceof TranslateAnimation);

		play.tap(R.string.menu_sound).tap(R.string.menu_slide).tap(R.string.menu_vibrate).frames(200);
		shadowOf(sounds).clearPlayed();
		ShadowVibrator.reset();
		back(play);
		play.tap(R.string.menu_options).frames(50);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.menu_select));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		play.main.unlockAchievement("multi");
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(hud(play).getAnimation() instanceof AlphaAnimation);

		play.tap(R.string.menu_sound);
		assertTrue(music(play).isPlaying());
	}

	@Test
	public void qualityIsLockedOnASoftwareRenderer() throws Exception {
		Play play = new Play();
		play.main.game.onSurfaceCreated(StubGL.create(new StubGL() {
			@Override
			public synchronized Object invoke(Object proxy, Method method, Object[] args) {
				return "glGetString".equals(method.getName()) ? "PixelFlinger 1.4" : super.invoke(proxy, method, args);
			}
		}));
		play.main.game.onSurfaceChanged(Play.WIDTH, Play.HEIGHT);
		play.frames(60).tap(R.string.menu_options).frames(50).tap(R.string.menu_quality);
		assertFalse(item(play, R.string.menu_quality).enabled);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(cubeTouched(play));
		assertEquals(Quality.LOW.ordinal(), cube(play, "quality"));
	}

	@Test
	public void aDialogClosedWithBackKeepsTheSettingAndGivesTheCubeItsTouches() throws Exception {
		Play play = options().tap(R.string.menu_sensitivity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.sensitivity)).setProgress(2);
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertTrue(cubeTouched(play));
		assertEquals(5, play.main.sensitivity);
		assertEquals(5, cube(play, "hoverIndex"));
		assertFalse(play.main.preferences.contains("__sensitivity"));
	}

	@Test
	public void helpAndTileTextsOpenFromTheMenuReadRightAndGiveTheCubeItsTouchesBack() throws Exception {
		Play play = new Play().frames(60).tap(R.string.menu_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		CharSequence text = ((TextView) help.findViewById(R.id.html_dialog_content)).getText();
		assertTrue(text.toString().startsWith("How to play\n"));
		assertFalse(text.toString().contains("<"));
		assertEquals(2, ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length);
		assertFalse(cubeTouched(play));
		help.dismiss();
		play.frames(2);
		assertTrue(cubeTouched(play));

		play.tap(R.string.menu_play).frames(50).tap(R.string.menu_tiles);
		Dialog tiles = ShadowDialog.getLatestDialog();
		assertEquals(play.main.getString(R.string.menu_tiles),
				((TextView) tiles.findViewById(R.id.upgrade_dialog_title)).getText().toString());
		ListView list = (ListView) tiles.findViewById(R.id.level_select_list);
		assertEquals(1 + TileType.values.length, list.getAdapter().getCount());
		View bomb = list.getAdapter().getView(17, null, list);
		assertEquals("Bomb", ((TextView) bomb.findViewById(R.id.item_name)).getText().toString());
		assertEquals("Explodes and costs a life", ((TextView) bomb.findViewById(R.id.item_label)).getText().toString());
		assertEquals(TileType.values[16].iconRes,
				shadowOf(((android.widget.ImageView) bomb.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
		tiles.dismiss();
		play.frames(2);
		assertTrue(cubeTouched(play));
	}

	@Test
	public void aPlayedLevelUnlocksAnAchievementWhoseMessageShowsAndWhichSurvivesARestart() throws Exception {
		Play play = new Play().frames(60);
		play.tap(R.string.menu_play).frames(50).tap(R.string.menu_levels);
		ItemGridDialog levels = (ItemGridDialog) ShadowDialog.getLatestDialog();
		((GridView) ((ViewGroup) levels.findViewById(R.id.body)).getChildAt(0)).performItemClick(null, 0, 0);
		GameTest.until(play.frames(60).tilt(0f, 0f), "NORMAL", 400).tilt(0f, -4f);
		assertFalse(Notification.post("during play", Notification.Category.Login));
		for (int i = 0; i < 150 && !"LEVEL_FINISHED".equals(Play.field(play.main.game, "state").toString()); i++) {
			play.frames(10);
		}
		assertEquals(View.VISIBLE, hud(play).getVisibility());
		assertEquals("Achievement unlocked: First finish", hud(play).getText().toString());

		Play again = restart(play);
		again.main.unlockAchievement("first");
		assertTrue(again.main.messageQueue.isEmpty());
	}

	@Test
	public void everyPlayEventIsRegisteredAndUnlocksQueueTheirMessagesOneAfterAnother() throws Exception {
		Play play = new Play().frames(60);
		for (String id : new String[] { "first", "customizer", "explode", "multi", "jump", "turtle", "spot", "score",
				"big_score", "impossible", "survivor", "time_bonuses", "careful", "five", "all" }) {
			play.main.setAchievement(id, false);
		}
		play.main.unlockAchievement("explode");
		play.main.setAchievement("spot", true);
		play.main.unlockAchievement("explode");
		assertEquals(List.of("explode", "spot"), play.main.messageQueue);
		idle(100);
		assertEquals("Achievement unlocked: Boom", hud(play).getText().toString());
		idle(3000);
		assertEquals("Achievement unlocked: Four tiles at once", hud(play).getText().toString());
		assertEquals(View.VISIBLE, hud(play).getVisibility());
		idle(3000);
		assertEquals(View.GONE, hud(play).getVisibility());
		assertTrue(play.main.messageQueue.isEmpty());

		// A run is broken by a false event; progress towards the levels is kept over a restart.
		for (boolean reached : new boolean[] { true, true, true, true, false, true, true, true, true }) {
			play.main.setAchievement("careful", reached);
		}
		play.main.unlockAchievement("five");
		play.main.unlockAchievement("five");
		assertTrue(play.main.messageQueue.isEmpty());
		play.main.setAchievement("careful", true);
		assertEquals(List.of("careful"), play.main.messageQueue);

		Play again = restart(play);
		for (int i = 0; i < 3; i++) {
			again.main.unlockAchievement("five");
		}
		assertEquals(List.of("five"), again.main.messageQueue);
	}

	@Test
	public void dashboardReachesTheSignInServiceAndNoticesWaitWhileEditing() throws Exception {
		Play play = new Play().frames(60);
		Notification.post("idle", Notification.Category.Login);
		play.tap(R.string.menu_achievements);
		assertTrue(Notification.getLastShown().contains("dashboard"));
		assertTrue(cubeTouched(play));
		play.main.handler.sendEmptyMessage(11);
		play.frames(2);
		assertTrue(Notification.getLastShown().contains("achievements"));
		assertFalse(Notification.post("unlocked", Notification.Category.Achievement));

		play.tap(R.string.menu_editor);
		assertFalse(Notification.post("while editing", Notification.Category.Login));
		play.controller.pause().resume();
		assertTrue(Notification.post("back", Notification.Category.Login));
	}

	@Test
	public void theFatalErrorDialogClosesTheApp() throws Exception {
		Play play = new Play().frames(2);
		play.main.handler.sendEmptyMessage(0);
		play.frames(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(play.main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		play.frames(2);
		assertTrue(play.main.isFinishing());
	}
}
