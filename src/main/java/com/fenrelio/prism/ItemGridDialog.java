/*
 * Shows the activity's item adapter as a five-column grid in a dialog with no footer. Tapping a
 * cell the adapter reports as enabled closes the dialog, stores that position as the adapter's
 * selection and then hands the adapter to the game view.
 */
package com.fenrelio.prism;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Dialog showing a grid of selectable items.
 * 
 */
final class ItemGridDialog extends ActionDialog implements AdapterView.OnItemClickListener {

	private Main activity;

	ItemGridDialog(Main activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Spacing scales with screen width against a 320-pixel base, e.g. a 480-pixel-wide display
		// gives scale 1.5, so 4 becomes (int) 6.0 = 6 pixels.
		float scale = activity.getWindowManager().getDefaultDisplay().getWidth() / 320.0f;
		GridView gridView = new GridView(activity);
		gridView.setNumColumns(5);
		gridView.setHorizontalSpacing((int) (4.0f * scale));
		gridView.setVerticalSpacing((int) (4.0f * scale));
		gridView.setPadding((int) (4.0f * scale), (int) (4.0f * scale), (int) (4.0f * scale), (int) (4.0f * scale));
		gridView.setAdapter(activity.itemAdapter);
		gridView.setOnItemClickListener(this);
		addBody(gridView);

		hideFooter();
		setTitle(R.string.item_grid_selection);
	}

	@Override
	public final void onItemClick(AdapterView ignored0, View ignored1, int position, long ignored2) {
		// Clicks on positions the adapter reports as disabled are ignored and leave the dialog
		// open.
		if (activity.itemAdapter.isEnabled(position)) {
			dismiss();
			activity.itemAdapter.setSelectedIndex(position);
			activity.gameView.onItemSelected(activity.itemAdapter);
		}
	}
}
