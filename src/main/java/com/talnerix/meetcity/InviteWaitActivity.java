/*
 * Shows the sender's waiting screen for one invite and leaves it once the invite is accepted,
 * declined, cancelled or expires. onResume registers the local notification receiver and calls
 * onInviteUpdate, which reads the invite ID from the launching intent and listens to that invite's
 * database record. Each snapshot recomputes the time left and routes on the state. The first time,
 * it fills the screen through updateActivity, which starts the countdown and onPersonsUpdate.
 * onPause removes the receiver, all three database listeners and the timer, so the next onResume
 * rebuilds them. Every exit path stops the timer, starts the next activity with clear-top and
 * new-task flags and finishes this one; an inherited invite ID redirects the cancel, decline and
 * expiry exits back to that earlier invite.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import com.talnerix.meetcity.dialogs.ConfirmCancelInviteDialog;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static com.talnerix.meetcity.Constants.EXTRA_INHERITED_INVITE_ID;
import static com.talnerix.meetcity.Constants.EXTRA_INVITE_ID;
import static com.talnerix.meetcity.Constants.FIREBASE_INVITES_DB;
import static com.talnerix.meetcity.Constants.FIREBASE_USERS_DB;
import static com.talnerix.meetcity.Constants.INVITE_WAIT_TIME;
import static com.talnerix.meetcity.Constants.NOTIFICATION_LOCAL_BROADCAST;
import static com.talnerix.meetcity.Constants.TAG;
import static com.talnerix.meetcity.Utils.getDB;
import static com.talnerix.meetcity.Utils.getFirebaseUserId;
import static com.talnerix.meetcity.Utils.savePerson;

/*
    Purpose:
    when invite was created and sent to recipient, sender go there and ready to wait confirmation
*/

public class InviteWaitActivity extends AppCompatActivity  implements LocalNotificationListener, PersonsListener, InviteListener, ConfirmCancelInviteDialog.OnConfirmCancelInviteClick {

    @BindView(R.id.ivClockArrow) ImageView ivClockArrow;
    @BindView(R.id.tvWait) TextView tvWait;
    @BindView(R.id.tvTimer) TextView tvTimer;
    @BindView(R.id.tvLabel) TextView tvLabel;
    @BindView(R.id.ivToolbarName) TextView ivToolbarName;
    @BindView(R.id.ivAvatar) ImageView ivAvatar;
    @BindView(R.id.llLoader) LinearLayout llLoader;
    @BindView(R.id.llTimer) LinearLayout llTimer;
    @BindView(R.id.btnCancelInvite) Button btnCancelInvite;

    /**
     * Kept in fields so onPause can detach the same listener instances from the same queries.
     */
    private ValueEventListener inviteListener;
    private Query inviteQuery;
    /**
     * Null means no timer is running; onPause and goToExpired reset it to null so the snapshot
     * handler knows it must start a fresh one.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Countdown tick period in milliseconds, so the timer text changes once per second.
     */
    private int interval = 1000;
    private Activity activity = this;
    /**
     * Latest parsed snapshot of the invite; null until the first one arrives, which
     * senderCanceledInvite and goToDating both check.
     */
    private Invite invite;
    private int inviteState = -1;
    private LocalNotificationReceiver notificationReceiver;
    private String inviteID;
    /**
     * When set, cancel, decline and expiry go back to this invite through goToDating instead of
     * the refused, expired or nearby screens.
     */
    private String inviteInheritedID = null; // to connect opened invite with new one
    /**
     * Set by the first STATE_SENT snapshot and never cleared, not even by onPause, so for that
     * state updateActivity runs once per activity instance.
     */
    private boolean isInviteFirstStateSent = false;
    private String meID, recipientID, senderID;
    private ValueEventListener recipientListener, senderListener;
    private Query recipientQuery, senderQuery;
    private Person personRecipient, personSender;
    /**
     * The user record that belongs to the signed-in user goes into personNotifySender and the
     * other into personNotifyRecipient; both stay null until those records arrive and are passed
     * to the cancel notification as they are.
     */
    private Person personNotifyRecipient, personNotifySender;
    private MyApplication app;
    /**
     * Milliseconds left before expiry; starts at the full wait time and is recomputed from every
     * invite snapshot.
     */
    private long requestReminder = INVITE_WAIT_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before setContentView, which is why these two calls
        // come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_invite);
        ButterKnife.bind(this);

