/*
 * Drives the invite flow between two stored users, Anna and Bob, through its screens under
 * Robolectric: sending from Bob's page, choosing a place on the map, Anna's waiting screen, Bob's
 * new-invite screen and the outcome screens. setUp saves Bob, then signs in as Anna and saves her
 * with 50 coins at the shared position; tests switch user with Fixtures.signIn partway through.
 * open builds a screen; started and startedAll drain the application's queue of started
 * activities, so each check sees only starts since the previous look. invite writes invites in a
 * chosen state directly, and push finds FCM messages recorded by WebStandIn after a noted count.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnerix.meetcity.model.Coin;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Person;

import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.web.WebStandIn;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12-15: Anna invites Bob; both are in the database, the app is signed in as one, then as the other.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * Sign-in ids for Fixtures.signIn. setUp stores Bob under "fb" plus his id before anyone signs
     * in with it.
     */
    private static final String ANNA_FB = "100000000000001";
    private static final String BOB_FB = "200000000000002";
    /**
     * One hour in milliseconds; the send screen's default time is this far ahead.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Formats times the way the screens show them, so expected texts can be built from timestamps.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat(Constants.DATE_FORMAT);

    private String anna;
    private String bob;

    @Before
    public void setUp() {
        Fixtures.reset();
        // Set before any screen starts, so location-based suggestions and distances have a
        // position.
        Fixtures.location(Fixtures.LAT, Fixtures.LNG);
        bob = "fb" + BOB_FB;
        // Bob is 0.003 degrees of latitude north of Anna, about 330 m, giving the route distances
        // in metres.
        Person b = Fixtures.person(bob, "Bob", Person.GENDER_GUY, 38, Fixtures.LAT + 0.003, Fixtures.LNG);
        b.setTokensAndroid("token-bob");
        // Saved again, so the stored record carries the token that Bob's pushes are addressed to.
        Utils.savePerson(b);
        anna = Fixtures.signIn(ANNA_FB);
        Person a = Fixtures.person(anna, "Anna", Person.GENDER_GIRL, 28, Fixtures.LAT, Fixtures.LNG);
        a.setTokensAndroid("token-anna");
        // 50 coins: one 10-coin invite leaves 40, and the refusal test lowers the total to 5 to go
        // below the price.
        a.setCoinsTotal(50);
        Utils.savePerson(a);
        Fixtures.idle();
        // Drains starts left by setup, so each test's started calls see only its own.
        startedAll();
    }

    // Job 12
    @Test
    public void annaSendsAnInviteFromBobsPage() throws Exception {
        // Pushes already recorded are skipped, so push finds only the one this send causes.
        int pushes = WebStandIn.fcmMessages().size();
        // The minute may change while the screen opens, so the default time may match either
        // opened or now plus an hour.
        long opened = System.currentTimeMillis();
        InviteSendActivity send = openSendScreen();
        assertTrue(Arrays.asList(DATE.format(opened + HOUR), DATE.format(System.currentTimeMillis() + HOUR))
                .contains(text(send, R.id.etTime)));
        // Suggestions and the city arrive from a background request; checking them earlier would
        // race it.
        awaitSuggestions(send);
        assertEquals("Prague", text(send, R.id.tvCity));
        assertTrue(text(send, R.id.etPlace).startsWith("Bistro Malé náměstí"));
        assertTrue(text(send, R.id.tvSuggest1).startsWith("Čajovna Týnská"));
        assertEquals("Send invite: 10 Coins", text(send, R.id.btnInvite));

        // Three hours ahead through the picker, and the first suggestion.
        Calendar pick = Calendar.getInstance();
        // Three hours ahead with the minute rounded down to a multiple of five, e.g. 17:43:27
        // becomes 20:40:00.
        pick.add(Calendar.HOUR_OF_DAY, 3);
        pick.set(Calendar.MINUTE, pick.get(Calendar.MINUTE) / 5 * 5);
        pick.set(Calendar.SECOND, 0);
        pick.set(Calendar.MILLISECOND, 0);
        // The field opens a date dialog; confirming it opens a time dialog, hence the idle before
        // reading the latest dialog.
        send.findViewById(R.id.etTime).performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.getDatePicker().updateDate(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DAY_OF_MONTH));
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(pick.get(Calendar.HOUR_OF_DAY), pick.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(DATE.format(pick.getTime()), text(send, R.id.etTime));
        Fixtures.idle();
        // Replaces the default place with the first suggestion.
        send.findViewById(R.id.llRecommendation1).performClick();
        assertTrue(text(send, R.id.etPlace).startsWith("Čajovna Týnská"));

        send.findViewById(R.id.btnInvite).performClick();
        // The wait screen is started with the new invite's id, which locates the stored record.
        String id = started(InviteWaitActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID);
        Invite invite = read("invites/" + id).getValue(Invite.class);
        // A new invite is expected in state 10, with both index fields combining a uid and that
        // state, e.g. bob + "_10".
        assertEquals(10, invite.getState());
        assertEquals(bob + "_10", invite.getRecipientIndex());
        assertEquals(anna + "_10", invite.getSenderIndex());
        assertEquals("ChIJmcPrg05CajovnaTy", invite.getPlaceId());
        // The stored time is in seconds, matching the picked time with seconds and milliseconds
        // cleared.
        assertEquals(pick.getTimeInMillis() / 1000, invite.getScheduled());
        // 50 - 10 = 40 on the user record, and the single coins entry repeats the -10 and the
        // balance of 40.
        assertEquals(40, (int) read("users/" + anna).getValue(Person.class).getCoinsTotal());
        Coin coin = read("coins").getChildren().iterator().next().getValue(Coin.class);
        assertEquals(anna, coin.getRecipientId());
        assertEquals(-10, coin.getCoins());
        assertEquals(40, coin.getBalance());
        // Waits for the invite push, expected to go to Bob's token and to carry the invite id.
        String push = push(pushes, "invite.send");
        assertTrue(push, push.contains("\"to\":\"token-bob\"") && push.contains(id));
    }

    @Test
    public void sendingIsRefusedWithoutCoinsToABusyPersonOrForAPastTime() throws Exception {
        InviteSendActivity send = openSendScreen();
        awaitSuggestions(send);
        View button = send.findViewById(R.id.btnInvite);

        // 5 coins is below the 10 the invite costs, so the send opens the not-enough-coins dialog
        // instead of writing.
        Utils.updatePersonById(anna, "coinsTotal", 5);
        Fixtures.idle();
        button.performClick();
        Fixtures.idle();
        assertNotNull(send.getSupportFragmentManager().findFragmentByTag("dlg_not_enough_coins"));
        Utils.updatePersonById(anna, "coinsTotal", 50);

        // Bob not ready to meet, and later Bob already on an invite, each give the same refusal
        // dialog.
        Utils.updatePersonById(bob, Person.FIELD_READY_TO_MEET, false);
        Fixtures.idle();
        button.performClick();
        assertEquals("Bob is not ready to meet right now.", dialogMessage());
        Utils.updatePersonById(bob, Person.FIELD_READY_TO_MEET, true);
        Utils.updatePersonById(bob, Person.FIELD_IS_ON_INVITE, true);
        Fixtures.idle();
        // Clears the recorded dialogs, so dialogMessage reads the dialog from this click.
        ShadowDialog.reset();
        button.performClick();
        assertEquals("Bob is not ready to meet right now.", dialogMessage());
        Utils.updatePersonById(bob, Person.FIELD_IS_ON_INVITE, false);
        Fixtures.idle();

        // Two hours later the proposed time is past.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 2 * HOUR);
        // The Joda clock has been moved two hours ahead, so the default time, one hour after
        // opening, is already past; finally restores the system clock even if the click throws.
        try {
            button.performClick();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertEquals("Please, choose time in future.", ShadowToast.getTextOfLatestToast());
        Fixtures.idle();
        // None of the refused sends wrote an invite or started a screen.
        assertFalse(read("invites").exists());
        assertTrue(startedAll().isEmpty());

        // Someone whose record is gone: send does nothing, the place selector still opens.
        InviteSendActivity gone = open(InviteSendActivity.class, Constants.PEOPLE_ID, "fb300000000000003").get();
        awaitSuggestions(gone);
        gone.findViewById(R.id.btnInvite).performClick();
        gone.findViewById(R.id.etPlace).performClick();
        started(InvitePlaceSelectorActivity.class);
        assertFalse(read("invites").exists());

        // Bob, with an invite from Anna pending, is sent to it instead of inviting her.
        String pending = invite(10, 0);
        Fixtures.signIn(BOB_FB);
        open(InviteSendActivity.class, Constants.PEOPLE_ID, anna);
        // Opening a send screen to Anna as Bob starts InviteNewActivity for the pending invite
        // instead.
        assertEquals(pending, started(InviteNewActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));
    }

    @Test
    public void placeSelectorSearchesAndReturnsAVenue() throws Exception {
        // First use (nothing stored yet): the map offers "search this area".
        Intent firstUse = new Intent(Fixtures.context(), InvitePlaceSelectorActivity.class)
                .putExtra(Constants.EXTRA_SENDER_ID, anna).putExtra(Constants.EXTRA_RECIPIENT_ID, bob);
        // No places are stored in preferences yet, so the map offers "search this area".
        InvitePlaceSelectorActivity selector = Robolectric.buildActivity(InvitePlaceSelectorActivity.class, firstUse)
                .setup().visible().get();
        // The map needs its clock to run before the button shows, hence awaitTicking rather than
        // Fixtures.await.
        awaitTicking(() -> selector.findViewById(R.id.btnSearchArea).getVisibility() == View.VISIBLE);
        selector.findViewById(R.id.btnSearchArea).performClick();
        // The search result, 8 places, is stored in preferences as a JSON list, which storedPlaces
        // counts.
        awaitTicking(() -> storedPlaces() == 8);
        selector.close(null);

        // From the send screen: the stored places, the search box, the venue card, "select".
        InviteSendActivity send = openSendScreen();
        awaitSuggestions(send);
        // The selector is built from the very intent the send screen started, so its result can be
        // handed back to that request below.
        send.findViewById(R.id.etPlace).performClick();
        Intent toSelector = started(InvitePlaceSelectorActivity.class);
        InvitePlaceSelectorActivity map = Robolectric.buildActivity(InvitePlaceSelectorActivity.class, toSelector)
                .setup().visible().get();
        AutoCompleteTextView search = map.findViewById(R.id.acVenues);
        search.requestFocus();
        search.setText("dlouhá");
        // Typing filters the venue suggestions down to one before the search is submitted.
        awaitTicking(() -> search.getAdapter().getCount() == 1);
        // Focus is set by hand, as the editor action is handled for the focused field.
        shadowOf(map).setCurrentFocus(search);
        // Sends the IME action the field is configured with, masked out of its IME options.
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Counts the dialogs before the tap, so a new dialog proves the tap reached the venue.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Taps repeat until the map has laid out its marker and reacts with a new dialog.
        awaitTicking(() -> {
            // A tap on the venue's balloon, just above its point at the centre: the loader shows.
            float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 10;
            long now = SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            return ShadowDialog.getShownDialogs().size() > dialogs;
        });
        // The loader comes first; the card is the AlertDialog that follows.
        awaitTicking(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Pekárna Dlouhá", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Anna Veselá, Tom Becker", ((TextView) card.findViewById(R.id.tvReviewerNames)).getText().toString());
        // The card's street view button starts StreetViewActivity titled with the venue name.
        card.findViewById(R.id.ivSteetView).performClick();
        assertEquals("Pekárna Dlouhá", started(StreetViewActivity.class).getStringExtra(Constants.EXTRA_PLACE_TITLE));
        card.findViewById(R.id.btnSelect).performClick();

        // Hands the selector's result to the send screen as the answer to toSelector.
        shadowOf(send).receiveResult(toSelector, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertTrue(text(send, R.id.etPlace).startsWith("Pekárna Dlouhá"));
        // The chosen venue fills the place field along with its rating.
        assertEquals("4.6", text(send, R.id.tvPlaceRating));
    }

    // Job 13
    @Test
    public void annaWaitsCountingDownAndSeesBobAccept() throws Exception {
        // Anna sends the first suggestion; the wait screen is then built from the recorded intent.
        Intent toWait = sendInvite();
        String id = toWait.getStringExtra(Constants.EXTRA_INVITE_ID);
        InviteWaitActivity wait = Robolectric.buildActivity(InviteWaitActivity.class, toWait).setup().visible().get();
        Fixtures.idle();
        assertEquals("Bob, 38", text(wait, R.id.ivToolbarName));
        // The timer texts are compared as strings, which orders a countdown correctly while its
        // digit count stays the same.
        String before = text(wait, R.id.tvTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(before + " then " + text(wait, R.id.tvTimer), text(wait, R.id.tvTimer).compareTo(before) < 0);

        // Switching user while Anna's wait screen stays alive, so it can react to Bob's answer.
        Fixtures.signIn(BOB_FB);
        InviteNewActivity bobs = open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, id).get();
        // The test expects the invite at 20 once Bob's screen has loaded it; accepting before that
        // would race the screen.
        Fixtures.await(() -> state(id) == 20);
        bobs.findViewById(R.id.btnAccept).performClick();
        Fixtures.idle();
        // Bob's accept starts InviteAcceptedActivity exactly once with the invite id.
        Intent accepted = started(InviteAcceptedActivity.class);
        assertEquals(id, accepted.getStringExtra(Constants.EXTRA_INVITE_ID));

        Fixtures.signIn(ANNA_FB);
        // Built as Anna from Bob's intent: the accepted screen names Bob and shows the default
        // place.
        InviteAcceptedActivity screen = Robolectric.buildActivity(InviteAcceptedActivity.class, accepted).setup().visible().get();
        Fixtures.idle();
        assertEquals("Bob, 38", text(screen, R.id.tvToolbarName));
        assertEquals("Bistro Malé náměstí", text(screen, R.id.etPlace));
        // Closing the accepted screen moves on to DatePrepLocationActivity for the same invite.
        screen.close(null);
        assertEquals(id, started(DatePrepLocationActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));
    }

    @Test
    public void waitingEndsWhenAnnaCancelsBobRefusesOrTimeRunsOut() throws Exception {
        // Pushes sent so far, so only the cancel push is searched for.
        int pushes = WebStandIn.fcmMessages().size();
        String cancelled = invite(10, 0);
        InviteWaitActivity wait = open(InviteWaitActivity.class, Constants.EXTRA_INVITE_ID, cancelled).get();
        // Back asks for confirmation; the negative button keeps waiting, so the state stays 10 and
        // nothing starts.
        wait.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Fixtures.idle();
        assertEquals(10, state(cancelled));
        assertTrue(startedAll().isEmpty());
        // The cancel button confirmed with the positive button sets 50, returns to the people list
        // and pushes a cancel to Bob.
        wait.findViewById(R.id.btnCancelInvite).performClick();
        Fixtures.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(50, state(cancelled));
        started(PeopleActivity.class);
        assertTrue(push(pushes, "invite.canceled").contains("\"to\":\"token-bob\""));

        // Bob refuses with Back on his screen.
        String refused = invite(10, 0);
        // Anna's wait screen for this invite stays open while Bob answers it.
        open(InviteWaitActivity.class, Constants.EXTRA_INVITE_ID, refused);
        Fixtures.signIn(BOB_FB);
        InviteNewActivity bobs = open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, refused).get();
        // Back on Bob's screen, confirmed, refuses: the state becomes 60, and one
        // InviteRefusedActivity start carries the invite id.
        bobs.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(60, state(refused));
        assertEquals(refused, started(InviteRefusedActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));
        Fixtures.signIn(ANNA_FB);

        // No answer in time: the expired screen once, the invite at 70; also when expired on arrival.
        String late = invite(10, 0);
        // Runs the looper clock one second past the waiting time, so the wait screen gives up on
        // the unanswered invite.
        open(InviteWaitActivity.class, Constants.EXTRA_INVITE_ID, late);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.INVITE_WAIT_TIME + 1000));
        // Opens the expired screen from the one start found; the state is read only after that
        // screen has opened.
        open(InviteExpiredActivity.class, Constants.EXTRA_INVITE_ID,
                started(InviteExpiredActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));
        assertEquals(70, state(late));
        // Created INVITE_WAIT_TIME/1000 + 5 seconds ago, so the time has already run out when the
        // wait screen opens, and two seconds suffice.
        String expired = invite(10, Constants.INVITE_WAIT_TIME / 1000 + 5);
        open(InviteWaitActivity.class, Constants.EXTRA_INVITE_ID, expired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(expired, started(InviteExpiredActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));
    }

    // Job 14
    @Test
    public void bobSeesTheInviteAndAccepts() throws Exception {
        // Anna sends first; later pushes are counted from after the send, so only Bob's answer is
        // matched.
        String id = sendInvite().getStringExtra(Constants.EXTRA_INVITE_ID);
        int pushes = WebStandIn.fcmMessages().size();
        Fixtures.signIn(BOB_FB);
        InviteNewActivity screen = open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, id).get();
        // The state, the reviewer names and the route duration arrive separately, some from
        // background requests; all three are awaited.
        Fixtures.await(() -> state(id) == 20 && text(screen, R.id.tvReviewerNames).length() > 0
                && text(screen, R.id.tvDuration).length() > 0);
        Invite invite = read("invites/" + id).getValue(Invite.class);
        assertEquals("Anna, 28", text(screen, R.id.tvName));
        // Place name and address on two lines.
        assertEquals("Bistro Malé náměstí\nMalé náměstí 4, Praha", text(screen, R.id.tvPlace));
        // The invite stores seconds; DATE needs milliseconds.
        assertEquals(DATE.format(invite.getScheduled() * 1000), text(screen, R.id.tvTime));
        String before = text(screen, R.id.tvTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(before + " then " + text(screen, R.id.tvTimer), text(screen, R.id.tvTimer).compareTo(before) < 0);
        assertEquals("Jakub Svoboda, Lucie Horáková", text(screen, R.id.tvReviewerNames));
        String driving = text(screen, R.id.tvDuration);
        // Metres and minutes, e.g. "850 m / 11 mins" or "120 m / 1 min".
        assertTrue(driving, driving.matches("\\d+ m / \\d+ mins?"));
        // Walking changes the route duration; the loop waits until the text differs from the
        // driving one.
        screen.findViewById(R.id.ivTransportWalking).performClick();
        Fixtures.await(() -> !driving.equals(text(screen, R.id.tvDuration)));
        assertTrue(text(screen, R.id.tvDuration), text(screen, R.id.tvDuration).matches("\\d+ m / \\d+ mins?"));

        // Accepting sets 30, opens date preparation, marks Bob as on an invite and pushes the
        // acceptance to Anna.
        screen.findViewById(R.id.btnAccept).performClick();
        Fixtures.idle();
        assertEquals(30, state(id));
        assertEquals(id, started(DatePrepLocationActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));
        assertTrue(read("users/" + bob).getValue(Person.class).getIsOnInvite());
        String push = push(pushes, "invite.accepted");
        assertTrue(push, push.contains("\"to\":\"token-anna\"") && push.contains(id));
    }

    @Test
    public void bobRefusesAndOddInvitesDoNotBreakHisScreen() throws Exception {
        int pushes = WebStandIn.fcmMessages().size();
        // Signed in as Bob before the invite is written; invite reads both stored profiles, so it
        // does not depend on who is signed in.
        Fixtures.signIn(BOB_FB);
        String refused = invite(10, 0);
        InviteNewActivity screen = open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, refused).get();
        Fixtures.await(() -> state(refused) == 20);
        // Refusing from the button sets 60 and pushes a cancel to Anna.
        screen.findViewById(R.id.btnRefuse).performClick();
        Fixtures.idle();
        assertEquals(60, state(refused));
        assertTrue(push(pushes, "invite.canceled").contains("\"to\":\"token-anna\""));

        // An invite Anna cancelled meanwhile goes back to the people list too; neither screen
        // opens the expired screen later.
        String cancelled = invite(50, 0);
        // Opened on an invite already at 50; the looper then runs ten seconds past the waiting
        // time.
        open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, cancelled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.INVITE_WAIT_TIME + 10000));
        // Two people-list starts with no invite id and no expired screen: one from the refusal
        // above, still uncollected, and one from the cancelled invite.
        assertEquals(".PeopleActivity:null .PeopleActivity:null ", names(startedAll()));

        // A place without reviews is shown; the invite is not marked as an error.
        String noReviews = invite("ChIJmcPrg08BarRybna", "Bar Rybná", 10, 0);
        // A different place, whose details come without reviews.
        InviteNewActivity rybna = open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, noReviews).get();
        // The state first leaving 10 shows the screen has handled the invite; the idle lets its
        // other callbacks finish before the checks.
        Fixtures.await(() -> state(noReviews) != 10);
        Fixtures.idle();
        assertEquals(20, state(noReviews));
        // No address follows the name, so the second line is empty.
        assertEquals("Bar Rybná\n", text(rybna, R.id.tvPlace));
        assertFalse(rybna.isFinishing());
    }

    // Job 15
    @Test
    public void outcomeScreensNameTheOtherPersonAndCloseToPeople() {
        // An invite already refused: the refused screen names Bob and closes to the people list.
        String refused = invite(60, 0);
        InviteRefusedActivity refusedScreen = open(InviteRefusedActivity.class, Constants.EXTRA_INVITE_ID, refused).get();
        assertEquals("Bob, 38", text(refusedScreen, R.id.tvToolbarName));
        refusedScreen.close(null);
        started(PeopleActivity.class);

        // Back on the list later, the stored refused invite shows the same screen.
        Utils.setStringPreference(Fixtures.context(), Constants.EXTRA_INVITE_ID, refused);
        // With the refused invite's id stored under EXTRA_INVITE_ID, continueInvite on a bare
        // Activity opens the refused screen again.
        InviteUtils.continueInvite(Robolectric.buildActivity(Activity.class).get());
        Fixtures.idle();
        assertEquals(refused, started(InviteRefusedActivity.class).getStringExtra(Constants.EXTRA_INVITE_ID));

        // An invite still at 20 when the expired screen opens; its text names Bob.
        String late = invite(20, 0);
        InviteExpiredActivity expired = open(InviteExpiredActivity.class, Constants.EXTRA_INVITE_ID, late).get();
        assertEquals("The invite with Bob got no answer in time.", text(expired, R.id.tvExpired));
        expired.close(null);
        started(PeopleActivity.class);

        // Bob is told Anna called the date off because her plans changed.
        String cancelled = invite(80, 0);
        // The cancel reason is written directly; the screen shows it as "Plans have changed".
        Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(cancelled).child("cancel").setValue(Invite.CANCEL_PLANS_CHANGED);
        Fixtures.signIn(BOB_FB);
        // Bob sees the cancelled screen naming Anna.
        InviteCanceledActivity canceledScreen = open(InviteCanceledActivity.class, Constants.EXTRA_INVITE_ID, cancelled).get();
        assertEquals("Anna", text(canceledScreen, R.id.tvToolbarName));
        assertEquals("Plans have changed", text(canceledScreen, R.id.tvAux));
        canceledScreen.close(null);
        started(PeopleActivity.class);

        // Invites deleted while their screens listen: the screens stay, Bob's new invite closes.
        String pending = invite(10, 0), accepted = invite(30, 0), waiting = invite(10, 0);
        // Bob's new-invite screen listens on pending; after switching to Anna, her accepted and
        // wait screens listen on the other two.
        InviteNewActivity bobs = open(InviteNewActivity.class, Constants.EXTRA_INVITE_ID, pending).get();
        Fixtures.signIn(ANNA_FB);
        open(InviteAcceptedActivity.class, Constants.EXTRA_INVITE_ID, accepted);
        InviteWaitActivity wait = open(InviteWaitActivity.class, Constants.EXTRA_INVITE_ID, waiting).get();
        // Removes the invites whose screens still listen, together with the earlier ones.
        for (String id : Arrays.asList(refused, cancelled, pending, accepted, waiting)) {
            Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(id).removeValue();
        }
        Fixtures.idle();
        // Only Bob's new-invite screen closes when its record goes; Anna's wait screen stays open.
        assertTrue(bobs.isFinishing());
        assertFalse(wait.isFinishing());
    }

    /** Anna opens Bob's page and taps "invite". */
    private InviteSendActivity openSendScreen() {
        // Opened as whoever is signed in; the invite button starts the send screen, which is built
        // from that intent.
        PeopleDetailActivity page = open(PeopleDetailActivity.class, Constants.PEOPLE_ID, bob).get();
        page.findViewById(R.id.btnInvite).performClick();
        return Robolectric.buildActivity(InviteSendActivity.class, started(InviteSendActivity.class)).setup().visible().get();
    }

    private static void awaitSuggestions(InviteSendActivity send) throws Exception {
        // Both texts come from background work after the screen opens.
        Fixtures.await(() -> text(send, R.id.tvSuggest1).length() > 0 && text(send, R.id.tvCity).length() > 0);
    }

    /** Anna sends the first suggestion; returns the intent of the wait screen. */
    private Intent sendInvite() throws Exception {
        // Uses the send screen's default time and first suggested place.
        InviteSendActivity send = openSendScreen();
        awaitSuggestions(send);
        send.findViewById(R.id.btnInvite).performClick();
        return started(InviteWaitActivity.class);
    }

    /** An invite from Anna to Bob at Bistro Malé náměstí, as the send screen writes it, created secondsAgo. */
    private String invite(int state, long secondsAgo) {
        // Place id and name match the default suggestion, so screens opened on these invites show
        // the same place as a real send.
        return invite("ChIJmcPrg02BistroMN", "Bistro Malé náměstí", state, secondsAgo);
    }

    /**
     * Copies names, birthdays, photos and positions from both stored profiles, as the send screen
     * does.
     */
    private String invite(String placeId, String placeName, int state, long secondsAgo) {
        Person a = read("users/" + anna).getValue(Person.class);
        Person b = read("users/" + bob).getValue(Person.class);
        // Scheduled an hour after the app's own time source, in seconds.
        Invite invite = new Invite(Utils.getDB().push().getKey(), anna, bob, Utils.getTrueTimeInSeconds() + 3600);
        invite.setState(state);
        invite.setPlaceId(placeId);
        invite.setPlaceName(placeName);
        invite.setPlaceLat((float) Fixtures.LAT);
        invite.setPlaceLng((float) Fixtures.LNG);
        invite.setSenderName(a.getName());
        invite.setSenderBirthday(a.getBirthday());
        invite.setSenderPhoto(a.getAvatarFullUrl());
        invite.setSenderLat(a.getLat());
        invite.setSenderLng(a.getLng());
        invite.setRecipientName(b.getName());
        invite.setRecipientBirthday(b.getBirthday());
        invite.setRecipientPhoto(b.getAvatarFullUrl());
        invite.setRecipientLat(b.getLat());
        invite.setRecipientLng(b.getLng());
        Utils.saveInvite(Fixtures.context(), invite);
        // The save writes the constructor's created time; rewriting it afterwards backdates the
        // invite, e.g. secondsAgo 0 keeps it unchanged.
        Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(invite.getInviteID()).child("created")
                .setValue(invite.getCreated() - secondsAgo);
        // Lets the writes reach listeners before a screen is opened on the invite.
        Fixtures.idle();
        return invite.getInviteID();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, String extra, String value) {
        // Every screen is started with one string extra, the way the app passes a person or invite
        // id.
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Fixtures.context(), screen).putExtra(extra, value)).setup().visible();
        // Lets database listeners deliver before the caller inspects the screen.
        Fixtures.idle();
        return controller;
    }

    private static int state(String inviteId) {
        // Reads the stored record, so it sees state changes made by any screen.
        return read("invites/" + inviteId).getValue(Invite.class).getState();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // android.R.id.message is where an AlertDialog puts its message text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static int storedPlaces() {
        // The preference holds a JSON list; with nothing stored it parses to null, counted as 0.
        List<?> places = new Gson().fromJson(
                Utils.getStringPreference(Fixtures.context(), Constants.EXTRA_SEND_INVITE_GPLACES), List.class);
        return places == null ? 0 : places.size();
    }

    /** The first FCM message of the type sent after the first `from` ones (waits for it). */
    private static String push(int from, String type) throws Exception {
        // Scans from index from onward and keeps the first message whose text contains the type,
        // waiting up to Fixtures.await's limit.
        String[] found = new String[1];
        Fixtures.await(() -> {
            List<String> messages = WebStandIn.fcmMessages();
            for (int i = from; i < messages.size(); i++) {
                if (messages.get(i).contains("MeetCity.Messaging." + type)) {
                    found[0] = messages.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The activities started since the last look. */
    private static List<Intent> startedAll() {
        // Each getNextStartedActivity removes one entry, so a second call right after returns an
        // empty list.
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
        }
        return started;
    }

    /** The one start of this screen since the last look. */
    private static Intent started(Class<?> screen) {
        // Idles first so starts posted to the looper are recorded. It drains every start, so other
        // screens started in the same batch can no longer be asked for afterwards.
        Fixtures.idle();
        Intent found = null;
        List<Intent> all = startedAll();
        for (Intent intent : all) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                // A second match fails the test, listing every start for diagnosis.
                assertTrue(screen.getSimpleName() + " started twice: " + names(all), found == null);
                found = intent;
            }
        }
        assertNotNull(screen.getSimpleName() + " not started: " + names(all), found);
        return found;
    }

    private static String names(List<Intent> intents) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : intents) {
            // Intents without a component show their action; a missing invite id shows as "null",
            // as in ".PeopleActivity:null ".
            names.append(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName())
                    .append(':').append(intent.getStringExtra(Constants.EXTRA_INVITE_ID)).append(' ');
        }
        return names.toString();
    }

    /** Like Fixtures.await, letting the main looper's clock run (animations, map layout). */
    private static void awaitTicking(Callable<Boolean> condition) throws Exception {
        // 30 seconds of wall time, as each round advances the looper clock by 100 ms and
        // animations or map layout may need many rounds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
