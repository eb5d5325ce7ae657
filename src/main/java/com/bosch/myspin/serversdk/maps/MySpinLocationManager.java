package com.bosch.myspin.serversdk.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.bosch.myspin.serversdk.IOnCarDataChangeListener;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.util.Timer;
import java.util.TimerTask;

public class MySpinLocationManager implements LocationListener, IOnCarDataChangeListener {

  private static final String LOG_TAG = "MySpin:MySpinLocationManager";

  private MySpinMapView   mapView;

  private Location lastLocation = null;                // hold last location
  private LocationManager locationManager;             // location manager instance

  private Timer pollTimer;                             // timer for polling local mobile device location
  private Timer retryTimer;                            // timer for retry connect to data distribution service
  
  private boolean locationUpdatesRequested;            // true if updates from local location provider are running, else false
  private boolean myLocationEnabled;                   // the my location layer visibility
  private boolean serviceConnected;
  private boolean skipNextTimerTick;                   // restrict duration of local mobile device location provider requests

  /**
   * The activity must already be set, because getSystemService is called on it here.
   */
  protected MySpinLocationManager(MySpinMapView mapView) {
    this.mapView = mapView;
    myLocationEnabled      = false;
    locationUpdatesRequested = false;
    serviceConnected = false;
    skipNextTimerTick = false;
    
    //get a reference to LocationManager
    locationManager = (LocationManager) MySpinJavaScriptHandler.getActivity().getSystemService(Context.LOCATION_SERVICE);
    
  }
  
  /**
   * Enabling starts both car data monitoring and the local provider. Disabling stops both and
   * removes the location drawn in the web view.
   */
  protected void setMyLocationEnabled(boolean enabled) {
    Log.i(LOG_TAG, "setMyLocationEnabled("+enabled+")");
    myLocationEnabled = enabled;
    if(myLocationEnabled) {
      startServiceMonitoring();
      startLocationUpdates();
    } else {
     stopServiceMonitoring();
     stopLocationUpdates();
     //remove added location on WebView
 	MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinRemoveLocation()");
    }
  }
  
  /**
   * This is the only place the car data listener is unregistered, whether or not the layer is
   * enabled. onPause and disabling leave it registered.
   */
  protected void onDestroy() {
	unregisterCarDataListener();
	if (myLocationEnabled) { 
	  stopServiceMonitoring();
	  stopLocationUpdates();
    }
  }
  
  protected void onPause() {
    if (myLocationEnabled) { 
     stopServiceMonitoring();
     stopLocationUpdates();
    }
  }
  
  protected void onResume() {
    if (myLocationEnabled) {
     startServiceMonitoring();
     startLocationUpdates();
    }
  }


