/*
 * A Robolectric test that drives ExampleActivity through ServiceClient the way the host would. It
 * connects an 800x480 screen, sends a location, then taps the text field and two keyboard keys,
 * drawing a frame after each step. The activity is built first because its onCreate starts the
 * library, and onConnected uses the analytics tracker that start creates. Since the activity is
 * already resumed by then, onConnected attaches it at once. The test prints the typed text and the
 * location instead of asserting them.
 */
package com.bosch.myspin.serversdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.bosch.myspin.serversdk.service.client.ServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host, the phone-side service that links the phone to the car's head unit, for
 * {@link ExampleActivity}: it connects an 800x480 car screen, sends the car's location and taps the
 * text field and two keys of the on-screen keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static final int CAR_WIDTH = 800;
    private static final int CAR_HEIGHT = 480;

    private final ServiceClient host = ServiceClient.getInstance();
    private View screen;

    @Test
    public void run() {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        screen = app.getWindow().getDecorView();

        host.onConnected(CAR_WIDTH, CAR_HEIGHT, 1f);
        Location car = new Location("car");
        car.setLatitude(48.78);
        car.setLongitude(9.18);
        host.onCarLocationChanged(car);
        showFrame();

        int[] field = new int[2];
        app.editText.getLocationInWindow(field);
        // Taps 20 pixels in from the field's left edge and halfway down, in window coordinates.
        tap(field[0] + 20, field[1] + app.editText.getHeight() / 2);
        tapKey(2, 5.5f / 9);
        tapKey(1, 0.75f);

        System.out.println("Typed on the car's screen: " + app.editText.getText());
        System.out.println("Car location: " + app.carLocation.getLatitude() + ", " + app.carLocation.getLongitude());
    }

    /**
     * Taps a key of the keyboard's letter rows 1 to 4, at a fraction of the row's width. The
     * keyboard fills the car screen's width, bottom-aligned, and is the car's height / 1.2 high.
     */
    private void tapKey(int row, float fraction) {
        // With the 800x480 screen: height 400, margin 8, keyHeight (400 - 80 - 16) / 4 = 76. The
        // top fifth of the keyboard lies above row 1, so row 2 starts at 80 + 80 + 8 + 76 = 244
        // and is tapped at y 282.
        int height = (int) (CAR_HEIGHT / 1.2);
        int margin = CAR_WIDTH / 100;
        int keyHeight = (height - height * 2 / 10 - margin * 2) / 4;
        int top = CAR_HEIGHT - height + height * 2 / 10 + margin + keyHeight * (row - 1);
        tap((int) (margin + (CAR_WIDTH - 2 * margin) * fraction), top + keyHeight / 2);
    }

    private void tap(int x, int y) {
        // Actions 0 and 1 are down and up, with pointer id 0 and a count of 1. A frame is drawn
        // after each so the keyboard processes the touch before the next one.
        for (int action = 0; action <= 1; action++) {
            host.onTouchEvent(new int[] {action}, new int[] {x}, new int[] {y}, new int[] {0}, 1);
            showFrame();
        }
    }

    /**
     * Lays out and draws the top view as the car's screen would.
     */
    private void showFrame() {
        // Idling runs the work posted to the main thread before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        screen.draw(new Canvas(Bitmap.createBitmap(CAR_WIDTH, CAR_HEIGHT, Bitmap.Config.ARGB_8888)));
    }
}
