/*
 * Copies a SensitivityDialog seek bar's progress into the dialog's sensitivity_label text on every
 * change, whether the user or code made it. The start and stop of touch tracking are ignored.
 */
package com.fenrelio.prism;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {

	private SensitivityDialog dialog;

	SeekBarLabelListener(SensitivityDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		((TextView) dialog.findViewById(R.id.sensitivity_label)).setText(String.valueOf(progress));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// not used
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// not used
	}
}
