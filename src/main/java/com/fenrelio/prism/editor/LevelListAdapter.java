/*
 * Shows each level's title in a row inflated from listitem_level with the Editor's inflater; the
 * onLevelsLoaded hook does nothing here.
 */
package com.fenrelio.prism.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelio.prism.R;

final class LevelListAdapter extends LevelFileAdapter {
	private Editor editor;

	LevelListAdapter(Editor editor) {
		this.editor = editor;
	}

	@Override
	protected final void onLevelsLoaded() { }

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup parent) {
		View result;

		// Reuses the recycled row when one is given, so each view is only inflated once.
		if (convertView == null) {
			result = editor.getLayoutInflater().inflate(
				R.layout.listitem_level, null);
		} else {
			result = convertView;
		}

		LevelInfo level = getLevel(position);

		((TextView)result.findViewById(R.id.title)).setText(level.title);

		return result;
	}
}
