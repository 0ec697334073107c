/*
 * In-process binder through which clients fill and read HighScoreService's score tables. putTables
 * hands the parsing to the service's executor so the caller does not wait, and the parsed tables
 * are merged into the shared map under the map's lock, which getTable also takes.
 * getPendingRequests reads the executor's counter under the service's lock, as the executor does.
 */
package com.fenrelio.highscore;

import android.os.Binder;
import android.util.Log;

import org.json.JSONException;

/**
 * The binder HighScoreService hands to its clients; parsing runs on the service's executor.
 */
public final class HighScoreBinder extends Binder implements IHighScoreService {

	private final HighScoreService service;

	public HighScoreBinder(HighScoreService service) {
		this.service = service;
	}

	public void putTables(final String data) {
		service.executor.execute(new Runnable() {
			public void run() {
				try {
					HighScore[] tables = service.parseHighScores(data);
					synchronized (service.tables) {
						// A table whose id is already stored replaces the old one; tables under
						// other ids stay.
						for (HighScore table : tables) {
							service.tables.put(table.getId(), table);
						}
					}
				} catch (JSONException e) {
					// Unreadable data leaves the stored tables as they were.
					Log.w("HighScoreService", "Unreadable score tables", e);
				}
			}
		});
	}

	public HighScore getTable(String id) {
		synchronized (service.tables) {
			return (HighScore) service.tables.get(id);
		}
	}

	public int getPendingRequests() {
		synchronized (service) {
			return service.pendingRequests;
		}
	}
}
