/*
 * Sets the editor's tool to the tile adapter item at the index picked in the choice dialog.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
	private Editor editor;

	ChoiceClickListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		editor.setTool(editor.tileAdapter.getItem(which));
	}
}
