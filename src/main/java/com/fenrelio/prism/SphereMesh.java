/*
 * Builds a unit sphere once, as GL_FIXED vertex and texture-coordinate buffers plus a short index
 * buffer of triangles, and draws it with OpenGL ES 1.0 fixed-function calls. Vertices are laid out
 * column by column: detail+1 longitude columns of detail/2-1 rings, then one south and one north
 * pole copy per column, so each cap triangle gets its own texture coordinate. Since every position
 * is a unit vector, draw reuses the vertex buffer as normals and as 3-component texture
 * coordinates.
 */
package com.fenrelio.prism;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import com.fenrelio.glu.GlUtil;

public final class SphereMesh {

    private IntBuffer vertexBuffer, texCoordBuffer;
    private ShortBuffer indexBuffer;

    public SphereMesh(int detail) {
        // The sizes match the fill exactly: for detail 8, 9 columns of 3 ring vertices plus 9
        // south and 9 north pole copies give 45 vertices.
        final int[] vertices = new int[(detail + 1) * (detail / 2 + 1) * 3];
        final int[] texCoords = new int[(detail + 1) * (detail / 2 + 1) * 2];

        int vertIndex = 0;
        int texIndex = 0;

        for (int i = 0; i <= detail; i++) {
            // theta runs from 0 to 2π inclusive, so column detail repeats the positions of column
            // 0 with u of 1 instead of 0, and the last strip interpolates u up to 1 rather than
            // back to 0.
            float theta = (float) (2.0f * Math.PI * i / detail);
            // j skips 0 and detail/2, the poles, so vertex (i, j) sits at index
            // i*(detail/2-1)+j-1.
            for (int j = 1; j <= detail / 2 - 1; j++) {
                // For detail 8 the rings sit at -45°, 0° and 45°, with v rising from the south to
                // the north as the pole copies below expect.
                float phi = (float) (Math.PI * j / (detail / 2) - Math.PI / 2);
                float x = (float) (Math.cos(phi) * Math.cos(theta));
                float y = (float) (Math.sin(phi));
                float z = (float) (Math.cos(phi) * Math.sin(theta));
                float tx = (float) i / detail;
                float ty = (float) j / (detail / 2);

                vertices[vertIndex++] = GlUtil.floatToFixed(x);
                vertices[vertIndex++] = GlUtil.floatToFixed(y);
                vertices[vertIndex++] = GlUtil.floatToFixed(z);

                texCoords[texIndex++] = GlUtil.floatToFixed(tx);
                texCoords[texIndex++] = GlUtil.floatToFixed(ty);
            }
        }

        // south pole vertices, one per longitude
        for (int i = 0; i <= detail; i++, vertIndex += 3, texIndex += 2) {
            vertices[vertIndex] = GlUtil.FIXED_ZERO;
            vertices[vertIndex + 1] = -GlUtil.FIXED_ONE;
            vertices[vertIndex + 2] = GlUtil.FIXED_ZERO;
            // u lies halfway between columns i and i+1, the two columns that the cap triangle at i
            // joins.
            texCoords[texIndex] = GlUtil.floatToFixed((i + 0.5f) / detail);
            texCoords[texIndex + 1] = GlUtil.FIXED_ZERO;
        }

        // north pole vertices, one per longitude
        for (int i = 0; i <= detail; i++, vertIndex += 3, texIndex += 2) {
            vertices[vertIndex] = GlUtil.FIXED_ZERO;
            vertices[vertIndex + 1] = GlUtil.FIXED_ONE;
            vertices[vertIndex + 2] = GlUtil.FIXED_ZERO;
            texCoords[texIndex] = GlUtil.floatToFixed((i + 0.5f) / detail);
            texCoords[texIndex + 1] = GlUtil.FIXED_ONE;
        }

        // detail/2-2 quads per column plus one cap per column and pole, two triangles per term,
        // three indices each: 144 for detail 8.
        final short[] indices = new short[(detail * (detail / 2 - 2) + detail) * 2 * 3];
        int indIndex = 0;
        // First south pole index, right after all ring vertices. northPole is the first north pole
        // index.
        int southPole = (detail + 1) * (detail / 2 - 1);
        int northPole = (detail + 1) * (detail / 2);

        for (int i = 0; i < detail; i++, southPole++, northPole++) {

            // iA and iB are the southernmost ring vertices of columns i and i+1; adding detail/2-2
            // reaches their northernmost ones, so with detail 4 both caps share the single ring.
            final int iA = i * (detail / 2 - 1);
            final int iB = (i + 1) * (detail / 2 - 1);

            indices[indIndex++] = (short) (southPole);
            indices[indIndex++] = (short) (iA);
            indices[indIndex++] = (short) (iB);

            indices[indIndex++] = (short) (northPole);
            indices[indIndex++] = (short) (iB + detail / 2 - 2);
            indices[indIndex++] = (short) (iA + detail / 2 - 2);
        }

        for (int i = 0; i < detail; i++) {
            final int iBase = i * (detail / 2 - 1);
            final int iNext = (i + 1) * (detail / 2 - 1);
            // Two triangles per quad between neighbouring rings. Their vertex order sets the
            // winding: like the caps', counter-clockwise as seen from outside.
            for (int j = 1; j < detail / 2 - 1; j++) {
                indices[indIndex++] = (short) (iBase + j - 1);
                indices[indIndex++] = (short) (iBase + j);
                indices[indIndex++] = (short) (iNext + j - 1);

                indices[indIndex++] = (short) (iNext + j - 1);
                indices[indIndex++] = (short) (iBase + j);
                indices[indIndex++] = (short) (iNext + j);
            }
        }

        vertexBuffer = GlUtil.allocIntBuffer(vertices.length);
        texCoordBuffer = GlUtil.allocIntBuffer(texCoords.length);
        indexBuffer = GlUtil.allocShortBuffer(indices.length);

        vertexBuffer.put(vertices);
        // Each put advances the buffer position, and GL reads from the current position, so each
        // buffer is rewound to 0.
        vertexBuffer.position(0);
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
        indexBuffer.put(indices);
        indexBuffer.position(0);
    }

