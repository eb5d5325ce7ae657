package com.bosch.myspin.serversdk;

import android.location.Location;

/**
 * An interface containing callbacks that will be notified of car change events.
 */
public interface IOnCarDataChangeListener {
    /**
     * Called when the stationary status of the car has changed.
     * @param isCarStationary {@code true} if the car is stationary at the moment else {@code false}
     */
    void onCarStationaryStatusChanged(boolean isCarStationary);

    /**
     * Called when the day/night mode of the car has changed.
     * @param isNightMode {@code true} if night mode is currently on else {@code false}
     */
    void onDayNightModeChanged(boolean isNightMode);

    /**
     * Called when the geographical location of the car has changed.
     * @param location the current location of the car
     */
    void onLocationUpdate(Location location);
}
