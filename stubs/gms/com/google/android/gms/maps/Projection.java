// Stand-in for Google Play services maps: Web Mercator, 256 px to the world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world;
    private final double cx;
    private final double cy;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        world = 256 * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude);
        cy = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    /** Fractions of the world width and height from its top left. */
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /**
     * Plain Web Mercator with no bearing or tilt, while the real projection also applies the
     * camera's bearing and tilt to screen points.
     */
    public Point toScreenLocation(LatLng p) {
        double dx = x(p.longitude) - cx;
        return new Point((int) Math.round(width / 2.0 + (dx - Math.rint(dx)) * world),
                (int) Math.round(height / 2.0 + (y(p.latitude) - cy) * world));
    }

    private LatLng fromScreen(double px, double py, double lng) {
        double fy = cy + (py - height / 2.0) / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fy))));
        return new LatLng(lat, width < world ? (cx + (px - width / 2.0) / world) * 360 - 180 : lng);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreen(0, height, -180),
                fromScreen(width, 0, Math.nextDown(180.0))));
    }
}
