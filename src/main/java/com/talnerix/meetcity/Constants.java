/*
 * Holds app-wide fixed values: database node names, outside-service keys, Remote Config keys, time
 * limits, distances, zoom levels, image sizes, filter bounds, notification ids, and the string
 * keys for intent extras and preferences. Every field is a public static final read directly by
 * other classes; InviteExpiredActivity, for example, uses FIREBASE_INVITES_DB, EXTRA_INVITE_ID and
 * NOTIFICATION_LOCAL_BROADCAST.
 */
package com.talnerix.meetcity;

import java.util.concurrent.TimeUnit;

/**
 * App-wide keys, node names and limits. Values that BuildConfig carries are taken from there and
 * converted to the units the code works in.
 */
public class Constants {

    public static final String TAG = "MeetCity";

    /* Firebase */
    public static final String FIREBASE_DB = BuildConfig.FIREBASE_DB;
    public static final String FIREBASE_STORAGE = "gs://YOUR_FIREBASE_PROJECT.appspot.com";
    /**
     * Child keys under the database root; InviteExpiredActivity reads an invite at
     * getDB().child(FIREBASE_INVITES_DB).child(inviteID).
     */
    public static final String FIREBASE_USERS_DB = "users";
    public static final String FIREBASE_INVITES_DB = "invites";
    public static final String FIREBASE_LIKES_DB = "likes";
    public static final String FIREBASE_VISITS_DB = "visits";
    public static final String FIREBASE_MESSAGES_DB = "messages";
    public static final String FIREBASE_BANS_TABLE = "bans";
    public static final String FIREBASE_COINS_TABLE = "coins";
    public static final String FIREBASE_COINS_TRANSACTIONS_TABLE = "coinstransactions";
    public static final String FIREBASE_SYSTEM_TABLE = "system";
    public static final String FIREBASE_LOGIN_HISTORY_TABLE = "loginhistory";

    /* Keys of outside services */
    public static final String GOOGLE_DIRECTION_API_KEY = "AIzaYOUR_GOOGLE_API_KEY";
    public static final String FCM_SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    public static final String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static final String INSTAGRAM_CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
    public static final String INSTAGRAM_CALLBACK_URL = "https://app.example/instagram/callback";
    /**
     * A count of photos, not a pixel size.
     */
    public static final int INSTAGRAM_MAX_PHOTOS = 9;

    /* Remote Config keys */
    public static final String MAINTAIN_TEXT = "maintain_text";
    /**
     * These are parameter names looked up in Remote Config, not the values; the values come from
     * the server.
     */
    public static final String MAINTAIN_IMAGE = "maintain_image";
    public static final String MAINTAIN_TIME_START = "maintain_time_start";
    public static final String MAINTAIN_TIME_DURATION = "maintain_time_duration";
    public static final String MIN_VERSION_CODE = "min_version_code";

    /* Times */
    public static final long INVITE_WAIT_TIME = BuildConfig.INVITE_WAIT_TIME * 1000L; // ms
    /**
     * Units differ here: INVITE_WAIT_TIME above multiplies BuildConfig seconds by 1000L, so the
     * product is a long and 90 becomes 90,000 ms, while this threshold stays in seconds, 3 h
     * giving 10,800.
     */
    public static final long INVITE_THRESHOLD_TIME = TimeUnit.HOURS.toSeconds(3); // s after scheduled
    /**
     * 24 h in seconds is 86,400; compare it with second-based values, not milliseconds.
     */
    public static final long NOT_READY_TO_MEET_THRESHOLD = TimeUnit.HOURS.toSeconds(24); // s
    /**
     * BuildConfig gives hours and this converts them to milliseconds, so 48 becomes 172,800,000;
     * TimeUnit saturates at Long.MAX_VALUE rather than overflowing.
     */
    public static final long USER_DOESNOT_RUN_APP_MORE_MAX = TimeUnit.HOURS.toMillis(BuildConfig.USER_DOESNOT_RUN_APP_MORE_MAX);
    /**
     * With a MIN of 24 this gives 86,400,000 ms.
     */
    public static final long USER_DOESNOT_RUN_APP_MORE_MIN = TimeUnit.HOURS.toMillis(BuildConfig.USER_DOESNOT_RUN_APP_MORE_MIN);
    /**
     * Both picker values are in minutes and are copied unchanged from BuildConfig.
     */
    public static final int TIME_PICKER_MINUTE_BIAS = BuildConfig.TIME_PICKER_MINUTE_BIAS; // min
    public static final int TIME_PICKER_MINUTE_STEPS = BuildConfig.TIME_PICKER_MINUTE_STEPS; // min
    /**
     * SimpleDateFormat-style pattern: abbreviated weekday and month, day without padding, 12-hour
     * hour, two-digit minutes and an AM/PM marker; the text parts follow the formatter's locale.
     */
    public static final String DATE_FORMAT = "EEE, MMM d, h:mm a";

