package com.talnerix.meetcity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Routes every launch after the first: a signed-in user goes on to the people list (or to the
 * profile completion while the first registration is unfinished), anyone else to registration.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (Utils.hasFirebaseUser()) {
            // A user not yet remembered on this device is sent to profile completion, even if the
            // account is old.
            if (Utils.isFirstRegistration(this, Utils.getFirebaseUserId())) {
                intent = new Intent(this, ProfileAdditionalInfoActivity.class);
            } else {
                intent = new Intent(this, PeopleActivity.class);
            }
        } else {
            intent = new Intent(this, RegistrationActivity.class);
        }
        startActivity(intent);
        // Finished so that Back from the next screen leaves the app instead of coming back here.
        finish();
    }
}
