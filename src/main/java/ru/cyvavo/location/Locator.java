package ru.cyvavo.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

/**
 * Wraps a GoogleApiClient using the fused location API. It caches the last fix and forwards
 * periodic updates to at most one LocatorCallback.
 */
public class Locator implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static Locator instance;
    
    // Last known location
    private Location currentLocation;
    
    private GoogleApiClient googleApiClient;
    
    // Parameters for location update requests
    private LocationRequest mLocationRequest;
    
    // Flag that indicates if a request is underway.
    boolean mUpdatesRequested = false;
    private Context context;

    private boolean periodicUpdatesStarted = false;

    private LocatorCallback callback;

    private boolean apiClientConnected = false;
    
    private boolean needToStartPeriodicUpdatesAfterConnect = false;

    
    /**
     * Requests ask for a fix about every 60 s (60000 ms) at balanced power, and accept fixes no
     * faster than every 59 s. Connecting starts here but finishes later in onConnected, so updates
     * asked for before then are deferred.
     */
    public Locator(Context context) {
        this.context = context;
     // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();

        /*
         * Set the update interval
         */
        mLocationRequest.setInterval(60000L);

        // Use balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the fastest update interval
        mLocationRequest.setFastestInterval(59000L);

        // Note that location updates are off until the user turns them on
        mUpdatesRequested = false;

        googleApiClient = new GoogleApiClient.Builder(context)        
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        // connect() returns at once; the result arrives later through onConnected or
        // onConnectionFailed.
        googleApiClient.connect();
    }

    /**
     * Queries the fused provider only when Play services is available and the client is connected.
     * Otherwise it returns the cached fix, which stays null until some fix arrives.
     */
    public Location getLocation() {
        if (apiClientConnected && servicesConnected()) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        return currentLocation;
    }
    
    /**
     * Returns null when no fix is known yet.
     */
    public LatLng getLatLng() {
        getLocation();
        if (currentLocation == null)
            return null;
        return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    }
    
    /**
     * Checks that Play services is available on the device, not that googleApiClient is connected.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(context);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;

        } else {
            return false;
        }
    }
    
    /**
     * Replaces any earlier callback. If the client is not connected yet, the flag makes
     * onConnected start the updates.
     */
    public void startUpdates(LocatorCallback callback) {
        this.callback = callback;
        if (apiClientConnected)
            startPeriodicUpdates();
        needToStartPeriodicUpdatesAfterConnect = !apiClientConnected;
    }
    
    public void stopUpdates() {
        callback = null;
        needToStartPeriodicUpdatesAfterConnect = false;
        stopPeriodicUpdates();
    }

    /**
     * In response to a request to start updates, send a request to Location
     * Services
     */
    private void startPeriodicUpdates() {
        // Keeps the same listener from being registered with requestLocationUpdates twice.
        if (periodicUpdatesStarted)
            return;
        periodicUpdatesStarted = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, mLocationRequest, this);

    }

    /**
     * In response to a request to stop updates, send a request to Location
     * Services
     */
    private void stopPeriodicUpdates() {
        // Does nothing if updates never started, so stopUpdates may be called repeatedly.
        if (!periodicUpdatesStarted)
            return;
        
        periodicUpdatesStarted = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

    }
    

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs any start that was requested while the client was still connecting.
        apiClientConnected = true;
        if (needToStartPeriodicUpdatesAfterConnect) {
            startPeriodicUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cached even when no callback is set, so getLocation can fall back to it.
        currentLocation = location;
        if (callback != null)
            callback.onLocationChanged(location);
    }
}