    /* Flags */
    public static final boolean SHOW_CHECKIN_ME_BUTTON = BuildConfig.SHOW_CHECKIN_ME_BUTTON;
    /**
     * Read once when the class loads, so these flags are fixed per build.
     */
    public static final boolean SHOW_FOURSQUARE_USAGE = BuildConfig.SHOW_FOURSQUARE_USAGE;

    /* Distances: calcDistance is in miles, calcDistanceInMeters in metres */
    public static final float CHECKIN_PLACE_RADIUS = 0.125f; // miles, about 200 m
    /**
     * Metres here, against the check-in radius in miles: 0.125 × 1609.344 is about 201 m, so the
     * two circles are nearly the same size, but each must be compared with the matching distance
     * function.
     */
    public static final int MEET_PLACE_RADIUS = 200; // metres
    public static final int MIN_DISTANCE_CHANGE_INVITE_GPLACES = 500; // metres
    public static final int GPLACES_SEARCH_RADIUS = 3000; // metres
    /**
     * Wider than the 3,000 m place search radius above.
     */
    public static final int FOURSQUARE_RADIUS_WIDER_SEARCH = 5000; // metres
    public static final int FOURSQUARE_FIRST_SEARCH_LIMIT = 4;
    /**
     * Counts of results, not distances.
     */
    public static final int FOURSQUARE_SEARCH_LIMIT = 20;
    public static final String FOURSQUARE_SEARCH_SECTION = "coffee";

    /* Map zoom levels */
    public static final float MAP_ZOOM_CITY = 11f;
    /**
     * Each zoom step doubles the map scale, so 17 shows an area 64 times narrower per side than
     * 11.
     */
    public static final float MAP_ZOOM_USER_DETAIL = 14f;
    public static final float MAP_ZOOM_STREET = 15f;
    public static final float MAP_ZOOM_BUILDING = 17f;

    /* Image sizes in px */
    public static final int NEARBY_PHOTO_MAX_WIDTH = 300;
    /**
     * Both nearby bounds are 300 px, so the box is square; the place box is 100 by 100.
     */
    public static final int NEARBY_PHOTO_MAX_HEIGHT = 300;
    public static final int PLACE_MAX_WIDTH = 100;
    public static final int PLACE_MAX_HEIGHT = 100;
    public static final int PHOTO_MAX_WIDTH = 1024;
    /**
     * A ratio, not pixels: 0.1 of a 1024 px width is about 102 px.
     */
    public static final float THUMBNAIL_MULTIPLIER = 0.1f;
    public static final int PHOTOS_FROM_FACEBOOK = 6;

    /* People filter */
    public static final int FILTER_MIN_AGE_LIMIT = 18;
    /**
     * The *_LIMIT pair and the plain pair hold the same values, 18 and 99, as separate fields.
     */
    public static final int FILTER_MAX_AGE_LIMIT = 99;
    public static final int FILTER_MIN_AGE = 18;
    public static final int FILTER_MAX_AGE = 99;

    /* Coins */
    public static final int REGISTRATION_COINS = 200;

