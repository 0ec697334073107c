/*
 * Loads level summaries and full levels from the app's bundled assets. loadLevels reads the asset
 * "levels.list" one line at a time, trims each line into an asset filename, and adds
 * EditorLevel.readSummary of that asset to the list. createLevel later reopens the asset named by
 * info.source and parses it fully with EditorLevel.read. Any IOException becomes a
 * RuntimeException, so a missing list or level asset stops loading rather than being skipped.
 */
package com.fenrelio.prism;

import android.content.res.AssetManager;

import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.editor.LevelInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class BuiltinLevelSource extends LevelListAdapter {

	public BuiltinLevelSource(Main activity) {
		super(activity, "bulitin");
	}

	@Override
	protected final void loadLevels(ArrayList list) {
		AssetManager assets = activity.getAssets();
		InputStream in = null;
		try {
			in = assets.open("levels.list");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (;;) {
				String filename = reader.readLine();
				if (null == filename) {
					break;
				}
				// Trimming keeps leading or trailing spaces in a list line out of the asset name.
				filename = filename.trim();
				InputStream in2 = null;
				try {
					in2 = assets.open(filename);
					list.add(EditorLevel.readSummary(filename, in2));
				} catch (IOException e) {
					// The outer catch takes only IOException, so this RuntimeException passes
					// through it with the failing filename, and the outer finally still closes the
					// list stream.
					throw new RuntimeException("Cant opent bulitin level file !? (" + filename + ")");
				} finally {
					// Each level stream is closed in its own finally before the next line is read,
					// even when readSummary throws.
					if (null != in2) {
						try {
							in2.close();
						} catch (IOException e) {
							// ignore, cant do anything about it
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Level list not present ?!");
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	@Override
	protected final EditorLevel createLevel(LevelInfo info) {
		InputStream in = null;
		try {
			in = activity.getAssets().open((String) info.source);
			return EditorLevel.read(in);
		} catch (IOException e) {
			throw new RuntimeException("Cant open bulitin level " + info.source + " !?");
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore exception
				}
			}
		}
	}
}
