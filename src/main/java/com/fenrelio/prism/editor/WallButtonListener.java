/*
 * Closes the toolbox and selects the BLOCK tile as the current tool.
 */
package com.fenrelio.prism.editor;

import android.view.View;

final class WallButtonListener implements View.OnClickListener {
	private Editor editor;

	WallButtonListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(View v) {
		editor.closeToolbox();
		editor.selectTool(TileType.BLOCK);
	}
}
