/*
 * Bound service that keeps high score tables and turns the server's JSON text into HighScore
 * objects. parseHighScores collapses backslash escapes, treats each top-level key as a table id
 * and passes each table object to parseHighScore. parseHighScore builds numbered entries and marks
 * those whose aid equals the device's ANDROID_ID. That ID is read in onCreate, so onCreate must
 * run before parsing for any entry to be selected. When a required key is missing, org.json throws
 * JSONException, which is passed on to the caller.
 */
package com.fenrelio.highscore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreService extends Service {
	
	private IHighScoreService binder = new HighScoreBinder(this);
	private static int timeoutMillis = 15000;
	private static int retryIntervalMillis = 10000;

	public HashMap tables = new HashMap();
	public ThreadPoolExecutor executor = new RequestExecutor(this);
	public int pendingRequests;
	public String androidId;
	
	public static int getTimeoutMillis() {
		return timeoutMillis;
	}
	
	public static int getRetryIntervalMillis() {
		return retryIntervalMillis;
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void onCreate () {
		super.onCreate();
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The "new" object is optional; without it, both newPlace and newPlacePosition stay -1.
	 * Entries are numbered by their position in "table", starting at 1, rather than by any value
	 * from the server; "comment" is null and "date" is -1 when absent.
	 */
	private HighScore parseHighScore(String id, JSONObject data) throws JSONException {
		ArrayList entries = new ArrayList(); 
		int newPlacePosition = -1;
		int newPlace = -1;
		if(data.has("new")) {
			JSONObject newData = data.getJSONObject("new"); 
			newPlace = newData.getInt("place");
			newPlacePosition = newData.getInt("percents");
		}
		JSONArray table = data.getJSONArray("table");
		int max = table.length();
		for(int i = 0; i < max; i++) {
			JSONObject entry = table.getJSONObject(i);
			String aid = entry.getString("aid");
			String name = entry.getString("name");
			int score = entry.getInt("score");
			boolean selected = aid.equals(androidId);
			String comment = entry.has("comment") ? entry.getString("comment") : null; 
			long date = -1L;
			if(entry.has("date")) {
				date = entry.getLong("date");
			}
			// The pattern \n matches a newline, so names that span several lines become
			// single-line.
			name = name.replaceAll("\\n", " ");
			entries.add(new HighScore.Entry(entries.size() + 1, name, comment, date, score, selected));
		}
		return new HighScore(id, (HighScore.Entry[]) entries.toArray(new HighScore.Entry[entries.size()]), newPlace, newPlacePosition);
	}
	
	public HighScore[] parseHighScores(String data) throws JSONException {
		// Collapses runs of backslashes before parsing: four in a row become two after the first
		// replace and one after the second, and three become one.
		data = data.replace("\\\\\\", "\\");
		data = data.replace("\\\\", "\\");
		JSONObject source = new JSONObject(data);
		ArrayList highscores = new ArrayList();
		for(Iterator iter = source.keys(); iter.hasNext();) {
			String id = (String) iter.next();
			highscores.add(parseHighScore(id, source.getJSONObject(id)));
		}
		return (HighScore[]) highscores.toArray(new HighScore[highscores.size()]);
	}
}
