// Stand-in for Google Maps' Projection (Play services maps): maps screen pixels and positions by Web Mercator
// (256 dp world at zoom 0, camera target at the view's centre, rotated by the bearing), a snapshot of the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;
    private final double sin;
    private final double cos;

    /**
     * Tilt is ignored: the camera's tilt never enters this mapping, unlike the real projection,
     * where a tilted camera changes where positions land on screen.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        sin = Math.sin(Math.toRadians(camera.bearing));
        cos = Math.cos(Math.toRadians(camera.bearing));
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        dx *= worldSize;
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize;
        return new Point((int) Math.round(width / 2.0 + dx * cos + dy * sin),
                (int) Math.round(height / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] m = toMercator(point.x, point.y);
        return new LatLng(latitude(Math.max(0, Math.min(1, m[1]))), longitude(m[0]));
    }

    public VisibleRegion getVisibleRegion() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int[] corner : new int[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
            double[] m = toMercator(corner[0], corner[1]);
            minX = Math.min(minX, m[0]);
            maxX = Math.max(maxX, m[0]);
            minY = Math.min(minY, m[1]);
            maxY = Math.max(maxY, m[1]);
        }
        boolean wholeWorld = maxX - minX >= 1;
        LatLng southwest = new LatLng(latitude(Math.min(1, maxY)), wholeWorld ? -180 : longitude(minX));
        LatLng northeast = new LatLng(latitude(Math.max(0, minY)), wholeWorld ? 179.999999 : longitude(maxX));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private double[] toMercator(double x, double y) {
        double sx = x - width / 2.0;
        double sy = y - height / 2.0;
        double dx = (sx * cos - sy * sin) / worldSize;
        double dy = (sx * sin + sy * cos) / worldSize;
        return new double[] {mercatorX(camera.target.longitude) + dx, mercatorY(camera.target.latitude) + dy};
    }
}
