/*
 * Stand-in for Google Play services' LocationRequest: keeps the fastest interval, which the fused
 * stand-in in LocationServices hands to Android's LocationManager as its minimum time.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Discards millis, which the real request stores.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Discards priority likewise.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
