// Stand-in for the Mapbox SDK's Polyline: the real SDK renders with native code, which does
// not run on the JVM build here. A line keeps its points and colour.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private final int color;
    private MapboxMap map;

    Polyline(List<LatLng> points, int color) {
        this.points = points;
        this.color = color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    /** Set by MapboxMap.addPolyline, so that remove() takes the line off that map. */
    public void setMapboxMap(MapboxMap map) {
        this.map = map;
    }

    public void remove() {
        if (map != null) {
            map.removePolyline(this);
        }
    }
}
