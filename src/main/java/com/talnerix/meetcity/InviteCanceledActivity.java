/*
 * Shows that an invite was cancelled: the other party's name and photo, plus a reason text chosen
 * by the invite's cancel code, read live from the invite's Firebase node. The invite id comes from
 * the launching intent or, if that has none, from a stored preference. onResume registers the
 * local notification receiver and attaches a value listener through onInviteUpdate, and onPause
 * undoes both. After each successful read the screen calls Invite.clearInvite. close returns to
 * PeopleActivity.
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
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InviteCanceledActivity extends AppCompatActivity implements InviteListener, LocalNotificationListener {
    private MyApplication app;
    private LocalNotificationReceiver notificationReceiver;
    private Activity activity = this;
    private ValueEventListener inviteListener;
    private Query inviteQuery;
    private ValueEventListener recipientListener;
    private Query recipientQuery;
    private Invite invite;
    @BindView(R.id.ivAvatar) ImageView ivAvatar;
    @BindView(R.id.tvToolbarName) TextView tvToolbarName;
    @BindView(R.id.tvAux) TextView tvAux;
    /**
     * Loader overlay, hidden once the avatar request finishes, whether it succeeds or fails.
     */
    @BindView(R.id.llLoader) LinearLayout llLoader;

    @Override protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_canceled);
        ButterKnife.bind(this);
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);
        app = (MyApplication) activity.getApplication();
    }

    @Override public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);
        this.onInviteUpdate();
    }

    @Override public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
        if (inviteQuery != null) inviteQuery.removeEventListener(inviteListener);
    }

    @Override public void onInviteUpdate() {
        // The intent extra takes precedence; the preference stored under the same key is used only
        // when the activity starts without the extra.
        String inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        if (inviteID == null) {
            inviteID = Utils.getStringPreference(activity, Constants.EXTRA_INVITE_ID);
        }
        Utils.setInviteIdForCrashlytics(inviteID);
        // Held final so the anonymous listener can read it; it is compared with the invite's
        // sender id to pick the other party.
        final String meId = Utils.getFirebaseUserId();
        inviteListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                invite = dataSnapshot.getValue(Invite.class);
                if (invite == null) return;
                String name, photo;
                // If the current user sent the invite, the recipient is shown, otherwise the
                // sender; equals is called on meId, so a user id is needed here.
                if (meId.equals(invite.getSenderID())) {
                    name = invite.getRecipientName();
                    photo = invite.getRecipientPhoto();
                } else {
                    name = invite.getSenderName();
                    photo = invite.getSenderPhoto();
                }
                tvToolbarName.setText(name);
                GlideApp
                        .with(activity.getApplicationContext())
                        .load(photo)
                        .apply(app.getGlideCenterCrop())
                        .listener(new RequestListener<Drawable>() {
                            // Both callbacks return false, so Glide still does its normal handling
                            // and puts the image or error result into ivAvatar after the loader is
                            // hidden.
                            @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                llLoader.setVisibility(View.GONE);
                                return false;
                            }
                            @Override public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                llLoader.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                        .into(ivAvatar);
                int codeReason = invite.getCancel();
                // Only the two known codes set tvAux; any other code leaves the text the layout
                // gave it.
                switch (codeReason) {
                    case Invite.CANCEL_OUT_OF_TIME:
                        tvAux.setText(R.string.cancel_reason1);
                        break;
                    case Invite.CANCEL_PLANS_CHANGED:
                        tvAux.setText(R.string.cancel_reason2);
                        break;
                    default:
                }
                // Called on every delivery, after the views are filled, so the screen still shows
                // the data it has just read.
                Invite.clearInvite(activity);
            }

            public void onCancelled(DatabaseError databaseError) {
                // Database errors are only logged, and the screen keeps whatever it last showed.
                Log.d(Constants.TAG, databaseError.getMessage());
            }
        };
        // Same node as on the accepted screen: the child named inviteID under the invites root,
        // delivered once and again after each change.
        inviteQuery = Utils.getDB()
                .child(Constants.FIREBASE_INVITES_DB)
                .child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }

    @Override public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }

    public void close (View v) {
        Intent intent = new Intent(activity, PeopleActivity.class);
        // CLEAR_TOP with NEW_TASK brings an existing PeopleActivity forward and drops the
        // activities above it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
