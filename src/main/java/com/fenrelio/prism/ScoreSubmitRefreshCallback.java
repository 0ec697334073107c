/*
 * Ends a score submission the same way on failure or success, by telling the activity the request
 * finished; the high-score flag is ignored.
 */
package com.fenrelio.prism;

import com.openfeint.api.resource.Score;

final class ScoreSubmitRefreshCallback extends Score.SubmitToCB {
	
	private Main activity;

	ScoreSubmitRefreshCallback(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onFailure(String exceptionMessage) {
		activity.onRequestFinished();
	}

	@Override
	public final void onSuccess(boolean newHighScore) {
		activity.onRequestFinished();
	}
}
