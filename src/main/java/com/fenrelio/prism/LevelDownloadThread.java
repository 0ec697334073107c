/*
 * Fetches one level over HTTP by its UUID on a background thread and streams the response into a
 * private app file named from that UUID. It then sends message 17 on success or 18 on any failure
 * to the activity's handler.
 */
package com.fenrelio.prism;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

final class LevelDownloadThread extends Thread {

	private Main activity;
	
	private UUID levelId;
	
	public LevelDownloadThread(Main activity, UUID levelId) {
		this.activity = activity;
		this.levelId = levelId;
	}
	
	@Override
	public final void run() {
		InputStream input = null;
		OutputStream fos = null;
		try {
			URL url = new URL("http://levels.example/levels.php?action=download&uuid=" + levelId.toString());
			input = url.openStream();
			
			fos = activity.openFileOutput("p3dl" + levelId.toString(), Context.MODE_PRIVATE);
			byte[] buffer = new byte[16384];
			int bytesRead;
			while ((bytesRead = input.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}
			
			// interrupted() also clears the flag; an interrupted thread sends no result message,
			// so a cancelled download stays silent.
			if (! interrupted()) {
				activity.handler.sendEmptyMessage(17);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (! interrupted()) {
				activity.handler.sendEmptyMessage(18);
			}
		} finally {
			try {
				if (input != null) input.close();
			} catch (IOException e) {
			}
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
	}
}
