/*
 * Applies the zoom chosen on the dialog's seek bar when a dialog button is clicked.
 */
package com.fenrelio.prism.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.fenrelio.prism.R;

final class ZoomSeekBarClickListener implements
		DialogInterface.OnClickListener {
	private Editor editor;

	ZoomSeekBarClickListener(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final SeekBar seekBar = (SeekBar) ((Dialog) dialog).findViewById(R.id.seek_bar);
		// Zoom is progress / 100 + 0.5: 0 gives 0.5, 50 gives 1.0, 150 gives 2.0.
		editor.levelView.setZoom(seekBar.getProgress() / 100.0f + 0.5f);
	}
}
