/*
 * Robolectric tests drive the signed-in user's profile screen, the profile-editing screen, the
 * settings screen, and three screens that show another user's page, an invite or date details.
 * Each test starts from reset fixtures and the same signed-in user. It seeds that user's record,
 * and sometimes Bob's, an invite or storage files, then builds an activity and acts on it with
 * clicks, swipes, drags or dialog choices. It then checks both the views and the record read back
 * from the database. Photo tests chain started-for-result intents: a source dialog, a gallery or
 * camera intent, then the cropper, whose result is handed back to the edit screen.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9-11: my profile, editing it (photos, Instagram), settings; Instagram photos of a linked
 * user on that user's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Key of the signed-in user's record; setUp signs in with the same digits without the prefix,
     * and the screens' edits are read back under this key, so the two values must change together.
     */
    private static final String UID = "fb100000000000001";
    /**
     * Second user, who sends the invites and whose linked Instagram account supplies photos.
     */
    private static final String BOB = "fb100000000000002";
    /**
     * Authorization code placed in the Instagram redirect URL; after it the tests expect the name
     * "anna.prague" and id "1784315020" on the record.
     */
    private static final String IG_CODE = "mc-instagram-code";

    /**
     * Runs before every test, so no record, toast or started intent carries over from an earlier
     * test.
     */
    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.signIn("100000000000001");
    }

    /**
     * Seeds two photos and 12 coins. Storage files are written for both names so the screen can
     * load them, and the photo counter reads "index + 1 / count".
     */
    @Test
    public void myProfileShowsPhotosCoinsReadySwitchAndOpensItsScreens() throws Exception {
        Person me = Fixtures.person(UID, "Anna", Person.GENDER_GIRL, 27, Fixtures.LAT, Fixtures.LNG);
        me.setPhoto(1, new Photo(UID + "_2.jpg"));
        me.setCoinsTotal(12);
        Utils.savePerson(me);
        store(UID + "_1.jpg");
        store(UID + "_2.jpg");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Fixtures.idle();

        assertEquals("12", text(profile, R.id.tvCoins));
        assertEquals("1/2", text(profile, R.id.tvPhotoAmount));
        View avatar = profile.findViewById(R.id.ivAvatar);
        // A right swipe on the first photo leaves the counter at 1/2, so there is no previous
        // photo to go to.
        swipe(avatar, 100);
        assertEquals("1/2", text(profile, R.id.tvPhotoAmount));
        // From 1/2 the first left swipe gives 2/2, and the second leaves it at 2/2, so the counter
        // does not wrap around.
        swipe(avatar, -100);
        swipe(avatar, -100);
        assertEquals("2/2", text(profile, R.id.tvPhotoAmount));

        // A swipe with dx 0 sends only down and up at the same point, which the avatar treats as a
        // tap that opens the big photo view.
        swipe(avatar, 0);
        Intent big = assertStarted(profile, PhotoBigActivity.class);
        PhotoBigActivity bigActivity = Robolectric.buildActivity(PhotoBigActivity.class, big).setup().get();
        ViewPager pager = bigActivity.findViewById(R.id.vpPager);
        // The pager's current page must carry the storage URL of the photo shown when tapped (the
        // second one), not the first.
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(Utils.getPhotoUrlFromStorage(UID, UID + "_2.jpg"),
                ((android.support.v4.app.Fragment) page).getArguments().getString("EXTRA_IMAGE_URL"));

        ((SwitchCompat) profile.findViewById(R.id.swReadyToMeet)).performClick();
        // The click turns readiness off, so the seeded record must start with readiness on.
        Fixtures.idle();
        assertFalse(person(UID).isReadyToMeet());

        // The lambda is re-run, clicking Info each time, until the latest toast reports the
        // internet check.
        Fixtures.await(() -> {
            click(profile, "Info");
            return ShadowToast.getTextOfLatestToast().contains("Is internet: true");
        });

        // Each click starts one activity, and assertStarted takes the next started intent in
        // order, so clicks and checks must stay paired in this sequence.
        click(profile, "Edit profile");
        assertStarted(profile, ProfileManagementActivity.class);
        click(profile, profile.getString(R.string.settings));
        assertStarted(profile, SettingsActivity.class);
        click(profile, "History");
        assertStarted(profile, HistoryActivity.class);
        click(profile.findViewById(R.id.btnHistory));
        assertStarted(profile, CoinsHistoryActivity.class);
        click(profile.findViewById(R.id.btnBuy));
        assertStarted(profile, CoinsPurchaseActivity.class);
    }

    /**
     * Pausing and resuming must not register a second record listener. After one coins update the
     * screen-view count rises by exactly one, from shown to shown + 1.
     */
    @Test
    public void profileListensOnceAcrossResumes() throws Exception {
        Fixtures.person(UID, "Anna", Person.GENDER_GIRL, 27, Fixtures.LAT, Fixtures.LNG);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        controller.pause().resume();
        Fixtures.idle();
        ProfileActivity profile = controller.get();
        int shown = screenHits("Profile: Anna, 27");
        Utils.updatePersonById(UID, "coinsTotal", 30);
        Fixtures.idle();
        assertEquals("30", text(profile, R.id.tvCoins));
        assertEquals(shown + 1, screenHits("Profile: Anna, 27"));
    }

    @Test
    public void editingProfileSavesTextsGenderAndLookingForOnClose() {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        Fixtures.idle();

        click(edit.findViewById(R.id.tvSex));
        chooseItem(edit, "dlg_gender", Person.GENDER_GIRL);
        click(edit.findViewById(R.id.tvLookingFor));
        chooseItem(edit, "dlg_lookingfor", Person.LOOKING_BOTH);
        assertEquals("Girl", text(edit, R.id.tvSex));
        assertEquals("Both", text(edit, R.id.tvLookingFor));
        ((EditText) edit.findViewById(R.id.etAboutMe)).setText("Coffee and long walks");
        ((EditText) edit.findViewById(R.id.etOccupation)).setText("Architect");
        // Nothing reaches the record until close; the checks below read what close saved and that
        // the screen finished.
        edit.close(null);
        Fixtures.idle();

        Person anna = person(UID);
        assertEquals("Coffee and long walks", anna.getAboutme());
        assertEquals("Architect", anna.getOccupation());
        assertEquals(Person.GENDER_GIRL, anna.getGender());
        assertEquals(Person.LOOKING_BOTH, anna.getLookFor());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void tapsBeforeTheRecordLoadsSaveNothingAndKeepTheTypedText() {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        ActivityController<ProfileManagementActivity> controller = Robolectric.buildActivity(ProfileManagementActivity.class).create().start();
        ProfileManagementActivity edit = controller.get();
        edit.findViewById(R.id.tvSetInstagram).performClick();
        ((EditText) edit.findViewById(R.id.etAboutMe)).setText("Coffee and long walks");
        edit.close(null);
        assertFalse(edit.isFinishing());

        // After resume and loading, a second close saves the text typed before loading and
        // finishes.
        controller.resume();
        Fixtures.idle();
        edit.close(null);
        Fixtures.idle();
        assertEquals("Coffee and long walks", person(UID).getAboutme());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void emptyAboutMeIsRefused() {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        Fixtures.idle();

        ((EditText) edit.findViewById(R.id.etOccupation)).setText("Architect");
        edit.close(null);
        // Checked straight after close, before the looper runs pending work.
        assertNotNull(edit.findViewById(R.id.etAboutMe).getAnimation());
        Fixtures.idle();

        assertEquals("Please, fill 'About me' field", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("", person(UID).getOccupation());
    }

    @Test
    public void photoFromGalleryIsCroppedUploadedAndFillsTheSlot() throws Exception {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        Fixtures.idle();
        ((EditText) edit.findViewById(R.id.etAboutMe)).setText("Coffee and long walks");

        click(edit.findViewById(R.id.btnAdd2));
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        source.getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The path is relative to the working directory, so the tests must run from the module
        // folder that holds this image.
        Uri picture = Uri.fromFile(new File("stubs/web/images/ig-1.png").getAbsoluteFile());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));

        cropIntoSecondSlot(edit);
        // The typed About me text must survive the round trip through the picker and cropper.
        assertEquals("Coffee and long walks", text(edit, R.id.etAboutMe));
    }

    @Test
    public void photoPickLeftWithBackHidesTheLoader() throws Exception {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        // Waits for the first load to hide the loader, so the later GONE checks reflect the
        // cancelled picks rather than a load still running.
        Fixtures.await(() -> edit.findViewById(R.id.llPhotoLoader).getVisibility() == View.GONE);

        click(edit.findViewById(R.id.btnAdd2));
        ShadowDialog.getLatestDialog().cancel();
        Fixtures.idle();
        assertEquals(View.GONE, edit.findViewById(R.id.llPhotoLoader).getVisibility());

        click(edit.findViewById(R.id.btnAdd2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri picture = Uri.fromFile(new File("stubs/web/images/ig-1.png").getAbsoluteFile());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, edit.findViewById(R.id.llPhotoLoader).getVisibility());
    }

    @Test
    public void photoFromCameraIsCroppedUploadedAndFillsTheSlot() throws Exception {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        shadowOf(Fixtures.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        Fixtures.idle();

        click(edit.findViewById(R.id.btnAdd2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture where the app's FileProvider uri points.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Files.copy without REPLACE_EXISTING throws if a file with that name already exists under
        // external storage.
        Files.copy(Paths.get("stubs/web/images/ig-1.png"), new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()).toPath());
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());

        cropIntoSecondSlot(edit);
    }

    /** The cropper started by the screen runs on its picture; the square photo fills slot 2. */
    private static void cropIntoSecondSlot(ProfileManagementActivity edit) throws Exception {
        // The crop intent is the next started-for-result intent after the picked picture was
        // handed back.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is only created; its result code and intent are read from its shadow and
        // handed back as its finished result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Upload and record update run asynchronously, so this polls until slot index 1 holds a
        // photo.
        Fixtures.await(() -> !person(UID).getPhoto(1).isEmpty());

        String filename = person(UID).getPhoto(1).getFilename();
        // The uploaded file is looked for in the local storage folder built by storageFile.
        assertTrue(storageFile(filename).isFile());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ivPhoto2).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.ivPhotoNo2).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.llPhotoLoader).getVisibility());
    }

    @Test
    public void clearedSlotAndNewOrderAreSavedOnClose() {
        Person me = Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        me.setPhoto(1, new Photo(UID + "_2.jpg"));
        me.setPhoto(2, new Photo(UID + "_3.jpg"));
        me.setAboutme("Hi");
        Utils.savePerson(me);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        Fixtures.idle();

        click(edit.findViewById(R.id.btnAdd1));
        assertEquals(View.GONE, edit.findViewById(R.id.ivPhoto1).getVisibility());
        drag(edit.findViewById(R.id.ivPhoto3), edit.findViewById(R.id.ivPhoto1));
        edit.close(null);
        Fixtures.idle();

        Person anna = person(UID);
        assertEquals(UID + "_3.jpg", anna.getPhoto(0).getFilename());
        assertEquals(UID + "_2.jpg", anna.getPhoto(1).getFilename());
        assertEquals("empty.jpg", anna.getPhoto(2).getFilename());
    }

    @Test
    public void linkingInstagramSavesTheAccountAndUnlinkingRemovesIt() throws Exception {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        ProfileManagementActivity edit = Robolectric.buildActivity(ProfileManagementActivity.class).setup().get();
        Fixtures.idle();

        // Denying access on Instagram's page links nothing.
        edit.findViewById(R.id.tvSetInstagram).performClick();
        redirect(Constants.INSTAGRAM_CALLBACK_URL + "?error=access_denied&error_reason=user_denied");
        assertEquals("OK. Maybe later?", ShadowToast.getTextOfLatestToast());
        assertEquals("", person(UID).getInstagramUserName());

        edit.findViewById(R.id.tvSetInstagram).performClick();
        redirect(Constants.INSTAGRAM_CALLBACK_URL + "?code=" + IG_CODE);
        Fixtures.await(() -> person(UID).getInstagramUserName().equals("anna.prague"));
        assertEquals("1784315020", person(UID).getInstagramUserId());
        assertEquals("anna.prague", text(edit, R.id.tvUnsetInstagram));
        assertEquals(View.GONE, edit.findViewById(R.id.tvSetInstagram).getVisibility());

        edit.findViewById(R.id.tvUnsetInstagram).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals("", person(UID).getInstagramUserName());
        assertEquals("", person(UID).getInstagramUserId());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvSetInstagram).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.tvUnsetInstagram).getVisibility());
    }

    @Test
    public void settingsAreSavedAndLogOutOpensRegistration() {
        Fixtures.person(UID, "Anna", Person.GENDER_GUY, 27, Fixtures.LAT, Fixtures.LNG);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Fixtures.idle();

        settings.findViewById(R.id.swShowMe).performClick();
        settings.findViewById(R.id.swNotifications).performClick();
        settings.findViewById(R.id.swSounds).performClick();
        Fixtures.idle();
        Person anna = person(UID);
        assertFalse(anna.isShowMe());
        assertFalse(anna.isNotifications());
        assertFalse(anna.isSounds());

        click(settings, settings.getString(R.string.log_out));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertStarted(settings, RegistrationActivity.class);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void instagramPhotosOfALinkedUserShowOnTheirPageInviteAndDateDetails() throws Exception {
        Fixtures.location(Fixtures.LAT, Fixtures.LNG);
        Fixtures.person(UID, "Anna", Person.GENDER_GIRL, 27, Fixtures.LAT, Fixtures.LNG);
        Person bob = Fixtures.person(BOB, "Bob", Person.GENDER_GUY, 30, Fixtures.LAT + 0.002, Fixtures.LNG);
        bob.setInstagramUserId("1784315020");
        bob.setInstagramUserName("anna.prague");
        Utils.savePerson(bob);

        Intent page = new Intent(Fixtures.context(), PeopleDetailActivity.class).putExtra(Constants.PEOPLE_ID, BOB);
        awaitInstagramPhotos(Robolectric.buildActivity(PeopleDetailActivity.class, page).setup().get(), 3);
        awaitInstagramPhotos(Robolectric.buildActivity(InviteNewActivity.class, invite(Invite.STATE_SENT)).setup().get(), 3);
        awaitInstagramPhotos(Robolectric.buildActivity(DatePrepDetailsActivity.class, invite(Invite.STATE_DATING_BEGIN)).setup().get(), 3);
    }

    @Test
    public void instagramLinkedOnInviteAndDateDetailsGoesOnMyRecord() throws Exception {
        Fixtures.location(Fixtures.LAT, Fixtures.LNG);
        Fixtures.person(UID, "Anna", Person.GENDER_GIRL, 27, Fixtures.LAT, Fixtures.LNG);
        Fixtures.person(BOB, "Bob", Person.GENDER_GUY, 30, Fixtures.LAT + 0.002, Fixtures.LNG);

        // Both screens are built before the loop, so each has already loaded when its connect
        // button is clicked.
        Activity[] screens = {
                Robolectric.buildActivity(InviteNewActivity.class, invite(Invite.STATE_SENT)).setup().get(),
                Robolectric.buildActivity(DatePrepDetailsActivity.class, invite(Invite.STATE_DATING_BEGIN)).setup().get()};
        for (Activity screen : screens) {
            Utils.updatePersonById(UID, "instagramUserName", "");
            Fixtures.idle();
            click(screen.findViewById(R.id.btnInstagramConnect));
            redirect(Constants.INSTAGRAM_CALLBACK_URL + "?code=" + IG_CODE);
            Fixtures.await(() -> person(UID).getInstagramUserName().equals("anna.prague"));
            assertEquals("", person(BOB).getInstagramUserName());
        }
    }

    // Drives the authorization dialog's WebView to the page Instagram redirects to.
    private static void redirect(String url) {
        // The authorization page is the first WebView in a depth-first search of the latest
        // dialog.
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The client must claim the callback URL by returning true; the following idle lets the
        // screen act on it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Fixtures.idle();
    }

    private static void awaitInstagramPhotos(Activity activity, int count) throws Exception {
        // The adapter can stay null until the photos load, so the wait checks for null before
        // counting items.
        RecyclerView photos = activity.findViewById(R.id.rvInstagramPhotos);
        Fixtures.await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == count);
        assertEquals(View.VISIBLE, photos.getVisibility());
    }

    // An invite from Bob to me, as the screens of the date read it.
    private static Intent invite(int state) {
        // A pushed key gives each invite a fresh id. The time is in whole seconds, one hour ahead:
        // 5,999 ms becomes 5 s by integer division, plus 3600 gives 3605.
        Invite invite = new Invite(Utils.getDB().child(Constants.FIREBASE_INVITES_DB).push().getKey(), BOB, UID,
                System.currentTimeMillis() / 1000 + 3600);
        invite.setState(state);
        invite.setSenderName("Bob");
        invite.setRecipientName("Anna");
        invite.setPlaceId("ChIJmcPrg01KavarnaZK");
        invite.setPlaceName("Kavárna U Zlaté konvice");
        invite.setPlaceLat(50.0862f);
        invite.setPlaceLng(14.41702f);
        // Saved and idled before the intent is returned, so the screen finds the invite when it is
        // built.
        Utils.saveInvite(Fixtures.context(), invite);
        Fixtures.idle();
        // Only the invite id travels in the intent; the screen loads the rest itself.
        return new Intent().putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
    }

    /**
     * Idles first because a shown DialogFragment is added by a fragment transaction that commits
     * later on the main looper; before that, the lookup by tag returns null.
     */
    private static void chooseItem(ProfileManagementActivity activity, String tag, int item) {
        Fixtures.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        list.performItemClick(null, item, item);
        Fixtures.idle();
    }

    /**
     * Touches go down at (200, 100), move halfway and lift at 200 + dx, 10 ms apart. For example,
     * dx -100 moves to x 150 and lifts at x 100, while dx 0 skips the move.
     */
    private static void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
        Fixtures.idle();
    }

    /**
     * The touch down comes first so the source view sees the gesture start. DragEvent has no
     * public factory, so reflection builds a drop carrying the source view as local state and its
     * resource entry name, e.g. "ivPhoto3", as clip text. Only the drop event is sent.
     */
    private static void drag(View from, View to) {
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ClipData data = ClipData.newPlainText("id", from.getResources().getResourceEntryName(from.getId()));
        DragEvent drop = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(drop, "mLocalState", from);
        ReflectionHelpers.setField(drop, "mClipData", data);
        to.dispatchDragEvent(drop);
    }

    /**
     * Uploads a one-byte file under the user's folder and does not wait for the upload to finish.
     */
    private static void store(String filename) {
        FirebaseStorage.getInstance().getReferenceFromUrl(Constants.FIREBASE_STORAGE).child(UID + "/" + filename)
                .putStream(new ByteArrayInputStream(new byte[]{1}));
    }

    private static File storageFile(String filename) {
        // Drops the first five characters of the storage URL constant to build the local folder
        // path, so that path depends on the constant's prefix.
        return new File("target/storage/" + Constants.FIREBASE_STORAGE.substring(5) + "/" + UID + "/" + filename);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * TextView matching here is case-insensitive and by containment, so when several labels
     * contain the text, the first in tree order is clicked.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view " + text, found.isEmpty());
        click(found.get(0));
    }

    // ButterKnife's click listener takes the next click only after the main looper has run.
    private static void click(View view) {
        view.performClick();
        Fixtures.idle();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, or null when the tree
     * has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent assertStarted(Activity activity, Class<?> target) {
        // Consumes the next started intent, so a second call checks the activity started after it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** How many screen views the analytics tracker has had of this screen. */
    private static int screenHits(String screen) {
        // Counts hits whose "&cd" screen-name field equals the given name exactly.
        int hits = 0;
        for (Map<String, String> hit : ((MyApplication) RuntimeEnvironment.getApplication()).getDefaultTracker().getHits()) {
            if (screen.equals(hit.get("&cd"))) hits++;
        }
        return hits;
    }

    private static Person person(String uid) {
        // Reads the record fresh on each call, so assertions see what the screens last saved.
        return Fixtures.read(Constants.FIREBASE_USERS_DB + "/" + uid).getValue(Person.class);
    }
}
