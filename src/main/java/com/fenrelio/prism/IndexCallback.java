package com.fenrelio.prism;

/**
 * Receives the position chosen in a menu, as CallbackRunnable passes it.
 */
public interface IndexCallback {

	/**
	 * Called with the index of the selected item.
	 */
	void onIndexSelected(int index);
}
