/*
 * Shows an incoming meeting invite to its recipient and lets them accept or refuse it before a
 * countdown runs out. Each time the screen resumes, a database listener on the invite reads it
 * again. It moves a freshly sent invite to waiting and leaves the screen when the sender withdrew
 * or the invite expired. Otherwise it fills in the sender's details, the place with its photo and
 * Google place reviews, a route on the map and the countdown. One-time reads of the sender's and
 * recipient's profiles then fill the photo slider and the Instagram section. Accepting, refusing,
 * pressing back and timer expiry each cancel the countdown before moving to another screen, and
 * late network answers check fields such as map and routeMode before drawing.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PlaceDetailsRequest;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.TravelMode;
import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;
import com.talnerix.meetcity.adapters.FoursquareCommentAdapter;
import com.talnerix.meetcity.adapters.GPlaceReviewAdapter;
import com.talnerix.meetcity.adapters.PhotoInstagramAdapter;
import com.talnerix.meetcity.adapters.PhotoSliderAdapter;
import com.talnerix.meetcity.foursquare.FoursquareAPI;
import com.talnerix.meetcity.foursquare.FoursquareResponseVenueDetail;
import com.talnerix.meetcity.foursquare.FoursquareVenueDetail;
import com.talnerix.meetcity.instagram.Instagram;
import com.talnerix.meetcity.instagram.InstagramAPI;
import com.talnerix.meetcity.instagram.InstagramResponseUserDetail;
import com.talnerix.meetcity.instagram.InstagramSession;
import com.talnerix.meetcity.instagram.InstagramUser;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import retrofit2.Call;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own map, location-client, local-notification and invite callback; onInviteUpdate is
 * both the InviteListener callback and what onResume calls to attach a new invite listener.
 */
