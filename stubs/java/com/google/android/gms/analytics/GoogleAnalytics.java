// Stand-in for Google Analytics (Play services analytics; a host service, plain): hands out trackers that keep hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** The tracker configuration resource (tracking id and such) matters only to the real service. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
