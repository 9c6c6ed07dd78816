/*
 * Gson target for a venue photos reply, holding a meta status code and a response with the photo
 * list. getPhotos returns that parsed list only when the code is 200, and an empty list otherwise.
 */
package com.talnerix.meetcity.foursquare;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FoursquarePhoto {
    @SerializedName("meta")
    private Meta meta;

    @SerializedName("response")
    private Response response;

    public List<Item> getPhotos() {
        List<Item> items = new ArrayList<>();
        if (meta.code == 200) {
            items = response.photos.items;
        }

        return items;
    }

    public  class Meta {
        int code;
    }

    public  class Item {
        String id;
        String prefix;
        String suffix;
        int width;
        int height;
        String visibility;

        public String getUrl() {
            // The size goes between prefix and suffix; for example, width 300 and height 200 give
            // prefix + "300x200" + suffix.
            return String.format("%s%dx%d%s", prefix, width, height, suffix);
        }
    }

    public  class Response {
        Photos photos;
    }

    public class Photos {
        int count;
        List<Item> items;
    }

}
