package com.fenrelio.prism;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

final class QualityDialog extends ActionDialog {

	private ListView list;
	private Main activity;

	QualityDialog(Main activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected final void dismissDialog() {
		super.dismissDialog();
		// -1 means nothing is checked and leaves quality unchanged; otherwise the choice is saved
		// under "__details" as an ordinal and applied.
		int selected = list.getCheckedItemPosition();
		if (selected >= 0) {
			this.activity.quality = Quality.fromOrdinal(selected);
			SharedPreferences.Editor editor = activity.preferences.edit();
			editor.putInt("__details", activity.quality.ordinal());
			editor.commit();
			activity.gameView.setQuality(activity.quality);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(activity);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter(activity, R.layout.sort_order_item, activity.qualityLabels));
		addBody(list);
		setTitle(R.string.details);
		layoutButtons();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		// List position equals the quality ordinal, so qualityLabels must follow Quality's order.
		list.setItemChecked(activity.quality.ordinal(), true);
	}
}
