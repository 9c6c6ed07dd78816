/*
 * Chat screen for one invite, whose id comes from the launching intent. While resumed, it listens
 * to the invite and to the invite's message list. The invite listener works out which side the
 * current user is on, then sets the toolbar name and the two photos on the adapter. On first
 * arrival it also starts one-shot loads of both person records. The message listener rebuilds the
 * whole list on each change. Sending needs the other side's id from the invite, and the push needs
 * both loaded persons. Local broadcast notifications show as banners only between onResume and
 * onPause.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.adapters.MessageAdapter;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Message;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The messages of one date (messages/<inviteId>); a sent message is saved there and pushed to the
 * other participant.
 */
public class SendMessageActivity extends AppCompatActivity implements LocalNotificationListener {

    /**
     * Lets the anonymous listeners below use the activity as a Context without writing
     * SendMessageActivity.this.
     */
    private Activity activity = this;

    private TextView tvToolbarName;
    private ListView lvMessages;
    private EditText etMessage;
    private MessageAdapter adapter;

    private String meID;
    private String otherID;
    private String inviteID;
    private Invite invite;
    /**
     * Filled asynchronously by loadPerson and read by sendNotification, which sends nothing while
     * either is null.
     */
    private Person personMe, personOther;

    private ValueEventListener inviteListener;
    private ValueEventListener messagesListener;
    private Query inviteQuery;
    private Query messagesQuery;
    private LocalNotificationReceiver notificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        tvToolbarName = findViewById(R.id.tvToolbarName);
        lvMessages = findViewById(R.id.lvMessages);
        etMessage = findViewById(R.id.etMessage);

        meID = Utils.getFirebaseUserId();
        // Required: every database path on this screen is built from this id.
        inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);

        adapter = new MessageAdapter(activity, meID);
        lvMessages.setAdapter(adapter);

        // Created once per activity. It forwards each local broadcast to
        // onLocalNotificationUpdate, but only while registered between onResume and onPause.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        // A new listener is made on every resume and removed in onPause, so only one is attached
        // at a time.
        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                invite = dataSnapshot.getValue(Invite.class);
                // A missing invite leaves otherID at its old value. If there was none, sendMessage
                // keeps returning early.
                if (invite == null) {
                    Utils.toast(activity, R.string.error_invite_null);
                    return;
                }

                // The adapter's "sender" photo is always the current user's.
                if (meID.equals(invite.getSenderID())) {
                    otherID = invite.getRecipientID();
                    tvToolbarName.setText(invite.getRecipientName());
                    adapter.setSenderPhotoUrl(invite.getSenderPhoto());
                    adapter.setRecipientPhotoUrl(invite.getRecipientPhoto());
                } else {
                    otherID = invite.getSenderID();
                    tvToolbarName.setText(invite.getSenderName());
                    adapter.setSenderPhotoUrl(invite.getRecipientPhoto());
                    adapter.setRecipientPhotoUrl(invite.getSenderPhoto());
                }
                // The photo URLs are read only when rows are drawn, so the list is redrawn to pick
                // them up.
                adapter.notifyDataSetChanged();

                // personOther stays null until its one-shot read returns. An invite change that
                // arrives before then starts both loads again; later changes skip them.
                if (personOther == null) {
                    loadPerson(meID);
                    loadPerson(otherID);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);

        messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot holds the full messages/<inviteId> node, so the adapter is cleared
                // and refilled rather than appended to. Children come in the database's key order,
                // and push keys sort by creation time.
                adapter.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    adapter.addItem(ds.getValue(Message.class));
                }
                // Jumps to the last row so the newest message is visible. For an empty list this
                // passes -1.
                lvMessages.setSelection(adapter.getCount() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        messagesQuery = Utils.getDB().child(Constants.FIREBASE_MESSAGES_DB).child(inviteID);
        messagesQuery.addValueEventListener(messagesListener);
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so a paused screen shows no banners.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // Detaching both listeners stops updates while the screen is hidden; the next onResume
        // attaches new ones.
        if (inviteQuery != null)
            inviteQuery.removeEventListener(inviteListener);
        if (messagesQuery != null)
            messagesQuery.removeEventListener(messagesListener);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy font settings apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * One-shot read of users/<userId>. The id decides which field gets the result, so it is only
     * called with meID or otherID. A missing record stores null.
     */
    private void loadPerson(final String userId) {
        Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (userId.equals(meID)) {
                            personMe = dataSnapshot.getValue(Person.class);
                        } else {
                            personOther = dataSnapshot.getValue(Person.class);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    /**
     * Trims the input and ignores blank text. It also does nothing until the invite has loaded and
     * set otherID.
     */
    public void sendMessage(View view) {
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty() || otherID == null) {
            return;
        }

        // push() makes a new unique key locally, without a round trip. The message is written
        // under that same key, so its stored id matches its path.
        String messageID = Utils.getDB().child(Constants.FIREBASE_MESSAGES_DB).child(inviteID).push().getKey();
        Message message = new Message(messageID, meID, otherID, text, inviteID);
        Utils.getDB().child(Constants.FIREBASE_MESSAGES_DB).child(inviteID).child(messageID).setValue(message);
        // The input clears at once. The write finishes in the background, and the message appears
        // in the list when the messages listener delivers it.
        etMessage.setText("");

        // sendNotification returns without sending while either person is still null, so an early
        // message is saved but not pushed.
        Utils.sendNotification(personOther, personMe, "MeetCity.Messaging.invite.message", inviteID);
    }

    public void close(View view) {
        finish();
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }
}
