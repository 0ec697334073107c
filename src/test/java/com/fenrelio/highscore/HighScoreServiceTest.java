/*
 * Runs HighScoreService under Robolectric with a fixed device id. It checks that the service
 * binds, that parseHighScores turns a JSON object of named tables into one HighScore per table,
 * and that a HighScore keeps its fields through a Parcel round trip.
 */
package com.fenrelio.highscore;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Parcel;
import android.provider.Settings;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighScoreServiceTest {

	private HighScoreService start() {
		// The id is set before create, since the service takes its androidId at creation, which
		// startsAndBinds checks.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		return Robolectric.buildService(HighScoreService.class).create().get();
	}

	@Test
	public void startsAndBinds() {
		HighScoreService service = start();
		assertEquals("device-1", service.androidId);
		assertTrue(service.onBind(new Intent()) instanceof IHighScoreService);
		// Every bind, with or without an intent, returns the same binder.
		assertSame(service.onBind(new Intent()), service.onBind(null));
	}

	@Test
	public void parsesScoreTables() throws JSONException {
		HighScore[] tables = start().parseHighScores("{\"week\": {\"new\": {\"place\": 2, \"percents\": 40},"
				+ " \"table\": [{\"aid\": \"other\", \"name\": \"Ann\\nB\", \"score\": 900, \"date\": 1700},"
				+ " {\"aid\": \"device-1\", \"name\": \"Me\", \"score\": 800, \"comment\": \"hi\"}]},"
				+ " \"all\": {\"table\": []}}");
		assertEquals(2, tables.length);
		// The order of the tables is not assumed, so the week table is found by its id.
		HighScore week = tables[0].getId().equals("week") ? tables[0] : tables[1];
		assertEquals(2, week.getNewPlace());
		assertEquals(40, week.getNewPlacePosition());
		HighScore.Entry[] e = week.getEntries();
		assertEquals(2, e.length);
		// Places follow table order. The newline in the name becomes a space, an absent comment
		// stays null, and an entry is selected only when its aid equals the device id.
		assertEquals(1, e[0].place);
		assertEquals("Ann B", e[0].name);
		assertEquals(1700L, e[0].date);
		assertNull(e[0].comment);
		assertFalse(e[0].selected);
		assertEquals(2, e[1].place);
		assertEquals(800, e[1].score);
		// A missing date reads as -1.
		assertEquals(-1L, e[1].date);
		assertEquals("hi", e[1].comment);
		assertTrue(e[1].selected);
		HighScore all = tables[0] == week ? tables[1] : tables[0];
		// A table without a new block gives place -1 and position 0.
		assertEquals(-1, all.getNewPlace());
		assertEquals(0, all.getNewPlacePosition());
	}

	@Test
	public void highScoreSurvivesAParcel() {
		HighScore h = new HighScore("week", new HighScore.Entry[] {
				new HighScore.Entry(1, "Ann", null, 1700L, 900, false),
				new HighScore.Entry(2, "Me", "hi", -1L, 800, true) }, 2, 40);
		Parcel p = Parcel.obtain();
		h.writeToParcel(p, 0);
		// Rewinding the parcel lets createFromParcel read from the start.
		p.setDataPosition(0);
		HighScore back = (HighScore) HighScore.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("week", back.getId());
		assertEquals(2, back.getNewPlace());
		assertEquals(40, back.getNewPlacePosition());
		HighScore.Entry[] e = back.getEntries();
		assertEquals(2, e.length);
		assertEquals("Ann", e[0].name);
		// A null comment comes back as the empty string.
		assertEquals("", e[0].comment);
		assertEquals(1700L, e[0].date);
		assertEquals(900, e[0].score);
		assertFalse(e[0].selected);
		assertEquals(2, e[1].place);
		assertEquals("hi", e[1].comment);
		assertTrue(e[1].selected);
	}
}
