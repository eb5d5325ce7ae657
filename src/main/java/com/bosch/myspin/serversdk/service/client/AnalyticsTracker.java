/*
 * Turns visibility and connection changes into start and stop events on an AnalyticsHandler, which
 * is created and started in the constructor. Visibility changes only count while connected, and a
 * connection change only sends an event while visible. A hide starts a one-second timer whose task
 * sends the stop only if the view is still hidden, so a quick hide-and-show sends no stop. A show
 * within a second of the last hide sends no start either. The public event methods and the timer
 * task all synchronize on the tracker, so the flags and timer are never changed concurrently.
 */
package com.bosch.myspin.serversdk.service.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bosch.softtec.cloud.client.lib.myspin.analytics.AnalyticsHandler;

import java.util.Timer;
import java.util.TimerTask;

public class AnalyticsTracker {
    private AnalyticsHandler analyticsHandler;
    private volatile boolean connected = false;
    private volatile boolean visible = false;
    private long lastHiddenTime = 0;
    private Timer hideTimer = null;

    /**
     * Both identifiers come from the package name; androidId is set before the lookup that can
     * throw, so on failure only appName stays empty.
     */
    public AnalyticsTracker(Context context) {
        String version = "1.0.1";
        String androidId = "";
        String appName = "";
        try {
            androidId = context.getPackageName();
            appName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        analyticsHandler = new AnalyticsHandler(context, version, androidId, appName);
        analyticsHandler.start();
        Log.d("MySpin:CloudServicesWrapper", "Created AnalyticsHandler [" + version + ", " + androidId + ", " + appName + "]");
    }

    private class DelayedStopTask extends TimerTask {
        @Override
        public void run() {
            synchronized (AnalyticsTracker.this) {
                if (!visible) {
                    analyticsHandler.onStopEvent();
                }
                // Its one task done, the timer ends its thread, and the next hide starts a new one.
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
            }
        }
    }

    public synchronized void onVisibilityChanged(boolean isVisible) {
        Log.i("MySpin:CloudServicesWrapper", "onActivityVisibilityEvent");

        long now = System.currentTimeMillis();
        // While disconnected, only the visible flag is updated (at the end of the method), so a
        // later connect sees the current visibility.
        if (visible != isVisible && connected) {
            if (isVisible) {
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }

                // lastHiddenTime starts at 0, so the first show always sends a start; hidden at
                // 5000 and shown at 5600 gives 600, which is not over 1000, so no start.
                if (now - lastHiddenTime > 1000) {
                    analyticsHandler.onStartEvent();
                }
            }
            else {
                 lastHiddenTime = System.currentTimeMillis();

                // A hide while a timer is already pending reuses that timer instead of scheduling
                // a second stop.
                if (hideTimer == null) {
                    hideTimer = new Timer();
                    visible = isVisible;
                    hideTimer.schedule(new DelayedStopTask(), 1000);
                }
            }
        }
        visible = isVisible;
    }

    /**
     * Connecting sends a start and disconnecting a stop, both only if the view is visible.
     */
    public synchronized void onConnectionChanged(boolean isConnected) {
        Log.i("MySpin:CloudServicesWrapper", "onConnectionEvent");
        if (connected != isConnected) {
            if (!isConnected) {
                if (visible) {
                    analyticsHandler.onStopEvent();
                }
            }
            else if (visible) {
                analyticsHandler.onStartEvent();
            }
            connected = isConnected;
        }
    }
}
