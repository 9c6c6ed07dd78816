/*
 * Static helpers that the screens call for most side effects; the only shared state is one HTTP
 * client and a lazily built Places context. Database writes build paths from getDB() and the table
 * names in Constants. Coin changes store the new balance on the user and add a ledger row. Login
 * checks compare a database counter with one saved in preferences, and pushes are posted per token
 * to the FCM HTTP endpoint. Time comes from TrueTime once initTrueTime has synced, and from the
 * device clock before that. All preferences share the default file.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.maps.GeoApiContext;
import com.google.maps.PlacesApi;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.PlaceType;
import com.google.maps.model.PlacesSearchResponse;
import com.google.maps.model.PlacesSearchResult;
import com.instacart.library.truetime.TrueTime;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Coin;
import com.talnerix.meetcity.model.CoinsTransaction;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Like;
import com.talnerix.meetcity.model.LoginHistory;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;
import com.talnerix.meetcity.model.Place;
import com.talnerix.meetcity.model.Visit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static helpers shared by the screens and services: database writes, preferences, trusted time,
 * distances, pushes, map pins and small UI notices.
 */
public final class Utils {

    /**
     * Push endpoint plus format strings for storage download and place photo URLs; String.format
     * fills their placeholders in order.
     */
    private static final String FCM_URL = "https://fcm.googleapis.com/fcm/send";
    private static final String STORAGE_URL = "https://firebasestorage.googleapis.com/v0/b/%s/o/%s?alt=media";
    private static final String PLACE_PHOTO_URL = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=%d&photoreference=%s&key=%s";
    /**
     * Meters per international mile, used by convertMeterToMile.
     */
    private static final float METERS_IN_MILE = 1609.344f;
    /**
     * Upper bound on the people returned by filterPersonByDistance.
     */
    private static final int MAP_PERSONS_MAX = 10;
    /**
     * Ascending radii in miles. getNearestRadiusWithFriends returns the first one that reaches the
     * nearest person, so the order must stay ascending.
     */
    private static final int[] RADIUS_STEPS = {1, 5, 10, 25, 50, 100, 250, 500, 1000, 5000, 25000};

    /**
     * One client serves every request, so connections and threads are reused.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Built on first use by geoApiContext() and kept for the life of the process.
     */
    private static GeoApiContext geoApiContext;

    private Utils() {
    }

    /* Firebase */

    public static DatabaseReference getDB() {
        // Root of the default database; every path in this class is a child of it.
        return FirebaseDatabase.getInstance().getReference();
    }

    public static FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static boolean hasFirebaseUser() {
        return getFirebaseUser() != null;
    }

    public static String getFirebaseUserId() {
        FirebaseUser user = getFirebaseUser();
        // Null when nobody is signed in; several callers return early on that.
        return user == null ? null : user.getUid();
    }

    public static void savePerson(Person person) {
        // setValue replaces the whole users/<userId> node, so any stored field the object lacks is
        // dropped.
        getDB().child(Constants.FIREBASE_USERS_DB).child(person.getUserId()).setValue(person);
    }

    public static void updatePerson(Person person, String field, int value) {
        updatePersonById(person.getUserId(), field, value);
    }

    /**
     * Writes one child only, leaving the rest of the user record as stored.
     */
    public static void updatePersonById(String uid, String field, Object value) {
        getDB().child(Constants.FIREBASE_USERS_DB).child(uid).child(field).setValue(value);
    }

    public static void savePersonInfo() {
        String uid = getFirebaseUserId();
        if (uid == null) return;
        // updateChildren merges these two keys into the record instead of replacing it.
        Map<String, Object> info = new HashMap<>();
        info.put("appVersion", BuildConfig.VERSION_NAME);
        info.put("device", String.format("ANDROID %s (%s %s)", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL));
        getDB().child(Constants.FIREBASE_USERS_DB).child(uid).updateChildren(info);
    }

