/*
 * Enables the dialog's positive button only while the edited text is non-blank and differs from
 * the level's current title, and the other text field is also non-blank; otherwise disables it.
 */
package com.fenrelio.prism.editor;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class NameTextWatcher implements TextWatcher {
	private Editor editor;
	private EditText textfield;
	private LevelData levelData;
	private Dialog dialog;
	
	NameTextWatcher(final Editor editor, final EditText textfield, final LevelData levelData, final Dialog dialog) {
		this.editor = editor;
		this.textfield = textfield;
		this.levelData = levelData;
		this.dialog = dialog;
	}
	
	@Override
	public final void afterTextChanged(final Editable s) {
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		final String newName = s.toString();
		final String otherText = textfield.getText().toString();
		// The title comparison uses the untrimmed text, so a leading space counts as a different
		// name.
		final boolean ok = newName.trim().length() > 0 && !newName.equals(levelData.getTitle()) && otherText.trim().length() > 0;
		dialog.findViewById(android.R.id.button1).setEnabled(ok);
	}
}
