/*
 * Asks the GPS provider for location updates and hands each fix to a registered listener. Each fix
 * is wrapped as a LocationResult and appended to one deque owned by the activity, and the listener
 * gets that same deque object every time. startUpdatesButtonHandler starts updates at most once,
 * and only with fine-location permission. onStop removes them, so the next start call registers
 * again. The listener can be null or swapped at any time.
 */
package com.evtebex.electronwheel.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.evtebex.electronwheel.util.AppEventLogger;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayDeque;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Base of the app's screens. It runs the location updates that the ride map records from: each fix
 * is queued as a LocationResult and the queue is handed to the listener.
 */
public class BaseActivity extends Activity {
    private static final Logger log = AppEventLogger.getLogger(BaseActivity.class.getSimpleName());

    public interface LocationServiceListener {
        void onLocationServicesChanged(boolean gpsAvailable, boolean requestingUpdates);

        /**
         * The deque passed is the activity's own, so entries the listener removes are gone here
         * too.
         */
        void onLocationUpdateAvailable(@NonNull ArrayDeque<LocationResult> locationQueue);
    }

    /**
     * May be null; both places that call it check first.
     */
    private LocationServiceListener locationServiceListener;
    private final ArrayDeque<LocationResult> locationQueue = new ArrayDeque<>();
    /**
     * Guards against registering locationListener twice and tells onStop whether there is anything
     * to remove.
     */
    private boolean mRequestingLocationUpdates = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every fix becomes one LocationResult holding a single location.
            locationQueue.add(LocationResult.create(Collections.singletonList(location)));
            if (locationServiceListener != null) {
                locationServiceListener.onLocationUpdateAvailable(locationQueue);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void setLocationServiceListener(LocationServiceListener listener) {
        locationServiceListener = listener;
    }

    /**
     * Starts location updates once location permission is granted.
     */
    public void startUpdatesButtonHandler() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Reported to the listener whether or not updates start.
        boolean gpsAvailable = locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // A second call while updates run, or a call without permission, registers nothing.
        if (!mRequestingLocationUpdates && locationManager != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            log.info("Starting location updates");
            // Updates at most every 1000 ms, with no minimum distance between fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            mRequestingLocationUpdates = true;
        }
        if (locationServiceListener != null) {
            // Called even when nothing started. Without permission the listener gets
            // requestingUpdates false, and on a repeat call it gets true.
            locationServiceListener.onLocationServicesChanged(gpsAvailable, mRequestingLocationUpdates);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRequestingLocationUpdates) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            // Reset so a later startUpdatesButtonHandler call can request updates again.
            mRequestingLocationUpdates = false;
        }
    }
}
