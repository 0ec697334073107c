package com.fenrelio.prism.editor;

import android.view.View;
import android.widget.ImageButton;

final class UndoButtonListener implements View.OnClickListener {
	private Editor editor;
	private ImageButton button;

	UndoButtonListener(Editor editor, ImageButton button) {
		this.editor = editor;
		this.button = button;
	}

	@Override
	public final void onClick(View v) {
		editor.levelView.undo();
		// Disables the button once levelView has nothing left to undo.
		button.setEnabled(editor.levelView.canUndo());
	}
}
