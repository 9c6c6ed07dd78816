/*
 * Carries one meeting place: its name, address, rating, coordinates, details and the id from its
 * source. The LatLng is built afresh from lat and lng on each call. Identity rests on foursquareID
 * alone, so equals and hashCode agree, and two places with the same id compare equal whatever
 * their other fields hold.
 */
package com.talnerix.meetcity.model;

import com.google.android.gms.maps.model.LatLng;

import org.parceler.Parcel;

import java.util.Locale;

/**
 * A meeting place found by Google Places or Foursquare. Passed between screens with Parceler and
 * cached as JSON with Gson, so only plain fields are kept; the LatLng is derived.
 */
@Parcel
public class Place {

    public static final int SOURCE_FOURSQUARE = 1;
    public static final int SOURCE_GPLACES = 2;

    String name;
    String address;
    String nameDistance;
    /**
     * Zero or less means no rating, and getRatingString then returns "".
     */
    float rating;
    /**
     * Foursquare venue id, or the Google place_id for SOURCE_GPLACES.
     */
    String foursquareID;
    String photoUrl;
    String description;
    String phone;
    float lat;
    float lng;
    /**
     * SOURCE_FOURSQUARE or SOURCE_GPLACES. It is set only through the four-argument constructor,
     * because there is no setter.
     */
    int source;

    public Place() {
    }

    public Place(String name, float rating, String address, int source) {
        this.name = name;
        this.rating = rating;
        this.address = address;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getNameDistance() {
        return nameDistance;
    }

    public void setNameDistance(String nameDistance) {
        this.nameDistance = nameDistance;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    /**
     * One decimal, e.g. "4.5"; "" when the place has no rating.
     */
    public String getRatingString() {
        // Locale.US keeps a dot as the decimal separator on any device locale. A rating of 3.96
        // gives "4.0".
        return rating > 0 ? String.format(Locale.US, "%.1f", rating) : "";
    }

    public String getFoursquareID() {
        return foursquareID;
    }

    public void setFoursquareID(String foursquareID) {
        this.foursquareID = foursquareID;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public LatLng getLatLng() {
        // A new object is made per call, so changes made through setLat or setLng show on the next
        // call.
        return new LatLng(lat, lng);
    }

    public int getSource() {
        return source;
    }

    /**
     * Places are the same when their place ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This also returns false for a null o. A place whose id is null equals no other instance,
        // not even one whose id is also null.
        if (!(o instanceof Place) || foursquareID == null) {
            return false;
        }
        return foursquareID.equals(((Place) o).foursquareID);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal places hash alike; every null id hashes to 0.
        return foursquareID == null ? 0 : foursquareID.hashCode();
    }

    @Override
    public String toString() {
        return "Place{" +
                "id='" + foursquareID + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
