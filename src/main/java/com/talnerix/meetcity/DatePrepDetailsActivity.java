/*
 * Shows one scheduled date invite read from Firebase: the other person's profile and photos, the
 * place, the route from the current user to it, and the three newest chat messages. onResume calls
 * onInviteUpdate, which attaches a listener to the invite node. Each change re-renders the screen,
 * starts the marker, route, place-detail and message loads, and then reads the sender and then the
 * recipient user once. Only when both have arrived are personMe and personOther chosen and the
 * photo slider and Instagram section set up. The map, routes and place details arrive
 * asynchronously, so the drawing code checks the shared map field and the invite before using
 * them.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PlaceDetailsRequest;
import com.google.maps.android.PolyUtil;
import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.TravelMode;
import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;
import com.talnerix.meetcity.adapters.GPlaceReviewAdapter;
import com.talnerix.meetcity.adapters.MessageAdapter;
import com.talnerix.meetcity.adapters.PhotoInstagramAdapter;
import com.talnerix.meetcity.adapters.PhotoSliderAdapter;
import com.talnerix.meetcity.instagram.Instagram;
import com.talnerix.meetcity.instagram.InstagramAPI;
import com.talnerix.meetcity.instagram.InstagramResponseUserDetail;
import com.talnerix.meetcity.instagram.InstagramSession;
import com.talnerix.meetcity.instagram.InstagramUser;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Message;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Besides driving the screen, it is the callback target for local notification broadcasts, invite
 * updates, the map fragment's onMapReady, and GoogleApiClient connection events.
 */
