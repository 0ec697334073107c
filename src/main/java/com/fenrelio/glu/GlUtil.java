package com.fenrelio.glu;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * OpenGL ES Utility Class.
 */
public final class GlUtil {
    /**
     * Fixed point number 0.0.
     */
    public static final int FIXED_ZERO = 0;
    
    /**
     * Fixed point number 1.0.
     */
    public static final int FIXED_ONE = 65536;
    
    /**
     * Linearily interpolates between two points.<br>
     * This method clamps {@code t}, that is, if it is outside the range
     * [0,1], the nearest end value is returned.
     *
     * @param a start value
     * @param b end value
     * @param t factor
     * @return linear interpolation
     */
    public static float clampedLerp(float a, float b, float t) {
        if (t < 0.0f) {
            return a;
        } else if (t > 1.0f) {
            return b;
        }
        // For example a=2, b=4, t=0.25 gives 2.5.
        return (b - a) * t + a;
    }

    /**
     * Fixed point to float conversion.
     *
     * @param fix Fixed point value
     * @return converted value
     */
    public static float fixedToFloat(int fix) {
        // 16.16 fixed point: 65536 is 1.0, so 32768 gives 0.5.
        return fix / (float)FIXED_ONE;
    }
    
    /**
     * Float to fixed point conversion.
     *
     * @param f value to convert
     * @return converted value
     */
    public static int floatToFixed(float f) {
        // The cast truncates toward zero: 0.99999f gives 65535. Magnitudes of 32768 or more
        // saturate at Integer.MAX_VALUE or MIN_VALUE.
        return (int)(f * FIXED_ONE);
    }

    /**
     * Loads a given bitmap as 2D texture with all of its mipmap levels and
     * returns the texture name/id. The given bitmap is recycled.
     *
     * @param gl the OpenGL 1.0+ graphics object
     * @param bitmap the bitmap containing the texture image
     * @return the texture name/id
     */
    public static int loadTexture(GL10 gl, Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] temp = new int[1];
        gl.glGenTextures(1, temp, 0);
        int textureName = temp[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);

        int level = 0;
        // Each pass uploads one level and halves both sides, a side that reached 1 staying 1,
        // stopping after the 1x1 level; a 64x16 bitmap gives 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and
        // 1x1.
        while (height > 0 || width > 0) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);

            if ((height == 1) && (width == 1)) {
                // The caller's bitmap, or the latest scaled copy, is recycled here or after
                // scaling, so the caller must not reuse it.
                bitmap.recycle();
                break;
            }

            // Create next mipmap level
            level++;
            height = Math.max(height / 2, 1);
            width = Math.max(width / 2, 1);
            
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // The larger level is freed only after the smaller copy has been made from it.
            bitmap.recycle();
            bitmap = bitmap2;
        }

        return textureName;
    }

	/**
	 * Creates a new vertex buffer object and uploads the given {@code data} to
     * the target buffer object.
     *
	 * @param gl the OpenGL 1.1 graphics object
	 * @param data the fixed point buffer containing the buffer data
	 * @return the buffer object name
	 */
	public static int uploadBuffer(GL11 gl, IntBuffer data) {
        int[] temp = new int[1];
		gl.glGenBuffers(1, temp, 0);
		int bufferID = temp[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferID);
        // capacity counts ints of four bytes; the whole capacity is uploaded whatever the limit
        // is.
        int size = data.capacity() * 4;
        // Rewind so the upload starts at element 0 even if the buffer was just filled.
        data.position(0);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, size, data, GL11.GL_STATIC_DRAW);
        // Unbind so later client-side array pointers are not read as offsets into this buffer
        // object.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		return bufferID;
	}

    /**
     * Writes custom structs to a new direct fixed point buffer one after
     * another. The buffer is sized from the byte size of the first element.
     *
     * @param elements a list of {@link BufferElement}
     * @return the new {@link IntBuffer}
     */
    public static IntBuffer interleave(List elements) {
        Iterator it;
        if (!elements.isEmpty()) {
            // Every element is assumed to have the first element's byte size; 100 Vector3Fixed
            // elements allocate 1200 bytes.
            ByteBuffer buf = ByteBuffer.allocateDirect(elements.size() * ((BufferElement)elements.get(0)).getByteSize());
            // Native order so GL reads the ints as they were written.
            buf.order(ByteOrder.nativeOrder());
            IntBuffer intbuf = buf.asIntBuffer();
            it = elements.iterator();
            
            while(it.hasNext()) {
                ((BufferElement)it.next()).writeTo(intbuf);
            }
            
            // Position is left after the last written int, not rewound.
            return intbuf;
        }
        else
            throw new IllegalArgumentException("Empty elements list passed");
    }
    
    public static IntBuffer toIntBuffer(int[] data) {
        IntBuffer ib = allocIntBuffer(data.length);
	    // The bulk put advances the position, so it is reset to 0 before the buffer is handed to
	    // GL.
	    ib.put(data);
	    ib.position(0);
	    return ib;
	}
    
    public static ShortBuffer toShortBuffer(short[] data) {
        ShortBuffer sb = allocShortBuffer(data.length);
        // Rewind after the bulk put so readers start at the first element.
        sb.put(data);
        sb.position(0);
        return sb;
    }

	/**
	 * Draws a texture.
     *
	 * @param gl the OpenGL 1.0+ graphics object
     * @param textureName the texture name/id
	 * @param x the x-translation
	 * @param y the y-translation
	 * @param width the drawn width
	 * @param height the drawn height
	 * @param crop the crop rect in the {@code (x,y,w,h)} format
	 */
	public static void drawTexture(GL10 gl, int textureName, int x, int y, int width, int height, int[] crop) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		gl.glEnable(GL10.GL_TEXTURE_2D);
        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
        ((GL11Ext)gl).glDrawTexiOES(x, y, 0, width, height);
	}

	/**
	 * Creates a direct &quot;fixed point&quot; buffer.
     *
	 * @param size number of fixed point elements
	 * @return the newly allocated direct buffer
	 */
	public static IntBuffer allocIntBuffer(int size) {
		// Direct and in native order so GL can read it; size counts ints of four bytes each.
		ByteBuffer vbb = ByteBuffer.allocateDirect(size * 4);
		vbb.order(ByteOrder.nativeOrder());
		return vbb.asIntBuffer();
	}
    
    public static ShortBuffer allocShortBuffer(int size) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(size * 2);
        vbb.order(ByteOrder.nativeOrder());
        return vbb.asShortBuffer();
    }
}
