/*
 * Receives the map page's events one for one from MySpinJavaScriptHandler. Plain gestures carry no
 * data; camera and marker events carry positions built from the page's latitude and longitude. A
 * place search arrives as a stream of results, closed by a status. No method is called while no
 * listener is set.
 */
package com.bosch.myspin.serversdk.maps;

/**
 * Events of the map page, set on a {@link MySpinMapView}. They are called on the web view's
 * JavaScript bridge thread, not on the main thread.
 */
public interface MySpinMapEventListener {

    void onMapClick(MySpinLatLng position);

    void onMapDrag();

    void onMapDragStart();

    void onMapDragEnd();

    /**
     * @param target the map's center
     */
    void onCameraChange(MySpinLatLng target, float bearing, float tilt, float zoom);

    void onMarkerClick(int markerId, MySpinLatLng position);

    void onMarkerDragStart(int markerId, MySpinLatLng position);

    void onMarkerDrag(int markerId, MySpinLatLng position);

    void onMarkerDragEnd(int markerId, MySpinLatLng position);

    /**
     * One place found by the page's mySpinSearchForPlace, before
     * {@link #onSearchForPlacesFinished(String)}.
     */
    void onSearchResult(String address, String name, MySpinLatLng position);

    /**
     * @param status the search's status, e.g. "OK" or "ZERO_RESULTS"
     */
    void onSearchForPlacesFinished(String status);
}
