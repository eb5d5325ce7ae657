/*
 * Exercises the map view on a Robolectric shadow web view, with each test building a fresh view on
 * a started activity after a library reset. Tests drive the view through the page's web view
 * client, the location manager shadow, the service client's car-location callback or the
 * registered JavaScript handler. They then check either the last javascript: URL the view loaded
 * or the events its listener received. Location tests depend on real sleeps followed by draining
 * the main looper, so the enable, settle, assert order matters. Car fixes sent through the service
 * client replace the phone's fix and leave no phone location listeners registered.
 */
package com.bosch.myspin.serversdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.TestSupport;
import com.bosch.myspin.serversdk.service.client.ServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySpinMapViewTest {

    /**
     * The view under test, rebuilt for every test in setUp.
     */
    private MySpinMapView mapView;
    /**
     * Shadow of the map view; it exposes the data loaded with a base URL, the last loaded URL, the
     * web view client and the JavaScript interfaces.
     */
    private ShadowWebView page;
    /**
     * The activity's location manager; its shadow supplies last known fixes and reports which
     * update listeners are still registered.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // Resets the library before building the view, because several tests depend on whether the
        // application has been registered since.
        TestSupport.resetLibrary();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mapView = new MySpinMapView(activity);
        page = shadowOf(mapView);
    }

    /**
     * Only the latitude varies; longitude 11.5 and accuracy 5 are fixed, so a fix at 48.1 is
     * expected to show as mySpinOnLocationChanged(48.1, 11.5, 5.0).
     */
    private static Location location(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(11.5);
        location.setAccuracy(5f);
        location.setTime(1000);
        return location;
    }

    /**
     * Lets the location manager's timer run once, then runs what it posted.
     */
    private static void settle() throws InterruptedException {
        // The sleep is real time, not looper time, so a timer running outside the looper can fire
        // before idle drains the main looper; callers needing longer waits call this in a loop.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at end of stream; a read of zero bytes would also end the
        // loop.
        for (int count; (count = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        // Decodes as UTF-8 so the result can be compared with the Java string sources.
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void loadsThePageServesItsScriptsAndInitsTheMap() throws IOException {
        // The index page is loaded as data with a base URL, and that base URL is reused below to
        // build each script request.
        assertEquals(MySpinJavaScriptSource.mIndexSource, page.getLastLoadDataWithBaseURL().data);
        String base = page.getLastLoadDataWithBaseURL().baseUrl;
        WebViewClient client = page.getWebViewClient();
        String[] names = {"myspinmap.js", "myspincircle.js", "myspinmarker.js", "myspinpolygon.js",
                "myspinpolyline.js", "myspinlocation.js", "myspinplaces.js"};
        String[] sources = {MySpinJavaScriptSource.mMapSource, MySpinJavaScriptSource.mCircleSource,
                MySpinJavaScriptSource.mMarkerSource, MySpinJavaScriptSource.mPolygonSource,
                MySpinJavaScriptSource.mPolylineSource, MySpinJavaScriptSource.mLocationSource,
                MySpinJavaScriptSource.mPlacesSource};
        // For each script, the index must reference it by bare name, and intercepting base plus
        // that name must return exactly the matching source.
        for (int i = 0; i < names.length; i++) {
            assertTrue(MySpinJavaScriptSource.mIndexSource.contains("src='" + names[i] + "'"));
            WebResourceResponse response = client.shouldInterceptRequest(mapView, base + names[i]);
            assertEquals(sources[i], read(response.getData()));
        }
        // A name under the same base that is not one of the scripts gets null, which lets the web
        // view load it in the normal way.
        assertNull(client.shouldInterceptRequest(mapView, base + "other.js"));

        // Finishing the page load triggers one javascript: URL that calls map options init, map
        // init and places init in that order.
        client.onPageFinished(mapView, base);
        assertEquals("javascript:mySpinMapOptionsInit();mySpinMapInit();mySpinPlacesInit();", page.getLastLoadedUrl());
    }

    @Test
    public void myLocationShowsThePhonesFixUntilDisabled() throws InterruptedException {
        MySpinServerSDK.sharedInstance().registerApplication(RuntimeEnvironment.getApplication());
        // The GPS fix at latitude 48.1 set here is what the view shows after one settle.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(LocationManager.GPS_PROVIDER, 48.1));

        mapView.setMyLocationEnabled(true);
        settle();
        assertEquals("javascript:mySpinOnLocationChanged(48.1, 11.5, 5.0)", page.getLastLoadedUrl());

        // Removal is expected at once, with no looper idle between disabling and the assertion.
        mapView.setMyLocationEnabled(false);
        assertEquals("javascript:mySpinRemoveLocation()", page.getLastLoadedUrl());
    }

    @Test
    public void carLocationMovesTheMarkerAndStopsThePhonesUpdates() throws InterruptedException {
        MySpinServerSDK.sharedInstance().registerApplication(RuntimeEnvironment.getApplication());
        mapView.setMyLocationEnabled(true);
        settle();

        // No phone fix is set in this test, so the shown 48.3 can only come from the car, and the
        // later of the two car fixes wins.
        ServiceClient.getInstance().onCarLocationChanged(location("car", 48.2));
        ServiceClient.getInstance().onCarLocationChanged(location("car", 48.3));

        assertEquals("javascript:mySpinOnLocationChanged(48.3, 11.5, 5.0)", page.getLastLoadedUrl());
        // After car fixes arrive, the location manager must hold no update listeners.
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
        mapView.setMyLocationEnabled(false);
    }

    @Test
    public void retryPicksTheCarUpOnceTheLibraryStarts() throws InterruptedException {
        // Enabling before registration means the first attempt finds the library not started; the
        // loop then keeps settling and resending car fixes until a retry shows them.
        mapView.setMyLocationEnabled(true);
        MySpinServerSDK.sharedInstance().registerApplication(RuntimeEnvironment.getApplication());
        String shown = "javascript:mySpinOnLocationChanged(48.3, 11.5, 5.0)";

        long deadline = System.currentTimeMillis() + 15000;
        // Exits as soon as the 48.3 fix is shown or after 15 seconds of wall-clock time, and the
        // assertion below reports the timeout case.
        while (!shown.equals(page.getLastLoadedUrl()) && System.currentTimeMillis() < deadline) {
            settle();
            ServiceClient.getInstance().onCarLocationChanged(location("car", 48.2));
            ServiceClient.getInstance().onCarLocationChanged(location("car", 48.3));
        }

        assertEquals(shown, page.getLastLoadedUrl());
        mapView.setMyLocationEnabled(false);
    }

    @Test
    public void disablingMyLocationEndsThePendingRetry() throws InterruptedException {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(LocationManager.GPS_PROVIDER, 47.5));
        // The time is taken just before enabling, so the sleep below ends 10.5 seconds after the
        // enable, however long enabling itself took.
        long enabled = System.currentTimeMillis();
        mapView.setMyLocationEnabled(true);
        mapView.setMyLocationEnabled(false);

        // After this wait and a looper drain, the last URL must still be the removal and no
        // listener may be registered, so nothing scheduled by the enable ran after disabling.
        Thread.sleep(enabled + 10500 - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:mySpinRemoveLocation()", page.getLastLoadedUrl());
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pageEventsReachTheListener() {
        // The handler is looked up under the name the view registered it with on the page.
        MySpinJavaScriptHandler handler = (MySpinJavaScriptHandler) page.getJavascriptInterface("MySpinJavaScriptHandler");
        // This click arrives before any listener is set; the test only requires that it does not
        // throw, and it is not recorded.
        handler.mySpinMapOnClick(1, 2);
        final List<String> events = new ArrayList<>();
        // Only the click, search-result and search-finished callbacks record anything; the other
        // callbacks are left empty.
        mapView.setMapEventListener(new MySpinMapEventListener() {
            @Override
            public void onMapClick(MySpinLatLng position) {
                events.add("click " + position.getLatitude() + "," + position.getLongitude());
            }

            @Override
            public void onMapDrag() {
            }

            @Override
            public void onMapDragStart() {
            }

            @Override
            public void onMapDragEnd() {
            }

            @Override
            public void onCameraChange(MySpinLatLng target, float bearing, float tilt, float zoom) {
            }

            @Override
            public void onMarkerClick(int markerId, MySpinLatLng position) {
            }

            @Override
            public void onMarkerDragStart(int markerId, MySpinLatLng position) {
            }

            @Override
            public void onMarkerDrag(int markerId, MySpinLatLng position) {
            }

            @Override
            public void onMarkerDragEnd(int markerId, MySpinLatLng position) {
            }

            @Override
            public void onSearchResult(String address, String name, MySpinLatLng position) {
                // Records the event as "name, address lat,lng", so the call below becomes "Cafe,
                // Main Street 1 48.2,11.6".
                events.add(name + ", " + address + " " + position.getLatitude() + "," + position.getLongitude());
            }

            @Override
            public void onSearchForPlacesFinished(String status) {
                events.add(status);
            }
        });

        // The handler calls are asserted right after, with no looper idle, so they must reach the
        // listener synchronously and in call order.
        handler.mySpinMapOnClick(48.1, 11.5);
        handler.mySpinAddSearchResult("Main Street 1", "Cafe", 48.2, 11.6);
        handler.mySpinOnSearchForPlacesFinished("OK");

        List<String> expected = new ArrayList<>();
        expected.add("click 48.1,11.5");
        expected.add("Cafe, Main Street 1 48.2,11.6");
        expected.add("OK");
        assertEquals(expected, events);
    }
}
