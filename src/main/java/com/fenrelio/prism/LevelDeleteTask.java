package com.fenrelio.prism;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrelio.prism.editor.LevelInfo;

import java.io.File;

/**
 * Deletes one level's backing file off the UI thread; only params[0] is used.
 */
final class LevelDeleteTask extends AsyncTask<LevelInfo, Integer, Boolean> {
	
	private MyLevelsAdapter adapter;
	
	LevelDeleteTask(MyLevelsAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected final Boolean doInBackground(LevelInfo... params) {
		// A File source is deleted from storage; any other source is taken as a private app file
		// name.
		try {
			if (params[0].source instanceof File) {
				return ((File)params[0].source).delete();
			} else {
				return adapter.activity.deleteFile((String)params[0].source);
			}
		} catch (Throwable t) {
			return false;
		}
	}
	
	@Override
	protected final void onPostExecute(Boolean result) {
		Toast.makeText(adapter.activity, result ? R.string.level_deleted : R.string.level_not_deleted, Toast.LENGTH_SHORT).show();
	}
}
