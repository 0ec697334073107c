/*
 * Animation listener for the toolbox. When the toolbox hide animation ends, it removes the view
 * from layout and re-enables levelView. Any other animation ending only re-enables the button.
 */
package com.fenrelio.prism.editor;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

final class FadeOutListener implements Animation.AnimationListener {
	private Editor editor;
	private View view;
	private ImageButton button;

	FadeOutListener(Editor editor, View view, ImageButton button) {
		this.editor = editor;
		this.view = view;
		this.button = button;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// The identity check against toolboxHideAnimation keeps show animations from hiding the
		// toolbox view.
		if (editor.toolboxHideAnimation == animation) {
			view.setVisibility(View.GONE);
			editor.levelView.setEnabled(true);
		}

		button.setEnabled(true);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) { }
	@Override
	public final void onAnimationStart(Animation animation) { }
}
