// Stand-in for an OpenFeint achievement (com.openfeint.api.resource.Achievement). The stand-in
// service is never signed in, so its requests fail as a signed-out service's would.
package com.openfeint.api.resource;

public class Achievement {

	public static abstract class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public void onFailure(String message) {
		}
	}

	public static abstract class UpdateProgressionCB {
		public abstract void onSuccess(boolean complete);

		public void onFailure(String message) {
		}
	}

	public final String resourceId;

	public Achievement(String resourceId) {
		this.resourceId = resourceId;
	}

	public void unlock(UnlockCB cb) {
		cb.onFailure("Not logged in: achievement " + resourceId + " not unlocked");
	}

	/**
	 * The last progression handed to the stand-in, as "achievement:percent"; it never reaches a
	 * server.
	 */
	public static String lastProgression;

	/**
	 * cb may be null when the caller ignores the result.
	 */
	public void updateProgression(float percent, UpdateProgressionCB cb) {
		lastProgression = resourceId + ":" + percent;
		if (cb != null) {
			cb.onFailure("Not logged in: progress of achievement " + resourceId + " not sent");
		}
	}
}
