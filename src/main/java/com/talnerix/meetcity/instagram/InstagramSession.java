package com.talnerix.meetcity.instagram;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in Instagram account, kept in SharedPreferences. Active while a token is stored.
 */
public class InstagramSession {

    private static final String PREFS_NAME = "instagram_session";
    private static final String KEY_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final SharedPreferences prefs;

    InstagramSession(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk in the background, but isActive and getUser see the new values at once.
     */
    void store(InstagramUser user) {
        prefs.edit()
                .putString(KEY_ID, user.id)
                .putString(KEY_USERNAME, user.username)
                .putString(KEY_ACCESS_TOKEN, user.accessToken)
                .apply();
    }

    public boolean isActive() {
        // An empty token counts as no token, the same as a missing key.
        return !prefs.getString(KEY_ACCESS_TOKEN, "").isEmpty();
    }

    /**
     * The stored account, or null when the session is not active.
     */
    public InstagramUser getUser() {
        if (!isActive()) {
            return null;
        }
        InstagramUser user = new InstagramUser();
        user.id = prefs.getString(KEY_ID, "");
        user.username = prefs.getString(KEY_USERNAME, "");
        user.accessToken = prefs.getString(KEY_ACCESS_TOKEN, "");
        return user;
    }

    /**
     * Signs out: forgets the account and its token.
     */
    public void reset() {
        // clear removes every key in this preferences file, so the file must hold only the
        // session.
        prefs.edit().clear().apply();
    }
}
