/*
 * Background thread that fetches one page of the online level list over HTTP. It reads the whole
 * response into one string and parses it as a JSON array, then posts the array to the activity's
 * handler as message 15, or posts message 16 on any failure.
 */
package com.fenrelio.prism;

import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;

final class LevelListLoader extends Thread {
	
	private Main activity;
	private int from;
	private int to;
	
	public LevelListLoader(Main activity, int from) {
		this.activity = activity;
		this.from = from;
		// The upper bound sent in the query is always 50, whatever from is.
		this.to = 50;
	}
	
	@Override
	public final void run() {
		InputStream in = null;
		try {
			URL url = new URL("http://levels.example/levels.php?action=list&from=" + from + "&to=" + to);
			in = url.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in), 16384);
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			JSONArray array = new JSONArray(buffer.toString());
			// If the thread has been interrupted by this point, nothing is posted, so a cancelled
			// load delivers no result.
			if (!interrupted()) {
				Message msg = activity.handler.obtainMessage();
				msg.obj = array;
				msg.what = 15;
				activity.handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!interrupted()) {
				activity.handler.sendEmptyMessage(16);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
}
