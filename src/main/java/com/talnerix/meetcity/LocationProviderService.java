/*
 * Runs as a foreground service on Android O and later while a date is in progress, showing a
 * notification that names the other person and the place. onStartCommand handles ACTION_START by
 * building a notification that opens DatePrepLocationActivity for the invite and putting the
 * service in the foreground, after loading the person's photo as the large icon when one is given.
 * ACTION_STOP leaves the foreground and stops the service. Before Android O, or when the intent is
 * null, the call does nothing but ask for a sticky restart.
 */
package com.talnerix.meetcity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class LocationProviderService extends Service {

    String TAG = Constants.TAG;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind callback called");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "---LocationProviderService onStartCommand---");

        // A sticky restart delivers a null intent
        if (Utils.isPreAndroidO() || intent == null) return START_STICKY;

        // Any action other than start or stop falls through to START_STICKY with nothing done.
        if (Constants.ACTION_START.equals(intent.getAction())) {

            // The cast requires the app's Application class to be MyApplication; it supplies the
            // Glide options and the context for the colour below.
            MyApplication application = (MyApplication) getApplicationContext();

            // Extras may be missing; String.format then prints "null" in the notification text.
            String inviteId = intent.getStringExtra(Constants.EXTRA_INVITE_ID);
            String personName = intent.getStringExtra(Constants.EXTRA_PERSON_NAME);
            String where = intent.getStringExtra(Constants.EXTRA_PLACE_TITLE);
            String personPhoto = intent.getStringExtra(Constants.EXTRA_PERSON_PHOTO);

            Intent notificationIntent = new Intent(this, DatePrepLocationActivity.class);
            notificationIntent.putExtra(Constants.EXTRA_INVITE_ID, inviteId);

            // FLAG_ONE_SHOT means the notification tap opens the activity only once;
            // FLAG_UPDATE_CURRENT gives it this invite's extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The channel id given here is registered on Android O and later further below, before
            // startForeground posts the notification.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setContentTitle("Meetcity")
                    .setContentText(String.format("Dating with %s in %s", personName, where))
                    .setContentIntent(resultPendingIntent);
            // setDefaults replaces the flags given at construction, so only DEFAULT_SOUND remains
            // set after this call.
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            notificationBuilder.setSound(defaultSoundUri);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            notificationBuilder.setSound(defaultSoundUri);

            // Only the accent colour depends on the version, since both branches set the same
            // small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.ic_logo);
                notificationBuilder.setColor(ContextCompat.getColor(application, R.color.colorPrimary));
            }
            else
                notificationBuilder.setSmallIcon(R.drawable.ic_logo);

            // A channel must exist on Android O and later before a notification on it is shown;
            // creating it again with the same id on each start keeps it registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, Constants.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // With a photo, the foreground call happens only in onResourceReady, once Glide has
            // delivered the centre-cropped bitmap, so a load that never delivers one leaves this
            // start without a foreground call.
            if (personPhoto != null && !personPhoto.isEmpty()) {
                GlideApp.with(application)
                        .asBitmap()
                        .load(personPhoto)
                        .apply(application.getGlideCenterCropSized())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                notificationBuilder.setLargeIcon(resource);
                                // Both paths use id 1001, so they post the same notification.
                                startForeground(1001, notificationBuilder.build());
                            }
                        });
            }
            else
                startForeground(1001, notificationBuilder.build());

        }
        else if (Constants.ACTION_STOP.equals(intent.getAction())) {
            // Passing true also removes the ongoing notification before the service stops.
            stopForeground(true);
            stopSelf();
        }
        // Asks the system to recreate the service after it is killed; the recreated service
        // receives a null intent, which returns early above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate callback called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy callback called");
    }

}
