// Stand-in for Crashlytics (crash-report service, plain): keeps the user id and custom keys a report would carry.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Values are only stored here; the real service sends them with crash reports.
 */
public class Crashlytics {
    private static final Map<String, String> keys = new HashMap<>();
    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