    /**
     * One device per account (checkLoginCounter logs the others out), so the token replaces the
     * stored one.
     */
    public static void savePersonToken(Person person) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Null before the instance id service has a token, and then nothing is written. A token
        // equal to the stored one also skips the write.
        if (token == null || token.equals(person.getTokensAndroid())) return;
        person.setTokensAndroid(token);
        updatePersonById(person.getUserId(), Person.FIELD_TOKEN_ANDROID, token);
    }

    /**
     * Written only when the user record exists, so a signed-in user without a profile does not
     * get a half-empty one.
     */
    public static void setLastActiveTime(Activity activity) {
        String uid = getFirebaseUserId();
        if (uid == null) return;
        DatabaseReference ref = getDB().child(Constants.FIREBASE_USERS_DB).child(uid);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Seconds from getTrueTime, so the stored value stays comparable even when the
                    // device clock is wrong.
                    ref.child(Person.FIELD_LAST_ACTIVE_TTIME).setValue(getTrueTimeInSeconds());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(Constants.TAG, "setLastActiveTime: " + databaseError.getMessage());
            }
        });
    }

    public static void saveInvite(Context context, Invite invite) {
        // Every invite query reads the "<uid>_<state>" index keys, so they are rebuilt on each save.
        invite.updateRecipientIndex();
        // Keyed by the invite's own id, so saving again overwrites the same invite instead of
        // adding one.
        getDB().child(Constants.FIREBASE_INVITES_DB).child(invite.getInviteID()).setValue(invite);
    }

    public static void saveLike(Like like) {
        // push() gives each like a new key, so repeated likes are stored as separate entries.
        getDB().child(Constants.FIREBASE_LIKES_DB).push().setValue(like);
    }

    public static void saveBan(Ban ban) {
        getDB().child(Constants.FIREBASE_BANS_TABLE).child(ban.getId()).setValue(ban);
    }

    public static void saveVisit(Visit visit) {
        getDB().child(Constants.FIREBASE_VISITS_DB).child(visit.getId()).setValue(visit);
    }

    public static void saveCoinsTransaction(CoinsTransaction transaction) {
        getDB().child(Constants.FIREBASE_COINS_TRANSACTIONS_TABLE).child(transaction.getId()).setValue(transaction);
    }

    public static void saveLoginCounter(LoginCounter loginCounter, String uid) {
        // One counter node per user, replaced whole on each save.
        getDB().child(Constants.FIREBASE_SYSTEM_TABLE).child(uid).setValue(loginCounter);
    }

    public static void saveLoginHistory(LoginHistory loginHistory) {
        // Appended under a new push key, so every login stays a separate entry.
        getDB().child(Constants.FIREBASE_LOGIN_HISTORY_TABLE).push().setValue(loginHistory);
    }

    /* Coins: the balance is kept in users/<uid>/coinsTotal, each change also goes to the ledger */

    public static void addCoinsPerson(String userId, int currentTotal, int amount, String description) {
        // currentTotal is the caller's last known balance, and the new balance is computed here
        // rather than read from the database. Example: 30 plus 10 stores 40 and a ledger row of
        // +10.
        changeCoins(userId, currentTotal + amount, amount, description);
    }

    public static void setPersonCoins(String userId, int currentTotal, int cost, String description) {
        // Example: total 40 with cost 15 stores 25 and a ledger row of -15. The result is not
        // clamped, so a cost above the total stores a negative balance.
        changeCoins(userId, currentTotal - cost, -cost, description);
    }

    public static void setRegistrationCoins(String userId, String description) {
        // Sets the balance to the registration amount outright, whatever was stored before, and
        // logs the same amount in the ledger.
        changeCoins(userId, Constants.REGISTRATION_COINS, Constants.REGISTRATION_COINS, description);
    }

    /**
     * balance is the new total stored on the user; coins is the signed change recorded with it in
     * the ledger row. The two are separate writes.
     */
    private static void changeCoins(String userId, int balance, int coins, String description) {
        updatePersonById(userId, "coinsTotal", balance);
        getDB().child(Constants.FIREBASE_COINS_TABLE).push().setValue(new Coin(userId, coins, balance, description));
    }

    /**
     * Price of an invite: 5 coins for every full 5 years of age gap and every full 5 miles of
     * distance, so people near and of an age meet for free (0).
     */
    public static int calcCoins(int ageDiff, double distanceMiles) {
        // Each part is floored on its own. Example: ageDiff 12 and 7.9 miles give 5 * (2 + 1) =
        // 15; ageDiff 4 and 4.9 miles give 0.
        return 5 * (ageDiff / 5 + (int) (distanceMiles / 5));
    }

    /* Sessions */

    public static boolean isLoggedInFacebook() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Counts as logged in only with a current, unexpired token.
        return token != null && !token.isExpired();
    }

    public static void forceLogout(Activity activity) {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        setStringPreference(activity, Constants.EXTRA_INVITE_ID, "");
        setBooleanPreference(activity, Constants.EXTRA_INVITE_IS_SENDER, false);
        activity.stopService(new Intent(activity, LocationMonitoringService.class));
        Intent intent = new Intent(activity, RegistrationActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void logOutOnError(Activity activity) {
        // Logs out only when the Firebase session is already gone; a signed-in user stays.
        if (!hasFirebaseUser()) forceLogout(activity);
    }

    /**
     * Single login: every login increments system/<uid>/logincounter and remembers it on the
     * device, so a higher counter in the database means the account was opened elsewhere.
     */
    public static void checkLoginCounter(LoginCounter counter, Activity activity) {
        if (counter == null) return;
        // With no saved counter, the database value is the default, so the first check on a device
        // never logs out. Example: saved 3 and database 4 mean a later login elsewhere, so this
        // device logs out; database 3 keeps it.
        int local = getIntPreference(activity, Constants.EXTRA_LOGIN_COUNTER, counter.getLogincounter());
        if (counter.getLogincounter() > local) {
            Log.d(Constants.TAG, "checkLoginCounter: logged in elsewhere " + counter);
            forceLogout(activity);
        }
    }

    public static void checkLoginCounter(Activity activity) {
        String uid = getFirebaseUserId();
        if (uid == null) return;
        // One-shot read. A missing node gives a null counter, which the overload ignores.
        getDB().child(Constants.FIREBASE_SYSTEM_TABLE).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                checkLoginCounter(snapshot.getValue(LoginCounter.class), activity);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(Constants.TAG, "checkLoginCounter: " + databaseError.getCode());
            }
        });
    }

    /**
     * True until onboarding has been done for this user on this device: the user id is not yet
     * remembered, or the onboarding flag is still set.
     */
    public static boolean isFirstRegistration(Activity activity, String uid) {
        // A device that never saved an id gets the empty set, so every user counts as new there.
        Set<String> logged = prefs(activity).getStringSet(Constants.LOGGED_USER_IDS, new HashSet<>());
        // Example: a user in the set with the flag false gives false; a user not in the set gives
        // true whatever the flag. An unset flag reads as true.
        return !logged.contains(uid) || getBooleanPreference(activity, Constants.IS_FIRST_REGISTRATION, true);
    }

    public static void saveUserIDtoLogged(Activity activity, String uid) {
        // Copied into a new set before adding, because the set getStringSet returns must not be
        // modified.
        Set<String> logged = new HashSet<>(prefs(activity).getStringSet(Constants.LOGGED_USER_IDS, new HashSet<>()));
        logged.add(uid);
        prefs(activity).edit().putStringSet(Constants.LOGGED_USER_IDS, logged).apply();
    }

    /**
     * The required version comes from Remote Config (0, no requirement, while unset). On the
     * login screen (mode 1) the update prompt can't be dismissed.
     */
    public static void checkVersion(Activity activity, int mode) {
        // getLong returns 0 for an unset key, and every version code passes 0.
        long required = FirebaseRemoteConfig.getInstance().getLong(Constants.MIN_VERSION_CODE);
        if (BuildConfig.VERSION_CODE >= required) return;
        // Mode 1 makes the dialog non-cancelable, so Back cannot dismiss it; other modes allow it.
        // Update opens the store page for this app's id.
        new AlertDialog.Builder(activity)
                .setMessage("A new version of MeetCity is available. Please update the app.")
                .setCancelable(mode != 1)
                .setPositiveButton("Update", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID))))
                .show();
    }

    /* Pushes */

    /**
     * Sends the FCM data message NotificationFirebaseMessagingService reads to every token of the
     * recipient.
     */
    public static void sendNotification(Person to, Person from, String messageType, String inviteId) {
        if (to == null || from == null) return;
        List<String> tokens = new ArrayList<>();
        // Both token arrays are merged, and either may be null on its own.
        if (to.getAndroidTokens() != null) tokens.addAll(Arrays.asList(to.getAndroidTokens()));
        if (to.getIOSTokens() != null) tokens.addAll(Arrays.asList(to.getIOSTokens()));

        // Built once and reused for the request of every token.
        Map<String, String> data = new HashMap<>();
        data.put("title", "MeetCity");
        data.put("body", notificationBody(messageType, from.getName()));
        data.put("uid", from.getUserId());
        data.put("messageType", messageType);
        data.put("attachment-url", from.getAvatarFullUrl());
        data.put("invite", inviteId);

        for (String token : tokens) {
            // Blank tokens are skipped; the others are trimmed before use.
            if (token.trim().isEmpty()) continue;
            Map<String, Object> message = new HashMap<>();
            message.put("to", token.trim());
            message.put("data", data);
            // Each request carries the server key in the Authorization header and a JSON body of
            // the token and the shared data map.
            Request request = new Request.Builder().url(FCM_URL)
                    .header("Authorization", "key=" + Constants.FCM_SERVER_KEY)
                    .post(RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(message)))
                    .build();
            // enqueue runs the call on the client's threads, so this method returns at once.
            // Outcomes are only logged, and closing the response releases its connection.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(Constants.TAG, "sendNotification failed: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(Constants.TAG, "sendNotification " + messageType + ": " + response.code());
                    response.close();
                }
            });
        }
    }

    private static String notificationBody(String messageType, String name) {
        // Example: MeetCity.Messaging.like with name X gives "X likes you". Types not listed here,
        // such as coins.charge, get the generic text.
        switch (messageType) {
            case "MeetCity.Messaging.like": return name + " likes you";
            case "MeetCity.Messaging.invite.send": return name + " invites you on a date";
            case "MeetCity.Messaging.invite.accepted": return name + " accepted your invite";
            case "MeetCity.Messaging.invite.canceled": return name + " canceled the date";
            case "MeetCity.Messaging.invite.checkedIn": return name + " checked in at the place";
            case "MeetCity.Messaging.invite.finished": return name + " finished the date";
            case "MeetCity.Messaging.invite.message": return name + " sent you a message";
            default: return "News from " + name;
        }
    }

    public static void showNotificationWithClick(Intent intent, Activity activity) {
        Snackbar banner = notificationBanner(intent, activity);
        // Tapping dismisses the banner, then opens the screen notificationTarget picks for the
        // push type.
        banner.getView().setOnClickListener(view -> {
            banner.dismiss();
            activity.startActivity(notificationTarget(activity, intent));
        });
        banner.show();
    }

    public static void showNotificationWithoutClick(Intent intent, Activity activity) {
        notificationBanner(intent, activity).show();
    }

    private static Snackbar notificationBanner(Intent intent, Activity activity) {
        // Title and body on two lines; a missing extra prints as null.
        String text = intent.getStringExtra(Constants.EXTRA_NOTIFICATION_TITLE) + "\n"
                + intent.getStringExtra(Constants.EXTRA_NOTIFICATION_BODY);
        // NOTIFICATION_HIDE_TIME is in seconds and becomes milliseconds here.
        return Snackbar.make(activity.findViewById(android.R.id.content), text, BuildConfig.NOTIFICATION_HIDE_TIME * 1000);
    }

    /**
     * Same targets as the system notification of NotificationFirebaseMessagingService.
     */
    private static Intent notificationTarget(Context context, Intent notification) {
        String type = notification.getStringExtra(Constants.EXTRA_NOTIFICATION_MSG_TYPE);
        Class<?> target;
        // A null type becomes empty text so the switch on a String does not throw; it then falls
        // to the default.
        switch (type == null ? "" : type) {
            case "MeetCity.Messaging.invite.canceled": target = InviteCanceledActivity.class; break;
            case "MeetCity.Messaging.coins.charge": target = CoinsHistoryActivity.class; break;
            case "MeetCity.Messaging.invite.finished": target = FeedbackActivity.class; break;
            case "MeetCity.Messaging.invite.checkedIn": target = DatePrepLocationActivity.class; break;
            case "MeetCity.Messaging.invite.message": target = SendMessageActivity.class; break;
            // Likes, sent and accepted invites, and any unknown type fall to this default.
            default: target = PeopleDetailActivity.class; break;
        }
        Intent intent = new Intent(context, target);
        // If the target already runs in the task, CLEAR_TOP closes the activities above it and
        // delivers this intent to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both extras are always set, each null when the push lacked it; the target screen reads
        // what it needs.
        intent.putExtra(Constants.EXTRA_INVITE_ID, notification.getStringExtra(Constants.EXTRA_NOTIFICATION_INVITE));
        intent.putExtra(Constants.PEOPLE_ID, notification.getStringExtra(Constants.EXTRA_NOTIFICATION_SENDER_ID));
        return intent;
    }

    /**
     * Cancels a shown notification by the id it was posted with.
     */
    public static void clearNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /* Preferences */

    private static SharedPreferences prefs(Context context) {
        // Every preference helper shares this one default file, so keys must be unique across the
        // app.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasPreference(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static String getStringPreference(Context context, String key) {
        // A missing key reads as empty text, not null.
        return prefs(context).getString(key, "");
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPreference(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void setIntPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLongPreference(Context context, String key) {
        // Missing keys read as 0 for both long and float.
        return prefs(context).getLong(key, 0L);
    }

    public static void setLongPreference(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloatPreference(Context context, String key) {
        return prefs(context).getFloat(key, 0f);
    }

    public static void setFloatPreference(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return getBooleanPreference(context, key, false);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /* Trusted time: TrueTime once it has synced, the device clock before */

    public static void initTrueTime(Context context) {
        // The network sync runs on an io thread. Until it succeeds, getTrueTime uses the device
        // clock; a failure is only logged.
        Completable.fromAction(() -> TrueTime.build().initialize())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.d(Constants.TAG, "TrueTime initialized"),
                        error -> Log.d(Constants.TAG, "initTrueTime: " + error));
    }

    public static Date getTrueTime() {
        // Falls back to the device clock until TrueTime has synced, so values may shift once it
        // has.
        return TrueTime.isInitialized() ? TrueTime.now() : new Date();
    }

    public static long getTrueTimeInMilliSeconds() {
        return getTrueTime().getTime();
    }

    public static long getTrueTimeInSeconds() {
        // Integer division truncates to whole seconds.
        return getTrueTimeInMilliSeconds() / 1000;
    }

    /**
     * A duration as "HH:mm:ss"; hours go past 24 for long countdowns.
     */
    public static String getDateFromMillis(long durationMs) {
        long seconds = durationMs / 1000;
        // Example: 90061000 ms is 90061 s and shows as 25:01:01. Minutes and seconds wrap at 60;
        // hours do not wrap.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Age in whole years; 0 when the birthday is unknown (0 on a person, -1 on an invite copy).
     */
    public static int personAgeFromTimestamp(long birthdaySeconds) {
        // Both markers of an unknown birthday map to 0 before any calendar math.
        if (birthdaySeconds == 0 || birthdaySeconds == -1) return 0;
        Calendar birth = Calendar.getInstance();
        // Stored seconds become milliseconds for the calendar.
        birth.setTimeInMillis(birthdaySeconds * 1000);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(getTrueTimeInMilliSeconds());
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts a year if this year's birthday has not come yet. Example: born month 6 day 15,
        // today month 6 day 10, years 30 apart, gives 29.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /* Distances: display units are miles */

    public static float convertMeterToMile(float meters) {
        // Example: 1609.344 m is 1 mile; 5000 m is about 3.11 miles.
        return meters / METERS_IN_MILE;
    }

    public static float calcDistance(float lat1, float lng1, float lat2, float lng2) {
        // Converts from meters already rounded to whole meters by calcDistanceInMeters.
        return convertMeterToMile(calcDistanceInMeters(lat1, lng1, lat2, lng2));
    }

    public static int calcDistanceInMeters(float lat1, float lng1, float lat2, float lng2) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0]; a one-slot array receives
        // no bearings.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return Math.round(results[0]);
    }

    public static String formatDistance(double miles) {
        return String.format(Locale.US, "%.1f mi", miles);
    }

    /**
     * The nearest people with a location, for the pins of the small map.
     */
    public static ArrayList<Person> filterPersonByDistance(ArrayList<Person> sortedByDistance) {
        // Keeps the caller's order, so the distance sort decides who is nearest. People without a
        // location are skipped and do not count toward the cap.
        ArrayList<Person> nearest = new ArrayList<>();
        for (Person person : sortedByDistance) {
            // Checked before adding, so the list stops at exactly MAP_PERSONS_MAX.
            if (nearest.size() == MAP_PERSONS_MAX) break;
            if (person.hasLocation()) nearest.add(person);
        }
        return nearest;
    }

    /**
     * The smallest of the radius steps (miles) that holds someone, -1 when nobody has a location.
     */
    public static int getNearestRadiusWithFriends(List<Person> filtered) {
        // Finds the smallest distance among people with a location; the input need not be sorted.
        double nearest = Double.MAX_VALUE;
        for (Person person : filtered) {
            if (person.hasLocation()) nearest = Math.min(nearest, person.getDistanceDouble());
        }
        if (nearest == Double.MAX_VALUE) return -1;
        for (int radius : RADIUS_STEPS) {
            // Example: a nearest person at 7.3 miles passes 1 and 5 and returns 10; exactly 5
            // returns 5.
            if (nearest <= radius) return radius;
        }
        // Beyond the largest step, the distance itself is rounded up: 30000.2 gives 30001.
        return (int) Math.ceil(nearest);
    }

    /* Location */

    public static void setPersonLastLocation(Activity activity, Person person) {
        // Needs fine or coarse location permission. Without either it returns without asking for
        // one.
        if (!checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) return;
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Only enabled providers are asked, and the newest cached fix among them wins by its
        // timestamp.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        // No cached fix on any provider leaves the person unchanged and unsaved.
        if (last == null) return;
        person.setLat((float) last.getLatitude());
        person.setLng((float) last.getLongitude());
        person.setUpdatedLatLng(getTrueTimeInSeconds());
        // Stores the whole person record with the new coordinates and their time in seconds.
        savePerson(person);
    }

    /**
     * Never null; country or region is null when the geocoder has no answer.
     */
    public static Pair<String, String> getCountryAndRegionFromLocation(Context context, float lat, float lng) {
        try {
            // Uses the English locale, so names come out the same on every device. getFromLocation
            // is a blocking call.
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new Pair<>(addresses.get(0).getCountryName(), addresses.get(0).getAdminArea());
            }
        } catch (IOException | IllegalArgumentException e) {
            // IOException means the geocoder service failed; IllegalArgumentException means
            // coordinates out of range. Both end in the null pair.
            Log.d(Constants.TAG, "getCountryAndRegionFromLocation: " + e);
        }
        return new Pair<>(null, null);
    }

    public static void startMonitorLocation(Activity activity) {
        // Tracking starts only with fine permission. Otherwise the permission is requested with
        // code 777, and the answer arrives in the activity's onRequestPermissionsResult.
        if (checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            activity.startService(new Intent(activity, LocationMonitoringService.class));
        } else {
            askPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 777);
        }
    }

    public static void checkGPS(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Strict check: only the GPS provider counts.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) showLocationOff(activity);
    }

    public static void checkGPSRough(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Rough check: either GPS or network location is enough.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) showLocationOff(activity);
    }

    private static void showLocationOff(Activity activity) {
        // The Settings action opens the system location settings screen.
        Snackbar.make(activity.findViewById(android.R.id.content), "Location is off", BuildConfig.SNACKBAR_TIME * 1000)
                .setAction("Settings", view -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .show();
    }

    /* Google Places */

    private static GeoApiContext geoApiContext() {
        // Created lazily; every later details lookup reuses the same context.
        if (geoApiContext == null) {
            geoApiContext = new GeoApiContext.Builder().apiKey(Constants.GOOGLE_DIRECTION_API_KEY).build();
        }
        return geoApiContext;
    }

    private static String placePhotoUrl(String photoReference) {
        // Arguments follow the placeholder order: maximum width, photo reference, then the key.
        return String.format(Locale.US, PLACE_PHOTO_URL, Constants.PHOTO_MAX_WIDTH, photoReference, Constants.GOOGLE_DIRECTION_API_KEY);
    }

    /**
     * One page of a nearby search (cafés) and the next page token, "" when there is none.
     * maxResults -1 means no limit. Errors give what was read so far and no token.
     */
    public static Pair<List<Place>, String> fetchGPlaces(GeoApiContext context, LatLng center, String pageToken, int maxResults) {
        List<Place> places = new ArrayList<>();
        try {
            PlacesSearchResponse response;
            // Empty text requests a first page around center. Any other token fetches the page
            // after it, and center is then used only for distances.
            if (pageToken.isEmpty()) {
                response = PlacesApi.nearbySearchQuery(context, new com.google.maps.model.LatLng(center.latitude, center.longitude))
                        .radius(Constants.GPLACES_SEARCH_RADIUS)
                        .type(PlaceType.CAFE)
                        .await();
            } else {
                // Google accepts a next page token only a moment after handing it out.
                Thread.sleep(2000);
                // The sleep and the await calls block the calling thread, so this runs off the
                // main thread.
                response = PlacesApi.nearbySearchNextPage(context, pageToken).await();
            }
            for (PlacesSearchResult result : response.results) {
                // Example: maxResults 5 keeps the first 5 results of a 20-result page.
                if (maxResults != -1 && places.size() >= maxResults) break;
                Place place = new Place(result.name, result.rating, result.vicinity, Place.SOURCE_GPLACES);
                place.setFoursquareID(result.placeId);
                place.setLat((float) result.geometry.location.lat);
                place.setLng((float) result.geometry.location.lng);
                // Distance from the search center, shown in the label as Name (0.4 mi).
                float miles = calcDistance((float) center.latitude, (float) center.longitude, place.getLat(), place.getLng());
                place.setNameDistance(String.format("%s (%s)", result.name, formatDistance(miles)));
                // The first listed type becomes the description. A place without photos gets no
                // photo URL.
                if (result.types != null && result.types.length > 0) place.setDescription(result.types[0]);
                if (result.photos != null && result.photos.length > 0) place.setPhotoUrl(placePhotoUrl(result.photos[0].photoReference));
                places.add(place);
            }
            // A missing token becomes empty text, which marks the last page.
            return new Pair<>(places, response.nextPageToken == null ? "" : response.nextPageToken);
        } catch (Exception e) {
            // Any failure, an interrupted sleep included, returns the places built so far with no
            // token.
            Log.d(Constants.TAG, "fetchGPlaces: " + e);
            return new Pair<>(places, "");
        }
    }

    private static void fetchPlaceDetails(String placeId, Consumer<PlaceDetails> onDetails) {
        // The blocking details call runs on an io thread and the consumer on the main thread.
        // Errors are only logged, so the consumer never runs on failure.
        Observable.fromCallable(() -> PlacesApi.placeDetails(geoApiContext(), placeId).await())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDetails, error -> Log.d(Constants.TAG, "fetchPlaceDetails " + placeId + ": " + error));
    }

    /**
     * Runs after saveInvite, so the phone is written into the stored invite as well.
     */
    public static void getGPlacePhone(Activity activity, Invite invite) {
        fetchPlaceDetails(invite.getPlaceId(), details -> {
            // A place with no listed phone leaves the invite as it is.
            if (details.formattedPhoneNumber == null) return;
            invite.setPlacePhone(details.formattedPhoneNumber);
            // Writes only the placePhone child, so the other stored invite fields stay as they
            // are.
            getDB().child(Constants.FIREBASE_INVITES_DB).child(invite.getInviteID()).child("placePhone").setValue(details.formattedPhoneNumber);
        });
    }

    /**
     * The answer comes after the caller's saveInvite, so the photo is written into the stored
     * invite as well.
     */
    public static void getPhotoForVenue(Activity activity, Invite invite) {
        fetchPlaceDetails(invite.getPlaceId(), details -> {
            // Takes the first photo; a place with no photos leaves the invite unchanged.
            if (details.photos == null || details.photos.length == 0) return;
            String url = placePhotoUrl(details.photos[0].photoReference);
            invite.setPlaceImage(url);
            getDB().child(Constants.FIREBASE_INVITES_DB).child(invite.getInviteID()).child("placeImage").setValue(url);
        });
    }

    /* Photos */

    /**
     * Download URL of the storage object <userId>/<filename>, built without a network call.
     */
    public static String getPhotoUrlFromStorage(String userId, String filename) {
        String bucket = Constants.FIREBASE_STORAGE.replace("gs://", "");
        try {
            // The whole path is encoded, slash included, because the URL names the object as one
            // segment. URLEncoder writes spaces as +, which becomes %20. Example: user u1 and file
            // a b.jpg give u1%2Fa%20b.jpg.
            String path = URLEncoder.encode(userId + "/" + filename, "UTF-8").replace("+", "%20");
            return String.format(STORAGE_URL, bucket, path);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies a Facebook photo into storage as <uid>/fb_<uuid>.jpg and puts it into the slot. Only
     * the slot is written, so the rest of the (possibly older) person object stays untouched.
     */
    public static void setPersonPhotoFromUrl(Activity activity, String url, Person person, int slot) {
        // A random name per copy, so repeated imports never overwrite each other.
        String filename = "fb_" + UUID.randomUUID() + ".jpg";
        StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(Constants.FIREBASE_STORAGE)
                .child(person.getUserId()).child(filename);
        // The download runs on an io thread; the upload and the database write follow on the main
        // thread. A failed download is logged and nothing is stored.
        Observable.fromCallable(() -> httpClient.newCall(new Request.Builder().url(url).build()).execute().body().bytes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> ref.putStream(new ByteArrayInputStream(bytes)).addOnSuccessListener(snapshot -> {
                    Photo photo = new Photo(filename);
                    person.setPhoto(slot, photo);
                    getDB().child(Constants.FIREBASE_USERS_DB).child(person.getUserId())
                            .child("photos").child(String.valueOf(slot)).setValue(photo);
                }), error -> Log.d(Constants.TAG, "setPersonPhotoFromUrl: " + error));
    }

    public static Bitmap getImageFromCache(Context context, String userId) {
        // Reads the in-memory bitmap cache that the application object holds, keyed by user id.
        // The application must be MyApplication, or the cast throws.
        return ((MyApplication) context.getApplicationContext()).getCache().get(userId);
    }

    public static RequestOptions getGlideCacheOptions() {
        // ALL keeps both the original and the transformed image on disk.
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public static void cleanGlideCache(Context context) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, hence the
        // split.
        Glide.get(context).clearMemory();
        Completable.fromAction(() -> Glide.get(context).clearDiskCache())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.d(Constants.TAG, "Glide disk cache cleared"),
                        error -> Log.d(Constants.TAG, "cleanGlideCache: " + error));
    }

    /* Map pins */

    public static BitmapDescriptor prepareIcon(Context context, @DrawableRes int drawable, int width, int height) {
        // Draws the drawable at exactly width by height and wraps it for a map marker.
        return BitmapDescriptorFactory.fromBitmap(drawableToBitmap(ContextCompat.getDrawable(context, drawable), width, height));
    }

    public static BitmapDescriptor makePinForPlace(Context context, int width, int height, @DrawableRes int drawable) {
        return prepareIcon(context, drawable, width, height);
    }

    public static BitmapDescriptor makePinForPersonBitmap(Context context, Bitmap photo, int width, int height) {
        return makePinForPersonByShareLocationTime(context, photo, width, height, R.drawable.pin_other_white);
    }

    /**
     * The photo as a circle in the top of the pin drawable. Throws IllegalArgumentException for
     * sizes of 0.
     */
    public static BitmapDescriptor makePinForPersonByShareLocationTime(Context context, Bitmap photo, int width, int height,
                                                                        @DrawableRes int pinBackground) {
        Bitmap pin = drawableToBitmap(ContextCompat.getDrawable(context, pinBackground), width, height);
        // The photo circle is inset a tenth of the width from the left and top, and spans the
        // width minus both insets. Example: width 100 gives an 80 px circle at (10, 10); height
        // plays no part in it.
        int inset = width / 10;
        drawCircle(new Canvas(pin), photo, inset, inset, width - 2 * inset);
        return BitmapDescriptorFactory.fromBitmap(pin);
    }

    /**
     * The photo as a circle with a white ring.
     */
    public static BitmapDescriptor makePinForPersonBitmap2(Context context, Bitmap photo, int width, int height) {
        // Uses the smaller side so the pin stays round: 120 by 100 gives a 100 px pin.
        return BitmapDescriptorFactory.fromBitmap(ringed(photo, Math.min(width, height)));
    }

    /**
     * The place image in a white ring, the place name under it.
     */
    public static Bitmap getBitmapForPlaceMarker(Context context, Drawable image, Invite invite) {
        // All sizes come from one integer resource: the text is a quarter of it, and the label
        // strip below the image a third.
        int size = context.getResources().getInteger(R.integer.pinSenderSize);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(size / 4f);
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);
        String name = invite.getPlaceName();
        // The bitmap widens to fit a long name plus 4 px; otherwise it is the image size. Example:
        // size 80 and a 120 px name give width 124 and height 80 + 26 = 106.
        int width = Math.max(size, (int) text.measureText(name) + 4);
        Bitmap marker = Bitmap.createBitmap(width, size + (int) (size / 3f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        // The ringed image is centered horizontally at the top.
        canvas.drawBitmap(ringed(drawableToBitmap(image, size, size), size), (width - size) / 2f, 0, null);
        // The baseline sits a quarter size below the image, inside the added third.
        canvas.drawText(name, width / 2f, size + size / 4f, text);
        return marker;
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // createBitmap throws IllegalArgumentException for a zero or negative side.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds stretch the drawable over the whole bitmap, whatever its own size.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap ringed(Bitmap photo, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);
        // A white disc fills the square, and the photo drawn on top leaves a ring of max(2, size /
        // 20). Example: size 100 gives a 5 px ring around a 90 px photo; size 30 gives a 2 px
        // ring.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, white);
        int ring = Math.max(2, size / 20);
        drawCircle(canvas, photo, ring, ring, size - 2 * ring);
        return bitmap;
    }

    private static void drawCircle(Canvas canvas, Bitmap photo, int left, int top, int size) {
        // The photo is stretched to a square first, so a non-square photo is distorted, not
        // cropped.
        Bitmap scaled = Bitmap.createScaledBitmap(photo, size, size, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the scaled photo only where the circle is drawn, so its corners are
        // cut off.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.translate(left, top);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        canvas.restore();
    }

    /* Device and permissions */

    public static boolean isPreAndroidO() {
        // True below API level 26.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static boolean checkPermission(Context context, String permission) {
        // Only a granted permission returns true; denied and never-requested both return false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void showCameraRequest(Activity activity) {
        // Sends the user to this app's system settings page, where denied permissions can be
        // granted.
        new AlertDialog.Builder(activity)
                .setMessage("MeetCity needs the camera and storage permissions to add photos. You can allow them in the app settings.")
                .setPositiveButton("Settings", (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void processPhoneCall(Activity activity, String phone) {
        // With the permission, the call starts at once. Otherwise it is requested with code 778,
        // and the activity places the call after the grant.
        if (checkPermission(activity, Manifest.permission.CALL_PHONE)) {
            doPhoneCall(activity, phone);
        } else {
            askPermission(activity, Manifest.permission.CALL_PHONE, 778);
        }
    }

    public static void doPhoneCall(Activity activity, String phone) {
        // ACTION_CALL dials without asking the user and needs CALL_PHONE; without it,
        // startActivity throws SecurityException.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
    }

    public static boolean checkGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        // Shows the platform's resolution dialog only for errors the user can resolve; the result
        // is true only for SUCCESS.
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result)) {
            availability.getErrorDialog(activity, result, 9000).show();
        }
        return result == ConnectionResult.SUCCESS;
    }

    public static String getPlayServiceVersion(Context context) {
        try {
            // Version name of the installed Play services package, or the fixed text when it is
            // absent.
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "not installed";
        }
    }

    public static String getRAM(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Bytes divided by 1048576 (2^20) give whole megabytes.
        return String.format(Locale.US, "%d MB free of %d MB", info.availMem / 1048576, info.totalMem / 1048576);
    }

    public static String getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return String.format(Locale.US, "%dx%d px, %d dpi", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
    }

    public static int getRecourceByName(Context context, String defType, String name) {
        // Returns 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static int getColor(Context context, @ColorRes int color) {
        return ContextCompat.getColor(context, color);
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android versions getRunningServices lists only the caller's own services, which
        // is all this compares.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * True when no process of the app runs in the foreground importance.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null process list counts as background.
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Foreground needs both the foreground importance and this package in the process's
            // package list.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && Arrays.asList(process.pkgList).contains(context.getPackageName())) return false;
        }
        return true;
    }

    /* Network */

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as offline.
        return info != null && info.isConnected();
    }

    public static void checkInternet(Activity activity) {
        if (!isNetworkConnected(activity)) {
            Snackbar.make(activity.findViewById(android.R.id.content), "No internet connection", BuildConfig.SNACKBAR_TIME * 1000).show();
        }
    }

    public static Snackbar checkInternetPersist(Activity activity) {
        // Stays until the caller dismisses the returned snackbar.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        return snackbar;
    }

    /* UI */

    public static void toast(Context context, @StringRes int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNotification(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public static void showSnackBar(View root, Activity activity, @StringRes int message, @StringRes int action,
                                    View.OnClickListener listener) {
        // SNACKBAR_TIME is in seconds and becomes milliseconds here.
        Snackbar.make(root, message, BuildConfig.SNACKBAR_TIME * 1000).setAction(action, listener).show();
    }

    public static void showDialogUserNotReady(Activity activity, String name) {
        new AlertDialog.Builder(activity)
                .setMessage(name + " is not ready to meet right now.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Disabled with a spinner and "Loading" text; the callers restore the button themselves.
     */
    public static void setLoadingStateForButton(Activity activity, View view) {
        // Every view is disabled; the spinner and the text apply only to TextView subclasses such
        // as Button.
        view.setEnabled(false);
        if (view instanceof TextView) {
            CircularProgressDrawable progress = new CircularProgressDrawable(activity);
            progress.setStyle(CircularProgressDrawable.DEFAULT);
            progress.setColorSchemeColors(Color.WHITE);
            int size = ((TextView) view).getLineHeight();
            // setCompoundDrawables uses these bounds as set, one text line high, and start() is
            // needed for the spinner to animate.
            progress.setBounds(0, 0, size, size);
            progress.start();
            ((TextView) view).setCompoundDrawables(progress, null, null, null);
            ((TextView) view).setText(R.string.loading);
        }
    }

    public static boolean isIntersect(View a, View b) {
        // Compares on-screen rectangles, so views in different parents can be tested. Views that
        // only touch at an edge do not count as intersecting.
        int[] la = new int[2];
        int[] lb = new int[2];
        a.getLocationOnScreen(la);
        b.getLocationOnScreen(lb);
        return Rect.intersects(new Rect(la[0], la[1], la[0] + a.getWidth(), la[1] + a.getHeight()),
                new Rect(lb[0], lb[1], lb[0] + b.getWidth(), lb[1] + b.getHeight()));
    }

    /* Tracking */

    public static void analyticsSendScreen(MyApplication app, String screenName) {
        Tracker tracker = app.getDefaultTracker();
        tracker.setScreenName(screenName);
        // The screen name stays on the tracker, so later hits carry it too.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void setPersonIdForCrashlytics(String uid) {
        Crashlytics.setUserIdentifier(uid);
    }

    public static void setPeopleIdForCrashlytics(String senderId, String recipientId) {
        // Both values are attached as keys to later crash reports until set again.
        Crashlytics.setString("sender_id", senderId);
        Crashlytics.setString("recipient_id", recipientId);
    }

    public static void setInviteIdForCrashlytics(String inviteId) {
        Crashlytics.setString("invite_id", inviteId);
    }
}
