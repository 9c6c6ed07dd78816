/*
 * Runs the screen between an accepted meeting and its end: a map showing both participants and the
 * meeting place, a countdown or elapsed-time clock, and controls to check in, modify, cancel or
 * finish. onResume attaches a Firebase value listener to the invite. Each invite change either
 * routes a cancelled or finished state to another screen, or redraws the place marker and clock
 * and then chains a sender listener into a recipient listener. That listener places the person
 * markers, writes the info line and may offer check-in. Map and location-client callbacks can
 * arrive in either order, so onMapReady and onConnected each finish the location-button setup once
 * both exist. onPause removes the database listeners and the countdown, and onInviteUpdate
 * rebuilds them when onResume finds a network.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.dialogs.CancelMeetingDialog;
import com.talnerix.meetcity.dialogs.ConfirmCheckinDialog;
import com.talnerix.meetcity.dialogs.FinishInviteDialog;
import com.talnerix.meetcity.dialogs.FinishMeetingDialog;
import com.talnerix.meetcity.dialogs.NotCheckInDialog;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.InviteModifyListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.model.Place;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the map, location-client, marker, camera, notification, invite and dialog callbacks
 * itself, so every listener registered in onCreate, onMapReady and the database queries points
 * back at this one activity instance.
 */
public class DatePrepLocationActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraIdleListener,
        LocalNotificationListener,
        PersonsListener,
        InviteListener,
        InviteModifyListener,
        FinishInviteDialog.OnFinishInvite,
        ConfirmCheckinDialog.OnConfirmCheckinClick,
        FinishMeetingDialog.OnConfirmFinishClick

