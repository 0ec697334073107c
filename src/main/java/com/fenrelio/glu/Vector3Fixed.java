package com.fenrelio.glu;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * <p>Mutable 3-dimensional vector class that is written to buffers as fixed point values.
 */
public final class Vector3Fixed implements BufferElement {
    /**
     * Component.
     */
    public float x;

    /**
     * Component.
     */
    public float y;

    /**
     * Component.
     */
    public float z;

    /**
     * Create a new vector with all components set to zero.
     */
    public Vector3Fixed() {
        // Zero in every component converts to FIXED_ZERO.
        this(0.0f, 0.0f, 0.0f);
    }

    /**
     * Create a new vector using the specified components.
     *
     * @param aX component of this vector
     * @param aY component of this vector
     * @param aZ component of this vector
     */
    public Vector3Fixed(float aX, float aY, float aZ) {
        this.x = aX;
        this.y = aY;
        this.z = aZ;
    }

    /**
     * Get the byte size of this vector. Always returns 12.
     *
     * @return the size of this vector in bytes
     */
    public final int getByteSize() {
        // Three components of four bytes each, because writeTo emits one 16.16 fixed point int per
        // component.
        return 12;
    }

    /**
     * Set the components of this vector to the given values.
     *
     * @param aX value to set on this vector
     * @param aY value to set on this vector
     * @param aZ value to set on this vector
     */
    public final void set(float aX, float aY, float aZ) {
        this.x = aX;
        this.y = aY;
        this.z = aZ;
    }

    /* (non-Javadoc)
     * @see com.fenrelio.glu.BufferElement#writeTo(java.nio.Buffer)
     */
    public final void writeTo(Buffer buf) {
        // The buffer must be an IntBuffer; any other Buffer subtype throws ClassCastException
        // here.
        writeTo((IntBuffer)buf);
    }

    /**
     * Write components to a fixed point buffer.
     *
     * @param intbuf buffer to write the data to
     */
    public final void writeTo(IntBuffer intbuf) {
        intbuf.put(GlUtil.floatToFixed(x));
        intbuf.put(GlUtil.floatToFixed(y));
        intbuf.put(GlUtil.floatToFixed(z));
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object obj) {
        if(obj instanceof Vector3Fixed) {
            Vector3Fixed other = (Vector3Fixed)obj;
            // Compares fixed point values, so floats that truncate to the same 16.16 value are
            // equal; for example 1.0f and 1.000001f both give 65536.
            return GlUtil.floatToFixed(this.x) == GlUtil.floatToFixed(other.x)
                && GlUtil.floatToFixed(this.y) == GlUtil.floatToFixed(other.y)
                && GlUtil.floatToFixed(this.z) == GlUtil.floatToFixed(other.z);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Built from the same fixed values as equals, so equal vectors always hash alike.
        return GlUtil.floatToFixed(x)
            + GlUtil.floatToFixed(y)
            + GlUtil.floatToFixed(z);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
