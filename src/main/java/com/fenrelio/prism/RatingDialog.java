/*
 * Asks the player for a star rating and sends it with RateLevelTask when OK is pressed. onStart
 * and dismissDialog branch on whether level is null to choose the name, author, version line and
 * UUID. OK stays disabled until RatingChangeListener sees a rating above zero.
 */
package com.fenrelio.prism;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Rates either an online level or a downloaded one of my levels; each show method sets exactly one
 * of level and downloadedLevel.
 */
final class RatingDialog extends ActionDialog {

	private Main activity;
	/**
	 * An online level from this package's LevelInfo type, which carries uuid, name and version,
	 * unlike the editor LevelInfo in downloadedLevel.
	 */
	private LevelInfo level;
	private com.fenrelio.prism.editor.LevelInfo downloadedLevel;

	RatingDialog(Main activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected final void dismissDialog() {
		super.dismissDialog();
		((level != null)
				? new RateLevelTask(activity, level.uuid, (int) ((RatingBar) findViewById(R.id.rating_rating)).getRating())
				: new RateLevelTask(activity, downloadedLevel.levelId, (int) ((RatingBar) findViewById(R.id.rating_rating)).getRating())).start();
	}

	public final void showForDownloadedLevel(com.fenrelio.prism.editor.LevelInfo level) {
		downloadedLevel = level;
		// Clearing the other field makes onStart and dismissDialog take the downloaded level's branch.
		this.level = null;
		super.show();
	}

	public final void showForLevel(LevelInfo level) {
		this.level = level;
		downloadedLevel = null;
		super.show();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addBody(getLayoutInflater().inflate(R.layout.rating_dialog, null));
		setTitle(R.string.rating_dialog_rate);
		setIconResource(R.drawable.icon_levels);
		((RatingBar) findViewById(R.id.rating_rating)).setOnRatingBarChangeListener(new RatingChangeListener(this));
		layoutButtons();
		setPositiveText(activity.getString(R.string.button_ok));
		// OK starts disabled, and onStart resets the bar to 0 each time the dialog is shown, so a
		// rating has to be picked again.
		setButtonEnabled(false);
	}

	@Override
	protected final void onStart() {
		super.onStart();
		((RatingBar) findViewById(R.id.rating_rating)).setRating(0);
		((TextView) findViewById(R.id.level_name)).setText((level != null) ? level.name : downloadedLevel.title);
		((TextView) findViewById(R.id.level_author)).setText(activity.getString(R.string.author, (level != null) ? level.author : downloadedLevel.author));
		// Only online levels show a version line, and it is hidden for downloaded levels.
		if (level != null) {
			((TextView) findViewById(R.id.rating_version)).setText(activity.getString(R.string.version_short, level.version));
			((TextView) findViewById(R.id.rating_version)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.rating_version)).setVisibility(View.GONE);
		}
	}
}
