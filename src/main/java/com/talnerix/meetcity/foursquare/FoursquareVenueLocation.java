/*
 * Location part of a venue, holding address text, coordinates, distance, city and country; Gson or
 * the Parcel constructor in FoursquareVenue builds it.
 */
package com.talnerix.meetcity.foursquare;

import com.google.android.gms.maps.model.LatLng;

public class FoursquareVenueLocation {
    public String address;
    public float lat;
    public float lng;
    public float distance;
    public String city;
    public String country;
    public FoursquareVenueLocation(String address, float lat, float lng, float distance, String city, String country) {
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        this.city = city;
        this.country = country;
    }

    public String getAddress() {
        // Formats all three parts whatever their value, and String.format writes a null part as
        // the text "null". FoursquareVenue.getAddress, by contrast, skips null parts.
        return String.format("%s, %s, %s", address, city, country);
    }

    public LatLng getLatLng(){
        // The float coordinates widen to the double values that LatLng takes.
        return new LatLng(lat, lng);
    }
}
