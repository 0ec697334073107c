package com.fenrelio.prism;

/**
 * Mutable per-item state; angle starts at 0 until its user sets it.
 */
final class Offset {
	int axis;
	float angle = 0.0f;
	float target;
}
