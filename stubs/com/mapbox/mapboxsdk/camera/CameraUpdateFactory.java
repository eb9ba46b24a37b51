// Stand-in for the Mapbox SDK's CameraUpdateFactory: the real SDK renders with native code, which
// does not run on the JVM build here.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(position.target != null ? position.target : now.target,
                        position.zoom >= 0 ? position.zoom : now.zoom);
            }
        };
    }

    /** Centres the bounds and zooms so that they fit inside the map's padding plus this one. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                return new CameraPosition(bounds.getCenter(), map.getProjection().zoomToFit(bounds, padding));
            }
        };
    }
}
