/*
 * Gson target for one venue's detail reply, read through getters that shape it for display. Name,
 * description, rating and id pass through unchanged. The phone comes from contact, the address
 * joins the formattedAddress lines, and the photo URL is built from bestPhoto. Tips nest as groups
 * of items, each with a user; getComments takes up to ten tips from the first group and drops
 * empty slots, while getCommentAmount reports the reply's total count, which can exceed the list
 * returned.
 */
package com.talnerix.meetcity.foursquare;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FoursquareVenueDetail {
    String id;
    String name;
    String description;
    float rating;
    Contact contact;
    BestPhoto bestPhoto;
    Location location;
    Tips tips;
    class Contact {
        String phone;
    }

    class Location {
        String[] formattedAddress;
    }

    class BestPhoto {
        String prefix;
        String suffix;
        int width;
        int height;
    }


    class Likes {
        int count;
    }

    public String getName(){
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return contact.phone;
    }

    public String getPhoto(){
        // Stays null, not "", when the reply has no bestPhoto.
        String photo = null;
        if (bestPhoto != null) {
            photo = String.format("%s%dx%d%s", bestPhoto.prefix, bestPhoto.width, bestPhoto.height, bestPhoto.suffix);
        }
        return photo;
    }

    public String getAddress() {
        // For example, the lines ["1 Main St", "Springfield"] become "1 Main St, Springfield".
        return TextUtils.join(", ", location.formattedAddress);
    }

    public  class Tips {
        int count;
        Groups[] groups;

        // Always ten slots; missing entries are null and dropped in getComments()
        public Groups.Items[] getItems(){
            Groups.Items[] items;
            if (groups.length > 0) {
                // copyOfRange truncates a longer list to its first ten entries and pads a shorter
                // one; for example, three tips fill slots 0 to 2 and leave slots 3 to 9 null.
                items = Arrays.copyOfRange(groups[0].items, 0, 10);
            } else {
                // No groups at all gives an empty array rather than ten null slots.
                items = new Groups.Items[0];
            }

            return items;
        }

        public  class Groups {
            int count;
            Groups.Items[] items;

            public class Items {
                String text;
                User user;

                public String getText(){
                    return this.text;
                }

                public String getUser() {
                    // Trims each name and skips null ones, so a padded first name with no last
                    // name gives just the trimmed first name, and both missing gives "".
                    List<String> components= new ArrayList<>();
                    if (this.user.firstName != null)  {
                        components.add(this.user.firstName.trim());
                    }

                    if (this.user.lastName != null)  {
                        components.add(this.user.lastName.trim());
                    }

                    return TextUtils.join(" ", components);
                }

                public  String getUserPhoto() {
                    // Requests a fixed size: prefix + "100x100" + suffix.
                    return String.format("%s%dx%d%s", user.photo.prefix, 100, 100, user.photo.suffix);
                }

                @Override
                public String toString() {
                    return "Items{" +
                            "text='" + text + '\'' +
                            ", user=" + user +
                            '}';
                }

                public class User {
                    String firstName;
                    String lastName;
                    Photo photo;

                    @Override
                    public String toString() {
                        return "User{" +
                                "firstName='" + firstName + '\'' +
                                ", lastName='" + lastName + '\'' +
                                '}';
                    }

                    class Photo {
                        String prefix;
                        String suffix;
                    }
                }
            }
        }
    }


    /**
     * Copies only non-null slots, so the result holds at most ten tips in their original order.
     */
    public List<Tips.Groups.Items> getComments(){
        Tips.Groups.Items[] rawItems  = tips.getItems();
        List<Tips.Groups.Items> items = new ArrayList<>();

        for (int i=0; i< rawItems.length; i++) {
            if ( rawItems[i] != null) {
                items.add( rawItems[i]);
            }
        }

        return items;
    }

    public int getCommentAmount() {
        return  tips.count;
    }

    public float getRating(){
        return rating;
    }

    public  String getId(){
        return id;
    }

}
