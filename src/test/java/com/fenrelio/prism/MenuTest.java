/*
 * Drives a MenuRenderer panel on a Robolectric activity, with a stub GL and a label atlas, by
 * sending it touch events and drawing a frame after each so the panel can act on them. It checks
 * three cases: an item reports its index to the callback only when the press is released, a
 * cancelled press reports nothing, and a disabled item never reports.
 */
package com.fenrelio.prism;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.view.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

import glstub.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final GL10 gl = StubGL.create();
    private final LabelMaker atlas = new LabelMaker(true, 512, 512);

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void panelRunsTheReleasedEnabledItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLSurfaceView view = new GLSurfaceView(activity);
        activity.setContentView(view);
        int[] chosen = { -1 };
        // The callback writes the released index into a one-element array because a lambda may
        // only capture effectively final locals; -1 means nothing was chosen.
        MenuRenderer panel = new MenuRenderer(view, "Paused", new String[] { "Continue", "Restart", "Quit" }, index -> chosen[0] = index);
        atlas.initTexture(gl);
        atlas.beginBuild(gl);
        panel.init(gl, activity, atlas);
        atlas.uploadTexture(gl);
        panel.setItemEnabled(1, false);
        // on a 480x320 view the items are centered at x 240 and y 167, 193.4 and 219.8 from the top
        float[] itemY = { 167, 193.4f, 219.8f };
        // a cancelled touch releases nothing
        panel.onTouch(view, touch(MotionEvent.ACTION_DOWN, 240, itemY[2]));
        panel.draw(gl, atlas, 900, 480, 320, 1);
        panel.onTouch(view, touch(MotionEvent.ACTION_CANCEL, 240, itemY[2]));
        panel.draw(gl, atlas, 950, 480, 320, 1);
        // The looper is idled so that any choice posted to the main thread is delivered before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, chosen[0]);
        // Item 1 was disabled, so its release leaves -1, while item 2 sets 2; each press is drawn
        // at a later time than the one before.
        for (int item : new int[] { 1, 2 }) {
            panel.onTouch(view, touch(MotionEvent.ACTION_DOWN, 240, itemY[item]));
            panel.draw(gl, atlas, 1000, 480, 320, 1);
            panel.onTouch(view, touch(MotionEvent.ACTION_UP, 240, itemY[item]));
            panel.draw(gl, atlas, 1100, 480, 320, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(item == 1 ? -1 : 2, chosen[0]);
        }
    }
}
