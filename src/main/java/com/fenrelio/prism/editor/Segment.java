/*
 * Stores its end points, speed and bounding box in whole cells beside the Mover it extends, so
 * editor code can read them directly. The min and max fields order each axis whatever the
 * direction of travel.
 */
package com.fenrelio.prism.editor;

import com.fenrelio.prism.grid.Mover;

/**
 * A moving platform of the editor: kind 15 at its start cell, running along a row or a column to
 * its end cell at the given speed (scale). Coordinates are whole cells.
 */
final class Segment extends Mover {
	final float scale;
	final int startX, startY, endX, endY;
	final int minX, maxX, minY, maxY;

	/**
	 * Equal start and end rows make a horizontal segment.
	 */
	Segment(float scale, int startX, int startY, int endX, int endY) {
		// Example: (2,5) to (7,5) is horizontal; (2,5) to (2,9) is vertical.
		this(scale, startY == endY, startX, startY, endX, endY);
	}

	Segment(float scale, boolean horizontal, int startX, int startY, int endX, int endY) {
		super(scale, horizontal, startX, startY, endX, endY);
		this.scale = scale;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		minX = Math.min(startX, endX);
		maxX = Math.max(startX, endX);
		minY = Math.min(startY, endY);
		maxY = Math.max(startY, endY);
	}

	/**
	 * A segment that a block has cut down to its start cell has no path left.
	 */
	boolean isValid() {
		return horizontal ? startX != endX : startY != endY;
	}
}
