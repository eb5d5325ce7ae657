/*
 * Turns a window into a fullscreen window of a preferred size that keeps the screen on and has
 * animations turned off. onWindowTransform first copies the current attributes into the
 * LayoutParams it is given. onWindowRestore later receives those saved attributes and reapplies
 * only the width, the height, these two flags and the animation style. setPreferredWindowSize may
 * be called at any time, and the new size is used on the next transform.
 */
package com.bosch.myspin.serversdk.window;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.myspin.serversdk.window2.WindowTransformer;

/**
 * {@link WindowTransformer.Callback} implementation,
 * which transforms a Window into a full screen window of the preferred size.
 */
public class ConnectedWindowTransformation implements WindowTransformer.Callback {

    /** width of the window */
    private int width;

    /** height of the window */
    private int height;

    public ConnectedWindowTransformation(final int width, final int height) {
        setPreferredWindowSize(width, height);
    }

    /**
     * Sets the preferred Window size.
     * @param width Window width
     * @param height Window height
     */
    public void setPreferredWindowSize(final int width, final int height) {
        Log.v("MySpin:ConnectedWindowTransformation", "setPreferedWindowSize("+width+", "+height+")");
        this.width = width;
        this.height = height;
    }

    @Override
    public void onWindowTransform(final Window window, final WindowManager.LayoutParams transformedWindowAttributes) {
        // Copying first keeps the pre-transform values. Doing it after the setters would store the
        // transformed values for the restore.
        transformedWindowAttributes.copyFrom(window.getAttributes());

        Log.v("MySpin:ConnectedWindowTransformation", "onTransformWindow("+window+", "+transformedWindowAttributes.toString()+")");

        window.setLayout(width, height);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Passing 0 as the resource means no window animation style.
        window.setWindowAnimations(0);
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowRestore(final Window window, final WindowManager.LayoutParams restoredWindowAttributes) {
        Log.v("MySpin:ConnectedWindowTransformation", "onRestoreWindow("+window+", "+restoredWindowAttributes.toString()+")");

        window.setLayout(restoredWindowAttributes.width, restoredWindowAttributes.height);
        // setFlags changes only the bits in the mask. ANDing the saved flags with the bit gives
        // either that bit or 0, so each flag returns to its saved state. For example, saved flags
        // without FLAG_FULLSCREEN give setFlags(0, FLAG_FULLSCREEN), which clears it.
        window.setFlags(restoredWindowAttributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(restoredWindowAttributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setWindowAnimations(restoredWindowAttributes.windowAnimations);
    }
}
