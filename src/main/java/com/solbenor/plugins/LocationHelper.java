/*
 * getInstance keeps one process-wide helper bound to the application context. requestLocation
 * first scans the last known fix of every enabled provider and keeps the newest by time. Only when
 * no fix exists does it ask the network provider, or else GPS, for one update delivered on the
 * main looper. The listener receives longitude first, then latitude. isLocationServiceEnabled
 * works apart from the instance and uses GameActivity's activity instead.
 */
package com.solbenor.plugins;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.solbenor.plugins.ui.GameActivity;

/**
 * Gives one location from the LocationManager: the newest last known fix, else a single update
 * from the network or GPS provider. Without location permission or an enabled provider nothing is
 * reported; the reason is logged.
 */
public class LocationHelper {

    public interface LocationListener {
        void onLocation(double lng, double lat);
    }

    public static LocationHelper instance;

    /**
     * The first caller's context only supplies the application context; contexts passed later are
     * ignored.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public Context context;
    public LocationManager locationManager;

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation(final LocationListener listener) {
        try {
            Location last = null;
            // getProviders(true) lists only enabled providers, so a disabled provider's old fix is
            // never used.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Ties keep the fix found first. For example, fixes with times 100 and 250 keep
                // the one at 250.
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            // A cached fix is reported at once, however old it is, and no new update is requested.
            if (last != null) {
                listener.onLocation(last.getLongitude(), last.getLatitude());
                return;
            }

            String provider;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                Log.i("LocationHelper", "requestLocation: no location provider is enabled");
                return;
            }
            // All four methods are implemented: below API 30 they have no default bodies.
            locationManager.requestSingleUpdate(provider, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocation(location.getLongitude(), location.getLatitude());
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
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e("LocationHelper", "requestLocation: no location permission: " + e.getMessage());
        }
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationServiceEnabled() {
        // Uses the activity rather than the helper's stored context, so it does not need
        // getInstance to have run.
        LocationManager lm = (LocationManager) GameActivity.activity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
