// Stand-in for the Mapbox SDK's CameraUpdate: the real SDK renders with native code, which does
// not run on the JVM build here. Gives the camera position a move ends at.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap map);
}
