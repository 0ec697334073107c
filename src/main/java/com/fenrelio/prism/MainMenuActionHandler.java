/*
 * Acts on a menu choice after a short vibration. Index 0 clears the touch listener, resumes the
 * level and recalibrates; 1 restarts the level; 2 quits to the menu; other indices only vibrate.
 */
package com.fenrelio.prism;

final class MainMenuActionHandler implements IndexCallback {
	
	private GameRenderer screen;
	private Main activity;

	MainMenuActionHandler(GameRenderer mainRenderer, Main activity) {
		this.screen = mainRenderer;
		this.activity = activity;
	}
	
	@Override
	public final void onIndexSelected(int index) {
		activity.vibrate(40);
		
		switch (index) {
			case 1:
				GameRenderer.restartLevel(screen);
				break;
			
			case 2:
				GameRenderer.quitToMenu(screen);
				break;
				
			case 0:
				activity.setTouchListener(null);
				GameRenderer.resumeLevel(screen);
				GameRenderer.recalibrate(screen);
				break;
		}
	}
}
