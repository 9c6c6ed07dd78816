/*
 * Receives Firebase Cloud Messaging data messages and shows them to the signed-in user, either as
 * a system notification or as an in-app local broadcast. Each message triggers a one-time read of
 * the user's Person record on the main thread, and a missing record or disabled notifications drop
 * the message. When the app is in the background, createNotification picks a target activity from
 * the messageType field, builds the notification with the user's sound setting and, when there is
 * an attachment, an image loaded by Glide, and posts it. In the foreground, the payload fields are
 * copied into a local broadcast Intent instead.
 */
package com.talnerix.meetcity.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talnerix.meetcity.CoinsHistoryActivity;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.DatePrepLocationActivity;
import com.talnerix.meetcity.FeedbackActivity;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.InviteCanceledActivity;
import com.talnerix.meetcity.MyApplication;
import com.talnerix.meetcity.PeopleDetailActivity;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.SendMessageActivity;
import com.talnerix.meetcity.Utils;
import com.talnerix.meetcity.model.Person;

import java.util.Random;

public class NotificationFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Overwritten by each message's lookup callback and read only within that same callback.
     */
    private Person currentPerson;

    public NotificationFirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Constants.TAG, "onCreate: ");
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            if(Utils.hasFirebaseUser()) {
                String currentUserID = Utils.getFirebaseUserId();

                if (currentUserID != null) {
                    Context ctx = this;
                    // onMessageReceived runs on a worker thread of the messaging service, so
                    // posting to the main looper registers the database listener from the main
                    // thread instead.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Query currentUserRef = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(currentUserID);
                            currentUserRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    // A missing user record yields null here: nothing is shown.
                                    currentPerson = snapshot.getValue(Person.class);
                                    // The user's notifications flag gates both paths: with it off,
                                    // neither a notification nor a broadcast is produced.
                                    if (currentPerson != null && currentPerson.isNotifications()) {
                                        if(Utils.isAppInBackground(ctx)) {
                                            createNotification(remoteMessage, currentPerson.isSounds());
                                        } else {
                                            // Each extra is copied from a payload key (title,
                                            // body, uid, messageType, attachment-url, invite), and
                                            // an absent key becomes a null extra rather than being
                                            // skipped.
                                            Intent intent = new Intent(Constants.NOTIFICATION_LOCAL_BROADCAST);
                                            intent.putExtra(Constants.EXTRA_NOTIFICATION_TITLE, remoteMessage.getData().get("title"));
                                            intent.putExtra(Constants.EXTRA_NOTIFICATION_BODY, remoteMessage.getData().get("body"));
                                            intent.putExtra(Constants.EXTRA_NOTIFICATION_SENDER_ID, remoteMessage.getData().get("uid"));
                                            intent.putExtra(Constants.EXTRA_NOTIFICATION_MSG_TYPE, remoteMessage.getData().get("messageType"));
                                            intent.putExtra(Constants.EXTRA_NOTIFICATION_URL, remoteMessage.getData().get("attachment-url"));
                                            intent.putExtra(Constants.EXTRA_NOTIFICATION_INVITE, remoteMessage.getData().get("invite"));
                                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                                        }
                                    }
                                    // Removing itself after the first snapshot makes the read
                                    // one-shot, so later edits to the user record do not replay
                                    // this message.
                                    currentUserRef.removeEventListener(this);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message Data message received FirebaseServer
     */
    private void createNotification(RemoteMessage message, boolean playSound) {
        // String.valueOf turns a missing uid into the four-letter text "null", not a null
        // reference, so PEOPLE_ID always receives a non-null String.
        final String senderID = String.valueOf(message.getData().get("uid"));
        MyApplication myApplication = (MyApplication) getApplicationContext();
        Random random = new Random();
        int randomNumber = random.nextInt();
        final NotificationCompat.Builder notificationBuilder;
        final String title = message.getData().get("title");
        final String body = message.getData().get("body");
        final String messageType = message.getData().get("messageType");
        final String attachmentUrl = message.getData().get("attachment-url");


        Intent intent;
        // messageType must be present, because switching on a null String throws
        // NullPointerException. Any unlisted type opens PeopleDetailActivity, which gets only the
        // sender id and no invite id.
        switch (messageType) {
            case "MeetCity.Messaging.invite.canceled":
                intent = new Intent(this, InviteCanceledActivity.class);
                intent.putExtra(Constants.EXTRA_INVITE_ID, message.getData().get("invite"));
                break;
            // The coins type is the only listed case that passes no invite id.
            case "MeetCity.Messaging.coins.charge":
                intent = new Intent(this, CoinsHistoryActivity.class);
                break;
            case "MeetCity.Messaging.invite.finished":
                intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra(Constants.EXTRA_INVITE_ID, message.getData().get("invite"));
                break;
            case "MeetCity.Messaging.invite.checkedIn":
                intent = new Intent(this, DatePrepLocationActivity.class);
                intent.putExtra(Constants.EXTRA_INVITE_ID, message.getData().get("invite"));
                break;
            case "MeetCity.Messaging.invite.message":
                intent = new Intent(this, SendMessageActivity.class);
                intent.putExtra(Constants.EXTRA_INVITE_ID, message.getData().get("invite"));
                break;
            default:
                intent = new Intent(this, PeopleDetailActivity.class);
                break;
        }

        // If the target activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
        // activities above it rather than stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every target, whatever the type, receives the sender id under PEOPLE_ID.
        intent.putExtra(Constants.PEOPLE_ID, senderID);

        // Request code 0 and a fixed component per type mean a new notification of the same type
        // reuses the same PendingIntent; FLAG_UPDATE_CURRENT gives it the newest extras.
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The defaults set here are replaced below, because setDefaults overwrites rather than
        // adds, so DEFAULT_LIGHTS never survives either sound branch.
        notificationBuilder = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);


        // Example: playSound true leaves the defaults at DEFAULT_SOUND with the ringtone URI set
        // explicitly, while false sets the defaults to 0, clearing both sound and lights. From
        // Android 8.0 on, the channel's own settings govern sound and lights instead.
        if(playSound) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            notificationBuilder.setSound(defaultSoundUri);
        } else {
            notificationBuilder.setDefaults(0);
        }

        // Both branches set the same small icon; only Lollipop and later also get the primary
        // color as the accent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_logo);
            notificationBuilder.setColor(ContextCompat.getColor(myApplication,
                    R.color.colorPrimary));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_logo);
        }

        //Set notification manager
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Set notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, a notification posted to a channel that does not exist is
            // not shown, so the channel is created before every post. Creating a channel with an
            // existing ID does not override settings the user has changed.
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID,
                    Constants.NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);

            notificationManager.createNotificationChannel(channel);
        }

        // With an attachment URL, Glide loads the image asynchronously and the notification is
        // posted only inside onResourceReady, after the bitmap becomes the large icon. Without
        // one, it is posted at once.
        if (attachmentUrl != null && !attachmentUrl.isEmpty()) {
            GlideApp.with(myApplication)
                    .asBitmap()
                    .load(attachmentUrl)
                    .apply(myApplication.getGlideCenterCropSized())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            notificationBuilder.setLargeIcon(resource);
                            // Both posts share id 0, so each new notification replaces the one
                            // shown before, and at most one from this service is visible at a
                            // time.
                            notificationManager.notify(/*notification id*/0, notificationBuilder.build());
                        }
                    });
        } else {
            notificationManager.notify(/*notification id*/0, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Constants.TAG, "onDestroy: ");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(Constants.TAG, "onTaskRemoved: ");
    }
}
