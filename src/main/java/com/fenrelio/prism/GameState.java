/*
 * Names the phases the game moves through, from entering a level, through play, failure and
 * finishing, to idle.
 */
package com.fenrelio.prism;

/**
 * Model used to represent the state of the game. This is used by the
 * renderer and simulation thread to control the game.
 */
enum GameState {
	ENTERING_LEVEL,
	INITIAL1,
	INITIAL2,
	FIRST_DROP,
	NORMAL,
	MISSED,
	EXPLOSION,
	RESTARTING,
	LEVEL_FINISHED,
	IDLE
}
