/*
 * Holds an RGBA color in two forms: 16.16 fixed-point components, which writeTo puts into an int
 * buffer as four values matching getByteSize, and one packed int with 8 bits per channel, which
 * getPackedNative reorders. Both set and setAlpha update the two forms together, so they stay in
 * step. interpolate reads the fixed-point form back as floats and writes the result through set.
 */
package com.fenrelio.glu;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class Color4Fixed implements BufferElement {
    /**
     * Laid out as AARRGGBB; e.g. set(0.2f, 0.4f, 0.6f, 1.0f) gives 0xFF336699.
     */
    private int packedColor;
    /**
     * 16.16 fixed point, so 1.0 is stored as 65536.
     */
    private int r, g, b, a;
    
    public Color4Fixed() {
    }
    
    public Color4Fixed(float r, float g, float b) {
        this(r, g, b, (byte)0);
    }
    
    /**
     * The reserved byte is not used; alpha is set to 1.0.
     */
    public Color4Fixed(float r, float g, float b, byte reserved) {
        this.set(r, g, b, 1.0f);
    }
    
    public final int getByteSize() {
        return 16;
    }

    /**
     * Linearly interpolates between two colors, clamping {@code amount} to [0,1].
     * A new color is created if {@code result} is null.
     */
    public static Color4Fixed interpolate(Color4Fixed start, Color4Fixed end, float amount, Color4Fixed result) {
        if(result == null)
            result = new Color4Fixed();
        result.set(GlUtil.clampedLerp(GlUtil.fixedToFloat(start.r), GlUtil.fixedToFloat(end.r), amount),
                GlUtil.clampedLerp(GlUtil.fixedToFloat(start.g), GlUtil.fixedToFloat(end.g), amount),
                GlUtil.clampedLerp(GlUtil.fixedToFloat(start.b), GlUtil.fixedToFloat(end.b), amount),
                GlUtil.clampedLerp(GlUtil.fixedToFloat(start.a), GlUtil.fixedToFloat(end.a), amount));
        return result;
    }
    
    private static int clampToByte(float value) {
        // Truncates toward zero and caps only at the top: 0.5 gives 127, 1.2 gives 255.
        int temp = (int)(255 * value);
        if (temp > 255) {
            temp = 255;
        }
        return temp;
    }
    
    public final void setAlpha(float alpha) {
        this.a = GlUtil.floatToFixed(alpha);
        // Keeps the low 24 RGB bits and replaces only the alpha byte.
        this.packedColor = (this.packedColor & 0xFFFFFF) | (clampToByte(alpha) << 24);
    }
    
    public final void set(float r, float g, float b, float alpha) {
        this.r = GlUtil.floatToFixed(r);
        this.g = GlUtil.floatToFixed(g);
        this.b = GlUtil.floatToFixed(b);
        this.a = GlUtil.floatToFixed(alpha);
        this.packedColor = ((clampToByte(alpha) << 24) | (clampToByte(r) << 16) | (clampToByte(g) << 8) | clampToByte(b));
    }
    
    public final void writeTo(Buffer buf) {
        IntBuffer intbuf = (IntBuffer)buf;
        intbuf.put(r);
        intbuf.put(g);
        intbuf.put(b);
        intbuf.put(a);
    }
    
    public final int getPackedNative() {
        if (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()) {
            // packedColor = AARRGGBB
            int A = (packedColor >> 24) & 0xFF;
            int R = (packedColor >> 16) & 0xFF;
            int G = (packedColor >> 8) & 0xFF;
            int B = (packedColor >> 0) & 0xFF;
            // Returns AABBGGRR so that the little-endian bytes in memory read R, G, B, A;
            // 0xFF336699 becomes 0xFF996633.
            return (A << 24) | (B << 16) | (G << 8) | R;
        } else {
            // packedColor = AARRGGBB, rotated to RRGGBBAA
            return ((packedColor << 8) & 0xFFFFFF00) | ((packedColor >> 24) & 0xFF);
        }
    }
    
    /**
     * Reads back through fixed point, so values come back rounded: 0.3f is stored as 19660 and
     * reads as about 0.29999.
     */
    public final float getR() {
        return GlUtil.fixedToFloat(r);
    }
    
    public final float getG() {
        return GlUtil.fixedToFloat(g);
    }
    
    public final float getB() {
        return GlUtil.fixedToFloat(b);
    }
    
    public final float getA() {
        return GlUtil.fixedToFloat(a);
    }
}
