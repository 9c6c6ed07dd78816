/*
 * Runs the sign-up and login screen. It shows a four-page onboarding slider and a privacy-policy
 * line, and starts a Facebook login when the login button is tapped. The Facebook outcome reaches
 * the callback through the CallbackManager, which onActivityResult feeds. A good token is
 * exchanged for a Firebase sign-in. After that, a login counter is read once and bumped, a Graph
 * "me" request supplies profile fields, and the user record is read once: it is updated, or
 * created with six placeholder photos. The login is then recorded and the screen moves on to
 * either the additional-info screen or the people list.
 */
package com.talnerix.meetcity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.LoginHistory;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static com.talnerix.meetcity.Constants.EXTRA_LOGIN_COUNTER;
import static com.talnerix.meetcity.Constants.FIREBASE_SYSTEM_TABLE;
import static com.talnerix.meetcity.Constants.FIREBASE_USERS_DB;
import static com.talnerix.meetcity.Constants.PEOPLE_LIST_POSITION;
import static com.talnerix.meetcity.Constants.TAG;
import static com.talnerix.meetcity.Utils.getDB;
import static com.talnerix.meetcity.Utils.getFirebaseUserId;
import static com.talnerix.meetcity.Utils.isLoggedInFacebook;
import static com.talnerix.meetcity.Utils.saveLoginCounter;
import static com.talnerix.meetcity.Utils.saveLoginHistory;
import static com.talnerix.meetcity.Utils.savePerson;
import static com.talnerix.meetcity.Utils.setIntPreference;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Created in setupSlider and kept so the slider pages stay reachable from the activity.
     */
    CustomPageAdapter adapter;

    Button btnLogin, btnLogout;
    /**
     * Created in onCreate; used only after Facebook login succeeds, to exchange the token for a
     * Firebase session.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Must exist before showPeoples registers its callback and before onActivityResult forwards
     * results to it; both depend on onCreate having run.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the activity as a Context for the anonymous callbacks below, where `this` refers to
     * the callback object instead.
     */
    private AppCompatActivity activity = RegistrationActivity.this;
    TextView tvPost, tvPolicy;

    /**
     * The title feature and fullscreen flags are set before setContentView, because window
     * features must be requested before content is added.
     */
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        setupSlider();
        setupPolicy();
        // Both buttons are looked up before showLogInOut, which toggles their visibility and would
        // hit null fields if called earlier.
        btnLogin = findViewById(R.id.btnLogin);
        btnLogout = findViewById(R.id.btnLogout);
        showLogInOut();
        firebaseAuth = FirebaseAuth.getInstance();
        callbackManager = CallbackManager.Factory.create();

        // The login button starts enabled with the Facebook label; showPeoples switches it to the
        // loading state.
        setNormalStateForLoginButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // These checks run on every resume, so they repeat each time the user returns to this
        // screen, including after the Facebook login dialog closes.
        Utils.checkGooglePlayServicesAvailable(activity);
        Utils.checkInternet(this);
        Utils.checkVersion(activity, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * The indicator is bound after the adapter is set, so it shows one dot per adapter page, four
     * in all.
     */
    private void setupSlider() {
        ViewPager vpPager = findViewById(R.id.vpPager);
        adapter = new CustomPageAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapter);
        CircleIndicator indicator = findViewById(R.id.circleIndicator);
        indicator.setViewPager(vpPager);
    }

    /**
     * Builds one spannable text: the intro string followed by the policy string in bold and blue.
     * The spans are set on policyLink before it is appended, and append carries them along shifted
     * by the intro length. For example, a 10-character intro and a 14-character link put both
     * spans over characters 10 to 24 of the builder.
     */
    private void setupPolicy() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString policyIntro, policyLink;
        policyIntro = new SpannableString(getResources().getString(R.string.privacy_policy1));
        policyLink = new SpannableString(getResources().getString(R.string.privacy_policy2));
        builder.append(policyIntro);
        policyLink.setSpan(new StyleSpan(Typeface.BOLD), 0, policyLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyLink.setSpan(new ForegroundColorSpan(Utils.getColor(this, R.color.blue)), 0, policyLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(policyLink);
        tvPost = findViewById(R.id.tvPost);
        tvPolicy = findViewById(R.id.tvPolicy);
        tvPolicy.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * The View parameter is not used; the handler only opens PrivacyPolicyActivity.
     */
    public void showPolicy(View v) {
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /**
     * Disabling the button while a login is in flight stops a second tap from starting another
     * Facebook login.
     */
    private void setLoadingStateForLoginButton() {
        btnLogin.setEnabled(false);
        btnLogin.setText(getResources().getString(R.string.loading));
    }

    /**
     * Called on every way the login flow can end in this activity: cancel, Facebook error,
     * Firebase failure, and after the user record has been handled.
     */
    private void setNormalStateForLoginButton() {
        btnLogin.setEnabled(true);
        btnLogin.setText(getResources().getString(R.string.fb_login));
    }

    /**
     * Starts the Facebook login. With no network it only runs the internet check and returns,
     * leaving the button enabled.
     */
    public void showPeoples(View v) {
        if (!Utils.isNetworkConnected(this)) {
            Utils.checkInternet(activity);
            return;
        }
        // Requests four read permissions; the birthday, gender and photos ones back the Graph
        // fields and album requests made later.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(
                "public_profile", "user_gender", "user_birthday", "user_photos"
        ));
        setLoadingStateForLoginButton();
        // Registering after the login call still works, because the outcome only arrives later
        // through onActivityResult. onSuccess leaves the button disabled until the Firebase step
        // finishes or fails.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                setNormalStateForLoginButton();
                Toast.makeText(activity, "Registration canceled!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                setNormalStateForLoginButton();
                Toast.makeText(activity, "There is error while registration!", Toast.LENGTH_SHORT).show();
                // The error path shows two toasts: a fixed message, then the exception text.
                Toast.makeText(activity, exception.toString(), Toast.LENGTH_LONG).show();
                Log.d(TAG, exception.toString());
            }
        });
    }

    /**
     * Turns the Facebook token into a Firebase credential and signs in. The completion listener is
     * scoped to this activity, so the Tasks library removes it if the activity stops first.
     */
    private void handleFacebookAccessToken(AccessToken accessToken) {
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        Log.d(TAG, "handleFacebookAccessToken: " + credential);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // A failed task also reaches the OnFailureListener attached below, so on failure
                // both handlers run and each resets the button.
                if (!task.isSuccessful()) {
                    Log.d(TAG, "handleFacebookAccessToken notSuccessful: !");
                    Toast.makeText(getApplicationContext(), "Firebase error login", Toast.LENGTH_LONG).show();
                    setNormalStateForLoginButton();
                    return;
                }
                Log.d(TAG, "handleFacebookAccessToken isSuccessful: !");
                // Refreshes which button is visible now that Facebook login has succeeded.
                showLogInOut();
                // The Firebase user id keys both the counter node and the user record.
                final String userID = getFirebaseUserId();
                final DatabaseReference dbLoginCounter = getDB().child(FIREBASE_SYSTEM_TABLE)
                        .child(userID);
                // The listener removes itself after its first onDataChange, so the counter is
                // bumped once per login and not on every later change to the node.
                dbLoginCounter.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        LoginCounter loginCounter = snapshot.getValue(LoginCounter.class);
                        // A missing node starts the counter at 1; a stored value of 4 becomes 5.
                        // The new value is saved, stored in preferences, and the saved people-list
                        // position is reset to 0.
                        if (loginCounter == null) {
                            loginCounter = new LoginCounter();
                            loginCounter.setLogincounter(1);
                        } else {
                            loginCounter.setLogincounter(loginCounter.getLogincounter() + 1);
                        }
                        saveLoginCounter(loginCounter, userID);
                        setIntPreference(activity, PEOPLE_LIST_POSITION, 0);
                        setIntPreference(activity, EXTRA_LOGIN_COUNTER, loginCounter.getLogincounter());
                        dbLoginCounter.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "LoginCounter : " + databaseError.getCode());
                    }
                });

                // Built here, with the fields set and execution started below; its callback runs
                // independently of the counter read, with no order between them.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The profile is read before the refetch is requested, so the code
                                // below uses the profile cached at this moment: none yet on a first
                                // login, when the first name comes from this request.
                                Profile profile = Profile.getCurrentProfile();
                                Profile.fetchProfileForCurrentAccessToken();
                                // Like the counter, the user record is read once through a
                                // listener that removes itself at the end of onDataChange.
                                final DatabaseReference myRef = getDB().child(FIREBASE_USERS_DB).child(userID);
                                myRef.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        Person person;
                                        // For an existing record, Facebook fields are merged, and
                                        // album photos are loaded only when the person allows it.
                                        if (dataSnapshot.exists()) {
                                            Log.d(TAG, "getProfile user exists!");
                                            person = dataSnapshot.getValue(Person.class);
                                            updatePerson(person, profile, response, userID);
                                            if (person.canLoadPhotosFromFacebook()) {
                                                updateFacebookFromAlbum(person);
                                            }
                                        } else {
                                            Log.d(TAG, "getProfile user creating!");
                                            // With no cached profile, the first name comes from
                                            // the Graph JSON; optString yields an empty string if
                                            // "first_name" is absent.
                                            person = new Person(userID, profile != null ? profile.getFirstName() : object.optString("first_name"));
                                            // A new record gets six placeholder photo slots. It is
                                            // saved before updatePerson, which saves it again only
                                            // when the response has a JSON body.
                                            ArrayList<Photo> photos = new ArrayList<>();
                                            photos.add(new Photo("empty.jpg"));
                                            photos.add(new Photo("empty.jpg"));
                                            photos.add(new Photo("empty.jpg"));
                                            photos.add(new Photo("empty.jpg"));
                                            photos.add(new Photo("empty.jpg"));
                                            photos.add(new Photo("empty.jpg"));
                                            person.setPhotos(photos);
                                            savePerson(person);
                                            updatePerson(person, profile, response, userID);
                                            updateFacebookFromAlbum(person);
                                        }
                                        // Both branches meet here: the button is restored, the
                                        // login is recorded with the person's stored location, and
                                        // any pending invite is cleared.
                                        setNormalStateForLoginButton();
                                        recordLogin(person);
                                        Invite.clearInvite(activity);
                                        // On first registration, coins are granted only when the
                                        // total is still 0, and the user goes to the
                                        // additional-info screen. Otherwise the user goes to the
                                        // people list. finish() removes this screen so Back does
                                        // not return to it.
                                        if (Utils.isFirstRegistration(activity, userID )) {
                                            if (person.getCoinsTotal() == 0) {
                                                Utils.setRegistrationCoins(userID, getResources().getString(R.string.coins_registration));
                                                Utils.showNotification(activity, "Congrats! You got 200 MeetCity coins for registering.");
                                            }

                                            Intent intent = new Intent(activity, ProfileAdditionalInfoActivity.class);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(activity, PeopleActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                        // Removing the listener last makes this a one-shot read;
                                        // the activity is already finishing at this point.
                                        myRef.removeEventListener(this);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        return;
                                    }
                                });
                            }
                        });
                Bundle parameters = new Bundle();
                // These fields make up the JSON that updatePerson reads birthday and gender from
                // (and a new record its first name, without a cached profile).
                parameters.putString("fields", "id,name,first_name,age_range,gender,birthday,link");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "handleFacebookAccessToken onFailure: " + e.toString());
                e.printStackTrace();
                setNormalStateForLoginButton();
            }
        });
    }

    private void recordLogin(Person person) {
        // Produces text of the form "ANDROID <release> (<brand> <model>)". It is stored with the
        // user id, the person's latitude and longitude, and the app's version name.
        String device = String.format("ANDROID %s (%s)",
                Build.VERSION.RELEASE,
                Build.BRAND + " " + Build.MODEL);
        LoginHistory loginHistory = new LoginHistory(person.getUserId(),
                person.getLat(),
                person.getLng(),
                BuildConfig.VERSION_NAME,
                device);
        saveLoginHistory(loginHistory);
    }

    /* private functions */
    private void updatePerson(final Person person,
                              final Profile profile,
                              final GraphResponse response,
                              final String userID) {

        // Marks the person ready to meet and shows the location on every call. These flags are
        // saved only when the response has a JSON body, since savePerson runs only inside that
        // branch. The profile and userID parameters are not read.
        person.setReadytomeet(true);
        person.setLocationHidden(false);

        if (response != null && response.getJSONObject() != null) {
            try {
                final JSONObject json = response.getJSONObject();
                // Stores the whole Graph response text on the person, next to the parsed fields.
                person.setFacebookResponse(response.toString());
                Log.d(TAG, "====");
                Log.d(TAG, "response" + json);
                Log.d(TAG, "====");
                // The has() checks skip absent fields, so a user who withheld birthday or gender
                // keeps whatever the record already held.
                if (json.has("birthday")) {
                    String birthday = json.getString("birthday");
                    Log.d(TAG, "updatePerson: " + birthday);
                    person.setBirthdayFromFacebook(birthday);
                }
                if (json.has("gender")) {
                    String gender = json.getString("gender");
                    person.setGenderFromFacebook(gender);
                }
                savePerson(person);
            } catch (JSONException e) {
                // On a parse failure the exception text replaces the stored response. Setters
                // already applied before the failure are still saved.
                person.setFacebookResponse(e.toString());
                savePerson(person);
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the user's albums with only their type field. On success it hands the first album of
     * type "profile" to loadPhotosFromAlbum.
     */
    private void updateFacebookFromAlbum(final Person person) {
        new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/albums/?fields=type",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            // Only HTTP 200 is handled; any other status is dropped without a
                            // message or log.
                            if (response.getConnection().getResponseCode() == 200) {
                                JSONArray jArray = response.getJSONObject().getJSONArray("data");
                                boolean profilePhotosAlbumFound = false;
                                // Albums without a type are skipped. The loop stops at the first
                                // "profile" album, so at most one album is ever loaded.
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jData = jArray.getJSONObject(i);
                                    if (!jData.has("type")) continue;
                                    if (jData.getString("type").equals("profile")) {
                                        loadPhotosFromAlbum(jData.getString("id"), person);
                                        profilePhotosAlbumFound = true;
                                        break;
                                    }
                                }

                                // Shown only after a 200 response whose album list contains no
                                // profile album.
                                if (!profilePhotosAlbumFound) {
                                    Toast.makeText(activity, "Can't found album with Profile pictures!", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
        ).executeAsync();
    }

    /**
     * Fetches the photos of one album with their images field and copies up to
     * Constants.PHOTOS_FROM_FACEBOOK of them into the person's photo slots.
     */
    private void loadPhotosFromAlbum(String albumID, final Person person) {
        getFirebaseUserId();
        new GraphRequest(AccessToken.getCurrentAccessToken(),
                String.format("/%s/photos/?fields=images", albumID),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            int responseCode = response.getConnection().getResponseCode();
                            if (responseCode == 200) {
                                JSONArray jArray = response.getJSONObject().getJSONArray("data");
                                // Caps the count at the constant: an album holding fewer photos
                                // loads all of them, a larger one loads only the first cap-many,
                                // in the order returned.
                                int size = jArray.length() > Constants.PHOTOS_FROM_FACEBOOK ? Constants.PHOTOS_FROM_FACEBOOK : jArray.length();
                                for (int i = 0; i < size; i++) {
                                    // Takes the first entry of each photo's images array as its
                                    // source URL.
                                    JSONObject jImages = jArray.getJSONObject(i).getJSONArray("images").getJSONObject(0);
                                    String source = jImages.getString("source");
                                    Log.d(TAG, "FB onCompleted: " + jImages.toString());
                                    Log.d(TAG, "FB loadPhotosFromAlbum: " + source);
                                    // The loop index is the slot number, so photos fill slots 0 up
                                    // to size-1 in the order returned.
                                    Utils.setPersonPhotoFromUrl(activity, source, person, i);
                                }
                            } else {
                                // Non-200 responses are only logged; the person's photo slots stay
                                // unchanged.
                                Log.d(TAG, "ERROR response code: " + responseCode);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Signs out of Facebook through LoginManager and refreshes the buttons; FirebaseAuth is not
     * signed out here.
     */
    public void logOut(View v) {
        LoginManager.getInstance().logOut();
        showLogInOut();
    }

    /**
     * Exactly one of the two buttons is visible at a time, chosen by the current Facebook login
     * state.
     */
    public void showLogInOut() {
        if (isLoggedInFacebook()) {
            btnLogout.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
        } else {
            btnLogout.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling covers every view. This
        // must happen in attachBaseContext, which runs before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Supplies the onboarding slider pages: four SloganFragments, each pairing a slogan string
     * with an image. Page 0 uses onboard2 and page 1 uses onboard1; pages 2 and 3 use onboard3 and
     * onboard4.
     */
    public class CustomPageAdapter extends FragmentPagerAdapter {
        /**
         * Must equal the number of switch cases in getItem; the pager asks only for positions
         * below this count.
         */
        private int NUM_ITEMS = 4;

        public CustomPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return SloganFragment.newInstance(getResources().getString(R.string.slogan1), R.drawable.onboard2);
                case 1:
                    return SloganFragment.newInstance(getResources().getString(R.string.slogan2), R.drawable.onboard1);
                case 2:
                    return SloganFragment.newInstance(getResources().getString(R.string.slogan3), R.drawable.onboard3);
                case 3:
                    return SloganFragment.newInstance(getResources().getString(R.string.slogan4), R.drawable.onboard4);
                default:
                    // Not reached while the count is 4, because the pager requests only positions
                    // 0 to 3.
                    return null;
            }
        }
    }
}
