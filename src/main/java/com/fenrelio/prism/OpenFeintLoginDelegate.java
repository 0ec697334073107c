/*
 * After the base login handling runs, tells the activity a user has logged in by sending message
 * 10 to its handler.
 */
package com.fenrelio.prism;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.CurrentUser;

final class OpenFeintLoginDelegate extends OpenFeintDelegate {

	private Main activity;

	OpenFeintLoginDelegate(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void userLoggedIn(CurrentUser user) {
		super.userLoggedIn(user);
		activity.handler.sendEmptyMessage(
				10);
	}
}
