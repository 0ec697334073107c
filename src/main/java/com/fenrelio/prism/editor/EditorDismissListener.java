/*
 * Puts the editor back into full-screen mode when the attached dialog is cancelled, registered as
 * a cancel listener.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class EditorDismissListener implements DialogInterface.OnCancelListener {
	private Editor editor;
	
	EditorDismissListener(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		editor.enterFullScreenMode();
	}
}
