/*
 * Shows a string resource, parsed as HTML, in a themed dialog. showMessage records the resource id
 * before showing, and onStart reads it each time the dialog starts, so one dialog instance can
 * display different messages across calls.
 */
package com.fenrelio.prism;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

final class HtmlMessageDialog extends Dialog {

	private int messageId;
	
	private Main activity;
	
	public HtmlMessageDialog(Main activity) {
		super(activity, R.style.DialogTheme);
		this.activity = activity;
	}

	public final void showMessage(int messageId) {
		this.messageId = messageId;
		super.show();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_message);
	}
	
	@Override
	protected final void onStart() {
		super.onStart();
		TextView tv = (TextView)findViewById(R.id.html_dialog_content);
		tv.setText(Html.fromHtml(activity.getString(messageId)));
	}
}
