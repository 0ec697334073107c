/*
 * Plain mutable holder for an x/y origin, a Color4Fixed value and a timestamp, with no methods.
 */
package com.fenrelio.prism;

import com.fenrelio.glu.Color4Fixed;

final class RenderState {

	float originX;
	float originY;
	Color4Fixed texture;
	long timestamp;
}