    /**
     * Draws with one texture on the current unit, fed from the UV buffer, or for texture3D from
     * the positions as 3-component coordinates; the color is reset to white and blending turned
     * off first.
     */
    private void drawWithTexture(GL10 gl, int texture, boolean withNormals, boolean texture3D) {

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (withNormals) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glDisable(GL10.GL_BLEND);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        if (withNormals) {
            // On a unit sphere each position is its own outward normal, so the vertex buffer
            // doubles as the normal array.
            gl.glNormalPointer(GL10.GL_FIXED, 0, vertexBuffer);
        }
        if (texture3D) {
            gl.glTexCoordPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        } else {
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
        }

        gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
    }

    /**
     * A negative id means no texture: with neither the sphere is drawn untextured, with one it
     * goes through drawWithTexture, and with both texture3D goes on unit 1 and texture on unit 0.
     */
    public final void draw(GL10 gl, int texture, int texture3D, boolean withNormals) {
        if (texture3D < 0) {
            if (texture < 0) {
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                if (withNormals) {
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                } else {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                }
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);

                if (withNormals) {
                    gl.glNormalPointer(GL10.GL_FIXED, 0, vertexBuffer);
                }

                gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
            } else {
                drawWithTexture(gl, texture, withNormals, false);
            }
        } else {
            if (texture < 0) {
                drawWithTexture(gl, texture3D, withNormals, true);
            } else {
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                if (withNormals) {
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                } else {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                }
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

                gl.glActiveTexture(GL10.GL_TEXTURE1);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture3D);
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

                gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
                if (withNormals) {
                    gl.glNormalPointer(GL10.GL_FIXED, 0, vertexBuffer);
                }
                // glActiveTexture chose the unit for enable and bind; glClientActiveTexture
                // separately chooses whose coordinate array is set, positions for unit 1 and UVs
                // for unit 0.
                gl.glClientActiveTexture(GL10.GL_TEXTURE1);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glTexCoordPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
                gl.glClientActiveTexture(GL10.GL_TEXTURE0);
                gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);

                gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);

                // Unit 1 is unbound and disabled and its coordinate array turned off, with unit 0
                // active again, so later single-texture draws do not also sample it.
                gl.glActiveTexture(GL10.GL_TEXTURE1);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                gl.glClientActiveTexture(GL10.GL_TEXTURE1);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glClientActiveTexture(GL10.GL_TEXTURE0);
            }
        }
    }
}
