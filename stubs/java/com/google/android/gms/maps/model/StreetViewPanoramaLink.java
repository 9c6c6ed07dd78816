// Stand-in for Google Maps' StreetViewPanoramaLink (Play services maps): a link to a neighbouring panorama.
package com.google.android.gms.maps.model;

/**
 * Empty here; the real link has panoId and bearing.
 */
public class StreetViewPanoramaLink {
}
