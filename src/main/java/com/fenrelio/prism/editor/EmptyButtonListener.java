/*
 * Closes the toolbox and selects the eraser using the EMPTY tile type.
 */
package com.fenrelio.prism.editor;

import android.view.View;

final class EmptyButtonListener implements View.OnClickListener {
	private Editor editor;

	EmptyButtonListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(View v) {
		editor.closeToolbox();
		editor.selectEraser(TileType.EMPTY);
	}
}
