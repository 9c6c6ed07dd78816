/*
 * A map cluster item for a place, holding its position, title, place ID, rating and photo URL.
 * Ordering by rating lets renderers sort ascending and take the last element as the best-rated
 * place.
 */
package com.talnerix.meetcity.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PlaceCluster implements ClusterItem, Comparable<PlaceCluster> {
    private LatLng position;
    private String title;
    /**
     * Never assigned after this line, so getSnippet always returns null.
     */
    private String snippet = null;
    private String placeID = null;
    private float rating;
    /**
     * Stays "" unless the five-argument constructor sets it, and that constructor stores whatever
     * is passed, null included.
     */
    private String photoUrl="";

    public PlaceCluster(double lat, double lng) {
        position = new LatLng(lat, lng);
    }

    public PlaceCluster(LatLng latLng) {
        position = latLng;
        title = null;
    }

    public PlaceCluster(LatLng latLng, String title) {
        position = latLng;
        this.title = title;
    }

    public PlaceCluster(LatLng latLng, String title, String placeID, float rating, String photoUrl) {
        position = latLng;
        this.title = title;
        this.placeID = placeID;
        this.rating = rating;
        this.photoUrl = photoUrl;
    }

    public float getRating() {
        return rating;
    }

    public String getPlaceId() {
        return placeID;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }


    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }


    @Override
    public int compareTo(PlaceCluster o) {
        // Sorts ascending by rating, so 3.5 comes before 4.2, and equal ratings compare as 0.
        return Float.compare(this.rating, o.getRating());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PlaceCluster{");
        sb.append("position=").append(position);
        sb.append('}');
        return sb.toString();
    }
}
