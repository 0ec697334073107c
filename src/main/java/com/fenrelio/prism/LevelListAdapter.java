/*
 * Presents one level set as a list and also serves as the board sequence the game plays through.
 * Subclasses fill the level list from the constructor, and boards are built lazily from the
 * selected entry. Progress lives in the activity's shared preferences: an unlock count that
 * enables rows, a resume string while levels remain, and a completion record when the last level
 * is finished.
 */
package com.fenrelio.prism;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.editor.LevelInfo;
import com.fenrelio.prism.grid.Board;
import com.fenrelio.prism.grid.BoardSequence;

import java.util.ArrayList;

/**
 * Base adapter class for presenting lists of levels.
 */
abstract class LevelListAdapter extends BaseAdapter implements BoardSequence {

	/**
	 * Parent activity.
	 */
	Main activity;
	
	/**
	 * Friendly name for this set of levels.
	 */
	private String levelSetName;
	
	/**
	 * Preference key for level progress.
	 */
	private String progressKey;
	
	/**
	 * Preference key for the number of unlocked levels.
	 */
	private String unlockKey;
	
	/**
	 * Edit levels corresponding to the levels in this level set.
	 */
	private ArrayList levels = new ArrayList();
	
	/**
	 * Currently selected level.
	 */
	private EditorLevel currentLevel;
	
	/**
	 * Index of current selected level.
	 */
	private int selectedIndex;
	
	/**
	 * Creates the select levels adapter.
	 *
	 * @param activity  Main activity instance.
	 * @param setName  the friendly name by which this level set will be identified
	 */
	public LevelListAdapter(Main activity, String setName) {
		this.activity = activity;
		this.levelSetName = setName;
		// Both keys embed the set name, so each level set keeps its own progress and unlock count.
		this.progressKey = String.format("p3dlp%s", setName);
		this.unlockKey = String.format("__level_unlocked_%s", setName);
		// Runs before any subclass constructor body, so loadLevels cannot rely on subclass fields
		// set there.
		loadLevels(levels);
	}

	/**
	 * Load the level pack. This is called immediately from the constructor with the
	 * list, which will be empty, as the argument.
	 *
	 * @param levels  empty list to populate
	 */
	protected abstract void loadLevels(ArrayList levels);
	
	/**
	 * Creates the level corresponding to the given level info.
	 *
	 * @param level  level info
	 *
	 * @return the corresponding level
	 */
	protected abstract EditorLevel createLevel(LevelInfo level);
	
	/**
	 * Sets the level index that is currently selected.
	 *
	 * @param index  the index of the new selected level
	 */
	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		// current() will rebuild the board from the new index on its next call.
		currentLevel = null;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are enabled up to the stored unlock count, default 1. With no value only position 0
		// passes, since 0+1 <= 1 but 1+1 > 1.
		return position+1 <= activity.preferences.getInt(unlockKey, 1);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View ret;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.list_item, null);
			ret = layout;
		} else {
			ret = convertView;
		}
		final boolean enabled = isEnabled(position);
		final TextView text = (TextView)(ret.findViewById(R.id.list_item_text));
		final ImageView icon = (ImageView)(ret.findViewById(R.id.list_item_icon));
		text.setText(String.valueOf(position+1));
		if (enabled) {
			text.setTextColor(activity.getResources().getColorStateList(R.color.itembackground));
		} else {
			text.setTextColor(0xff444444);
		}
		// The icon shows only on disabled rows; INVISIBLE keeps its space so rows line up.
		icon.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		return ret;
	}
	
	@Override
	public Object getItem(int position) {
		return levels.get(position);
	}
	
	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	@Override
	public int getCount() {
		return levels.size();
	}
	
	@Override
	public final Board current() {
		// Built once per selection and cached, so it is the same object that canPlace later checks
		// by identity.
		if (currentLevel == null) {
			currentLevel = createLevel((LevelInfo)levels.get(selectedIndex));
		}
		return currentLevel;
	}
	
	@Override
	public final Board next() {
		if (!hasNext()) {
			return null;
		} else {
			selectedIndex += 1;
			currentLevel = createLevel((LevelInfo)levels.get(selectedIndex));
			return currentLevel;
		}
	}
	
	@Override
	public final boolean canPlace(Board e, int score) {
		// Only the board last returned by current() or next() may be finished.
		if (e != currentLevel) {
			throw new RuntimeException("Cannot finish non-current level");
		}
		
		final boolean firstTime;
		
		if (hasNext()) {
			final int unlockValue = activity.preferences.getInt(unlockKey, -1);
			// indexOf is already one-based, so this is the count of rows to unlock. Finishing the
			// level at position 0 gives indexOf 1 and stores 2.
			int levelIndex = indexOf(e)+1;
			
			SharedPreferences.Editor editor = activity.preferences.edit();
			
			// For example, finishing position 0 of set A with score 500 and 3 lives writes
			// A:1:500:3.
			String value = levelSetName + ":" + (selectedIndex+1) + ":" + score + ":" + activity.game.getLives();
			editor.putString("__game_save2", value);
			
			// The default of -1 makes a missing count always lower, so the first finish counts as
			// first time.
			if (unlockValue < levelIndex) {
				editor.putInt(unlockKey, levelIndex);
				firstTime = true;
			} else {
				firstTime = false;
			}
			editor.commit();
		} else {
			SharedPreferences.Editor editor = activity.preferences.edit();
			editor.remove("__game_save2");
			editor.commit();
			
			Main.onLevelCompleted(activity, progressKey, score);
			
			firstTime = true;
		}
		
		// Refreshes the list so newly unlocked rows show as enabled.
		notifyDataSetChanged();
		return firstTime;
	}
	
	@Override
	public final void place(Board e, int score) {
		SharedPreferences.Editor editor = activity.preferences.edit();
		editor.remove("__game_save2");
		editor.commit();
		Main.onLevelCompleted(activity, progressKey, score);
	}
	
	@Override
	public final boolean hasNext() {
		return selectedIndex + 1 < levels.size();
	}
	
	@Override
	public final int indexOf(Board e) {
		// Matches by title, so the first entry with that title wins. The result is one-based, and
		// an unknown title throws.
		if (! (e instanceof EditorLevel)) {
			throw new RuntimeException();
		}
		String t = ((EditorLevel)e).getTitle();
		int n = levels.size();
		for (int i = 0; i < n; ++i) {
			if (((LevelInfo)levels.get(i)).title.equals(t)) {
				return i+1;
			}
		}
		throw new RuntimeException();
	}

	public final boolean isUnlocked() {
		// True once the stored count exceeds 1; a missing value reads as -1.
		return activity.preferences.getInt(unlockKey, -1) > 1;
	}
}
