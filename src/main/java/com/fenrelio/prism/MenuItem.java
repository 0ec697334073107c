/*
 * Holds one cube menu entry: index, string and text IDs and the enabled flag come from the
 * constructor, while selection, check, toggle and change time are set afterwards.
 */
package com.fenrelio.prism;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * One entry of the cube menu: its string, its label in the text atlas, its corners on its face
 * (topLeft, bottomRight), its screen rectangle (bounds) and its state.
 */
final class MenuItem {
	final int index;
	final int stringId;
	final int textId;
	boolean enabled;
	boolean selected;
	boolean checked;
	long changeTime;
	int toggleIndex;
	/**
	 * The geometry objects are final and created once, so they are updated in place, never
	 * replaced.
	 */
	final PointF topLeft = new PointF();
	final PointF bottomRight = new PointF();
	final RectF bounds = new RectF();

	MenuItem(int index, int stringId, int textId, boolean enabled) {
		this.index = index;
		this.stringId = stringId;
		this.textId = textId;
		this.enabled = enabled;
	}
}
