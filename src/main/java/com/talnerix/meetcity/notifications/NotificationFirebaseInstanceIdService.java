/*
 * Keeps the current Firebase Cloud Messaging token on record whenever the platform issues a new
 * one. With a signed-in Firebase user, the user's Person record is read once, the token is set on
 * it and saved back, and the token is also written to a string preference. With no user, nothing
 * is stored and nothing is logged.
 */
package com.talnerix.meetcity.notifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.Utils;
import com.talnerix.meetcity.model.Person;

public class NotificationFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Set in onTokenRefresh and read only by the listener callback, which runs after that method
     * has returned.
     */
    Context context;
    /**
     * Called when the InstanceID token is updated, including when it is initially generated.
     * Stores the token locally and on the current user's record.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        context = this;

        if (Utils.hasFirebaseUser()) {
            String currentUserID = Utils.getFirebaseUserId();
            DatabaseReference currentUserRef = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(currentUserID);
            // Removing the listener at the end of its first onDataChange turns this into a
            // one-time read of the record.
            currentUserRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Person currentPerson = snapshot.getValue(Person.class);
                    if (currentPerson != null) {
                        currentPerson.setAndroidTokens(context, refreshedToken);
                        Utils.savePerson(currentPerson);
                    }
                    // Written even when the record is missing, so the preference can hold a token
                    // the database lacks.
                    Utils.setStringPreference(context, Constants.EXTRA_TOKEN, refreshedToken);
                    currentUserRef.removeEventListener(this);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            Log.d(Constants.TAG, "Refreshed token: " + refreshedToken);
        }
    }

    private void sendRegistrationToServer(String token) {
    }
}
