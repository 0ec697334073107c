/*
 * Runs UI actions on the main thread for numeric message codes. Most codes show a dialog by id,
 * start the editor, open a Dashboard screen or show the level selector. Codes 15 to 18 finish
 * online list loading and level downloads, and any code without a case shows dialog 6.
 */
package com.fenrelio.prism;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenrelio.prism.editor.Editor;
import com.openfeint.api.ui.Dashboard;

import org.json.JSONArray;

/**
 * Handler for messages dispatched to the main thread.
 * 
 */
final class MainHandler extends Handler {

	private Main activity;

	MainHandler(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {

		case 2:
			activity.startActivity(new Intent(activity, Editor.class));
			break;

		case 3: 
			activity.showDialog(2);
			break;

		case 4:
			activity.showDialog(1);
			break;

		case 5:
			activity.showDialog(3);
			break;

		case 6:
			activity.showDialog(4);
			break;

		case 7:
			Dashboard.openLeaderboards();
			break;

		case 8:
			activity.showDialog(5);
			break;

		case 9:
			activity.showDialog(7);
			break;

		case 10:
			activity.showLevelSelector();
			break;

		case 11:
			Dashboard.openAchievements();
			break;

		case 12:
			// The queue is locked while its head is read, and the head is only read here, not
			// removed.
			synchronized (activity.messageQueue) {
				activity.showUnlockMessage(activity.messageQueue.get(0));
			}
			break;

		case 13:
			activity.hideMessage();
			break;

		case 14:
			Dashboard.open();
			break;

		case 15:
			// msg.obj is the JSONArray that LevelListLoader posts with code 15.
			if (activity.onlineLevels.addLevels((JSONArray) msg.obj)) {
				activity.onlineLoadListener.onLoadFinished(true);
				break;
			}
			// nothing was added: falls through and reports a failure

		case 16:
			activity.onlineLoadListener.onLoadFinished(false);
			break;

		case 17:
			// Code 17 closes both the progress and download dialogs and refreshes the online list
			// and the game view's levels. Code 18 closes only the progress dialog.
			Toast.makeText(activity, R.string.level_downloaded, Toast.LENGTH_SHORT).show();
			activity.progressDialog.dismiss();
			activity.downloadDialog.dismiss();
			activity.onlineLevels.notifyDataSetChanged();
			activity.gameView.reloadLevels();
			break;

		case 18:
			Toast.makeText(activity, R.string.level_not_downloaded, Toast.LENGTH_SHORT).show();
			activity.progressDialog.dismiss();
			break;

		default:
			activity.showDialog(6);
		}
		// The base Handler.handleMessage runs after every case, including the default one.
		super.handleMessage(msg);
	}
}
