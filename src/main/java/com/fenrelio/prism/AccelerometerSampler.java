/*
 * Feeds the latest three-axis sensor reading to a handler at a fixed pace. The sensor callback
 * stores values under the object's lock, and the thread wakes about every 40 ms, copies them under
 * that lock and calls the handler outside it until interrupted.
 */
package com.fenrelio.prism;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class AccelerometerSampler extends Thread implements         SensorEventListener {

	private float[] sensorValues = new float[3];
	
	private long intervalMs = 40;
	
	private FloatArrayConsumer handler;
	
	public AccelerometerSampler(FloatArrayConsumer handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final synchronized void onSensorChanged(SensorEvent event) {
		sensorValues[0] = event.values[0];
		sensorValues[1] = event.values[1];
		sensorValues[2] = event.values[2];
	}
	
	@Override
	public final void run() {
		try {
			float[] sensorVector = new float[3];
			while (true) {
				synchronized (this) {
					wait(intervalMs);
					sensorVector[0] = sensorValues[0];
					sensorVector[1] = sensorValues[1];
					sensorVector[2] = sensorValues[2];
				}

				// The same array is passed every time, so a handler that keeps the values must
				// copy them.
				handler.apply(sensorVector);
			}
		} catch (InterruptedException e) {
			// Task was terminated.
		}
	}
}
