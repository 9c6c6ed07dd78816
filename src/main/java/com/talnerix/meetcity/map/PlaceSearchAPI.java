package com.talnerix.meetcity.map;

/**
 * Google Places Web Service settings.
 */
public class PlaceSearchAPI {
    /**
     * Places API key, sent as the key parameter of Places requests (e.g. place photos).
     */
    public static String API_KEY = "YOUR_GOOGLE_PLACES_API_KEY";
}
