/*
 * Location listener that only records the most recent fix for later reads. Status and provider
 * changes are ignored.
 */
package app.util2;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** Keeps the last location fix the location manager reported. */
public class LocationListenerImpl implements LocationListener {
    /**
     * Null until the first onLocationChanged call. Each new fix replaces the previous one.
     */
    private Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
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

    public Location getLastLocation() {
        return lastLocation;
    }
}
