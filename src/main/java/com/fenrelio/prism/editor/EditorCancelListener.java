/*
 * Puts the editor back into full-screen mode whenever the dialog it is attached to is cancelled.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class EditorCancelListener implements DialogInterface.OnCancelListener {
	private Editor editor;
	
	EditorCancelListener(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		editor.enterFullScreenMode();
	}
}
