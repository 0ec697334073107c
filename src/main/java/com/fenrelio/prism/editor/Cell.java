/*
 * Stores a Point's column and row together with a kind narrowed to its low eight bits.
 */
package com.fenrelio.prism.editor;

import android.graphics.Point;

final class Cell {
	final int column, row;
	final byte kind;

	public Cell(Point p, int kind) {
		column = p.x;
		row = p.y;
		this.kind = (byte)(kind & 0xff);
	}
}
