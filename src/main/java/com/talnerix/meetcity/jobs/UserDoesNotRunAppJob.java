/*
 * Posts a reminder notification from a periodic background job when the app has stayed closed long
 * enough. onRunJob reads three values from preferences: the app-closed timestamp, the daily
 * notification count and the last-sent timestamp. It resets the count when the day has changed,
 * and calls showNotification only between 09:00 and 22:00 and under the daily cap.
 * showNotification posts the notification, then raises the count and stamps the time, which the
 * next run reads back. schedulePeriodic registers the job under TAG, which MyJobCreator maps back
 * to this class.
 */
package com.talnerix.meetcity.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.PeopleActivity;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.Utils;

import java.util.Calendar;

public class UserDoesNotRunAppJob extends Job {

    public static final String TAG = "job_user_doesnot_run_app";

    @Override
    @NonNull
    protected Result onRunJob(Params params) {

        // Earliest moment a reminder may appear: the stored app-closed time plus
        // USER_DOESNOT_RUN_APP_MORE_MIN, the same constant schedulePeriodic uses as the flex
        // window.
        long endTimeMillis = Utils.getLongPreference(getContext(), Constants.APP_CLOSED_TIMESTAMP)+Constants.USER_DOESNOT_RUN_APP_MORE_MIN;
        long nowTimeMillis = System.currentTimeMillis();

        // Today at 09:00 in the default time zone; only hour and minute are set, so the seconds
        // and milliseconds of the current time remain.
        Calendar startReminders = Calendar.getInstance();
        startReminders.set(Calendar.HOUR_OF_DAY, 9);
        startReminders.set(Calendar.MINUTE, 0);

        Calendar endReminders = Calendar.getInstance();
        endReminders.set(Calendar.HOUR_OF_DAY, 22);
        endReminders.set(Calendar.MINUTE, 0);

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(nowTimeMillis);

        Log.d(Constants.TAG, "UserDoesNotRunAppJob NOW: "+nowTimeMillis);
        Log.d(Constants.TAG, "UserDoesNotRunAppJob END: "+endTimeMillis);

        int notificationCount = Utils.getIntPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_COUNT, 0);
        long notificationLastTimestamp = Utils.getLongPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_LAST_TIMESTAMP);
        Calendar notificationLastDate = Calendar.getInstance();
        notificationLastDate.setTimeInMillis(notificationLastTimestamp);

        Log.d(Constants.TAG, "UserDoesNotRunAppJob notificationCount: "+notificationCount);
        Log.d(Constants.TAG, "UserDoesNotRunAppJob notificationLastTimestamp: "+notificationLastTimestamp);

        boolean canNotify = true;

        // A last timestamp of 0 or less means no reminder has been recorded, so canNotify stays
        // true without checking the count.
        if(notificationLastTimestamp>0) {
            if(notificationLastDate.get(Calendar.DAY_OF_YEAR)==date.get(Calendar.DAY_OF_YEAR)){
                if(notificationCount<Constants.NOTIFICATION_BACKGROUND_MAX_PER_DAY){
                    canNotify = true;
                }else{
                    canNotify = false;
                }
            }else{
                // New day: the count starts again at 0 and the timestamp moves to now, so later
                // runs today compare against today; canNotify stays true for this run.
                Utils.setLongPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_LAST_TIMESTAMP, System.currentTimeMillis());
                Utils.setIntPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_COUNT, 0);
            }
        }

        // All four conditions must hold. Example with a one-hour minimum: if the app closed at
        // 10:00, a run at 10:30 does nothing, one at 11:15 notifies and one at 22:30 does nothing.
        if(canNotify && nowTimeMillis>startReminders.getTimeInMillis() && nowTimeMillis<endReminders.getTimeInMillis() && nowTimeMillis>endTimeMillis){
            showNotification();
        }

        // Success is returned whether or not a notification was shown.
        return Result.SUCCESS;
    }

    private void showNotification() {

        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, new Intent(getContext(), PeopleActivity.class), 0);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), Constants.NOTIFICATION_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentTitle("MeetCity")
                .setContentText("Don't hesitate to invite the best people nearby!")
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // This replaces the defaults set above, so only DEFAULT_SOUND remains and DEFAULT_LIGHTS
        // no longer applies.
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setSound(notificationSound);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_logo);
            notificationBuilder.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_logo);
        }

        NotificationManager notificationManager =  (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later do not show notifications posted without a channel; creating a
        // channel whose ID already exists keeps the settings the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new android.app.NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID,
                    Constants.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Fixed ID 0, so each reminder replaces one still showing instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());

        // The count and timestamp are updated only after posting; onRunJob reads them on its next
        // run to enforce NOTIFICATION_BACKGROUND_MAX_PER_DAY.
        int notificationCount = Utils.getIntPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_COUNT, 0);
        Utils.setIntPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_COUNT, notificationCount+1);
        Utils.setLongPreference(getContext(), Constants.NOTIFICATION_BACKGROUND_LAST_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Interval USER_DOESNOT_RUN_APP_MORE_MAX with flex USER_DOESNOT_RUN_APP_MORE_MIN;
     * setUpdateCurrent(true) replaces an existing request with this tag, so repeated calls keep
     * one job.
     */
    public static void schedulePeriodic() {
        new JobRequest.Builder(UserDoesNotRunAppJob.TAG )
                .setPeriodic(Constants.USER_DOESNOT_RUN_APP_MORE_MAX,
                        Constants.USER_DOESNOT_RUN_APP_MORE_MIN)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
