// Stand-in for OpenFeint's notification pop-ups (com.openfeint.api.Notification). A notification is
// shown only when the application's Delegate allows it; the last text shown is kept instead of
// a pop-up.
package com.openfeint.api;

public class Notification {

	public enum Category {
		Login, Achievement, Leaderboard
	}

	/**
	 * Decides whether a notification may be shown; the default allows all.
	 */
	public static class Delegate {
		public boolean canShowNotification(Notification n) {
			return true;
		}
	}

	private static Delegate delegate = new Delegate();
	private static String lastShown;

	private final String text;
	private final Category category;

	private Notification(String text, Category category) {
		this.text = text;
		this.category = category;
	}

	public Category getCategory() {
		return category;
	}

	public static void setDelegate(Delegate d) {
		delegate = d;
	}

	/**
	 * Shows text unless the delegate refuses it; returns whether it was shown.
	 */
	public static boolean post(String text, Category c) {
		Notification n = new Notification(text, c);
		if (!delegate.canShowNotification(n)) {
			return false;
		}
		lastShown = n.text;
		return true;
	}

	/**
	 * The text of the last notification shown, or null.
	 */
	public static String getLastShown() {
		return lastShown;
	}
}
