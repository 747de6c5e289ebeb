/*
 * Stand-in for Google Maps' GoogleMap: renders nothing, but keeps the polylines and circles the
 * app adds and where it moves the camera, so a run can read the drawn ride.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_TERRAIN = 3;

    final List<Polyline> polylines = new ArrayList<>();
    final List<CircleOptions> circles = new ArrayList<>();
    CameraUpdate camera;

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void clear() {
        polylines.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
