// Stand-in for Google Maps' CameraUpdateFactory (Play services maps): the camera updates the code makes; bounds are
// fitted into the view (less padding) by Web Mercator, as the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((camera, width, height, density) -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(latLng, zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((camera, width, height, density) -> {
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double dx = Projection.mercatorX(bounds.northeast.longitude) - west;
            if (dx < 0) dx += 1;
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            double tile = 256 * density;
            // A view with no laid-out size is treated as one pixel here, whereas Google Maps
            // throws for a map not yet laid out.
            double zoomX = log2(Math.max(1, width - 2 * padding) / (tile * dx));
            double zoomY = log2(Math.max(1, height - 2 * padding) / (tile * (south - north)));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude(west + dx / 2));
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
        });
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
