/*
 * A 2D point converted once to 16.16 fixed point and written as two ints, 8 bytes, matching
 * getByteSize.
 */
package com.fenrelio.glu;

import java.nio.Buffer;
import java.nio.IntBuffer;

public final class Vertex2Fixed implements BufferElement {
    private int x;
    private int y;

    /**
     * E.g. (0.5, -1) is stored as 32768 and -65536.
     */
    public Vertex2Fixed(float x, float y) {
        this.x = GlUtil.floatToFixed(x);
        this.y = GlUtil.floatToFixed(y);
    }
    
    public final int getByteSize() {
        return 8;
    }
    
    public final void writeTo(Buffer buf) {
        IntBuffer intbuf = (IntBuffer)buf;
        intbuf.put(x);
        intbuf.put(y);
    }
}
