package com.fenrelio.highscore;

import android.os.IBinder;

/**
 * What a client bound to HighScoreService may ask of it.
 */
public interface IHighScoreService extends IBinder {

	/**
	 * Queues the server's answer, a JSON object of score tables by id, to be parsed into the
	 * service's tables.
	 */
	void putTables(String data);

	/**
	 * The table stored under id, or null while none has arrived.
	 */
	HighScore getTable(String id);

	/**
	 * Requests queued or running.
	 */
	int getPendingRequests();
}
