/*
 * Reports the end of a page load; false means it failed.
 */
package com.fenrelio.prism;

/**
 * Told by the main thread when a page of the online level list has loaded, or failed to.
 */
interface OnlineLoadListener {

	void onLoadFinished(boolean success);
}
