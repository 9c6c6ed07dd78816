/*
 * Robolectric tests for the people-nearby list, the people map and a person's page, each checked
 * through what the screens show, the intents they start and what lands in the Firebase database.
 * Every test starts from the world built in world(): a signed-in user at the fixture location plus
 * five others saved at small coordinate offsets, one of them already banned. Tests open screens
 * through Robolectric controllers, then wait for database events with settle() or Fixtures.await
 * before they assert. The private helpers walk view trees, read map markers and analytics hits,
 * and fake taps, so the tests depend on visible text rather than on the activities' internals.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Like;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Visit;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6-8: people nearby, the people map and a person's page. Anna (a girl looking for guys) is
 * signed in; near her are Bob and Carl (guys looking for her), Dana (a girl, not ready to meet),
 * Finn (no photos) and Gus (banned by Anna).
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * User ids of the five other people; they become database keys and marker tags, and pins are
     * matched against them.
     */
    private static final String BOB = "u1-bob", GUS = "u2-gus", CARL = "u3-carl", DANA = "u4-dana", FINN = "u5-finn";
    /**
     * Expected rows in the "name, age distance coins" shape that rows() builds; Bob's 0.006
     * degrees of latitude is about 0.41 mi at roughly 69 mi per degree, shown as 0.4 mi, and
     * Dana's 0.0015 degrees is about 0.10 mi.
     */
    private static final String BOB_ROW = "Bob, 32 0.4 mi 0", CARL_ROW = "Carl, 41 5.3 mi 15", DANA_ROW = "Dana, 24 0.1 mi 5";
    /**
     * Uid returned by Fixtures.signIn for the signed-in user; used as the sender in bans, likes,
     * invites and visits.
     */
    private String me;

    @Before
    public void world() {
        // Clears state from the previous test before anything is saved, so counts such as the
        // number of likes or visits start from nothing.
        Fixtures.reset();
        // Grants both location permissions up front so the screens can start location work without
        // a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Fixtures.location(Fixtures.LAT, Fixtures.LNG);
        // The signed-in user's profile is saved at exactly the fixture location, so every distance
        // in the rows is measured from this point.
        me = Fixtures.signIn("100000000000001");
        Person anna = Fixtures.person(me, "Anna Berg", Person.GENDER_GIRL, 30, Fixtures.LAT, Fixtures.LNG);
        anna.setLookFor(Person.LOOKING_GUY);
        // The 120 coins are what the title shows as "Balance: 120 Coins".
        anna.setCoinsTotal(120);
        Utils.savePerson(anna);
        other(BOB, "Bob", Person.GENDER_GUY, 32, 0.006, 0, Person.LOOKING_GIRL, true);
        other(GUS, "Gus", Person.GENDER_GUY, 31, 0.002, 0, Person.LOOKING_GIRL, true);
        other(CARL, "Carl", Person.GENDER_GUY, 41, 0, 0.12, Person.LOOKING_BOTH, true);
        other(DANA, "Dana", Person.GENDER_GIRL, 24, -0.0015, 0, Person.LOOKING_BOTH, false);
        // Finn is first saved with default photos by other(), then saved again with an empty list,
        // so the stored record is the photoless one.
        Person finn = other(FINN, "Finn", Person.GENDER_GUY, 30, 0.001, 0, Person.LOOKING_GIRL, true);
        finn.setPhotos(new ArrayList<>());
        Utils.savePerson(finn);
        // Bans Gus, so he never appears although he is nearer than Bob.
        Utils.saveBan(new Ban(Utils.getDB().push().getKey(), me, GUS));
        // Lets the queued database writes land before the test opens any screen.
        Fixtures.idle();
    }

    /**
     * Runs even after a failed test, so the remote config file set by the maintenance test never
     * reaches the next test.
     */
    @After
    public void noRemoteConfig() {
        System.clearProperty("firebase.remoteconfig.file");
    }

    private static Person other(String uid, String name, int gender, int age, double dLat, double dLng, int lookFor, boolean ready) {
        Person p = Fixtures.person(uid, name, gender, age, Fixtures.LAT + dLat, Fixtures.LNG + dLng);
        p.setLookFor(lookFor);
        p.setReadytomeet(ready);
        p.setAboutme("I am " + name);
        Utils.savePerson(p);
        return p;
    }

    // Job 6

    @Test
    public void peopleNearbyListsOthersNearestFirstAndKeepsTheFilter() throws Exception {
        // Bob and Carl are the only rows expected: Gus is banned, Finn has no photos and Dana is
        // not ready to meet.
        PeopleActivity people = openPeople();
        assertEquals(Arrays.asList(BOB_ROW, CARL_ROW), rows(people));
        assertEquals("Balance: 120 Coins", text(people, R.id.tvTitle));
        // The map pins load asynchronously, so the test waits until exactly Bob's and Carl's tags
        // are present.
        Fixtures.await(() -> tags(markers(people, R.id.map)).equals(set(BOB, CARL)));
        assertEquals(LocationMonitoringService.class.getName(),
                shadowOf(people.getApplication()).getNextStartedService().getComponent().getClassName());
        // On the list screen a pin tap opens the full people map, not the person's page; compare
        // the map screen's test, where it opens the page.
        tap(people, pin(people, BOB));
        assertEquals(PeopleMapActivity.class.getName(), nextStarted(people).getComponent().getClassName());

        click(people, "Filter");
        people.findViewById(R.id.rbAll).performClick();
        // With the "all" filter Dana joins and the order stays nearest first: 0.1 mi, 0.4 mi, 5.3
        // mi.
        settle();
        assertEquals(Arrays.asList(DANA_ROW, BOB_ROW, CARL_ROW), rows(people));

        // A fresh list screen must come up with the same filter, so the choice is stored beyond
        // the activity instance.
        PeopleActivity again = openPeople();
        assertTrue(((RadioButton) again.findViewById(R.id.rbAll)).isChecked());
        assertEquals(Arrays.asList(DANA_ROW, BOB_ROW, CARL_ROW), rows(again));
    }

    @Test
    public void filterNobodyPassesShowsEmptyCancelRestoresDoneSavesLookingFor() throws Exception {
        PeopleActivity people = openPeople();
        click(people, "Filter");
        people.findViewById(R.id.rbGirls).performClick();
        settle();
        assertTrue(texts(people.getWindow().getDecorView()).contains("Nobody nearby right now"));
        click(people, "Cancel");
        settle();
        assertEquals(Arrays.asList(BOB_ROW, CARL_ROW), rows(people));

        // Only the age narrowed, to nobody's, as a drag on the bar reports it.
        click(people, "Filter");
        RangeSeekBar<Integer> age = people.findViewById(R.id.mlAge);
        // Calls the seek bar's private listener directly, as a drag would report it; 28 to 28
        // matches none of Bob (32), Carl (41) or Dana (24).
        ReflectionHelpers.<RangeSeekBar.OnRangeSeekBarChangeListener<Integer>>getField(age, "listener").onRangeSeekBarValuesChanged(age, 28, 28);
        settle();
        assertTrue(rows(people).isEmpty());
        click(people, "Cancel");
        settle();
        assertEquals(Arrays.asList(BOB_ROW, CARL_ROW), rows(people));

        click(people, "Filter");
        people.findViewById(R.id.rbGirls).performClick();
        click(people, "Done");
        settle();
        // Firebase returns whole numbers as Long, so the stored value is compared as 1L.
        assertEquals(1L, read("users/" + me + "/lookFor").getValue());
    }

    @Test
    public void balanceOpensCoinsHistoryAndTheAssistantPromptShowsOnce() throws Exception {
        // The assistant prompt shows only while this preference is set; after the first showing
        // the second screen expects it gone.
        Utils.setBooleanPreference(Fixtures.context(), Constants.IS_SHOW_ASSISTANT, true);
        PeopleActivity people = openPeople();
        TextView prompt = people.findViewById(R.id.tvInfoLine);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertTrue(prompt.getText().toString().contains("Megan"));
        click(people, "Balance: 120 Coins");
        assertEquals(CoinsHistoryActivity.class.getName(), nextStarted(people).getComponent().getClassName());

        PeopleActivity again = openPeople();
        assertEquals(View.GONE, again.findViewById(R.id.tvInfoLine).getVisibility());
    }

    @Test
    public void maintenanceWindowPublishedInRemoteConfigShowsMaintainDialog() throws Exception {
        // Remote config times are compared in seconds, so the current time is converted from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;
        File published = File.createTempFile("remote-config", ".json");
        published.deleteOnExit();
        // The Remote Config file is set through this system property, which noRemoteConfig()
        // clears after the test.
        System.setProperty("firebase.remoteconfig.file", published.getPath());

        // A window that started two hours ago and lasted one hour ended an hour ago, so no
        // maintenance dialog is expected.
        publish(published, "Upgrading the servers", now - 7200, 3600);
        assertNull(openPeople().getSupportFragmentManager().findFragmentByTag("dlg_maintain"));

        // A window that started a minute ago and lasts an hour is still open, so the dialog must
        // appear and must not be cancelable.
        publish(published, "Upgrading the servers", now - 60, 3600);
        DialogFragment maintain = (DialogFragment) openPeople().getSupportFragmentManager().findFragmentByTag("dlg_maintain");
        assertFalse(maintain.isCancelable());
        assertTrue(texts(maintain.getDialog().getWindow().getDecorView()).toString().contains("Upgrading the servers"));
    }

    @Test
    public void hiddenUserIsToldAndTheSnackbarLeadsToSettings() throws Exception {
        // With showMe off the list shows the show-me prompt, and its Settings action opens
        // SettingsActivity.
        Utils.updatePersonById(me, "showMe", false);
        PeopleActivity people = openPeople();
        assertTrue(texts(people.getWindow().getDecorView()).contains(people.getString(R.string.show_me_on_meetcity_enabled_prompt)));
        click(people, "Settings");
        assertEquals(SettingsActivity.class.getName(), nextStarted(people).getComponent().getClassName());
    }

    @Test
    public void pendingIncomingInviteOpensInviteNew() throws Exception {
        // An invite from Bob to the signed-in user that expires an hour from now; the list screen
        // must hand over to InviteNewActivity with the invite id and finish itself.
        Invite invite = new Invite("invite-1", BOB, me, Utils.getTrueTimeInSeconds() + 3600);
        invite.setState(10);
        Utils.saveInvite(Fixtures.context(), invite);
        PeopleActivity people = openPeople();
        Intent next = nextStarted(people);
        assertEquals(InviteNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("invite-1", next.getStringExtra(Constants.EXTRA_INVITE_ID));
        assertTrue(people.isFinishing());
    }

    @Test
    public void pausedPeopleListTakesNoChangesAndResumeBringsThem() throws Exception {
        // Dana is banned first, so the list holds only Bob and Carl when the screen pauses.
        Utils.saveBan(new Ban(Utils.getDB().push().getKey(), me, DANA));
        ActivityController<PeopleActivity> controller = Robolectric.buildActivity(PeopleActivity.class,
                new Intent(Fixtures.context(), PeopleActivity.class)).setup();
        settle();
        RecyclerView list = controller.get().findViewById(R.id.rvItems);
        controller.pause();
        Utils.saveBan(new Ban(Utils.getDB().push().getKey(), me, CARL));
        settle();
        // While paused, neither banning Carl nor Bob becoming not ready may change the adapter;
        // the count stays 2.
        assertEquals(2, list.getAdapter().getItemCount());
        Utils.updatePersonById(BOB, Person.FIELD_READY_TO_MEET, false);
        settle();
        assertEquals(2, list.getAdapter().getItemCount());

        controller.resume();
        settle();
        // Both changes applied on resume leave nobody.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // Job 7

    @Test
    public void peopleMapShowsTheSamePeopleAsPinsAndATappedPinOpensThePerson() throws Exception {
        PeopleMapActivity map = Robolectric.buildActivity(PeopleMapActivity.class,
                new Intent(Fixtures.context(), PeopleMapActivity.class)).setup().get();
        Fixtures.await(() -> tags(markers(map, R.id.map)).equals(set(BOB, CARL)));
        Marker mine = null, bob = null;
        for (Marker marker : markers(map, R.id.map)) {
            // The user's own marker carries no tag and is found by its title; people pins are
            // found by their uid tag.
            if ("Anna Berg, 30".equals(marker.getTitle())) mine = marker;
            if (BOB.equals(marker.getTag())) bob = marker;
        }
        tap(map, mine);
        // Tapping the user's own marker must start nothing.
        assertNull(shadowOf(map).getNextStartedActivity());
        tap(map, bob);
        Intent next = nextStarted(map);
        assertEquals(PeopleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BOB, next.getStringExtra(Constants.PEOPLE_ID));
    }

    @Test
    public void peopleMapFiltersAgainAfterAFilterShowedNobody() throws Exception {
        PeopleMapActivity map = Robolectric.buildActivity(PeopleMapActivity.class,
                new Intent(Fixtures.context(), PeopleMapActivity.class)).setup().get();
        Fixtures.await(() -> tags(markers(map, R.id.map)).equals(set(BOB, CARL)));
        click(map, "Filter");
        map.findViewById(R.id.rbGirls).performClick();
        // Each radio button must re-run the filter even after an empty result: girls gives no
        // pins, both brings back Bob and Carl, and all adds Dana.
        Fixtures.await(() -> tags(markers(map, R.id.map)).isEmpty());
        map.findViewById(R.id.rbBoth).performClick();
        Fixtures.await(() -> tags(markers(map, R.id.map)).equals(set(BOB, CARL)));
        map.findViewById(R.id.rbAll).performClick();
        Fixtures.await(() -> tags(markers(map, R.id.map)).equals(set(BOB, CARL, DANA)));
    }

    @Test
    public void peopleMapTakesTheAgeSetBeforeLoadingAndFollowsChangesAfterAPause() throws Exception {
        ActivityController<PeopleMapActivity> controller = Robolectric.buildActivity(PeopleMapActivity.class,
                new Intent(Fixtures.context(), PeopleMapActivity.class)).create();
        PeopleMapActivity map = controller.get();
        RangeSeekBar<Integer> age = map.findViewById(R.id.mlAge);
        // The age range is set after create() but before the map loads, so the first load must
        // already use it; 40 to 45 leaves only Carl at 41.
        ReflectionHelpers.<RangeSeekBar.OnRangeSeekBarChangeListener<Integer>>getField(age, "listener").onRangeSeekBarValuesChanged(age, 40, 45);
        controller.start().postCreate(null).resume().visible();
        Fixtures.await(() -> tags(markers(map, R.id.map)).equals(set(CARL)));

        // After a pause and a resume the map must still follow the database: Carl becoming not
        // ready removes his pin.
        controller.pause().resume();
        Utils.updatePersonById(CARL, Person.FIELD_READY_TO_MEET, false);
        Fixtures.await(() -> tags(markers(map, R.id.map)).isEmpty());
    }

    // Job 8

    @Test
    public void personPageShowsThePersonPhotosFullScreenAndInvites() throws Exception {
        PeopleActivity people = openPeople();
        // Row 1 is Carl, since rows are ordered Bob then Carl.
        rowView(people, 1).performClick();
        Intent detail = nextStarted(people);
        PeopleDetailActivity page = Robolectric.buildActivity(PeopleDetailActivity.class, detail).setup().get();
        Fixtures.await(() -> text(page, R.id.tvName).equals("Carl, 41"));
        assertEquals("5.3 mi", text(page, R.id.tvDistance));
        assertEquals("I am Carl", text(page, R.id.tvDescription));
        assertEquals("Ready to meet", text(page, R.id.tvStatus));
        assertEquals("Invite: 15 Coins", text(page, R.id.btnInvite));
        // Carl has the single default photo, so the counter reads 1/1 and the full-screen intent
        // carries one URL.
        assertEquals("1/1", text(page, R.id.tvPhotoAmount));

        shownPhoto(page).performClick();
        Intent big = nextStarted(page);
        assertEquals(PhotoBigActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(Arrays.asList(Utils.getPhotoUrlFromStorage(CARL, CARL + "_1.jpg")),
                big.getStringArrayListExtra(Constants.EXTRA_PERSON_PHOTOS));

        page.findViewById(R.id.btnInvite).performClick();
        Intent invite = nextStarted(page);
        assertEquals(InviteSendActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(CARL, invite.getStringExtra(Constants.PEOPLE_ID));
    }

    @Test
    public void inviteIsRefusedForSomeoneNotReadyToMeet() throws Exception {
        // Dana is saved with ready-to-meet set to false, so the invite button shows a dialog
        // instead of starting an activity.
        PeopleDetailActivity page = openPage(DANA);
        assertEquals("Not ready to meet", text(page, R.id.tvStatus));
        page.findViewById(R.id.btnInvite).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Dana is not ready to meet right now."));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void likeIsWrittenOnceAndShown() throws Exception {
        PeopleDetailActivity page = openPage(BOB);
        ImageView heart = page.findViewById(R.id.ivLike);
        // The empty heart is shown before any like exists.
        assertEquals(R.drawable.heart, shadowOf(heart.getDrawable()).getCreatedFromResId());

        heart.performClick();
        settle();
        DataSnapshot likes = read("likes");
        assertEquals(1, likes.getChildrenCount());
        Like like = likes.getChildren().iterator().next().getValue(Like.class);
        assertEquals(me, like.getSenderID());
        assertEquals(BOB, like.getRecipientID());
        assertEquals(R.drawable.heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // A second tap must only toast and write no second like.
        heart.performClick();
        settle();
        assertEquals("Already liked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, read("likes").getChildrenCount());

        // Deleting the likes from the database must turn the heart back to empty, so the page
        // listens to likes rather than keeping the tap's result.
        Utils.getDB().child("likes").removeValue();
        settle();
        assertEquals(R.drawable.heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void blockWritesTheBansAndTheListNoLongerShowsThePerson() throws Exception {
        PeopleActivity people = openPeople();
        rowView(people, 1).performClick();
        PeopleDetailActivity page = Robolectric.buildActivity(PeopleDetailActivity.class, nextStarted(people)).setup().get();
        Fixtures.await(() -> text(page, R.id.tvName).equals("Carl, 41"));

        page.findViewById(R.id.btnBlock).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Do you really want to block Carl?"));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Set<String> bans = new HashSet<>();
        for (DataSnapshot ban : read("bans").getChildren()) {
            bans.add(ban.getValue(Ban.class).getSenderID() + ">" + ban.getValue(Ban.class).getRecipientID());
        }
        // Blocking writes a ban in each direction between the user and Carl, next to the setup's
        // ban of Gus, so three pairs in all.
        assertEquals(set(me + ">" + GUS, me + ">" + CARL, CARL + ">" + me), bans);
        assertEquals("Carl is blocked", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        Intent back = nextStarted(page);
        assertEquals(PeopleActivity.class.getName(), back.getComponent().getClassName());
        // The way back to the list must clear the stack above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        PeopleActivity list = Robolectric.buildActivity(PeopleActivity.class, back).setup().get();
        settle();
        // Only Bob is left once Carl is blocked.
        assertEquals(Arrays.asList(BOB_ROW), rows(list));
    }

    @Test
    public void personPageTakesEachChangeOfThePersonOnce() throws Exception {
        PeopleDetailActivity page = openPage(BOB);
        settle();
        // Counts the screen hits before the change, since opening the page already logged some.
        int shown = screenHits("People detail: Bob, 32");
        Utils.updatePersonById(BOB, "aboutme", "I am Bob, from Brno");
        settle();
        assertEquals("I am Bob, from Brno", text(page, R.id.tvDescription));
        // One change of Bob's profile must log exactly one more screen view, not one per listener.
        assertEquals(shown + 1, screenHits("People detail: Bob, 32"));
    }

    @Test
    public void visitIsRecordedOncePerDayAndCountedOncePerOpening() throws Exception {
        // A climbing amount (the visit read again by its own save) stops the test instead of looping on.
        Utils.getDB().child("visits").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot visits) {
                for (DataSnapshot visit : visits.getChildren()) {
                    if (visit.getValue(Visit.class).getAmount() > 2) throw new AssertionError("the visit amount climbs");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener above is attached before the first opening so it sees every write to
        // visits.
        ActivityController<PeopleDetailActivity> first = Robolectric.buildActivity(PeopleDetailActivity.class, pageIntent(BOB)).setup();
        settle();
        DataSnapshot visits = read("visits");
        assertEquals(1, visits.getChildrenCount());
        Visit visit = visits.getChildren().iterator().next().getValue(Visit.class);
        // The key joins sender, recipient and the day formatted with Visit.sdf, so a second
        // opening the same day updates this record instead of adding one.
        assertEquals(me + "_" + BOB + "_" + Visit.sdf.format(new Date()), visit.getRecipientSender());
        assertEquals(1, visit.getAmount());
        // Destroys the first page so its listeners cannot count the second opening again.
        first.pause().stop().destroy();

        openPage(BOB);
        settle();
        visits = read("visits");
        assertEquals(1, visits.getChildrenCount());
        // Still one record for the day, now with an amount of 2.
        assertEquals(2, visits.getChildren().iterator().next().getValue(Visit.class).getAmount());
    }

    // Helpers: open screens as the app does and read what they show

    private PeopleActivity openPeople() throws Exception {
        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class,
                new Intent(Fixtures.context(), PeopleActivity.class)).setup().get();
        settle();
        return people;
    }

    private PeopleDetailActivity openPage(String uid) throws Exception {
        PeopleDetailActivity page = Robolectric.buildActivity(PeopleDetailActivity.class, pageIntent(uid)).setup().get();
        // Waits until the name is filled in, which happens only after the person is read from the
        // database.
        Fixtures.await(() -> !text(page, R.id.tvName).isEmpty());
        return page;
    }

    /** As the list and the map open a person's page. */
    private static Intent pageIntent(String uid) {
        return new Intent(Fixtures.context(), PeopleDetailActivity.class).putExtra(Constants.PEOPLE_ID, uid);
    }

    /** Runs the main looper a while, so database events and the renders they start are done. */
    private static void settle() throws Exception {
        // Fifteen rounds of draining the looper with a 20 ms sleep each, about 300 ms in all, give
        // callbacks that arrive off the main thread time to post work that the next round runs.
        for (int i = 0; i < 15; i++) {
            Fixtures.idle();
            Thread.sleep(20);
        }
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View rowView(PeopleActivity people, int position) {
        RecyclerView list = people.findViewById(R.id.rvItems);
        // Returns null if the layout manager has not laid out that position.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Each shown row as "name, age distance coins". */
    private static List<String> rows(PeopleActivity people) {
        RecyclerView list = people.findViewById(R.id.rvItems);
        List<String> rows = new ArrayList<>();
        // A hidden list counts as no rows, so the empty-state screens compare equal to an empty
        // list.
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvDistance)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvCoins)).getText());
        }
        return rows;
    }

    private static View shownPhoto(PeopleDetailActivity page) {
        ViewPager pager = page.findViewById(R.id.vpPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View photo = pager.getChildAt(i);
            // The page whose left edge matches the pager's scroll offset is the one on screen;
            // other pages kept by the pager are skipped.
            if (photo.getLeft() - pager.getScrollX() == 0) return photo.findViewById(R.id.ivPhoto);
        }
        throw new AssertionError("no photo shown");
    }

    /**
     * Collects the non-empty text of every visible TextView depth first, in child order; a hidden
     * view is skipped along with everything below it.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Clicks the first shown view with this text. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first search that skips hidden subtrees, so a matching text that is not visible
        // cannot be clicked.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void publish(File file, String text, long start, long duration) throws Exception {
        // The text goes into the JSON string unescaped, so callers pass text without quotes or
        // backslashes.
        Files.write(file.toPath(), String.format("{\"maintain_text\":\"%s\",\"maintain_time_start\":%d,\"maintain_time_duration\":%d}",
                text, start, duration).getBytes(StandardCharsets.UTF_8));
    }

    private static GoogleMap map(FragmentActivity activity, int id) {
        // The one-element array lets the lambda store the map, since a lambda may only capture
        // effectively final locals; the callback runs during the following idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        Fixtures.idle();
        return map[0];
    }

    /** The markers the map stand-in holds. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(FragmentActivity activity, int id) throws Exception {
        // GoogleMap keeps its markers in a private field named markers, read here by reflection.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        // Copies the list, so markers added or removed later do not change what the caller
        // iterates.
        return new ArrayList<>((List<Marker>) field.get(map(activity, id)));
    }

    /** The people pins: markers tagged with a user id. */
    private static Set<Object> tags(List<Marker> markers) {
        Set<Object> tags = new HashSet<>();
        for (Marker marker : markers) {
            // Untagged markers, such as the user's own, are left out, so the set holds only
            // people's uids.
            if (marker.getTag() != null) tags.add(marker.getTag());
        }
        return tags;
    }

    /** The pin of the person with this uid. */
    private static Marker pin(FragmentActivity activity, String uid) throws Exception {
        for (Marker marker : markers(activity, R.id.map)) {
            if (uid.equals(marker.getTag())) return marker;
        }
        // Fails at once when no marker carries that uid, instead of returning null to the caller.
        throw new AssertionError("no pin of " + uid);
    }

    /** How many screen views the analytics tracker has had of this screen. */
    private static int screenHits(String screen) {
        int hits = 0;
        for (Map<String, String> hit : ((MyApplication) RuntimeEnvironment.getApplication()).getDefaultTracker().getHits()) {
            // Screen views carry the screen name under the "&cd" key of each recorded hit.
            if (screen.equals(hit.get("&cd"))) hits++;
        }
        return hits;
    }

    /** A finger tap on the marker's icon. */
    private static void tap(FragmentActivity activity, Marker marker) {
        GoogleMap map = map(activity, R.id.map);
        // Projects the marker's position to screen pixels, then takes the icon's frame around that
        // anchor so the touch lands on the icon.
        Point anchor = map.getProjection().toScreenLocation(marker.getPosition());
        RectF icon = marker.getScreenFrame(activity, anchor);
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long time = SystemClock.uptimeMillis();
        // Down and up at the icon's centre, 50 ms apart, are sent to the map fragment's view as a
        // single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, icon.centerX(), icon.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, icon.centerX(), icon.centerY(), 0));
        // Lets the click listener run and start any activity before the caller checks.
        Fixtures.idle();
    }

    @SafeVarargs
    private static <T> Set<T> set(T... items) {
        // Builds a HashSet, so comparisons ignore order and repeated items.
        return new HashSet<>(Arrays.asList(items));
    }
}
