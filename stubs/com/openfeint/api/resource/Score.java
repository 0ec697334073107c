// Stand-in for an OpenFeint leaderboard score (com.openfeint.api.resource.Score). The stand-in
// service is never signed in, so a submission fails as a signed-out service's would.
package com.openfeint.api.resource;

public class Score {

	public static abstract class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);

		public abstract void onFailure(String message);
	}

	public final long score;
	public final String displayText;

	public Score(long score, String displayText) {
		this.score = score;
		this.displayText = displayText;
	}

	/**
	 * The last submission handed to the stand-in, as "leaderboard:score"; it never reaches a server.
	 */
	public static String lastSubmitted;

	public void submitTo(Leaderboard lb, SubmitToCB cb) {
		lastSubmitted = lb.resourceId + ":" + score;
		cb.onFailure("Not logged in: score " + score + " not sent to leaderboard " + lb.resourceId);
	}
}
