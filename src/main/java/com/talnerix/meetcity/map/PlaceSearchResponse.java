/*
 * Gson model of a place search reply; "results" maps to a list, and "status" is read but has no
 * getter.
 */
package com.talnerix.meetcity.map;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Place Search Response
 */
public class PlaceSearchResponse {
    @SerializedName("results")
    private List<PlaceSearchResult> results;

    @SerializedName("status")
    private String status;

    public List<PlaceSearchResult> getResults() {
        return results;
    }
}
