/*
 * Robolectric tests that drive the app's background work against Fixtures and the web stubs in
 * WebStandIn. They cover location fixes written to a profile or a running invite, the foreground
 * service with its ongoing notification, pushes turned into system notifications or in-app
 * banners, the come-back reminder job with its hour window and daily cap, and the diagnostics
 * screen with the event service. setUp resets the fixtures and signs in before each test. tearDown
 * restores the default time zone that localHour replaces. The helpers play the OS side: location
 * fixes, process importance, the local hour, running the reminder job, and delivering a push by
 * replaying what the app sent.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talnerix.meetcity.jobs.UserDoesNotRunAppJob;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.notifications.NotificationFirebaseInstanceIdService;
import com.talnerix.meetcity.notifications.NotificationFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubs.web.WebStandIn;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23-27: location monitoring, the ongoing date notification, pushes, the come-back reminder, diagnostics.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * User ids of the test people. The tests read and write ANNA's record as the one belonging to
     * the user signed in by setUp.
     */
    private static final String ANNA = "fb100000000000001";
    private static final String BOB = "fb100000000000002";
    /**
     * A point more than 0.2 degrees from Fixtures.LAT/LNG, so PragueGeocoder returns no address
     * for it.
     */
    private static final double VIENNA_LAT = 48.2082, VIENNA_LNG = 16.3738;

    /**
     * Read when the instance is built, before any test changes the zone, so tearDown can put it
     * back after localHour.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Reset comes first, so the context and the sign-in below start from an empty state.
        Fixtures.reset();
        app = Fixtures.context();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Fixtures.signIn("100000000000001");
        // Drops setup log output, so logs() sees only messages from the test itself.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The geocoder of the device: it knows Prague only. */
    @Implements(Geocoder.class)
    public static class PragueGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Any point beyond 0.2 degrees on either axis gets an empty list; VIENNA_LAT, for
            // example, gets no country or region.
            if (Math.abs(lat - Fixtures.LAT) > 0.2 || Math.abs(lng - Fixtures.LNG) > 0.2) return new ArrayList<>();
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("Czechia");
            address.setAdminArea("Prague");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = PragueGeocoder.class)
    public void locationMonitoringWritesFixesToProfileThenToRunningInvite() throws Exception {
        Fixtures.person(ANNA, "Anna", Person.GENDER_GIRL, 26, VIENNA_LAT, VIENNA_LNG);
        // Saved with a time 3600 seconds ahead of now, in Unix seconds.
        Utils.saveInvite(app, new Invite("inv1", ANNA, BOB, System.currentTimeMillis() / 1000 + 3600));
        Fixtures.idle();

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.startMonitorLocation(screen);
        // Without the fine location permission, no service starts and only that permission is
        // requested.
        assertNull(shadowOf(screen).getNextStartedService());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same call succeeds once the permission is granted.
        Utils.startMonitorLocation(screen);
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(LocationMonitoringService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is created and started by
        // hand.
        ServiceController<LocationMonitoringService> service = Robolectric.buildService(LocationMonitoringService.class, started).create().startCommand(0, 1);
        Fixtures.idle();

        // No invite on this device yet: the fix goes to the profile, with the country and region of the new position.
        fix(Fixtures.LAT, Fixtures.LNG);
        // The first fix lies inside PragueGeocoder's box, which is where the country and region
        // asserted below come from.
        Person saved = read("users/" + ANNA).getValue(Person.class);
        assertEquals(Fixtures.LAT, saved.getLat(), 1e-4);
        assertEquals(Fixtures.LNG, saved.getLng(), 1e-4);
        assertEquals("Czechia", saved.getLocationCountry());
        assertEquals("Prague", saved.getLocationRegion());

        // A date begins while the service runs: Anna's profile says so from now on.
        Utils.updatePersonById(ANNA, Person.FIELD_IS_ON_INVITE, true);
        // The running invite, this device its recipient: the invite's recipient fields, not the profile.
        Utils.setStringPreference(app, Constants.EXTRA_INVITE_ID, "inv1");
        Utils.setBooleanPreference(app, Constants.EXTRA_INVITE_IS_SENDER, false);
        fix(Fixtures.LAT + 0.01, Fixtures.LNG);
        Invite invite = read("invites/inv1").getValue(Invite.class);
        assertEquals(Fixtures.LAT + 0.01, invite.getRecipientLat(), 1e-4);
        // The sender fields stay 0, and the profile keeps the first fix even though isOnInvite is
        // now true: with an invite id stored, the fix goes to the invite.
        assertEquals(0f, invite.getSenderLat(), 0f);
        assertEquals(Fixtures.LAT, read("users/" + ANNA).getValue(Person.class).getLat(), 1e-4);
        assertTrue(read("users/" + ANNA).getValue(Person.class).getIsOnInvite());

        // Flipping the stored role sends the next fix to the sender fields of the same invite.
        Utils.setBooleanPreference(app, Constants.EXTRA_INVITE_IS_SENDER, true);
        fix(Fixtures.LAT + 0.02, Fixtures.LNG);
        assertEquals(Fixtures.LAT + 0.02, read("invites/inv1").getValue(Invite.class).getSenderLat(), 1e-4);

        // Stopped: later fixes are not written.
        service.destroy();
        // After destroy, senderLat stays at the LAT + 0.02 fix, so the service no longer writes.
        fix(Fixtures.LAT + 0.03, Fixtures.LNG);
        assertEquals(Fixtures.LAT + 0.02, read("invites/inv1").getValue(Invite.class).getSenderLat(), 1e-4);
    }

    @Test
    public void ongoingDateNotificationShowsThePersonAndGoesAwayOnStop() throws Exception {
        Person bob = Fixtures.person(BOB, "Bob", Person.GENDER_GUY, 30, Fixtures.LAT, Fixtures.LNG);
        // Puts a file behind bob.getAvatarFullUrl, which the large-icon assertion depends on.
        storePhoto(BOB, BOB + "_1.jpg");
        Invite invite = new Invite("inv1", ANNA, BOB, System.currentTimeMillis() / 1000 + 3600);
        invite.setPlaceName("Café Louvre");
        invite.setRecipientName("Bob");
        invite.setRecipientPhoto(bob.getAvatarFullUrl());
        invite.setSenderName("Anna");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // This only records a start intent for LocationProviderService; the service is run by hand
        // two lines down.
        InviteUtils.startForegroundService(invite, screen);
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(LocationProviderService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationProviderService> service = Robolectric.buildService(LocationProviderService.class, started).create().startCommand(0, 1);
        // The notification shows up asynchronously, so the test waits for id 1001 before reading
        // it.
        Fixtures.await(() -> shadowOf(notifications).getNotification(1001) != null);

        // Shown as the service's foreground notification, with Bob's photo.
        Notification shown = shadowOf(notifications).getNotification(1001);
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Dating with Bob in Café Louvre", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.getLargeIcon());
        Intent target = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DatePrepLocationActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("inv1", target.getStringExtra(Constants.EXTRA_INVITE_ID));

        // The system lists the service as running; the date ends and the app stops it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationProviderService.class);
        // The ActivityManager shadow now reports LocationProviderService as running while
        // stopForegroundService is called.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        InviteUtils.stopForegroundService(screen);
        Intent stop = shadowOf(screen).getNextStartedService();
        assertEquals(Constants.ACTION_STOP, stop.getAction());
        // The stop intent comes in as a second start command with startId 2. The service then
        // stops itself and notification 1001 is gone.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(1001));
    }

    @Test
    public void pushBecomesSystemNotificationInBackgroundAndBannerInFront() throws Exception {
        Person anna = Fixtures.person(ANNA, "Anna", Person.GENDER_GIRL, 26, Fixtures.LAT, Fixtures.LNG);
        Person bob = Fixtures.person(BOB, "Bob", Person.GENDER_GUY, 30, Fixtures.LAT, Fixtures.LNG);
        storePhoto(BOB, BOB + "_1.jpg");

        // The token of this device reaches Anna's record.
        Robolectric.buildService(NotificationFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // Waits for the token write to finish before the record is read back.
        Fixtures.idle();
        anna = read("users/" + ANNA).getValue(Person.class);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), anna.getTokensAndroid());

        // Bob cancels the date while Anna's app is in the background.
        appInFront(false);
        // One service instance handles both pushes in this test.
        NotificationFirebaseMessagingService messaging = Robolectric.buildService(NotificationFirebaseMessagingService.class).create().get();
        // push() sends through the app and replays the sent payload, so the text and the target
        // come from the app's own data.
        messaging.onMessageReceived(push(anna, bob, "MeetCity.Messaging.invite.canceled"));
        Fixtures.await(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("MeetCity", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob canceled the date", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.getLargeIcon());
        // The channel named by the notification must exist in the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        Intent target = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(InviteCanceledActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("inv1", target.getStringExtra(Constants.EXTRA_INVITE_ID));
        assertEquals(BOB, target.getStringExtra(Constants.PEOPLE_ID));
        // Clears the tray so the foreground case can show that no system notification is added.
        notifications.cancelAll();

        // In front, on the people list: a banner, which opens Bob's profile.
        appInFront(true);
        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        // Lets PeopleActivity finish its startup work before the push arrives.
        Fixtures.idle();
        messaging.onMessageReceived(push(anna, bob, "MeetCity.Messaging.like"));
        Fixtures.await(() -> people.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView banner = people.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("MeetCity\nBob likes you", banner.getText().toString());
        // In front, the push gives a banner only, with no system notification.
        assertEquals(0, shadowOf(notifications).size());
        ((View) banner.getParent().getParent()).performClick();
        // The click went to the snackbar layout, two levels above its text view, and it started
        // the PeopleDetailActivity asserted below.
        Intent opened = shadowOf(people).getNextStartedActivity();
        assertEquals(PeopleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(BOB, opened.getStringExtra(Constants.PEOPLE_ID));
    }

    @Test
    public void pushesHonourNotificationsSettingAndPickTheirScreen() throws Exception {
        // A push before Anna's record exists: no settings to honour, nothing shown.
        Robolectric.buildService(NotificationFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("messageType", "MeetCity.Messaging.like")));
        // With no record for the signed-in user yet, no notification is shown.
        Fixtures.idle();
        assertEquals(0, shadowOf(notifications).size());

        Person anna = Fixtures.person(ANNA, "Anna", Person.GENDER_GIRL, 26, Fixtures.LAT, Fixtures.LNG);
        Person bob = Fixtures.person(BOB, "Bob", Person.GENDER_GUY, 30, Fixtures.LAT, Fixtures.LNG);
        // With no photo to load, nothing holds a notification back, and each check after idle
        // finds it.
        bob.setPhotos(new ArrayList<>()); // no photo to load: each notification shows at once
        // Saved with this device's token, so the to-address check in push() matches.
        anna.setTokensAndroid(FirebaseInstanceId.getInstance().getToken());
        Utils.savePerson(anna);
        appInFront(false);
        NotificationFirebaseMessagingService messaging = Robolectric.buildService(NotificationFirebaseMessagingService.class).create().get();

        // Each push type is paired with the screen its notification must open.
        String[][] targets = {
                {"MeetCity.Messaging.invite.finished", FeedbackActivity.class.getName()},
                {"MeetCity.Messaging.invite.checkedIn", DatePrepLocationActivity.class.getName()},
                {"MeetCity.Messaging.invite.message", SendMessageActivity.class.getName()},
                {"MeetCity.Messaging.coins.charge", CoinsHistoryActivity.class.getName()},
        };
        for (String[] type : targets) {
            messaging.onMessageReceived(push(anna, bob, type[0]));
            Fixtures.idle();
            // Every push here is read from notification id 0, which holds the target of the newest
            // push.
            Intent target = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
            // The push type is the failure message, so a failure names the case.
            assertEquals(type[0], type[1], target.getComponent().getClassName());
        }
        // A like from Carl after Bob's: the notification opens Carl's profile.
        Person carl = Fixtures.person("fb100000000000003", "Carl", Person.GENDER_GUY, 33, Fixtures.LAT, Fixtures.LNG);
        carl.setPhotos(new ArrayList<>());
        messaging.onMessageReceived(push(anna, bob, "MeetCity.Messaging.like"));
        messaging.onMessageReceived(push(anna, carl, "MeetCity.Messaging.like"));
        Fixtures.idle();
        // The second like took id 0 after the first, so Carl's id is the one in the intent.
        assertEquals(carl.getUserId(), shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getStringExtra(Constants.PEOPLE_ID));
        notifications.cancelAll();

        // Anna turns notifications off in the settings: neither a notification nor a banner.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Fixtures.idle();
        // Toggling the switch writes notifications false to the user's record, as the next
        // assertion checks.
        settings.findViewById(R.id.swNotifications).performClick();
        Fixtures.idle();
        assertFalse(read("users/" + ANNA).getValue(Person.class).isNotifications());
        // In the background with the setting off, no system notification appears.
        messaging.onMessageReceived(push(anna, bob, "MeetCity.Messaging.like"));
        Fixtures.idle();
        assertEquals(0, shadowOf(notifications).size());
        appInFront(true);
        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        // In front with the setting off, no banner appears either, so the setting is checked on
        // both paths.
        messaging.onMessageReceived(push(anna, bob, "MeetCity.Messaging.like"));
        Fixtures.idle();
        assertNull(people.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void reminderScheduledInBackgroundCancelledOnReturnAndRunWithinHours() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Nothing is scheduled while a screen is in front.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(UserDoesNotRunAppJob.TAG).isEmpty());

        // The last screen goes to the background.
        appInFront(false);
        long before = System.currentTimeMillis();
        // Stopping the screen while the process reports as cached schedules one reminder and
        // stores a close time in milliseconds, at least as late as before.
        screen.pause().stop();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(UserDoesNotRunAppJob.TAG).size());
        assertTrue(Utils.getLongPreference(app, Constants.APP_CLOSED_TIMESTAMP) >= before);

        // Back: cancelled, the closed time cleared.
        appInFront(true);
        // Coming back cancels the job and resets the close time to 0.
        screen.start().resume();
        assertTrue(JobManager.instance().getAllJobRequestsForTag(UserDoesNotRunAppJob.TAG).isEmpty());
        assertEquals(0L, Utils.getLongPreference(app, Constants.APP_CLOSED_TIMESTAMP));

        // Away again, for three days: the job runs at noon and reminds.
        appInFront(false);
        screen.pause().stop();
        // Backdated 72 hours, so the closed-time condition holds when the job runs.
        Utils.setLongPreference(app, Constants.APP_CLOSED_TIMESTAMP, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(72));
        // Noon local time falls inside the hours the reminder accepts.
        localHour(12);
        assertEquals(Job.Result.SUCCESS, runReminder());
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals("Don't hesitate to invite the best people nearby!", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));
        assertEquals(PeopleActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderKeepsToHoursDailyCapAndClosedTime() throws Exception {
        // Closed 72 hours ago, so in this test only the hour and the daily cap decide.
        Utils.setLongPreference(app, Constants.APP_CLOSED_TIMESTAMP, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(72));

        // Neither 3:00 nor 23:00 is in the allowed hours, so neither run notifies.
        localHour(3);
        runReminder();
        localHour(23);
        runReminder();
        assertEquals(0, shadowOf(notifications).size());

        localHour(12);
        runReminder();
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        // A second run on the same day is held back by the cap of one reminder a day.
        runReminder();
        assertEquals("daily cap", 0, shadowOf(notifications).size());

        // The last reminder was yesterday: a new day, a new reminder.
        Utils.setLongPreference(app, Constants.NOTIFICATION_BACKGROUND_LAST_TIMESTAMP, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        // A last-reminder time a day old counts as a new day, so one reminder appears again.
        runReminder();
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();

        // Closed only a day ago: too early.
        Utils.setLongPreference(app, Constants.NOTIFICATION_BACKGROUND_LAST_TIMESTAMP, 0L);
        // With the last-reminder time back at 0, only the close time can block this run: 24 hours
        // is too early where 72 was not.
        Utils.setLongPreference(app, Constants.APP_CLOSED_TIMESTAMP, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24));
        runReminder();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void diagnosticsLogsLastLocationsAndEventServiceCancelsJobs() {
        // Gives the device a last known position at the fixture point for TestActivity to log.
        Fixtures.location(Fixtures.LAT, Fixtures.LNG);
        TestActivity denied = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // Answers request code 1 with -1, PackageManager.PERMISSION_DENIED. The screen then toasts
        // and logs no updateTextView line.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("Location Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(logs("updateTextView").isEmpty());

        shadowOf(denied.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second TestActivity, built after the permission is granted, reads and logs the last
        // locations.
        Robolectric.buildActivity(TestActivity.class).setup();
        Fixtures.idle();
        // The position logged by updateTextView contains the fixture latitude.
        assertTrue(logs("updateTextView").get(0).contains("50.087"));
        assertEquals("onSuccess: true", logs("onSuccess: ").get(0));
        assertTrue(logs("onSuccess providerGps").get(0).contains("gps"));
        assertTrue(logs("onSuccess providerNetwork").get(0).contains("network"));

        // A reminder is scheduled first, so the check after destroy shows that the EventService
        // teardown removed it.
        UserDoesNotRunAppJob.schedulePeriodic();
        ServiceController<EventService> events = Robolectric.buildService(EventService.class).create().startCommand(0, 1);
        assertFalse(JobManager.instance().getAllJobRequestsForTag(UserDoesNotRunAppJob.TAG).isEmpty());
        events.destroy();
        // After destroy, no job request of any tag is left.
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
    }

    // ---- helpers ----

    /** A new device fix, a fastest interval after the last one. */
    private static void fix(double lat, double lng) {
        // Advances looper time by three minutes before each fix. SystemClock moves with it, so
        // elapsedRealtimeNanos grows from call to call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        LocationManager manager = (LocationManager) Fixtures.context().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed time come from the current clocks, so the fix reads
        // as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Turned on before the simulated fix is handed to the registered listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        Fixtures.idle();
    }

    /** What the OS reports of the app's process: in front, or cached in the background. */
    private void appInFront(boolean front) {
        // A single process entry for this package. Its importance is what the app reads to decide
        // whether it is in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                Process.myPid(), new String[]{app.getPackageName()});
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** The clock of the day: the local hour is now the given one. */
    private static void localHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Gives the UTC offset that makes the local hour equal hour, kept in -12..11. With UTC at
        // 20 and hour 12: floorMod(12 - 20 + 12, 24) = 4, and 4 - 12 = -8, so UTC-8 shows 12.
        int offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        // Replaces the JVM-wide default zone, which tearDown restores after each test.
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.HOURS.toMillis(offset), "Test"));
    }

    /** Runs the scheduled reminder as the job service does. */
    private static Job.Result runReminder() {
        // Schedules the job when none exists, as in tests that never send a screen to the
        // background.
        if (JobManager.instance().getAllJobRequestsForTag(UserDoesNotRunAppJob.TAG).isEmpty()) UserDoesNotRunAppJob.schedulePeriodic();
        int id = JobManager.instance().getAllJobRequestsForTag(UserDoesNotRunAppJob.TAG).iterator().next().getJobId();
        // Runs the stored request through JobProxy.Common with a PlatformJobService context
        // instead of calling the job directly.
        JobProxy.Common common = new JobProxy.Common(Robolectric.buildService(PlatformJobService.class).create().get(), new JobCat(BackgroundTest.class), id);
        Job.Result result = common.executeJobRequest(common.getPendingRequest(true, true), null);
        // Scheduled again after each run, so the next runReminder call finds a request under the
        // tag.
        UserDoesNotRunAppJob.schedulePeriodic();
        return result;
    }

    /** Sends the push as the app does and builds the message FCM would deliver from what the stand-in kept. */
    private static RemoteMessage push(Person to, Person from, String type) throws Exception {
        List<String> kept = WebStandIn.fcmMessages();
        // The count before sending lets the wait below end once the new message is recorded.
        int before = kept.size();
        Utils.sendNotification(to, from, type, "inv1");
        Fixtures.await(() -> kept.size() > before);
        // The newest kept message is the one this call produced.
        JsonObject message = new Gson().fromJson(kept.get(kept.size() - 1), JsonObject.class);
        // The message must be addressed to the recipient's stored Android token.
        assertEquals(to.getTokensAndroid(), message.get("to").getAsString());
        // Only the data object becomes the string map that RemoteMessage takes, so the service
        // sees just what the app put in data.
        Map<String, String> data = new Gson().fromJson(message.get("data"), new TypeToken<Map<String, String>>() {
        }.getType());
        return new RemoteMessage(data);
    }

    /** A photo file in the storage stand-in, as the profile screen uploads it. */
    private static void storePhoto(String uid, String filename) throws Exception {
        // The path is relative to the working directory of the test run.
        try (FileInputStream png = new FileInputStream("stubs/web/images/prg-cafe.png")) {
            // Stored under <uid>/<filename> below Constants.FIREBASE_STORAGE, the path that Photo
            // describes.
            FirebaseStorage.getInstance().getReferenceFromUrl(Constants.FIREBASE_STORAGE).child(uid).child(filename).putStream(png);
        }
    }

    /**
     * Collects messages under Constants.TAG that start with prefix, in log order; the list is
     * empty when none match.
     */
    private static List<String> logs(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.TAG)) {
            if (item.msg.startsWith(prefix)) found.add(item.msg);
        }
        return found;
    }
}
