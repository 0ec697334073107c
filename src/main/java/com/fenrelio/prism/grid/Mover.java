/*
 * Tracks an object that slides back and forth along one axis between two fixed endpoints. It has a
 * signed speed whose sign alone sets direction. Callers step it with advance and use
 * distanceToEdge to see how far past the last whole-number line it is. They call reverse to snap
 * back to that line and flip direction. atEnd reports when the position sits exactly on an
 * endpoint.
 */
package com.fenrelio.prism.grid;

public class Mover {

	public final float lane;
	public final boolean horizontal;
	public final float lowX, lowY;
	public final float highX, highY;
	/**
	 * Starts equal to lane; the methods here read only its sign.
	 */
	public float speed;
	public float x, y;

	/**
	 * Equal start and end Y means horizontal. Endpoints are stored low end first, so (5,2) to
	 * (1,2) gives lowX 1 and highX 5.
	 */
	protected Mover(float lane, float startX, float startY, float endX, float endY) {
		this.lane = lane;
		horizontal = startY == endY;
		if (horizontal) {
			if (startX == endX) throw new IllegalArgumentException(
					"Horizontal mover startX == endX");

			if (startX < endX) {
				lowX = startX;
				lowY = startY;
				highX = endX;
				highY = endY;
			} else {
				lowX = endX;
				lowY = endY;
				highX = startX;
				highY = startY;
			}
		} else {
			if (startY == endY) throw new IllegalArgumentException("Vertical mover startY == endY");

			if (startY < endY) {
				lowX = startX;
				lowY = startY;
				highX = endX;
				highY = endY;
			} else {
				lowX = endX;
				lowY = endY;
				highX = startX;
				highY = startY;
			}
		}
		speed = lane;
		x = startX;
		y = startY;
	}

	/**
	 * Takes orientation from the caller instead of comparing Y values, and does no equal-endpoint
	 * check.
	 */
	protected Mover(float lane, boolean horizontal, float startX, float startY, float endX,
			float endY) {
		this.lane = lane;
		this.horizontal = horizontal;
		if (horizontal) {
			if (startX < endX) {
				lowX = startX;
				lowY = startY;
				highX = endX;
				highY = endY;
			} else {
				lowX = endX;
				lowY = endY;
				highX = startX;
				highY = startY;
			}
		} else {
			if (startY < endY) {
				lowX = startX;
				lowY = startY;
				highX = endX;
				highY = endY;
			} else {
				lowX = endX;
				lowY = endY;
				highX = startX;
				highY = startY;
			}
		}
		speed = lane;
		x = startX;
		y = startY;
	}

	public final float distanceToEdge() {
		// Example: x = 2.3 gives 0.3 when moving with speed > 0, and 0.7 when moving the other
		// way.
		return horizontal ? ((speed > 0) ? x - (float) Math.floor(x) : (float) Math.ceil(x) - x)
				: ((speed > 0) ? y - (float) Math.floor(y) : (float) Math.ceil(y) - y);
	}

	/**
	 * Only the sign of speed is used; delta alone sets how far the position moves.
	 */
	public final void advance(float delta) {
		if (horizontal) {
			if (speed > 0)
				x += delta;
			else
				x -= delta;
		} else {
			if (speed > 0)
				y += delta;
			else
				y -= delta;
		}
	}

	/**
	 * Snapping to the whole number behind the position first lets atEnd's exact comparison succeed
	 * when that number is an endpoint.
	 */
	public final void reverse() {
		if (horizontal) {
			if (speed > 0)
				x = (float) Math.floor(x);
			else
				x = (float) Math.ceil(x);
		} else {
			if (speed > 0)
				y = (float) Math.floor(y);
			else
				y = (float) Math.ceil(y);
		}
		speed = -speed;
	}

	public final boolean atEnd() {
		return horizontal ? x == lowX || x == highX : y == lowY || y == highY;
	}

}