public class DatePrepDetailsActivity extends AppCompatActivity implements LocalNotificationListener,
        InviteListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Application object; it supplies the shared Glide center-crop options used for the place
     * photo and the avatar.
     */
    private MyApplication app;

    /**
     * Alias for this screen, so that anonymous listeners and lambdas can pass it as a Context or
     * Activity where this would mean the inner class.
     */
    private Activity activity = DatePrepDetailsActivity.this;

    /**
     * Slider adapter for the other person's photos, built anew each time setPhotoSlider runs with
     * photos.
     */
    private PhotoSliderAdapter adapter;

    /**
     * Built in onCreate with the location services API; it is connected in onStart and
     * disconnected in onStop only if it is connected.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Stays null until onMapReady delivers the map; the marker and route callbacks skip drawing
     * while it is null.
     */
    private GoogleMap map;

    /**
     * Latest invite snapshot, replaced on every data change; click handlers such as openNavigator
     * and openStreetView read it.
     */
    private Invite invite;
    /**
     * Set by the chained one-shot user reads in onInviteUpdate, the sender first and the recipient
     * inside its callback; openNavigator takes the current user's coordinates from whichever of
     * the two is them.
     */
    private Person senderPerson;
    private Person recipientPerson;
    /**
     * Firebase id of the signed-in user; it is compared against the invite's sender and recipient
     * ids to decide which side of the invite this device is.
     */
    private String meId;
    /**
     * Taken from the launching intent; it is the key under the invites node and is forwarded to
     * the cancel and feedback screens.
     */
    private String inviteId;

    /**
     * Kept in fields so that onPause can detach the listener from the same query that
     * onInviteUpdate attached it to.
     */
    private ValueEventListener inviteListener;
    private Query inviteQuery;

    private ValueEventListener senderListener;
    private Query senderQuery;

    /**
     * Storage URLs of the other person's non-empty photos; setPhotoSlider clears and refills this
     * list, and the page counter reads its size.
     */
    private ArrayList<String> senderPhotoUrls = new ArrayList<>();
    /**
     * Set together once both user records have loaded; personMe receives the Instagram account
     * data in loadInstagram, and personOther feeds the profile texts, the slider and the Instagram
     * photo lookup.
     */
    private Person personMe;
    private Person personOther;
    /**
     * Registered for the local notification action in onResume and unregistered in onPause; it
     * forwards each broadcast to onLocalNotificationUpdate.
     */
    private LocalNotificationReceiver notificationReceiver;

    /**
     * Holds the directions API key and is shared by the directions request in transportMode and
     * the place-details request in loadGPlaceDetail.
     */
    private GeoApiContext geoApiContext;

    /**
     * Last mode passed to transportMode; openNavigator turns it into the travel mode of the
     * navigation link.
     */
    private TravelMode selectedTravelMode;

    /**
     * Route line currently on the map; while it is null no route has been drawn, which is what
     * makes transportMode add the start and destination markers only once.
     */
    private Polyline polyline = null;

    /**
     * Session of the Instagram client created in setupInstagram; its active flag decides which
     * Instagram controls toggleInstagram shows.
     */
    private InstagramSession instagramSession;

    private Instagram instagram;

    /**
     * These view fields are filled by ButterKnife.bind in onCreate and must not be touched before
     * it runs.
     */
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvOccupation)
    TextView tvOccupation;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvMapPlace)
    TextView tvMapPlace;
    @BindView(R.id.tvDuration)
    TextView tvDuration;
    @BindView(R.id.tvPhotoAmount)
    TextView tvPhotoAmount;
    @BindView(R.id.tvAboutMe)
    TextView tvAboutMe;
    @BindView(R.id.tvNote)
    TextView tvNote;
    @BindView(R.id.tvPlaceTitle)
    TextView tvPlaceTitle;
    @BindView(R.id.tvPlace)
    TextView tvPlace;

    /**
     * The Instagram prompt, account label, connect and disconnect buttons, and photo grid are
     * switched as a group by toggleInstagram.
     */
    @BindView(R.id.tvInstagramPrompt)
    TextView tvInstagramPrompt;
    @BindView(R.id.tvInstagramUser)
    TextView tvInstagramUser;

    @BindView(R.id.ivPlace)
    ImageView ivPlace;
    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    /**
     * The four transport icons are tinted by transportMode: black for all of them, then red for
     * the selected mode.
     */
    @BindView(R.id.ivTransportDriving)
    ImageView ivTransportDriving;
    @BindView(R.id.ivTransportWalking)
    ImageView ivTransportWalking;
    @BindView(R.id.ivTransportBicycling)
    ImageView ivTransportBicycling;
    @BindView(R.id.ivTransportPublic)
    ImageView ivTransportPublic;

    @BindView(R.id.rlFoursquare)
    RelativeLayout rlFoursquare;

    @BindView(R.id.llNote)
    LinearLayout llNote;

    /**
     * Slider for the other person's photos; setPhotoSlider hides it and shows ivAvatar when that
     * person has no photos.
     */
    @BindView(R.id.vpPager)
    ViewPager vpPager;

    /**
     * Shows at most the three newest messages, and its height is set by
     * setListViewHeightBasedOnChildren so that every row is visible.
     */
    @BindView(R.id.lvMessages)
    ListView lvMessages;

    @BindView(R.id.rvInstagramPhotos)
    RecyclerView rvInstagramPhotos;

    @BindView(R.id.btnInstagramConnect)
    LinearLayout btnInstagramConnect;

    @BindView(R.id.btnInstagramDisconnect)
    LinearLayout btnInstagramDisconnect;

    @BindView(R.id.ivToolbarName)
    TextView ivToolbarName;

    /**
     * Starts in the layout's own visibility and is made visible only when the invite has a place
     * image.
     */
    @BindView(R.id.rlPlacePhotoWrapper)
    RelativeLayout rlPlacePhotoWrapper;


    /**
     * Sets up the full-screen window and the views, the notification receiver, the map, the
     * location client and the directions context. Data loading waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are applied before the content view is set, because a window
        // feature cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_prep_details);
        // Binding has to follow setContentView, since the annotated views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        notificationReceiver = new LocalNotificationReceiver();
        // The receiver calls back into this activity, whose onLocalNotificationUpdate decides
        // which broadcasts become visible notifications.
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        // Null if the launching intent did not carry the extra; it is used later as a database
        // child key.
        inviteId = getIntent().getStringExtra(Constants.EXTRA_INVITE_ID);

        Utils.setInviteIdForCrashlytics(inviteId);

        meId = Utils.getFirebaseUserId();

        // The map comes from the fragment in the layout; getMapAsync returns at once and delivers
        // the map later through onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // A single context serves every directions and place-details request made from this
        // screen.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(Constants.GOOGLE_DIRECTION_API_KEY)
                .build();

        app = (MyApplication) activity.getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connection results arrive in onConnected or onConnectionFailed.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The isConnected check avoids disconnecting a client that never finished connecting.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Each resume registers the receiver again and attaches a fresh invite listener, so the screen
     * re-renders from current data whenever the user returns to it.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        onInviteUpdate();
    }

    @Override
    public void onPause() {

        // The receiver is unregistered before super.onPause, mirroring its registration in
        // onResume.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // Detaching the invite listener stops re-rendering while paused; the nested user and
        // message listeners remove themselves after their first delivery.
        if (inviteQuery != null) {
            inviteQuery.removeEventListener(inviteListener);
        }

    }

    // Override required to show calligraphy fonts
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shows a notification for every local broadcast except the invite-send message type. The type
     * extra must be present, because equals is called on it directly.
     */
    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        String notificationMessageType = intent.getStringExtra(Constants.EXTRA_NOTIFICATION_MSG_TYPE);
        if (!notificationMessageType.equals("MeetCity.Messaging.invite.send")) {
            Utils.showNotificationWithoutClick(intent, activity);
        }
    }

    /**
     * Builds the invite listener and attaches it to invites/inviteId. Because onResume calls this
     * each time, every resume attaches a new listener, which onPause removes.
     */
    @Override
    public void onInviteUpdate() {
        inviteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                try {
                    // If the invite node does not exist, getValue returns null and the state
                    // lookup below throws, which the catch block turns into finish().
                    invite = dataSnapshot.getValue(Invite.class);

                    // A date cancelled by either side leads to the cancel screen, and a finished one
                    // leads to feedback.
                    // Any other state falls through and the details are rendered. The rendering
                    // below also runs after a redirect, because finish does not stop this method.
                    switch (invite.getState()) {
                        case Invite.STATE_DATING_CANCELED_SENDER:
                        case Invite.STATE_DATING_CANCELED_RECIPIENT:
                            gotoCancel();
                            break;
                        case Invite.STATE_FINISHED:
                            gotoFeedback();
                            break;
                    }

                    // The age is appended only when it is positive; a sender with age 27 is shown
                    // as name plus ", 27", and age 0 leaves the bare name.
                    int senderAge = Utils.personAgeFromTimestamp(invite.getSenderBirthday());
                    String senderPrintAge = invite.getSenderName() + (senderAge > 0 ? ", " + senderAge : "");
                    tvName.setText(senderPrintAge);
                    // Name and occupation start from the invite's sender fields and are
                    // overwritten with personOther's values once both user records load.
                    tvOccupation.setText(invite.getSenderOccupation());

                    // The place name and address are shown on two lines.
                    tvPlace.setText(String.format("%s\n%s", invite.getPlaceName(), invite.getPlaceAddress()));

                    if (!invite.getPlaceImage().isEmpty()) {
                        rlPlacePhotoWrapper.setVisibility(View.VISIBLE);

                        tvPlaceTitle.setText(invite.getPlaceName());

                        // Loading with the application context ties the Glide request to the
                        // application rather than to this activity's lifecycle.
                        GlideApp.with(activity.getApplicationContext())
                                .asBitmap()
                                .load(invite.getPlaceImage())
                                .apply(app.getGlideCenterCropSized())
                                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                                .into(ivPlace);
                    }

                    // The note block is shown only for a non-empty note.
                    if (!invite.getNotes().isEmpty()) {
                        llNote.setVisibility(View.VISIBLE);
                        tvNote.setText(invite.getNotes());
                    }

                    // The avatar is always loaded from the invite's sender photo, whichever side
                    // the current user is on.
                    GlideApp.with(activity.getApplicationContext()).asBitmap()
                            .load(invite.getSenderPhoto())
                            .apply(app.getGlideCenterCropSized())
                            .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                            .into(ivAvatar);

                    SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT);
                    Calendar calendar = Calendar.getInstance();
                    // Scheduled is in seconds; multiplying by the long 1000L gives milliseconds as
                    // a long, for example 1,600,000,000 s becomes 1,600,000,000,000 ms.
                    calendar.setTimeInMillis(invite.getScheduled() * 1000L);
                    tvTime.setText(format.format(calendar.getTime()));

                    // Every invite change restarts these loads: the sender marker, the route
                    // (reset to driving), the place details and the recent messages.
                    personLoadMarkerPhoto(invite);
                    transportMode(TravelMode.DRIVING);
                    loadGPlaceDetail(invite.getPlaceId());
                    loadLastComments(invite.getInviteID());

                    // Sender and recipient are read one after the other; each listener removes
                    // itself after its first delivery, so each acts as a single read.
                    DatabaseReference dbSender = Utils.getDB()
                            .child(Constants.FIREBASE_USERS_DB)
                            .child(invite.getSenderID());
                    dbSender.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            senderPerson = dataSnapshot.getValue(Person.class);
                            DatabaseReference dbRecipient = Utils.getDB()
                                    .child(Constants.FIREBASE_USERS_DB)
                                    .child(invite.getRecipientID());
                            dbRecipient.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    recipientPerson = dataSnapshot.getValue(Person.class);
                                    // The user is treated as the sender when the ids match;
                                    // otherwise they are taken to be the recipient, and the other
                                    // profile becomes personOther.
                                    if (meId.equals(senderPerson.getUserId())) {
                                        personMe = senderPerson;
                                        personOther = recipientPerson;
                                    } else {
                                        personMe = recipientPerson;
                                        personOther = senderPerson;
                                    }

                                    tvName.setText(personOther.getNameAge());
                                    tvOccupation.setText(personOther.getOccupation());

                                    // The about-me text is shown only when it is non-empty.
                                    if (!personOther.getAboutme().isEmpty()) {
                                        tvAboutMe.setVisibility(View.VISIBLE);
                                        tvAboutMe.setText(personOther.getAboutme());
                                    }

                                    // Both calls run here because they read personOther (and
                                    // loadInstagram reads personMe), which exist only after both
                                    // records have arrived.
                                    setPhotoSlider();
                                    setupInstagram();
                                    dbRecipient.removeEventListener(this);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                            dbSender.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                } catch (NullPointerException e) {
                    if (invite != null) {
                        invite.setState(Invite.STATE_ERROR);
                        Utils.saveInvite(activity, invite);
                    }
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The reference's child path is invites/inviteId.
        inviteQuery = Utils.getDB()
                .child(Constants.FIREBASE_INVITES_DB)
                .child(inviteId);
        inviteQuery.addValueEventListener(inviteListener);
    }

    /**
     * Reads the invite's messages once and shows the last three in the snapshot's child order.
     * With no messages the list keeps its layout visibility and no adapter is set.
     */
    private void loadLastComments(String inviteId) {
        final Query inviteMessages = Utils.getDB()
                .child(Constants.FIREBASE_MESSAGES_DB)
                .child(inviteId);

        inviteMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long size = dataSnapshot.getChildrenCount();
                if (size > 0) {
                    final List<Message> data = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        data.add(ds.getValue(Message.class));
                    }

                    List<Message> dataRange;
                    if (size > 3) {
                        // Keeps only the tail; with 5 messages, subList(2, 5) keeps the entries at
                        // indexes 2, 3 and 4.
                        dataRange = data.subList((int) (size - 3), (int) (size));
                    } else {
                        dataRange = data;
                    }

                    lvMessages.setVisibility(View.VISIBLE);
                    MessageAdapter adapter = new MessageAdapter(activity, dataRange, meId);

                    // The adapter's sender slot holds the current user's photo, so the photos are
                    // swapped when the current user is the invite recipient.
                    if (meId.equals(invite.getRecipientID())) {
                        adapter.setSenderPhotoUrl(invite.getRecipientPhoto());
                        adapter.setRecipientPhotoUrl(invite.getSenderPhoto());
                    } else {
                        adapter.setSenderPhotoUrl(invite.getSenderPhoto());
                        adapter.setRecipientPhotoUrl(invite.getRecipientPhoto());
                    }

                    lvMessages.setAdapter(adapter);
                    // Called after setAdapter because the sizing reads the adapter from the list.
                    setListViewHeightBasedOnChildren(lvMessages);
                }
                // Removing the listener after the first delivery makes this a one-time read; new
                // messages do not refresh the list.
                inviteMessages.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Sets the list height to the sum of the measured row heights plus the dividers between rows.
     * For example, three 60 px rows with 2 px dividers give 180 + 2 × 2 = 184 px. It returns
     * without change when the list has no adapter.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // The list's current width is put in a spec with UNSPECIFIED mode, and that spec is used
        // both as the first row's width and as the width spec for measuring every row.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so the adapter may reuse
            // one view for measuring every row.
            view = listAdapter.getView(i, view, listView);

            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows, hence count minus one of them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    /**
     * Chooses between the single avatar and the circular photo slider, based on personOther's
     * photo count.
     */
    private void setPhotoSlider() {
        int numPhotos = personOther.getPhotoAmount();

        // With no photos the static avatar is shown and the counter is fixed at "1/1".
        if (numPhotos == 0) {
            vpPager.setVisibility(View.GONE);

            ivAvatar.setVisibility(View.VISIBLE);
            tvPhotoAmount.setText("1/1");
        } else {
            vpPager.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);

            senderPhotoUrls.clear();
            // Only non-empty photos are turned into URLs, so the list size, and with it the
            // counter's total, may be smaller than getPhotoAmount().
            for (Photo photo : personOther.getNotEmptyPhotos()) {
                String photoUrl = Utils.getPhotoUrlFromStorage(personOther.getUserId(), photo.getFilename());
                senderPhotoUrls.add(photoUrl);
            }
            tvPhotoAmount.setText(String.format("1/%s", senderPhotoUrls.size()));

            try {
                CircularViewPagerHandler circularViewPagerHandler = new CircularViewPagerHandler(vpPager);
                circularViewPagerHandler.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position means here scrolled left item position!
                        int curItem = position + 1;
                        // position + 1 is 0 only when position is -1, which shows as 1; position 2
                        // of 4 photos shows "3/4".
                        if (curItem == 0) curItem = 1;
                        tvPhotoAmount.setText(String.format("%d/%d", curItem, senderPhotoUrls.size()));
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // The counter listener is set on the circular handler, and the handler is added as
                // the pager's page-change listener, so scroll events reach the counter through it.
                // The pager then starts on item 1.
                adapter = new PhotoSliderAdapter(activity, getSupportFragmentManager(), senderPhotoUrls, true);
                vpPager.setAdapter(adapter);
                vpPager.addOnPageChangeListener(circularViewPagerHandler);
                vpPager.setCurrentItem(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens the cancel screen for the same invite and finishes this one. CLEAR_TOP removes the
     * activities above an existing instance of that screen in the task.
     */
    private void gotoCancel() {
        Intent intent = new Intent(activity, InviteCanceledActivity.class);
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same pattern as gotoCancel, for the feedback screen of a finished date.
     */
    private void gotoFeedback() {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Creates the Instagram client and its session, then updates the current user's account
     * section and loads the other person's photos. It runs from the recipient-read callback, once
     * both profiles are known.
     */
    private void setupInstagram() {
        instagram = new Instagram(this, Constants.INSTAGRAM_CLIENT_ID,
                Constants.INSTAGRAM_CLIENT_SECRET,
                Constants.INSTAGRAM_CALLBACK_URL);

        instagramSession = instagram.getSession();

        Log.d(Constants.TAG, "setupInstagram: ");

        loadInstagram();
        showInstagramPhotos();
    }

    /**
     * Takes a View so it can serve as a click handler; the result of authorization arrives in
     * mAuthListener.
     */
    public void connectInstagram(View v) {
        instagram.authorize(mAuthListener);
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside it or pressing
     * back; "Yes" resets the session and switches the section back to its connect state.
     */
    public void disconnectInstagram(View v) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage("Disconnect from Instagram?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        instagramSession.reset();
                        toggleInstagram();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    /**
     * Authorization callbacks: success re-runs loadInstagram to store the account and update the
     * controls, while errors and cancellation only show a toast.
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

    private void loadInstagram() {
        Log.d(Constants.TAG, "loadInstagram: " + instagramSession.isActive());
        // The Instagram id and name are written onto personMe and saved only when a session is
        // active and that person has been loaded.
        if (instagramSession.isActive()) {
            final InstagramUser user = instagramSession.getUser();
            if (this.personMe != null) {
                this.personMe.setInstagramUserId(user.id);
                this.personMe.setInstagramUserName(user.username);
                Utils.savePerson(personMe);
            }
            // The account label is updated even when personMe is not yet loaded and nothing was
            // saved.
            tvInstagramUser.setText("Instagram account: " + user.username);
        }

        toggleInstagram();
    }

    /**
     * Switches between two fixed view sets: with an active session the photo grid, account label
     * and disconnect button are shown, otherwise the connect button and prompt.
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
     * Looks up the other person's photos by their stored Instagram username; with no username the
     * grid is hidden. Retrofit delivers the callbacks on the main thread, so the views can be
     * changed directly.
     */
    public void showInstagramPhotos() {
        if (!personOther.getInstagramUserName().isEmpty()) {

            InstagramAPI.ApiInterface apiService =
                    InstagramAPI.getClient().create(InstagramAPI.ApiInterface.class);

            Call<InstagramResponseUserDetail> call = apiService.getDetail(personOther.getInstagramUserName());
            call.enqueue(new Callback<InstagramResponseUserDetail>() {
                @Override
                public void onResponse(Call<InstagramResponseUserDetail> call, Response<InstagramResponseUserDetail> response) {
                    InstagramResponseUserDetail instagramUserInfo = response.body();
                    // The grid is filled only when the body is present, reports a successful
                    // result and has at least one photo; otherwise the grid keeps its current
                    // state.
                    if (instagramUserInfo != null)
                        if (instagramUserInfo.isResult()) {
                            if (instagramUserInfo.getPhotoAmount() > 0) {
                                rvInstagramPhotos.setVisibility(View.VISIBLE);
                                // Photos are laid out three per row.
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3);
                                rvInstagramPhotos.setLayoutManager(gridLayoutManager);
                                Log.d(Constants.TAG, "showInstagramPhotos: " + instagramUserInfo.getPhotos());
                                PhotoInstagramAdapter mAdapter = new PhotoInstagramAdapter(activity, instagramUserInfo.getPhotos());
                                rvInstagramPhotos.setAdapter(mAdapter);
                                rvInstagramPhotos.setHasFixedSize(true);
                            }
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

    @OnClick(R.id.btnPrepClose)
    public void close() {
        finish();
    }

    /**
     * Loads the sender's photo off the main thread and places it as a pin at the sender's
     * coordinates. If the load fails or the map is not ready yet, no pin is added and this run
     * does not try again.
     */
    private void personLoadMarkerPhoto(final Invite invite) {
        int pinOtherH = activity.getResources().getInteger(R.integer.pinOtherHeight);
        int pinOtherW = activity.getResources().getInteger(R.integer.pinOtherWidth);

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    RequestOptions requestOptions = new RequestOptions();

                    // Glide's get() blocks until the bitmap is ready, which is why it runs in
                    // doInBackground; the bitmap is requested at 150 × 150.
                    return Glide.with(activity).asBitmap()
                            .load(invite.getSenderPhoto())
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
            protected void onPostExecute(Bitmap result) {
                // onPostExecute runs on the main thread, so the marker can be added to the map
                // directly.
                if (result != null && map != null) {
                    LatLng markerLatLng = new LatLng(invite.getSenderLat(), invite.getSenderLng());
                    MarkerOptions options = new MarkerOptions()
                            .position(markerLatLng)
                            .icon(Utils.makePinForPersonBitmap(activity, result, pinOtherW, pinOtherH));

                    map.addMarker(options);
                }
            }
        };
        task.execute();
    }

    /**
     * Keeps the map and makes it static: all gestures and zoom controls are off, and the style
     * comes from a raw resource.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(activity, R.raw.date_prep_map_style);
        map.setMapStyle(mapStyle);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
            }
        });

        // Returning false keeps the map's default marker behavior, which moves the camera to the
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
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * These four handlers take a View so they can serve as click handlers; each one redraws the
     * route for its travel mode.
     */
    public void transportDriving(View v) {
        transportMode(TravelMode.DRIVING);
    }

    public void transportWalking(View v) {
        transportMode(TravelMode.WALKING);
    }

    public void transportBicycling(View v) {
        transportMode(TravelMode.BICYCLING);
    }

    public void transportPublic(View v) {
        transportMode(TravelMode.TRANSIT);
    }

    public void openNavigator(View v) {
        // Nothing to navigate from until the invite and both profiles have loaded.
        if (invite == null || senderPerson == null || recipientPerson == null) return;
        // The origin is the current user's stored profile location, taken from whichever profile
        // matches meId.
        try {

            String srcCoords = invite.getSenderID().equals(meId)
                    ? String.format("%s,%s", senderPerson.getLat(), senderPerson.getLng())
                    : String.format("%s,%s", recipientPerson.getLat(), recipientPerson.getLng());

            String placeCoords = String.format("%s,%s", invite.getPlaceLat(), invite.getPlaceLng());
            String mode = "driving";
            // Turns the selected mode into the navigation link's travel-mode value, keeping
            // "driving" for any mode not listed.
            switch (selectedTravelMode) {
                case DRIVING:
                    mode = "driving";
                    break;
                case WALKING:
                    mode = "walking";
                    break;
                case BICYCLING:
                    mode = "bicycling";
                    break;
                case TRANSIT:
                    mode = "transit";
                    break;
            }

            Toast.makeText(activity, R.string.google_navigator_opening, Toast.LENGTH_SHORT).show();

            // The directions link asks for navigation to start right away, and setClassName sends
            // it to the Google Maps app only.
            Uri gmmIntentUri = Uri.parse(String.format("https://www.google.com/maps/dir/?api=1&origin=%s&destination=%s&travelmode=%s&dir_action=navigate",
                    srcCoords, placeCoords, mode));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(mapIntent);
        } catch (ActivityNotFoundException ex) {
            // If the Maps app cannot open the link, the store app's page for it is tried, then the
            // same page in a browser.
            try {
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.maps"));
                activity.startActivity(playStoreIntent);
            } catch (ActivityNotFoundException ex1) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                activity.startActivity(webIntent);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Passes the place title and coordinates to the street view screen, with the coordinates as
     * double extras.
     */
    public void openStreetView(View v) {
        Intent intent = new Intent(activity, StreetViewActivity.class);
        intent.putExtra(Constants.EXTRA_PLACE_TITLE, invite.getPlaceName());
        intent.putExtra(Constants.EXTRA_PLACE_LAT, (double) invite.getPlaceLat());
        intent.putExtra(Constants.EXTRA_PLACE_LNG, (double) invite.getPlaceLng());
        startActivity(intent);
    }

    /**
     * Highlights the chosen mode's icon, requests directions from the current user's invite
     * location to the place, and draws the first route's first leg and line.
     */
    private void transportMode(final TravelMode travelMode) {
        // The origin defaults to the recipient's invite location and is replaced by the sender's
        // when the current user sent the invite; %f writes six decimals, so 52.5 becomes
        // "52.500000".
        String origin = String.format("%f,%f", invite.getRecipientLat(), invite.getRecipientLng());

        if (meId.equals(invite.getSenderID())) {
            origin = String.format("%f,%f", invite.getSenderLat(), invite.getSenderLng());
        }

        String destination = String.format("%f,%f", invite.getPlaceLat(), invite.getPlaceLng());
        tvMapPlace.setText(invite.getPlaceName());

        selectedTravelMode = travelMode;

        List<ImageView> transportIcons = new ArrayList<>(Arrays.asList(ivTransportDriving, ivTransportWalking,
                ivTransportBicycling, ivTransportPublic));
        // Every icon is first reset to black, so exactly one icon ends up red after the switch
        // below.
        for (ImageView iv : transportIcons) {
            iv.setColorFilter(ContextCompat.getColor(activity, R.color.full_black), PorterDuff.Mode.SRC_ATOP);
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

        // The request runs on the io scheduler; the route is drawn on the main thread.
        Observable.fromCallable(DirectionsApi.newRequest(geoApiContext)
                    .mode(travelMode)
                    .origin(origin)
                    .destination(destination)::await)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
            // Only the first route and its first leg are used; the label is that leg's distance
            // and duration joined with a slash.
            if (result.routes.length > 0) {
                String distance = result.routes[0].legs[0].distance.humanReadable;
                String duration = result.routes[0].legs[0].duration.humanReadable;
                tvDuration.setText(String.format("%s / %s", distance, duration));
                // Until onMapReady has set the map there is nothing to draw the route on.
                if (map == null) return;

                BitmapDescriptor start = BitmapDescriptorFactory.fromResource(R.drawable.nav_start_icon);
                BitmapDescriptor destinationIcon = BitmapDescriptorFactory.fromResource(R.drawable.nav_destination_icon);
                DirectionsLeg leg = result.routes[0].legs[0];

                // The start and destination markers are added only while no route has been drawn;
                // later calls remove the old line and keep the existing markers.
                if (polyline == null) {
                    map.addMarker(new MarkerOptions()
                            .icon(start)
                            .anchor(0.5f, 0.5f)
                            .position(new LatLng(leg.startLocation.lat, leg.startLocation.lng))
                            .title(leg.startAddress));
                    map.addMarker(new MarkerOptions()
                            .icon(destinationIcon)
                            .anchor(0.5f, 0.9f)
                            .position(new LatLng(leg.endLocation.lat, leg.endLocation.lng))
                            .title(leg.endAddress));
                } else {
                    polyline.remove();
                }

                // The route's overview polyline is decoded into the points drawn on the map.
                List<LatLng> path = PolyUtil.decode(result.routes[0].overviewPolyline.getEncodedPath());
                PolylineOptions options = new PolylineOptions().width(8).color(ContextCompat.
                        getColor(getApplicationContext(), R.color.route)).addAll(path);
                polyline = map.addPolyline(options);

                // The camera bounds cover the route's bounds and the sender's invite location.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(result.routes[0].bounds.northeast.lat, result.routes[0].bounds.northeast.lng));
                builder.include(new LatLng(result.routes[0].bounds.southwest.lat, result.routes[0].bounds.southwest.lng));
                builder.include(new LatLng(invite.getSenderLat(), invite.getSenderLng()));
                LatLngBounds bounds = builder.build();

                int width = getResources().getDisplayMetrics().widthPixels;
                // A 1080 px wide screen gives 97 px of padding on each side of the bounds.
                int padding = (int) (width * 0.09); // 9% padding
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.moveCamera(update);
            } else {
                Toast.makeText(activity, "Google direction can't build route for your direction!", Toast.LENGTH_SHORT).show();
            }

        }, e -> {
            // Only directions API errors are shown to the user; any other failure is just printed.
            if (e instanceof ApiException) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
        });
    }

    /**
     * Fetches the place's details off the main thread, then shows its rating, up to three reviews
     * and a count of the rest. The views are looked up here by id instead of being bound fields.
     */
    private void loadGPlaceDetail(String placeId) {

        Observable.fromCallable(() -> new PlaceDetailsRequest(geoApiContext)
                    .placeId(placeId)
                    .await())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultPlaceDetail -> {
            if (resultPlaceDetail != null) {
                rlFoursquare.setVisibility(View.VISIBLE);

                RecyclerView rvItems = findViewById(R.id.rvItems);
                LinearLayout llPhotos = findViewById(R.id.llPhotos);
                TextView tvReviewerNames = findViewById(R.id.tvReviewerNames);
                TextView tvReviewerOther = findViewById(R.id.tvReviewerOther);
                RatingBar ratingBar = findViewById(R.id.ratingBar);

                // At most three reviews are listed. The remaining count goes into a summary line;
                // for example, 5 reviews give 3 names and "and 2 people leave reviews".
                // A place without a reviews array gets an empty list.
                List<PlaceDetails.Review> reviews = resultPlaceDetail.reviews != null
                        ? Arrays.asList(resultPlaceDetail.reviews) : new ArrayList<PlaceDetails.Review>();
                // The number of reviews kept for display, capped at three.
                int reviewsSize = reviews.size() <= 3 ? reviews.size() : 3;
                int reviewsTotal = reviews.size();
                reviews = reviews.subList(0, reviewsSize);

                ratingBar.setRating(resultPlaceDetail.rating);

                int border = activity.getResources().getInteger(R.integer.personSmallAvatarPlaceSelector);

                List<String> reviewersNames = new ArrayList<>();

                // The photo row is cleared so that a repeated invite update does not keep earlier
                // content.
                if (llPhotos.getChildCount() > 0)
                    llPhotos.removeAllViews();

                for (int i = 0; i < reviewsSize; i++) {
                    PlaceDetails.Review review = reviews.get(i);

                    reviewersNames.add(review.authorName);
                }

                int otherPeoples = reviewsTotal - reviewsSize;
                // The count is clamped at zero so the summary line is never given a negative
                // number.
                otherPeoples = otherPeoples > 0 ? otherPeoples : 0;

                if (otherPeoples > 0) {
                    tvReviewerOther.setVisibility(View.VISIBLE);
                    tvReviewerOther.setText(String.format("and %d people leave reviews", otherPeoples));
                } else {
                    tvReviewerOther.setVisibility(View.GONE);
                }

                // The listed reviewers' names are joined with commas, and the adapter receives the
                // same three or fewer reviews.
                tvReviewerNames.setText(TextUtils.join(", ", reviewersNames));
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                rvItems.setLayoutManager(layoutManager);

                GPlaceReviewAdapter adapter = new GPlaceReviewAdapter(activity, reviews);
                rvItems.setAdapter(adapter);
                rvItems.setHasFixedSize(true);

            }
        }, e -> e.printStackTrace());

    }

    /**
     * Connection failures of the location client are ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
