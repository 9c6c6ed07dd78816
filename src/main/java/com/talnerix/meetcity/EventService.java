/*
 * Android service that stores the result of Utils.getFirebaseUserId in userId on creation, logs
 * start requests and cancels all JobManager jobs when destroyed.
 */
package com.talnerix.meetcity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evernote.android.job.JobManager;

public class EventService extends Service {

    Service context = this;
    String userId;

    public EventService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Constants.TAG, "EventService onStartCommand callback called");

        // Returns the base Service result, so restart behaviour after the process is killed is the
        // platform default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        userId = Utils.getFirebaseUserId();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(Constants.TAG, "EventService onDestroy callback called");
        // cancelAll cancels every job scheduled through JobManager, not only jobs tied to this
        // service.
        JobManager.instance().cancelAll();
        super.onDestroy();
    }
}
