/*
 * Appends floats into an array that grows by copying when full; array returns that array itself,
 * and clear only resets size, so entries past size keep old values.
 */
package com.fenrelio.util;

/**
 * A growable list of floats; array gives the backing array, valid up to size.
 */
public final class FloatList {
    private float[] values;
    private int size;

    public FloatList(int capacity) {
        values = new float[capacity];
    }

    public void add(float value) {
        if (size == values.length) {
            // Doubling plus one lets a zero capacity grow: 0, then 1, 3, 7.
            values = java.util.Arrays.copyOf(values, size * 2 + 1);
        }
        values[size++] = value;
    }

    public float get(int index) {
        return values[index];
    }

    public int size() {
        return size;
    }

    public float[] array() {
        return values;
    }

    public void clear() {
        size = 0;
    }
}
