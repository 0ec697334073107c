// Stand-in for the OpenFeint sign-in and social service (com.openfeint.api.OpenFeint). It never
// signs a player in, so every caller takes its offline path.
package com.openfeint.api;

import android.content.Context;

public final class OpenFeint {

	/**
	 * Nothing to set up: no player ever signs in here, so the delegate is never told of a login.
	 */
	public static void initialize(Context ctx, OpenFeintDelegate delegate) {
	}

	/**
	 * Always false in this stub, unlike OpenFeint, which reports whether a player is signed in.
	 */
	public static boolean isUserLoggedIn() {
		return false;
	}
}
