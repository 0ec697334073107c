/*
 * Shows the activity's shared levelStore adapter as a list in an ActionDialog and turns taps into
 * play or manage actions. A tap turns the level's source into a stream and hands it to
 * activity.playLevel, closing the dialog only when the stream opens. A long press is accepted only
 * for downloaded levels, whose source is not a File, and offers rating through this dialog's
 * RatingDialog or deletion from levelStore. Deleting also refreshes the online list adapter, so
 * both lists agree.
 */
package com.fenrelio.prism;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenrelio.prism.editor.LevelInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * My levels: the level files of the levels folder and the downloaded levels with their best
 * scores. A picked level is played; a downloaded one can be rated or deleted on a long press.
 */
final class MyLevelsDialog extends ActionDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Main activity;
	/**
	 * Created once with the dialog and reused for every rating request.
	 */
	private RatingDialog ratingDialog;

	MyLevelsDialog(Main activity) {
		super(activity, true);
		this.activity = activity;
		ratingDialog = new RatingDialog(activity);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(activity);
		list.setAdapter(activity.levelStore);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		addBody(list);
		hideFooter();
		setTitle(R.string.menu_my_levels);
		setIconResource(R.drawable.icon_levels);
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// A file of the levels folder is read from storage, a downloaded level from its private file.
		LevelInfo info = activity.levelStore.getLevel(position);
		try {
			// If opening throws, dismiss is skipped, so the list stays open behind the toast.
			activity.playLevel(info.source instanceof File ? new FileInputStream((File) info.source) : activity.openFileInput((String) info.source));
			dismiss();
		} catch (IOException e) {
			Toast.makeText(activity, R.string.level_not_read, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		final LevelInfo info = activity.levelStore.getLevel(position);
		if (info.source instanceof File) {
			// Returning false leaves the long press unhandled, so files from the levels folder get
			// no menu.
			return false;
		}
		String[] choices = { activity.getString(R.string.rating_dialog_rate), activity.getString(R.string.delete_level) };
		new AlertDialog.Builder(activity).setTitle(info.title).setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in choices: 0 is rate, 1 is delete.
				if (0 == which) {
					ratingDialog.showForDownloadedLevel(info);
				} else {
					activity.levelStore.deleteLevel(info.levelId);
					// the online list shows it as not downloaded again
					activity.onlineLevels.notifyDataSetChanged();
				}
			}
		}).show();
		return true;
	}
}
