package com.fenrelio.glu;

/**
 * Floating point representation of a rotation quaternion.
 */
public final class Quaternion {
    private float w;
    private float x;
    private float y;
    private float z;
    
    /**
     * Default constructor. Sets quaternion components to zero.
     */
    public Quaternion() {
        // This is the zero quaternion, not the identity; use identity() for no rotation.
        this(0.0f);
    }

    private Quaternion(float aW) {
        w = aW;
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
    }

    /**
     * Scale a quaternion.
     *
     * @param scale The scale factor.
     * @param q The quaternion to scale.
     * @param result the quaternion to which the result of the scaling operation is written.
     * @return {@code result}
     */
    public static Quaternion scale(float scale, Quaternion q, Quaternion result) {
        // result may be q itself, since each component is read before it is written.
        result.w = q.w * scale;
        result.x = q.x * scale;
        result.y = q.y * scale;
        result.z = q.z * scale;
        return result;
    }
    
    /**
     * Multiplies two quaternions.
     *
     * @param aLeft left multiplicand
     * @param aRight right multiplicand
     * @param result the quaternion to which the result of the multiplication is written.
     * @return {@code result}
     */
    public static Quaternion multiply(Quaternion aLeft, Quaternion aRight, Quaternion result) {
        final float q1w = aLeft.w;
        final float q1x = aLeft.x;
        final float q1y = aLeft.y;
        final float q1z = aLeft.z;

        final float q2w = aRight.w;
        final float q2x = aRight.x;
        final float q2y = aRight.y;
        final float q2z = aRight.z;

        // Quaternion product; order matters, so swapping aLeft and aRight gives a different result
        // for general rotations.
        final float rw = (q1w * q2w) - (q1x * q2x) - (q1y * q2y) - (q1z * q2z);
        final float rx = (q1w * q2x) + (q1x * q2w) + (q1y * q2z) - (q1z * q2y);
        final float ry = (q1w * q2y) - (q1x * q2z) + (q1y * q2w) + (q1z * q2x);
        final float rz = (q1w * q2z) + (q1x * q2y) - (q1y * q2x) + (q1z * q2w);

        // All inputs were read into locals first, so result may be the same object as either
        // operand.
        result.w = rw;
        result.x = rx;
        result.y = ry;
        result.z = rz;
        return result;
    }

    /**
     * Returns a new Quaternion set to the identity rotation (w=1, other
     * components 0).
     *
     * @return the identity rotation
     */
    public static Quaternion identity() {
        return new Quaternion(1.0f);
    }

    /**
     * Add two quaternions. 
     *
     * <p>These may be arbitrary quaternions.
     *
     * @param aLeft left addend
     * @param aRight right addend
     * @param result the quaternion to which the result of the sum operation is written.
     * @return {@code result}
     */
    public static Quaternion add(Quaternion aLeft, Quaternion aRight, Quaternion result) {
        // result may be either addend, because each component depends only on the same component
        // of the inputs.
        result.w = aLeft.w + aRight.w;
        result.x = aLeft.x + aRight.x;
        result.y = aLeft.y + aRight.y;
        result.z = aLeft.z + aRight.z;
        return result;
    }

    /**
     * Obtains an axis angle representation of the rotation represented by
     * this quaternion.
     *
     * @param axis the axis if rotation
     * @return the rotation angle in radians
     */
    public final float toAxisAngle(Vector3Fixed axis) {
        float scalelen2 = x * x + y * y + z * z;

        float angle;

        // Below this squared length, about 1e-5 in length, the axis is undefined, so a zero angle
        // about the x axis is reported.
        if(scalelen2 > 9.9999994e-11f) {
            // w must lie in [-1, 1]; outside it acos returns NaN, and so does the angle.
            angle = 2.0f * (float) Math.acos(w);
            float invscalelen = 1.0f / (float) Math.sqrt(scalelen2);
            axis.x = x * invscalelen;
            axis.y = y * invscalelen;
            axis.z = z * invscalelen;
        }
        else {
            angle = 0.0f;
            axis.x = 1.0f;
            axis.y = 0.0f;
            axis.z = 0.0f;
        }

        return angle;
    }

    /**
     * Normalizes this quaternion (ensures that the magnitude of 1).
     */
    public final void normalize() {
        float datlen = (float)Math.sqrt(w * w + x * x + y * y + z * z);
        // A zero quaternion has no direction, so it becomes the identity instead of being divided
        // by zero.
        if(datlen == 0.0f) {
            w = 1.0f;
            x = 0.0f;
            y = 0.0f;
            z = 0.0f;
        }
        else {
            float invdatlen = 1.0f / datlen;
            x *= invdatlen;
            y *= invdatlen;
            z *= invdatlen;
            w *= invdatlen;
        }
    }

    /**
     * Sets this quaternion. The Z component is set to zero.
     *
     * @param aW W component (real part)
     * @param aX X component (imaginary part)
     * @param aY Y component (imaginary part)
     */
    public final void set(float aW, float aX, float aY) {
        w = aW;
        x = aX;
        y = aY;
        z = 0.0f;
    }
}
