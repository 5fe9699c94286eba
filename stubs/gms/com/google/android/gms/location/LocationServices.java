/*
 * Stand-in for Google Play services' fused location provider: it hands on to Android's own
 * LocationManager, taking the newest fix of its providers once the client is connected, and delivering
 * updates on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            LocationManager manager = manager(client);
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
            return last;
        }

        /**
         * Returns nothing, where the real call returns a PendingResult. Of the request, only the
         * fastest interval is used.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            android.location.LocationListener forward = new android.location.LocationListener() {
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, forward);
            LocationManager manager = manager(client);
            for (String provider : manager.getProviders(true))
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                    manager.requestLocationUpdates(provider, request.fastestInterval, 0,
                            forward, Looper.getMainLooper());
        }

        /**
         * Returns nothing, where the real call returns a PendingResult.
         */
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null)
                manager(client).removeUpdates(forward);
        }
    }
}
