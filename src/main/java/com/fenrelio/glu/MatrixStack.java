/*
 * Keeps one 4x4 column-major matrix in a float array and builds a camera with it. setFrustum
 * replaces the matrix with a perspective projection, and applyView then multiplies in a fixed
 * look-at view and translation. Because setFrustum overwrites the matrix, it has to come before
 * applyView; getMatrix copies out the result.
 */
package com.fenrelio.glu;

import android.opengl.Matrix;

public final class MatrixStack {
    /**
     * Room for 32 matrices of 16 floats, but only the 16 at offset are read or written.
     */
    private float[] matrix = new float[32 * 16];
    private float[] scratch = new float[16 * 2];
  
    /**
     * Not reassigned in this class, so it stays 0.
     */
    private int offset;
    
    public MatrixStack() {
        loadIdentity();
    }
    
    public final void loadIdentity() {
        Matrix.setIdentityM(matrix, offset);
    }

    public final void setFrustum(float aspectRatio) {
        double fovy = Math.PI / 4.0;
        float zNear = 0.2f;
        float zFar = 10.2f;
        
        // top = 0.2 * tan(pi / 4) = 0.2, so with aspect 1.5 the near plane spans -0.3 to 0.3 in x
        // and -0.2 to 0.2 in y.
        float top = zNear * (float)Math.tan(fovy);
        float bottom = -top;
        float left = aspectRatio * bottom;
        float right = aspectRatio * top;
        
        Matrix.frustumM(matrix, offset, left, right, bottom, top, zNear, zFar);
    }
    
    public final void getMatrix(float[] m) {
        System.arraycopy(matrix, offset, m, 0, 16);
    }
    
    public final void applyView() {
        float centerX = 0.0f, centerY = 0.0f, centerZ = 0.0f;
        float eyeX = 0.0f, eyeY = 0.0f, eyeZ = 3.0f;
        float upX = 0.0f, upY = 1.0f, upZ = 0.0f;
        // With the eye at (0, 0, 3) looking at the origin, forward is (0, 0, -1), side is (1, 0,
        // 0) and up is (0, 1, 0), so lookMatrix works out to the identity.
        float inverseLength = 1.0f / Matrix.length(centerX - eyeX, centerY - eyeY, centerZ - eyeZ);
        float forwardX = (centerX - eyeX) * inverseLength;
        float forwardY = (centerY - eyeY) * inverseLength;
        float forwardZ = (centerZ - eyeZ) * inverseLength;
        float sideX = forwardY * upZ - forwardZ * upY;
        float sideY = forwardZ * upX - forwardX * upZ;
        float sideZ = forwardX * upY - forwardX * upX;
        inverseLength = 1.0f / Matrix.length(sideX, sideY, sideZ);
        float sideAxisX = sideX * inverseLength;
        float sideAxisY = sideY * inverseLength;
        float sideAxisZ = sideZ * inverseLength;
        float upAxisX = sideAxisY * forwardZ - sideAxisZ * forwardY;
        float upAxisY = sideAxisZ * forwardX - sideAxisX * forwardZ;
        float upAxisZ = sideAxisX * forwardY - sideAxisY * forwardX;

        // column-major look-at rotation
        float[] lookMatrix = {
            sideAxisX, upAxisX, -forwardX, 0.0f,
            sideAxisY, upAxisY, -forwardY, 0.0f,
            sideAxisZ, upAxisZ, -forwardZ, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        };

        
        // multMatrix
        System.arraycopy(matrix, offset, scratch, 0, 16);
        // multiplyMM needs its output kept apart from its inputs, so the current matrix is copied
        // to scratch first.
        Matrix.multiplyMM(matrix, offset, scratch, 0, lookMatrix, 0);
        
        // translateM multiplies the translation on the right, moving the scene 3 units away and
        // 0.15 down.
        Matrix.translateM(matrix, offset, 0.0f, -0.15f, -3.0f);      
    }
}
