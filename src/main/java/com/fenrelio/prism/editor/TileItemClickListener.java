/*
 * Closes the toolbox, then selects TileType.values at the clicked position, so the grid adapter's
 * order must match that array.
 */
package com.fenrelio.prism.editor;

import android.view.View;
import android.widget.AdapterView;

final class TileItemClickListener implements AdapterView.OnItemClickListener {
	private Editor editor;

	TileItemClickListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		editor.closeToolbox();
		editor.selectTool(TileType.values[position]);
	}
}
