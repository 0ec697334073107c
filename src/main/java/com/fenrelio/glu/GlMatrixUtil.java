package com.fenrelio.glu;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL matrix utility functions.
 */
public final class GlMatrixUtil {
    /**
     * Shared static scratch, so these methods must not run on several threads at once.
     */
    private static float[] matrix = new float[16];
    private static float[] vecA = new float[4];
    private static float[] vecB = new float[4];

	/**
	 * Sets the standard orthographic projection.
     *
	 * @param gl the OpenGL 1.0+ drawing object
	 */
	public static void setOrtho(GL10 gl) {
		gl.glOrthof(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
	}

	/**
	 * Sets a perspective projection with the center vanishing point.
     *
	 * @param gl the OpenGL 1.0+ drawing object
	 * @param fovy field of view angle, in degrees, in the Y direction
	 * @param aspect ratio that determines the field of view in the X direction
	 * @param zNear distance from the viewer to the near clipping plane 
	 * @param zFar distance from the viewer to the far clipping plane
	 */
	public static void setPerspective(GL10 gl, float fovy, float aspect, float zNear, float zFar) {
		// fovy is in degrees and halved: 90 degrees gives pi/4, tan 1, so h equals zNear.
		float h = (float)Math.tan(fovy * (Math.PI / 360.0)) * zNear;
		float w = h * aspect;
		gl.glFrustumf(-w, w, -h, h, zNear, zFar);
	}

    public static void lookAt(GL10 gl, float eyeX, float eyeY, float eyeZ,
            float centerX, float centerY) {
        float upX = 0, upY = 1, upZ = 0;

        // Same algorithm as gluLookAt, with centerZ = 0 and up = (0, 1, 0).

        float fx = centerX - eyeX;
        float fy = centerY - eyeY;
        float fz = 0 - eyeZ;

        // Normalize f
        float rlf = 1.0f / Matrix.length(fx, fy, fz);
        fx *= rlf;
        fy *= rlf;
        fz *= rlf;

        // compute s = f x up (x means "cross product")
        float sx = fy * upZ - fz * upY;
        float sy = fz * upX - fx * upZ;
        float sz = fx * upY - fy * upX;

        // and normalize s
        float rls = 1.0f / Matrix.length(sx, sy, sz);
        sx *= rls;
        sy *= rls;
        sz *= rls;

        // compute u = s x f
        float ux = sy * fz - sz * fy;
        float uy = sz * fx - sx * fz;
        float uz = sx * fy - sy * fx;

        // Column-major: s, u and -f form the rows of the rotation.
        matrix[0] = sx;
        matrix[1] = ux;
        matrix[2] = -fx;
        matrix[3] = 0.0f;

        matrix[4] = sy;
        matrix[5] = uy;
        matrix[6] = -fy;
        matrix[7] = 0.0f;

        matrix[8] = sz;
        matrix[9] = uz;
        matrix[10] = -fz;
        matrix[11] = 0.0f;

        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;

        // The rotation is multiplied onto the current matrix first, then the eye is moved to the
        // origin.
        gl.glMultMatrixf(matrix, 0);
        gl.glTranslatef(-eyeX, -eyeY, -eyeZ);
    }
}
