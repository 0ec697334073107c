package com.fenrelio.glu;

import java.nio.Buffer;

/**
 * Interface for classes that may be written to a buffer.
 */
public interface BufferElement {
    /**
     * Get the size of this class written to a byte buffer.
     *
     * @return the size of this class in bytes
     */
    int getByteSize();
    
    /**
     * Writes this class to a given buffer.
     *
     * @param buf the buffer to write this class to
     */
    void writeTo(Buffer buf);
}
