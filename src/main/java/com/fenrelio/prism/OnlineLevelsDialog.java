/*
 * Drives paged loading of the shared onlineLevels adapter. load records the current level count in
 * from, puts the footer in its loading state and starts a LevelListLoader at that offset. The
 * result comes back through onLoadFinished, because the constructor registers this dialog as the
 * activity's onlineLoadListener. The loading and failed flags gate new loads: scrolling to the
 * last item starts one only when neither is set and the footer is still shown, and after a failure
 * only the retry button clears failed. The constructor also installs the activity's download
 * dialog, which item taps use.
 */
package com.fenrelio.prism;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Online levels: the server's list, loaded a page at a time when the list is scrolled to its
 * footer. The footer shows the loading message or, after a failure, the retry button; while the
 * list is empty the same footer stands in its place. A picked level opens its download dialog;
 * a long press rates it.
 */
final class OnlineLevelsDialog extends ActionDialog implements OnlineLoadListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	private Main activity;
	private LevelAdapter levels;
	private RatingDialog ratingDialog;
	private boolean loading;
	private boolean failed;
	/** Levels in the list when the running load began. */
	private int from;

	OnlineLevelsDialog(Main activity) {
		super(activity, true);
		this.activity = activity;
		levels = activity.onlineLevels;
		ratingDialog = new RatingDialog(activity);
		activity.onlineLoadListener = this;
		activity.downloadDialog = new LevelResultDialog(activity);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		levels.showFooter = true;
		ListView list = new ListView(activity);
		list.setAdapter(levels);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);
		FrameLayout body = new FrameLayout(activity);
		body.addView(list);
		// Asks the adapter for the view at position size, which is the footer row, to serve as the
		// empty view; it is added to the frame so the list can show or hide it.
		View empty = levels.getView(levels.levels.size(), null, list);
		body.addView(empty);
		list.setEmptyView(empty);
		addBody(body);
		hideFooter();
		setTitle(R.string.menu_online_levels);
		setIconResource(R.drawable.download_icon);
	}

	@Override
	protected final void onStart() {
		super.onStart();
		// Starts only the first page; a list that already holds levels is kept when the dialog is
		// shown again.
		if (levels.levels.isEmpty() && !loading) {
			load();
		}
	}

	private void load() {
		loading = true;
		failed = false;
		from = levels.levels.size();
		levels.setFooterState(false, null);
		new LevelListLoader(activity, from).start();
	}

	@Override
	public final void onLoadFinished(boolean success) {
		loading = false;
		failed = !success;
		if (success) {
			// a page that brings no level ends the list
			levels.showFooter = levels.levels.size() > from;
		} else {
			// Passing this makes the footer's retry button call onClick.
			levels.setFooterState(true, this);
		}
		levels.notifyDataSetChanged();
	}

	/** The retry button. */
	@Override
	public final void onClick(View v) {
		load();
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 20 items and 8 visible from position 12, 12 + 8 >= 20, so the next page
		// loads.
		if (!loading && !failed && levels.showFooter && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			load();
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// only the position counts
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Positions at or past the level count are the footer row, which has no level.
		if (position < levels.levels.size()) {
			activity.downloadDialog.showResult((LevelInfo) levels.getItem(position));
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		if (position < levels.levels.size()) {
			ratingDialog.showForLevel((LevelInfo) levels.getItem(position));
			return true;
		}
		return false;
	}
}
