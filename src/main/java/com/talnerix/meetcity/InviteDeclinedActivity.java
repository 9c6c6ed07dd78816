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

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen shown to the sender of an invite the recipient declined; it displays the recipient's
 * name, age and photo.
 */
public class InviteDeclinedActivity extends AppCompatActivity implements LocalNotificationListener {

    private ImageView ivAvatar;
    private TextView tvToolbarName;
    private TextView tvDeclined;
    private LinearLayout llLoader;

    private Activity activity = this;
    private LocalNotificationReceiver notificationReceiver;
    private MyApplication app;

    private ValueEventListener recipientListener;
    private Query recipientQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_declined);

        ivAvatar = findViewById(R.id.ivAvatar);
        tvToolbarName = findViewById(R.id.tvToolbarName);
        tvDeclined = findViewById(R.id.tvDeclined);
        llLoader = findViewById(R.id.llLoader);

        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        app = (MyApplication) activity.getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        recipientListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Person recipient = dataSnapshot.getValue(Person.class);
                if (recipient == null) {
                    Utils.toast(activity, R.string.error_user_load);
                    return;
                }

                tvToolbarName.setText(recipient.getNameAge());
                tvDeclined.setText(getString(R.string.invite_declined_text, recipient.getName()));

                GlideApp.with(activity.getApplicationContext())
                        .load(recipient.getAvatarFullUrl())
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
                        .thumbnail(0.1f)
                        .into(ivAvatar);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        recipientQuery = Utils.getDB()
                .child(Constants.FIREBASE_USERS_DB)
                .child(getIntent().getStringExtra(Constants.EXTRA_RECIPIENT_ID));
        recipientQuery.addValueEventListener(recipientListener);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        if (recipientQuery != null)
            recipientQuery.removeEventListener(recipientListener);
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }

    public void close(View view) {
        Intent intent = new Intent(activity, PeopleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
