/*
 * Shows that an invite was accepted, filled live from the invite's Firebase node: the recipient's
 * name and age, avatar, a styled congratulation line, the place and the scheduled time. onResume
 * runs the Utils internet and GPS checks, registers the local broadcast receiver and calls
 * onInviteUpdate, which attaches a fresh value listener. onPause unregisters the receiver and
 * detaches that listener, so the two calls stay paired. The invite id comes from the launching
 * intent's EXTRA_INVITE_ID and is handed on to DatePrepLocationActivity by close.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InviteAcceptedActivity extends AppCompatActivity implements InviteListener, LocalNotificationListener {
    private MyApplication app;
    private LocalNotificationReceiver notificationReceiver;
    private Activity activity = this;
    /**
     * Replaced on every onInviteUpdate call; onPause removes only the most recent one from
     * inviteQuery.
     */
    private ValueEventListener inviteListener;
    private Query inviteQuery;
    private String inviteID;
    /**
     * Latest value read from the database; null until the first onDataChange, or when the node is
     * absent.
     */
    private Invite invite;
    @BindView(R.id.tvLabel) TextView tvLabel;
    @BindView(R.id.tvToolbarName) TextView tvToolbarName;
    @BindView(R.id.etTime) EditText etTime;
    @BindView(R.id.etPlace) EditText etPlace;
    @BindView((R.id.ivAvatar)) ImageView ivAvatar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accepted_invite);
        ButterKnife.bind(this);
        notificationReceiver = new LocalNotificationReceiver();
        // For each matching local broadcast, the receiver calls back onLocalNotificationUpdate on
        // this activity.
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);
        app = (MyApplication) activity.getApplication();
    }

    @Override public void onResume() {
        super.onResume();
        Utils.checkInternet(activity);
        Utils.checkGPS(activity);
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);
        // Runs here rather than in onCreate, so the listener detached in onPause is attached again
        // each time the screen comes back.
        this.onInviteUpdate();
    }

    @Override public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
        // Detaching the listener stops database updates from reaching the views while the activity
        // is not in the foreground.
        if (inviteQuery != null) inviteQuery.removeEventListener(inviteListener);
    }

    public void close (View v) {
        Intent intent = new Intent(activity, DatePrepLocationActivity.class);
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
        intent.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Wrapping the base context lets Calligraphy apply its fonts to the views this activity
     * inflates.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }

    @Override public void onInviteUpdate() {
        // The id is read again from the launching intent on each call, so every listener attached
        // here watches the same node.
        inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);
        Log.d(Constants.TAG, "onInviteUpdate inviteID: " + inviteID);
        inviteListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue returns null when the node is missing; there is nothing to show then.
                invite = dataSnapshot.getValue(Invite.class);
                if (invite == null) return;
                Utils.analyticsSendScreen(((MyApplication)getApplication()), "Invite wait: " + invite.getInfo());
                int age = Utils.personAgeFromTimestamp(invite.getRecipientBirthday());
                // A positive age is appended after a comma, for example 27 gives "<name>, 27"; an
                // age of 0 or less shows the name alone.
                String recipientName = invite.getRecipientName() + (age > 0 ? ", " + age : "");
                tvToolbarName.setText(recipientName);
                GlideApp
                        .with(activity.getApplicationContext())
                        .load(invite.getRecipientPhoto())
                        .apply(app.getGlideCenterCrop())
                        .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                        .into(ivAvatar);
                // The label is the congratulations text, then the recipient's name, then the
                // accepted text in bold primary colour, then the your-invite text; only the middle
                // piece carries spans.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString labelOne = new SpannableString(getResources().getString(R.string.congratulations));
                SpannableString labelMiddle = new SpannableString(getResources().getString(R.string.accepted));
                SpannableString labelTwo = new SpannableString(getResources().getString(R.string.your_invite));
                builder.append(labelOne);
                builder.append(invite.getRecipientName());
                // The span range 0..length covers the whole middle string, and the spans stay with
                // it when it is appended to builder.
                labelMiddle.setSpan(new StyleSpan(Typeface.BOLD), 0, labelMiddle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelMiddle.setSpan(new ForegroundColorSpan(Utils.getColor(activity, R.color.colorPrimary)),
                        0, labelMiddle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(labelMiddle);
                builder.append(labelTwo);
                tvLabel.setText(builder, TextView.BufferType.SPANNABLE);
                etPlace.setText(invite.getPlaceName());
                // The pattern comes from Constants.DATE_FORMAT and is applied in the device's
                // default locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
                Calendar c = Calendar.getInstance();
                // scheduled is in seconds, and multiplying by 1000L gives milliseconds in long
                // arithmetic: for example 1,700,000,000 becomes 1,700,000,000,000 without int
                // overflow.
                c.setTimeInMillis(invite.getScheduled() * 1000L);
                etTime.setText(dateFormat.format(c.getTime()));
            }

            // Database errors are ignored, so the screen keeps whatever it last showed.
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // The listener watches the node named inviteID under the invites root, so onDataChange
        // fires once with the current value and again after each change.
        inviteQuery = Utils.getDB()
                .child(Constants.FIREBASE_INVITES_DB)
                .child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }
}
