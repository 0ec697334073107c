/*
 * Adapts android's GLSurfaceView to the game's own Renderer interface. setRenderer wraps the given
 * renderer in an android renderer that forwards each callback, dropping the EGL config, and the GL
 * object on resize. The renderer is also kept in a field so onPause can reach it.
 */
package com.fenrelio.glu.view;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * android's GLSurfaceView driving a {@link com.fenrelio.glu.view.Renderer} (the inherited name
 * Renderer is android's); onPause also pauses the renderer.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
    private com.fenrelio.glu.view.Renderer renderer;

    public GLSurfaceView(Context context) {
        super(context);
    }

    public void setRenderer(final com.fenrelio.glu.view.Renderer renderer) {
        this.renderer = renderer;
        // Calls android's own setRenderer overload, which a view accepts only once, so this method
        // may also be called only once per view.
        setRenderer(new android.opengl.GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null until setRenderer has been called.
        if (renderer != null) {
            // Runs after the view's own pause, on the thread that called onPause rather than on
            // the GL thread.
            renderer.onPause();
        }
    }
}
