/*
 * Click handler that tests the Editor's current level through testLevel.
 */
package com.fenrelio.prism.editor;

import android.view.View;

final class TestLevelListener implements View.OnClickListener {
	private Editor editor;

	TestLevelListener(Editor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(View v) {
		editor.testLevel(editor.currentLevel);
	}
}
