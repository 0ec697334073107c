/*
 * Dialog for editing the owner's sensitivity with a seek bar: onStart loads the current value into
 * the bar each time the dialog shows, and closing through dismissDialog copies the bar's progress
 * to the owner, saves it under the __sensitivity preference and passes it to the game view.
 */
package com.fenrelio.prism;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;

final class SensitivityDialog extends ActionDialog {

    private Main owner;

    SensitivityDialog(Main view) {
        super(view);
        owner = view;
    }

    @Override
    protected final void dismissDialog() {
        super.dismissDialog();
        owner.sensitivity = ((SeekBar) (findViewById(R.id.sensitivity))).getProgress();
        final SharedPreferences.Editor edit = owner.preferences.edit();
        edit.putInt("__sensitivity", owner.sensitivity);
        edit.commit();
        owner.gameView.setSensitivity(owner.sensitivity);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which inflates the layout these helpers look into;
        // layoutButtons then leaves only the positive button.
        addBody(getLayoutInflater().inflate(R.layout.sensitivity_dialog, null));
        setTitle(R.string.sensitivity_dialog_title);
        setIconResource(R.drawable.icon);
        ((SeekBar) findViewById(R.id.sensitivity)).setOnSeekBarChangeListener(new SeekBarLabelListener(this));
        layoutButtons();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        ((SeekBar) (findViewById(R.id.sensitivity))).setProgress(owner.sensitivity);
    }
}
