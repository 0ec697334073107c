package com.fenrelio.prism;

import android.view.View;

/**
 * Click listener for dialog buttons.
 * 
 */
final class DialogButtonListener implements View.OnClickListener {

	private ActionDialog dialog;

	DialogButtonListener(ActionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// Only the positive button goes through dismissDialog, which subclasses override to act;
		// other buttons just close.
		if (R.id.positive_button == v.getId()) {
			dialog.dismissDialog();
		} else {
			dialog.dismiss();
		}
	}
}
