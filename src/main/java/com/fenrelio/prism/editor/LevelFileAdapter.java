/*
 * Lists level files from the prism/levels folder on external storage as LevelInfo entries for an
 * adapter view. reload clears the list and reads each .p3dl file's summary through
 * EditorLevel.readSummary. It then skips IDs that are already listed, sorts by title, calls
 * onLevelsLoaded and notifies observers. addLevel and removeLevel keep levels and levelIds in
 * step, so containsLevel is a set lookup. The adapter also serves as its own FileFilter and
 * Comparator.
 */
package com.fenrelio.prism.editor;

import android.os.Environment;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

public abstract class LevelFileAdapter extends BaseAdapter implements
		FileFilter, Comparator {
	private ArrayList levels = new ArrayList();
	private HashSet levelIds = new HashSet();

	public static File getLevelsDir() {
		File sd = Environment.getExternalStorageDirectory();
		File result = new File(sd, "prism" + File.separator + "levels");

		// Creates the folder if it is missing; the mkdirs result is ignored and the path is
		// returned either way.
		result.mkdirs();
		return result;
	}

	public final LevelInfo getLevel(int index) {
		return (LevelInfo)levels.get(index);
	}

	@Override
	public boolean accept(File path) {
		return path.getName().endsWith(".p3dl");
	}

	protected abstract void onLevelsLoaded();

	public void reload() {
		String state = Environment.getExternalStorageState();

		levels.clear();
		levelIds.clear();

		// When storage is not mounted, the list stays empty, but onLevelsLoaded and
		// notifyDataSetChanged still run.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File[] files = getLevelsDir().listFiles(this);

			// listFiles returns null when the directory cannot be read.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					FileInputStream stream = null;
					try {
						stream = new FileInputStream(files[i]);
						// When two files share an ID, the one listed first is kept and later ones
						// are dropped by addLevel.
						addLevel(EditorLevel.readSummary(files[i], stream));
					} catch (IOException ex) {
						// unreadable level files are skipped
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException ex) { }
						}
					}
				}

				// Sorting happens only when files were listed; an empty or unreadable folder
				// leaves nothing to sort.
				Collections.sort(levels, this);
			}
		}

		onLevelsLoaded();
		notifyDataSetChanged();
	}

	protected final boolean addLevel(LevelInfo level) {
		if (!containsLevel(level.levelId)) {
			levels.add(level);
			levelIds.add(level.levelId);
			return true;
		}

		return false;
	}

	protected final boolean removeLevel(LevelInfo level) {
		if (containsLevel(level.levelId)) {
			// The entry leaves both collections, so containsLevel reports false for its ID
			// afterwards.
			levels.remove(level);
			levelIds.remove(level.levelId);
			return true;
		}

		return false;
	}

	public final boolean containsLevel(UUID levelId) {
		return levelIds.contains(levelId);
	}

	public final LevelInfo findLevel(UUID levelId) {
		for (Iterator i = levels.iterator(); i.hasNext(); ) {
			LevelInfo level = (LevelInfo)i.next();

			if (level.levelId.equals(levelId)) {
				return level;
			}
		}

		return null;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Uses String.compareTo, so the order is case-sensitive and "Zeta" sorts before "alpha".
		return ((LevelInfo)lhs).title.compareTo(((LevelInfo)rhs).title);
	}

	@Override
	public int getCount() {
		return levels.size();
	}

	@Override
	public Object getItem(int position) {
		return levels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports ID 0.
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return levels.isEmpty();
	}
}
