package com.fenrelio.prism;

import android.widget.RatingBar;

/**
 * Enables the dialog's button once a rating is set.
 * 
 */
final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

	private RatingDialog dialog;

	RatingChangeListener(RatingDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// A zero rating keeps the button disabled, so a level can't be submitted unrated.
		dialog.setButtonEnabled(rating > 0);
	}
}
