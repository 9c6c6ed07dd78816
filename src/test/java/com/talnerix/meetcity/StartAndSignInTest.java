/*
 * Robolectric tests that drive the app's start and sign-in screens and then check the stored
 * records. Each test starts from Fixtures.reset and a Facebook logout, so no preference, record or
 * session from one test reaches the next. A screen is built with Robolectric.buildActivity, and a
 * click or a listener call sets the flow going. assertStarted then takes the next started intent
 * off the activity's shadow and checks which screen it targets. Records are read back through
 * Fixtures.read, and person and fbPhotos turn the user's record into the values the assertions
 * compare.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.auth.FirebaseAuth;
import com.talnerix.meetcity.model.Coin;
import com.talnerix.meetcity.model.LoginHistory;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-5: first launch, later launch, sign-in, privacy policy, completing the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    /**
     * Facebook account id used by every sign-in here; UID is the database key the app is expected
     * to build from it, with the "fb" prefix.
     */
    private static final String FB_ID = "100000000000001";
    private static final String UID = "fb" + FB_ID;

    @Before
    public void setUp() {
        // The reset comes first, then any Facebook session left by an earlier test is ended, so a
        // test that expects the login screen is not sent past it by a live session.
        Fixtures.reset();
        LoginManager.getInstance().logOut();
    }

    @Test
    public void firstLaunchPlaysIntroThenOpensRegistration() {
        // The activity is built from the package's launcher intent, as the launcher would start
        // it; with IS_FIRST_START unset, the intro must start nothing until its video completes.
        Intent launch = Fixtures.context().getPackageManager().getLaunchIntentForPackage(Fixtures.context().getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        assertNull(shadowOf(intro).peekNextStartedActivity());

        VideoView video = intro.findViewById(R.id.vvIntro);
        // The completion listener is called directly to play the end of the video; the null
        // MediaPlayer argument means the listener must not use it.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        // When the intro ends, the first-start flag and the assistant flag are both set,
        // registration is started and the intro finishes itself.
        assertTrue(Utils.getBooleanPreference(intro, Constants.IS_FIRST_START));
        assertTrue(Utils.getBooleanPreference(intro, Constants.IS_SHOW_ASSISTANT));
        assertStarted(intro, RegistrationActivity.class);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterLaunchGoesThroughSplashToRegistrationOrPeople() {
        // With IS_FIRST_START already true, the intro skips the video and hands over to
        // SplashActivity at once.
        Utils.setBooleanPreference(Fixtures.context(), Constants.IS_FIRST_START, true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent splash = assertStarted(intro, SplashActivity.class);
        assertTrue(intro.isFinishing());

        // Splash is only created, not fully set up; with no signed-in user it routes to
        // registration.
        assertStarted(Robolectric.buildActivity(SplashActivity.class, splash).create().get(), RegistrationActivity.class);

        // Sign-in, the logged user id and IS_FIRST_REGISTRATION false are all set before the same
        // splash intent routes to PeopleActivity; unfinishedOnboardingLeadsToProfileCompletion
        // shows that a partial setup does not do so.
        Fixtures.signIn(FB_ID);
        // This bare, uncreated Activity is used only as the Context that the preference helper
        // needs.
        Utils.saveUserIDtoLogged(Robolectric.buildActivity(Activity.class).get(), UID);
        Utils.setBooleanPreference(Fixtures.context(), Constants.IS_FIRST_REGISTRATION, false);
        assertStarted(Robolectric.buildActivity(SplashActivity.class, splash).create().get(), PeopleActivity.class);
    }

    @Test
    public void signInWithFacebookCreatesUserThenUpdatesIt() throws Exception {
        // A stale invite id is stored first, so the end of the test can check that registration
        // clears it to an empty string.
        Utils.setStringPreference(Fixtures.context(), Constants.EXTRA_INVITE_ID, "old-invite");
        RegistrationActivity first = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        first.findViewById(R.id.btnLogin).performClick();
        // A first login: Facebook has signed in, but its profile is not fetched yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ReflectionHelpers.setStaticField(Profile.class, "current", null);
        // The wait needs both a started activity and three fb_ photos, because the navigation
        // alone does not show that the photo records have been written.
        Fixtures.await(() -> shadowOf(first).peekNextStartedActivity() != null && fbPhotos(person()).size() == 3);

        assertStarted(first, ProfileAdditionalInfoActivity.class);
        Person anna = person();
        assertEquals("Anna", anna.getName());
        assertEquals(Person.GENDER_GIRL, anna.getGender());
        // The birthday is stored in seconds, so it is multiplied by 1000 before formatting; the
        // format uses the default time zone.
        assertEquals("05/14/1992", new SimpleDateFormat("MM/dd/yyyy").format(new Date(anna.getBirthday() * 1000)));
        assertTrue(anna.isReadyToMeet());
        // The record has six photo slots; three are fb_ files, checked on disk below, and slot 5
        // is empty.jpg.
        assertEquals(6, anna.getPhotos().size());
        for (String photo : fbPhotos(anna)) {
            // Each fb_ photo must exist as a file under target/storage, in a folder for the
            // storage bucket and then one for the user's UID.
            assertTrue(photo, new File("target/storage/YOUR_FIREBASE_PROJECT.appspot.com/" + UID + "/" + photo).isFile());
        }
        assertEquals("empty.jpg", anna.getPhoto(5).getFilename());
        // The first login starts the counter at system/UID at 1 and writes one history entry
        // carrying this user's id.
        assertEquals(1, read("system/" + UID).getValue(LoginCounter.class).getLogincounter());
        assertEquals(UID, read(Constants.FIREBASE_LOGIN_HISTORY_TABLE).getChildren().iterator().next()
                .getValue(LoginHistory.class).getUserId());
        // A first registration grants REGISTRATION_COINS in two places: on the user record and as
        // one coins-table entry with this user as recipient. It also shows the matching toast.
        assertEquals(Constants.REGISTRATION_COINS, anna.getCoinsTotal());
        Coin coin = read(Constants.FIREBASE_COINS_TABLE).getChildren().iterator().next().getValue(Coin.class);
        assertEquals(UID, coin.getRecipientId());
        assertEquals(Constants.REGISTRATION_COINS, coin.getCoins());
        assertTrue(ShadowToast.showedToast("Congrats! You got 200 MeetCity coins for registering."));
        assertEquals("", Utils.getStringPreference(first, Constants.EXTRA_INVITE_ID));

        // Onboarding done as ProfileAdditionalInfoActivity does it; logged out; the same account again.
        Utils.saveUserIDtoLogged(first, UID);
        // The test clears IS_FIRST_REGISTRATION and sets readyToMeet to false, so the second login
        // can show that it routes to PeopleActivity and sets readyToMeet back to true.
        Utils.setBooleanPreference(first, Constants.IS_FIRST_REGISTRATION, false);
        Utils.updatePersonById(UID, Person.FIELD_READY_TO_MEET, false);
        // The first login's fb_ filenames are kept so the wait below can tell when new ones have
        // replaced them.
        List<String> firstPhotos = fbPhotos(anna);
        RegistrationActivity second = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // logOut(null) ends the Facebook session, so the next click performs a fresh login for the
        // same account.
        second.logOut(null);
        second.findViewById(R.id.btnLogin).performClick();
        // The wait holds only once none of the first login's fb_ names remain and three new ones
        // are present, so the photos are replaced rather than added.
        Fixtures.await(() -> shadowOf(second).peekNextStartedActivity() != null
                && Collections.disjoint(firstPhotos, fbPhotos(person())) && fbPhotos(person()).size() == 3);

        assertStarted(second, PeopleActivity.class);
        assertTrue(person().isReadyToMeet());
        // A repeat login raises the counter to 2 and adds a second history entry but no second
        // coins entry, so the registration bonus is given once.
        assertEquals(2, read("system/" + UID).getValue(LoginCounter.class).getLogincounter());
        assertEquals(2, read(Constants.FIREBASE_LOGIN_HISTORY_TABLE).getChildrenCount());
        assertEquals(1, read(Constants.FIREBASE_COINS_TABLE).getChildrenCount());
    }

    @Test
    public void privacyPolicyOpensFromRegistrationAndCloses() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.tvPolicy).performClick();
        Intent intent = assertStarted(registration, PrivacyPolicyActivity.class);

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        // A page count above zero shows that the PDF was loaded and parsed; close(null) must then
        // finish the activity.
        assertTrue(((PDFView) policy.findViewById(R.id.pdfView)).getPageCount() > 0);
        policy.close(null);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void completingProfileNeedsAboutMeThenSavesAndOpensPeople() {
        Fixtures.signIn(FB_ID);
        // The record starts as GENDER_GUY so the test can see that the radio choice is written
        // only by a save that succeeds.
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 30, Fixtures.LAT, Fixtures.LNG);
        // Location permission is granted before setup, and the idle lets the activity's start-up
        // work finish before any clicks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProfileAdditionalInfoActivity info = Robolectric.buildActivity(ProfileAdditionalInfoActivity.class).setup().get();
        Fixtures.idle();

        info.findViewById(R.id.rbGirl).performClick();
        // close with an empty About me is refused: a toast appears, nothing is started and the
        // stored gender is still GENDER_GUY, so nothing was saved.
        info.close(null);
        assertEquals("Please, fill \"About me\" field.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).peekNextStartedActivity());
        assertEquals(Person.GENDER_GUY, person().getGender());

        ((EditText) info.findViewById(R.id.etAboutMe)).setText("Coffee and long walks");
        // Once the text is filled in, close saves gender GIRL, lookFor LOOKING_GUY and the text,
        // opens PeopleActivity and ends first registration for this UID.
        info.close(null);
        Fixtures.idle();
        Person anna = person();
        assertEquals(Person.GENDER_GIRL, anna.getGender());
        assertEquals(Person.LOOKING_GUY, anna.getLookFor());
        assertEquals("Coffee and long walks", anna.getAboutme());
        assertStarted(info, PeopleActivity.class);
        assertFalse(Utils.isFirstRegistration(info, UID));
    }

    @Test
    public void profileCompletionWaitsForTheRecordAndKeepsTheTypedText() {
        // The user is signed in but has no record yet, so the first close must not navigate even
        // though About me is filled.
        Fixtures.signIn(FB_ID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ProfileAdditionalInfoActivity> controller = Robolectric.buildActivity(ProfileAdditionalInfoActivity.class).setup();
        ProfileAdditionalInfoActivity info = controller.get();
        Fixtures.idle();
        EditText aboutMe = info.findViewById(R.id.etAboutMe);
        aboutMe.setText("Coffee and long walks");
        info.close(null);
        assertNull(shadowOf(info).peekNextStartedActivity());

        // The record appears only now; a pause and resume make the activity pick it up, and the
        // typed text must survive that reload.
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 30, Fixtures.LAT, Fixtures.LNG);
        controller.pause().resume();
        Fixtures.idle();
        assertEquals("Coffee and long walks", aboutMe.getText().toString());
        info.close(null);
        Fixtures.idle();
        assertEquals("Coffee and long walks", person().getAboutme());
        assertStarted(info, PeopleActivity.class);
    }

    /* The rules and error paths the jobs rest on */

    @Test
    public void unfinishedOnboardingLeadsToProfileCompletion() {
        // A signed-in user with no logged-user preference is sent to profile completion.
        Fixtures.signIn(FB_ID);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertStarted(Robolectric.buildActivity(SplashActivity.class).create().get(), ProfileAdditionalInfoActivity.class);

        // Signed in here before, but the flag of a finished onboarding was never cleared.
        Utils.saveUserIDtoLogged(activity, UID);
        // Splash still chooses profile completion, so a matching logged user id alone does not
        // count as finished onboarding.
        assertStarted(Robolectric.buildActivity(SplashActivity.class).create().get(), ProfileAdditionalInfoActivity.class);

        // Another user finished onboarding on this device.
        Fixtures.reset();
        Fixtures.signIn(FB_ID);
        Utils.saveUserIDtoLogged(activity, "fb100000000000002");
        Utils.setBooleanPreference(activity, Constants.IS_FIRST_REGISTRATION, false);
        // The cleared flag does not count for this user, because the logged id belongs to a
        // different account.
        assertStarted(Robolectric.buildActivity(SplashActivity.class).create().get(), ProfileAdditionalInfoActivity.class);
    }

    @Test
    public void signInOverExistingRecordsCountsOnAndKeepsOwnPhotosAndCoins() throws Exception {
        // The account already has a counter at 3, a record with its own photos and 50 coins, so
        // the test can check that the login builds on them.
        LoginCounter counter = new LoginCounter();
        counter.setLogincounter(3);
        Utils.saveLoginCounter(counter, UID);
        Fixtures.person(UID, "Anna", Person.GENDER_GIRL, 30, Fixtures.LAT, Fixtures.LNG);
        Utils.updatePersonById(UID, "coinsTotal", 50);

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.btnLogin).performClick();
        // After the navigation, a one-second sleep and an idle let work still running settle
        // before the checks.
        Fixtures.await(() -> shadowOf(registration).peekNextStartedActivity() != null);
        Thread.sleep(1000);
        Fixtures.idle();

        assertStarted(registration, ProfileAdditionalInfoActivity.class);
        // The counter goes from 3 to 4, and the same value 4 is copied into the
        // EXTRA_LOGIN_COUNTER preference.
        assertEquals(4, read("system/" + UID).getValue(LoginCounter.class).getLogincounter());
        assertEquals(4, Utils.getIntPreference(registration, Constants.EXTRA_LOGIN_COUNTER, 0));
        // The existing first photo, UID_1.jpg, is kept and no fb_ photos are added. Coins stay at
        // 50 and the coins table never exists, so an existing record gets no registration bonus.
        assertEquals(UID + "_1.jpg", person().getPhoto(0).getFilename());
        assertTrue(fbPhotos(person()).isEmpty());
        assertEquals(50, person().getCoinsTotal());
        assertFalse(read(Constants.FIREBASE_COINS_TABLE).exists());
    }

    @Test
    public void failedSignInsShowToastAndRestoreButton() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Button login = registration.findViewById(R.id.btnLogin);

        // Three failures run in turn on one button: a canceled Facebook login, an account file
        // that is missing, and a failed Firebase sign-in. After each one the button must be
        // enabled again and show its fb_login text.
        LoginManager.cancelNextLoginForTest();
        login.performClick();
        // The button is disabled as soon as it is clicked, before any result arrives.
        assertFalse(login.isEnabled());
        Fixtures.idle();
        assertEquals("Registration canceled!", ShadowToast.getTextOfLatestToast());
        assertRestored(login);

        // The facebook.account property is pointed at a missing file, and finally clears it so
        // later tests do not inherit it even if the click throws.
        System.setProperty("facebook.account", "stubs/facebook/missing.json");
        try {
            login.performClick();
            Fixtures.idle();
        } finally {
            System.clearProperty("facebook.account");
        }
        assertTrue(ShadowToast.showedToast("There is error while registration!"));
        assertRestored(login);

        // The Firebase step fails here, which must leave no Firebase user and no started activity.
        FirebaseAuth.failNextSignInForTest();
        login.performClick();
        Fixtures.idle();
        assertEquals("Firebase error login", ShadowToast.getTextOfLatestToast());
        assertRestored(login);
        assertFalse(Utils.hasFirebaseUser());
        assertNull(shadowOf(registration).peekNextStartedActivity());
    }

    /**
     * Checks that the button is back in its idle state: enabled and showing the fb_login string.
     */
    private static void assertRestored(Button login) {
        assertTrue(login.isEnabled());
        assertEquals(login.getResources().getString(R.string.fb_login), login.getText().toString());
    }

    /**
     * Reads the user's record at FIREBASE_USERS_DB/UID; the result can be null before the record
     * is written, which fbPhotos allows for.
     */
    private static Person person() {
        return read(Constants.FIREBASE_USERS_DB + "/" + UID).getValue(Person.class);
    }

    /**
     * Returns the names of photos whose filename starts with fb_. A null person gives an empty
     * list and null slots are skipped, so this can be polled before the record exists.
     */
    private static List<String> fbPhotos(Person person) {
        List<String> names = new ArrayList<>();
        for (Photo photo : person == null ? new ArrayList<Photo>() : person.getPhotos()) {
            if (photo != null && photo.getFilename().startsWith("fb_")) names.add(photo.getFilename());
        }
        return names;
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call uses up one intent. It
     * fails if nothing was started or the component class differs, and it returns the intent so
     * the caller can build the next screen from it.
     */
    private static Intent assertStarted(Activity activity, Class<?> target) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }
}
