/*
 * Decides whether a library notification may appear. None are shown while a game or the editor is
 * open, which is checked under the activity's lock, and achievement notifications are never shown.
 */
package com.fenrelio.prism;

import com.openfeint.api.Notification;

final class NotificationFilterDelegate extends Notification.Delegate {

	private Main activity;

	NotificationFilterDelegate(Main activity) {
		this.activity = activity;
	}

	@Override
	public final boolean canShowNotification(Notification note) {
		synchronized (activity) {
			if (activity.gameRunning || activity.editorOpen) {
				return false;
			}
		}
		return Notification.Category.Achievement != note.getCategory();
	}
}
