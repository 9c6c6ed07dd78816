/*
 * Shows the feedback screen for one invite and writes the current user's ratings back to it.
 * onResume registers the local-notification receiver and calls onInviteUpdate. That method reads
 * the invite ID from the intent or a stored preference and listens to that invite. Each invite
 * snapshot calls onPersonsUpdate, which listens to both user records and fills the other party's
 * name and photo from the invite. onPause unregisters the receiver and removes all three database
 * listeners, so they live only while the screen is resumed. The close handler saves the three
 * rating bars through updateInvite, clears the stored invite ID and returns to PeopleActivity.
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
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

/**
 * Acts as its own listener for local notifications, person updates and invite updates. The view
 * fields below are filled by ButterKnife.bind in onCreate and are null before it runs.
 */
public class FeedbackActivity extends AppCompatActivity implements LocalNotificationListener, PersonsListener, InviteListener {
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvExperienceHint)
    TextView tvExperienceHint;
    @BindView(R.id.rbPersonalityHint)
    TextView rbPersonalityHint;
    @BindView(R.id.rbAppearanceHint)
    TextView rbAppearanceHint;

    @BindView(R.id.rbExperience)
    RatingBar rbExperience;
    @BindView(R.id.rbAppearance)
    RatingBar rbAppearance;
    @BindView(R.id.rbPersonality)
    RatingBar rbPersonality;
    @BindView(R.id.ivPhoto)
    ImageView ivPhoto;
    @BindView(R.id.llOverall)
    LinearLayout llOverall;
    @BindView(R.id.llPersonality)
    LinearLayout llPersonality;
    @BindView(R.id.llAppearance)
    LinearLayout llAppearance;
    @BindView(R.id.llLoader)
    LinearLayout llLoader;

    /**
     * Serves as the Context for helpers and as the listener handed to the notification receiver,
     * so inner listeners use it instead of FeedbackActivity.this.
     */
    private Activity activity = this;

    /**
     * ID of the signed-in user, compared with the invite's sender and recipient IDs to decide
     * which side of the invite this screen shows and writes.
     */
    private String meID;
    private boolean isMeSender = true;

        private Person personNotifySender, personNotifyRecipient;
    /**
     * Label for each whole star count, indexed by the truncated rating: 0 gives an empty hint, 1
     * gives Bad and 5 gives Excellent, so a rating bar must never report more than 5.
     */
    private String[] ratings = {"", "Bad", "Poor", "Indifferently", "Good", "Excellent"};
    private String TAG = Constants.TAG;

    private String inviteID, senderID, recipientID;
    /**
     * Replaced on every invite snapshot; the person listeners and updateInvite read the IDs, names
     * and photos from here.
     */
    private Invite invite;
    private Person personSender, personRecipient;
    /**
     * Each query is kept together with its listener so that onPause and onPersonsUpdate can detach
     * exactly that listener.
     */
    private Query senderQuery, recipientQuery;
    private ValueEventListener senderListener, recipientListener, inviteListener;
    private LocalNotificationReceiver notificationReceiver;
    private MyApplication app;
    private Query inviteQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the title bar is dropped and
        // the window made fullscreen before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Fills every @BindView field from the inflated layout; the rating listeners below
        // dereference those fields, so binding must come first.
        ButterKnife.bind(this);

        meID = Utils.getFirebaseUserId();
        // The receiver calls back onLocalNotificationUpdate, and it only receives anything between
        // onResume and onPause, when it is registered with the broadcast manager.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);
        app = ((MyApplication) activity.getApplication());

        rbExperience.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The bar's rating is truncated to a whole number, so 3.5 stars shows the label
                // for 3, Indifferently.
                int rate = (int) ratingBar.getRating();
                tvExperienceHint.setText(ratings[rate]);
                ivPhoto.setVisibility(View.VISIBLE);
                // Four stars or fewer reveals the personality and appearance bars and shrinks the
                // avatar and the top margins to make room. Five stars hides those bars and
                // restores the full-size avatar, so moving from 4 to 5 collapses both extra bars.
                if (rate <= 4) {
                    llPersonality.setVisibility(View.VISIBLE);
                    llAppearance.setVisibility(View.VISIBLE);
                    // The layout params are cast to their parent layout types, so ivPhoto must
                    // stay inside a LinearLayout and llOverall inside a RelativeLayout.
                    LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) ivPhoto.getLayoutParams();
                    ilp.setMargins(0, (int) getResources().getDimension(R.dimen.feedback_avatar_margin_top_small), 0, 0);
                    ilp.height = (int) getResources().getDimension(R.dimen.feedback_avatar_size_small);
                    ilp.width = (int) getResources().getDimension(R.dimen.feedback_avatar_size_small);
                    ivPhoto.setLayoutParams(ilp);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) llOverall.getLayoutParams();
                    rlp.setMargins(0, (int) getResources().getDimension(R.dimen.feedback_overall_margin_top_small), 0, 0);
                    llOverall.setLayoutParams(rlp);
                } else {
                    llPersonality.setVisibility(View.GONE);
                    llAppearance.setVisibility(View.GONE);
                    LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) ivPhoto.getLayoutParams();
                    ilp.setMargins(0, (int) getResources().getDimension(R.dimen.feedback_avatar_margin_top), 0, 0);
                    ilp.height = (int) getResources().getDimension(R.dimen.feedback_avatar_size);
                    ilp.width = (int) getResources().getDimension(R.dimen.feedback_avatar_size);
                    ivPhoto.setLayoutParams(ilp);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) llOverall.getLayoutParams();
                    rlp.setMargins(0, (int) getResources().getDimension(R.dimen.feedback_overall_margin_top), 0, 0);
                    llOverall.setLayoutParams(rlp);
                }
            }
        });
        rbPersonality.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                int rate = (int) ratingBar.getRating();
                rbPersonalityHint.setText(ratings[rate]);
            }
        });
        rbAppearance.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                int rate = (int) ratingBar.getRating();
                rbAppearanceHint.setText(ratings[rate]);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so in-app notifications reach this screen
        // only while it is in the foreground.
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);
        Utils.checkInternet(activity);
        // Attaches a fresh invite listener on every resume; onPause detaches it, so listeners
        // don't pile up across pause and resume cycles.
        onInviteUpdate();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // Removing the listeners stops database callbacks from touching views while paused;
        // onResume rebuilds the whole chain through onInviteUpdate.
        if (senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }
        if (recipientQuery != null) {
            recipientQuery.removeEventListener(recipientListener);
        }
        if (inviteQuery != null) {
            inviteQuery.removeEventListener(inviteListener);
        }
    }

    @Override
    public void onInviteUpdate() {

        // The intent extra takes priority. The stored preference covers launches without the
        // extra, and close sets that preference to an empty string once feedback is saved.
        inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        if (inviteID == null) {
            inviteID = Utils.getStringPreference(activity, Constants.EXTRA_INVITE_ID);
        }

        // A value listener, so it fires again on every change to the invite. Each call to
        // onPersonsUpdate replaces the pair of person listeners.
        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //get current invite
                invite = dataSnapshot.getValue(Invite.class);
                if (invite != null) {
                    Log.d(TAG, "FeedbackActivity invite: " + invite);
                    onPersonsUpdate();
                } else {
                    // When the invite is missing, the screen only shows a toast: no person
                    // listeners are attached, and close returns early because invite stays null.
                    Utils.toast(activity, R.string.error_invite_null);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);

    }

    @Override
    public void onPersonsUpdate() {
        // The pair of an earlier invite update is removed before the fields are overwritten.
        if (senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }
        if (recipientQuery != null) {
            recipientQuery.removeEventListener(recipientListener);
        }

        // When the current user sent the invite, the arrival of the sender record shows the
        // recipient. The name and photo come from the invite's fields, not from the fetched
        // Person.
        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //get sender
                personSender = dataSnapshot.getValue(Person.class);

                if (meID.equals(invite.getSenderID())) {
                    tvName.setText(invite.getRecipientName());
                    ivPhoto.setVisibility(View.VISIBLE);
                    // Loads the photo circle-cropped with a thumbnail first, through the
                    // application context, so the request is not tied to this activity's
                    // lifecycle.
                    GlideApp.with(activity.getApplicationContext())
                            .load(invite.getRecipientPhoto())
                            .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                            .apply(app.getGlideCircleCrop())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Hides the loader whether the load fails or succeeds.
                                    // Returning false lets Glide go on to set the image, or any
                                    // error drawable, on ivPhoto itself.
                                    llLoader.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    llLoader.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(ivPhoto);
                    Invite.clearInvite(activity);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        // Both IDs come from the invite set just before onPersonsUpdate runs, so invite must be
        // non-null whenever this method is called.
        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(invite.getSenderID());
        senderQuery.addValueEventListener(senderListener);

        // Mirror of the sender listener: when the current user is the recipient, it shows the
        // sender's name and photo from the invite.
        recipientListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //get recipient
                personRecipient = dataSnapshot.getValue(Person.class);

                if (meID.equals(invite.getRecipientID())) {
                    tvName.setText(invite.getSenderName());
                    ivPhoto.setVisibility(View.VISIBLE);
                    GlideApp.with(activity.getApplicationContext())
                            .load(invite.getSenderPhoto())
                            .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                            .apply(app.getGlideCircleCrop())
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
                            .into(ivPhoto);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        recipientQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(invite.getRecipientID());
        recipientQuery.addValueEventListener(recipientListener);
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Passes each broadcast intent the receiver gets on to an in-app notification that has no
        // click action.
        Utils.showNotificationWithoutClick(intent, activity);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity get its
        // custom font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void close(View view) {
        // The ratings need the invite: nothing to save until its snapshot has come.
        if (invite == null) return;
        if (Utils.isNetworkConnected(activity)) {
            // The button is put in its loading state before the writes start. updateInvite returns
            // no result, so navigation follows straight after it.
            Utils.setLoadingStateForButton(activity, view);
            updateInvite();
            Utils.setStringPreference(activity, Constants.EXTRA_INVITE_ID, "");
            Intent intent = new Intent(activity, PeopleActivity.class);
            // CLEAR_TOP with NEW_TASK brings PeopleActivity forward and removes any activities
            // above an existing instance of it; finish closes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            // When offline, nothing is written and the screen stays open so the user can try
            // again.
            Utils.checkInternet(activity);
        }
    }

    /**
     * Writes the three ratings under the sender- or recipient-prefixed fields, chosen by the
     * current user's role. Then it sets the invite state to finished.
     */
    private void updateInvite() {
        // Any user who is not the invite's sender is treated as its recipient here.
        if (meID.equals(invite.getSenderID())) {
            InviteUtils.update(invite.getInviteID(), "senderRatingExperience", rbExperience.getRating());
            InviteUtils.update(invite.getInviteID(), "senderRatingPersonality", rbPersonality.getRating());
            InviteUtils.update(invite.getInviteID(), "senderRatingAppearance", rbAppearance.getRating());
        } else {
            InviteUtils.update(invite.getInviteID(), "recipientRatingExperience", rbExperience.getRating());
            InviteUtils.update(invite.getInviteID(), "recipientRatingPersonality", rbPersonality.getRating());
            InviteUtils.update(invite.getInviteID(), "recipientRatingAppearance", rbAppearance.getRating());
        }
        // Issued after the three rating writes and marks the invite finished.
        InviteUtils.update(invite.getInviteID(), "state", Invite.STATE_FINISHED);
    }
}