public class InviteNewActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocalNotificationListener,
        InviteListener {

    /**
     * Views are bound by ButterKnife in onCreate, and every one of these fields is null until
     * ButterKnife.bind has run.
     */
    @BindView(R.id.tvName) TextView tvName;
    @BindView(R.id.tvOccupation) TextView tvOccupation;
    @BindView(R.id.tvPlace) TextView tvPlace;
    @BindView(R.id.tvTime) TextView tvTime;
    @BindView(R.id.tvNote) TextView tvNote;
    @BindView(R.id.llNote) LinearLayout llNote;

    @BindView(R.id.tvMapPlace) TextView tvMapPlace;
    @BindView(R.id.tvDuration) TextView tvDuration;

    @BindView(R.id.tvTimer) TextView tvTimer;

    @BindView(R.id.ivAvatar) ImageView ivAvatar;
    @BindView(R.id.ivPlace) ImageView ivPlace;
    @BindView(R.id.ivClockArrow) ImageView ivClockArrow;
    @BindView(R.id.tvAboutMe) TextView tvAboutMe;
    @BindView(R.id.llLoaderAvatar) LinearLayout llLoaderAvatar;

    @BindView(R.id.llLoaderPlace) LinearLayout llLoaderPlace;

    @BindView(R.id.tvPhotoAmount) TextView tvPhotoAmount;
    @BindView(R.id.vpPager) ViewPager vpPager;
    @BindView(R.id.tvPlaceTitle) TextView tvPlaceTitle;
    @BindView(R.id.rlPlacePhotoWrapper) RelativeLayout rlPlacePhotoWrapper;

    @BindView(R.id.rlFoursquare) RelativeLayout rlFoursquare;

    @BindView(R.id.ivTransportDriving) ImageView ivTransportDriving;
    @BindView(R.id.ivTransportWalking) ImageView ivTransportWalking;
    @BindView(R.id.ivTransportBicycling) ImageView ivTransportBicycling;
    @BindView(R.id.ivTransportPublic) ImageView ivTransportPublic;

    @BindView(R.id.ivToolbarName) TextView ivToolbarName;

    @BindView(R.id.btnInstagramConnect) LinearLayout btnInstagramConnect;
    @BindView(R.id.btnInstagramDisconnect) LinearLayout btnInstagramDisconnect;
    @BindView(R.id.tvInstagramPrompt) TextView tvInstagramPrompt;
    @BindView(R.id.tvInstagramUser) TextView tvInstagramUser;
    @BindView(R.id.rvInstagramPhotos) RecyclerView rvInstagramPhotos;

    /**
     * Firebase id of the signed-in user; transportMode compares it with the invite's sender id to
     * choose the route origin.
     */
    private String meId;
    /**
     * Kept as a field so anonymous listeners and callbacks can use the activity as a Context
     * without writing InviteNewActivity.this.
     */
    private Activity activity = this;
    /**
     * Created in onCreate, registered for the local broadcast in onResume and unregistered in
     * onPause, so notifications reach onLocalNotificationUpdate only while the screen is in the
     * foreground.
     */
    private LocalNotificationReceiver notificationReceiver;
    private GoogleApiClient googleApiClient;
    /**
     * Null until onMapReady runs; route drawing and the sender pin both check for that, because
     * invite data can arrive first.
     */
    private GoogleMap map;
    private MyApplication app;

    private CountDownTimer countDownTimer;
    /**
     * Countdown tick length in milliseconds, so the timer text changes once a second.
     */
    private int interval = 1000;
    private String inviteID;
    /**
     * Latest invite read from the database; null before the first snapshot, which accept and
     * refuse check for.
     */
    private Invite invite;
    private Person senderPerson;
    private Person recipientPerson;
    /**
     * Held so onPause can detach inviteListener from the same query it was added to.
     */
    private Query inviteQuery;
    private Query senderQuery;
    private PhotoSliderAdapter adapter;
    private GeoApiContext geoApiContext;

    private ValueEventListener inviteListener;
    private ValueEventListener senderListener;

    /**
     * Id of an earlier invite; when set, a refusal or a withdrawn or expired invite returns to
     * that invite's location screen instead of the nearby list.
     */
    private String inviteInheritedID = null;

    /**
     * Reused by setPhotoSlider, which clears it before each refill, so repeated sender reads do
     * not stack duplicate photo URLs.
     */
    private ArrayList<String> senderPhotoUrls = new ArrayList<>();
    /**
     * Current route line; null means no route has been drawn yet, which is also the cue to add the
     * start and end markers once.
     */
    private Polyline polyline = null;
    /**
     * Mode of the most recent directions request; an answer that arrives for any other mode is
     * ignored.
     */
    private TravelMode routeMode;

    // instagram
    private Instagram instagram;
    private InstagramSession instagramSession;

    /**
     * Receives the result of the login started by connectInstagram; on success loadInstagram runs
     * again, so the new account is saved to the recipient and the section switches to its
     * connected layout.
     */
    private Instagram.InstagramAuthListener mAuthListener = new Instagram.InstagramAuthListener() {
        @Override
        public void onSuccess(InstagramUser user) {
            loadInstagram();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, "OK. Maybe later?", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // or the framework throws; this hides the title and makes the screen full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_new);
        ButterKnife.bind(this);

        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, possibly after the first invite snapshot has
        // already been handled.
        mapFragment.getMapAsync(this);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // One context shared by the Places details request and every Directions request made by
        // transportMode.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(Constants.GOOGLE_DIRECTION_API_KEY)
                .build();

        Intent intent = getIntent();
        // Every invite read, every notification sent and the expired screen use this id.
        inviteID = intent.getStringExtra(Constants.EXTRA_INVITE_ID);
        Utils.setInviteIdForCrashlytics(inviteID);

        app = (MyApplication) activity.getApplication();
        meId = Utils.getFirebaseUserId();

        // Stays null unless the starting intent carries an inherited invite id.
        if (intent.hasExtra(Constants.EXTRA_INHERITED_INVITE_ID)) {
            inviteInheritedID = intent.getStringExtra(Constants.EXTRA_INHERITED_INVITE_ID);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, so the location client is live only while the
        // activity is visible.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens only for the app's local notification action, whose intents go to
        // onLocalNotificationUpdate.
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                notificationReceiver,
                filter
        );

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        // Reads the invite again and attaches a new listener after each pause, because onPause
        // removed the previous one.
        onInviteUpdate();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no notification is handled once pausing has begun.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
        // Stops invite snapshots while paused; onResume attaches a fresh listener through
        // onInviteUpdate.
        if (inviteQuery != null) inviteQuery.removeEventListener(inviteListener);
        if (senderQuery != null) senderQuery.removeEventListener(senderListener);
    }

    @Override
    public void onInviteUpdate() {

        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    // After accept or refuse the screen's own write comes back here; once left,
                    // it draws nothing and starts no countdown that would open the expired screen.
                    if (isFinishing()) return;
                    // An empty snapshot yields null here, and the call on the next line then lands
                    // in the NullPointerException handler, which closes the screen.
                    invite = dataSnapshot.getValue(Invite.class);

                    Log.d(Constants.TAG, "INVITE NEW ID: " + invite.getInviteID());
                    Log.d(Constants.TAG, "INVITE NEW STATE: " + invite.getState());

                    // Only two groups of states act here; any other state, such as waiting for a
                    // response, falls through and the screen is redrawn.
                    switch (invite.getState()) {
                        case Invite.STATE_SENT: {
                            // A freshly sent invite is marked as seen by its recipient and saved.
                            // The case ends with break rather than return, so the screen is still
                            // drawn from this snapshot.
                            invite.setState(Invite.STATE_WAITING_FOR_RESPONSE);
                            Utils.saveInvite(activity, invite);
                            break;
                        }
                        case Invite.STATE_REQUEST_DECLINED_SENDER:
                        case Invite.STATE_REQUEST_DECLINED_EXPIRED: {
                            // Stopped before leaving so the countdown cannot open the expired
                            // screen after this one has finished.
                            cancelCountDownTimer();

                            if (inviteInheritedID != null) {
                                Log.d(Constants.TAG, "INVITE OLD refuseInvite: ");
                                Intent intent = new Intent(activity, DatePrepLocationActivity.class);
                                intent.putExtra(Constants.EXTRA_INVITE_ID, inviteInheritedID);
                                intent.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
                                startActivity(intent);
                                finish();
                            } else {
                                goToNearByList();
                            }

                            // Return skips all the drawing below, because the screen is already on
                            // its way out.
                            return;
                        }
                    }

                    int senderAge = Utils.personAgeFromTimestamp(invite.getSenderBirthday());
                    // The age is added only when positive, so a sender aged 27 shows "Sam, 27" and
                    // one with age 0 shows just "Sam"; the sender profile read below later
                    // replaces this text.
                    String fullName = invite.getSenderName() + (senderAge > 0 ? ", " + senderAge : "");
                    tvName.setText(fullName);
                    tvOccupation.setText(invite.getSenderOccupation());
                    tvPlace.setText(invite.getPlaceName() + "\n" + invite.getPlaceAddress());
                    // The photo block stays hidden when the place image is an empty string; a null
                    // image throws into the handler at the end.
                    if (!invite.getPlaceImage().isEmpty()) {
                        rlPlacePhotoWrapper.setVisibility(View.VISIBLE);
                        tvPlaceTitle.setText(invite.getPlaceName());
                        GlideApp.with(activity.getApplicationContext())
                                .asBitmap()
                                .load(invite.getPlaceImage())
                                .apply(app.getGlideCenterCropSized())
                                .listener(new RequestListener<Bitmap>() {
                                    // Both outcomes hide the place loader; returning false lets
                                    // Glide go on to set the image or the error drawable itself.
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        llLoaderPlace.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        llLoaderPlace.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                                .into(ivPlace);
                    }

                    // The note row stays hidden unless the invite carries notes.
                    if (!invite.getNotes().isEmpty()) {
                        llNote.setVisibility(View.VISIBLE);
                        tvNote.setText(invite.getNotes());
                    }

                    // Same loader handling as the place image, here for the sender photo used in
                    // the single-photo view.
                    GlideApp.with(activity.getApplicationContext())
                            .asBitmap()
                            .load(invite.getSenderPhoto())
                            .apply(app.getGlideCenterCropSized())
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    llLoaderAvatar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    llLoaderAvatar.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                            .into(ivAvatar);

                    SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT);
                    Calendar date = Calendar.getInstance();
                    // The scheduled time is stored in seconds. Multiplying by 1000L converts it to
                    // milliseconds in long arithmetic, so 1700000000 becomes 1700000000000.
                    date.setTimeInMillis(invite.getScheduled() * 1000L);
                    tvTime.setText(sdf.format(date.getTime()));

                    // Puts the sender's photo pin on the map from a background load.
                    personLoadMarkerPhoto(invite);

                    // Each snapshot resets the route to driving and highlights the driving icon.
                    transportMode(TravelMode.DRIVING);

                    // Fills the reviews block from Google place details for the invite's place id.
                    loadGPlaceDetail(invite.getPlaceId());

                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.clock_rotation);
                    // Starts the clock arrow animation, which restarts with each snapshot.
                    ivClockArrow.startAnimation(animation);

                    // Time left is the wait allowance minus the invite's age by the true clock.
                    // With a wait of 600000 ms and an invite created 150000 ms ago, the timer
                    // starts at 450000 ms; once the wait has passed, the result is zero or
                    // negative.
                    long requestReminderMilliSeconds = (Constants.INVITE_WAIT_TIME - (Utils.getTrueTimeInMilliSeconds() - invite.getCreatedInMillis()));

                    Log.d(Constants.TAG, ">>> NEW created: " + invite.getCreatedInMillis());
                    Log.d(Constants.TAG, ">>> NEW requestReminder: " + requestReminderMilliSeconds);

                    // A fresh timer is built on every invite snapshot; the previous one is
                    // cancelled first, so only the timer held in countDownTimer runs.
                    cancelCountDownTimer();
                    countDownTimer = new CountDownTimer(requestReminderMilliSeconds, interval) {
                        public void onTick(long millisUntilFinished) {
                            // Shows the remaining milliseconds as formatted by Utils, once per
                            // tick.
                            tvTimer.setText(Utils.getDateFromMillis(millisUntilFinished));
                        }

                        public void onFinish() {
                            tvTimer.setText("00:00:00");
                            // goToExpired goes on only while countDownTimer is still set, which it
                            // is here because only cancelCountDownTimer clears it.
                            goToExpired();
                        }
                    };
                    // For a length of zero or less, start calls onFinish at once. countDownTimer
                    // is already assigned by then, so an invite that has run out goes straight to
                    // the expired screen.
                    countDownTimer.start();

                    // One-time read of the sender's profile: the listener removes itself after its
                    // first answer.
                    final Query senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(invite.getSenderID());
                    senderQuery.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            senderPerson = dataSnapshot.getValue(Person.class);
                            // Profile values replace the name and occupation copied into the
                            // invite.
                            tvName.setText(senderPerson.getNameAge());

                            tvOccupation.setText(senderPerson.getOccupation());
                            // The about-me text shows only when it is not empty.
                            if (!senderPerson.getAboutme().isEmpty()) {
                                tvAboutMe.setVisibility(View.VISIBLE);
                                tvAboutMe.setText(senderPerson.getAboutme());
                            }

                            // The slider needs senderPerson, so it is built only after the profile
                            // has arrived.
                            setPhotoSlider();

                            senderQuery.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });

                    final Query recipientQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(invite.getRecipientID());
                    recipientQuery.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // One-time read of the recipient's profile, which is needed before
                            // Instagram ids can be written to it.
                            recipientPerson = dataSnapshot.getValue(Person.class);
                            setupInstagram();
                            // Instagram setup needs both people; the sender's listener was added
                            // first, so its data has come already.
                            recipientQuery.removeEventListener(this);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });

                } catch (NullPointerException ne) {
                    // A deleted invite leaves nothing to mark; the screen still closes.
                    if (invite != null) {
                        invite.setState(Invite.STATE_ERROR);
                        Utils.saveInvite(activity, invite);
                    }
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
        // Listens on the single invite node; Firebase delivers the current value once on attach
        // and again after each change.
        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).child(inviteID);
        inviteQuery.addValueEventListener(inviteListener);
    }

    /**
     * Chooses between the single avatar image and a circular pager over the sender's photos, and
     * keeps the n/m counter in step with it.
     */
    private void setPhotoSlider() {

        // A profile without photos keeps the invite's avatar image and shows a fixed "1/1".
        if (senderPerson.getPhotoAmount() == 0) {
            vpPager.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);
            tvPhotoAmount.setText("1/1");
        } else {
            vpPager.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);

            senderPhotoUrls.clear();
            // Only non-empty photo slots become storage URLs, so the counter counts real photos:
            // three filled slots give "1/3".
            for (Photo photo : senderPerson.getNotEmptyPhotos()) {
                senderPhotoUrls.add(
                        Utils.getPhotoUrlFromStorage(senderPerson.getUserId(), photo.getFilename())
                );
            }

            tvPhotoAmount.setText(String.format("1/%s", senderPhotoUrls.size()));

            try {
                // The circular handler receives the pager's page changes, through
                // addOnPageChangeListener below, and is given the listener that updates the
                // counter.
                CircularViewPagerHandler circularViewPagerHandler = new CircularViewPagerHandler(vpPager);
                circularViewPagerHandler.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
                        // The circular handler keeps extra edge pages. Showing page + 1 maps the
                        // first real page, at index 1, to "1/n". Because page is never negative,
                        // position is never 0 and the guard does not fire.
                        int position = page + 1;
                        if (position == 0) position = 1;
                        tvPhotoAmount.setText(String.format("%d/%d", position, senderPhotoUrls.size()));
                    }

                    @Override
                    public void onPageSelected(int position) { }

                    @Override
                    public void onPageScrollStateChanged(int state) { }
                });
                adapter = new PhotoSliderAdapter(activity, getSupportFragmentManager(), senderPhotoUrls, true);
                vpPager.setAdapter(adapter);
                vpPager.addOnPageChangeListener(circularViewPagerHandler);
                // Opening on item 1 matches the counter's initial "1/n".
                vpPager.setCurrentItem(1);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Every local notification except a new-invite message is shown as a notification with no
        // click action, so another incoming invite is not shown while this screen is open.
        String msgType = intent.getStringExtra(Constants.EXTRA_NOTIFICATION_MSG_TYPE);
        if (!msgType.equals("MeetCity.Messaging.invite.send")) {
            Utils.showNotificationWithoutClick(intent, activity);
        }
    }

    /**
     * Fetches a Foursquare venue through Retrofit and fills the same reviews block as
     * loadGPlaceDetail: up to three overlapping reviewer avatars and names, a star rating and a
     * count of the other reviewers.
     */
    private void loadFoursquareDetail(String venueId) {
        FoursquareAPI.ApiInterface apiService = FoursquareAPI.getClient().create(FoursquareAPI.ApiInterface.class);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyymmdd");
        Date currentTime = new Date();
        // The formatted current date is sent as the request's version parameter.
        String version = sdf.format(currentTime);

        Call<FoursquareResponseVenueDetail> call = apiService.getVenue(
                venueId,
                FoursquareAPI.CLIENT_ID,
                FoursquareAPI.CLIENT_SECRET,
                version
        );
        // Retrofit runs the call in the background and delivers callbacks on the main thread on
        // Android, so onResponse can touch views.
        call.enqueue(new retrofit2.Callback<FoursquareResponseVenueDetail>() {
            @Override
            public void onResponse(Call<FoursquareResponseVenueDetail> call, retrofit2.Response<FoursquareResponseVenueDetail> response) {
                FoursquareVenueDetail venue = response.body().getVenue();

                rlFoursquare.setVisibility(View.VISIBLE);
                final RecyclerView rvItems = findViewById(R.id.rvItems);
                final LinearLayout llPhotos = findViewById(R.id.llPhotos);
                final TextView tvReviewerNames = findViewById(R.id.tvReviewerNames);
                final TextView tvReviewerOther = findViewById(R.id.tvReviewerOther);
                final RatingBar ratingBar = findViewById(R.id.ratingBar);

                List<FoursquareVenueDetail.Tips.Groups.Items> allReviews = venue.getComments();
                int origListSize = allReviews.size();
                // limit is the smaller of the list size and 3: five tips give 3, two give 2 and
                // none give 0.
                int limit = origListSize <= 3 ? allReviews.size() : 3;
                List<FoursquareVenueDetail.Tips.Groups.Items> reviews = allReviews.subList(0, limit);
                float rating = venue.getRating();
                int origReviewersAmount = venue.getCommentAmount();

                Log.d(Constants.TAG, "rating: " + rating);
                Log.d(Constants.TAG, "rating: " + (float) Math.floor(rating/2));
                // Halving and flooring turn the venue rating into stars: 8.7 gives floor(4.35) =
                // 4.
                ratingBar.setRating((float) Math.floor(rating/2));
                int size= activity.getResources().getInteger(R.integer.personSmallAvatarPlaceSelector);

                final List<String> reviewerNames = new ArrayList<>();

                // Old avatars are removed so a repeat call does not add a second row.
                if (llPhotos.getChildCount() > 0) {
                    llPhotos.removeAllViews();
                }

                for (int i = 0; i < limit; i++) {
                    ImageView myImage = new ImageView(activity);
                    myImage.setBackgroundResource(R.drawable.stroke_white);
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    if (i > 0) {
                        // Each avatar after the first overlaps the one before it by 15 pixels.
                        params.leftMargin = -15;
                    }
                    myImage.setLayoutParams(params);
                    GlideApp.with(activity.getApplicationContext())
                            .load(reviews.get(i).getUserPhoto())
                            .apply(Utils.getGlideCacheOptions())
                            .apply(RequestOptions.bitmapTransform(new CropCircleTransformation()))
                            .into(myImage);
                    llPhotos.addView(myImage);
                    reviewerNames.add(reviews.get(i).getUser());
                }

                // Counts reviewers beyond those shown, never below zero: a comment amount of 12
                // with 3 shown gives "and 9 people leave reviews".
                int otherPeople = origReviewersAmount - limit;
                if (otherPeople <= 0) otherPeople = 0;
                if (otherPeople > 0) {
                    tvReviewerOther.setVisibility(View.VISIBLE);
                    tvReviewerOther.setText(String.format("and %d people leave reviews", otherPeople));
                } else {
                    tvReviewerOther.setVisibility(View.GONE);
                }

                // Names of the shown reviewers, comma separated in list order.
                tvReviewerNames.setText(TextUtils.join(", ", reviewerNames));

                rvItems.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                rvItems.setAdapter(new FoursquareCommentAdapter(activity, reviews));
                rvItems.setHasFixedSize(true);
            }

            @Override
            public void onFailure(Call<FoursquareResponseVenueDetail> call, Throwable t) {
                Log.e(Constants.TAG, "onFailure");
                Log.e(Constants.TAG, t.toString());
            }
        });
    }

    /**
     * Fills the same reviews block as loadFoursquareDetail from Google place details. The rating
     * goes to the bar unchanged, up to three review authors are named and the rest are counted,
     * and no avatars are added.
     */
    private void loadGPlaceDetail(String venueId) {
        // The Places request runs on the io scheduler; the views are filled on the main thread.
        Observable.fromCallable(() -> new PlaceDetailsRequest(geoApiContext)
                .placeId(venueId)
                .await())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placeDetails -> {
                    // A null result changes nothing on screen.
                    if (placeDetails != null) {
                        rlFoursquare.setVisibility(View.VISIBLE);
                        final RecyclerView rvItems = findViewById(R.id.rvItems);
                        final LinearLayout llPhotos = findViewById(R.id.llPhotos);
                        final TextView tvReviewerNames = findViewById(R.id.tvReviewerNames);
                        final TextView tvReviewerOther = findViewById(R.id.tvReviewerOther);
                        final RatingBar ratingBar = findViewById(R.id.ratingBar);

                        // A place without a reviews array gets an empty list.
                        List<PlaceDetails.Review> allReviews = placeDetails.reviews != null
                                ? Arrays.asList(placeDetails.reviews) : new ArrayList<PlaceDetails.Review>();
                        int origListSize = allReviews.size();
                        int limit = origListSize <= 3 ? allReviews.size() : 3;
                        List<PlaceDetails.Review> reviews = allReviews.subList(0, limit);
                        // Here the remaining count comes from the reviews returned, not from a
                        // separate total: five reviews give three names and "and 2 people leave
                        // reviews".
                        int origReviewersAmount = allReviews.size();
                        float rating = placeDetails.rating;

                        // The rating is passed through unscaled, unlike the halved venue rating in
                        // loadFoursquareDetail.
                        ratingBar.setRating(rating);
                        int size= activity.getResources().getInteger(R.integer.personSmallAvatarPlaceSelector);

                        final List<String> reviewerNames = new ArrayList<>();

                        // Clears avatars left by an earlier fill; this path adds none back.
                        if (llPhotos.getChildCount() > 0) {
                            llPhotos.removeAllViews();
                        }

                        for (int i = 0; i < limit; i++) {
                            reviewerNames.add(reviews.get(i).authorName);
                        }

                        int otherPeople = origReviewersAmount - limit;
                        if (otherPeople <= 0) otherPeople = 0;
                        if (otherPeople > 0) {
                            tvReviewerOther.setVisibility(View.VISIBLE);
                            tvReviewerOther.setText(String.format("and %d people leave reviews", otherPeople));
                        } else {
                            tvReviewerOther.setVisibility(View.GONE);
                        }

                        tvReviewerNames.setText(TextUtils.join(", ", reviewerNames));

                        rvItems.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                        // The adapter gets the shortened sublist, so at most three reviews are
                        // listed.
                        rvItems.setAdapter(new GPlaceReviewAdapter(activity, reviews));
                        rvItems.setHasFixedSize(true);
                    }
                }, error -> error.printStackTrace());
    }

    /**
     * Stores the map and makes it a fixed picture: gestures and zoom controls are off and the raw
     * date-prep style is applied. Routes and pins drawn later go onto this map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(activity, R.raw.date_prep_map_style);
        map.setMapStyle(style);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        // Returning false keeps the map's default marker behaviour, which moves the camera to the
        // marker and opens its info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Opens the people list with CLEAR_TOP, so a people screen already in the task is brought back
     * with the screens above it removed, then closes this one.
     */
    private void goToNearByList() {
        Intent intent = new Intent(activity, PeopleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shared by the refuse button and the back-press dialog; the invite is saved as refused and
     * the sender notified before navigating.
     */
    private void doRefuse() {
        // Stopped first so expiry cannot open another screen while the refusal is under way.
        cancelCountDownTimer();

        // set State to InviteDB, clear Invite from phone
        if (invite != null) {
            invite.setState(Invite.STATE_REQUEST_DECLINED_RECIPIENT);
            Log.d(Constants.TAG, "INVITE NEW refuseInvite: ");
            Utils.saveInvite(activity, invite);

            // send notification
            Utils.sendNotification(senderPerson, recipientPerson, "MeetCity.Messaging.invite.canceled", inviteID);
            Invite.clearInvite(activity);
        }

        // Same return path as the withdrawn or expired case in the invite listener.
        if (inviteInheritedID != null) {
            Log.d(Constants.TAG, "INVITE OLD refuseInvite: ");
            // go to Old invite
            Intent intent = new Intent(activity, DatePrepLocationActivity.class);
            intent.putExtra(Constants.EXTRA_INVITE_ID, inviteInheritedID);
            intent.putExtra(Constants.EXTRA_BACK_FROM_CHECKIN, false);
            startActivity(intent);
            finish();
        } else {
            goToNearByList();
        }
    }

    /**
     * ButterKnife wires this to the refuse button, which is put into its loading look before the
     * refusal runs.
     */
    @OnClick(R.id.btnRefuse)
    void refuseInvite(View view) {
        Utils.setLoadingStateForButton(activity, view);
        doRefuse();

    }

    @OnClick(R.id.btnAccept)
    void acceptInvite(View view) {
        // Cancelled before anything else so the expired screen cannot open while accepting.
        cancelCountDownTimer();

        // show loading

        Utils.setLoadingStateForButton(activity, view);

        if (invite != null) {

            // The state moves to dating-begin and is saved, and the invite id is also kept as a
            // preference under the EXTRA_INVITE_ID key.
            invite.setState(Invite.STATE_DATING_BEGIN);
            Log.d(Constants.TAG, "INVITE NEW acceptInvite: ");
            Utils.saveInvite(activity, invite);
            Utils.setStringPreference(activity, Constants.EXTRA_INVITE_ID, invite.getInviteID());
            // The sender is told the invite was accepted before the foreground service starts and
            // the screen changes.
            Utils.sendNotification(senderPerson, recipientPerson, "MeetCity.Messaging.invite.accepted", inviteID);

            // Start Foreground Service from Accepted invite
            InviteUtils.startForegroundService(invite, activity);


            // set recipient to isOnInvite
            if (recipientPerson != null) {
                // Marks the recipient as being on an invite, but only if their profile read has
                // already finished.
                recipientPerson.setIsOnInvite(true);
                Utils.savePerson(recipientPerson);
            }

            // go to invite Place
            Intent intent = new Intent(activity, DatePrepLocationActivity.class);
            intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
            // CLEAR_TOP drops any screens above an existing location screen in the task before it
            // opens with this invite.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Reached only when accept is tapped before the first invite snapshot has arrived.
            Toast.makeText(activity, "Sorry, but can't move invite to meeting.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the sender's photo at 150 by 150 in the background and pins it at the sender's
     * position; a failed load or a map that is not ready yet leaves no pin.
     */
    private void personLoadMarkerPhoto(final Invite invite) {

        // Pin size comes from integer resources, read on the main thread before the task starts.
        final int height = getResources().getInteger(R.integer.pinOtherHeight);
        final int width = getResources().getInteger(R.integer.pinOtherWidth);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Glide's get blocks until the image is ready, which is why it runs in
                    // doInBackground rather than on the main thread.
                    return Glide.with(activity)
                            .asBitmap()
                            .load(invite.getSenderPhoto())
                            .into(150, 150)
                            .get();
                } catch (final ExecutionException e) {
                    Log.e(Constants.TAG, "GLIDE ERROR: " + e.getMessage());
                } catch (final InterruptedException e) {
                    Log.e(Constants.TAG, "GLIDE ERROR: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The map is still null if onMapReady has not run yet; the pin is then left out.
                if (result != null && map != null) {
                    LatLng latLng = new LatLng(invite.getSenderLat(), invite.getSenderLng());
                    MarkerOptions marker = new MarkerOptions()
                            .position(latLng)
                            .icon(Utils.makePinForPersonBitmap(activity, result, width, height));

                    map.addMarker(marker);
                }
            }
        }.execute();
    }



    //instagram

    private void setupInstagram() {
        // Creates the Instagram helper with the app's client settings, then updates the
        // connected-account section and loads the sender's photos.
        instagram = new Instagram(
                this,
                Constants.INSTAGRAM_CLIENT_ID,
                Constants.INSTAGRAM_CLIENT_SECRET,
                Constants.INSTAGRAM_CALLBACK_URL);
        // The session tells whether this device already has an Instagram login.
        instagramSession = instagram.getSession();
        Log.d(Constants.TAG, "setupInstagram: ");

        loadInstagram();
        showInstagramPhotos();
    }

    /**
     * Takes a View as a click handler does; it starts the Instagram login, whose outcome goes to
     * mAuthListener.
     */
    public void connectInstagram(View view) {
        instagram.authorize(mAuthListener);
    }

    /**
     * Asks before disconnecting, and the dialog cannot be dismissed without a choice; only Yes
     * resets the session and switches the section back to its connect prompt.
     */
    public void disconnectInstagram(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Disconnect from Instagram?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        instagramSession.reset();
                        toggleInstagram();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void loadInstagram() {
        Log.d(Constants.TAG, "loadInstagram: " + instagramSession.isActive());
        // When a session exists, its Instagram account is written to the recipient's (this
        // device's) profile, and only once the recipient has loaded.
        if (instagramSession.isActive()) {
            final InstagramUser instagramUser = instagramSession.getUser();

            // update instagramID for recipient
            if (recipientPerson != null) {
                recipientPerson.setInstagramUserId(instagramUser.id);
                recipientPerson.setInstagramUserName(instagramUser.username);
                Utils.savePerson(recipientPerson);
            }

            // Shows the account name; toggleInstagram below then makes that text visible.
            tvInstagramUser.setText("Instagram account: " + instagramUser.username);
        }
        toggleInstagram();
    }

    /**
     * Switches between the connected layout (photo grid, account name and disconnect button) and
     * the connect prompt based only on the session state. It also sets the grid's visibility,
     * which showInstagramPhotos sets from the sender's photos, so whichever runs last decides.
     */
    private void toggleInstagram() {
        Log.d(Constants.TAG, "toggleInstagram: " + instagramSession.isActive());

        if (instagramSession.isActive()) {
            rvInstagramPhotos.setVisibility(View.VISIBLE);
            btnInstagramConnect.setVisibility(View.GONE);
            tvInstagramPrompt.setVisibility(View.GONE);
            tvInstagramUser.setVisibility(View.VISIBLE);
            btnInstagramDisconnect.setVisibility(View.VISIBLE);
        } else {
            rvInstagramPhotos.setVisibility(View.GONE);
            btnInstagramDisconnect.setVisibility(View.GONE);
            btnInstagramConnect.setVisibility(View.VISIBLE);
            tvInstagramPrompt.setVisibility(View.VISIBLE);
            tvInstagramUser.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the sender's Instagram photos by username into a three-column grid. With no username
     * the grid is hidden.
     */
    public void showInstagramPhotos() {
        if (!senderPerson.getInstagramUserName().isEmpty()) {
            InstagramAPI.ApiInterface apiService =
                    InstagramAPI.getClient().create(InstagramAPI.ApiInterface.class);

            Call<InstagramResponseUserDetail> call = apiService.getDetail(senderPerson.getInstagramUserName());
            call.enqueue(new retrofit2.Callback<InstagramResponseUserDetail>() {
                @Override
                public void onResponse(Call<InstagramResponseUserDetail> call, retrofit2.Response<InstagramResponseUserDetail> response) {
                    InstagramResponseUserDetail result = response.body();
                    // A missing body, a false result flag or zero photos leave the grid as it is.
                    if (result != null && result.isResult() && result.getPhotoAmount() > 0) {
                        rvInstagramPhotos.setVisibility(View.VISIBLE);
                        GridLayoutManager rvLayoutManager = new GridLayoutManager(activity, 3);
                        rvInstagramPhotos.setLayoutManager(rvLayoutManager);

                        Log.d(Constants.TAG, "showInstagramPhotos: " + result.getPhotos());
                        PhotoInstagramAdapter adapter = new PhotoInstagramAdapter(activity, result.getPhotos());
                        rvInstagramPhotos.setAdapter(adapter);
                        rvInstagramPhotos.setHasFixedSize(true);
                    }
                }

                @Override
                public void onFailure(Call<InstagramResponseUserDetail> call, Throwable t) {
                    Log.e(Constants.TAG, "onFailure");
                    Log.e(Constants.TAG, t.toString());
                }
            });
        } else {
            rvInstagramPhotos.setVisibility(View.GONE);
        }
    }


    /**
     * Back does not simply close the screen: it asks for confirmation and, on Yes, refuses the
     * invite as the refuse button does. setCancelable(false) keeps the dialog open until a button
     * is chosen.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you really want to refuse this invite?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doRefuse();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Navigates only if a timer reference was held when called, so a call after the timer was
     * cancelled and cleared does nothing; the invite id is passed on to the expired screen.
     */
    private void goToExpired() {
        boolean timerWasRunning = countDownTimer != null;
        cancelCountDownTimer();
        if (timerWasRunning) {
            Intent intent = new Intent(activity, InviteExpiredActivity.class);
            intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Can be called any number of times: it cancels and clears the timer, so later calls and
     * goToExpired see null.
     */
    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    /**
     * Click handlers for the four transport icons, each asking transportMode for a new route.
     */
    public void transportDriving(View view) {
        transportMode(TravelMode.DRIVING);
    }

    public void transportWalking(View view) {
        transportMode(TravelMode.WALKING);
    }

    public void transportBicycling(View view) {
        transportMode(TravelMode.BICYCLING);
    }

    public void transportPublic(View view) {
        transportMode(TravelMode.TRANSIT);
    }

    /**
     * Highlights the chosen transport icon and requests a route from the user's side of the invite
     * to the place, drawing it when the answer arrives. It reads invite, so it runs only after a
     * snapshot has set it.
     */
    private void transportMode(TravelMode travelMode) {

        // The origin is the recipient's position, or the sender's when the signed-in user sent the
        // invite. Locale.US keeps a decimal point, so 10.5 and 20.25 become "10.500000,20.250000"
        // whatever the device locale.
        String originLatLng = String.format(Locale.US, "%f,%f", invite.getRecipientLat(), invite.getRecipientLng());
        if (meId.equals(invite.getSenderID())) {
            originLatLng = String.format(Locale.US, "%f,%f", invite.getSenderLat(), invite.getSenderLng());
        }

        String destinationLatLng = String.format(Locale.US, "%f,%f", invite.getPlaceLat(), invite.getPlaceLng());

        tvMapPlace.setText(invite.getPlaceName());

        ArrayList<ImageView> icons = new ArrayList<>(Arrays.asList(
                ivTransportDriving, ivTransportWalking, ivTransportBicycling, ivTransportPublic
        ));
        // All icons are reset to black first, so only the chosen one ends up red.
        for (ImageView icon : icons) {
            icon.setColorFilter(ContextCompat.getColor(activity, R.color.full_black), PorterDuff.Mode.SRC_ATOP);
        }

        switch (travelMode) {
            case DRIVING:
                ivTransportDriving.setColorFilter(ContextCompat.getColor(activity, R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;

            case BICYCLING:
                ivTransportBicycling.setColorFilter(ContextCompat.getColor(activity, R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;

            case WALKING:
                ivTransportWalking.setColorFilter(ContextCompat.getColor(activity, R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;

            case TRANSIT:
                ivTransportPublic.setColorFilter(ContextCompat.getColor(activity, R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;

        }

        // The directions request runs on the io scheduler; the route is drawn on the main thread.
        routeMode = travelMode;
        // The request is built here but sent only when the observable is subscribed, on the io
        // thread.
        final DirectionsApiRequest request = DirectionsApi.newRequest(geoApiContext)
                .mode(travelMode)
                .origin(originLatLng)
                .destination(destinationLatLng);
        Observable.fromCallable(() -> request.await())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> {
                    // A late answer for a mode chosen before the latest one is dropped.
                    if (travelMode != routeMode) return;
                    // An empty routes array means no route for this mode, which the toast below
                    // reports.
                    if (results.routes.length > 0) {
                        // Only the first leg of the first route is used; without waypoints a route
                        // has a single leg, and the text reads like "5.2 km / 12 mins".
                        String distanceString = results.routes[0].legs[0].distance.humanReadable;
                        String durationString = results.routes[0].legs[0].duration.humanReadable;
                        tvDuration.setText(String.format("%s / %s", distanceString, durationString));
                        // Before onMapReady there is no map to draw the route on.
                        if (map == null) return;

                        final BitmapDescriptor startMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.nav_start_icon);
                        final BitmapDescriptor endMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.nav_destination_icon);

                        DirectionsLeg leg = results.routes[0].legs[0];
                        // The first route drawn adds the start and end markers; later routes only
                        // remove the old line, so those markers stay from the first answer.
                        if (polyline == null) {
                            // The start icon is centred on its point.
                            map.addMarker(new MarkerOptions()
                                    .icon(startMarkerIcon)
                                    .anchor(0.5f, 0.5f)
                                    .position(new LatLng(leg.startLocation.lat, leg.startLocation.lng))
                                    .title(leg.startAddress));

                            // The end icon is anchored at 90% of its height so its lower tip marks
                            // the place.
                            map.addMarker(new MarkerOptions()
                                    .icon(endMarkerIcon)
                                    .anchor(0.5f, 0.9f)
                                    .position(new LatLng(leg.endLocation.lat, leg.endLocation.lng))
                                    .title(leg.endAddress));
                        } else {
                            polyline.remove();
                        }

                        // The overview polyline is the route's whole path in encoded form, and
                        // PolyUtil turns it into points.
                        List<LatLng> path = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());

                        PolylineOptions polyPath = new PolylineOptions()
                                .width(8)
                                .color(ContextCompat.getColor(getApplicationContext(), R.color.route))
                                .addAll(path);
                        // Kept so the next mode switch can remove this line before drawing its
                        // own.
                        polyline = map.addPolyline(polyPath);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(new LatLng(results.routes[0].bounds.northeast.lat, results.routes[0].bounds.northeast.lng));
                        builder.include(new LatLng(results.routes[0].bounds.southwest.lat, results.routes[0].bounds.southwest.lng));
                        // The sender's position is added so the camera also shows the sender's
                        // pin, even when the route starts at the recipient.
                        builder.include(new LatLng(invite.getSenderLat(), invite.getSenderLng()));

                        LatLngBounds bounds = builder.build();

                        // On a 1080-pixel-wide screen the padding comes to 97 pixels.
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int padding = (int) (width * 0.09); // offset from the map edges, 9% of screen width
                        // The camera moves once the map has loaded, because bounds-based camera
                        // updates need a map that has been laid out; each new route replaces the
                        // previous callback.
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                map.moveCamera(cu);
                            }
                        });

                    } else {
                        Toast.makeText(activity, "Google direction can't build route for your direction!", Toast.LENGTH_SHORT).show();
                    }
                }, error -> error.printStackTrace());
    }

    /**
     * Wraps the base context with Calligraphy so its custom fonts apply to this screen's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
