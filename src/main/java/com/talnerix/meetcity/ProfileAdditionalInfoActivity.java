/*
 * Collects the signed-in user's gender, the gender they want to meet and an "About me" text, then
 * saves them to that user's record in the Firebase database and opens the people screen. onResume
 * attaches a value listener on the user's node through onSenderUpdate, and onPause removes it, so
 * snapshots arrive only while the screen is in the foreground. Each snapshot replaces
 * senderPerson, which send() changes from the radio groups and the text field before saving it.
 * Picking a gender preselects the opposite gender as the looking-for choice, which the user can
 * still change.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.SenderListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileAdditionalInfoActivity
        extends AppCompatActivity
        implements SenderListener
{
    /**
     * Held so the anonymous listeners can pass this activity as a Context to Utils calls.
     */
    private Activity activity;
    private EditText etAboutMe;
    private RadioButton rbGuy;
    private RadioButton rbGirl;
    private RadioButton rbLookingForGuy;
    private RadioButton rbLookingForGirl;
    private RadioButton rbLookingForBoth;

    private RadioGroup rbLookingFor;
    private RadioGroup rbSex;
    /**
     * Listener and query are kept as a pair so onPause detaches exactly the listener that
     * onSenderUpdate attached.
     */
    private ValueEventListener senderListener;
    private String senderID;
    /**
     * Latest user record from the database; it is null until the first snapshot arrives, and
     * send() does nothing while it is null.
     */
    private Person senderPerson;
    private Query senderQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        activity = this;


        // set fullscreen mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features are requested before super.onCreate and setContentView, because
        // requestWindowFeature must be called before any content is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_additional_info);

        Utils.logOutOnError(activity);

        rbGuy = findViewById(R.id.rbGuy);
        rbGirl = findViewById(R.id.rbGirl);
        etAboutMe = findViewById(R.id.etAboutMe);

        rbLookingFor = findViewById(R.id.rbLookingFor);
        // "Both" is the default until a gender is chosen.
        rbLookingFor.check(R.id.rbLookingForBoth);

        rbSex = findViewById(R.id.rbSex);
        rbSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Girl selects looking for a guy and guy selects looking for a girl; any other ID
                // leaves the looking-for choice as it is.
                switch (checkedId)
                {
                    case R.id.rbGirl:
                        rbLookingFor.check(R.id.rbLookingForGuy);
                        break;
                    case R.id.rbGuy:
                        rbLookingFor.check(R.id.rbLookingForGirl);
                        break;
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);
        Utils.startMonitorLocation(activity);

        // Attaches a fresh listener on every resume, because onPause removed the previous one.
        onSenderUpdate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Skips removal when no query has been built yet.
        if (senderQuery != null)
            senderQuery.removeEventListener(senderListener);
    }

    @Override
    public void onSenderUpdate()
    {
        // The ID is read again on each call and is used as the child key under the users node.
        senderID = Utils.getFirebaseUserId();
        Utils.setPersonIdForCrashlytics(senderID);

        senderListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A missing record maps to null, which leaves the field untouched.
                senderPerson = dataSnapshot.getValue(Person.class);
                if (senderPerson != null && etAboutMe.length() == 0)
                {
                    // The stored text fills the field only while it is empty, so a snapshot (on
                    // each resume) keeps what the user has typed.
                    etAboutMe.setText(senderPerson.getAboutme());
                }

                if (senderID != null)
                    Utils.saveUserIDtoLogged(activity, senderID);
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        };

        // The query points at users/<senderID>; addValueEventListener delivers the current data
        // once and then again on every change.
        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Takes a View so it fits the click handler signature, and does nothing except delegate to
     * send().
     */
    public void close(View view)
    {
        send();
    }

    public void send()
    {
        // Before the first snapshot, or without a user record, there is nothing to save into.
        if (senderPerson == null) return;

        // getCheckedRadioButtonId returns -1 when nothing is checked, and -1 matches no case
        // below.
        int lookingfor = rbLookingFor.getCheckedRadioButtonId();
        int sex = rbSex.getCheckedRadioButtonId();
        String aboutMe = etAboutMe.getText().toString();

        // With no option checked, the stored gender is left as it was.
        switch (sex)
        {
            case R.id.rbGuy:
                senderPerson.setGender(Person.GENDER_GUY);
                break;
            case R.id.rbGirl:
                senderPerson.setGender(Person.GENDER_GIRL);
                break;
        }

        // The same value is stored as the gender filter preference.
        switch (lookingfor)
        {
            case R.id.rbLookingForGuy:
                senderPerson.setLookFor(Person.LOOKING_GUY);
                break;

            case R.id.rbLookingForGirl:
                senderPerson.setLookFor(Person.LOOKING_GIRL);
                break;

            case R.id.rbLookingForBoth:
                senderPerson.setLookFor(Person.LOOKING_BOTH);
                break;
        }

        // An empty text stops the save: the field shakes, a toast asks for input and the screen
        // stays open, although the new gender and lookFor values are already set on the in-memory
        // senderPerson.
        if (aboutMe.length() == 0)
        {
            etAboutMe.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
            Toast.makeText(activity, "Please, fill \"About me\" field.", Toast.LENGTH_SHORT).show();
        } else
        {
            senderPerson.setAboutme(aboutMe);
            Utils.savePerson(senderPerson);
            // Stores lookFor under EXTRA_FILTER_GENDER and clears IS_FIRST_REGISTRATION after the
            // record is saved.
            Utils.setIntPreference(activity, Constants.EXTRA_FILTER_GENDER, senderPerson.getLookFor());
            Utils.setBooleanPreference(activity, Constants.IS_FIRST_REGISTRATION, false);

            Intent intent = new Intent(activity, PeopleActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from PeopleActivity does
            // not return here.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Log.d(Constants.TAG, "onRequestPermissionsResult()");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // location permission request
        if (requestCode == 777)
        {
            // An empty grantResults array, which means the request was cancelled, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Utils.startMonitorLocation(activity);
            } else
            {
                permissionsDenied();
            }
        }
    }

    private void permissionsDenied()
    {
        Log.d(Constants.TAG, "permissionsDenied()");

        Toast.makeText(this, "You can't use MeetCity without GPS location!", Toast.LENGTH_SHORT).show();
        // Stops LocationMonitoringService after a denial.
        stopService(new Intent(this, LocationMonitoringService.class));
    }

}
