/*
 * Acts on an end-of-level menu choice after a short vibration. Indices 0 and 1 clear the touch
 * listener, start the level and recalibrate, and 1 also rewinds the sequence after starting. Index
 * 2 quits to the menu, and other indices only vibrate.
 */
package com.fenrelio.prism;

final class LevelEndHandler implements IndexCallback {

	private GameRenderer screen;
	private Main activity;
	
	LevelEndHandler(GameRenderer mainRenderer, Main activity) {
		this.screen = mainRenderer;
		this.activity = activity;
	}

	@Override
	public final void onIndexSelected(int index) {
		activity.vibrate(40);
		
		switch (index) {
			case 0:
			case 1:
				activity.setTouchListener(null);
				GameRenderer.startLevel(screen);
				if (1 == index) {
					GameRenderer.rewindSequence(screen);
				}
				GameRenderer.recalibrate(screen);
				break;
			
			case 2:
				GameRenderer.quitToMenu(screen);
				break;
		}
	}
}
