/*
 * Robolectric tests of an accepted date between two signed-in people, run mostly from the sender's
 * device. The @Before fixture saves both people and an invite, points the app's preferences at
 * that invite as sender, sets the device location and idles. Each test builds screens with
 * Robolectric and drives them through taps, dialog fragments and activity results. It then checks
 * the invite read back from the database, the intents the screens started, and the push bodies
 * WebStandIn recorded. Started intents are drained into one shared list, so a test can match a
 * screen started earlier by any activity, once per start. A few helpers reach private fields by
 * reflection to inspect map pins, map circles and database listener registrations.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Message;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.web.WebStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 16-20: the date of Anna (sender) and Petr (recipient) after Petr accepted her invite to a café;
 * the device is Anna's unless a test signs Petr in.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTest {

    /**
     * Keys given to Fixtures.signIn; the uids it returns, not these strings, are used for records,
     * push tokens and message senders.
     */
    private static final String ANNA = "100000000000001", PETR = "100000000000002";
    /** Kavárna U Zlaté konvice of stubs/web/places.json. */
    private static final float CAFE_LAT = 50.0862f, CAFE_LNG = 14.41702f;

    /**
     * The Robolectric application; shadowOf(app) holds the permission grants and the queues of
     * started activities and services that the helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uids returned by Fixtures.signIn in the fixture; a later signIn in a test only switches
     * which user is current.
     */
    private String anna, petr;
    /**
     * Tests change this object and save it again with Utils.saveInvite to put the stored record
     * back to its accepted state before a second round.
     */
    private Invite invite;
    /**
     * Intents already taken off the app's queue but not yet matched; assertStarted removes each
     * match, so asserting the same screen twice needs two starts.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void acceptedInvite() throws Exception {
        // Reset comes first so no record, preference or push from an earlier test is seen by this
        // one.
        Fixtures.reset();
        // Location permissions are granted before any screen opens, because the date screen and
        // the location service it starts read the device position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Petr signs in first and Anna last, so she is the current user when the fixture finishes
        // and the device is hers.
        petr = Fixtures.signIn(PETR);
        anna = Fixtures.signIn(ANNA);
        // Anna at (50.08, 14.43) and Petr at (50.09, 14.41) are about 1.8 km apart: 0.01° of
        // latitude is 1.11 km and 0.02° of longitude at this latitude is about 1.43 km. That gives
        // the "1.1 mi" the date test expects.
        Person sender = onDate(Fixtures.person(anna, "Anna", Person.GENDER_GIRL, 27, 50.0800, 14.4300), "Jazz and long walks");
        Person recipient = onDate(Fixtures.person(petr, "Petr", Person.GENDER_GUY, 30, 50.0900, 14.4100), "Old bookshops");

        // As InviteSendActivity builds it for a Google place; InviteNewActivity's accept sets 30.
        invite = new Invite(Utils.getDB().push().getKey(), anna, petr, Utils.getTrueTimeInSeconds() + 3600);
        // The notes are shown again by the details screen.
        invite.setNotes("Table by the window");
        invite.setPlaceId("ChIJmcPrg01KavarnaZK");
        invite.setPlaceName("Kavárna U Zlaté konvice");
        invite.setPlaceAddress("Karlova 12, Praha");
        invite.setPlaceLat(CAFE_LAT);
        invite.setPlaceLng(CAFE_LNG);
        // Sender fields are copied from the saved person, so the screens built from the invite
        // show the same photo, name, age and position as the user record.
        invite.setSenderPhoto(sender.getAvatarFullUrl());
        invite.setSenderName(sender.getName());
        invite.setSenderBirthday(sender.getBirthday());
        invite.setSenderLat(sender.getLat());
        invite.setSenderLng(sender.getLng());
        // Petr's position copied here is what the check-in screen measures from: about 0.42 km
        // north and 0.50 km west of the café, about 0.65 km, hence "0.4 mi".
        invite.setRecipientPhoto(recipient.getAvatarFullUrl());
        invite.setRecipientName(recipient.getName());
        invite.setRecipientBirthday(recipient.getBirthday());
        invite.setRecipientLat(recipient.getLat());
        invite.setRecipientLng(recipient.getLng());
        invite.setPlaceImage("https://maps.googleapis.com/maps/api/place/photo?maxwidth=400&photoreference=prg-cafe&key="
                + Constants.GOOGLE_DIRECTION_API_KEY);
        // The phone number becomes the tel: URI of the call in dateLinks, spaces included.
        invite.setPlacePhone("222 310 401");
        // Tests that leave the date untouched expect the stored state to read 30 afterwards.
        invite.setState(Invite.STATE_DATING_BEGIN);
        // The invite is stored before the preferences name it, so a screen reading the preference
        // finds the record.
        Utils.saveInvite(app, invite);
        // These preferences mark which invite the device is on and that it is the sender's. Tests
        // that later sign Petr in do not change them.
        Utils.setStringPreference(app, Constants.EXTRA_INVITE_ID, invite.getInviteID());
        Utils.setBooleanPreference(app, Constants.EXTRA_INVITE_IS_SENDER, true);
        // The device starts at Anna's own coordinates, about 1.2 km from the café, far outside the
        // 200 m check-in circle.
        Fixtures.location(50.0800, 14.4300);
        Fixtures.idle();
    }

    /** Job 16: place, both people and the radius on the map, distance line, countdown; check-in far and near, later by the button. */
    @Test
    public void date() throws Exception {
        // With true the location service is started here, so location changes made by the test
        // reach the screen.
        DatePrepLocationActivity date = openDate(true);

        // The place's circle is listed first, centred on the café with radius 200.0, for example
        // "[lat/lng: (50.0862,14.41702) 200.0]" after circles() reformats it.
        assertTrue(circles(date), circles(date).startsWith("[lat/lng: (50.0862") && circles(date).contains(" 200.0"));
        assertEquals("Petr is 1.1 mi from you", text(date, R.id.tvInfoLine));
        // The date is scheduled 3600 s ahead, so a countdown read within ten minutes of the
        // fixture shows 00:5m:ss.
        assertTrue(text(date, R.id.tvMeetTime), text(date, R.id.tvMeetTime).matches("00:5\\d:\\d\\d"));

        // At about 1.2 km from the place only the not-at-place dialog appears, and no check-in
        // offer.
        tap(date.findViewById(R.id.btnPreCheckIn));
        assertNotNull(dialog(date, "dlg_not_checkin"));
        assertNull(dialog(date, "dlg_confirm_checkin"));

        // 0.0005° of latitude is about 56 m, inside the 200 m radius, so the screen should offer
        // check-in by itself.
        Fixtures.location(CAFE_LAT + 0.0005, CAFE_LNG);
        // Location updates arrive through the service, so the test waits for the dialog instead of
        // asserting at once.
        Fixtures.await(() -> dialog(date, "dlg_confirm_checkin") != null);
        // Declining the offer must still leave the check-in button working, which the next tap
        // checks.
        tap(dialog(date, "dlg_confirm_checkin").getButton(DialogInterface.BUTTON_NEGATIVE));
        tap(date.findViewById(R.id.btnPreCheckIn));
        assertStarted(CheckinActivity.class);

        // Her moves changed the invite a few times: one listener on Petr's record, one countdown ending.
        assertEquals(1, listeners(petr));
        // Idling the main looper for an hour moves past the scheduled time. Exactly one finish
        // dialog shows the countdown ended once and was not restarted by the invite changes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, date.getSupportFragmentManager().getFragments().stream()
                .filter(shown -> "dlg_finish_invite".equals(shown.getTag())).count());
    }

    /** Job 16: "No" keeps the date; cancelling with a reason gives 80 for the sender, the other side is told why; 90 for the recipient. */
    @Test
    public void cancelDate() throws Exception {
        DatePrepLocationActivity date = openDate(true);
        Fixtures.signIn(PETR);
        DatePrepLocationActivity petrsDate = openDate(false);
        // Baseline push count; assertPushed checks the first push sent after it.
        int pushes = fcm().size();

        click(date, "Cancel");
        tap(date.findViewById(R.id.rbChangedPlans));
        click(date, "Cancel the date");
        // The negative button keeps the date, so the stored state stays 30.
        tap(dialog(date, "dlg_cancel").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(30, stored().getState());

        // No reason is tapped this time; the test expects the reason picked in the first round to
        // stand.
        click(date, "Cancel");
        click(date, "Cancel the date");
        tap(dialog(date, "dlg_cancel").getButton(DialogInterface.BUTTON_POSITIVE));
        // Cancelled by the sender gives 80; the reason saved is the plans-changed constant.
        assertEquals(80, stored().getState());
        assertEquals(Invite.CANCEL_PLANS_CHANGED, stored().getCancel());
        assertPushed(pushes, "invite.canceled", petr);
        assertStarted(PeopleActivity.class);
        assertTrue(date.isFinishing());

        // Petr's open date screen reacts to the stored cancellation. The intent it started is
        // reused to build the cancelled screen and check the name and reason text.
        Intent canceled = assertStarted(InviteCanceledActivity.class);
        assertTrue(petrsDate.isFinishing());
        Activity shown = Robolectric.buildActivity(InviteCanceledActivity.class, canceled).setup().get();
        Fixtures.idle();
        assertEquals("Anna", text(shown, R.id.tvToolbarName));
        assertEquals("Plans have changed", text(shown, R.id.tvAux));

        // The original invite is saved back to reset the state before Petr cancels from his side.
        Utils.saveInvite(app, invite);
        // Petr is still signed in, so cancelling here is by the recipient and gives 90.
        DatePrepLocationActivity petrsAgain = openDate(false);
        click(petrsAgain, "Cancel");
        click(petrsAgain, "Cancel the date");
        tap(dialog(petrsAgain, "dlg_cancel").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(90, stored().getState());
    }

    /** Job 16: leaving the date by back cancels it as the dialog does: 90 for the recipient, 80 for the sender. */
    @Test
    public void backCancelsByRole() throws Exception {
        DatePrepLocationActivity date = openDate(true);
        Fixtures.signIn(PETR);
        DatePrepLocationActivity petrsDate = openDate(false);
        int pushes = fcm().size();

        // Back does not leave directly; it shows a confirm dialog, taken as the latest dialog,
        // whose positive button cancels.
        petrsDate.onBackPressed();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(90, stored().getState());
        // A recipient cancelling pushes to Anna's token, the other side.
        assertPushed(pushes, "invite.canceled", anna);
        assertStarted(PeopleActivity.class);
        assertStarted(InviteCanceledActivity.class);
        // Both screens finish, Anna's only through the stored state changing.
        assertTrue(petrsDate.isFinishing() && date.isFinishing());

        Utils.saveInvite(app, invite);
        Fixtures.signIn(ANNA);
        // Anna is the sender; opening without the location service is enough for the back path,
        // which gives 80.
        DatePrepLocationActivity again = openDate(false);
        again.onBackPressed();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(80, stored().getState());
    }

    /** Job 16: once both have checked in the chronometer runs; ending the date sets 95, pushes, opens the feedback. */
    @Test
    public void endDate() throws Exception {
        // Both check-in times lie in the past, 60 s and 30 s ago, so the screen opens in the
        // both-checked-in mode.
        invite.setSenderCheckined(true);
        invite.setSenderCheckinedTime(Utils.getTrueTimeInSeconds() - 60);
        invite.setRecipientCheckined(true);
        invite.setRecipientCheckinedTime(Utils.getTrueTimeInSeconds() - 30);
        Utils.saveInvite(app, invite);
        DatePrepLocationActivity date = openDate(true);
        Fixtures.signIn(PETR);
        DatePrepLocationActivity petrsDate = openDate(false);
        int pushes = fcm().size();
        // Once both are checked in, the elapsed-time chronometer shows and the countdown is gone.
        assertEquals(View.VISIBLE, date.findViewById(R.id.chMeetTime).getVisibility());
        assertEquals(View.GONE, date.findViewById(R.id.tvMeetTime).getVisibility());
        assertEquals("You and Petr are both at the place", text(date, R.id.tvInfoLine));

        tap(date.findViewById(R.id.btnEndDate));
        tap(dialog(date, "dlg_confirm_finish").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(95, stored().getState());
        assertTrue(stored().getFinished() > 0);
        assertPushed(pushes, "invite.finished", petr);
        // FeedbackActivity is asserted twice: each device's screen starts its own, and each match
        // is removed from the list.
        assertStarted(FeedbackActivity.class);
        assertStarted(FeedbackActivity.class);
        assertTrue(petrsDate.isFinishing() && date.isFinishing());
    }

    /** Job 16: a change needs a new time; with time and place a new invite inherits the old one, which goes to 40. */
    @Test
    public void modifyDate() throws Exception {
        DatePrepLocationActivity date = openDate(true);
        int pushes = fcm().size();
        click(date, "Change");

        // The Google id is put in the field named for Foursquare, the way the selector result
        // carries it.
        Place bistro = new Place("Bistro Malé náměstí", 4.3f, "Malé náměstí 4, Praha", Place.SOURCE_GPLACES);
        bistro.setFoursquareID("ChIJmcPrg02BistroMN");
        bistro.setLat(50.08664f);
        bistro.setLng(14.41983f);
        tap(date.findViewById(R.id.etModifyPlace));
        Intent selector = assertStarted(InvitePlaceSelectorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(InviteSendActivity.REQUEST_VENUE_RESULT, Parcels.wrap(bistro));
        // The selector's answer is delivered as an activity result: a bundle holding the
        // Parcels-wrapped place under REQUEST_VENUE_RESULT.
        shadowOf(date).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putExtra(InviteSendActivity.REQUEST_VENUE_RESULT, bundle));
        assertEquals("Bistro Malé náměstí", text(date, R.id.etModifyPlace));

        click(date, "Send new invite");
        // Without a time nothing is written: the invites node still has one child.
        assertEquals("Please, choose time in future.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(Constants.FIREBASE_INVITES_DB));

        Calendar at = pickTimeInTwoHours(date);
        Invite modified = sendModified(date);
        assertEquals(Invite.STATE_SENT, modified.getState());
        assertEquals(anna, modified.getSenderID());
        assertEquals(petr, modified.getRecipientID());
        assertEquals("Bistro Malé náměstí", modified.getPlaceName());
        // The new invite keeps Petr's position from the old one, 50.09.
        assertEquals(50.09f, modified.getRecipientLat(), 1e-4);
        // Both sides are whole minutes: scheduled seconds / 60 against picked millis / 60000; the
        // picker sets no seconds.
        assertEquals(at.getTimeInMillis() / 60000, modified.getScheduled() / 60);
        assertPushed(pushes, "invite.send", petr);
    }

    /** Job 16: changing only the time keeps the place. */
    @Test
    public void modifyTimeOnly() throws Exception {
        DatePrepLocationActivity date = openDate(true);
        click(date, "Change");
        pickTimeInTwoHours(date);
        Invite modified = sendModified(date);
        assertEquals("ChIJmcPrg01KavarnaZK", modified.getPlaceId());
        assertEquals("Kavárna U Zlaté konvice", modified.getPlaceName());
    }

    /**
     * Two hours ahead keeps the pick in the future. Calendar.add rolls the day, month or year when
     * that crosses midnight.
     */
    private static Calendar pickTimeInTwoHours(Activity date) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        tap(date.findViewById(R.id.etModifyTime));
        // The date dialog is answered first; its positive button opens the time dialog, which is
        // then the latest dialog.
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        tap(day.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
        return at;
    }

    /* Sends the change; the old invite is at 40, the wait screen opens for the new one, which inherits it. */
    private Invite sendModified(Activity date) {
        click(date, "Send new invite");
        // Sending finishes after delayed main-looper work, so two seconds are idled before reading
        // results.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(40, stored().getState());
        Intent wait = assertStarted(InviteWaitActivity.class);
        // The wait screen is told which invite the new one replaces, and the new record stores the
        // same id in inheritedFrom.
        assertEquals(invite.getInviteID(), wait.getStringExtra(Constants.EXTRA_INHERITED_INVITE_ID));
        Invite modified = read(Constants.FIREBASE_INVITES_DB + "/" + wait.getStringExtra(Constants.EXTRA_INVITE_ID), Invite.class);
        assertEquals(invite.getInviteID(), modified.getInheritedFrom());
        return modified;
    }

    /** Job 16: messages and details open their screens; tapping the place asks to call it, then calls. */
    @Test
    public void dateLinks() throws Exception {
        DatePrepLocationActivity date = openDate(true);
        tap(date.findViewById(R.id.btnSendMessage));
        assertStarted(SendMessageActivity.class);
        tap(date.findViewById(R.id.btnDateDetails));
        assertStarted(DatePrepDetailsActivity.class);

        // Only the place's pin carries the place id as tag; people's pins are told apart by title.
        for (Marker marker : markers(date)) {
            if (invite.getPlaceId().equals(marker.getTag())) date.onMarkerClick(marker);
        }
        // Tapping the place first asks for the call permission; the call is placed only after the
        // grant result is delivered.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(date).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        date.onRequestPermissionsResult(778, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The call intent is read straight from the queue, since ACTION_CALL has no component for
        // assertStarted to match.
        Intent call = shadowOf(date).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:222 310 401", call.getData().toString());
    }

    /** Job 17: the other person, place, time, notes, last messages, route and its modes, reviews, street view. */
    @Test
    public void details() throws Exception {
        // Four messages are written, but the details list shows three ending with the newest,
        // "Here now".
        for (String text : new String[]{"Hi", "Running late", "Five minutes", "Here now"}) {
            message(petr, anna, text);
        }
        Activity details = open(DatePrepDetailsActivity.class);
        // Route duration and reviewers fill in asynchronously; both must be non-empty before
        // checking.
        Fixtures.await(() -> !text(details, R.id.tvDuration).isEmpty() && !text(details, R.id.tvReviewerNames).isEmpty());

        assertEquals("Petr, 30", text(details, R.id.tvName));
        assertEquals("Old bookshops", text(details, R.id.tvAboutMe));
        assertEquals(View.VISIBLE, details.findViewById(R.id.vpPager).getVisibility());
        // onDate uploaded one photo per person, so the pager reads 1/1.
        assertEquals("1/1", text(details, R.id.tvPhotoAmount));
        assertEquals("Kavárna U Zlaté konvice\nKarlova 12, Praha", text(details, R.id.tvPlace));
        assertEquals("Table by the window", text(details, R.id.tvNote));
        // The invite keeps seconds; multiplying by 1000L gives millis for the same formatter the
        // screen uses.
        assertEquals(new java.text.SimpleDateFormat(Constants.DATE_FORMAT).format(invite.getScheduled() * 1000L), text(details, R.id.tvTime));
        ListView messages = details.findViewById(R.id.lvMessages);
        assertEquals(3, messages.getAdapter().getCount());
        assertEquals("Here now", ((Message) messages.getAdapter().getItem(2)).getMessage());
        String driving = text(details, R.id.tvDuration);
        assertTrue(driving, driving.matches("1\\.\\d km / \\d+ mins?"));
        tap(details.findViewById(R.id.ivTransportWalking));
        // Switching to walking refetches the route; the wait is for the text to differ from the
        // driving one.
        Fixtures.await(() -> !text(details, R.id.tvDuration).equals(driving));
        assertTrue(text(details, R.id.tvDuration), text(details, R.id.tvDuration).matches("1\\.\\d km / \\d\\d mins"));
        assertEquals("Tereza Nováková, Martin Dvořák, Emily Carter", text(details, R.id.tvReviewerNames));

        click(details, "Street view");
        Intent street = assertStarted(StreetViewActivity.class);
        assertEquals("Kavárna U Zlaté konvice", street.getStringExtra(Constants.EXTRA_PLACE_TITLE));
        assertEquals(CAFE_LAT, street.getDoubleExtra(Constants.EXTRA_PLACE_LAT, 0), 1e-4);
    }

    /** Job 17: a place without reviews (Bar Rybná) still shows its details and leaves the date as it is. */
    @Test
    public void detailsOfPlaceWithoutReviews() throws Exception {
        // Changing only the place id and name makes the details screen load this place's data.
        invite.setPlaceId("ChIJmcPrg08BarRybna");
        invite.setPlaceName("Bar Rybná");
        Utils.saveInvite(app, invite);
        Activity details = open(DatePrepDetailsActivity.class);
        Fixtures.await(() -> details.findViewById(R.id.rlFoursquare).getVisibility() == View.VISIBLE);

        assertFalse(details.isFinishing());
        assertEquals(30, stored().getState());
        assertEquals(View.VISIBLE, details.findViewById(R.id.rlFoursquare).getVisibility());
        // The rating is checked with a 0.5 tolerance, so any value from 3.4 to 4.4 passes.
        assertEquals(3.9f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0.5f);
        assertEquals("", text(details, R.id.tvReviewerNames));
    }

    /** Job 18: the date's messages; an empty one is not sent; a sent one is saved, pushed and seen by the other. */
    @Test
    public void messages() throws Exception {
        message(petr, anna, "On my way");
        Activity messages = open(SendMessageActivity.class);
        int pushes = fcm().size();
        assertEquals("Petr", text(messages, R.id.tvToolbarName));
        assertEquals(1, ((ListView) messages.findViewById(R.id.lvMessages)).getAdapter().getCount());

        // Sending with an empty field writes nothing; the count stays at the one message already
        // there.
        click(messages, "Send");
        assertEquals(1, count(Constants.FIREBASE_MESSAGES_DB + "/" + invite.getInviteID()));

        ((EditText) messages.findViewById(R.id.etMessage)).setText("See you inside");
        click(messages, "Send");
        assertEquals(2, count(Constants.FIREBASE_MESSAGES_DB + "/" + invite.getInviteID()));
        // After a send the field is cleared.
        assertEquals("", text(messages, R.id.etMessage));
        assertPushed(pushes, "invite.message", petr);

        Fixtures.signIn(PETR);
        Activity petrsMessages = open(SendMessageActivity.class);
        ListView list = petrsMessages.findViewById(R.id.lvMessages);
        assertEquals("Anna", text(petrsMessages, R.id.tvToolbarName));
        assertEquals(2, list.getAdapter().getCount());
        // Item 1 is the message Anna sent, after Petr's earlier one.
        Message sent = (Message) list.getAdapter().getItem(1);
        assertEquals("See you inside", sent.getMessage());
        assertEquals(anna, sent.getSenderID());
    }

    /** Job 19: at the place Anna checks in once, with the time, Petr is told; then Petr, seeing she is there. */
    @Test
    public void checkin() throws Exception {
        DatePrepLocationActivity date = openDate(true);
        Fixtures.location(CAFE_LAT + 0.0005, CAFE_LNG);
        Fixtures.await(() -> dialog(date, "dlg_confirm_checkin") != null);
        // Accepting the offer opens CheckinActivity; its intent is reused below for every check-in
        // screen.
        tap(dialog(date, "dlg_confirm_checkin").getButton(DialogInterface.BUTTON_POSITIVE));
        Intent intent = assertStarted(CheckinActivity.class);
        int pushes = fcm().size();
        // Baseline listener count on Petr's record, compared after the screen is paused.
        long held = listeners(petr);

        ActivityController<CheckinActivity> screen = Robolectric.buildActivity(CheckinActivity.class, intent).setup();
        Activity checkin = screen.get();
        Fixtures.idle();
        Invite checked = stored();
        assertTrue(checked.isSenderCheckined());
        // The check-in time is in seconds and must be within 60 s of now.
        assertTrue(Math.abs(checked.getSenderCheckinedTime() - Utils.getTrueTimeInSeconds()) < 60);
        assertEquals("You have checked in at Kavárna U Zlaté konvice", text(checkin, R.id.tvCheckin));
        assertEquals("Petr is on the way. Petr is 0.4 mi from the place.", text(checkin, R.id.tvRecipient));
        assertPushed(pushes, "invite.checkedIn", petr);
        // Her check-in changed the invite twice; leaving the screen leaves no listener of it on Petr's record.
        screen.pause();
        assertEquals(held, listeners(petr));

        // Opening check-in again for the same invite keeps the first time. After half a second
        // there is still only the one push.
        Robolectric.buildActivity(CheckinActivity.class, intent).setup();
        Fixtures.idle();
        assertEquals(checked.getSenderCheckinedTime(), stored().getSenderCheckinedTime());
        Thread.sleep(500);
        assertEquals(pushes + 1, fcm().size());

        // Petr's device puts him at the café as his location monitoring does, then he checks in.
        InviteUtils.update(invite.getInviteID(), "recipientLat", CAFE_LAT);
        InviteUtils.update(invite.getInviteID(), "recipientLng", CAFE_LNG);
        Fixtures.signIn(PETR);
        Activity petrsCheckin = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
        Fixtures.idle();
        assertTrue(stored().isRecipientCheckined());
        assertEquals("Anna is already at the place", text(petrsCheckin, R.id.tvRecipient));
        // The push after the first new one goes to Anna's token, telling her Petr checked in.
        assertPushed(pushes + 1, "invite.checkedIn", anna);
    }

    /** Job 20: offline the feedback waits; online the three ratings are saved with state 95 and the list opens, her next invite left alone. */
    @Test
    public void feedback() throws Exception {
        // Feedback is opened on a finished invite, so the screen has data to show and save.
        invite.setState(Invite.STATE_FINISHED);
        Utils.saveInvite(app, invite);
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class).putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID())).setup();
        Activity feedback = screen.get();
        assertEquals("Petr", text(feedback, R.id.tvName));
        ((RatingBar) feedback.findViewById(R.id.rbExperience)).setRating(4);
        ((RatingBar) feedback.findViewById(R.id.rbPersonality)).setRating(3);
        ((RatingBar) feedback.findViewById(R.id.rbAppearance)).setRating(5);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the device can be put back online after the offline
        // round.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(feedback, "Send");
        assertFalse(feedback.isFinishing());
        // Offline, nothing is saved: the rating is still 0 and the screen stays.
        assertEquals(0, stored().getSenderRatingExperience());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(feedback, "Send");
        Invite rated = stored();
        assertEquals(4, rated.getSenderRatingExperience());
        assertEquals(3, rated.getSenderRatingPersonality());
        assertEquals(5, rated.getSenderRatingAppearance());
        assertEquals(95, rated.getState());
        assertStarted(PeopleActivity.class);
        assertTrue(feedback.isFinishing());

        // Saving changed the invite; once the screen is left, her next invite (as InviteSendActivity keeps it) stays.
        screen.pause();
        Utils.setStringPreference(app, Constants.EXTRA_INVITE_ID, "next");
        Utils.updatePersonById(anna, "isOnInvite", true);
        Fixtures.idle();
        assertEquals("next", Utils.getStringPreference(app, Constants.EXTRA_INVITE_ID));
        assertTrue(read(Constants.FIREBASE_USERS_DB + "/" + anna, Person.class).getIsOnInvite());
    }

    /** Job 20: with the invite's record gone, sending keeps the screen. */
    @Test
    public void feedbackWithoutInvite() throws Exception {
        // Removing the invite record leaves the screen nothing to save into.
        Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(invite.getInviteID()).removeValue();
        Activity feedback = open(FeedbackActivity.class);
        click(feedback, "Send");
        assertFalse(feedback.isFinishing());
    }

    /* The date screen as the invite routing opens it; with the device, the location monitoring it starts runs. */
    private DatePrepLocationActivity openDate(boolean device) throws Exception {
        Intent intent = new Intent(app, DatePrepLocationActivity.class)
                .putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID())
                .putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
        DatePrepLocationActivity date = Robolectric.buildActivity(DatePrepLocationActivity.class, intent).setup().get();
        // The date screen started the location service; its intent is taken from the queue even
        // when unused, so later reads of the queue start clean.
        Intent service = shadowOf(app).getNextStartedService();
        if (device) {
            // The service is created and sent its start command with the screen's intent, so
            // device location updates reach the date screen.
            Robolectric.buildService(LocationMonitoringService.class, service).create().startCommand(0, 1);
        }
        // The screen is returned only once all three pins are on the map.
        Fixtures.await(() -> shown(date));
        return date;
    }

    /* Both people's pins and the place's are on the map. */
    private static boolean shown(Activity date) throws Exception {
        List<Object> shown = new ArrayList<>();
        // People's pins are compared by title "Name, age", the place's by its tag.
        for (Marker marker : markers(date)) shown.add(marker.getTitle() != null ? marker.getTitle() : marker.getTag());
        return shown.containsAll(List.of("Anna, 27", "Petr, 30", "ChIJmcPrg01KavarnaZK"));
    }

    /* A screen the date screen opens, with the intent it uses. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        Intent intent = new Intent(app, screen).putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Fixtures.idle();
        return activity;
    }

    /**
     * Sets the about text, marks the person as on an invite and stores a "token-<uid>" push token
     * that assertPushed matches. It then uploads a photo and saves the person.
     */
    private Person onDate(Person person, String about) throws Exception {
        person.setAboutme(about);
        person.setIsOnInvite(true);
        person.setTokensAndroid("token-" + person.getUserId());
        // The upload goes under <uid>/<first photo filename>, the path the screens load the avatar
        // from.
        String photo = person.getNotEmptyPhotos().get(0).getFilename();
        try (FileInputStream in = new FileInputStream("stubs/facebook/photos/fb-photo-1.jpg")) {
            FirebaseStorage.getInstance().getReferenceFromUrl(Constants.FIREBASE_STORAGE)
                    .child(person.getUserId() + "/" + photo).putStream(in);
        }
        Utils.savePerson(person);
        return person;
    }

    /* A message of the date as SendMessageActivity writes it. */
    private void message(String from, String to, String text) {
        // The message key is a fresh push key under the invite's messages node; the message stores
        // the same id.
        String id = Utils.getDB().child(Constants.FIREBASE_MESSAGES_DB).child(invite.getInviteID()).push().getKey();
        Utils.getDB().child(Constants.FIREBASE_MESSAGES_DB).child(invite.getInviteID()).child(id)
                .setValue(new Message(id, from, to, text, invite.getInviteID()));
        Fixtures.idle();
    }

    private Invite stored() {
        return read(Constants.FIREBASE_INVITES_DB + "/" + invite.getInviteID(), Invite.class);
    }

    private static long count(String path) {
        return read(path, DataSnapshot.class).getChildrenCount();
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(String path, Class<T> type) {
        DataSnapshot snapshot = Fixtures.read(path);
        // A DataSnapshot request returns the raw snapshot for counting children; any other type is
        // mapped from it.
        return type == DataSnapshot.class ? (T) snapshot : snapshot.getValue(type);
    }

    private static List<String> fcm() {
        return WebStandIn.fcmMessages();
    }

    /* The push after the first `before` ones is of this type and goes to the person's token. */
    private static void assertPushed(int before, String type, String uid) throws Exception {
        // Pushes are sent asynchronously; the wait is for at least one beyond the baseline.
        Fixtures.await(() -> fcm().size() > before);
        String push = fcm().get(before);
        // The push at index before, the first new one, must target the person's token and carry
        // the message type.
        assertTrue(push, push.contains("\"to\":\"token-" + uid + "\"") && push.contains("MeetCity.Messaging." + type));
    }

    /* Started by any screen so far (Robolectric keeps one list for the app). */
    private Intent assertStarted(Class<? extends Activity> screen) {
        // Everything started so far is drained into the shared list before searching, so starts by
        // other screens are kept for later asserts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) started.add(intent);
        for (Intent intent : started) {
            // Intents without a component, such as the call intent, are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                started.remove(intent);
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started; started: " + started);
    }

    private static void click(Activity activity, String label) {
        // Only the activity's own window tree is searched, for a shown button whose text matches
        // exactly.
        Button button = button(activity.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        tap(button);
    }

    /* A tap, and what it posts. */
    private static void tap(View view) {
        // Idling after each click lets what the click posted run before the next assertion.
        view.performClick();
        Fixtures.idle();
    }

    private static Button button(View view, String label) {
        // Hidden buttons are skipped, so a screen with the same label in a gone layout matches the
        // visible one. The search is depth-first and returns the first match.
        if (view instanceof Button && view.isShown() && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // Works for EditText too, being a TextView; an id that is not a TextView throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, which the date test uses to assert a dialog
        // is absent.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /* The listeners the database stand-in holds on the person's record. */
    private static long listeners(String uid) throws Exception {
        // Query.path and Repo's static registrations list are private, so reflection reads them.
        // Registrations are compared by their query's path with the path of users/<uid>.
        Field path = com.google.firebase.database.Query.class.getDeclaredField("path");
        Field registrations = Class.forName("com.google.firebase.database.Repo").getDeclaredField("registrations");
        path.setAccessible(true);
        registrations.setAccessible(true);
        // Building the reference only gives the path to compare; it registers no listener.
        Object record = path.get(Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(uid));
        long count = 0;
        // registrations is read as a static field, so get takes null.
        for (Object registration : (List<?>) registrations.get(null)) {
            if (record.equals(path.get(field(registration, "query")))) count++;
        }
        return count;
    }

    private static List<Marker> markers(Activity activity) throws Exception {
        // Reads the activity's private map object and then its marker list.
        return field(field(activity, "map"), "markers");
    }

    private static String circles(Activity activity) throws Exception {
        List<?> circles = field(field(activity, "map"), "circles");
        // Strips Circle's toString down to "lat/lng: (lat,lng) radius" items for the date test's
        // startsWith check.
        return circles.toString().replace("Circle{center=", "").replace(", radius=", " ").replace("}", "");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found here.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