  /**
   * Start updates which use local mobile devices location providers.
   */
  private void startLocationUpdates() {
	  // The flag makes repeated calls, such as those from every poll tick, request updates only
	  // once.
	  if (locationUpdatesRequested == false) {
		  Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		  Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		  
		  // This picks the newer of the GPS and network fixes, and GPS wins on equal times. The
		  // fix is shown only if it is newer than lastLocation, which is not updated here.
		  Location currentLocation = locationNetwork;
		  
		  if(locationGPS != null) {
			  if(locationNetwork != null) {
				  if (locationGPS.getTime() >= locationNetwork.getTime()) {
					  currentLocation = locationGPS;
				  }
			  } else {
				  currentLocation = locationGPS;
			  }
		  }
		  
		  if(currentLocation != null) {
			  if(lastLocation!= null) {
				  if(currentLocation.getTime() > lastLocation.getTime()) {
					  mapView.onLocationChanged(currentLocation);
				  }
			  } else {
				  mapView.onLocationChanged(currentLocation);
			  }
		  }
		  
		  if (MySpinJavaScriptHandler.getActivity() != null) {
			  // Requests GPS only, with updates at most every 1000 ms or 0.5 m, delivered on the
			  // main looper.
			  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.5f, this, MySpinJavaScriptHandler.getActivity().getMainLooper());
		  } else {
			  Log.e(LOG_TAG,"Activity not set!");
		  }
		  locationUpdatesRequested = true;
	  }
  }

  /**
   * Stops all running local location providers.
   */
  private void stopLocationUpdates() {    
    // check if updates are running
    if (locationUpdatesRequested == true) {
      locationManager.removeUpdates(this);
      locationUpdatesRequested = false;
   }
  }
  
  private void startServiceMonitoring() {
	  if (serviceConnected == false) {
		  Log.i(LOG_TAG,"service is connected");
		  
		  if (registerCarDataListener()) {
		    serviceConnected = true;
		    
		    // The timer fires at 0 ms and then every 3000 ms. A car location sets
		    // skipNextTimerTick, so the next tick does not restart the local provider.
		    pollTimer = new Timer();
		    pollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
				  if (skipNextTimerTick) {
				    skipNextTimerTick = false;
				  } else {
				    startLocationUpdates();
				  } 
				}
			}, 0, 3000);
		  } else {
		    // Registration failed, so the local provider is used and monitoring is retried after
		    // 10000 ms. stopServiceMonitoring here only cancels a pending retry, so exactly one
		    // retry is left running.
		    startLocationUpdates();
		  
		    /* if we could not start the connection try to monitor the service */
		    stopServiceMonitoring();      
		    retryTimer = new Timer();
		    retryTimer.schedule(new TimerTask() {
		      @Override
		      public void run() {
		        startServiceMonitoring();
		      }
		    }, 10000);
		  }
	  }      
  }
  
  private void stopServiceMonitoring() {
	  if (serviceConnected) {
	    if (pollTimer != null) {
  	    pollTimer.cancel();
  	    pollTimer = null;
  	  }
	    serviceConnected = false;
	    skipNextTimerTick = false;
	  }
	  if (retryTimer != null) {
	    retryTimer.cancel();
	    retryTimer = null;
	  }
  }

  private boolean registerCarDataListener() {
    Log.i(LOG_TAG, "try to register listener on service");
    boolean result = false;
    try {
      MySpinServerSDK.sharedInstance().registerCarDataChangedListener(this);
      result = true;
    } catch (MySpinException e) {
      Log.e(LOG_TAG, "While register this client ", e);
    }
    return result;
  }
  private boolean unregisterCarDataListener() {
    Log.i(LOG_TAG, "try to unregister listener on service");
    boolean result = false;
    try {
      MySpinServerSDK.sharedInstance().unregisterCarDataChangedListener(this);
      result = true;
    } catch (MySpinException e) {
      Log.e(LOG_TAG, "While register this client ", e);
    }
    return result;
  }
  
  @Override
  public void onLocationChanged(Location location) {
    // Local fixes are dropped once a car location has arrived, until a tick clears the flag, and
    // also while updates are stopped.
    if (skipNextTimerTick == false && locationUpdatesRequested == true) {
	  lastLocation = location;
      mapView.onLocationChanged(location);
    }
  }

@Override
public void onProviderDisabled(String provider) {
}

@Override
public void onProviderEnabled(String provider) {
}

@Override
public void onStatusChanged(String provider, int status, Bundle extras) {
}

@Override
public void onLocationUpdate(Location location) {
	// Car locations are used only while monitoring is connected. Each one stops the local
	// provider.
	if (serviceConnected == false) {
	      return;
	    }
	skipNextTimerTick = true;
	stopLocationUpdates(); // avoid new location from local location provider
	Log.i(LOG_TAG, "message MESSAGE_TYPE_CAR_DATA_CHANGED_LOCATION received");
	// The first car location is only stored. Later ones are shown only when more than 0.5 m away
	// from the last stored location.
	if(lastLocation != null) {
		
		if(location.distanceTo(lastLocation) > 0.5d) {
			  lastLocation = location;
		      mapView.onLocationChanged(location);
		}
	} else {
		lastLocation = location;
	}
}

@Override
public void onDayNightModeChanged(boolean isNightModeEnabled) {
}

@Override
public void onCarStationaryStatusChanged(boolean isCarStationary) {
}
}
