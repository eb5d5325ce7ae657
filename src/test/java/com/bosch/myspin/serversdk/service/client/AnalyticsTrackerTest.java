/*
 * Checks when an analytics tracker sends stop events, counted through TestSupport. The tracker
 * starts visible and connected. Hiding it and showing it again within a second sends no stop,
 * while a longer hide sends exactly one stop even if hidden is reported twice. The waits are real
 * sleeps rather than looper steps.
 */
package com.bosch.myspin.serversdk.service.client;

import static org.junit.Assert.assertEquals;

import com.bosch.myspin.serversdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private AnalyticsTracker tracker;

    @Before
    public void setUp() {
        tracker = new AnalyticsTracker(RuntimeEnvironment.getApplication());
        // Being visible and connected produces the single start event that the first test counts.
        tracker.onVisibilityChanged(true);
        tracker.onConnectionChanged(true);
    }

    @Test
    public void hiddenAndShownWithinASecondSendsNothing() throws InterruptedException {
        tracker.onVisibilityChanged(false);
        tracker.onVisibilityChanged(true);
        // Waits 1.3 seconds, past the one-second window, so a stop still pending from the brief
        // hide would have been counted.
        Thread.sleep(1300);

        assertEquals(1, TestSupport.analyticsEvents("startEvent"));
        assertEquals(0, TestSupport.analyticsEvents("stopEvent"));
    }

    @Test
    public void hiddenLongerSendsOneStop() throws InterruptedException {
        tracker.onVisibilityChanged(false);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds until the first stop arrives.
        while (TestSupport.analyticsEvents("stopEvent") == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // A second hide after the stop was already sent must not produce another stop.
        tracker.onVisibilityChanged(false);
        Thread.sleep(300);

        assertEquals(1, TestSupport.analyticsEvents("stopEvent"));
    }
}
