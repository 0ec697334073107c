/*
 * Dialog click handler that finishes the Editor activity, whichever button was pressed.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	private Editor editor;

	ExitDialogListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.finish();
	}
}
