/*
 * Holds one map pin for the clustering library: a position plus the title, user ID, marker
 * drawable, share time and photo URL that PinRenderer reads when drawing it. Each constructor
 * fills more fields, and any field not passed keeps its default: null title, snippet and user ID,
 * an empty photo URL, share time 0 and drawable ID 0. No method changes a field after
 * construction.
 */
package com.talnerix.meetcity.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PinCluster implements ClusterItem {
    private LatLng position;
    private String title;
    private String snippet = null;
    private String userID = null;
    /**
     * Empty means no photo: PinRenderer loads an image only for a non-empty URL.
     */
    private String photoUrl = "";
    /**
     * With 0, a pin never counts as the newest in a cluster, since PinRenderer only takes times
     * above 0.
     */
    private long shareLocationTime = 0;
    private int markerDrawableId;

    public PinCluster(double lat, double lng) {
        position = new LatLng(lat, lng);
    }

    public PinCluster(LatLng latLng) {
        position = latLng;
        title = null;
    }

    public PinCluster(LatLng latLng, String title) {
        position = latLng;
        this.title = title;
    }

    public PinCluster(LatLng latLng, String title, String userID) {
        position = latLng;
        this.title = title;
        this.userID = userID;
    }

    public PinCluster(LatLng latLng, String title, String userID, int pinRes, long shareLocationTime, String photoUrl) {
        position = latLng;
        this.title = title;
        this.userID = userID;
        this.markerDrawableId = pinRes;
        this.shareLocationTime = shareLocationTime;
        this.photoUrl = photoUrl;
    }

    public String getUserID() {
        return userID;
    }

    public String getPhotoUrl(){
        return photoUrl;
    }

    public int getMarkerDrawableId() {
        return markerDrawableId;
    }

    public long getShareLocationTime() {
        return shareLocationTime;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * No constructor sets snippet, so this is always null.
     */
    @Override
    public String getSnippet() {
        return snippet;
    }

    @Override
    public String toString() {
        return "PinCluster{" +
                "position=" + position +
                '}';
    }
}
