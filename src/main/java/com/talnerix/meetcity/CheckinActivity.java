/*
 * Shows the result of checking in at a meeting place and records that check-in on the shared
 * invite. onResume reads the invite ID from the launching intent and attaches a live listener to
 * that invite. Each invite snapshot fills the toolbar, message and place image, then calls
 * onPersonsUpdate, which listens to the recipient's user record and, on each recipient change,
 * reads the sender once. With both persons known, the current user's side is marked checked in and
 * the other person gets a notification and a distance message. onPause detaches the broadcast
 * receiver and the Firebase listeners that these chained callbacks set up.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CheckinActivity extends AppCompatActivity implements LocalNotificationListener, PersonsListener, InviteListener {


    /**
     * Kept as a field so the anonymous listeners can use the activity as a Context and an Activity
     * without qualifying this.
     */
    private Activity activity = this;

    private String TAG = Constants.TAG;

    //View
    @BindView(R.id.tvToolbarName) TextView tvToolbarName;
    @BindView(R.id.tvCheckin) TextView tvCheckin;
    @BindView(R.id.tvRecipient) TextView tvRecipient;
    @BindView(R.id.ivPlace) ImageView ivPlace;
    @BindView(R.id.llLoader) LinearLayout llLoader;


    //Checkin details
    private String meID;
    private String senderID, recipientID;
    /**
     * personNotifySender and personNotifyRecipient hold the notification direction: the current
     * user as source and the other party as target, whichever role the user has on the invite.
     */
    private Person personSender, personRecipient, personNotifySender, personNotifyRecipient;
    /**
     * Latest invite snapshot, null until the first one arrives; in the shown code onPersonsUpdate
     * is only called after a non-null snapshot, and the persons callbacks rely on that when
     * reading it.
     */
    private Invite invite = null;
    private String inviteID;
    private boolean isMeSender = true;

    //Firebase
    private ValueEventListener senderListener;
    private ValueEventListener recipientListener;
    private ValueEventListener inviteListener;
    /**
     * Each query is kept beside its listener so onPause and onPersonsUpdate can detach exactly the
     * listener that was attached to it.
     */
    private Query senderQuery;
    private Query recipientQuery;
    private Query inviteQuery;
    /**
     * Created once in onCreate and registered only between onResume and onPause.
     */
    private LocalNotificationReceiver notificationReceiver;

    //Application
    private MyApplication app;


    /****************************************************************************************************
     * Activity
     ****************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Remove title bar and set to fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the no-title request above, this runs before setContentView, because
        // window features must be requested before content is added or Android throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        // Binding needs the views that setContentView just inflated; it fills the @BindView fields
        // through CheckinActivity_ViewBinding.
        ButterKnife.bind(this);
        this.notificationReceiver = new LocalNotificationReceiver();
        // The activity itself receives the local notification broadcasts that reach this receiver.
        this.notificationReceiver.addUpdateListener((LocalNotificationListener)activity);

        // Current user ID, later compared with the invite's sender ID to decide which side of the
        // invite this user checks in.
        this.meID = Utils.getFirebaseUserId();
        this.app = (MyApplication)activity.getApplication();
    }



    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // Paired with the unregister in onPause, so local notifications reach this screen only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        // Re-attaches the invite listener each time the screen returns, since onPause detaches it.
        onInviteUpdate();
    }



    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);

        super.onPause();

        // The null checks cover a pause that happens before the listener chain has created the
        // sender or recipient query.
        if(senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }

        if(recipientQuery != null) {
            recipientQuery.removeEventListener(recipientListener);
        }

        if(inviteQuery != null) {
            inviteQuery.removeEventListener(inviteListener);
        }
    }



    //Wrap context for Calligraphy fonts
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    /****************************************************************************************************
     * Events
     ****************************************************************************************************/

    public void close(View view) {
        //Back to DatePrepLocation
        Intent intent = new Intent(activity, DatePrepLocationActivity.class);
        // The extras tell DatePrepLocationActivity which invite to show and that the user came
        // back from check-in; finish keeps Back from returning to this screen.
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
        intent.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, true);
        startActivity(intent);
        finish();
    }



    /****************************************************************************************************
     * Invite
     ****************************************************************************************************/

    @Override
    public void onInviteUpdate() {
        //Get inviteID
        inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        // The invite ID just read comes from the launching intent, so every call listens to the
        // same invite record.
        Utils.setInviteIdForCrashlytics(inviteID);

        //Register invite listener
        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing invite gives null, which shows an error toast and leaves the earlier
                // view content as it was.
                invite = dataSnapshot.getValue(Invite.class);

                if(invite != null) {
                    //Log
                    Log.d(TAG, "CheckinActivity invite: " + invite);

                    //Init view
                    tvToolbarName.setText(invite.getPlaceName());
                    // The place name fills both the toolbar and the formatted success message.
                    tvCheckin.setText(getResources().getString(R.string.checkin_successful, invite.getPlaceName()));

                    //Image
                    GlideApp.with(activity.getApplicationContext())
                            .load(invite.getPlaceImage())
                            .apply(app.getGlideCenterCrop())
                            .listener(new RequestListener<Drawable>() {
                                // Either outcome hides the loader; returning false lets Glide
                                // itself go on to set the image or the error drawable on ivPlace.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    llLoader.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    llLoader.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                            .into(ivPlace);

                    //Persons
                    onPersonsUpdate();
                } else {
                    Utils.toast(activity, R.string.error_invite_null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };

        // The path is the FIREBASE_INVITES_DB node, then inviteID; addValueEventListener delivers
        // the current value and then every later change.
        inviteQuery = Utils.getDB()
                .child(Constants.FIREBASE_INVITES_DB)
                .child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }



    /****************************************************************************************************
     * Persons
     ****************************************************************************************************/

    @Override
    public void onPersonsUpdate() {
        // The listener of an earlier invite update is removed before the field is overwritten.
        if(recipientQuery != null) {
            recipientQuery.removeEventListener(recipientListener);
        }

        //Get both persons
        recipientListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Recipient
                personRecipient = dataSnapshot.getValue(Person.class);

                //Persons
                senderListener = new ValueEventListener() {
                    // Runs once both persons are loaded; notificationContent stays empty when this
                    // side is already checked in, which leaves tvRecipient showing its earlier
                    // text.
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //Sender
                        personSender = dataSnapshot.getValue(Person.class);

                        // One timestamp in seconds, stored as the check-in time of whichever side
                        // checks in below.
                        long trueTime = Utils.getTrueTimeInSeconds();

                        //Update checkin info
                        String notificationContent = "";
                        //Is me Sender?
                        if (meID.equals(invite.getSenderID())) {

                            //Send Checkin to Recipient
                            if(!invite.isSenderCheckined()) {

                                //Update invite and send notification
                                InviteUtils.update(invite.getInviteID(), "senderCheckined", true);
                                // These writes happen only while the invite snapshot still shows
                                // this side unchecked, so a later snapshot that carries the flag
                                // skips the writes and the notification.
                                InviteUtils.update(invite.getInviteID(), "senderCheckinedTime", trueTime);

                                //Distance between the place and Recipient
                                String name = invite.getRecipientName();
                                // Distance runs from the place to the recipient: when the
                                // recipient is on the invite, the invite's stored coordinates are
                                // used, otherwise the person's own lat and lng. A distance below
                                // CHECKIN_PLACE_RADIUS picks the arrived text; any other gives
                                // checkin_info with the name twice and the distance.
                                float distance = Utils.calcDistance(invite.getPlaceLat(), invite.getPlaceLng(), personRecipient.getIsOnInvite() ? invite.getRecipientLat() : personRecipient.getLat(),
                                        personRecipient.getIsOnInvite() ? invite.getRecipientLng() : personRecipient.getLng());
                                if (distance < Constants.CHECKIN_PLACE_RADIUS) {
                                    notificationContent = String.format(getResources().getString(R.string.checkin_info_arrived), name);
                                } else {
                                    notificationContent = String.format(getResources().getString(R.string.checkin_info), name, name, distance);
                                }

                                personNotifySender = personSender;
                                personNotifyRecipient = personRecipient;
                                // Sent to the recipient with the current user, the sender, as its
                                // source, tagged with the check-in message type and the invite ID.
                                Utils.sendNotification(personNotifyRecipient, personNotifySender, "MeetCity.Messaging.invite.checkedIn", inviteID);
                            }

                        //Is me Recipient?
                        } else {
                            //Send Checkin to Sender
                            if(!invite.isRecipientCheckined()) {

                                //Update invite and send notification
                                InviteUtils.update(invite.getInviteID(), "recipientCheckined", true);
                                InviteUtils.update(invite.getInviteID(), "recipientCheckinedTime", trueTime);

                                //Distance between the place and Sender
                                String name = invite.getSenderName();
                                // Mirrors the sender branch, but measures to the sender, using the
                                // invite's coordinates when the sender is on the invite.
                                float distance = Utils.calcDistance(invite.getPlaceLat(), invite.getPlaceLng(), personSender.getIsOnInvite() ? invite.getSenderLat() : personSender.getLat(),
                                        personSender.getIsOnInvite() ? invite.getSenderLng() : personSender.getLng());
                                if (distance < Constants.CHECKIN_PLACE_RADIUS) {
                                    notificationContent = String.format(getResources().getString(R.string.checkin_info_arrived), name);
                                } else {
                                    notificationContent = String.format(getResources().getString(R.string.checkin_info), name, name, distance);
                                }

                                // Roles swap so the current user, here the recipient, is the
                                // source and the sender is the target.
                                personNotifySender = personRecipient;
                                personNotifyRecipient = personSender;
                                Utils.sendNotification(personNotifyRecipient, personNotifySender, "MeetCity.Messaging.invite.checkedIn", inviteID);
                            }
                        }

                        //Show checkin info
                        if (!notificationContent.isEmpty()) tvRecipient.setText(notificationContent);

                        //Remove listener
                        senderQuery.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                };
                // Each recipient change builds a new sender listener and query; the listener
                // removes itself after its first snapshot, so the sender is read once per
                // recipient change.
                senderQuery = Utils.getDB()
                        .child(Constants.FIREBASE_USERS_DB)
                        .child(invite.getSenderID());
                senderQuery.addValueEventListener(senderListener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        // The recipient path uses the FIREBASE_USERS_DB node and the recipient ID from the invite
        // snapshot set before this call.
        recipientQuery = Utils.getDB()
                .child(Constants.FIREBASE_USERS_DB)
                .child(invite.getRecipientID());
        // The recipient listener stays attached until onPause or the next invite update, so each
        // change to the recipient triggers a new read of the sender.
        recipientQuery.addValueEventListener(recipientListener);
    }



    /****************************************************************************************************
     * Notification
     ****************************************************************************************************/

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Each local broadcast received while the screen is resumed is passed, with this activity,
        // to Utils for display.
        Utils.showNotificationWithoutClick(intent, activity);
    }

}
