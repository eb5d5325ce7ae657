/*
 * Stand-in for the maker's cloud analytics client, which no package registry serves. It sends
 * nothing anywhere: it logs each event it is given and keeps them, in order, for a caller to read.
 */
package com.bosch.softtec.cloud.client.lib.myspin.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHandler {

    private static final String LOG_TAG = "AnalyticsHandler";

    private final String appName;
    private final List<String> events = new ArrayList<>();

    public AnalyticsHandler(Context context, String version, String androidId, String appName) {
        this.appName = appName;
    }

    public void start() {
        record("start");
    }

    public void onStartEvent() {
        record("startEvent");
    }

    public void onStopEvent() {
        record("stopEvent");
    }

    /**
     * The events sent so far, oldest first.
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void record(String event) {
        events.add(event);
        Log.i(LOG_TAG, event + " [" + appName + "]");
    }
}
