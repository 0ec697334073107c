/*
 * Checks AchievementManager against an Achievement class that is never signed in. Unlocks made
 * offline must reach the listener and be stored in the shared preferences. A second manager built
 * on the same preferences must see them, and ids that fail to sync must be kept for later. Every
 * manager is built by manager() in the same way, so state passes between two managers only through
 * prefs.
 */
package com.fenrelio.prism.achievements;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.openfeint.api.resource.Achievement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementManagerTest {

	private final SharedPreferences prefs =
			RuntimeEnvironment.getApplication().getSharedPreferences("achievements", Context.MODE_PRIVATE);
	private final List<String> heard = new ArrayList<String>();

	private AchievementManager manager() {
		AchievementManager m = new AchievementManager(prefs, a -> heard.add(a.getId()));
		m.register(new BaseAchievement("first", "of1", 10));
		m.register(new CountAchievement("five", "of5", 10, 2));
		m.register(new ProgressAchievement("score", "ofs", 10, 3));
		m.migrateSyncedKeys();
		m.loadProgress();
		return m;
	}

	@Test
	public void offlineUnlocksReachTheListenerAndSurviveARestart() {
		AchievementManager m = manager();
		assertTrue(m.advance("first"));
		assertFalse(m.advance("first"));
		// five needs two advances: the first returns false and the second unlocks it.
		assertFalse(m.advance("five"));
		assertTrue(m.advance("five"));
		assertFalse(m.advance("score"));
		assertFalse(m.advance("score"));
		assertEquals(List.of("first", "five"), heard);
		assertThrows(IllegalArgumentException.class, () -> m.advance("nope"));
		// score needs 3 advances and has had 2, so saving reports 2/3 of 100 percent, 200f / 3;
		// clearing lastProgression first means only this save's report is seen.
		Achievement.lastProgression = null;
		m.saveProgress();
		// advanced progress is reported; progress only loaded is not sent again
		assertEquals("ofs:" + 200f / 3, Achievement.lastProgression);

		AchievementManager again = manager();
		Achievement.lastProgression = null;
		again.saveProgress();
		assertNull(Achievement.lastProgression);
		assertFalse(again.advance("first"));
		assertFalse(again.advance("five"));
		// The third advance of score unlocks it, so the two earlier advances survived the restart.
		assertTrue(again.advance("score"));
		assertEquals(List.of("first", "five", "score"), heard);
		assertTrue(again.isAllButOneUnlocked());
	}

	@Test
	public void syncWhileSignedOutKeepsIdsUnsynced() {
		AchievementManager m = manager();
		int[] done = new int[1];
		Achievement.UnlockCB cb = new Achievement.UnlockCB() {
			public void onSuccess(boolean newUnlock) {
				done[0]++;
			}
		};
		// Nothing is unlocked yet, so there is nothing to sync and false comes back.
		assertFalse(m.syncUnlocks(cb));
		m.advance("first");
		m.saveProgress();

		// The unlock fails, so the id is written back for a later sync.
		AchievementManager s = manager();
		assertTrue(s.syncUnlocks(cb));
		assertEquals(1, done[0]);
		// The key is removed while the sync runs and is only written back by saveProgress.
		assertNull(prefs.getString("__achieved_not_synced", null));
		s.saveProgress();
		assertEquals("first", prefs.getString("__achieved_not_synced", "").trim());
	}
}
