/*
 * Puts the editor back into full-screen mode when any button of the attached dialog is clicked,
 * whichever it is.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;

final class EditorOkClickListener implements DialogInterface.OnClickListener {
	private Editor editor;
	
	EditorOkClickListener(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		editor.enterFullScreenMode();
	}
}
