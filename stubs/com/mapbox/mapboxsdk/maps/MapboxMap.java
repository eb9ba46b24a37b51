// Stand-in for the Mapbox SDK's MapboxMap: the real SDK renders with native code, which does not
// run on the JVM build here. It draws nothing; it keeps the markers, lines, camera, padding and
// listeners the app sets, and calls the listeners as a user or a camera move would.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MarkerView> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnMapClickListener clickListener;
    private OnScrollListener scrollListener;
    private OnCameraIdleListener idleListener;

    MapboxMap(View view) {
        this.view = view;
    }

    /** Nothing to show: the stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    public int[] getPadding() {
        return padding;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(this, view);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0);
    }

    /** The camera jumps to the end of the move; the idle listener follows from the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        camera = update.getCameraPosition(this);
        postIdle();
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        MarkerView marker = options.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(MarkerView marker) {
        markers.remove(marker);
    }

    public List<MarkerView> getMarkers() {
        return markers;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setMapboxMap(this);
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    void click() {
        if (clickListener != null) {
            clickListener.onMapClick(camera.target);
        }
    }

    /** Pans as a finger dragging the map by (dx, dy) pixels would. */
    void scrollBy(float dx, float dy) {
        double s = Projection.pixelsPerDegree(camera.zoom);
        camera = new CameraPosition(new LatLng(camera.target.getLatitude() + dy / s,
                camera.target.getLongitude() - dx / s), camera.zoom);

        if (scrollListener != null) {
            scrollListener.onScroll();
        }
    }

    void postIdle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (idleListener != null) {
                    idleListener.onCameraIdle();
                }
            }
        });
    }
}
