/*
 * One selectable menu entry owned by a MenuRenderer. It keeps the texture id of its rendered label
 * and its highlight, disabled and hidden flags, and when run it passes its index to the owner's
 * current callback.
 */
package com.fenrelio.prism;

import android.graphics.Paint;

import com.fenrelio.glu.spritetext.LabelMaker;

import javax.microedition.khronos.opengles.GL10;

final class CallbackRunnable implements Runnable {

	private String name;
	private int index;
	private MenuRenderer owner;

	int texture;

	boolean highlighted;
	boolean disabled;
	boolean hidden;

	long highlightTime;

	public CallbackRunnable(MenuRenderer owner, int index, String name) {
		this.owner = owner;
		this.index = index;
		this.name = name;
	}

	public final void loadTexture(GL10 gl, LabelMaker textRenderer, Paint labelPaint) {
		// Keeps the label LabelMaker.addText returns for this name in texture.
		texture = textRenderer.addText(gl, name, labelPaint);
	}

	/**
	 * Clears the highlight and enables the item again.
	 */
	final void reset() {
		// hidden is not touched, so a hidden item stays hidden after reset.
		highlighted = false;
		disabled = false;
		highlightTime = 0;
	}

	@Override
	public final void run() {
		// The callback is read when run executes, and if it is null, running the item does
		// nothing.
		if (null != owner.callback) {
			owner.callback.onIndexSelected(index);
		}
	}
}
