package com.fenrelio.prism;

/**
 * Mutable per-item state; alpha starts at 0 until its user sets it.
 */
final class Offset {
	int index;
	float alpha = 0.0f;
	float scale;
}
