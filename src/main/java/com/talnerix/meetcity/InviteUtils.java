/*
 * Routes the user to the right screen for an invite kept in Firebase Realtime Database, and keeps
 * a location foreground service in step with it. continueInvite reads the invite id saved in
 * preferences and waits for one snapshot of that invite. It then opens a screen chosen from the
 * user's role and the invite state, and clears the saved invite. The two setupListener methods
 * take a snapshot from the caller and either mark an overdue invite as cleaned or send the sender
 * or recipient to the waiting, new-invite or check-in screen. The update overloads write one field
 * of an invite node, and isNearPlace tests whether the user is within the meeting radius.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Person;

import java.util.HashMap;
import java.util.Map;

public class InviteUtils {

        /**
         * True only when the preference exists and holds a non-empty id; the && short-circuits, so
         * the string is read only after hasPreference succeeds.
         */
        public static boolean hasOldInvite(Context context){
            return Utils.hasPreference(context, Constants.EXTRA_INVITE_ID) && !Utils.getStringPreference(context, Constants.EXTRA_INVITE_ID).isEmpty();
        }

        public static void continueInvite(final Activity activity){
            // hasOldInvite is the check for whether this preference holds a non-empty id.
            final String inviteID = Utils.getStringPreference(activity, Constants.EXTRA_INVITE_ID);
            final String myId = Utils.getFirebaseUserId();
            final DatabaseReference dbInvites = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID);
            // The listener is removed at the end of its first onDataChange, so it reacts to a
            // single snapshot rather than to every later change.
            dbInvites.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Invite invite = dataSnapshot.getValue(Invite.class);

                    // A null invite (no data at that node) opens no screen, but the saved invite
                    // is still cleared below.
                    if(invite!=null){
                        Log.d(Constants.TAG, "continueInvite: " + invite);
                        // Branch order matters. The canceled cases depend on who canceled: the
                        // sender sees a cancel by the recipient, and the recipient sees a cancel
                        // by the sender. The party who canceled falls through to the later
                        // branches. STATE_FINISHED opens feedback for either role.
                        if (myId.equals(invite.getSenderID())  && invite.getState() == Invite.STATE_REQUEST_DECLINED_RECIPIENT){
                        // show person declined
                            Intent intent = new Intent(activity, InviteRefusedActivity.class);
                            intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                            activity.startActivity(intent);
                            activity.finish();
                        }else if ((myId.equals(invite.getSenderID())  && invite.getState() == Invite.STATE_DATING_CANCELED_RECIPIENT)
                                ||(myId.equals(invite.getRecipientID())  && invite.getState() == Invite.STATE_DATING_CANCELED_SENDER)){
                        // show invite canceled
                            Intent intent = new Intent(activity, InviteCanceledActivity.class);
                            intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }else if (invite.getState() == Invite.STATE_FINISHED) {
                        // show feedback Activity
                            Intent intent = new Intent(activity, FeedbackActivity.class);
                            intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }else{
                        // clear all invite pointers -> start People activity
                            Intent intentPeople = new Intent(activity, PeopleActivity.class);
                            // Any other state, active ones included, returns to PeopleActivity and
                            // stops the location service.
                            activity.startActivity(intentPeople);
                            activity.finish();
                            InviteUtils.stopForegroundService(activity);
                        }
                    }
                    // Runs on every path, null invite included, so the saved invite is cleared
                    // whatever screen was chosen.
                    Invite.clearInvite(activity);
                    // Without this removal, later writes to the invite would start screens again
                    // from an activity that has already finished.
                    dbInvites.removeEventListener(this);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read is only logged: no screen is opened and the saved invite is
                    // kept.
                    Log.d(Constants.TAG, "onInviteFinish: " + databaseError.getCode());
                }
            });
        }

        /**
         * Only invites in states below STATE_DATING_MODIFIED are acted on. Higher states, and
         * non-overdue states other than sent, waiting and dating-begin, leave the activity as it
         * is.
         */
        public static void setupListenerAsSender(DataSnapshot dataSnapshot, Activity activity){
            Invite invite = dataSnapshot.getValue(Invite.class);
            String senderId = Utils.getFirebaseUserId();
            if(invite!=null){
                Log.d(Constants.TAG, "INVITE SENDER: " + invite);
                long curTime = Utils.getTrueTimeInSeconds();

                if(invite != null && invite.getState()<Invite.STATE_DATING_MODIFIED){
                Log.d(Constants.TAG, "INVITE SENDER: not null");
                    // Overdue test in seconds: with scheduled 1000 and a threshold of 600, a
                    // curTime of 1601 closes the invite, while 1600 still routes to a screen.
                    if(curTime > invite.getScheduled() + Constants.INVITE_THRESHOLD_TIME){
                        Log.d(Constants.TAG, "INVITE SENDER: close old invites");
                        // The cleaned state is saved, the sender's isOnInvite flag is set to false
                        // in the person record, and the location service is stopped. No screen is
                        // opened.
                        invite.setState(Invite.STATE_CLEANED);
                        Utils.saveInvite(activity, invite);
                        Utils.updatePersonById(senderId,"isOnInvite",false);
                        InviteUtils.stopForegroundService(activity);
                    } else {

                        // Sent and waiting both open the waiting screen; dating-begin opens
                        // check-in. Any other state below STATE_DATING_MODIFIED matches no case
                        // and does nothing.
                        switch (invite.getState()){
                            case Invite.STATE_SENT:
                            case Invite.STATE_WAITING_FOR_RESPONSE:
                                Intent intent = new Intent(activity, InviteWaitActivity.class);
                                intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                activity.finish();
                                break;
                            case Invite.STATE_DATING_BEGIN:
                                Intent intentCheckIn = new Intent(activity, DatePrepLocationActivity.class);
                                intentCheckIn.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                                intentCheckIn.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
                                intentCheckIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intentCheckIn);
                                activity.finish();
                                break;
                        }
                    }
                }

            }
            else {
            // invite is null
                Log.d(Constants.TAG, "Can't setup listener as Sender");
            }


        }

        /**
         * Same overdue and state rules as the sender path, seen from the recipient's side.
         */
        public static void setupListenerAsRecipient(DataSnapshot dataSnapshot, Activity activity){
            Invite invite = dataSnapshot.getValue(Invite.class);
            String recipientId = Utils.getFirebaseUserId();

            Log.d(Constants.TAG, "INVITE RECIPIENT: " + invite);
            long curTime = Utils.getTrueTimeInSeconds();
            if(invite != null && invite.getState()<Invite.STATE_DATING_MODIFIED){
                Log.d(Constants.TAG, "INVITE RECIPIENT: not null");
                if(curTime > invite.getScheduled() + Constants.INVITE_THRESHOLD_TIME){// old invite past the scheduled time threshold, we need to close it
                    Log.d(Constants.TAG, "INVITE RECIPIENT: close old invites");

                    invite.setState(Invite.STATE_CLEANED);
                    Utils.saveInvite(activity, invite);
                    // On this path the saved invite is also cleared, besides the cleaned state and
                    // the isOnInvite flag.
                    Invite.clearInvite(activity);
                    Utils.updatePersonById(recipientId,"isOnInvite",false);
                    InviteUtils.stopForegroundService(activity);
                } else {
                    if(invite.getState() == Invite.STATE_DATING_BEGIN){
                        Log.d(Constants.TAG, "INVITE RECIPIENT: show dating");
                        Intent intentCheckIn = new Intent(activity, DatePrepLocationActivity.class);
                        intentCheckIn.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                        intentCheckIn.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
                        intentCheckIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intentCheckIn);
                        activity.finish();
                    }else  if(invite.getState() == Invite.STATE_SENT || invite.getState() == Invite.STATE_WAITING_FOR_RESPONSE){
                        Log.d(Constants.TAG, "INVITE RECIPIENT: show new invite");
                        Intent newInviteIntent = new Intent(activity, InviteNewActivity.class);
                        newInviteIntent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                        activity.startActivity(newInviteIntent);
                        activity.finish();
                    }

                }
            }
            else {
                // invite is null or already past the active states
                Log.d(Constants.TAG, "Can't setup listener as Recipient");
            }
        }

        /**
         * updateChildren writes only the named field, so the invite's other children keep their
         * values. A null or empty id skips the write silently. The write is not awaited and its
         * result is not checked.
         */
        public static void update(String inviteID, String field, String value){
            if(inviteID!=null && !inviteID.isEmpty()) {
                DatabaseReference dbInvites = Utils.getDB().child(Constants.FIREBASE_INVITES_DB);
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put(field, value);
                dbInvites.child(inviteID).updateChildren(taskMap);
            }
        }

        /**
         * The overloads differ only in the value type: here a boolean is stored.
         */
        public static void update(String inviteID, String field, boolean value){
            if(inviteID!=null && !inviteID.isEmpty()) {
                DatabaseReference dbInvites = Utils.getDB().child(Constants.FIREBASE_INVITES_DB);
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put(field, value);
                dbInvites.child(inviteID).updateChildren(taskMap);
            }
        }

        /**
         * Stores a long value under the field.
         */
        public static void update(String inviteID, String field, long value){
            if(inviteID!=null && !inviteID.isEmpty()) {
                DatabaseReference dbInvites = Utils.getDB().child(Constants.FIREBASE_INVITES_DB);
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put(field, value);
                dbInvites.child(inviteID).updateChildren(taskMap);
            }
        }

        /**
         * Stores a float value under the field.
         */
        public static void update(String inviteID, String field, float value){
            if(inviteID!=null && !inviteID.isEmpty()) {
                DatabaseReference dbInvites = Utils.getDB().child(Constants.FIREBASE_INVITES_DB);
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put(field, value);
                dbInvites.child(inviteID).updateChildren(taskMap);
            }
        }

        /**
         * Does nothing when Utils.isPreAndroidO() is true. Otherwise it starts the service with
         * the invite id, the place name and the other party's name and photo.
         */
        public static void startForegroundService(Invite invite, Activity activity){
            Log.d(Constants.TAG, "startForegroundService Utils.isPreAndroidO: " + Utils.isPreAndroidO());
            if (!Utils.isPreAndroidO()) { // Since Android 8.0(Oreo)
                String myId = Utils.getFirebaseUserId();
                Intent services = new Intent(activity, LocationProviderService.class);
                services.setAction(Constants.ACTION_START);
                services.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                services.putExtra(Constants.EXTRA_PLACE_TITLE, invite.getPlaceName());
                // The sender is shown the recipient's name and photo; anyone else is shown the
                // sender's.
                if (myId.equals(invite.getSenderID())) {
                    services.putExtra(Constants.EXTRA_PERSON_NAME, invite.getRecipientName());
                    services.putExtra(Constants.EXTRA_PERSON_PHOTO, invite.getRecipientPhoto());
                } else {
                    services.putExtra(Constants.EXTRA_PERSON_NAME, invite.getSenderName());
                    services.putExtra(Constants.EXTRA_PERSON_PHOTO, invite.getSenderPhoto());
                }
                activity.startForegroundService(services);
            }
        }

        /**
         * The running check means a stop is sent only to a service that is already running, not to
         * one started just to receive ACTION_STOP.
         */
        public static void stopForegroundService(Activity activity){
            if (!Utils.isPreAndroidO() && Utils.isMyServiceRunning(activity, LocationProviderService.class)){
                Log.d(Constants.TAG, "startForegroundService Utils.isPreAndroidO: " + Utils.isPreAndroidO());
                Intent services = new Intent(activity, LocationProviderService.class);
                services.setAction(Constants.ACTION_STOP);
                activity.startForegroundService(services);
            }
        }

        /**
         * A null person or invite counts as not near.
         */
        public static boolean isNearPlace(Person me, Invite invite){
          if (me == null || invite == null) return false;
          // On the date the position is kept in the invite (LocationMonitoringService), as the map shows it.
          boolean sender = me.getUserId().equals(invite.getSenderID());
          // While the user is on an invite, the position comes from the invite's coordinates for
          // their role (a recipient uses getRecipientLat/getRecipientLng). Otherwise it comes from
          // the person record.
          float lat = !me.getIsOnInvite() ? me.getLat() : sender ? invite.getSenderLat() : invite.getRecipientLat();
          float lng = !me.getIsOnInvite() ? me.getLng() : sender ? invite.getSenderLng() : invite.getRecipientLng();
          // The test is inclusive: a distance exactly equal to MEET_PLACE_RADIUS counts as near.
          return Utils.calcDistanceInMeters(lat, lng, invite.getPlaceLat(), invite.getPlaceLng()) <= Constants.MEET_PLACE_RADIUS;
        }

    }
