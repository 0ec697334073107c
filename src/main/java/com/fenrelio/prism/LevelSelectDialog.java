/*
 * Full-screen dialog listing items from an ItemGridAdapter over a black background. While it is
 * shown, the game view redraws only on request. When it stops, continuous rendering and the game's
 * touch listener are restored.
 */
package com.fenrelio.prism;

import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Custom dialog that displays the list of tiles.
 */
final class LevelSelectDialog extends Dialog {

	private Main activity;

	public LevelSelectDialog(Main activity) {
		super(activity, R.style.FullscreenTheme);
		this.activity = activity;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_grid);
		
		ListView list = (ListView)findViewById(R.id.level_select_list);
		list.setBackgroundColor(0xff000000);
		// The cache colour hint matches the background, so scrolling does not flash a different
		// colour behind rows.
		list.setCacheColorHint(0xff000000);
		list.setAdapter(new ItemGridAdapter(this));
		
		((TextView)findViewById(R.id.upgrade_dialog_title)).setText(R.string.insane_mode_select_label);
		((ImageView)findViewById(R.id.upgrade_dialog_image)).setVisibility(View.GONE);
	}
	
	@Override
	protected final void onStart() {
		// Switched before the dialog starts, so the game view stops continuous rendering while it
		// is covered.
		activity.gameView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		super.onStart();
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		activity.gameView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		activity.game.restoreTouchListener();
	}	
}
