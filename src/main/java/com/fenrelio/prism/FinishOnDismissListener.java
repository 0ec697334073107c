/*
 * Whenever the dialog is dismissed, by any means, the activity finishes with it.
 */
package com.fenrelio.prism;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {

	private Main activity;

	FinishOnDismissListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		activity.finish();
	}
}
