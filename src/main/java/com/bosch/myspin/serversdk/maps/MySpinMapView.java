/*
 * WebView that loads the map page from MySpinJavaScriptSource's strings and talks to it through
 * MySpinJavaScriptHandler. Its client answers the page's requests for known script files with the
 * bundled sources and lets all other requests load normally. Once the page has loaded, the client
 * runs the page's init functions in order. Locations from MySpinLocationManager come back through
 * onLocationChanged and are sent to the page as a JavaScript call. The activity's lifecycle calls
 * are handed on to both the web view and the manager.
 */
package com.bosch.myspin.serversdk.maps;

import android.app.Activity;
import android.location.Location;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A map to put on a screen: a web view showing the page of {@link MySpinJavaScriptSource}, with an
 * optional layer that shows the car's location, or the phone's while the car gives none. The app
 * hands its activity's onResume, onPause and onDestroy on to it.
 */
public class MySpinMapView extends WebView {

    /** Where the page is loaded from; the script files it names are served from this folder. */
    private static final String BASE_URL = "file:///android_asset/";

    private final MySpinJavaScriptHandler javaScriptHandler;
    private final MySpinLocationManager locationManager;

    public MySpinMapView(Activity activity) {
        super(activity);
        // Built first because its constructor sets the static activity and web view. Every
        // webViewExecuteCommand relies on them, including the one in onPageFinished.
        javaScriptHandler = new MySpinJavaScriptHandler(activity, this);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(javaScriptHandler, "MySpinJavaScriptHandler");
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Matches on the text after the last slash, so a request ending in
                // /js/myspinmap.js is served the same string as one for myspinmap.js.
                String source = getScriptSource(url.substring(url.lastIndexOf('/') + 1));
                if (source == null) {
                    // Null lets the web view load the request itself.
                    return null;
                }
                // The bytes are encoded in UTF-8 to match the charset declared in the response.
                return new WebResourceResponse("text/javascript", "UTF-8",
                        new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The map needs its options first, and the places service needs the map.
                MySpinJavaScriptHandler.webViewExecuteCommand(
                        "javascript:mySpinMapOptionsInit();mySpinMapInit();mySpinPlacesInit();");
            }
        });
        // The base URL lets the page's relative script names resolve, so their requests pass
        // through shouldInterceptRequest.
        loadDataWithBaseURL(BASE_URL, MySpinJavaScriptSource.mIndexSource, "text/html", "UTF-8", null);
        locationManager = new MySpinLocationManager(this);
    }

    /**
     * The source of a script file that the page names, or null for any other file.
     */
    private static String getScriptSource(String fileName) {
        switch (fileName) {
        case "myspinmap.js":
            return MySpinJavaScriptSource.mMapSource;
        case "myspincircle.js":
            return MySpinJavaScriptSource.mCircleSource;
        case "myspinmarker.js":
            return MySpinJavaScriptSource.mMarkerSource;
        case "myspinpolygon.js":
            return MySpinJavaScriptSource.mPolygonSource;
        case "myspinpolyline.js":
            return MySpinJavaScriptSource.mPolylineSource;
        case "myspinlocation.js":
            return MySpinJavaScriptSource.mLocationSource;
        case "myspinplaces.js":
            return MySpinJavaScriptSource.mPlacesSource;
        default:
            return null;
        }
    }

    /**
     * Sets the listener for the page's events; null drops them.
     */
    public void setMapEventListener(MySpinMapEventListener listener) {
        javaScriptHandler.setListener(listener);
    }

    /**
     * Shows or hides the location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
        locationManager.setMyLocationEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        locationManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.onPause();
    }

    public void onDestroy() {
        locationManager.onDestroy();
    }

    /**
     * Called by {@link MySpinLocationManager} with each location to show.
     */
    void onLocationChanged(Location location) {
        // String concatenation uses Double.toString, which always writes a dot. A location of
        // 48.78, 9.18 with accuracy 5 therefore gives mySpinOnLocationChanged(48.78, 9.18, 5.0) in
        // any locale.
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinOnLocationChanged(" + location.getLatitude()
                + ", " + location.getLongitude() + ", " + location.getAccuracy() + ")");
    }
}
