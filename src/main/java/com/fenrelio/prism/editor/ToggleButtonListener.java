/*
 * Opens or closes the toolbox depending on the Editor's toolboxOpen flag. It then disables the
 * button so the button cannot be tapped during the animation; FadeOutListener re-enables its
 * button when an animation ends.
 */
package com.fenrelio.prism.editor;

import android.view.View;
import android.widget.ImageButton;

final class ToggleButtonListener implements View.OnClickListener {
	private Editor editor;
	private ImageButton button;

	ToggleButtonListener(Editor editor, ImageButton button) {
		this.editor = editor;
		this.button = button;
	}

	@Override
	public final void onClick(View v) {
		if (editor.toolboxOpen) {
			editor.closeToolbox();
		} else {
			editor.openToolbox();
		}
		button.setEnabled(false);
	}
}
