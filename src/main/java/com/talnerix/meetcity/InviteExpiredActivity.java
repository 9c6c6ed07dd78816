/*
 * Shows the expired-invite screen naming the other party and, while in the foreground, shows
 * in-app notifications received by local broadcast. onCreate reads the invite id from the intent,
 * clears the stored local invite, then reads the invite once from the database; the text and the
 * state change happen only when that read returns an invite. close sends the user back to
 * PeopleActivity.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen shown to the sender and to the recipient when an invite got no answer in time; it marks
 * the invite as expired (state 70) and clears the local invite.
 */
public class InviteExpiredActivity extends AppCompatActivity implements LocalNotificationListener {

    /**
     * Kept so the anonymous listener and the receiver registration can refer to this activity.
     */
    private Activity activity = this;
    private LocalNotificationReceiver notificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why these run first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_expired);
        TextView tvExpired = findViewById(R.id.tvExpired);

        // Created here but registered only between onResume and onPause, so notifications arriving
        // while paused are not shown by this screen.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        String inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);
        // The local invite is cleared before the remote read, so it is gone even if that read
        // fails or finds nothing.
        Invite.clearInvite(activity);

        // A single-value listener reads the node once and is then dropped, so later changes to the
        // invite do not update this screen.
        Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Invite invite = dataSnapshot.getValue(Invite.class);
                        // A missing invite leaves the layout's default text in place and nothing
                        // is saved.
                        if (invite == null) return;
                        // The other person of the invite is named.
                        String name = invite.getSenderID().equals(Utils.getFirebaseUserId())
                                ? invite.getRecipientName() : invite.getSenderName();
                        tvExpired.setText(getString(R.string.invite_expired_text, name));
                        // Only an invite still waiting for an answer (10, 20) expires; one
                        // answered at the last moment keeps its state.
                        if (invite.getState() < Invite.STATE_DATING_BEGIN) {
                            invite.setState(Invite.STATE_REQUEST_DECLINED_EXPIRED);
                            Utils.saveInvite(activity, invite);
                        }
                    }

                    // A cancelled read is ignored, with the same result as a missing invite.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }

    public void close(View view) {
        Intent intent = new Intent(activity, PeopleActivity.class);
        // CLEAR_TOP returns to an existing PeopleActivity in the task, removing the activities
        // above it, and finish drops this screen in either case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
