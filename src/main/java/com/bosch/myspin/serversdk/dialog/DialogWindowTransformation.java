/*
 * Resizes a dialog window to a settable width and height and centers it. Before changing the
 * window, it saves the window's attributes so that restoring can put them all back.
 */
package com.bosch.myspin.serversdk.dialog;

import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.myspin.serversdk.window2.WindowTransformer;

/**
 * {@link WindowTransformer.Callback} implementation,
 * which resizes a dialog window and centers it.
 */
class DialogWindowTransformation implements WindowTransformer.Callback {

    /**
     * Package-private so that DialogHandler.setPreferredWindowSize can write the size directly;
     * the values are read on each transform.
     */
    int width;
    int height;

    public DialogWindowTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onWindowTransform(Window window, WindowManager.LayoutParams transformedWindowAttributes) {
        // The snapshot must be taken before setLayout and setGravity change the window, so that
        // the restore receives the original values.
        transformedWindowAttributes.copyFrom(window.getAttributes());
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onWindowRestore(Window window, WindowManager.LayoutParams windowAttributes) {
        // Writing back the whole saved attribute set undoes both the size and the gravity in one
        // step.
        window.setAttributes(windowAttributes);
    }

}
