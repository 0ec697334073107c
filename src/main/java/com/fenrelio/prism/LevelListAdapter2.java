/*
 * Lists the player's own levels with their best scores. reload rebuilds the list through the
 * superclass and then reads each level's score from the activity's preferences, keyed by the
 * levelId string, into bestScores, which stays index-aligned with the list. onLevelsLoaded adds
 * each private file whose name starts with "p3dl". deleteLevel removes the entry, rereads the
 * scores so the indexes match again, and deletes the file in a LevelDeleteTask.
 */
package com.fenrelio.prism;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.editor.LevelFileAdapter;
import com.fenrelio.prism.editor.LevelInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

final class LevelListAdapter2 extends LevelFileAdapter {

	final Main activity;

	/**
	 * bestScores[i] belongs to getLevel(i), and -1 means no score is stored under that level's id.
	 */
	private int[] bestScores;

	LevelListAdapter2(Main activity) {
		this.activity = activity;
	}

	/**
	 * Returns the best score of the level with the same UUID; 0 when none matches, -1 when
	 * unscored.
	 */
	public final int getBestScore(EditorLevel level) {
		UUID uuid = level.getLevelId();
		int length = getCount();
		// A linear scan by UUID, where the first matching level wins.
		for (int i = 0; i < length; i++) {
			if (getLevel(i).levelId.equals(uuid)) {
				return bestScores[i];
			}
		}
		return 0;
	}

	@Override
	public final void reload() {
		super.reload();
		readBestScores();
	}

	private void readBestScores() {
		int length = getCount();
		// A new array sized to the current count is built on each call, so it only lines up with
		// the list as it stood at that moment.
		bestScores = new int[length];
		SharedPreferences prefs = activity.preferences;
		int[] scores = bestScores;
		for (int i = 0; i < length; i++) {
			scores[i] = prefs.getInt(getLevel(i).levelId.toString(), -1);
		}
	}

	public final void setBestScore(EditorLevel level, int score) {
		int length = getCount();
		UUID uuid = level.getLevelId();
		for (int i = 0; i < length; i++) {
			if (getLevel(i).levelId.equals(uuid)) {
				// Only the cached array changes here, and no preference is written. If no level
				// matches, nothing changes but the view is still notified.
				bestScores[i] = score;
				break;
			}
		}
		notifyDataSetChanged();
	}

	public final void deleteLevel(UUID uuid) {
		LevelInfo info = findLevel(uuid);
		if (null != info) {
			// The entry is removed and the scores reread before notifying, so getView never reads
			// bestScores with old indexes. The file deletion then runs in the background.
			removeLevel(info);
			readBestScores();
			notifyDataSetChanged();
			new LevelDeleteTask(this).execute(info);
		}
	}

	@Override
	protected final void onLevelsLoaded() {
		try {
			for (String filename : activity.fileList()) {
				// Only files with this prefix are read as levels. A file that fails to open or
				// parse is logged and skipped, so the remaining files still load, and the outer
				// catch also swallows failures outside the per-file work.
				if (filename.startsWith("p3dl")) {
					FileInputStream in = null;
					try {
						in = activity.openFileInput(filename);
						LevelInfo nfo = EditorLevel.readSummary(filename, in);
						addLevel(nfo);
					} catch (IOException | RuntimeException e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try { in.close(); } catch (IOException e) { }
						}
					}
				}
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			view = activity.getLayoutInflater().inflate(R.layout.level_list_item, null);
		}
		LevelInfo item = getLevel(position);
		// A negative score hides both the progress text and the star.
		int score = bestScores[position];
		((TextView) view.findViewById(R.id.level_name)).setText(item.title);
		// An author that is empty or only whitespace is shown as anonymous.
		if (item.author.trim().length() == 0) {
			((TextView) view.findViewById(R.id.level_author)).setText(activity.getString(R.string.author, activity.getString(R.string.anonymous)));
		} else {
			((TextView) view.findViewById(R.id.level_author)).setText(activity.getString(R.string.author, item.author));
		}
		if (score < 0) {
			view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.star).setVisibility(View.INVISIBLE);
		} else {
			TextView scoreView = (TextView) view.findViewById(R.id.progress);
			scoreView.setText(String.valueOf(score));
			scoreView.setVisibility(View.VISIBLE);
			view.findViewById(R.id.star).setVisibility(View.VISIBLE);
		}
		return view;
	}
}
