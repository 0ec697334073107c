// Stand-in for OpenFeint's dashboard screens (com.openfeint.api.ui.Dashboard). The stand-in service
// is never signed in, so opening one posts a Login notification that says so.
package com.openfeint.api.ui;

import com.openfeint.api.Notification;

public final class Dashboard {

	public static void open() {
		Notification.post("Not logged in: the dashboard needs an OpenFeint account",
				Notification.Category.Login);
	}

	public static void openAchievements() {
		Notification.post("Not logged in: the achievements need an OpenFeint account",
				Notification.Category.Login);
	}

	public static void openLeaderboards() {
		Notification.post("Not logged in: the leaderboards need an OpenFeint account",
				Notification.Category.Login);
	}
}
