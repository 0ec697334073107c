/*
 * A test harness that builds Main with Robolectric and then runs its game loop by hand. frames
 * advances the main looper 20 ms and draws once per step, tilt feeds accelerometer events, and tap
 * and touch send touches through the GL view. Main's accelerometer sampler thread is interrupted
 * and joined before each use, so its values reach the game only from frames, on every second
 * frame. field reads private state by reflection for the tests.
 */
package com.fenrelio.prism;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import glstub.StubGL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Runs Main as a player would: its GL view's renderer is driven frame by frame with the stand-in
 * GL, the device is tilted through the accelerometer and the cube is touched on the GL view.
 */
final class Play {
	/**
	 * These are the surface width and height passed to the game when it is created.
	 */
	static final int WIDTH = 480, HEIGHT = 800;

	final ActivityController<Main> controller;
	final Main main;
	final GL10 gl = StubGL.create();
	private final ShadowSensorManager sensors;
	private int frame;

	Play() {
		this(null);
	}

	Play(Intent intent) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		// The accelerometer is added before the activity is built, so it is present from Main's
		// start.
		sensors.addSensor(accelerometer());
		// Every media source is reported as 60000 ms long, so the music player can prepare and
		// play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
		// No GL thread runs, so the surface callbacks are called directly here with the stub GL.
		main.game.onSurfaceCreated(gl);
		main.game.onSurfaceChanged(WIDTH, HEIGHT);
	}

	private static Sensor accelerometer() {
		return org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	}

	/** Draws frames 20 ms apart, running what the main thread and the sampler have to do in between. */
	Play frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			AccelerometerSampler sampler = stopSamplerThread();
			// Only while the sampler is registered, every second frame hands its latest values to
			// the game (2 × 20 ms = 40 ms); clone gives the game its own copy of the array.
			if (sensors.hasListener(sampler) && ++frame % 2 == 0) {
				main.game.apply(((float[]) field(sampler, "sensorValues")).clone());
			}
			main.game.onDrawFrame(gl);
		}
		// Runs anything the last frame posted.
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** Holds the device tilted: the accelerometer's event goes to Main's sampler. */
	Play tilt(float x, float y) throws Exception {
		// The thread is ended first so that only frames pass these values on; z is held at 9.8,
		// roughly gravity.
		stopSamplerThread();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer()).setValues(new float[] { x, y, 9.8f }).build());
		return this;
	}

	/**
	 * The sampler's thread hands its values to the game every 40 ms of real time, however fast the
	 * frames run; the harness ends it and runs its loop in the frames' clock, so that a run repeats.
	 */
	private AccelerometerSampler stopSamplerThread() throws Exception {
		AccelerometerSampler sampler = (AccelerometerSampler) field(main, "sampler");
		// After interrupt and join, the thread is over when this returns; on a thread that has
		// already ended, both return at once.
		sampler.interrupt();
		sampler.join();
		return sampler;
	}

	/** Touches the cube's item with the given string on its face, and lets go. */
	Play tap(int stringId) throws Exception {
		Object overlay = field(main.game, "menuOverlay");
		for (ArrayList row : (ArrayList[]) field(overlay, "itemsByRow")) {
			// Null rows are skipped.
			for (Object item : row == null ? new ArrayList() : row) {
				if (((MenuItem) item).stringId == stringId) {
					// Presses at the item's centre, draws two frames, releases at the same point,
					// then draws two more frames.
					touch(MotionEvent.ACTION_DOWN, ((MenuItem) item).bounds.centerX(), ((MenuItem) item).bounds.centerY());
					frames(2);
					touch(MotionEvent.ACTION_UP, ((MenuItem) item).bounds.centerX(), ((MenuItem) item).bounds.centerY());
					return frames(2);
				}
			}
		}
		throw new AssertionError("no item " + stringId);
	}

	void touch(int action, float x, float y) {
		main.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static Object field(Object owner, String name) throws Exception {
		// Only fields declared on the object's own class are found, not inherited ones; a missing
		// name throws NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
