/*
 * Dialog click handler that calls discardChanges on its Editor, whichever dialog button was
 * pressed.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class ConfirmDiscardListener implements DialogInterface.OnClickListener {
	private Editor editor;

	ConfirmDiscardListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.discardChanges();
	}
}
