/*
 * Gson target for an explore or search reply, unwrapping venues that the reply nests inside groups
 * of items. getVenues and countVenues both read only the first group and give nothing when
 * meta.code is not 200. isResult instead checks that a response object exists and reports a
 * positive total.
 */
package com.talnerix.meetcity.foursquare;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FoursquareResponse {
    @SerializedName("meta")
    private Meta meta;

    @SerializedName("response")
    private Response response;

    public List<FoursquareVenue> getVenues() {
        List<FoursquareVenue> venues = new ArrayList<>();
        if(meta.code == 200) {
            // Each group item wraps one venue; only the venue is kept, in reply order.
            for (Item item : response.groups.get(0).items) {
                venues.add(item.venue);
            }
        }

        return venues;
    }

    /**
     * False when the body has no response object, as an error reply (meta only) has.
     */
    public boolean isResult() {
        return  (response != null && response.totalResults > 0);
    }

    public int countVenues(){
        int count;
        if (meta.code == 200) {
            count = response.groups.get(0).items.size();
        } else {
            count = 0;
        }
        return count;
    }

    public  class Response {
        String headerLocation;
        int totalResults;
        String query;
        List<Group> groups;
    }

    public  class Group {
        String name;
        List<Item> items;
    }

    public  class Item {
        FoursquareVenue venue;
    }

    public  class Meta {
        int code;
    }
}
