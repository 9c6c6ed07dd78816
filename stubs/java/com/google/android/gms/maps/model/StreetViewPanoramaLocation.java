// Stand-in for Google Maps' StreetViewPanoramaLocation (Play services maps): where the panorama stands and its links.
package com.google.android.gms.maps.model;

import java.util.Arrays;

public class StreetViewPanoramaLocation {
    /**
     * The real location also carries a panoId.
     */
    public final StreetViewPanoramaLink[] links;
    public final LatLng position;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position) {
        this.links = links;
        this.position = position;
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaLocation{position=" + position + ", links=" + Arrays.toString(links) + "}";
    }
}
