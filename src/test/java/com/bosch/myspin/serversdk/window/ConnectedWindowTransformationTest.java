/*
 * Drives a WindowTransformer built on ConnectedWindowTransformation over a real Robolectric
 * activity window. Transforming must give the window a fixed 800x480 size, the fullscreen and
 * keep-screen-on flags, and no window animation. Restoring must bring back full-size layout, clear
 * both flags, and return the animation that was set beforehand.
 */
package com.bosch.myspin.serversdk.window;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.myspin.serversdk.window2.WindowTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectedWindowTransformationTest {

    /**
     * Only these two bits are checked; masking with FLAGS ignores whatever other flags the
     * activity window already carries.
     */
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Test
    public void resizesFullScreenAndRestores() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // A nonzero animation is set first, so the restore step can show that the earlier value
        // comes back rather than staying 0.
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        WindowTransformer transformer = new WindowTransformer(new ConnectedWindowTransformation(800, 480));

        transformer.transformWindow(window);
        WindowManager.LayoutParams attributes = window.getAttributes();
        assertEquals(800, attributes.width);
        assertEquals(480, attributes.height);
        assertEquals(FLAGS, attributes.flags & FLAGS);
        assertEquals(0, attributes.windowAnimations);

        transformer.restoreWindow(window);
        attributes = window.getAttributes();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attributes.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attributes.height);
        assertEquals(0, attributes.flags & FLAGS);
        assertEquals(android.R.style.Animation_Dialog, attributes.windowAnimations);
    }
}
