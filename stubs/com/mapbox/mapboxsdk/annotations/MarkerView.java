// Stand-in for the Mapbox SDK's MarkerView: the real SDK renders with native code, which does
// not run on the JVM build here. A marker keeps its position, icon and visibility.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MarkerView {
    private LatLng position;
    private final Icon icon;
    private boolean visible = true;
    private MapboxMap map;

    MarkerView(LatLng position, Icon icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Set by MapboxMap.addMarker, so that remove() takes the marker off that map. */
    public void setMapboxMap(MapboxMap map) {
        this.map = map;
    }

    public void remove() {
        if (map != null) {
            map.removeMarker(this);
        }
    }
}
