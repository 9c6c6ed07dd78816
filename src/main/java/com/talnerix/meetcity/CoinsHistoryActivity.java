/*
 * Shows the signed-in user's coin history, and sends the user to a pending invite when one
 * arrives. On each resume it registers the local notification receiver. It then attaches three
 * realtime database listeners in a fixed order: one for the user's Person record, one for invites
 * addressed to the user within a state range, and one for coin entries whose recipientId is the
 * user's id. onPause detaches the receiver and these listeners. A qualifying invite that is still
 * fresh opens InviteNewActivity and finishes this screen, while a stale one is marked cleaned;
 * coin entries are rebuilt into a new adapter on every change.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.adapters.CoinsAdapter;
import com.talnerix.meetcity.model.Coin;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The PersonsListener and InviteListener callbacks are also called directly from onResume, so they
 * double as the setup steps for the database listeners.
 */
public class CoinsHistoryActivity extends AppCompatActivity implements PersonsListener, InviteListener, LocalNotificationListener {
    @BindView(R.id.rcCoins) RecyclerView rcCoins;

    private CoinsAdapter adapter;
    private Activity activity = this;
    private Person personSender;
    private String senderID;
    private String recipientID;

    private LocalNotificationReceiver notificationReceiver;

    /**
     * Each query is kept next to its listener so onPause can detach exactly the pair that was
     * attached.
     */
    private Query senderQuery;
    private ValueEventListener senderListener;
    private Query recipientQuery;
    private ValueEventListener recipientListener;
    private Query inviteQuery;
    private ChildEventListener inviteListener;
    private ChildEventListener inviteExistedListener;
    private Query coinsQuery;
    private ValueEventListener coinsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are applied before setContentView, because
        // requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_history);

        ButterKnife.bind(this);

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        // The receiver forwards broadcasts to onLocalNotificationUpdate; it is built once here but
        // registered only between onResume and onPause.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets views inflated by this activity pick up
        // its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter notification = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // This registration is balanced by unregisterReceiver in onPause, so notifications are
        // shown only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, notification);

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        // Order matters here: onPersonsUpdate sets senderID, and both the invite range keys and
        // the coins query below read it.
        onPersonsUpdate();
        onInviteUpdate();

        loadCoinsHistory();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // The null checks cover a pause before a query was created; each resume builds new
        // listeners, so removing them here keeps one of each attached.
        if (senderQuery != null) senderQuery.removeEventListener(senderListener);
        if (recipientQuery != null) recipientQuery.removeEventListener(recipientListener);
        if (inviteQuery != null) inviteQuery.removeEventListener(inviteListener);
        if (coinsQuery != null) coinsQuery.removeEventListener(coinsListener);
    }

    @Override
    public void onPersonsUpdate() {
        Intent intent = getIntent();
        // senderID is taken from the Firebase user id rather than from the launching intent.
        senderID = Utils.getFirebaseUserId();

        // Keeps personSender in step with the user's record for as long as the listener is
        // attached; database errors are ignored.
        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                personSender = dataSnapshot.getValue(Person.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    @Override
    public void onInviteUpdate() {
        // recipientIndex values have the form id_state, so this range covers this user's invites
        // from STATE_SENT through STATE_DATING_MODIFIED, compared as text.
        String startInvite = String.format("%s_%d", senderID, Invite.STATE_SENT);
        String endInvite = String.format("%s_%d", senderID, Invite.STATE_DATING_MODIFIED);
        Log.d(Constants.TAG, "onInviteUpdate: " + startInvite + ", " + endInvite);

        inviteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Invite invite = dataSnapshot.getValue(Invite.class);
                Log.d(Constants.TAG, "INVITE: " + invite.getInviteID());
                Log.d(Constants.TAG, "INVITE getRecipientIndex: " + invite.getRecipientIndex());
                Log.d(Constants.TAG, "INVITE state: " + invite.getState());

                long now = Utils.getTrueTimeInSeconds();

                // The end key of the query is inclusive, so this check drops invites that are
                // already at STATE_DATING_MODIFIED.
                if (invite != null && invite.getState() < Invite.STATE_DATING_MODIFIED) {
                    Log.d(Constants.TAG, "INVITE: not null");

                    // Once the true time in seconds passes the scheduled time plus
                    // INVITE_THRESHOLD_TIME, the invite is saved as STATE_CLEANED and the user's
                    // isOnInvite flag is cleared instead of showing it.
                    if (now > invite.getScheduled() + Constants.INVITE_THRESHOLD_TIME) {
                        Log.d(Constants.TAG, "INVITE: close old invites");
                        invite.setState(Invite.STATE_CLEANED);
                        Utils.saveInvite(activity, invite);

                        Utils.updatePersonById(senderID, "isOnInvite", false);
                    } else {
                        Log.d(Constants.TAG, "INVITE: show new invites");
                        // A fresh invite is handed over by id and this screen finishes, so the
                        // first fresh invite delivered wins.
                        Intent intent = new Intent(activity, InviteNewActivity.class);
                        intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        // onChildAdded fires once for each invite already in range when attached, and again for
        // each one added later.
        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientIndex").startAt(startInvite).endAt(endInvite);
        inviteQuery.addChildEventListener(inviteListener);
    }

    @OnClick(R.id.fab)
    public void gotoBilling(View view) {
        // The purchase screen opens without finishing this one, so going back resumes here and
        // reloads the history.
        startActivity(new Intent(activity, CoinsPurchaseActivity.class));
    }

    public void close(View view) {
        finish();
    }

    private void loadCoinsHistory() {
        coinsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new list and adapter are built on each data change, so the screen shows the
                // full current set rather than deltas.
                List<Coin> coins = new ArrayList<>();
                // When there are no children, the previously set adapter is left in place.
                if (dataSnapshot.hasChildren()) {
                    for(DataSnapshot snapshot: dataSnapshot.getChildren()) {
                        Coin coin = snapshot.getValue(Coin.class);

                        Log.d(Constants.TAG, "Coin: " + coin);

                        coins.add(coin);
                    }
                    // newest first
                    Collections.sort(coins, new Comparator<Coin>() {
                        @Override
                        public int compare(Coin left, Coin right) {
                            // Descending by created: with left created 100 and right 200,
                            // comparing 200 to 100 is positive, so the entry created at 200 sorts
                            // first.
                            return Long.valueOf(right.getCreated()).compareTo(left.getCreated());
                        }
                    });

                    adapter = new CoinsAdapter(activity, coins);
                    rcCoins.setAdapter(adapter);
                    rcCoins.setHasFixedSize(true);

                    rcCoins.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                    // One divider: the listener fires again on each change and each resume.
                    if (rcCoins.getItemDecorationCount() == 0)
                        rcCoins.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
                }
                dataSnapshot.getChildrenCount();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // The equality match on recipientId loads only the coin entries addressed to this user.
        coinsQuery = Utils.getDB().child(Constants.FIREBASE_COINS_TABLE).orderByChild("recipientId").equalTo(senderID);
        coinsQuery.addValueEventListener(coinsListener);
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Shows the notification built from the broadcast intent.
        Utils.showNotificationWithoutClick(intent, activity);
    }
}
