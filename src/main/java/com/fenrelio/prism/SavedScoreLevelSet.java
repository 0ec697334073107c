/*
 * Plays a single level as a one-board sequence and keeps its best score under a preference key
 * equal to the level's UUID, mirrored in the activity's level store.
 */
package com.fenrelio.prism;

import android.content.SharedPreferences;

import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.grid.Board;
import com.fenrelio.prism.grid.BoardList;

/**
 * Level set that wraps a single level and stores its best score.
 */
final class SavedScoreLevelSet extends BoardList {

	/**
	 * Parent activity.
	 */
	private Main activity;
	
	public SavedScoreLevelSet(Main activity, EditorLevel wrapped) {
		super(wrapped);
		this.activity = activity;
	}
	
	@Override
	public final void place(Board e, int score) {
		// Nothing to do in this case.
	}
	
	@Override
	public final int indexOf(Board e) {
		// The base lookup still runs, but its result is discarded and -1 is always returned.
		super.indexOf(e);
		return -1;
	}
	
	@Override
	public final boolean canPlace(Board e, int score) {
		if (e != boards.get(0)) {
			throw new RuntimeException();
		}
		EditorLevel l = ((EditorLevel)e);
		
		// First time means no score was stored yet for this level, checked before any write.
		boolean firstTime = ! activity.preferences.contains(l.getLevelId().toString());
		// Writes only on a strictly higher score, so a best of 300 and a score of 300 leave both
		// unchanged.
		if (activity.levelStore.getBestScore(l) < score) {
			SharedPreferences.Editor editor = activity.preferences.edit();
			editor.putInt(l.getLevelId().toString(), score);
			editor.putInt(l.getLevelId().toString(), score);
			editor.commit();
			activity.levelStore.setBestScore(l, score);
		}
		
		return firstTime;
	}
}
