/*
 * Sets up app-wide libraries once per process (time zones, job scheduling, default font,
 * analytics, Stetho) and builds shared Glide request options and an in-memory bitmap cache that
 * other components fetch through getters. It also follows activity lifecycles. Each activity start
 * cancels the pending jobs tagged job_user_doesnot_run_app and clears the stored close time. An
 * activity stop while the app is in the background records the close time and schedules the
 * periodic job again. MultiDex is installed in attachBaseContext, which runs before onCreate.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.talnerix.meetcity.jobs.MyJobCreator;
import com.talnerix.meetcity.jobs.UserDoesNotRunAppJob;

import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Main Application
 */

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static and set in onCreate; getDefaultTracker depends on it having been set.
     */
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    /**
     * Sized in kilobytes, matching the units of sizeOf below.
     */
    private LruCache<String, Bitmap> cache;

    /**
     * These four stay null until onCreate builds them, so their getters return null if called
     * earlier.
     */
    private RequestOptions glideRoundedCorners = null;
    private RequestOptions glideCircleCrop = null;
    private RequestOptions glideCenterCrop = null;
    private RequestOptions glideCenterCropSized = null;

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        // JobManager is created here so that JobManager.instance() works in the lifecycle
        // callbacks below.
        JobManager.create(this).addJobCreator(new MyJobCreator());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AvenirLTStd-Light.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        analytics = GoogleAnalytics.getInstance(this);

        initMemoryCache();

        Utils.initTrueTime(getApplicationContext());

        registerActivityLifecycleCallbacks(this);

        Stetho.initializeWithDefaults(this);

        // Each option set is built once and shared; Glide's option calls change the same instance,
        // so their return values can be ignored.
        glideRoundedCorners = new RequestOptions();
        glideRoundedCorners.placeholder(R.drawable.logo);
        // Centre-crops first, then rounds the corners with a 10-pixel radius; all four sets show
        // the logo placeholder and cache the transformed resource on disk.
        glideRoundedCorners.transforms(new CenterCrop(), new RoundedCorners(10));
        glideRoundedCorners.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        glideCircleCrop = new RequestOptions();
        glideCircleCrop.placeholder(R.drawable.logo);
        glideCircleCrop.transform(new CircleCrop());
        glideCircleCrop.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        glideCenterCrop = new RequestOptions();
        glideCenterCrop.placeholder(R.drawable.logo);
        glideCenterCrop.transform(new CenterCrop());
        glideCenterCrop.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        glideCenterCropSized = new RequestOptions();
        glideCenterCropSized.placeholder(R.drawable.logo);
        glideCenterCropSized.transform(new CenterCrop());
        // Fixes the decoded size to the nearby-photo limits; the foreground notification loads its
        // large icon with these options.
        glideCenterCropSized.override(Constants.NEARBY_PHOTO_MAX_WIDTH, Constants.NEARBY_PHOTO_MAX_HEIGHT);
        glideCenterCropSized.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    }

    public RequestOptions getGlideRoundedCorners(){
        return glideRoundedCorners;
    }

    public RequestOptions getGlideCircleCrop(){
        return glideCircleCrop;
    }

    public RequestOptions getGlideCenterCrop(){
        return glideCenterCrop;
    }

    public RequestOptions getGlideCenterCropSized(){
        return glideCenterCropSized;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

        // These jobs are fetched only for logging before the cancel below.
        Set<Job> jobs = JobManager.instance().getAllJobsForTag("job_user_doesnot_run_app");

        Log.d(Constants.TAG, "onActivityStarted JOBS SIZE: " + jobs.size());
        for (Job j : jobs) {
            Log.d(Constants.TAG, "onActivityStarted JOBS: " + j.toString());
        }

        // Cancels the not-running reminder while an activity is visible; onActivityStopped
        // schedules it again once the app goes to the background.
        JobManager.instance().cancelAllForTag("job_user_doesnot_run_app");

        Log.d(Constants.TAG, "onActivityStarted: " + activity);

        // A close time of 0 marks the app as open.
        Utils.setLongPreference(getApplicationContext(), Constants.APP_CLOSED_TIMESTAMP, 0L);

        Utils.setLastActiveTime(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(Constants.TAG, "onActivityStopped: " + activity);

        // Runs after every activity stop, but records the time and schedules the job only when
        // Utils.isAppInBackground reports true, so moving between activities does not count as
        // closing the app.
        if (Utils.isAppInBackground(getApplicationContext())) {
            Utils.setLongPreference(getApplicationContext(), Constants.APP_CLOSED_TIMESTAMP, System.currentTimeMillis());
            UserDoesNotRunAppJob.schedulePeriodic();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void initMemoryCache() {
        // maxMemory is in bytes, so dividing by 1024 gives kilobytes; the cache takes an eighth,
        // for example 262144 KB for a 256 MB heap gives 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 100x100 ARGB_8888 bitmap is 40000 bytes, counted as 39 KB after integer
                // division.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created lazily on first use; synchronized so that concurrent first callers still share
        // one tracker.
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public LruCache<String, Bitmap> getCache() {
        return cache;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files must be installed before any of their classes load, which is why
        // this runs here rather than in onCreate.
        MultiDex.install(this);
    }

}
