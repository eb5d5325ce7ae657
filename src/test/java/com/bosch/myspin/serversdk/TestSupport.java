/*
 * Static helpers for the Robolectric tests: an activity fixture with one text field, a reset of
 * the library's singletons, and drawing a view into a bitmap. They also include a depth-first
 * search for the on-screen keyboard and a count of log lines under the AnalyticsHandler tag. Tests
 * call resetLibrary first so each starts with fresh singletons.
 */
package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bosch.myspin.serversdk.keyboard.OnScreenKeyboard;
import com.bosch.myspin.serversdk.service.client.ContextHolder;
import com.bosch.myspin.serversdk.service.client.ServiceClient;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * Helpers shared by the tests.
 */
public final class TestSupport {

    /**
     * An app screen with one text field at its top.
     */
    public static class EditActivity extends Activity {
        public EditText editText;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            editText = new EditText(this);
            layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(layout);
        }
    }

    /**
     * Drops the library's singletons, which would otherwise outlive a test in Robolectric's sandbox.
     */
    public static void resetLibrary() throws ReflectiveOperationException {
        // Each listed class must hold a static field named instance, or getDeclaredField throws.
        // Setting it with a null target works because the field is static.
        for (Class<?> type : new Class<?>[] {MySpinServerSDK.class, ServiceClient.class, ContextHolder.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Draws the view as the screen would; the on-screen keyboard handles its keys while drawing.
     */
    public static void draw(View view) {
        // Bitmap.createBitmap rejects a zero width or height, which a view not yet laid out has,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /**
     * The on-screen keyboard below the view, or null.
     */
    public static OnScreenKeyboard findKeyboard(View view) {
        // Searches depth-first in child order: the first keyboard met is returned, and only views
        // under the given one are searched.
        if (view instanceof OnScreenKeyboard) {
            return (OnScreenKeyboard) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                OnScreenKeyboard keyboard = findKeyboard(((ViewGroup) view).getChildAt(i));
                if (keyboard != null) {
                    return keyboard;
                }
            }
        }
        return null;
    }

    /**
     * How many times the analytics stand-in has logged the event.
     */
    public static int analyticsEvents(String event) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsHandler")) {
            // The event must be followed by a space, so for the event "open" a message "open 1"
            // counts and "opened 1" does not.
            if (item.msg.startsWith(event + " ")) {
                count++;
            }
        }
        return count;
    }
}
