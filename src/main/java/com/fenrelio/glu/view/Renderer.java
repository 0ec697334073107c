/*
 * Callbacks the game's view forwards to the drawing code; the three GL calls arrive on android's
 * GL thread, onPause on the thread that pauses the view.
 */
package com.fenrelio.glu.view;

import javax.microedition.khronos.opengles.GL10;

/**
 * What GLSurfaceView asks of the code that draws: the GL calls of android's renderer, without
 * the parameters the game does not use, and the pause of the view.
 */
public interface Renderer {
    void onSurfaceCreated(GL10 gl);

    void onSurfaceChanged(int width, int height);

    void onDrawFrame(GL10 gl);

    void onPause();
}
