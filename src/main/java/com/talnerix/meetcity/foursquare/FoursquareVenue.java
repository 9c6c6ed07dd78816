/*
 * Holds one venue from an explore or search reply; Gson fills it from JSON, and it travels between
 * Android components as a Parcelable. Its getters turn raw fields into display text: name with
 * distance, joined address, first category, phone and first featured photo URL. They give an empty
 * string for a missing contact, an empty category list or a missing photo. writeToParcel flattens
 * the venue into eleven values, and the private Parcel constructor reads them back in the same
 * order into fresh Contact, Category and FoursquareVenueLocation objects; featured photos are not
 * carried across.
 */
package com.talnerix.meetcity.foursquare;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnerix.meetcity.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FoursquareVenue implements Parcelable {
    public Contact contact;
    public FoursquareVenueLocation location;
    public String name;
    public String id;
    public float rating;
    public List<Category> categories;
    public FeaturedPhotos featuredPhotos;

    private FoursquareVenue(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.rating = in.readFloat();
        this.contact = new Contact(in.readString());
        // After unparcelling, categories is a one-element fixed-size list holding the first
        // category name that was written, or "" if there was none.
        this.categories = Arrays.asList(new Category(in.readString()));
        String address = in.readString();
        float lat = in.readFloat();
        float lng = in.readFloat();
        float distance = in.readFloat();
        String city = in.readString();
        String country = in.readString();
        this.location = new FoursquareVenueLocation(address, lat, lng, distance, city, country);
    }

    public String getNameDistance(){
        // Distance is stored in meters and converted before formatting, and the text is built even
        // when it is dropped below.
        String distanceTxt = Utils.formatDistance( Utils.convertMeterToMile(location.distance));
        // Only a positive distance is shown: distance 0 gives just the name, such as "Cafe", and
        // otherwise the result is "Cafe (" + formatted text + ")".
        if (location.distance > 0) {
            distanceTxt = " (" + distanceTxt + ")";
        } else {
            distanceTxt = "";
        }
        return String.format("%s%s", name, distanceTxt);
    }

    public String getPhone() {
        String phone = "";
        if (contact != null) {
            phone = contact.phone;
        }

        return phone;
    }

    public boolean hasPhoto() {
        return featuredPhotos != null;
    }

    public String getPhoto() {
        String photo = "";

        if (hasPhoto()) {
            photo = featuredPhotos.getPhoto();
        }

        return photo;
    }

    public float getRating(){
        return rating;
    }

    public String getAddress(){
        // Joins the non-null parts among address, city and country with ", ". For example, no
        // street but a city and a country gives "City, Country", and all three null gives "".
        List<String> components= new ArrayList<>();
        if (location.address != null)  {
            components.add(location.address);
        }

        if (location.city != null)  {
            components.add(location.city);
        }

        if (location.country != null)  {
            components.add(location.country);
        }

        return TextUtils.join(", ", components);
    }

    public String getCategory(){
        String categoryName = "";
        if (!categories.isEmpty()) {
            categoryName = categories.get(0).name;
        }
        return categoryName;
    }

    class Category {
        public Category(String name) {
            this.name = name;
        }

        String name;
    }

    public String toString(){
        return name;
    }

    class Contact {
        String phone;

        public Contact(String phone) {
            this.phone = phone;
        }
    }

    class FeaturedPhotos {
        List<Photo> items ;

        public String getPhoto(){
            String photoUrl = "";
            if (! items.isEmpty()) {
                Photo photo = items.get(0);
                // Only the first photo is used, with its width and height placed between prefix
                // and suffix as WIDTHxHEIGHT.
                photoUrl = String.format("%s%dx%d%s", photo.prefix, photo.width, photo.height, photo.suffix);
            }

            return photoUrl;
        }
        class Photo {
            String prefix;
            String suffix;
            int width;
            int height;
        }
    }

    public static final Parcelable.Creator<FoursquareVenue> CREATOR
            = new Parcelable.Creator<FoursquareVenue>() {
        public FoursquareVenue createFromParcel(Parcel in) {
            return new FoursquareVenue(in);
        }

        public FoursquareVenue[] newArray(int size) {
            return new FoursquareVenue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeFloat(this.rating);
        dest.writeString(this.getPhone());
        dest.writeString(this.getCategory());
        dest.writeString(this.location.address);
        dest.writeFloat(this.location.lat);
        dest.writeFloat(this.location.lng);
        dest.writeFloat(this.location.distance);
        dest.writeString(this.location.city);
        dest.writeString(this.location.country);
    }
}
