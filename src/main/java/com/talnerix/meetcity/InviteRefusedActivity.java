/*
 * Shows an invite that was refused. The invite ID comes from the launching intent, and a Firebase
 * listener on that invite's record fills the toolbar with the recipient's name and age and loads
 * their photo into the avatar, hiding the loader once the image settles. The database listener and
 * the local notification receiver are both attached in onResume and removed in onPause, so neither
 * runs while the screen is in the background. close leaves for PeopleActivity.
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

/**
 * Implements both listener interfaces itself: onResume also calls onInviteUpdate directly, and the
 * notification receiver is handed this activity.
 */
public class InviteRefusedActivity extends AppCompatActivity implements InviteListener, LocalNotificationListener {

    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.tvToolbarName)
    TextView tvToolbarName;
    @BindView(R.id.llLoader)
    LinearLayout llLoader;

    private Activity activity = this;
    private LocalNotificationReceiver notificationReceiver;
    private Invite invite;
    private MyApplication app;

    /**
     * The listener and the query are kept as fields so onPause can detach exactly the listener
     * that the last onInviteUpdate attached.
     */
    private ValueEventListener inviteListener;
    private Query inviteQuery;
    private String inviteID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window changes come before setContentView because Android rejects
        // requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_refused);
        ButterKnife.bind(this);

        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        app = (MyApplication) activity.getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so broadcasts with this
        // action reach it only while the screen is in the foreground.
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        onInviteUpdate();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // inviteQuery stays null until onInviteUpdate has built it, hence the check.
        if (inviteQuery != null)
            inviteQuery.removeEventListener(inviteListener);
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }

    @Override
    public void onInviteUpdate() {
        inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);
        Invite.clearInvite(activity);

        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Fires once with the current value and again on each change; a record that no
                // longer exists gives null here, and there is nothing to show.
                invite = dataSnapshot.getValue(Invite.class);
                if (invite == null) return;

                Utils.analyticsSendScreen((MyApplication) getApplication(), "Invite refused: " + invite.getInfo());

                int age = Utils.personAgeFromTimestamp(invite.getRecipientBirthday());
                // For a recipient aged 27 the toolbar reads the name plus ", 27"; an age of 0 or
                // below shows the name alone.
                String name = invite.getRecipientName() + (age > 0 ? (", " + age) : "");
                tvToolbarName.setText(name);

                // The loader is hidden on both success and failure, so it does not stay up when
                // the photo cannot load. Returning false leaves Glide's own handling of the result
                // in place.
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
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The listener watches the child of Constants.FIREBASE_INVITES_DB keyed by the invite ID,
        // so only that invite's record drives the screen.
        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }

    /**
     * Takes a View so it can serve as a click handler. CLEAR_TOP finishes any activities above an
     * existing PeopleActivity in the task, and finish() removes this one as well.
     */
    public void close(View view) {
        Intent intent = new Intent(activity, PeopleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Wrapping the base context lets Calligraphy apply its fonts to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
