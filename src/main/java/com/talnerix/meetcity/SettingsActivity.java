/*
 * Shows the signed-in user's show-me, notification and sound flags as switches, and writes the
 * whole person record back whenever one is clicked. While resumed, a listener on users/<uid> keeps
 * the switches and the cached person in step; it is removed on pause. saveSettings writes that
 * cached person, so clicks made before the first read change only the switch.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Person;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The current user's settings: show me on MeetCity, notifications and sounds, saved to the
 * person record on every switch click; log out.
 */
public class SettingsActivity extends AppCompatActivity {

    private Activity activity = this;

    private SwitchCompat swShowMe;
    private SwitchCompat swNotifications;
    private SwitchCompat swSounds;

    private Person person;
    private ValueEventListener personListener;
    private Query personQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        swShowMe = findViewById(R.id.swShowMe);
        swNotifications = findViewById(R.id.swNotifications);
        swSounds = findViewById(R.id.swSounds);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on the first read and on each later change. setChecked does not fire the onClick
        // handler, so refreshing the switches never triggers a save.
        personListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                person = dataSnapshot.getValue(Person.class);
                if (person != null) {
                    swShowMe.setChecked(person.isShowMe());
                    swNotifications.setChecked(person.isNotifications());
                    swSounds.setChecked(person.isSounds());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        personQuery = Utils.getDB()
                .child(Constants.FIREBASE_USERS_DB)
                .child(Utils.getFirebaseUserId());
        personQuery.addValueEventListener(personListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this the listener would keep updating the switches after the screen is left; the
        // next onResume attaches a new one.
        if (personQuery != null)
            personQuery.removeEventListener(personListener);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Set as android:onClick on the three switches, which toggle before this runs.
    public void saveSettings(View view) {
        // Null until the first read arrives, or when users/<uid> holds nothing; the click then
        // only toggles the switch on screen.
        if (person != null) {
            person.setShowMe(swShowMe.isChecked());
            person.setNotifications(swNotifications.isChecked());
            person.setSounds(swSounds.isChecked());
            // Saves the whole cached record with every field as last read, not just the three
            // flags.
            Utils.savePerson(person);
        }
    }

    public void logOut(View view) {
        Utils.forceLogout(activity);
    }

    public void close(View view) {
        finish();
    }
}
