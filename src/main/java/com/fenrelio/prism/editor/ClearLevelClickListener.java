/*
 * On a dialog click, deletes the segments the level reports as invalid, then redraws the level
 * view and refreshes the editor so both show the change.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class ClearLevelClickListener implements DialogInterface.OnClickListener {
	private Editor editor;

	ClearLevelClickListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.editor.levelView.getLevel().removeInvalidSegments();
		this.editor.levelView.invalidate();
		this.editor.refresh();
	}
}
