package com.bosch.myspin.serversdk.maps;

import java.io.Serializable;

public class MySpinLatLng implements Serializable
{
  /**
   * Equivalent to lng on the surface of the Earth in degrees.
   */
  public final double mLongitude;

  /**
   * Equivalent to lat on the surface of the Earth in degrees.
   */
  public final double mLatitude;

  /**
   * Constructs a MySpinLatLng with the given latitude and longitude, measured in degrees.
   */
  public MySpinLatLng(double latitude, double longitude)
  {
    // The argument order is latitude first, then longitude. Values are kept as given, in degrees,
    // without a range check.
    mLatitude  = latitude;
    mLongitude = longitude;
  }

  public double getLongitude()
  {
    return mLongitude;
  }

  public double getLatitude()
  {
    return mLatitude;
  }
}
