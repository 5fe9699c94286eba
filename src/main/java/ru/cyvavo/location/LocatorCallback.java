/*
 * Receives each new fix that Locator gets while periodic updates run.
 */
package ru.cyvavo.location;

import android.location.Location;

public interface LocatorCallback {
    public void onLocationChanged(Location location);
}
