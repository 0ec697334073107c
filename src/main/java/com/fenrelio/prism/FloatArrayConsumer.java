/*
 * Callback taking a float array; implementations decide what it does.
 */
package com.fenrelio.prism;

interface FloatArrayConsumer {

    void apply(float[] data);
}
