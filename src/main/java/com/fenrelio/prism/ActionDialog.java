/*
 * Base for the game's dialogs: it inflates one shared layout with a title, an icon, a body area
 * and a footer of positive and negative buttons, and subclasses fill it through the final helpers.
 * The constructor picks a full-screen or semi-transparent style and a matching size, which
 * onCreate applies when it sets the content and wires both buttons to one DialogButtonListener.
 * The helpers look up views in that inflated layout, so subclasses call them after super.onCreate.
 * Every stop of the dialog is reported to the owner's game view.
 */
package com.fenrelio.prism;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class ActionDialog extends Dialog {

    private ViewGroup.LayoutParams contentParams;
    private Main owner;

    public ActionDialog(Main view) {
        this(view, false);
    }

    public ActionDialog(Main view, boolean fullscreen) {
        super(view, fullscreen ? R.style.planet_puzzle_dialog : R.style.planet_puzzle_dialog_semi_transparent);
        owner = view;
        // Full-screen dialogs fill both dimensions; the others fill the width and wrap their
        // height.
        contentParams = fullscreen ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Closing hook that subclasses override to act on close; an override that skips the super call
     * leaves the dialog open.
     */
    protected void dismissDialog() {
        dismiss();
    }

    public final void setIconResource(int icon) {
        ((ImageView) (findViewById(R.id.icon))).setImageResource(icon);
    }

    public final void addBody(View body) {
        ((ViewGroup) findViewById(R.id.body)).addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    public final void setPositiveText(String positive) {
        ((Button) findViewById(R.id.positive_button)).setText(positive);
    }

    // hides the negative button and spreads the side paddings to the remaining buttons
    public final void layoutButtons() {
        findViewById(R.id.negative_button).setVisibility(View.GONE);
        // The negative button was hidden just above, so negativehide is true here and the result
        // follows the positive button alone.
        final boolean positivehide = View.GONE == findViewById(R.id.positive_button).getVisibility();
        final boolean negativehide = View.GONE == findViewById(R.id.negative_button).getVisibility();
        // With no buttons the footer is hidden; otherwise the side paddings share the spare width,
        // 0.25 each beside two buttons and 0.5 each beside one.
        if (positivehide && negativehide) {
            hideFooter();
        } else if (!(positivehide || negativehide)) {
            ((LinearLayout.LayoutParams) findViewById(R.id.left_padding).getLayoutParams()).weight = 0.25f;
            ((LinearLayout.LayoutParams) findViewById(R.id.right_padding).getLayoutParams()).weight = 0.25f;
        } else {
            ((LinearLayout.LayoutParams) findViewById(R.id.left_padding).getLayoutParams()).weight = 0.5f;
            ((LinearLayout.LayoutParams) findViewById(R.id.right_padding).getLayoutParams()).weight = 0.5f;
        }

    }

    public final void setButtonEnabled(boolean enabled) {
        findViewById(R.id.positive_button).setEnabled(enabled);
    }

    public final void hideFooter() {
        findViewById(R.id.buttonLayout).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutInflater().inflate(R.layout.action_dialog, null), contentParams);

        final DialogButtonListener listener = new DialogButtonListener(this);

        ((Button) findViewById(R.id.positive_button)).setOnClickListener(listener);
        ((Button) findViewById(R.id.negative_button)).setOnClickListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        owner.gameView.onDialogClosed();
    }

    @Override
    public void setTitle(int id) {
        ((TextView) findViewById(R.id.dialog_title)).setText(id);
    }
}
