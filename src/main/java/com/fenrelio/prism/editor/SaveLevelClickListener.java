/*
 * Copies the dialog's name, author and par into the level and then asks the editor to save.
 */
package com.fenrelio.prism.editor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.fenrelio.prism.R;

final class SaveLevelClickListener implements DialogInterface.OnClickListener {
	private Editor editor;
	private EditText name, author;
	private LevelData levelData;
	private View view;
	
	SaveLevelClickListener(Editor editor, EditText name, EditText author, LevelData levelData, View view) {
		this.editor = editor;
		this.name = name;
		this.author = author;
		this.levelData = levelData;
		this.view = view;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		String newName = name.getText().toString();
		String newAuthor = author.getText().toString();
		// Both strings come from toString and so are never null, meaning setNameAndAuthor
		// overwrites both fields, even with empty text.
		levelData.setNameAndAuthor(newName, newAuthor);

		try {
			final EditText editPar = (EditText) view.findViewById(R.id.save_editor_par);
			final String par = editPar.getText().toString();
			// Empty or non-numeric input throws before setPar, keeping the previous par; a kept -1
			// is later derived by save from the row count.
			levelData.setPar(Integer.parseInt(par));
		} catch (NumberFormatException nfe) {
		}
		
		editor.save();
    }
}
