/*
 * Holds one user's profile in the shape the Firebase database mapper reads and writes, with
 * @Exclude marking derived values and local state that stay out of storage. The timestamp fields
 * are whole seconds since the epoch. Recency-based drawables and labels all go through
 * getLatestActiveTime, and setUpdatedLatLng keeps its three source times consistent. Avatar paths,
 * photo counts and toString go through getNotEmptyPhotos, which filters the photo list on every
 * call. Equality and hashing use only userId, so it must be set before a Person is compared or put
 * in a hash collection.
 */
package com.talnerix.meetcity.model;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Person {

    /**
     * gender defaults to GENDER_GUY; the text helpers below map GENDER_GUY one way and any other
     * value, not only GENDER_GIRL, the other way.
     */
    public final static int GENDER_GUY = 0;
    public final static int GENDER_GIRL = 1;

    /**
     * LOOKING_NONE is the default for lookFor; the values 0 to 2 also serve as indexes into the
     * label array in getLookingForText.
     */
    public final static int LOOKING_NONE = -1;
    public final static int LOOKING_GUY = 0;
    public final static int LOOKING_GIRL = 1;
    public final static int LOOKING_BOTH = 2;

    public final static int STATUS_ALL = 0;
    public final static int STATUS_READY_TO_MEET = 1;

    /**
     * Each string equals the name of a field below, so renaming one of those fields means changing
     * its constant as well.
     */
    public final static String FIELD_TOKEN_ANDROID = "tokensAndroid";
    public final static String FIELD_READY_TO_MEET = "readytomeet";
    public final static String FIELD_LAST_ACTIVE_TTIME = "lastActiveTime";
    public final static String FIELD_IS_ON_INVITE = "isOnInvite";

    String userId;
    String name;
    String email;
    String tokensIOS = "";
    String tokensAndroid = "";
    String deviceToken = "";
    String appVersion;
    long birthday; //timestamp in seconds
    String occupation = "";
    boolean readytomeet = true;
    int gender = GENDER_GUY;
    boolean notifications = true;
    boolean sounds = true;
    String aboutme = "";
    int lookFor = LOOKING_NONE;
    String facebookID;
    String facebookResponse;
    String instagramUserId = "";
    String instagramUserName = "";
    String coinsId = "";
    int coinsTotal = 0;
    long joined;
    boolean showMe = true;
    boolean isOnInvite = false;

    /**
     * May hold null entries and "empty.jpg" placeholders; getNotEmptyPhotos filters both, while
     * getPhoto and setPhoto index this raw list directly.
     */
    ArrayList<Photo> photos = new ArrayList<>();

    String locationCountry;
    String locationRegion;
    boolean locationHidden = false;

    float lat = 0, lng = 0;
    long updatedLatLng = 0;
    long shareLocationTime = 0;
    long lastActiveTime = 0;

    Object device;

    @Exclude
    int demoAvatar;

    public Person() {
    }

    public Person(String userId, String name) {
        this.userId = userId;
        this.name = name;
        // Integer division drops the milliseconds, so joined is whole seconds; 12,345 ms becomes
        // 12.
        this.joined = System.currentTimeMillis() / 1000;
    }

    public Person(String userId, String name, String email, long birthday) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.birthday = birthday;
        this.joined = System.currentTimeMillis() / 1000;
    }

    /**
     * Constructor for Demo User
     */
    public Person(String userId, String name, int gender, long birthday, int demoAvatar, LatLng pos) {
        this.userId = userId;
        this.name = name;
        this.birthday = birthday;
        this.demoAvatar = demoAvatar;
        this.gender = gender;
        // The demo position goes into the excluded pos field, not lat and lng, so hasLocation
        // stays false and getDistance measures from (0, 0).
        this.pos = pos;
        this.lookFor = LOOKING_GUY;
        this.joined = System.currentTimeMillis() / 1000;
    }

    /**
     * Checks the untrimmed field, so whitespace-only text is returned as is; only an empty string
     * produces the generated greeting built from the name and a gender word.
     */
    @Exclude
    public String getAboutmeDefault() {
        if (aboutme.length() > 0) {
            return aboutme;

        } else {
            String genderText = (gender == GENDER_GUY ? "guy": "girl");

            return String.format("Hello! My name is %s. I'm very happy %s. Feel free to contact me anytime!",
                    getName(), genderText);
        }
    }

    public String getAboutme() {
        return (aboutme == null ? null : aboutme.trim());
    }

    public void setAboutme(String aboutme) {
        this.aboutme = aboutme;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    @Exclude
    public boolean isGuy() {
        return gender == GENDER_GUY;
    }

    @Exclude
    public boolean isGirl() {
        return gender == GENDER_GIRL;
    }

    @Exclude
    public boolean isLookingForGuy() {
        return lookFor == LOOKING_GUY;
    }

    @Exclude
    public boolean isLookingForGirl() {
        return lookFor == LOOKING_GIRL;
    }


    @Exclude
    public boolean isLookingForBoth() {
        return lookFor == LOOKING_BOTH;
    }

    @Exclude
    public String getGenderText() {
        return (gender == GENDER_GUY) ? "Guy": "Girl";
    }

    /**
     * Indexes the labels by lookFor; LOOKING_NONE (-1) or any other out-of-range value throws
     * inside the try and is caught, so 1 gives "Girl" but -1 gives "Both".
     */
    @Exclude
    public String getLookingForText() {
        String[] text = new String[] {"Guy", "Girl", "Both"};
        try {
            return text[lookFor];

        } catch (ArrayIndexOutOfBoundsException e) {
            return "Both";
        }
    }

    @Exclude
    public boolean isReadyToMeet() {
        return readytomeet;
    }

    public int getLookFor() {
        return lookFor;
    }

    public void setLookFor(int lookFor) {
        this.lookFor = lookFor;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getOccupation() {
        return (occupation == null ? null: occupation.trim());
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    @Exclude
    public int getAge() {
        return Utils.personAgeFromTimestamp(birthday);
    }

    /**
     * A birthday of 0 is treated as unknown and drops the age, giving just the name instead of the
     * name, a comma and the age.
     */
    @Exclude
    public String getNameAge() {
        return getName() + (birthday == 0 ? "" : ", " + getAge());
    }


    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A null email gives false; otherwise the check is an exact, case-sensitive match against one
     * fixed address.
     */
    @Exclude
    public boolean isAssistant() {
        if (email == null) return false;

        return email.equals("assistant@app.example");
    }

    /**
     * Every value other than exactly "female" gives GENDER_GUY; the argument must be non-null
     * because equals is called on it.
     */
    public void setGenderFromFacebook(String gender) {
        this.gender = GENDER_GUY;
        if (gender.equals("female")) this.gender = GENDER_GIRL;

    }

    /**
     * Parses an MM/dd/yyyy string as midnight in the default time zone and stores seconds; on a
     * parse failure the stack trace is printed and birthday becomes 0, which getNameAge then shows
     * without an age.
     */
    public void setBirthdayFromFacebook(String time) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        long timestamp = 0;
        try {
            timestamp = format.parse(time).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.birthday = timestamp;
    }

    /**
     * True only when each non-null photo is either the "empty.jpg" placeholder or has a name
     * starting with "fb_"; an empty list also gives true, and one other filename makes it false.
     */
    @Exclude
    public boolean canLoadPhotosFromFacebook() {
        boolean can = true;

        for (Photo photo: getPhotos()) {
            if (photo == null) continue;
            if (!photo.getFilename().equals("empty.jpg") && !photo.getFilename().startsWith("fb_")) {
                can = false;
            }
        }

        return can;
    }

    @Exclude
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Exclude
    public boolean hasLocation() {
        return lat != 0 && lng != 0;
    }

    /**
     * Takes Location.distanceTo in metres from this person's lat and lng to curPos and passes it
     * through Utils.convertMeterToMile; a null curPos returns 0 without reading the coordinates.
     */
    @Exclude
    public float getDistance(LatLng curPos) {
        if (curPos != null) {
            Location currentLocation = new Location("");
            currentLocation.setLatitude(lat);
            currentLocation.setLongitude(lng);

            Location nextLocation = new Location("");
            nextLocation.setLatitude(curPos.latitude);
            nextLocation.setLongitude(curPos.longitude);

            return Utils.convertMeterToMile(currentLocation.distanceTo(nextLocation));

        } else {
            return 0;
        }
    }

    public String getLocationCountry() {
        return locationCountry;
    }

    public void setLocationCountry(String locationCountry) {
        this.locationCountry = locationCountry;
    }

    public String getLocationRegion() {
        return locationRegion;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    /**
     * Cached value written by setDistance or updateDistance and read by getDistanceDouble; it
     * stays 0 until one of them runs.
     */
    @Exclude
    double distance;

    @Exclude
    public double getDistanceDouble() {
        return distance;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    /**
     * Sets the share time to the same value and moves lastActiveTime only forward: with
     * lastActiveTime 100, an argument of 150 raises it to 150, but 80 leaves it at 100.
     */
    public void setUpdatedLatLng(long updatedLatLng) {
        this.updatedLatLng = updatedLatLng;
        this.shareLocationTime = updatedLatLng;

        // update latestActiveTime only if its updatedLatLng is later
        if (this.updatedLatLng > this.lastActiveTime) this.lastActiveTime = updatedLatLng;
    }

    public long getUpdatedLatLng() {
        return updatedLatLng;
    }

    public long getShareLocationTime() {
        return shareLocationTime;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    @Exclude
    public long getLatestActiveTimeInMillis() {
        return getLatestActiveTime() * 1000;
    }

    public void setShareLocationTime(long shareLocationTime) {
        this.shareLocationTime = shareLocationTime;
    }

    /**
     * Picks a corner drawable by seconds since getLatestActiveTime, taking
     * Utils.getTrueTimeInSeconds as now: up to 3,600 s primary, up to 86,400 s darker, otherwise
     * darkest; 7,200 s gives darker, and a person with all three times at 0 falls to darkest.
     */
    @Exclude
    public int getBgByShareLocationTime() {
        int drawable;

        long latestActiveTime = getLatestActiveTime();
        long pastDay = Utils.getTrueTimeInSeconds() - latestActiveTime;
        long sdHour = TimeUnit.HOURS.toSeconds(1);
        long sdDay = TimeUnit.HOURS.toSeconds(24);

        if (pastDay <= sdHour) {
            drawable = R.drawable.corner_triangle_primary;
        } else if (pastDay <= sdDay) {
            drawable = R.drawable.corner_triangle_darker;
        } else {
            drawable = R.drawable.corner_triangle_darkest;
        }

        return drawable;
    }

    /**
     * Same age bands as getBgByShareLocationTime, mapped to the white, darker and grayed pin
     * drawables.
     */
    @Exclude
    public int getMarkerByShareLocationTime() {
        int drawable;

        long latestActiveTime = getLatestActiveTime();
        long pastDay = Utils.getTrueTimeInSeconds() - latestActiveTime;
        long sdHour = TimeUnit.HOURS.toSeconds(1);
        long sdDay = TimeUnit.HOURS.toSeconds(24);

        if (pastDay <= sdHour) {
            drawable = R.drawable.pin_other_white;
        } else if (pastDay <= sdDay) {
            drawable = R.drawable.pin_other_darker;
        } else {
            drawable = R.drawable.pin_other_grayed;
        }

        return drawable;
    }

    /**
     * Uses only the one-day boundary: up to 86,400 s since the latest activity gives "1 D.",
     * anything older gives "1 W.".
     */
    @Exclude
    public String getTextByShareLocationTime() {
        String text;

        long latestActiveTime = getLatestActiveTime();
        long pastDay = Utils.getTrueTimeInSeconds() - latestActiveTime;
        long sdDay = TimeUnit.HOURS.toSeconds(24);

        if (pastDay <= sdDay) {
            text = "1 D."; // less then Day
        } else {
            text = "1 W.";
        }

        return text;
    }

    /**
     * Falls back in order from lastActiveTime to shareLocationTime to updatedLatLng, skipping any
     * that is 0; if all three are 0 the result is 0.
     */
    @Exclude
    public long getLatestActiveTime() {
        long latestActiveTime = this.lastActiveTime;
        if (latestActiveTime == 0) latestActiveTime = getShareLocationTime();
        if (latestActiveTime == 0) latestActiveTime = getUpdatedLatLng();

        return latestActiveTime;
    }

    @Exclude
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Stores getDistance(myPos) in the cached field, so a null myPos sets it to 0.
     */
    @Exclude
    public void updateDistance(LatLng myPos) {
        this.distance = getDistance(myPos);
    }

    @Exclude
    LatLng pos;

    @Exclude
    public LatLng getPos() {
        return pos;
    }

    @Exclude
    public void setPos(LatLng pos) {
        this.pos = pos;
    }

    @Exclude
    public int getDemoAvatar() {
        return demoAvatar;
    }

    @Exclude
    public void setDemoAvatar(int demoAvatar) {
        this.demoAvatar = demoAvatar;
    }

    /**
     * Builds "userId/filename" from the first photo that getNotEmptyPhotos keeps, or returns an
     * empty string when there is none; the filtered list is built twice per call.
     */
    @Exclude
    public String getAvatarUrl() {
        if (!getNotEmptyPhotos().isEmpty()) {
            Photo photo = getNotEmptyPhotos().get(0);
            return String.format("%s/%s", userId, photo.getFilename());

        } else {
            return "";
        }
    }

    /**
     * Same choice of first kept photo as getAvatarUrl, but the address comes from
     * Utils.getPhotoUrlFromStorage; with no kept photo it returns an empty string.
     */
    @Exclude
    public String getAvatarFullUrl() {
        if (!getNotEmptyPhotos().isEmpty()) {
            Photo photo = getNotEmptyPhotos().get(0);
            return Utils.getPhotoUrlFromStorage(
                    userId, photo.getFilename());

        } else {
            return "";
        }
    }

    @Exclude
    public String getPronoun() {
        // Only GENDER_GUY maps to "his"; every other value gives "her".
        return (gender == GENDER_GUY) ? "his" : "her";
    }


    /**
     * Uses the device clock rather than Utils.getTrueTimeInSeconds and looks only at
     * updatedLatLng: true while its age in seconds is at most
     * Constants.NOT_READY_TO_MEET_THRESHOLD, ignoring lastActiveTime and the readytomeet flag.
     */
    @Exclude
    public boolean isAvailableForMeet() {
        long nowTime = System.currentTimeMillis() / 1000;
        return (nowTime - updatedLatLng) <= Constants.NOT_READY_TO_MEET_THRESHOLD;
    }

    /**
     * Returns a new list on each call, in the original order, without null entries or the
     * "empty.jpg" placeholder; the photos list itself is left unchanged.
     */
    @Exclude
    public ArrayList<Photo> getNotEmptyPhotos() {
        ArrayList<Photo> notEmptyPhotos = new ArrayList<>();
        for (Photo photo: getPhotos()) {
            if (photo != null) {
                if (!photo.getFilename().equals("empty.jpg"))
                    notEmptyPhotos.add(photo);
            }
        }
        return notEmptyPhotos;
    }

    @Exclude
    public boolean hasPhotos() {
        return getNotEmptyPhotos().size() > 0;
    }

    @Exclude
    public int getPhotoAmount() {
        return getNotEmptyPhotos().size();
    }

    /**
     * Works on the raw photos list, placeholders and nulls included, so positions here differ from
     * getNotEmptyPhotos; an index outside the list throws IndexOutOfBoundsException.
     */
    @Exclude
    public void setPhoto(int index, Photo photo) {
        photos.set(index, photo);
    }

    @Exclude
    public Photo getPhoto(int index) {
        return photos.get(index);
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    /**
     * Splits the comma-separated field, so "a,b" gives two tokens; null or empty gives null rather
     * than an empty array.
     */
    @Exclude
    public String[] getIOSTokens() {
        if (tokensIOS != null && !tokensIOS.isEmpty()) {
            return tokensIOS.split(",");

        } else {
            return null;
        }
    }

    @Exclude
    public String[] getAndroidTokens() {
        if (tokensAndroid == null || tokensAndroid.isEmpty()) return null;

        return tokensAndroid.split(",");
    }

    public String getTokensAndroid() {
        return tokensAndroid;
    }

    public void setTokensAndroid(String tokensAndroid) {
        this.tokensAndroid = tokensAndroid;
    }

    public String getTokensIOS() {
        return tokensIOS;
    }

    public void setTokensIOS(String tokensIOS) {
        this.tokensIOS = tokensIOS;
    }

    /**
     * Reads the token saved in preferences under Constants.EXTRA_TOKEN and assigns the argument
     * only when it differs from that saved token; otherwise tokensAndroid keeps its old value. The
     * local deviceToken hides the field of the same name, which is not changed.
     */
    @Exclude
    public void setAndroidTokens(Context context, String tokensAndroid) {
        String deviceToken = Utils.getStringPreference(context,
                Constants.EXTRA_TOKEN);

        if (!deviceToken.equals(tokensAndroid)) {
            this.tokensAndroid = tokensAndroid;
        }

    }

    public boolean isSounds() {
        return sounds;
    }

    public void setSounds(boolean sounds) {
        this.sounds = sounds;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public String getInstagramUserId() {
        return instagramUserId;
    }

    public void setInstagramUserId(String instagramUserId) {
        this.instagramUserId = instagramUserId;
    }

    public String getInstagramUserName() {
        return instagramUserName;
    }

    public void setInstagramUserName(String instagramUserName) {
        this.instagramUserName = instagramUserName;
    }

    /**
     * Two persons are equal when their userId strings are equal, whatever the other fields hold;
     * this object's userId must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Person)) {
            return false;
        }

        Person other = (Person) obj;

        return this.userId.equals(other.getUserId());
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public int hashCode() {
        return getUserId().hashCode();
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getFacebookResponse() {
        return facebookResponse;
    }

    public void setFacebookResponse(String facebookResponse) {
        this.facebookResponse = facebookResponse;
    }

    public int getCoinsTotal() {
        return coinsTotal;
    }

    public void setCoinsTotal(int coinsTotal) {
        this.coinsTotal = coinsTotal;
    }

    public long getJoined() {
        return joined;
    }

    public void setJoined(long joined) {
        this.joined = joined;
    }

    public String getCoinsId() {
        return coinsId;
    }

    public void setCoinsId(String coinsId) {
        this.coinsId = coinsId;
    }

    public boolean isReadytomeet() {
        return readytomeet;
    }

    public void setReadytomeet(boolean readytomeet) {
        this.readytomeet = readytomeet;
    }

    public boolean isShowMe() {
        return showMe;
    }

    public void setShowMe(boolean showMe) {
        this.showMe = showMe;
    }

    public boolean isLocationHidden() {
        return locationHidden;
    }

    public void setLocationHidden(boolean locationHidden) {
        this.locationHidden = locationHidden;
    }

    public Object getDevice() {
        return device;
    }

    public void setDevice(Object device) {
        this.device = device;
    }

    public boolean getIsOnInvite() {
        return isOnInvite;
    }

    public void setIsOnInvite(boolean isOnInvite) {
        this.isOnInvite = isOnInvite;
    }

    /**
     * Reports the count from getPhotoAmount, which leaves out nulls and placeholders, not the raw
     * list size.
     */
    @Override
    public String toString() {
        return "Person{id='" + userId + "',name='" + name + "', photos='" + getPhotoAmount() + "'}";
    }
}
