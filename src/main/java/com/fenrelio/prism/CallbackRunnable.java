package com.fenrelio.prism;

import android.graphics.Paint;

import com.fenrelio.glu.text.LabelMaker;

import javax.microedition.khronos.opengles.GL10;

final class CallbackRunnable implements Runnable {

	private String name;
	private int index;
	private MenuRenderer owner;

	int result;

	boolean pending;
	boolean loaded;
	boolean flag;

	long lastUpdate;

	public CallbackRunnable(MenuRenderer owner, int index, String name) {
		this.owner = owner;
		this.index = index;
		this.name = name;
	}

	public final void measure(GL10 gl, LabelMaker nameText, Paint labelPaint) {
		// Keeps the value LabelMaker.add returns for this name in result.
		result = nameText.add(gl, name, labelPaint);
	}

	@Override
	public final void run() {
		// With no callback set on the owner, running does nothing.
		if (null != owner.callback) {
			owner.callback.onIndexSelected(index);
		}
	}
}