{

    @BindView(R.id.tvToolbarName)
    TextView tvToolbarName;

    @BindView(R.id.toolbar)
    Toolbar toolbarMain;

    @BindView(R.id.toolbarCancel)
    Toolbar toolbarCancel;

    @BindView(R.id.rlCancelWrapper)
    RelativeLayout rlCancelWrapper;

    @BindView(R.id.llCancelWrapper)
    LinearLayout llCancelWrapper;

    @BindView(R.id.tvInfoLine)
    TextView tvInfoLine;

    @BindView(R.id.toolbarModifyDate)
    Toolbar toolbarModifyDate;

    @BindView(R.id.rlModifyDateWrapper)
    RelativeLayout rlModifyDateWrapper;

    @BindView(R.id.llModifyDateWrapper)
    LinearLayout llModifyDateWrapper;

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;

    @BindView(R.id.chMeetTime)
    Chronometer chMeetTime;

    @BindView(R.id.tvMeetTime)
    TextView tvMeetTime;

    @BindView(R.id.etModifyPlace)
    EditText etModifyPlace;

    @BindView(R.id.etModifyTime)
    EditText etModifyTime;

    @BindView(R.id.btnDateDetails)
    Button btnDateDetails;

    @BindView(R.id.btnCheckInMe)
    Button btnCheckInMe;

    @BindView(R.id.btnCheckIn)
    Button btnCheckIn;

    @BindView(R.id.rgCancel)
    RadioGroup rgCancel;

    @BindView(R.id.llCheckIn)
    LinearLayout llCheckIn;

    @BindView(R.id.llAfterCheekin)
    LinearLayout llAfterCheekin;

    @BindView(R.id.llModifyCancel)
    LinearLayout llModifyCancel;

    @BindView(R.id.rlDateBackground)
    RelativeLayout rlDateBackground;

    /**
     * Kept as a field so anonymous listeners and tasks can pass the activity as a Context without
     * qualifying this.
     */
    private FragmentActivity activity = this;
    /**
     * Current user id, compared against the invite's sender and recipient ids throughout to decide
     * which role this device plays.
     */
    private String meID;
    private GoogleApiClient googleApiClient;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Collects the place and both participant positions for the one-time camera fit in
     * onPersonsUpdate; it is never reset, so every invite update adds the place again.
     */
    private LatLngBounds.Builder bounds;
    /**
     * Formats picked dates for etModifyTime and the stored preference; onDataChange builds its own
     * formatter with the same pattern.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);

    /**
     * Marker slots. The sender slot always shows the viewer and the recipient slot the other
     * participant, whichever role each holds in the invite.
     */
    private Marker markerSender;
    private Marker markerRecipient;
    private Marker markerPlace;
    private Marker markerMe;
    private Marker markerOther;

    /**
     * Read from the launching intent in onInviteUpdate and passed on to every screen opened from
     * here.
     */
    private String inviteID;
    /**
     * Kept alongside the matching Query fields so onPause can detach exactly the listener
     * instances it attached.
     */
    private ValueEventListener inviteListener;
    private ChildEventListener newInviteListener;

    private String senderID;
    private String recipientID;
    /**
     * personNotifySender is always the viewer and personNotifyRecipient the other participant;
     * notifications and createNewInvite rely on that orientation rather than on the invite's
     * roles.
     */
    private Person personSender;
    private Person personRecipient;
    private Person personMe;
    private Person personOther;
    private Person personNotifySender;
    private Person personNotifyRecipient;

    private int pinMeSize;
    private int pinOtherHeight;
    private int pinOtherWidth;
    /**
     * Which side the my-location button sits on; moveMyLocationButton flips it each time a marker
     * overlaps the button.
     */
    private boolean isMyLocationRightPosition = true;
    /**
     * Counts consecutive 90-degree rotations made by rotateMapIfIntersectionExist; it stops at 4
     * and is then reset to 0.
     */
    private int effortMapRotate = 0;

    /**
     * Tick period in milliseconds for the pre-meeting countdown, so the text refreshes once a
     * second.
     */
    private int interval = 1000;
    private CountDownTimer countDownTimer;
    /**
     * Latest snapshot of the invite. It stays null until the first onDataChange, and most handlers
     * assume that snapshot has already arrived.
     */
    private Invite invite = null;

    private LocalNotificationReceiver notificationReceiver;
    /**
     * Set by onActivityResult. While true, invite updates keep the chosen place name in
     * etModifyPlace instead of restoring the stored one.
     */
    private boolean isReturnFromPlaceSelectorActivity = false;
    private Place selectedPlace;

    /**
     * Used as both the bundle-extra key and the parcelable key when reading the place selector's
     * result.
     */
    public static String REQUEST_VENUE_RESULT = "REQUEST_VENUE_RESULT";

    /**
     * Null until the matching marker has been added to the map. A non-null value makes later
     * updates move the existing marker instead of loading a new icon.
     */
    private MarkerOptions markerSenderOptions = null;
    private MarkerOptions markerRecipientOptions = null;
    private MarkerOptions markerPlaceOptions = null;

    /**
     * Place position taken from every invite update; person positions come from the person
     * listeners.
     */
    private LatLng placeLatLng = null;
    private LatLng personOtherLatLng = null;
    /**
     * The map's my-location button view, found in onConnected. It stays null until then, which
     * makes the overlap checks return false.
     */
    private View locationButton;

    private ValueEventListener senderListener;
    private ValueEventListener recipientListener;

    /**
     * Each query is kept so onPause, and re-registration, can remove its listener from the same
     * reference.
     */
    private Query senderQuery;
    private Query recipientQuery;
    private Query inviteQuery;
    private Query newInviteQuery;
    /**
     * Date picked in showDataPicker. It stays null until a date is chosen, and updateModifyDate
     * and createNewInvite read it.
     */
    private Date newInviteDate;

    /**
     * True when launched back from the check-in screen; it only picks the panel shown before the
     * first invite update.
     */
    private boolean isFromCheckinScreen = false;
    /**
     * Makes the camera fit to all three positions happen once per activity instance, on the first
     * complete persons update.
     */
    private boolean isFirstRun = false;

    /**
     * Loading dialog shown in onResume and dismissed by the recipient listener, by any
     * cancellation callback, or in onPause.
     */
    private ProgressDialog dlg = null;
    /**
     * Persistent offline snackbar from onResume. It is dismissed the next time onResume finds a
     * network.
     */
    private Snackbar sbInfinity = null;
    private String TAG = Constants.TAG;

    private MyApplication app;
    /**
     * Once created it is never cleared, so the confirm-check-in dialog appears at most once per
     * activity instance.
     */
    private ConfirmCheckinDialog dlgConfirmCheckin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags must be set before setContentView, so they precede the layout
        // inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_prep_location);
        // Binding must follow setContentView, because the @BindView fields are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        Utils.logOutOnError(activity);

        // The pin sizes read here come from integer resources, so they are device-independent
        // units decided by the resources.
        bounds = new LatLngBounds.Builder();
        pinMeSize = getResources().getInteger(R.integer.pinMeSize);
        pinOtherHeight = getResources().getInteger(R.integer.pinOtherHeight);
        pinOtherWidth = getResources().getInteger(R.integer.pinOtherWidth);
        meID = Utils.getFirebaseUserId();

        isFromCheckinScreen = getIntent().getBooleanExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);

        // Chooses the starting panel from the intent; once the first invite arrives, onDataChange
        // overrides it from isBothCheckined.
        if(isFromCheckinScreen) {
            llModifyCancel.setVisibility(View.GONE);
            llAfterCheekin.setVisibility(View.VISIBLE);
        } else {
            llModifyCancel.setVisibility(View.VISIBLE);
            llAfterCheekin.setVisibility(View.GONE);
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map arrives asynchronously in onMapReady; until then map is null.
        mapFragment.getMapAsync(this);

        // The client is connected in onStart and disconnected in onStop, and onConnected does the
        // location-button setup.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        notificationReceiver = new LocalNotificationReceiver();
        // The receiver forwards each local broadcast to onLocalNotificationUpdate; it is
        // registered in onResume and unregistered in onPause.
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        // The test check-in button is shown only when the constant SHOW_CHECKIN_ME_BUTTON enables
        // it.
        btnCheckInMe.setVisibility(Constants.SHOW_CHECKIN_ME_BUTTON ? View.VISIBLE : View.GONE);

        // Ensures the first complete persons update fits the camera.
        isFirstRun = true;
        app = (MyApplication) activity.getApplication();
    }

    /**
     * Every resume rebuilds the data flow. With a network it shows a blocking loading dialog and
     * attaches the invite listener; without one it only shows a persistent snackbar and attaches
     * nothing.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register to receive local notifications.
        IntentFilter intentFilter = new IntentFilter(
                Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver,
                intentFilter);

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);
        Utils.startMonitorLocation(activity);

        // The dialog is not cancelable, so the screen stays blocked until a listener callback or
        // onPause dismisses it.
        if (Utils.isNetworkConnected(activity)) {
            dlg = new ProgressDialog(activity);
            dlg.setMessage(getResources().getString(R.string.loading));
            dlg.setCancelable(false);
            dlg.show();

            if(sbInfinity != null) {
                sbInfinity.dismiss();
            }

            // Fill All persons on Map
            onInviteUpdate();
        } else {
            // Offline: no listeners are attached, so the map stays as it was until a later resume
            // with a network.
            sbInfinity = Utils.checkInternetPersist(activity);
        }
    }

    /**
     * Undoes everything onResume and the listener chain set up: broadcasts, the loading dialog,
     * all four database listeners, the countdown, and a running chronometer.
     */
    @Override
    public void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        if(dlg != null) {
            dlg.dismiss();
        }

        if(senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }

        if(recipientQuery != null) {
            recipientQuery.removeEventListener(recipientListener);
        }

        if(inviteQuery != null) {
            inviteQuery.removeEventListener(inviteListener);
        }

        if(newInviteQuery != null) {
            newInviteQuery.removeEventListener(newInviteListener);
        }

        // Nulling the timer matters, because startDate only acts while countDownTimer is non-null.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Stores base minus now, which is the negative elapsed time in milliseconds. For example,
        // a base 90,000 ms in the past stores -90,000. doOnFinishInvite later resets this
        // preference to 0.
        if(isChronometerVisible()) {
            long countUp = (chMeetTime.getBase() - SystemClock.elapsedRealtime());
            Log.d(TAG, "onPause: " + countUp);
            Utils.setLongPreference(activity,Constants.EXTRA_COUNTER_UP_TIMER, countUp);
            chMeetTime.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the location client to the visible
        // lifetime.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

    }

    /**
     * Reattaches a value listener on invites/<inviteID>. Each snapshot routes cancelled and
     * finished states away, otherwise refreshes the place marker, circle, clock, modify fields and
     * panel, and then triggers onPersonsUpdate.
     */
    @Override
    public void onInviteUpdate() {
        // The id is re-read from the intent on each call, so the listener always follows the
        // invite that launched this screen.
        inviteID = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);

        // get updated info about invite
        Log.d(Constants.TAG, "----inviteListener: " + inviteID);
        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // A missing or unreadable node yields null, which skips everything below and shows
                // an error toast.
                invite = dataSnapshot.getValue(Invite.class);
                if (invite != null) {
                    Log.d(Constants.TAG, "DatePrepLocationActivity invite: " + invite);

                    placeLatLng = new LatLng(invite.getPlaceLat(), invite.getPlaceLng());


                    // A cancel by either side sends the cancelling side to the people list and the
                    // other side to the cancel screen. The finished state ends the invite and opens
                    // feedback.
                    switch (invite.getState()) {
                        case Invite.STATE_DATING_CANCELED_SENDER:
                            if (meID.equals(invite.getSenderID())) {
                                gotoNearByList();
                            } else {
                                gotoCancel();
                            }
                            break;
                        case Invite.STATE_DATING_CANCELED_RECIPIENT:
                            if (meID.equals(invite.getRecipientID())) {
                                gotoNearByList();
                            } else {
                                gotoCancel();
                            }
                            break;
                        // Finished: the viewer's person is taken off the invite, the local invite
                        // is cleared, and the feedback screen opens and this activity finishes.
                        case Invite.STATE_FINISHED:
                            changePersonState();
                            Invite.clearInvite(activity);
                            gotoFeedback();
                            break;
                    }

                    // After the finished state this activity has already asked to finish, so the
                    // map and timers are not rebuilt for a finished invite.
                    if(invite.getState() != Invite.STATE_FINISHED ) {
                        // Place Image on map
                        if (markerPlaceOptions == null) {
                            // Place Image on map
                            GlideApp.with(activity.getApplicationContext())
                                    .load(invite.getPlaceImage())
                                    .apply(app.getGlideCircleCrop())
                                    .listener(new RequestListener<Drawable>() {
                                        // On image failure the logo drawable is used, so the place
                                        // marker is still added; both paths tag the marker with
                                        // the place id that onMarkerClick matches.
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            Log.d(Constants.TAG, "onLoadFailed: " + e.toString());
                                            markerPlaceOptions = new MarkerOptions()
                                                    .position(placeLatLng)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(Utils.getBitmapForPlaceMarker(activity, getResources().getDrawable(R.drawable.logo), invite)))
                                            ;
                                            markerPlace = map.addMarker(markerPlaceOptions);
                                            markerPlace.setTag(invite.getPlaceId());
                                            // Returning false lets Glide carry on with its normal
                                            // handling after the marker has been built.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                            markerPlaceOptions = new MarkerOptions()
                                                    .position(placeLatLng)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(Utils.getBitmapForPlaceMarker(activity,resource, invite)));
                                            markerPlace = map.addMarker(markerPlaceOptions);
                                            markerPlace.setTag(invite.getPlaceId());
                                            return false;
                                        }
                                    })
                                    .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                                    .submit();
                        } else {
                            // The marker already exists from an earlier update, so only its
                            // position follows the invite.
                            markerPlace.setPosition(placeLatLng);
                        }
                        bounds.include(placeLatLng);

                        // The place radius is drawn as a faint filled circle of
                        // Constants.MEET_PLACE_RADIUS metres around the meeting point.
                        CircleOptions circleOptions = new CircleOptions()
                                .center(placeLatLng)
                                .strokeColor(Color.argb(20, 42, 134, 181))// first value is alpha (0 complete transparency, 255 - no transparency)
                                .fillColor(Color.argb(20, 42, 134, 181))
                                .radius(Constants.MEET_PLACE_RADIUS);
                        map.addCircle(circleOptions);

                        // Before the meeting: neither both-checked-in nor date-started, so a
                        // countdown text replaces the chronometer.
                        if(!invite.isBothCheckined() && !invite.isDateStart()) {
                            tvMeetTime.setVisibility(View.VISIBLE);
                            chMeetTime.setVisibility(View.GONE);

                            Log.d(TAG, "onDataChange: BEFORE DATE");
                            // Set starting text representation of time
                            long today = Utils.getTrueTimeInMilliSeconds();
                            // The invite stores seconds. For example, scheduled 1,000,000 s is
                            // 1,000,000,000 ms; with now at 999,400,000 ms, diff is 600,000 ms, a
                            // 10-minute countdown. Math.abs keeps diff positive even after the
                            // scheduled time.
                            long scheduledMillis = invite.getScheduled() * 1000L;
                            long diff = Math.abs(scheduledMillis - today);
                            tvMeetTime.setText(Utils.getDateFromMillis(diff));
                            Log.d(TAG, "onDataChange: BEFORE DATE today " + today);
                            Log.d(TAG, "onDataChange: BEFORE DATE scheduled " + scheduledMillis);
                            Log.d(TAG, "onDataChange: BEFORE DATE diff " + diff);

                            // Start Countdown; the one an earlier update started is cancelled
                            if(countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            // When the countdown reaches zero, onFinish calls startDate, which
                            // switches to the running chronometer.
                            countDownTimer = new CountDownTimer(diff, interval) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    tvMeetTime.setText(Utils.getDateFromMillis(millisUntilFinished));
                                }

                                @Override
                                public void onFinish() {
                                    startDate();
                                }
                            };

                            countDownTimer.start();

                        } else { // START DATE
                            // Meeting running: the chronometer counts up from the start time
                            // instead of counting down.
                            Log.d(TAG, "onDataChange: START DATE");

                            // Converts a true wall-clock time into the elapsedRealtime base the
                            // Chronometer needs. For example, with true now at 50,000,000 ms and
                            // elapsedRealtime at 2,000,000, offset is 48,000,000; a start of
                            // 49,400,000 gives base 1,400,000, which is 600,000 ms ago, so the
                            // clock shows 10:00.
                            long offset = Utils.getTrueTimeInMilliSeconds() - SystemClock.elapsedRealtime();
                            // With both checked in, the later of the sender's check-in time and
                            // countdownStartedAt (seconds) is the start; otherwise the scheduled
                            // time is.
                            long meetingStart = invite.isBothCheckined() ?
                                    (Math.max(invite.getSenderCheckinedTime(), invite.getCountdownStartedAt())) * 1000L
                                            :
                                    invite.getScheduled() * 1000L;
                            tvMeetTime.setVisibility(View.GONE);
                            chMeetTime.setVisibility(View.VISIBLE);

                            chMeetTime.setBase(meetingStart - offset);
                            chMeetTime.start();
                        }

                        // Keeps a place picked in the selector from being overwritten by the
                        // stored place on every invite update.
                        if (isReturnFromPlaceSelectorActivity) {
                            etModifyPlace.setText(selectedPlace.getName());
                        } else {
                            etModifyPlace.setText(invite.getPlaceName());

                            // Shows the scheduled time, which is stored in seconds, in the
                            // Constants.DATE_FORMAT pattern.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(invite.getScheduled() * 1000L);

                            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT);

                            etModifyTime.setText(sdf.format(calendar.getTime()));
                        }

                        // Once both have checked in, the modify and cancel controls give way to
                        // the after-check-in controls.
                        if (invite.isBothCheckined()) {
                            llModifyCancel.setVisibility(View.GONE);
                            llAfterCheekin.setVisibility(View.VISIBLE);
                        } else {
                            llModifyCancel.setVisibility(View.VISIBLE);
                            llAfterCheekin.setVisibility(View.GONE);
                        }

                        // The persons chain runs after every invite update, so markers and the
                        // info line always match the latest invite.
                        onPersonsUpdate();
                    }

                } else {
                    Utils.toast(activity, R.string.error_invite_null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Database failure only ends the loading state; nothing is retried.
                dlg.dismiss();
            }
        };

        // The listener stays attached until onPause removes it through inviteQuery.
        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }

    /**
     * Switches from countdown to a chronometer starting at zero. It does nothing unless a
     * countdown exists, which is the case only after the before-date branch ran in this resume. If
     * the viewer has not checked in, it shows a non-cancelable finish dialog.
     */
    private void startDate() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
            tvMeetTime.setText("00:00:00");
            tvMeetTime.setVisibility(View.GONE);
            chMeetTime.setVisibility(View.VISIBLE);
            chMeetTime.setBase(SystemClock.elapsedRealtime());

            chMeetTime.start();

            // The dialog is chosen by role: the sender's own check-in flag is checked for the
            // sender, and the recipient's for everyone else.
            if(invite.getState() != Invite.STATE_FINISHED) {
                if (meID.equals(invite.getSenderID())) {
                    if (!invite.isSenderCheckined()) {
                        FinishInviteDialog dialog = FinishInviteDialog.newInstance();
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dlg_finish_invite");
                    }
                } else {
                    if (!invite.isRecipientCheckined()) {
                        FinishInviteDialog dialog = FinishInviteDialog.newInstance();
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dlg_finish_invite");
                    }
                }
            }
        }
    }

    /*****************************
     * FinishInviteDialog.OnFinishInvite
     *****************************/

    @Override
    public void onFinishInvite() {
        // The state is set before saving, so the stored invite reads as finished.
        invite.setState(Invite.STATE_FINISHED);

        // Writes the finished state and related fields, then leaves for the feedback screen; no
        // notification is sent on this path.
        doOnFinishInvite();

        gotoFeedback();
    }

    /**
     * Clears the on-invite flag on the viewer's own Person record and saves it. The null checks
     * cover a finish that happens before the person listeners have delivered.
     */
    private void changePersonState() {
        if(meID.equals(invite.getSenderID())) {
            if(personSender != null) {
                personSender.setIsOnInvite(false);
                Utils.savePerson(personSender);
            }
        } else {
            if(personRecipient != null) {
                personRecipient.setIsOnInvite(false);
                Utils.savePerson(personRecipient);
            }

        }
    }

    /**
     * Shared end-of-meeting writes, run after the caller has set the final state. It frees the
     * viewer's person, stops the foreground counter service, stamps the finish time in seconds,
     * resets the stored chronometer value, clears the local invite and saves the invite with
     * whatever state it holds.
     */
    private void doOnFinishInvite() {
        changePersonState();

        InviteUtils.stopForegroundService(activity); // stop counter

        // store time when invite finished
        invite.setFinished(Utils.getTrueTimeInSeconds());

        Utils.setLongPreference(activity, Constants.EXTRA_COUNTER_UP_TIMER, 0);
        Invite.clearInvite(activity);
        Log.d(TAG, "saveInvite in doOnFinishInvite: ");
        // The save goes last, so the stored invite already carries the finished time and the
        // caller's state.
        Utils.saveInvite(activity, invite);
    }

    /*****************************
     * InviteModifyListener
     *****************************/

    @Override
    public void onInviteModifyUpdate() {
        // The range bounds are "<userId>_<state>" strings, so the query matches invites whose
        // recipientIndex is this user's id followed by a state between STATE_SENT and
        // STATE_DATING_BEGIN, compared as text.
        String startKey = String.format("%s_%d", meID, Invite.STATE_SENT);
        String endKey = String.format("%s_%d", meID, Invite.STATE_DATING_BEGIN);

        Log.d(Constants.TAG, ">>>onInviteModifyUpdate: ");
        newInviteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each matching child, including those present when the listener attaches, arrives
                // here once.
                Invite newInvite = dataSnapshot.getValue(Invite.class);
                Log.d(Constants.TAG, "DATE PREP NEW INVITE: " + newInvite);

                // The current invite also matches the range, so it is skipped by id; any other new
                // invite below STATE_DATING_MODIFIED replaces this screen.
                if (newInvite != null && !invite.getInviteID().equals(newInvite.getInviteID())) {

                    /** Check to earlier inherited invites */
                    if(newInvite.getState() < Invite.STATE_DATING_MODIFIED) {
                        // The new invite is opened with this one passed as its inherited invite,
                        // and this activity finishes.
                        Intent intent = new Intent(activity, InviteNewActivity.class);
                        intent.putExtra(Constants.EXTRA_INVITE_ID, newInvite.getInviteID());
                        intent.putExtra(Constants.EXTRA_INHERITED_INVITE_ID, invite.getInviteID());
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Detached in onPause through newInviteQuery.
        newInviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientIndex").startAt(startKey).endAt(endKey);
        newInviteQuery.addChildEventListener(newInviteListener);
    }

    /*****************************
     * PersonsListener
     *****************************/

    @Override
    public void onPersonsUpdate() {
        senderID = invite.getSenderID();
        recipientID = invite.getRecipientID();

        // The listener of an earlier invite update is removed before the field is overwritten.
        if(senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }

        // get SENDER INFO
        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Sender data is stored first; the recipient listener reads it when both are
                // available.
                personSender = dataSnapshot.getValue(Person.class);

                // A new recipient listener is made on every sender change, so the previous one is
                // removed before the field is overwritten.
                if(recipientQuery != null) {
                    recipientQuery.removeEventListener(recipientListener);
                }

                // get RECIPIENT INFO
                recipientListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // Every change to either person's record reruns the whole block below.
                        personRecipient = dataSnapshot.getValue(Person.class);

                        // Fill user on map
                        if (personSender != null && personRecipient != null) {
                            LatLng latLngSender = null;
                            LatLng latLngRecipient = null;
                            // A person on an invite is shown at the coordinates stored in the
                            // invite, otherwise at the person record's own location.
                            if(personSender.getIsOnInvite()) { // get from current invite
                                latLngSender = new LatLng(invite.getSenderLat(), invite.getSenderLng());
                            } else { // get from person
                                latLngSender = personSender.getLatLng();
                            }

                            if(personRecipient.getIsOnInvite()) { // get from current invite
                                latLngRecipient = new LatLng(invite.getRecipientLat(), invite.getRecipientLng());
                            } else { // get from person
                                latLngRecipient = personRecipient.getLatLng();
                            }

                            // The info line describes the other participant: the distance between
                            // the two before they check in, then that they have checked in, then
                            // that the meeting is on.
                            String infoLine = "";

                            // Viewer is the sender: the toolbar shows the recipient, and the Me
                            // and Other aliases are set from the sender side.
                            if (meID.equals(invite.getSenderID())) {
                                tvToolbarName.setText(personRecipient.getNameAge());
                                // Me and Other
                                personMe = personSender;
                                // The marker fields may still be null here, because icons load in
                                // background tasks; the load callbacks set markerMe again once a
                                // marker exists.
                                markerMe = markerSender;
                                personNotifySender = personMe;
                                personNotifyRecipient = personRecipient;

                                personOther = personRecipient;
                                personOtherLatLng = latLngRecipient;
                                markerOther = markerRecipient;

                                // The three branches cover every combination of the two check-in
                                // flags. The distance is computed from float copies of both
                                // coordinates.
                                if (!invite.isRecipientCheckined()) {
                                    float distance = Utils.calcDistance(
                                            (float) latLngSender.latitude,
                                            (float) latLngSender.longitude,
                                            (float) latLngRecipient.latitude,
                                            (float) latLngRecipient.longitude
                                    );
                                    infoLine = String.format(getResources().getString(R.string.invite_state_not_checkin), invite.getRecipientName(), distance);
                                } else if (invite.isRecipientCheckined() && !invite.isSenderCheckined()) {
                                    infoLine = String.format(getResources().getString(R.string.invite_state_checkin), invite.getRecipientName());
                                } else if (invite.isRecipientCheckined() && invite.isSenderCheckined()) {
                                    // Other Checkined
                                    infoLine = String.format(getResources().getString(R.string.invite_state_meeting), invite.getRecipientName());
                                }

                                tvInfoLine.setText(infoLine);

                            } else {
                                // Viewer is the recipient: the mirror of the sender branch, with
                                // roles swapped.
                                tvToolbarName.setText(personSender.getNameAge());
                                // Me and Other
                                personMe = personRecipient;
                                markerMe = markerRecipient;
                                personNotifySender = personRecipient;
                                personNotifyRecipient = personSender;

                                personOther = personSender;
                                personOtherLatLng = latLngSender;

                                markerOther = markerSender;

                                if (!invite.isSenderCheckined()) {
                                    float distance = Utils.calcDistance(
                                            (float) latLngSender.latitude,
                                            (float) latLngSender.longitude,
                                            (float) latLngRecipient.latitude,
                                            (float) latLngRecipient.longitude
                                    );
                                    infoLine = String.format(getResources().getString(R.string.invite_state_not_checkin), invite.getSenderName(), distance);
                                } else if (invite.isSenderCheckined() && !invite.isRecipientCheckined()) {
                                    infoLine = String.format(getResources().getString(R.string.invite_state_checkin), invite.getSenderName());
                                } else if (invite.isRecipientCheckined() && invite.isSenderCheckined()) {
                                    // Other Checkined
                                    infoLine = String.format(getResources().getString(R.string.invite_state_meeting), invite.getSenderName());
                                }

                                tvInfoLine.setText(infoLine);
                            }

                            ////////////////////
                            // MARKER SENDER //
                            ////////////////////

                            if(meID.equals(invite.getSenderID())) {
                                // Creates the viewer's marker in the sender slot on the first
                                // update and only moves it afterwards.
                                if (markerSenderOptions == null) {
                                    senderLoadMarkerPhoto(personSender, latLngSender);
                                } else {
                                    markerSender.setPosition(latLngSender);
                                }

                                ///////////////////////
                                // MARKER RECIPIENT //
                                ///////////////////////

                                if (markerRecipientOptions == null) {
                                    recipientLoadMarkerPhoto(personRecipient, latLngRecipient);
                                } else {
                                    markerRecipient.setPosition(latLngRecipient);
                                }
                            } else {
                                // For a recipient viewer the sender slot receives the recipient's
                                // data and the recipient slot the sender's, so the sender slot
                                // always shows the viewer.
                                if (markerSenderOptions == null) {
                                    senderLoadMarkerPhoto(personRecipient, latLngRecipient);
                                } else {
                                    markerSender.setPosition(latLngRecipient);
                                }

                                ///////////////////////
                                // MARKER RECIPIENT //
                                ///////////////////////

                                if (markerRecipientOptions == null) {
                                    recipientLoadMarkerPhoto(personSender, latLngSender);
                                } else {
                                    markerRecipient.setPosition(latLngSender);
                                }
                            }



                            // Shows the check mark, or the confirm dialog when the viewer is near
                            // the place and not yet checked in.
                            setCheckined(); // set checkin Button

                            // Starts the elapsed clock here too, for the case where both check in
                            // while the countdown text is still visible.
                            if (!isChronometerVisible()) {

                                if (invite.isBothCheckined()) {
                                    startDate();
                                }
                            }

                            // The fit includes the place, added by the invite listener, plus both
                            // people. Padding is 20% of the screen width; on a 1080-pixel-wide
                            // screen that is 216 pixels.
                            if (isFirstRun) {
                                bounds.include(latLngSender);
                                bounds.include(latLngRecipient);

                                // change the padding as per needed
                                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), (int)(screenWidth * 0.2)));

                                isFirstRun = false;
                            }

                        } else {
                            // Either person record is missing, so no markers or info line are
                            // drawn.
                            Utils.toast(activity, R.string.error_user_load);
                        }

                        // Runs after every recipient update, including the error case, so the
                        // loading dialog never outlives the first complete load.
                        dlg.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        dlg.dismiss();
                    }
                };

                // Detached on the next sender change or in onPause through recipientQuery.
                recipientQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(recipientID);
                recipientQuery.addValueEventListener(recipientListener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dlg.dismiss();
            }
        };

        // The chain is started by the sender lookup; detached in onPause or on the next invite
        // update.
        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    /*****************************
     * LocalNotificationListener
     *****************************/

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Shows the broadcast's notification in place while this screen is visible, instead of a
        // tappable system notification.
        Utils.showNotificationWithoutClick(intent, activity);
    }

    /*****************************
     * GoogleApiClient
     *****************************/

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Connection loss and failure are not handled; the map setup in onConnected simply does not
     * run.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Needs fine location permission; without it neither the button repositioning nor the
        // my-location layer is enabled.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            /**
             * Customize position of location button
             */

            // Get the button view
            locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it, for exemple, on bottom right (as Google Maps app)
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Moves the button to the bottom end corner with pixel margins 30, 30, 30 and 110,
            // clearing the opposite top and start rules so they do not conflict.
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
            rlParams.setMargins(30, 30, 30, 110);

            // Without the map yet, onMapReady comes back here.
            if (map == null) return;
            // Both the connected client and the map exist here, whichever callback arrived second.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }
        return;
    }

    /*****************************
     * OnMapReadyCallback
     *****************************/
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Style, marker-click and camera-idle listeners are set before any marker exists, so all
        // later markers use them.
        map = googleMap;
        MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.date_prep_map_style);
        map.setMapStyle(style);
        map.setOnMarkerClickListener(this);
        map.setOnCameraIdleListener(this);
        // Covers the order where the client connected before the map was ready; otherwise
        // onConnected does this itself.
        if (googleApiClient.isConnected()) onConnected(null);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(Constants.TAG, "onMarkerClick: " + marker);
        Log.d(Constants.TAG, "onMarkerClick: " + marker.getTag());
        // Person markers carry no tag, so only the place marker's placeId tag can match below.
        String tag = (String) marker.getTag();

        // Tapping the place marker starts a call when the invite has a non-empty place phone.
        if(tag != null && tag.equals(invite.getPlaceId())) {
            if(invite.getPlacePhone() != null && !invite.getPlacePhone().isEmpty()) {
                Utils.processPhoneCall(activity, invite.getPlacePhone());
            }

        }

        // Returning true consumes the click, so the map does not show its default info window or
        // move the camera to the marker.
        return true;
    }

    @Override
    public void onCameraIdle() {
        // Checks the viewer's marker first and tests the other participant's marker only if the
        // first caused no move, so at most one move happens per call.
        if (!moveMyLocationButton(markerSenderOptions)) {
            moveMyLocationButton(markerRecipientOptions);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the same overlap check when focus changes, because the button's on-screen position
        // is only measured once the window is laid out.
        if (!moveMyLocationButton(markerSenderOptions)) {
            moveMyLocationButton(markerRecipientOptions);
        }
    }

    /**
     * Mark me as checkined ONLY
     */
    private boolean isMeCheckined() {
        // Marks the viewer checked in on the local invite, with a time in seconds, when the viewer
        // is near the place. It returns whether a flag was set and saves nothing.
        boolean isCheckined = false;

        // With either object missing it returns false.
        if(personMe != null && invite != null) {

                if(InviteUtils.isNearPlace(personMe, invite)) {

                    // Both ids are compared separately, so the role flag set is the one whose id
                    // equals the viewer's.
                    if (personMe.getUserId().equals(senderID)) {
                        invite.setSenderCheckined(true);
                        invite.setSenderCheckinedTime(Utils.getTrueTimeInSeconds());
                        isCheckined = true;
                    }

                    if (personMe.getUserId().equals(recipientID)) {
                        invite.setRecipientCheckined(true);
                        invite.setRecipientCheckinedTime(Utils.getTrueTimeInSeconds());
                        isCheckined = true;
                    }
            }
        }

        return isCheckined;
    }

    /**
     * Show Drawable in button. And show dialog
     */
    private void setCheckined() {
        // Listener callbacks can arrive while the activity is finishing; dialogs must not be shown
        // then.
        if(activity == null || isFinishing()) return;
        if(personMe != null && invite != null) {

            if (personMe.getUserId().equals(senderID)) {

                // Already checked in: the check icon is put at the start of the check-in button.
                if (invite.isSenderCheckined()) { // LOGIC FOR SENDER
                    Drawable img = getResources().getDrawable( R.drawable.ic_check_white_24dp );
                    btnCheckIn.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                } else {
                    // Show allert
                    if(InviteUtils.isNearPlace(personMe, invite)) {
                        // Near the place and not checked in: the confirm dialog is created and
                        // shown only the first time, because the field is never cleared.
                        if(dlgConfirmCheckin == null) {
                            dlgConfirmCheckin = ConfirmCheckinDialog.newInstance(invite.getPlaceName());
                            dlgConfirmCheckin.show(getSupportFragmentManager(), "dlg_confirm_checkin");
                        }
                    }
                }
            }

            if (personMe.getUserId().equals(recipientID)) {

                if (invite.isRecipientCheckined()) { // LOGIC FOR RECIPIENT
                    Drawable img = getResources().getDrawable( R.drawable.ic_check_white_24dp );
                    btnCheckIn.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                } else {
                    // Show allert
                    if(InviteUtils.isNearPlace(personMe, invite)) {
                        if(dlgConfirmCheckin == null) {
                            dlgConfirmCheckin = ConfirmCheckinDialog.newInstance(invite.getPlaceName());
                            dlgConfirmCheckin.show(getSupportFragmentManager(), "dlg_confirm_checkin");
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirm Checkin - raise Drawable for Button
     */
    @Override
    public void onConfirmCheckinClick() {
        // LOGIC FOR SENDER //
        if (personMe.getUserId().equals(senderID)) {

            // Confirming only sets the flag when it is not set yet, so a second tap does not open
            // the check-in again; CheckinActivity stores it with the time and tells the other.
            if (!invite.isSenderCheckined()) {
                // The flags set here are local; CheckinActivity receives only the invite id.
                invite.setSenderCheckined(true);
                invite.setSenderCheckinedTime(Utils.getTrueTimeInSeconds());
                showCheckinActivity();
            }
        }

        // LOGIC FOR RECIPIENT //
        if (personMe.getUserId().equals(recipientID)) {
            if (!invite.isRecipientCheckined()) {
                invite.setRecipientCheckined(true);
                invite.setRecipientCheckinedTime(Utils.getTrueTimeInSeconds());
                showCheckinActivity();
            }

            // Logged for the recipient branch only.
            Log.d(Constants.TAG, "setCheckined isSenderCheckined: " + invite.isSenderCheckined());
        }
    }

    /**
     * Bubble over marker
     */
    private GoogleMap.InfoWindowAdapter setPlaceInfoWindow(final Drawable img) {
        // Builds an info window from a marker title of '$'-separated fields: name, address,
        // rating, and as a fifth field a phone number. For example, "A$B$4$x$123" shows the phone
        // icon. A title with a different field count shrinks the wrapper to 80dp; at density 2
        // that is 160 pixels.
        return new GoogleMap.InfoWindowAdapter() {

            @Override public View getInfoWindow(Marker marker) {
                View infoWindow = null;
                try {
                    LayoutInflater inflater = getLayoutInflater();
                    infoWindow = inflater.inflate(R.layout.dating_custom_map_infowindow, null);
                    TextView tvName = infoWindow.findViewById(R.id.tvName);
                    TextView tvAddress = infoWindow.findViewById(R.id.tvAddress);
                    TextView tvDescription = infoWindow.findViewById(R.id.tvDescription);
                    TextView tvRating = infoWindow.findViewById(R.id.tvRating);
                    ImageView ivPhoto = infoWindow.findViewById(R.id.ivPhoto);
                    ImageView ivPhone = infoWindow.findViewById(R.id.ivPhone);
                    RelativeLayout rlWrapper = infoWindow.findViewById(R.id.rlWrapper);

                    // A title with fewer than three fields throws here; the catch below logs it
                    // and returns whatever view was inflated.
                    String[] arrResult = marker.getTitle().split("\\$");
                    String name = arrResult[0];
                    String address = arrResult[1];
                    String rating = arrResult[2];

                    if(arrResult.length == 5) {
                        String phone = arrResult[4];

                        if(phone != null && !phone.isEmpty()) {
                            ivPhone.setVisibility(View.VISIBLE);
                        }
                    } else {
                        int pixels = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);
                        rlWrapper.getLayoutParams().height = pixels;
                    }

                    // The snippet is shown as the description only when it is non-empty.
                    String description = marker.getSnippet();

                    if(description != null && !description.isEmpty()) {
                        tvDescription.setVisibility(View.VISIBLE);
                    }

                    tvName.setText(name);
                    tvRating.setText(rating);
                    tvDescription.setText(description);
                    tvAddress.setText(address);

                    // Without a supplied drawable, the app logo stands in as the photo.
                    if(img == null) {
                        ivPhoto.setImageResource(R.drawable.logo);
                    } else {
                        ivPhoto.setImageDrawable(img);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                return infoWindow;
            }

            // Returning null here leaves getInfoWindow's view in use.
            @Override public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }

    /**
     * Tests whether a marker's box overlaps the my-location button on screen. It returns false
     * when the marker or the button is not yet known.
     */
    private boolean isMarkerIntersectWithMyLocation(MarkerOptions mo) {
        if (mo != null && locationButton != null) {
            Point pos = map.getProjection().toScreenLocation(mo.getPosition());
            int[] buttonLocation = new int[2];
            // Get the current location of the button
            locationButton.getLocationOnScreen(buttonLocation);
            // The box starts half a size up and left of the marker point. For example, size 100 at
            // (500, 800) gives (450, 750, 600, 900), tested against the button's measured
            // rectangle.
            int recipientMarkerRadius = getResources().getInteger(R.integer.pinRecipientSize);

            int deltaX = recipientMarkerRadius / 2;
            int deltaY = recipientMarkerRadius / 2;

            int minX = Math.abs(pos.x - deltaX);
            int minY = Math.abs(pos.y - deltaY);

            int markerSize = recipientMarkerRadius;

            Rect markersRect = new Rect(minX, minY, pos.x + markerSize,  pos.y + markerSize);
            Rect myRect = new Rect(buttonLocation[0], buttonLocation[1], buttonLocation[0] + locationButton.getMeasuredWidth(),  buttonLocation[1] + locationButton.getMeasuredHeight());

            // Rect.intersect returns true when the rectangles overlap and stores the overlap in
            // markersRect.
            return markersRect.intersect(myRect);
        }
        return false;
    }

    /**
     * At street-level zoom (above 14), rotates the map 90 degrees each time the place bubble
     * covers the other participant. After 4 rotations in a row the next overlapping call resets
     * the count instead of rotating.
     */
    private void rotateMapIfIntersectionExist() {
        // ROTATE MAP
        CameraPosition cameraPosition = map.getCameraPosition();
        float zoom = cameraPosition.zoom;

        Log.d(Constants.TAG, "rotateMapIfIntersectionExist ZOOM: " + zoom);
        // Zoomed out further, overlaps are ignored and the rotation count restarts.
        if (zoom > 14) { // zoom in some city
            if (isPlaceMarkerIntersectWithPersonOther()) {
                if (effortMapRotate < 4) {
                    float bearing = cameraPosition.bearing;
                    LatLng target = cameraPosition.target;
                    Log.d(Constants.TAG, "***");
                    Log.d(Constants.TAG, "onDataChange: " + bearing);
                    Log.d(Constants.TAG, "onDataChange: " + isPlaceMarkerIntersectWithPersonOther());
                    Log.d(Constants.TAG, "***");
                    // construct new CameraPosition
                    CameraPosition mCameraPosition = new CameraPosition.Builder()
                            .target(target).zoom(zoom).bearing(bearing + 90)
                            .build();

                    // Only the bearing changes; target and zoom are kept.
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));

                    effortMapRotate++;
                } else {
                    effortMapRotate = 0;
                }

            } else {
                effortMapRotate = 0;
            }
        } else { // zoom out - long jump to some other city
            effortMapRotate = 0;
        }
    }


    /**
     * Compares the place bubble, 210dp wide and 112dp tall above its point, with the other
     * participant's pin, as wide as pinRecipientSize and as tall above its point.
     */
    private boolean isPlaceMarkerIntersectWithPersonOther() {
        if(placeLatLng != null && personOtherLatLng != null) {
            Projection projection = map.getProjection();
            Point pos = projection.toScreenLocation(placeLatLng);

            float pixelDensity = getResources().getDisplayMetrics().density;

            // layout_width is 210dp
            int markerPlaceWidth = (int)(210 * pixelDensity);

            // At density 2 and a place at (500, 800), the bubble rectangle is (290, 576, 710,
            // 800).
            int minX = pos.x - markerPlaceWidth / 2;
            int minY = pos.y - (int)(112 * pixelDensity);
            int rightX = pos.x + markerPlaceWidth / 2;
            int rightY = pos.y;

            Rect markerPlaceRect = new Rect(minX, minY, rightX, rightY);
            Point posOther = projection.toScreenLocation(personOtherLatLng);

            // The pin box is centred horizontally on the point and rises a full pin size above it.
            int markerOtherSize = getResources().getInteger(R.integer.pinRecipientSize);
            int deltaX = markerOtherSize / 2 ;
            int deltaY = markerOtherSize ;

            int minOtherX = posOther.x - deltaX;
            int minOtherY = posOther.y - deltaY;
            int rightOtherX = posOther.x + deltaX;
            int rightOtherY = posOther.y ;

            Rect markerOtherRect = new Rect(minOtherX, minOtherY, rightOtherX, rightOtherY);

            return markerPlaceRect.intersect(markerOtherRect);
        }

        return false;
    }

    /**
     * Move my location button
     */
    private boolean moveMyLocationButton(MarkerOptions mo) {
        // Flips the my-location button between the bottom start and bottom end corners when the
        // given marker overlaps it. It returns true only when it moved the button.
        boolean result = false;

        if (isMarkerIntersectWithMyLocation(mo)) {
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // Clears any RIGHT_OF rule so only the parent-alignment rules place the button.
            rlParams.addRule(RelativeLayout.RIGHT_OF, 0);

            // if we are at right side move to left
            if (isMyLocationRightPosition) {
                // position on left bottom
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                rlParams.setMargins(30, 30, 30, 110);
                isMyLocationRightPosition = false;
            } else {
                // position on right bottom
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                rlParams.setMargins(30, 30, 30, 110);
                isMyLocationRightPosition = true;
            }
            Log.d(Constants.TAG, "moveMyLocationButton isMyLocationRightPosition: " + isMyLocationRightPosition);
            // Reapplying the params triggers a new layout with the changed rules.
            locationButton.setLayoutParams(rlParams);

            result = true;
        }

        return result;
    }

    /**
     * The check-in screen loads the invite itself from the id.
     */
    private void showCheckinActivity() {
        // Call activity for final checkin
        Intent intent = new Intent(activity, CheckinActivity.class);
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
        startActivity(intent);
    }

    /**
     * Chronometer visibility doubles as the meeting-running flag: it is visible only after the
     * date has started.
     */
    private boolean isChronometerVisible() {
        return (chMeetTime.getVisibility() == View.VISIBLE);
    }


    /*****************************
     * FinishMeetingDialog.OnConfirmFinishClick
     *****************************/

    @Override
    public void onConfirmFinishClick() {
        // Confirmed finish: the button is put into a loading state and the state is set to
        // finished, then the other participant is notified, the invite is saved and the feedback
        // screen opens.
        Utils.setLoadingStateForButton(activity, btnCheckIn);

        // The finish notification goes out before doOnFinishInvite saves the finished state.
        invite.setState(Invite.STATE_FINISHED);

        // send notification to other participant
        Utils.sendNotification(
                personNotifyRecipient,
                personNotifySender,
                "MeetCity.Messaging.invite.finished",
                inviteID
        );

        // Saves the finished state set above, after the notification has gone out.
        doOnFinishInvite();

        gotoFeedback();
    }

    /**
     * Check-in needs a network and proximity to the place; otherwise the user gets the network
     * prompt or the not-near dialog.
     */
    @OnClick(R.id.btnCheckIn)
    void clickCheckIn(View v) {
        if(Utils.isNetworkConnected(activity)) {
            if(InviteUtils.isNearPlace(personMe, invite)) {
                processCheckIn();
            } else {
                NotCheckInDialog.newInstance().show(getSupportFragmentManager(), "dlg_not_checkin");
            }
        } else {
            Utils.checkInternet(activity);
        }
    }

    /**
     * Asks for confirmation first; confirming arrives in onConfirmFinishClick.
     */
    @OnClick(2131230788)
    void endDate(View v) {
        if(Utils.isNetworkConnected(activity)) {
            FinishMeetingDialog.newInstance().show(getSupportFragmentManager(), "dlg_confirm_finish");
        } else {
            Utils.checkInternet(activity);
        }
    }

    /**
     * Opens messaging for this invite when online.
     */
    @OnClick(2131230803)
    void sendMessage(View v) {
        if(Utils.isNetworkConnected(activity)) {
            Intent intent = new Intent(activity, SendMessageActivity.class);
            intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
            startActivity(intent);
        } else {
            Utils.checkInternet(activity);
        }
    }

    /**
     * Opens the details screen for this invite when online.
     */
    @OnClick(2131230787)
    void showDateDetails(View v) {
        if(Utils.isNetworkConnected(activity)) {
            Intent intent = new Intent(activity, DatePrepDetailsActivity.class);
            intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
            startActivity(intent);
        } else {
            Utils.checkInternet(activity);
        }
    }

    // Put my marker on the meeting place
    public void moveMe(View v) {
        // Changes only the in-memory personMe and marker and swaps the panels; nothing is saved
        // here.
        Log.d(Constants.TAG, "moveMe: " + markerMe);
        if(markerMe != null) {
            llModifyCancel.setVisibility(View.GONE);
            llCheckIn.setVisibility(View.VISIBLE);
            markerMe.setPosition(placeLatLng);
            personMe.setLat((float) placeLatLng.latitude);
            personMe.setLng((float) placeLatLng.longitude);
        }
    }

    /**
     * Same flow as clickCheckIn, without the network check.
     */
    @OnClick(R.id.btnCheckInMe)
    public void preCheckIn() {
        Log.d(Constants.TAG, "preCheckIn: ");
        if(!InviteUtils.isNearPlace(personMe, invite)) {
            NotCheckInDialog.newInstance().show(getSupportFragmentManager(), "dlg_not_checkin");
        } else {
            processCheckIn();
        }
    }

    /**
     * A viewer already checked in sees a confirmation message; otherwise the check-in screen
     * opens.
     */
    private void processCheckIn() {
        // USER_MAP
        if(personMe.getUserId().equals(senderID)) {
            if(invite.isSenderCheckined()) {
                showMessageOnSuccessfulCheckIn();
            } else {
                showCheckinActivity();
            }

        } else {
            if(invite.isRecipientCheckined()) {
                showMessageOnSuccessfulCheckIn();
            } else {
                showCheckinActivity();
            }
        }
    }

    private void showMessageOnSuccessfulCheckIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The message names the place and whoever is not the viewer.
        String otherName = personMe.getUserId().equals(senderID) ?
                invite.getRecipientName() : invite.getSenderName();
        builder.setMessage(
                getResources()
                        .getString(
                                R.string.checkin_successful_alert,
                                invite.getPlaceName(),
                                otherName))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A long press shows a toast with diagnostic values: invite id, local and true times, place,
     * database, Play services version and memory.
     */
    @OnLongClick(R.id.toolbar)
    public boolean onToolbarLongClick(View v) {

        String debugInfo = String.format("Invite: %s\nTime (local): %s\nTime (true): %s\nPlace: %s\nDatabase: %s\nGPlay: %s\nMemory: %s",
                inviteID,
                new Date().toString(),
                Utils.getTrueTime().toString(),
                invite.getPlaceName(),
                Constants.FIREBASE_DB,
                Utils.getPlayServiceVersion(activity),
                Utils.getRAM(activity));
        Toast.makeText(activity, debugInfo, Toast.LENGTH_LONG).show();
        // Returning true consumes the long click.
        return true;
    }

    /*****************************
     * Cancel Date
     *****************************/

    @OnClick({R.id.btnCancel, R.id.btnCancel2})
    void cancelDate(View v) {
        // Slides the cancel panel down when online; the reason and the confirmation are handled by
        // the dialog and the methods below.
        if(Utils.isNetworkConnected(activity)) {
            toolbarCancel.setVisibility(View.VISIBLE);
            rlCancelWrapper.setVisibility(View.VISIBLE);
            llCancelWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
        } else {
            Utils.checkInternet(activity);
        }

    }

    /**
     * The dialog is not cancelable, so the user has to pick one of its actions.
     */
    public void updateCancel(View v) {
        CancelMeetingDialog dialog = CancelMeetingDialog.newInstance();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "dlg_cancel");
    }

    /**
     * Performs the cancel. It hides the panel, records the chosen reason and the cancelling side,
     * notifies the other participant, saves through doOnFinishInvite and returns to the people
     * list.
     */
    public void processCancelDialog() {
        Log.d(Constants.TAG, "processCancelDialog: ");
        toolbarCancel.setVisibility(View.GONE);
        llCancelWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));

        // getAnimation returns the slide-up just started, so the panel is hidden only after it
        // finishes sliding.
        llCancelWrapper.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                rlCancelWrapper.setVisibility(View.GONE);
            }
        });

        // With no radio button checked, no cancel reason is set.
        switch (rgCancel.getCheckedRadioButtonId()) {
            case R.id.rbOutOfTime:
                invite.setCancel(Invite.CANCEL_OUT_OF_TIME);
                break;
            case R.id.rbChangedPlans:
                invite.setCancel(Invite.CANCEL_PLANS_CHANGED);
                break;
        }

        // CANCEL invite
        if(meID.equals(invite.getSenderID())) {
            invite.setState(Invite.STATE_DATING_CANCELED_SENDER);
        } else {
            invite.setState(Invite.STATE_DATING_CANCELED_RECIPIENT);
        }


        // send notification to other participant
        Utils.sendNotification(
                personNotifyRecipient,
                personNotifySender,
                "MeetCity.Messaging.invite.canceled",
                inviteID
        );

        // Saves the cancel state set above; the notification was already sent.
        doOnFinishInvite();
        gotoNearByList();
    }

    /**
     * Closes the cancel panel without changing the invite.
     */
    public void cancelCancelDialog() {
        toolbarCancel.setVisibility(View.GONE);
        llCancelWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));

        llCancelWrapper.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                rlCancelWrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same hide as cancelCancelDialog.
     */
    public void hideCancel(View v) {
        toolbarCancel.setVisibility(View.GONE);
        llCancelWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));

        llCancelWrapper.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                rlCancelWrapper.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Slides in the modify panel; its fields were filled by onDataChange or by the place selector.
     */
    @OnClick(R.id.btnModify)
    void modifyDate(View v) {

        toolbarModifyDate.setVisibility(View.VISIBLE);
        rlModifyDateWrapper.setVisibility(View.VISIBLE);
        llModifyDateWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));

    }

    /**
     * Validates, then replaces this invite: a new invite is created and announced, this one is
     * saved as STATE_DATING_MODIFIED, and after the panel hides the wait screen opens for the new
     * invite.
     */
    public void updateModifyDate(View v) {
        if(etModifyTime.getText().length() == 0) {
            Toast.makeText(activity, "Please, choose time.", Toast.LENGTH_SHORT).show();
            return;
        } else if(etModifyPlace.getText().length() == 0) {
            Toast.makeText(activity, "Please, choose place.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Joda treats a null date as now, so without a picked date this check fails and the
            // toast asks for a future time, even though etModifyTime shows the old time.
            DateTime modifyDateTime = new DateTime(newInviteDate);
            if(!modifyDateTime.isAfterNow()) {
                Toast.makeText(activity, "Please, choose time in future.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // push() generates a new unique child key, which becomes the new invite's id.
        String newInviteID = Utils.getDB().push().getKey();

        createNewInvite(newInviteID);

        invite.setState(Invite.STATE_DATING_MODIFIED);

        // get diff in time and keep it into invite
        long trueTimeInMilliSeconds = Utils.getTrueTimeInMilliSeconds();
        // Stores the absolute gap in milliseconds between schedule and now. For example, scheduled
        // 600 s ahead gives 600,000.
        long scheduledTime = invite.getScheduled() * 1000L;
        long diff = Math.abs(scheduledTime - trueTimeInMilliSeconds);

        invite.setCountdownStartedAt(diff);

        Log.d(TAG, "!!!1: ");
        // Saves the old invite as modified, after the new one was saved in createNewInvite.
        Utils.saveInvite(activity, invite);

        // hide dialog
        toolbarModifyDate.setVisibility(View.GONE);
        llModifyDateWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));

        llModifyDateWrapper.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                rlModifyDateWrapper.setVisibility(View.GONE);

                // After Modify give user to wait again
                Intent intent = new Intent(activity, InviteWaitActivity.class);
                // The wait screen receives both ids, so the new invite is tied to the one it
                // replaces.
                intent.putExtra(Constants.EXTRA_INVITE_ID, newInviteID);
                intent.putExtra(Constants.EXTRA_INHERITED_INVITE_ID, inviteID);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds the replacement invite with the viewer as sender and the other participant as
     * recipient, whatever the original roles. Its time is the picked date in whole seconds; for
     * example, 1,500,999 ms becomes 1500.
     */
    private void createNewInvite(String newInviteID) {
        // Create New Invite
        Invite newInvite = new Invite(newInviteID, meID, personNotifyRecipient.getUserId(), (newInviteDate.getTime() / 1000L));
        newInvite.setNotes("");
        // selectedPlace is set only in onActivityResult; without a place chosen in the selector
        // the date keeps its place.
        boolean samePlace = selectedPlace == null;
        // Each place field comes from the selected place when one was chosen, otherwise from the
        // current invite.
        newInvite.setPlaceId(samePlace ? invite.getPlaceId() : selectedPlace.getFoursquareID());
        newInvite.setPlaceName(samePlace ? invite.getPlaceName() : selectedPlace.getName());
        newInvite.setPlaceAddress(samePlace ? invite.getPlaceAddress() : selectedPlace.getAddress());
        newInvite.setPlaceLat(samePlace ? invite.getPlaceLat() : selectedPlace.getLat());
        newInvite.setPlaceLng(samePlace ? invite.getPlaceLng() : selectedPlace.getLng());
        // Sender details come from personNotifySender, which is always the viewer.
        newInvite.setSenderPhoto(personNotifySender.getAvatarFullUrl());
        newInvite.setSenderName(personNotifySender.getName());
        newInvite.setSenderBirthday(personNotifySender.getBirthday());
        newInvite.setSenderOccupation(personNotifySender.getOccupation());
        newInvite.setSenderLat(personNotifySender.getLat());
        newInvite.setSenderLng(personNotifySender.getLng());

        newInvite.setRecipientPhoto(personNotifyRecipient.getAvatarFullUrl());
        newInvite.setRecipientName(personNotifyRecipient.getName());
        newInvite.setRecipientBirthday(personNotifyRecipient.getBirthday());
        newInvite.setRecipientOccupation(personNotifyRecipient.getOccupation());
        newInvite.setRecipientLat(personNotifyRecipient.getLat());
        newInvite.setRecipientLng(personNotifyRecipient.getLng());

        // Links the new invite back to the one it replaces.
        newInvite.setInheritedFrom(inviteID);

        Utils.getPhotoForVenue(activity, newInvite);

        // send notification to other participant
        Utils.sendNotification(
                personNotifyRecipient,
                personNotifySender,
                "MeetCity.Messaging.invite.send",
                newInviteID
        );

        Log.d(TAG, "!!!2: ");
        // The notification carries the new id and goes out before this save.
        Utils.saveInvite(activity, newInvite);
    }

    /**
     * Closes the modify panel without saving anything.
     */
    public void hideModifyDate(View v) {
        toolbarModifyDate.setVisibility(View.GONE);
        llModifyDateWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));

        llModifyDateWrapper.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                rlModifyDateWrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wraps the base context so the font library can apply its fonts to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Clears the activities above the people list and finishes this one.
     */
    private void gotoNearByList() {
        Intent intent = new Intent(activity, PeopleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void gotoCancel() {
        // Saves the invite with the cancel state the listener received before opening the
        // cancelled screen.
        doOnFinishInvite();

        Intent intent = new Intent(activity, InviteCanceledActivity.class);
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same back-stack clearing as the other exits, carrying the invite id to the feedback screen.
     */
    private void gotoFeedback() {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens a date-time picker whose default is the scheduled time plus 10 minutes, for example
     * 18:00 becomes 18:10, and whose latest allowed value is now plus one day.
     */
    @OnClick({R.id.etModifyTime, R.id.btnModifyTime})
    public void showDataPicker() {

        // Dims the screen behind the picker; only a selection hides it again.
        rlDateBackground.setVisibility(View.VISIBLE);

        // Creating a date/time for default picker
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(invite.getScheduled() * 1000L);
        cal.add(Calendar.MINUTE, 10);

        Date date = cal.getTime();


        // Max date 24 hours
        Calendar mCal = Calendar.getInstance();
        mCal.add(Calendar.DATE , 1);
        Date maxdate = mCal.getTime();

        // The 12-hour variant uses the default as its minimum; the 24-hour variant instead only
        // requires a future time.
        if(!DateFormat.is24HourFormat(activity)) {
            // 12-hour format
            new SingleDateAndTimePickerDialog.Builder(activity)
                    .title("Select date")
                    .backgroundColor(Utils.getColor(activity, android.R.color.white))
                    .mainColor(Utils.getColor(activity, R.color.red))
                    .defaultDate(date)
                    .minDateRange(date)
                    .maxDateRange(maxdate)
                    .titleTextColor(Utils.getColor(activity, android.R.color.white))
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            // The chosen date is kept in memory, shown in the field and stored as
                            // a preference.
                            newInviteDate = date;
                            etModifyTime.setText(simpleDateFormat.format(date));
                            // workaround to persist date when return to previous activity
                            Utils.setStringPreference(activity, Constants.STORE_INVITE_DATE, simpleDateFormat.format(date));
                            rlDateBackground.setVisibility(View.GONE);
                        }
                    })
                    .display();
        } else {
            new SingleDateAndTimePickerDialog.Builder(activity)
                    .title("Select date")
                    .backgroundColor(Utils.getColor(activity, android.R.color.white))
                    .mainColor(Utils.getColor(activity, R.color.red))
                    .mustBeOnFuture()
                    .maxDateRange(maxdate)
                    .titleTextColor(Utils.getColor(activity, android.R.color.white))
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            newInviteDate = date;
                            etModifyTime.setText(simpleDateFormat.format(date));
                            // workaround to persist date when return to previous activity
                            Utils.setStringPreference(activity, Constants.STORE_INVITE_DATE, simpleDateFormat.format(date));
                            rlDateBackground.setVisibility(View.GONE);
                        }
                    })
                    .display();
        }
    }

    /**
     * The selector receives both participants' ids. It is started with request code 1, and its
     * result arrives in onActivityResult.
     */
    @OnClick({R.id.etModifyPlace, R.id.btnModifyPlace})
    public void showPlaceSelector() {
        Intent intent = new Intent(activity, InvitePlaceSelectorActivity.class);
        intent.putExtra(Constants.EXTRA_SENDER_ID, personSender.getUserId());
        intent.putExtra(Constants.EXTRA_RECIPIENT_ID, personRecipient.getUserId());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Any OK result is read as a place parcel under REQUEST_VENUE_RESULT, whatever the
            // request code.
            selectedPlace = org.parceler.Parcels.unwrap(data.getBundleExtra(REQUEST_VENUE_RESULT).getParcelable(REQUEST_VENUE_RESULT));
            etModifyPlace.setText(selectedPlace.getName());
            Log.d(Constants.TAG, "onActivityResult: " + selectedPlace);
            // From now on invite updates leave the chosen place name in the field.
            isReturnFromPlaceSelectorActivity = true;
        }
    }

    /**
     * Request code 777 restarts location monitoring on a grant and stops the monitoring service on
     * a refusal. 778 calls the place phone on a grant.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                         @NonNull final int[] grantResults) {
        Log.d(Constants.TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 777:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Utils.startMonitorLocation(activity);
                } else {
                    permissionsDenied();
                }
                break;
            case 778:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(invite.getPlacePhone() != null && !invite.getPlacePhone().isEmpty()) {
                        Utils.doPhoneCall(activity, invite.getPlacePhone());
                    }
                } else {
                    permissionsCallPhoneDenied();
                }
                break;
        }
    }

    /**
     * Without location the monitoring service is stopped.
     */
    private void permissionsDenied() {
        Toast.makeText(this, "You can't use MeetCity without GPS location!", Toast.LENGTH_SHORT).show();
        stopService(new Intent(this, LocationMonitoringService.class));
    }

    private void permissionsCallPhoneDenied() {
        Toast.makeText(this, "You can't made phone call to place!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Back never closes the screen directly: the user must confirm a cancel or stay.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you really want to cancel this invite?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Here the sender's back press cancels on the sender's side and the
                        // recipient's on the recipient's. The invite is saved directly, without
                        // doOnFinishInvite.
                        if(meID.equals(invite.getSenderID())) {
                            invite.setState(Invite.STATE_DATING_CANCELED_SENDER);
                        } else {
                            invite.setState(Invite.STATE_DATING_CANCELED_RECIPIENT);
                        }

                        Log.d(TAG, "saveInvite onBackPressed: ");
                        // Saves the cancel state and only then notifies the other participant
                        // before leaving for the people list.
                        Utils.saveInvite(activity, invite);

                        // send notification to other participant
                        Utils.sendNotification(
                                personNotifyRecipient,
                                personNotifySender,
                                "MeetCity.Messaging.invite.canceled",
                                inviteID
                        );
                        gotoNearByList();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Declining just closes the dialog and keeps the meeting.
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Adds the viewer's marker. The avatar is fetched as a 150 by 150 bitmap on a background
     * thread, but the icon drawn is the pin_sender pin centred on the point.
     */
    private void senderLoadMarkerPhoto(final Person person, final LatLng locLatLng) {
        int markerOtherHeight = getResources().getInteger(R.integer.pinOtherHeight);
        int markerOtherWidth = getResources().getInteger(R.integer.pinOtherWidth);
        int markerSenderSize = getResources().getInteger(R.integer.pinSenderSize);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // get() blocks, which is why this runs in doInBackground.
                    return Glide.with(activity)
                            .asBitmap()
                            .load(person.getAvatarFullUrl())
                            .into(150, 150)
                            .get();
                } catch (ExecutionException e) {
                    Log.e(Constants.TAG, "GLIDE ERROR: " + e.getMessage());
                } catch (InterruptedException e) {
                    Log.e(Constants.TAG, "GLIDE ERROR: " + e.getMessage());
                }
                // On failure the options stay null, so the next persons update tries again.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(bitmap != null) {
                    markerSenderOptions = new MarkerOptions()
                            .title(person.getNameAge())
                            .position(locLatLng)
                            .anchor(0.5f, 0.5f)
                            .icon(Utils.makePinForPlace(activity, markerSenderSize, markerSenderSize, R.drawable.pin_sender)).zIndex(1.0f);
                    // zIndex 1 keeps person markers drawn above markers with the default z-index.
                    markerSender = map.addMarker(markerSenderOptions);

                    if(meID.equals(invite.getSenderID())) {
                        markerMe = markerSender;
                    }
                }
            }
        }.execute();
    }

    /**
     * Adds the other participant's marker, built from the downloaded avatar bitmap with the
     * default bottom-centre anchor.
     */
    private void recipientLoadMarkerPhoto(final Person person, final LatLng locLatLng) {
        int markerOtherHeight = getResources().getInteger(R.integer.pinOtherHeight);
        int markerOtherWidth = getResources().getInteger(R.integer.pinOtherWidth);
        int markerRecipientSize = getResources().getInteger(R.integer.pinRecipientSize);


        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    return Glide.with(activity)
                            .asBitmap()
                            .load(person.getAvatarFullUrl())
                            .into(150, 150)
                            .get();
                } catch (ExecutionException e) {
                    Log.e(Constants.TAG, "GLIDE ERROR: " + e.getMessage());
                } catch (InterruptedException e) {
                    Log.e(Constants.TAG, "GLIDE ERROR: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(bitmap != null) {
                    // A failed download leaves markerRecipientOptions null, so the next persons
                    // update retries.
                    markerRecipientOptions = new MarkerOptions()
                            .title(person.getNameAge())
                            .position(locLatLng)
                            .icon(Utils.makePinForPersonBitmap2(activity, bitmap, markerRecipientSize, markerRecipientSize)).zIndex(1.0f);
                    markerRecipient = map.addMarker(markerRecipientOptions);

                    // markerMe points at this marker only when the viewer is the invite's
                    // recipient.
                    if(meID.equals(invite.getRecipientID())) {
                        markerMe = markerRecipient;
                    }

                }
            }
        }.execute();
    }

}
