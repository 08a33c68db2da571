package com.selrevex.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Static tracker that feeds fixes from both the GPS and network providers into one listener. It
 * keeps the best fix seen and stops listening once it has enough.
 */
public class LocationService {
    private static LocationManager mLocationManager;
    private static LocationListener mLocationListener;
    private static Location mCurrentBestLocation;
    private static int mCounter;
    private static boolean mIsUpdated;

    public static Location getCurrentLocation() {
        // Reading the location clears the flag, so isUpdated reports only a better fix since the
        // last read. Returns null until the first fix of a session arrives.
        mIsUpdated = false;
        return mCurrentBestLocation;
    }

    public static boolean isUpdated() {
        return mIsUpdated;
    }

    public static void start(Context context) {
        // A new session: an earlier one's listener stops, and its best fix is no longer current.
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mCurrentBestLocation = null;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                processIncomingLocation(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {}

            @Override
            public void onProviderEnabled(String s) {}

            @Override
            public void onProviderDisabled(String s) {}
        };

        mCounter = 0;

        try {
            // A zero interval and zero distance ask for every fix. A missing permission throws
            // SecurityException, which is logged, and the other provider is still tried.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        } catch (SecurityException ex) {
            Log.d("Location", "Gps location listener registration failed: " + ex.toString());
        }

        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        } catch (SecurityException ex) {
            Log.d("Location", "Network location listener registration failed: " + ex.toString());
        }
    }

    private static void processIncomingLocation(Location location) {
        Log.d("Location", location.toString());
        boolean isBetter = isBetterLocation(location, mCurrentBestLocation);
        if (isBetter) {
            mCurrentBestLocation = location;
            mIsUpdated = true;
            Log.d("Loc best", location.toString());
        }
        // The first fix is always taken as best, so mCurrentBestLocation is not null here. The
        // post-increment stops updates on the 11th fix, or sooner once the best fix is under 10 m.
        // One removal covers both providers because they share the listener.
        if (mCounter++ > 9 || isAccurateEnough(mCurrentBestLocation)){
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // a new location is always better than no location
            return true;
        }

        // check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isNewer = timeDelta > 0;

        // check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private static boolean isAccurateEnough(Location loc) {
        return loc.getAccuracy() < 10;
    }
}
