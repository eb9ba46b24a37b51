// Stand-in for the Mapbox SDK's LatLng: the real SDK renders with native code, which does not run
// on the JVM build here. A plain latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng [" + latitude + ", " + longitude + "]";
    }
}
