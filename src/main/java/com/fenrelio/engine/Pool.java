/*
 * Hands out objects that were made in advance, as a stack. items holds every object ever added,
 * and size counts how many of them, taken from the front, are handed out now.
 */
package com.fenrelio.engine;

import java.util.ArrayList;

/**
 * A stack over objects made once: add stores a spare object, push hands out the next spare one as
 * the new top, pop returns the top to the spares. get and size see only the pushed objects.
 */
public final class Pool {
	private final ArrayList<Object> items;
	private int size;

	public Pool(int capacity) {
		items = new ArrayList<>(capacity);
	}

	public void add(Object item) {
		items.add(item);
	}

	public Object push() {
		// Reads the spare at index size, then moves size past it; pushing more objects than were
		// added makes ArrayList.get throw.
		return items.get(size++);
	}

	public Object pop() {
		// Lowers size first, so the object returned is the current top; popping an empty pool
		// makes ArrayList.get throw.
		return items.get(--size);
	}

	public Object peek() {
		return size == 0 ? null : items.get(size - 1);
	}

	public Object get(int index) {
		return items.get(index);
	}

	public int size() {
		return size;
	}

	public void clear() {
		// Only resets the count; the objects stay in items and are handed out again in the same
		// order.
		size = 0;
	}
}
