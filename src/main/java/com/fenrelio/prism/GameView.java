/*
 * Hands the GameRenderer to the view and forwards the choices made in dialogs to it. setGame must
 * come before the forwarding calls, which all use game.
 */
package com.fenrelio.prism;

import com.fenrelio.glu.view.GLSurfaceView;

/**
 * The game's GL view: shows the GameRenderer and passes the settings and choices made in the
 * activity's dialogs on to it.
 */
final class GameView extends GLSurfaceView {

	private final Main activity;
	private GameRenderer game;

	GameView(Main activity) {
		super(activity);
		this.activity = activity;
	}

	final void setGame(GameRenderer game) {
		this.game = game;
		// The view takes its renderer only once, so setGame may be called only once.
		setRenderer(game);
	}

	/**
	 * The menu item that opened a dialog took the touches away; they go back when it closes.
	 */
	final void onDialogClosed() {
		game.restoreTouchListener();
	}

	final void setSensitivity(int level) {
		game.setSensitivity(level);
	}

	final void setQuality(Quality quality) {
		game.setQuality(quality);
	}

	/**
	 * A level picked from a level list is played.
	 */
	final void onItemSelected(LevelListAdapter levels) {
		// The adapter itself becomes the game's level sequence.
		game.setSequence(levels);
	}

	/**
	 * After a download the player's levels are read again, so the new one can be played.
	 */
	final void reloadLevels() {
		// Reloads the activity's level store; the game is not involved.
		activity.levelStore.reload();
	}
}
