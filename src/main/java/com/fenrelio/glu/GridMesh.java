/*
 * Builds a two-by-two grid of textured vertices (one cell) whose triangle index list is fixed in
 * the constructor. Callers place each vertex and its texture coordinate with setVertex, may upload
 * positions, coordinates and indices into three GL 1.1 buffer objects, and then draw between
 * setArrays and clearArrays. Once uploadBuffers has created the buffer objects, draw uses them,
 * and it uses the client arrays otherwise. Vertices should therefore be set before uploading,
 * since later edits are not copied into the buffer objects.
 */
package com.fenrelio.glu;

import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GridMesh {
    // grid size in vertices
    private int columns = 2, rows = 2; 
    /**
     * x, y, z per vertex, indexed by row * columns + column; positionBuffer wraps this same array.
     */
    private float positions[] = new float[columns * rows * 3];
    private FloatBuffer positionBuffer = FloatBuffer.wrap(positions);
    private int vertexBufferId;
    /**
     * u, v per vertex, in the same vertex order as positions.
     */
    private float texCoords[] = new float[columns * rows * 2];
    private FloatBuffer texCoordBuffer = FloatBuffer.wrap(texCoords);
    private int texCoordBufferId;
    /**
     * Indices are 16-bit chars, matching GL_UNSIGNED_SHORT in draw and the capacity * 2 byte count
     * in uploadBuffers.
     */
    private CharBuffer indexBuffer;    
    private int indexCount;
    private int indexBufferId;
    
    public GridMesh() {
        // two triangles per grid cell
        indexCount = (columns - 1) * (rows - 1) * 3 * 2;
        // With the 2 by 2 grid, indexCount is 1 * 1 * 6 = 6.
        char indices[] = new char[indexCount];
        int index = 0;
        int c = columns - 1, r = rows - 1;
        for (int row = 0; row < r; ++row) {
            for (int col = 0; col < c; ++col) {
                // For row 0, col 0 the corners are 0, 1, 3 and 2, giving triangles (0, 2, 1) and
                // (1, 2, 3).
                char topLeft = (char)((row * columns) + col);
                char topRight = (char)((row * columns) + col + 1);
                char bottomRight = (char)(((row + 1) * columns) + col + 1);
                char bottomLeft = (char)(((row + 1) * columns) + col);
                
                // upper left; both triangles run counter-clockwise with row 0 on top
                indices[index++] = topLeft;
                indices[index++] = bottomLeft;
                indices[index++] = topRight;
                // lower right
                indices[index++] = topRight;
                indices[index++] = bottomLeft;
                indices[index++] = bottomRight;
            }
        }

        indexBuffer = CharBuffer.wrap(indices);
        // Zero means nothing has been uploaded; both uploadBuffers and draw test it.
        vertexBufferId = 0; // buffer objects are created in uploadBuffers
    }

    public final void setVertex(int i, int j, float x, float y, float u, float v) {
        if(i < 0 || i >= columns) throw new IllegalArgumentException("i");
        if(j < 0 || j >= rows) throw new IllegalArgumentException("j");
        
        // i is the column and j the row; e.g. i = 1, j = 1 gives vertex 3, positions 9 to 11 and
        // texture coordinates 6 and 7.
        int index = (j * columns) + i;
        positions[index * 3] = x;
        positions[index * 3 + 1] = y;
        // z is set to 0, so the grid lies in the z = 0 plane.
        positions[index * 3 + 2] = 0.0f;
        
        texCoords[index * 2] = u;
        texCoords[index * 2 + 1] = v;
    }
    
    public final void uploadBuffers(final GL10 gl) {
        // Runs only once, because the nonzero id skips it afterwards; for a GL10 that is not a
        // GL11 nothing is created, and draw keeps using the client arrays.
        if(this.vertexBufferId == 0 && gl instanceof GL11) {
            GL11 gl11 = (GL11)gl;
            int[] temp = new int[1];
        	gl11.glGenBuffers(1, temp, 0);
            this.vertexBufferId = temp[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
            // Sizes are in bytes: 12 floats * 4 = 48 here, 8 * 4 = 32 for the texture coordinates
            // and 6 * 2 = 12 for the indices.
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, positionBuffer.capacity() * 4, positionBuffer, GL11.GL_STATIC_DRAW);
            
        	gl11.glGenBuffers(1, temp, 0);
            this.texCoordBufferId = temp[0];
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GL11.GL_STATIC_DRAW);
            // Unbinding stops later client-array pointers from being read as offsets into this
            // buffer.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            
        	gl11.glGenBuffers(1, temp, 0);
            this.indexBufferId = temp[0];
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GL11.GL_STATIC_DRAW);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }
    
    /** Turns on the client arrays a mesh is drawn from; textured adds the texture coordinates. */
    public static void setArrays(GL10 gl, boolean textured) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (textured) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    public static void clearArrays(GL10 gl) {
        // Disables both arrays whether or not setArrays enabled the texture coordinates.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Draws the grid's triangles from the arrays that setArrays turned on: from its buffer objects
     * once uploadBuffers made them, else from its own arrays.
     */
    public final void draw(GL10 gl) {
        if (vertexBufferId != 0) {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
            // With a buffer bound, the last argument is a byte offset into that buffer, so 0 means
            // its start.
            gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
            gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            gl11.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
            // Unbound so that later draws passing client arrays read from memory instead of
            // treating them as offsets into these buffers.
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        } else {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positionBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    /**
     * Returns the live array, not a copy; edits reach the client-array draw path through
     * texCoordBuffer, but not the uploaded buffer objects.
     */
    public final float[] getTexCoords() {
        return texCoords;
    }
}
