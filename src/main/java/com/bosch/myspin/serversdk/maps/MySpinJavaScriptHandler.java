/*
 * Bridge between the map page and the app. The constructor stores the activity and web view in
 * static fields. As a result, webViewExecuteCommand, which the map view uses for every command,
 * works only after a handler has been built and always targets the most recently built one. In the
 * other direction, the page calls the annotated methods on the web view's bridge thread. Each
 * wraps its coordinates in a MySpinLatLng and passes them to the listener set through setListener,
 * or drops the event when none is set.
 */
package com.bosch.myspin.serversdk.maps;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The bridge between the map page and the app: the page calls the methods marked
 * {@link JavascriptInterface} as window.MySpinJavaScriptHandler, and
 * {@link #webViewExecuteCommand(String)} runs the page's functions.
 */
public class MySpinJavaScriptHandler {

    /**
     * Shared by all handlers and overwritten by each constructor; read by getActivity and
     * webViewExecuteCommand.
     */
    private static Activity activity = null;
    private static WebView webView = null;

    /**
     * Events are dropped while it is null.
     */
    private MySpinMapEventListener listener = null;

    MySpinJavaScriptHandler(Activity activity, WebView webView) {
        MySpinJavaScriptHandler.activity = activity;
        MySpinJavaScriptHandler.webView = webView;
    }

    static Activity getActivity() {
        return activity;
    }

    /**
     * Runs a command such as "javascript:mySpinMapMoveCameraZoomIn()" in the map page, on the UI
     * thread. It may be called from any thread.
     */
    public static void webViewExecuteCommand(final String command) {
        // WebView calls must be made on the UI thread, so the command is posted there.
        // Activity.runOnUiThread runs it at once when the caller is already on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A javascript: URL runs its script in the loaded page instead of navigating away.
                webView.loadUrl(command);
            }
        });
    }

    void setListener(MySpinMapEventListener listener) {
        this.listener = listener;
    }

    /**
     * The bridge converts the page's numbers to the double parameters before this runs.
     */
    @JavascriptInterface
    public void mySpinMapOnClick(double lat, double lng) {
        if (listener != null) {
            listener.onMapClick(new MySpinLatLng(lat, lng));
        }
    }

    @JavascriptInterface
    public void mySpinMapOnMapDrag() {
        if (listener != null) {
            listener.onMapDrag();
        }
    }

    @JavascriptInterface
    public void mySpinMapOnMapDragStart() {
        if (listener != null) {
            listener.onMapDragStart();
        }
    }

    @JavascriptInterface
    public void mySpinMapOnMapDragEnd() {
        if (listener != null) {
            listener.onMapDragEnd();
        }
    }

    @JavascriptInterface
    public void mySpinMapOnCameraChange(double lat, double lng, float bearing, float tilt, float zoom) {
        if (listener != null) {
            listener.onCameraChange(new MySpinLatLng(lat, lng), bearing, tilt, zoom);
        }
    }

    /**
     * The marker id is passed through unchanged, as the page gave it.
     */
    @JavascriptInterface
    public void mySpinMarkerOnMarkerClick(int id, double lat, double lng) {
        if (listener != null) {
            listener.onMarkerClick(id, new MySpinLatLng(lat, lng));
        }
    }

    @JavascriptInterface
    public void mySpinMarkerOnMarkerDragStart(int id, double lat, double lng) {
        if (listener != null) {
            listener.onMarkerDragStart(id, new MySpinLatLng(lat, lng));
        }
    }

    @JavascriptInterface
    public void mySpinMarkerOnMarkerDrag(int id, double lat, double lng) {
        if (listener != null) {
            listener.onMarkerDrag(id, new MySpinLatLng(lat, lng));
        }
    }

    @JavascriptInterface
    public void mySpinMarkerOnMarkerDragEnd(int id, double lat, double lng) {
        if (listener != null) {
            listener.onMarkerDragEnd(id, new MySpinLatLng(lat, lng));
        }
    }

    @JavascriptInterface
    public void mySpinAddSearchResult(String address, String name, double lat, double lng) {
        if (listener != null) {
            listener.onSearchResult(address, name, new MySpinLatLng(lat, lng));
        }
    }

    @JavascriptInterface
    public void mySpinOnSearchForPlacesFinished(String status) {
        if (listener != null) {
            listener.onSearchForPlacesFinished(status);
        }
    }
}
