/*
 * Shows a black fullscreen window while a head unit is connected, with one window per Context
 * cached in a static map. The constructor inflates a portrait and a landscape layout, sets up
 * window parameters and loads a logo bitmap rotated by -90 degrees, which all instances share.
 * show picks the layout for the current orientation and adds the root layout to the window manager
 * once. hide removes it and clears the attached flag, so a later show adds it again.
 */
package com.bosch.myspin.serversdk.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bosch.myspin.serversdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for showing a fullscreeen window while the head unit is connected.
 */
public class ConnectedStatusWindow {
    /**
     * Each entry holds its Context and views until release removes it; lookups use the Context's
     * equals and hashCode.
     */
    private static Map<Context, ConnectedStatusWindow> instances = new HashMap<Context, ConnectedStatusWindow>();
    private RelativeLayout rootLayout;

    private ViewGroup landscapeView;
    private ViewGroup portraitView;
    private ImageView logoView;
    private WindowManager windowManager;
    /**
     * Set by show after addView and cleared by hide. It stops the same root layout from being
     * added to the window manager twice.
     */
    private boolean attached = false;
    private Context context;
    private WindowManager.LayoutParams layoutParams;
    private static Bitmap logoBitmap;
    private final float dimBrightness = 0.1f;

    /**
     * A null context returns null and caches nothing. Repeated calls with the same context return
     * the same window.
     */
    public static ConnectedStatusWindow getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (!instances.containsKey(context)) {
            ConnectedStatusWindow instance = new ConnectedStatusWindow(context);
            instances.put(context, instance);
        }
        return instances.get(context);
    }

    /**
     * Only the map entry is dropped; hide is not called, so an attached window stays on screen. A
     * later getInstance for this context builds a new window.
     */
    public static void release(Context context) {
        if (instances.containsKey(context)) {
            instances.remove(context);
        }
    }

    private ConnectedStatusWindow(Context context) {

        this.context = context;
        rootLayout = new RelativeLayout(this.context);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        portraitView = (ViewGroup) inflater.inflate(R.layout.connected_status_screen_portrait, null);
        landscapeView = (ViewGroup) inflater.inflate(R.layout.connected_status_screen_landscape, null);
        // If rotation runs out of memory, the unrotated bitmap is kept and shared instead.
        if (logoBitmap == null) {
            // the rotated bitmap is shared by all instances
            logoBitmap =
                    rotateBitmap(((BitmapDrawable) this.context.getResources().getDrawable(
                            R.drawable.myspin_sdk_icon_connected)).getBitmap(), -90);
        }

        // Only the landscape view gets the rotated logo; the portrait view keeps what its layout
        // inflates.
        logoView = landscapeView.findViewById(R.id.connectedscreenimage_landscape_image);
        logoView.setImageBitmap(logoBitmap);

        layoutParams = new LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE // window does not take key input focus
                | LayoutParams.FLAG_KEEP_SCREEN_ON // prevents the screen from dimming
                | LayoutParams.FLAG_FULLSCREEN; // hides the status bar
        // The window asks for portrait orientation, but the content is still chosen from the
        // context's orientation when show runs.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;

        layoutParams.screenBrightness = dimBrightness; // a value between 0 and 1.0. -1 means no change
        layoutParams.buttonBrightness = dimBrightness;

        // Rotate this window without animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            layoutParams.rotationAnimation = LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        }

        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Rotates about the bitmap's centre. An angle of 0 or a null bitmap returns the input
     * unchanged. A -90 rotation of a 100x50 bitmap gives a 50x100 one. On OutOfMemoryError the
     * original is returned.
     */
    private Bitmap rotateBitmap(final Bitmap bitmap, final int angle) {
        if (angle == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            Log.e("MySpin:ConnectedBaseWindow", "OutOfMemory on bitmap rotation");
            return bitmap;
        }
    }

    /**
     * The window stays attached, and show adds no content while attached, so the screen stays
     * empty black until hide and show run.
     */
    public void clearViews() {
        rootLayout.removeAllViews();
    }

    /**
     * The layout is chosen only here, so an orientation change while shown does not swap the
     * views.
     */
    public void show() {
        if (!attached) {
            attachContent(); // adds the content matching the current orientation
            windowManager.addView(rootLayout, layoutParams);
            attached = true;
        }
    }

    /**
     * Removing all views first keeps the inflated views from being added a second time while they
     * still have a parent.
     */
    private void attachContent() {
        rootLayout.removeAllViews();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.addView(landscapeView);
        } else {
            rootLayout.addView(portraitView);
        }
    }

    /**
     * Safe to call when not shown. A failed removal is ignored, and the finally block clears the
     * flag in every case.
     */
    public void hide() {
        try {
            windowManager.removeViewImmediate(rootLayout);
        } catch (Exception e) {
            // failures on removing the window are ignored
        } finally {
            attached = false;
        }
    }

}