    /* Notifications */
    public static final String NOTIFICATION_CHANNEL_ID = "meetcity";
    /**
     * The id is a stable key and the name is display text; keeping them apart lets the text change
     * without the id changing.
     */
    public static final String NOTIFICATION_CHANNEL_NAME = "MeetCity";
    /**
     * Action of the in-app broadcast; InviteExpiredActivity filters on it when registering with
     * LocalBroadcastManager.
     */
    public static final String NOTIFICATION_LOCAL_BROADCAST = "com.talnerix.meetcity.NOTIFICATION";
    public static final int NOTIFICATION_BACKGROUND_MAX_PER_DAY = 1;
    /**
     * Action strings carry the package prefix so they stay distinct from other apps' actions.
     */
    public static final String ACTION_START = "com.talnerix.meetcity.action.START";
    public static final String ACTION_STOP = "com.talnerix.meetcity.action.STOP";

    /* Intent extras */
    public static final String PEOPLE_ID = "people_id";
    /**
     * InviteExpiredActivity reads the invite id from its intent under this key.
     */
    public static final String EXTRA_INVITE_ID = "invite_id"; // also the preference of the current invite
    public static final String EXTRA_INHERITED_INVITE_ID = "inherited_invite_id";
    public static final String EXTRA_BACK_FROM_CHECKIN = "back_from_checkin";
    public static final String EXTRA_SENDER_ID = "sender_id";
    public static final String EXTRA_RECIPIENT_ID = "recipient_id";
    public static final String EXTRA_PERSON_NAME = "person_name";
    public static final String EXTRA_PERSON_PHOTO = "person_photo";
    public static final String EXTRA_PERSON_PHOTOS = "person_photos";
    public static final String EXTRA_PERSON_PHOTO_NUM = "person_photo_num";
    public static final String EXTRA_PLACE_TITLE = "place_title";
    public static final String EXTRA_PLACE_LAT = "place_lat";
    public static final String EXTRA_PLACE_LNG = "place_lng";
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";
    public static final String EXTRA_NOTIFICATION_SENDER_ID = "notification_sender_id";
    public static final String EXTRA_NOTIFICATION_MSG_TYPE = "notification_msg_type";
    public static final String EXTRA_NOTIFICATION_URL = "notification_url";
    public static final String EXTRA_NOTIFICATION_INVITE = "notification_invite";

    /* Preferences */
    public static final String IS_FIRST_START = "is_first_start";
    public static final String IS_FIRST_REGISTRATION = "is_first_registration";
    public static final String IS_SHOW_ASSISTANT = "is_show_assistant";
    public static final String LOGGED_USER_IDS = "logged_user_ids";
    public static final String APP_CLOSED_TIMESTAMP = "app_closed_timestamp"; // ms
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_LOGIN_COUNTER = "login_counter";
    public static final String EXTRA_INVITE_IS_SENDER = "invite_is_sender";
    public static final String EXTRA_COUNTER_UP_TIMER = "counter_up_timer";
    public static final String EXTRA_FILTER_GENDER = "filter_gender";
    public static final String EXTRA_FILTER_STATUS = "filter_status";
    public static final String EXTRA_FILTER_AGE_MIN = "filter_age_min";
    public static final String EXTRA_FILTER_AGE_MAX = "filter_age_max";
    public static final String EXTRA_SEND_INVITE_GPLACES = "send_invite_gplaces";
    public static final String EXTRA_SEND_INVITE_LAST_LAT = "send_invite_last_lat";
    public static final String EXTRA_SEND_INVITE_LAST_LNG = "send_invite_last_lng";
    public static final String NEARBY_LAST_LAT = "nearby_last_lat";
    public static final String NEARBY_LAST_LNG = "nearby_last_lng";
    public static final String NEARBY_LAST_ZOOM = "nearby_last_zoom";
    public static final String PEOPLE_LIST_POSITION = "people_list_position";
    public static final String FOURSQUARE_USAGE_COUNTER = "foursquare_usage_counter";
    public static final String NOTIFICATION_BACKGROUND_COUNT = "notification_background_count";
    /**
     * Stored as milliseconds, like APP_CLOSED_TIMESTAMP, unlike the second-based thresholds above.
     */
    public static final String NOTIFICATION_BACKGROUND_LAST_TIMESTAMP = "notification_background_last_timestamp"; // ms
    public static final String STORE_INVITE_DATE = "store_invite_date";
    public static final String STORE_INVITE_PLACE = "store_invite_place";
}
