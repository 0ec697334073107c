/*
 * Shows a downloadable level's details and starts its download when dismissDialog runs. showResult
 * stores the level before showing, and onStart fills the views from it. dismissDialog then opens
 * the activity's progress dialog and launches a download thread for the level's UUID.
 */
package com.fenrelio.prism;

import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Dialog showing the details of a downloadable level; confirming it starts the download.
 */
final class LevelResultDialog extends ActionDialog {

	private Main activity;
	
	/**
	 * Level being offered for download.
	 */
	private LevelInfo result;

	LevelResultDialog(Main activity) {
		super(activity);   
		this.activity = activity;
	}
	
	@Override
	protected final void dismissDialog() {
		super.dismissDialog();
		
		activity.progressDialog.show(R.string.play_downloaded_level_message);
		
		// result must have been set by showResult before this runs.
		new LevelDownloadThread(activity, result.uuid).start();
	}

	public final void showResult(LevelInfo level) {
		this.result = level;
		super.show();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addBody(getLayoutInflater().inflate(R.layout.dialog_level_result, null));
		setTitle(R.string.level_result_title);
		setIconResource(R.drawable.download_icon);
		layoutButtons();
		setPositiveText(activity.getString(R.string.ok_label));
	}

	@Override
	protected final void onStart() {
		super.onStart();
		
		RatingBar l = (RatingBar)findViewById(R.id.overwrite_level_rating);
		// The rating is the stored total divided by the count, in float arithmetic, so a total of
		// 14 over 4 ratings shows 3.5. Zero ratings show 0 instead of dividing by zero.
		l.setRating(result.ratingCount == 0 ? 0f : (float)result.rating / result.ratingCount);
		
		TextView tv = (TextView)findViewById(R.id.overwrite_level_name);
		tv.setText(result.name);
		
		tv = (TextView)findViewById(R.id.overwrite_level_author);
		tv.setText(activity.getString(R.string.level_author_template, result.author));
		
		tv = (TextView)findViewById(R.id.overwrite_level_version);
		tv.setText(activity.getString(R.string.download_version_template, result.version));
	}
}
