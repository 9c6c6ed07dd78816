/*
 * Wraps one-shot Firebase Realtime Database reads in Play Services Tasks that answer yes-or-no or
 * counting questions about a user. Each method builds a query and attaches a value listener. The
 * listener settles a TaskCompletionSource from the first snapshot and then removes itself, so each
 * call reads once. The invite checks rely on composite index strings of the form userId_state,
 * stored in the recipientIndex and senderIndex fields. Callers get the Task straight away and must
 * attach continuations to read the result.
 */
package com.talnerix.meetcity;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Invite;

import java.io.IOException;

public class FireUtils {

    /**
     * Resolves true when at least one invite has this user as recipient and an index between the
     * sent state and the dating-begin state.
     */
    public static Task<Boolean> isOnDateAsRecipient(String userId) {
        // The bounds are strings, so the query compares them as text. For user u1 it returns
        // invites whose recipientIndex sorts from u1_ plus the sent state up to u1_ plus the
        // dating-begin state, both ends included.
        String firstIndex = String.format("%s_%d", userId, Invite.STATE_SENT);
        String lastIndex = String.format("%s_%d", userId, Invite.STATE_DATING_BEGIN);

        final TaskCompletionSource tcs = new TaskCompletionSource<>();

        final Query inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB)
                .orderByChild("recipientIndex")
                .startAt(firstIndex)
                .endAt(lastIndex);
        inviteQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(Constants.TAG, "isUserOnDating dataSnapshot: " + dataSnapshot);
                Log.d(Constants.TAG, "isUserOnDating getChildrenCount: " + dataSnapshot.getChildrenCount());
                if (dataSnapshot.getChildrenCount() > 0) {
                    // trySetResult does nothing if the task is already settled, whereas setResult
                    // would throw.
                    tcs.trySetResult(true);
                } else {
                    tcs.trySetResult(false);
                }
                // Removing the listener inside its first callback turns a live listener into a
                // single read.
                inviteQuery.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Wraps the database error in an IOException carrying the app's log tag, which
                // fails the task.
                tcs.setException(new IOException(Constants.TAG, databaseError.toException()));
            }
        });

        return tcs.getTask();
    }

    /**
     * Same range check as isOnDateAsRecipient, but over senderIndex, for invites the user sent.
     */
    public static Task<Boolean> isOnDateAsSender(String userId) {
        String firstIndex = String.format("%s_%d", userId, Invite.STATE_SENT);
        String lastIndex = String.format("%s_%d", userId, Invite.STATE_DATING_BEGIN);

        final TaskCompletionSource tcs = new TaskCompletionSource<>();

        final Query inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB)
                .orderByChild("senderIndex")
                .startAt(firstIndex)
                .endAt(lastIndex);
        inviteQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(Constants.TAG, "isOnDateAsSender dataSnapshot: " + dataSnapshot);
                Log.d(Constants.TAG, "isOnDateAsSender getChildrenCount: " + dataSnapshot.getChildrenCount());
                if (dataSnapshot.getChildrenCount() > 0) {
                    tcs.trySetResult(true);
                } else {
                    tcs.trySetResult(false);
                }
                inviteQuery.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tcs.setException(new IOException(Constants.TAG, databaseError.toException()));
            }
        });

        return tcs.getTask();
    }

    /**
     * A denied or cancelled read fails the task.
     */
    public static Task<Boolean> hasUserBans(String userId) {
        final TaskCompletionSource tcs = new TaskCompletionSource<>();

        // Matches ban records whose senderID equals the user; a single match is enough to resolve
        // true.
        final Query ref = Utils.getDB().child(Constants.FIREBASE_BANS_TABLE).orderByChild("senderID").equalTo(userId);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    tcs.trySetResult(true);
                } else {
                    tcs.trySetResult(false);
                }
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tcs.setException(new IOException(Constants.TAG, databaseError.toException()));
            }
        });

        return tcs.getTask();
    }

    public static Task<Boolean> hasExpiredInvites(String userId, final long lastActive) {
        // Exact match on one index value, selecting invites the user received that are in the
        // STATE_REQUEST_DECLINED_EXPIRED state.
        String indexIncoming = String.format("%s_%d", userId, Invite.STATE_REQUEST_DECLINED_EXPIRED);

        final TaskCompletionSource tcs = new TaskCompletionSource<>();

        final Query inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB)
                .orderByChild("recipientIndex")
                .equalTo(indexIncoming);
        inviteQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean value = false;
                // Resolves true as soon as one such invite has a scheduled value greater than
                // lastActive. With lastActive 1000 and invites scheduled at 900 and 1200, the loop
                // stops on 1200 and returns true.
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Invite invite = snapshot.getValue(Invite.class);
                        if (invite.getScheduled() > lastActive) {
                            value = true;
                            break;
                        }
                    }
                }

                tcs.trySetResult(value);
                inviteQuery.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tcs.setException(new IOException(Constants.TAG, databaseError.toException()));
            }
        });

        return tcs.getTask();
    }

    /**
     * Reads the whole users node and resolves its number of direct children, or 0 when it has
     * none.
     */
    public static Task<Long> countUsers() {
        final TaskCompletionSource tcs = new TaskCompletionSource<>();

        final Query ref = Utils.getDB().child(Constants.FIREBASE_USERS_DB);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    tcs.trySetResult(dataSnapshot.getChildrenCount());
                } else {
                    tcs.trySetResult(Long.valueOf(0));
                }
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        return tcs.getTask();
    }

    /**
     * Counts ban records whose senderID equals the user and resolves 0 when there are none.
     */
    public static Task<Long> countBans(String userId) {
        final TaskCompletionSource tcs = new TaskCompletionSource<>();

        final Query ref = Utils.getDB().child(Constants.FIREBASE_BANS_TABLE).orderByChild("senderID").equalTo(userId);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    tcs.trySetResult(dataSnapshot.getChildrenCount());
                } else {
                    tcs.trySetResult(Long.valueOf(0));
                }
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        return tcs.getTask();
    }
}
