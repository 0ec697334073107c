/*
 * Sets the message from a string resource ID before showing, so one dialog can be shown with
 * different messages.
 */
package com.fenrelio.prism;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog with a message from the string resources.
 */
final class ProgressMessageDialog extends ProgressDialog {

	ProgressMessageDialog(Context context) {
		super(context);
	}

	final void show(int messageId) {
		setMessage(getContext().getString(messageId));
		show();
	}
}
