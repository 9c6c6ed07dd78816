/*
 * Wraps a latitude and longitude pair whose equals matches any other pair lying within a small
 * square around it.
 */
package com.talnerix.meetcity.model;

/**
 * Hash object, performs equals by latlng.
 */
public class PinUniqueLatLng {
    double lat;
    double lng;

    public PinUniqueLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public boolean equals(Object o) {
        PinUniqueLatLng compare = (PinUniqueLatLng) o;

        // The 0.0001 float literal widens to a double near 0.0001; bounds are inclusive, so (10,
        // 20) equals (10.00005, 20) but not (10.0002, 20).
        double findRadius = 0.0001f;
        double comLatMin = compare.lat - findRadius;
        double comLatMax = compare.lat + findRadius;
        double comLngMin = compare.lng - findRadius;
        double comLngMax = compare.lng + findRadius;

        boolean equalsLat = !(lat < comLatMin || lat > comLatMax);
        boolean equalsLng = !(lng < comLngMin || lng > comLngMax);;

        return equalsLat && equalsLng;
    }

    @Override
    public int hashCode() {
        Double hashCode = lat + lng;
        return hashCode.hashCode();
    }
}