        // The receiver forwards each local broadcast to onLocalNotificationUpdate; it is
        // registered only between onResume and onPause.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        // meID is compared against the two user records in onPersonsUpdate to tell which side of
        // the invite is the signed-in user.
        meID = getFirebaseUserId();

        app = (MyApplication) activity.getApplication();
    }

    @Override
    public void onResume() {

        super.onResume();

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        IntentFilter filter = new IntentFilter(NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        // Re-attaches the invite listener that onPause removed; the first snapshot after this also
        // restarts the countdown, because onPause cleared countDownTimer.
        onInviteUpdate();
    }

    @Override
    public void onPause() {

        // Detaching everything here keeps database callbacks and the timer from navigating or
        // touching views while the screen is hidden; the null checks cover a pause before
        // onPersonsUpdate ever ran.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);

        super.onPause();

        if(inviteQuery!=null) inviteQuery.removeEventListener(inviteListener);
        if(recipientQuery!=null) recipientQuery.removeEventListener(recipientListener);
        if(senderQuery!=null) senderQuery.removeEventListener(senderListener);

        if( countDownTimer != null ){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onInviteUpdate(){

        Intent intent = getIntent();
        inviteID = intent.getStringExtra(EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);

        if(intent.hasExtra(EXTRA_INHERITED_INVITE_ID)) inviteInheritedID = intent.getStringExtra(EXTRA_INHERITED_INVITE_ID);

        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                invite = dataSnapshot.getValue(Invite.class);
                // A missing or deleted record parses to null and the snapshot is ignored, leaving
                // the timer and screen as they were.
                if (invite == null) return;
                Log.d(TAG, "onInviteUpdate: " + invite.getState() );

                // Example: an invite created 30000 ms ago with a wait time of 120000 ms gives
                // timeExpires minus currentTime = 90000, so the countdown starts at 90 seconds.
                long timeCreated = invite.getCreatedInMillis();
                long timeExpires = timeCreated + INVITE_WAIT_TIME;
                long currentTime = Utils.getTrueTimeInMilliSeconds();
                // requestReminder is the time left before expiry; the created time, INVITE_WAIT_TIME
                // and getTrueTimeInMilliSeconds are all in milliseconds.
                requestReminder = timeExpires - currentTime;
                int inviteState = invite.getState();

                // States not listed here do nothing in the switch and fall through to the checks
                // below.
                switch (inviteState){

                    case Invite.STATE_DATING_BEGIN:

                        // The current invite's ID is passed, so unless it equals the inherited ID
                        // the user goes to the accepted screen.
                        goToDating(inviteID);
                        break;

                    case Invite.STATE_REQUEST_DECLINED_RECIPIENT:

                        recipientCanceledInvite();
                        break;

                    case Invite.STATE_SENT:

                        // Later STATE_SENT snapshots only refresh requestReminder; the layout,
                        // timer and person listeners are set up once.
                        if(!isInviteFirstStateSent) {

                            isInviteFirstStateSent = true;
                            updateActivity(invite);
                        }
                        break;
                }

                // For states other than STATE_SENT, updateActivity runs again on each snapshot
                // while the flag is still false.
                if(!isInviteFirstStateSent) {
                    updateActivity(invite);
                }

                Log.d(TAG, ">>> WAIT created: " + invite.getCreatedInMillis());
                Log.d(TAG, ">>> WAIT requestReminder: " + requestReminder);

                // When the invite has already expired on arrival, the screen moves to the expired
                // flow. The timer of updateActivity, given a non-positive duration, has finished at
                // once and left already; goToExpired then does nothing.
                if(requestReminder <= 0){ goToExpired(); return; }

                // updateActivity has just assigned countDownTimer when it ran, so this branch
                // starts a timer only for a screen already set up, as after onPause cleared the
                // timer and onResume re-attached the listener.
                if( countDownTimer == null ){

                    // Counts down from the remaining time; once onPause cancels it, onFinish does
                    // not run and no navigation happens.
                    countDownTimer = new CountDownTimer(requestReminder, interval) {

                        public void onTick(long millisUntilFinished) {
                            tvTimer.setText(Utils.getDateFromMillis(millisUntilFinished));
                        }

                        public void onFinish() {
                            Log.d(TAG, "countDownTimer onFinish1");
                            tvTimer.setText("00:00");
                            goToExpired();
                        }
                    };

                    countDownTimer.start();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };

        // addValueEventListener delivers the current value at once and again on every change until
        // onPause removes it.
        inviteQuery = getDB().child(FIREBASE_INVITES_DB).child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }

    private void updateActivity(Invite invite){

        // An age of zero or less omits the suffix: age 27 shows as the name followed by ", 27",
        // age 0 as the name alone.
        int recipientAge = Utils.personAgeFromTimestamp(invite.getRecipientBirthday());
        String strRecipientAge = recipientAge > 0 ? ", " + recipientAge: "";
        String strRecipientName = invite.getRecipientName() + strRecipientAge;

        llTimer.setVisibility(View.VISIBLE);
        ivAvatar.setVisibility(View.VISIBLE);
        tvWait.setText(String.format("Please wait for %s response", invite.getRecipientName()));
        ivToolbarName.setText(strRecipientName);

        // Both Glide callbacks hide the loader and return false, so the loader disappears whether
        // the photo loaded or failed, and Glide still places the image or error itself.
        GlideApp.with(activity.getApplicationContext())
                .load(invite.getRecipientPhoto())
                .apply(app.getGlideCenterCrop())
                .listener(new RequestListener<Drawable>() {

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
                .into(ivAvatar);

        // The resource string holds a format placeholder that is filled with the recipient's name.
        String hint = getResources().getString(R.string.invite_review);
        hint = String.format(hint, invite.getRecipientName());

        tvLabel.setText(hint);

        Animation animRotation = AnimationUtils.loadAnimation(activity, R.anim.clock_rotation);
        ivClockArrow.startAnimation(animRotation);

        Log.d(TAG, "updateActivity: START TIMER");

        // Starts from the requestReminder of the snapshot that called this method and is stored in
        // countDownTimer, so the caller's null check does not start a second timer for the same
        // snapshot.
        countDownTimer = new CountDownTimer(requestReminder, interval) {

            public void onTick(long millisUntilFinished) {
                tvTimer.setText(Utils.getDateFromMillis(millisUntilFinished));
            }

            public void onFinish() {

                Log.d(TAG, "countDownTimer onFinish2");
                tvTimer.setText("00:00");
                goToExpired();
            }
        };

        countDownTimer.start();

        // The person listeners need the invite's two user IDs, so they can only start after an
        // invite snapshot has arrived.
        onPersonsUpdate();
    }

    @Override
    public void onPersonsUpdate(){

        recipientListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                personRecipient = dataSnapshot.getValue(Person.class);

                // Example: the recipient record, whose ID differs from meID, becomes
                // personNotifyRecipient, while the sender record, matching meID, becomes
                // personNotifySender.
                if(!meID.equals(personRecipient.getUserId()))
                    personNotifyRecipient = personRecipient;
                else
                    personNotifySender = personRecipient;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };

        // Both user listeners stay attached and keep the two records current until onPause removes
        // them.
        recipientQuery = getDB().child(FIREBASE_USERS_DB).child(invite.getRecipientID());
        recipientQuery.addValueEventListener(recipientListener);

        senderListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                personSender = dataSnapshot.getValue(Person.class);

                if(!meID.equals(personSender.getUserId()))
                    personNotifyRecipient = personSender;
                else
                    personNotifySender = personSender;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };

        senderQuery = getDB().child(FIREBASE_USERS_DB).child(invite.getSenderID());
        senderQuery.addValueEventListener(senderListener);
    }

    @Override
    public void onConfirmCancelInviteClick() {

        // The button shows its loading state while the notification is sent and the invite is
        // marked cancelled.
        Utils.setLoadingStateForButton(activity, btnCancelInvite);

        Utils.sendNotification(personNotifyRecipient, personNotifySender, "MeetCity.Messaging.invite.canceled", inviteID);

        senderCanceledInvite();
    }

    /**
     * Opens the confirmation dialog; this activity implements the dialog's click interface with
     * onConfirmCancelInviteClick.
     */
    public void showList(View view) {

        FragmentManager fm = getSupportFragmentManager();
        ConfirmCancelInviteDialog dialog = ConfirmCancelInviteDialog.newInstance();
        dialog.show(fm, "dlg_confirm_cancel_invite");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void senderCanceledInvite(){

        // Cancelling first keeps onFinish from starting the expired flow during or after the
        // cancel.
        if( countDownTimer != null ) countDownTimer.cancel();

        // Without a loaded invite nothing is written, and the user stays on this screen with an
        // error toast.
        if(invite != null){

            Log.d(TAG, "INVITE WAIT senderCanceledInvite");
            Invite.clearInvite(activity);
            // The locally stored invite is cleared, then the database record is marked as declined
            // by the sender.
            InviteUtils.update(inviteID, "state", Invite.STATE_REQUEST_DECLINED_SENDER);

            if(inviteInheritedID!= null)
                goToDating(inviteInheritedID);
            else
                goToNearByList();
        }
        else {

            Utils.toast(activity, R.string.error_invite_update);
        }
    }

    private void recipientCanceledInvite(){

        if( countDownTimer != null ) countDownTimer.cancel();

        // With an inherited invite, the recipient's decline returns to that earlier invite instead
        // of the refused screen.
        if(inviteInheritedID != null)
            goToDating(inviteInheritedID);
        else {

            Intent intent = new Intent(activity, InviteRefusedActivity.class);
            intent.putExtra(EXTRA_INVITE_ID, inviteID);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void goToExpired(){

        // Both timers and the snapshot handler can call this; the guard keeps a later call after
        // finish() from starting another activity.
        if(isFinishing()) return;

        if( countDownTimer != null ){

            countDownTimer.cancel();
            countDownTimer = null;
        }

        if(inviteInheritedID != null)
            goToDating(inviteInheritedID);
        else {

            Intent intent = new Intent(activity, InviteExpiredActivity.class);
            intent.putExtra(EXTRA_INVITE_ID, inviteID);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The parameter shadows the inviteID field: the inherited ID opens date preparation for that
     * earlier invite, and any other ID opens the accepted screen for it.
     */
    private void goToDating(String inviteID){

        // Stop local timer

        if( countDownTimer != null ){

            countDownTimer.cancel();
            countDownTimer = null;
        }

        if(inviteInheritedID != null && inviteInheritedID.equals(inviteID)){

            Intent datePrepIntent = new Intent(activity, DatePrepLocationActivity.class);
            datePrepIntent.putExtra(EXTRA_INVITE_ID, inviteID);
            datePrepIntent.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
            datePrepIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(datePrepIntent);
            finish();
        }
        else {

            // The foreground service is started from the loaded invite only when a snapshot has
            // arrived.
            if(invite != null) InviteUtils.startForegroundService(invite, activity);

            Intent intent = new Intent(activity, InviteAcceptedActivity.class);
            intent.putExtra(EXTRA_INVITE_ID, inviteID);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        
        // Runs after startActivity and finish in both branches; the sender's user record is marked
        // as on an invite and saved only if onPersonsUpdate has loaded it.
        if(personSender != null) {

            personSender.setIsOnInvite(true);
            savePerson(personSender);
        }
    }

    /**
     * Reached only from a sender cancel when there is no inherited invite.
     */
    private void goToNearByList(){

        Intent nearbyIntent = new Intent(activity, PeopleActivity.class);
        nearbyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nearbyIntent);

        finish();
    }

    /**
     * super.onBackPressed is never called, so the back button alone cannot leave the screen; it
     * only asks whether to cancel.
     */
    @Override
    public void onBackPressed(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // setCancelable(false) stops a back press or outside tap from closing the dialog, so the
        // user must pick Yes or No.
        alertDialogBuilder.setMessage("Are you really want to cancel this invite?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int id) {

                                // Same notification and cancel path as onConfirmCancelInviteClick,
                                // without putting the button into its loading state.
                                Utils.sendNotification(personNotifyRecipient, personNotifySender, "MeetCity.Messaging.invite.canceled", inviteID);

                                senderCanceledInvite();
                            }
                        })

                .setNegativeButton("No",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onLocalNotificationUpdate( Intent intent) {

        Utils.showNotificationWithoutClick(intent, activity);
    }
}
