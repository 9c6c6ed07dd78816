// Stand-in for Google Maps' StreetViewPanoramaCamera (Play services maps): the panorama camera's zoom.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
    public final float zoom;

    /**
     * Zoom only; the real camera also has tilt and bearing.
     */
    public StreetViewPanoramaCamera(float zoom) {
        this.zoom = zoom;
    }
}
