/*
 * Gson target for a single-venue reply. isResult reports whether meta.code is 200, and getVenue
 * unwraps response.venue without consulting meta.
 */
package com.talnerix.meetcity.foursquare;

import com.google.gson.annotations.SerializedName;

public class FoursquareResponseVenueDetail {
    @SerializedName("meta")
    private Meta meta;

    @SerializedName("response")
    private Response response;

    public boolean isResult() {
        return meta.code == 200;
    }

    public FoursquareVenueDetail getVenue(){
        return response.venue;
    }

    public  class Meta {
        int code;
    }

    public  class Response {
        FoursquareVenueDetail venue;
    }

}
