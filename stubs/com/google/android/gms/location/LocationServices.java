// Stand-in for Google Play services' LocationServices: Play services is a device service that
// the JVM build here cannot reach; the fused provider is handed on to
// android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * Listens on the GPS and network providers that are enabled, no more often than the
         * request's fastest interval, until the client disconnects. Throws SecurityException
         * without location permission, as LocationManager does.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager manager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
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

            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, forward,
                            Looper.getMainLooper());
                }
            }
            client.locationListeners.add(forward);
        }
    }
}
