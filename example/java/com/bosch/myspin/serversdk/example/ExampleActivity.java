/*
 * Starts the library, shows a single full-width text field and keeps the car's latest location for
 * ExampleHost to read. onCreate must call registerApplication before
 * registerCarDataChangedListener, because registration throws MySpinException until the library is
 * started. Once registered, the host's car-location calls reach onLocationUpdate.
 */
package com.bosch.myspin.serversdk.example;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bosch.myspin.serversdk.IOnCarDataChangeListener;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

/**
 * A short app screen with one text field. It starts the library and listens to the car's data.
 */
public class ExampleActivity extends Activity implements IOnCarDataChangeListener {

    EditText editText;
    /**
     * Null until the host sends a first location, and stays null if the listener registration
     * failed.
     */
    Location carLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        LinearLayout layout = new LinearLayout(this);
        editText = new EditText(this);
        layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        try {
            MySpinServerSDK.sharedInstance().registerCarDataChangedListener(this);
        } catch (MySpinException e) {
            // Only the car data is lost here; the screen is still built and shown.
            Log.e("ExampleActivity", "car data not available", e);
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        carLocation = location;
    }

    @Override
    public void onCarStationaryStatusChanged(boolean isCarStationary) {
    }

    @Override
    public void onDayNightModeChanged(boolean isNightMode) {
    }
}
