// Stand-in for the Mapbox SDK's OnMapReadyCallback: the real SDK renders with native code, which
// does not run on the JVM build here.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
