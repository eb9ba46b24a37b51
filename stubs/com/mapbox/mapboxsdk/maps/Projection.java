// Stand-in for the Mapbox SDK's Projection: the real SDK renders with native code, which does not
// run on the JVM build here. Plain linear mapping: the camera target sits at the centre of the
// padded view, and 256 pixels span 360 degrees at zoom 0 (twice as many at each zoom level).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class Projection {
    private static final double MAX_ZOOM = 20;
    private final MapboxMap map;
    private final View view;

    Projection(MapboxMap map, View view) {
        this.map = map;
        this.view = view;
    }

    static double pixelsPerDegree(double zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public PointF toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double s = pixelsPerDegree(camera.zoom);
        return new PointF((float) (centerX() + (point.getLongitude() - camera.target.getLongitude()) * s),
                (float) (centerY() - (point.getLatitude() - camera.target.getLatitude()) * s));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double s = pixelsPerDegree(camera.zoom);
        return new LatLng(camera.target.getLatitude() - (point.y - centerY()) / s,
                camera.target.getLongitude() + (point.x - centerX()) / s);
    }

    /** The largest zoom at which the bounds fit the padded view less padding on each side. */
    public double zoomToFit(LatLngBounds bounds, int padding) {
        int[] p = map.getPadding();
        double w = view.getWidth() - p[0] - p[2] - 2 * padding;
        double h = view.getHeight() - p[1] - p[3] - 2 * padding;

        if (w <= 0 || h <= 0) {
            return map.getCameraPosition().zoom;
        }
        double fit = Math.min(w / bounds.getLongitudeSpan(), h / bounds.getLatitudeSpan()) * 360 / 256;
        return Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2));
    }

    private float centerX() {
        int[] p = map.getPadding();
        return p[0] + (view.getWidth() - p[0] - p[2]) / 2f;
    }

    private float centerY() {
        int[] p = map.getPadding();
        return p[1] + (view.getHeight() - p[1] - p[3]) / 2f;
    }
}
