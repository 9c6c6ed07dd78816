/*
 * Shows another user's profile to the signed-in user and lets them like, block or invite that
 * person. Each onResume runs onPersonsUpdate, which attaches a Firebase listener to the signed-in
 * user's record. That listener's callback attaches a listener to the viewed user's record, and its
 * callback fills the photo slider, texts, coin price, status, map pin and Instagram section. The
 * same chain records one visit, while a separate like listener keeps isLiked current and onResume
 * also starts the invite listener. onPause detaches the broadcast receiver and the query
 * listeners, so each resume begins with freshly built listeners.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;
import com.talnerix.meetcity.adapters.PhotoInstagramAdapter;
import com.talnerix.meetcity.adapters.PhotoSliderAdapter;
import com.talnerix.meetcity.dialogs.SenderWithoutPhotoDialog;
import com.talnerix.meetcity.instagram.Instagram;
import com.talnerix.meetcity.instagram.InstagramAPI;
import com.talnerix.meetcity.instagram.InstagramResponseUserDetail;
import com.talnerix.meetcity.instagram.InstagramSession;
import com.talnerix.meetcity.instagram.InstagramUser;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Like;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.model.Photo;
import com.talnerix.meetcity.model.Visit;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static com.talnerix.meetcity.Constants.FIREBASE_INVITES_DB;
import static com.talnerix.meetcity.Constants.FIREBASE_USERS_DB;
import static com.talnerix.meetcity.Constants.FIREBASE_VISITS_DB;
import static com.talnerix.meetcity.Constants.INSTAGRAM_CALLBACK_URL;
import static com.talnerix.meetcity.Constants.INSTAGRAM_CLIENT_ID;
import static com.talnerix.meetcity.Constants.INSTAGRAM_CLIENT_SECRET;
import static com.talnerix.meetcity.Constants.TAG;
import static com.talnerix.meetcity.Utils.getDB;

/**
 * Works with two Person records: senderPerson is the signed-in user, whose ID comes from
 * Utils.getFirebaseUserId, and recipientPerson is the profile on screen, whose ID comes from the
 * PEOPLE_ID intent extra. Most actions dereference both records, so they assume the recipient
 * callback has already run at least once.
 */
public class PeopleDetailActivity extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocalNotificationListener,
        PersonsListener, InviteListener
{
    // Views
    @BindView(R.id.btnBlock) Button btnBlock;
    /**
     * Shows the coin price set by enableSendButton. disableSendButton puts it in a loading state
     * while sendInvite decides what to do, and its height sets the snap zone in the scroll
     * listener.
     */
    @BindView(R.id.btnInvite) Button btnInvite;
    @BindView(R.id.ivToolbarName) TextView ivToolbarName;
    @BindView(R.id.tvName) TextView tvName;
    @BindView(R.id.tvDescription) TextView tvDescription;
    @BindView(R.id.tvShareLocationTime) TextView tvShareLocationTime;
    @BindView(R.id.tvDistance) TextView tvDistance;
    @BindView(R.id.tvStatus) TextView tvStatus;
    @BindView(R.id.tvWork) TextView tvWork;
    @BindView(R.id.ivAvatar) ImageView ivAvatar;
    @BindView(R.id.ivLike) ImageView ivLike;

    // FIREBASE
    private FirebaseStorage storage;

    // OTHERS
    private FragmentActivity activity = this;
    private MyApplication app;
    private ProgressDialog dlg;
    /**
     * Both IDs are read again on every onPersonsUpdate. The like and ban lookups join them in the
     * order recipientID_senderID.
     */
    private String recipientID;
    /**
     * Price computed in the recipient callback from the age difference and the distance. A value
     * of 0 makes the invite button show its plain label without a price.
     */
    private int coins = 0;
    private int pos;
    private String senderID;

    // DATABASE
    private ValueEventListener recipientListener;
    private Query recipientQuery;
    private ValueEventListener senderListener;
    private Query senderQuery;
    private ChildEventListener inviteListener;
    // like
    private boolean isLiked = false;
    /**
     * Keeps isLiked matched to whether a like record exists for this pair. likeMe refuses a second
     * like while isLiked is true.
     */
    private ValueEventListener likeListener;
    private Query likeQuery;
    // visit
    private ChildEventListener visitListener;
    /**
     * Stays null until the first visit read starts and is not cleared afterwards. It therefore
     * doubles as the flag that both person callbacks test before recording a visit or re-reading
     * the sender.
     */
    private Query visitQuery;
    private ValueEventListener visitSingleListener;

    // NOTIFICATIONS
    private LocalNotificationReceiver notificationReceiver;

    // PERSONS
    private Person recipientPerson;
    private Person senderPerson;

    // MAPS
    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Pin size read from integer resources. It is passed to Utils.makePinForPersonBitmap for both
     * the cached avatar and the downloaded avatar.
     */
    private int pinOtherHeight;
    private int pinOtherWidth;

    // VIEWPAGER
    @BindView(R.id.vpPager)
    ViewPager vpPager;
    private PhotoSliderAdapter adapter;
    private int photosPos = 0;
    /**
     * Refilled in place after clear() by the recipient callback, so the same list object backs the
     * slider adapter and the page-count label.
     */
    private ArrayList<String> recipientPhotoUrls = new ArrayList<>();;

    //INVITE
    private Query inviteQuery;

    // INSTAGRAM
    private Instagram instagram;
    /**
     * Obtained from the Instagram object in setupInstagram. loadInstagram, toggleInstagram and
     * disconnectInstagram all read it, so none of them may run before the recipient callback has
     * called setupInstagram.
     */
    private InstagramSession instagramSession;
    private InstagramUser user;

    @BindView(R.id.rlShareLocationTime)
    RelativeLayout rlShareLocationTime;
    @BindView(R.id.tvPhotoAmount)
    TextView tvPhotoAmount;

    @BindView(R.id.btnInstagramConnect)
    LinearLayout btnInstagramConnect;
    @BindView(R.id.tvInstagramPrompt)
    TextView tvInstagramPrompt;
    @BindView(R.id.tvInstagramUser) TextView tvInstagramUser;
    @BindView(R.id.btnInstagramDisconnect)
    LinearLayout btnInstagramDisconnect;
    @BindView(R.id.svWrapper) NestedScrollView svWrapper;
    @BindView(R.id.rvInstagramPhotos) RecyclerView rvInstagramPhotos;

    /**
     * Sets up the window, views, map, location client, toolbar menu, progress dialog and scroll
     * snapping. Loading the data itself waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must come before any content is set, or Android throws. For that
        // reason, the title removal and the fullscreen flag come before super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_detail);
        // ButterKnife fills the @BindView fields here and wires the @OnClick and @OnLongClick
        // methods. Every view field is null before this call.
        ButterKnife.bind(this);

        Utils.logOutOnError(activity);

        // The receiver forwards local broadcasts to onLocalNotificationUpdate. It is registered in
        // onResume and unregistered in onPause, so these notifications show only while this screen
        // is in front.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        // MAPS
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later and sets map. Until then map stays null, and both the recipient
        // callback and the marker task check for that.
        mapFragment.getMapAsync(this);

        // Uses the location API. The client is connected in onStart and disconnected in onStop,
        // and onConnected only checks the coarse location permission.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        pinOtherHeight = getResources().getInteger(R.integer.pinOtherHeight);
        pinOtherWidth = getResources().getInteger(R.integer.pinOtherWidth);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.user_detail_menu);
        // Only the delete item acts: it opens the same block confirmation as sendReport. Returning
        // false reports the click as not handled by this listener.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        blockUser();
                        break;
                }
                return false;
            }
        });

        // PROGRESS DIALOG
        dlg = new ProgressDialog(activity);
        dlg.setMessage(getResources().getString(R.string.loading));
        // The dialog cannot be cancelled by the user. It stays up until dismissProgressDialog
        // runs, from the recipient callback, its onCancelled path, or onDestroy.
        dlg.setCancelable(false);

        // SCROLL LISTENER
        svWrapper.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Acts only when the finger lifts, after the user has scrolled. Move and down
                // events pass through untouched.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    final int scrollViewY = svWrapper.getScrollY();
                    // The largest scroll offset is the content height minus the visible height.
                    // For example, content 2400 px tall in an 1800 px view gives a maximum of 600.
                    final int scrollViewMaxY =
                            svWrapper.getChildAt(0).getMeasuredHeight() -
                            svWrapper.getHeight();
                    final int btnScrollY = btnInvite.getHeight();

                    // Snaps to the bottom when the two buttons overlap, or when the view is within
                    // one invite-button height of the end. With a maximum of 600 and a 120 px
                    // button, any scrollY from 480 up snaps to 600.
                    if(Utils.isIntersect(btnBlock, btnInvite) ||
                        scrollViewY >= scrollViewMaxY - btnScrollY)
                    {
                        // The snap is posted 200 ms later, so the view's own handling of the
                        // released touch runs first and the smooth scroll is not overridden by it.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                svWrapper.smoothScrollTo(0, scrollViewMaxY);
                            }
                        }, 200);
                    }
                }
                // Returning false leaves the event to the NestedScrollView, so normal scrolling
                // and flinging still work.
                return false;
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Checks for null and for a live connection first, so a client that never connected is not
        // disconnected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     *      A C T I V I T Y   M E T H O D S
     **/
    @Override
    public void onResume()
    {
        super.onResume();

        // CHECK CONNECTIONS
        Utils.checkInternet(activity);
        // These Utils checks run on every return to the screen, not just at creation.
        Utils.checkGPS(activity);

        Utils.checkLoginCounter(activity);

        // Notifications
        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // Each registration here is matched by the unregistration at the start of onPause.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                notificationReceiver,
                filter
        );

        //LOGS
        Log.d(TAG, "TRUETIME: " + Utils.getTrueTimeInMilliSeconds());

        // INVITE
        onPersonsUpdate();
        // onPersonsUpdate must run first because it sets senderID, and onInviteUpdate builds its
        // key range from that ID. If an older pending invite exists, InviteUtils.continueInvite
        // takes over and the invite listener is not attached.
        if(InviteUtils.hasOldInvite(activity)) {
            InviteUtils.continueInvite(activity);
        } else {
            onInviteUpdate();
        }

        Utils.checkVersion(activity, 2);
    }

    @Override
    public void onPause()
    {
        // The receiver is removed before super.onPause, mirroring its registration in onResume.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // REMOVE LISTENERS
        if(senderQuery != null) {
            // onResume builds new listener objects on every call. Removing the current ones here
            // stops a paused screen from still receiving database updates and touching its views.
            senderQuery.removeEventListener(senderListener);
        }

        if(recipientQuery != null) {
            recipientQuery.removeEventListener(recipientListener);
        }

        if(inviteQuery != null){
            inviteQuery.removeEventListener(inviteListener);
        }

        // The visit is read once per opening, with a single read.
        if(visitQuery != null) {
            visitQuery.removeEventListener(visitSingleListener);
        }

        if(likeQuery != null) {
            likeQuery.removeEventListener(likeListener);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing a dialog that is still showing before the activity is destroyed avoids
        // Android reporting a leaked window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Shows the broadcast as a tappable notification while this screen is active.
        Utils.showNotificationWithClick(intent, activity);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Gestures and zoom controls are turned off, so the map is a fixed preview. Its camera
        // moves only in the recipient callback and in the marker task.
        map = googleMap;
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        // map style
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.date_prep_map_style));

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        // UPDATE ON MARKER CLICK
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false lets the map run its default marker click behaviour.
                return false;
            }
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Stops here when coarse location is not granted. When it is granted, nothing further
        // happens either.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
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
     *      I N S T A G R A M
     **/
    private void setupInstagram() {
        // A new Instagram object and session are created on every recipient update, because the
        // recipient callback calls this method each time.
        instagram = new Instagram(this,
                INSTAGRAM_CLIENT_ID,
                INSTAGRAM_CLIENT_SECRET,
                INSTAGRAM_CALLBACK_URL);
        instagramSession = instagram.getSession();
        // loadInstagram runs first, so toggleInstagram has set the section's visibility before the
        // async photo request can change the grid.
        loadInstagram();
        showInstagramPhotos();
    }

    public void connectInstagram(View view) {
        // The result goes to mAuthListener, whose onSuccess reruns loadInstagram to store the
        // account and refresh the buttons.
        instagram.authorize(mAuthListener);
    }

    public void disconnectInstagram(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Disconnect from Instagram?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Resetting the session and then calling toggleInstagram switches the
                        // section back to the connect prompt. The Instagram ID and name already
                        // saved on senderPerson are left as they are.
                        instagramSession.reset();
                        toggleInstagram();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void loadInstagram() {
        Log.d(TAG, "loadInstagram: " + instagramSession.isActive());

        // An active session belongs to the signed-in user, so its ID and user name are copied onto
        // senderPerson and saved. This step is skipped if the sender data has not arrived yet.
        if (instagramSession.isActive()) {
            InstagramUser user = instagramSession.getUser();

            if(senderPerson != null) {
                senderPerson.setInstagramUserId(user.id);
                senderPerson.setInstagramUserName(user.username);
                Utils.savePerson(senderPerson);
            }

            tvInstagramUser.setText("Instagram account: " + user.username);
        }

        // Runs whether or not the session is active, so the buttons always match the session
        // state.
        toggleInstagram();
    }

    public void showInstagramPhotos() {
        // Uses the viewed user's stored Instagram user name, not the session, so a grid can appear
        // even when no account is connected here. getInstagramUserName must not return null,
        // because isEmpty is called on it directly.
        if(!recipientPerson.getInstagramUserName().isEmpty()) {
            InstagramAPI.ApiInterface apiService =
                    InstagramAPI.getClient().create(InstagramAPI.ApiInterface.class);
            Call<InstagramResponseUserDetail> call = apiService.getDetail(recipientPerson.getInstagramUserName());

            // Retrofit on Android delivers these callbacks on the main thread, so the views can be
            // changed directly inside them.
            call.enqueue(new Callback<InstagramResponseUserDetail>() {
                @Override
                public void onResponse(Call<InstagramResponseUserDetail> call, Response<InstagramResponseUserDetail> response) {
                    InstagramResponseUserDetail detail = response.body();
                    Log.d(TAG, "onResponse: " + response);

                    if (detail != null) {
                        Log.d(TAG, "isResult: " + detail.isResult());
                        Log.d(TAG, "getPhotoAmount: " + detail.getPhotoAmount());

                        // Needs both a true result flag and at least one photo. Otherwise the grid
                        // keeps whatever visibility toggleInstagram gave it.
                        if(detail.isResult() && detail.getPhotoAmount() > 0) {
                            Log.d(TAG, "onResponse: " + detail);
                            rvInstagramPhotos.setVisibility(View.VISIBLE);
                            // Three columns; for example, seven photos fill rows of 3, 3 and 1.
                            GridLayoutManager gridLayoutManager =
                                    new GridLayoutManager(activity, 3);
                            rvInstagramPhotos.setLayoutManager(gridLayoutManager);
                            Log.d(TAG, "showInstagramPhotos: " + detail.getPhotos());
                            PhotoInstagramAdapter adapter = new PhotoInstagramAdapter(activity, detail.getPhotos());
                            rvInstagramPhotos.setAdapter(adapter);
                            rvInstagramPhotos.setHasFixedSize(true);
                        }
                    }
                }

                @Override
                public void onFailure(Call<InstagramResponseUserDetail>call, Throwable e) {
                    // Log error here since request failed
                    Log.e(TAG, "onFailure");
                    Log.e(TAG, e.toString());
                }
            });
        } else {
            rvInstagramPhotos.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between two fixed states of five views: connected (grid, user name, disconnect
     * button) and not connected (connect button and prompt).
     */
    private void toggleInstagram() {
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
     *      I N I T   I N S T A G R A M   L I S T E N E R
     **/
    private Instagram.InstagramAuthListener mAuthListener = new Instagram.InstagramAuthListener() {
        @Override
        public void onSuccess(InstagramUser user) {
            // The user argument is not read here; loadInstagram takes the account from
            // instagramSession instead.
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
    /**
     *      O N   I N V I T E   U P D A T E
     **/
    @Override
    public void onInviteUpdate()
    {
        // INIT INVITES FROM FIREBASE DATABASE
        final String indexFromKey = String.format(
                "%s_%d",
                senderID,
                Invite.STATE_SENT
        );
        // Keys have the form senderID_state. Firebase compares them as strings, so the range
        // covers invites whose recipientIndex starts with this user's ID and whose state text
        // sorts from STATE_SENT up to STATE_DATING_MODIFIED. A null senderID would be formatted as
        // the text null.
        final String indexToKey = String.format(
                "%s_%d",
                senderID,
                Invite.STATE_DATING_MODIFIED
        );

        // Only onChildAdded acts. It fires once for each invite already in the range, then once
        // for each later one, and hands each snapshot to InviteUtils.
        inviteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                InviteUtils.setupListenerAsRecipient(dataSnapshot, activity);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        Query invitesQuery = Utils.getDB()
                .child(FIREBASE_INVITES_DB)
                .orderByChild("recipientIndex")
                .startAt(indexFromKey)
                .endAt(indexToKey);

        invitesQuery.addChildEventListener(inviteListener);
        // Stored so onPause can remove the listener. The next onResume replaces both the query and
        // the listener with new objects.
        inviteQuery = invitesQuery;
    }

    @OnClick(R.id.back)
    public void showList(View view)
    {
        finish();
    }

    public void likeMe(View view)
    {
        // isLiked comes from the like listener or from an earlier tap, so a pair that is already
        // liked gets a toast and no second record.
        if(isLiked) {
            Toast.makeText(activity, "Already liked", Toast.LENGTH_SHORT).show();
            return;
        }

        // LOAD DATA
        Like like = new Like(senderID, recipientID);
        // Both Person records must be loaded, because the like copies the names, birthdays and
        // avatar URLs of both sides, and also the sender's occupation.
        like.setSenderName(senderPerson.getName());
        like.setSenderBirthday(senderPerson.getBirthday());
        like.setSenderOccupation(senderPerson.getOccupation());
        like.setSenderPhoto(senderPerson.getAvatarFullUrl());
        like.setRecipientName(recipientPerson.getName());
        like.setRecipientBirthday(recipientPerson.getBirthday());
        like.setRecipientPhoto(recipientPerson.getAvatarFullUrl());
        Utils.saveLike(like);
        Toast.makeText(activity, "Liked", Toast.LENGTH_SHORT).show();
        // Set right away rather than waiting for the like listener, so a quick second tap is
        // already rejected.
        isLiked = true;

        try {
            // If the heart image is a TransitionDrawable, it cross-fades to its second layer over
            // 400 ms. Any other drawable type throws ClassCastException and falls back to the
            // filled heart.
            TransitionDrawable drawable = (TransitionDrawable) ivLike.getDrawable();
            drawable.setCrossFadeEnabled(true);
            drawable.startTransition(400);
        } catch (ClassCastException e) {
            e.printStackTrace();
            ivLike.setImageResource(R.drawable.heart_fill);
        }

        // SEND PUSH MESSAGE
        Utils.sendNotification(recipientPerson, senderPerson, "MeetCity.Messaging.like", "");
    }

    public void sendReport(View view) {
        // Reporting and blocking share the same confirmation flow.
        blockUser();
    }

    private void blockUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(
                String.format(
                    "Do you really want to block %s?",
                    recipientPerson.getName()
                )
        ).setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same pair order as the like index: recipient first, then sender.
                final String banIndex = recipientID + "_" + senderID;
                final Query query =
                        getDB().child(Constants.FIREBASE_BANS_TABLE)
                        .orderByChild(Ban.FIELD_INDEX)
                        .equalTo(banIndex);
                // Attached as a normal value listener but removed at the end of its first
                // callback, so it behaves as a one-time read. Left attached, it would run again
                // whenever the matched bans change.
                query.addValueEventListener(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        // A query with no match yields a snapshot with no value, so ban stays
                        // null. When matches exist, the first child replaces it below.
                        Ban ban = dataSnapshot.getValue(Ban.class);

                        if(dataSnapshot.hasChildren())
                        {
                            ArrayList<Ban> values = new ArrayList<Ban>();
                            for(DataSnapshot child : dataSnapshot.getChildren())
                            {
                                Ban value  = child.getValue(Ban.class);
                                values.add(value);
                            }

                            // Only the first match matters; any match means this pair is already
                            // blocked.
                            ban = values.get(0);
                        }

                        if(ban != null) {
                            String blockMsg = getResources().getString(R.string.ban_user_already_notification);
                            Toast.makeText(activity, String.format(blockMsg,
                                    recipientPerson.getName()), Toast.LENGTH_SHORT).show();
                        } else {
                            // SEND BAN
                            final String banID = getDB().push().getKey();
                            // The sender-to-recipient ban copies names, birthdays and avatar URLs
                            // from both Person records, so both must be loaded.
                            ban = new Ban(banID, senderID, recipientID);
                            ban.setSenderName(senderPerson.getName());
                            ban.setSenderBirthday(senderPerson.getBirthday());
                            ban.setSenderPhoto(senderPerson.getAvatarFullUrl());
                            ban.setRecipientName(recipientPerson.getName());
                            ban.setRecipientBirthday(recipientPerson.getBirthday());
                            ban.setRecipientPhoto(recipientPerson.getAvatarFullUrl());
                            Utils.saveBan(ban);
                            String blockMsg = getResources().getString(R.string.ban_user_notification);
                            Toast.makeText(activity, String.format(blockMsg,
                                    recipientPerson.getName()), Toast.LENGTH_SHORT).show();

                            // ADD BAN FOR RECIPIENT
                            final String recipientBanID = getDB().push().getKey();
                            // A second ban with the sides swapped, so a record exists from each
                            // user's point of view.
                            ban = new Ban(recipientBanID, recipientID, senderID);
                            ban.setSenderName(recipientPerson.getName());
                            ban.setSenderBirthday(recipientPerson.getBirthday());
                            ban.setSenderPhoto(recipientPerson.getAvatarFullUrl());
                            ban.setRecipientName(senderPerson.getName());
                            ban.setRecipientBirthday(senderPerson.getBirthday());
                            ban.setRecipientPhoto(senderPerson.getAvatarFullUrl());
                            Utils.saveBan(ban);

                            // CLEAR_TOP removes any activities above an existing PeopleActivity in
                            // the task. This screen then finishes, so the blocked profile is not
                            // left on the back stack.
                            Intent intent = new Intent(activity, PeopleActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            finish();
                        }
                        // Removes itself so the ban check runs only once per confirmation.
                        query.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Invite entry point. It checks the network, the recipient's readiness, the sender's photos
     * and any pending invite, in that order, before opening InviteSendActivity.
     */
    public void sendInvite(View view)
    {
        Log.d(TAG, "senderPerson: " + senderPerson);

        if(Utils.isNetworkConnected(activity)) {

            // If the recipient has not loaded yet, a tap does nothing, and the button is not put
            // into its loading state.
            if(recipientPerson != null)
            {
                // DISABLE SEND BUTTON
                disableSendButton();

                // Each blocking case shows a dialog and restores the button, so only a successful
                // path leaves it in the loading state.
                if(!recipientPerson.isReadyToMeet())
                {
                    Utils.showDialogUserNotReady(
                            activity,
                            recipientPerson.getName()
                    );

                    enableSendButton();

                } else if(!senderPerson.hasPhotos())
                {
                    SenderWithoutPhotoDialog dlg = SenderWithoutPhotoDialog.newInstance();
                    dlg.show(getSupportFragmentManager(), "dlg_sender_without_photo");
                    enableSendButton();

                } else if(recipientPerson.getIsOnInvite()) {
                    // A recipient already on an invite gets the same not-ready dialog as one who
                    // is not ready to meet.
                    Utils.showDialogUserNotReady(
                            activity,
                            recipientPerson.getName()
                    );

                    enableSendButton();

                } else
                {
                    // The button stays in its loading state. When this screen resumes,
                    // onPersonsUpdate runs again and the recipient callback calls
                    // enableSendButton.
                    final Intent inviteIntent = new Intent(activity, InviteSendActivity.class);
                    inviteIntent.putExtra(Constants.PEOPLE_ID, recipientPerson.getUserId());
                    startActivity(inviteIntent);
                }
            }
        } else {
            Utils.checkInternet(activity);
        }
    }

    /**
     * Clears the compound drawables left by the loading state and rebuilds the label. For example,
     * with coins 5 the label becomes the base text followed by ": 5 Coins".
     */
    private void enableSendButton()
    {
        btnInvite.setEnabled(true);

        final String text = getResources().getString(R.string.btn_create_button);

        btnInvite.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Assistant profiles and a zero price both get the plain label. recipientPerson must be
        // non-null here.
        if(coins == 0 || recipientPerson.isAssistant()) {
            btnInvite.setText(text);
        } else {
            btnInvite.setText(text + ": " + Integer.toString(coins) + " Coins");
        }
    }

    private void disableSendButton() {
        Utils.setLoadingStateForButton(activity, btnInvite);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so the custom fonts apply to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OnLongClick(R.id.tvName)
    public boolean doOnLongClickName(View view)
    {
        // Shows the platforms that have push tokens, then the gender and looking-for texts. With
        // both platforms present, the toast reads Android, iOS, then the gender text -> the
        // looking-for text, one per line. With iOS only, the text starts with a blank line.
        if(recipientPerson != null)
        {
            StringBuilder builder = new StringBuilder();
            if(!recipientPerson.getTokensAndroid().isEmpty()) {
                builder.append("Android");
            }
            if(!recipientPerson.getTokensIOS().isEmpty()) {
                builder.append("\niOS");
            }
            builder.append(String.format(
                    "\n%s -> %s",
                    recipientPerson.getGenderText(),
                    recipientPerson.getLookingForText())
            );

            Toast.makeText(activity, builder.toString(), Toast.LENGTH_LONG).show();
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     *      L I K E   H E L P E R
     */
    private void setupLike()
    {
        // One like per ordered pair, matched on Like.FIELD_INDEX in the form recipientID_senderID.
        final String index = recipientID + "_" + senderID;
        likeQuery = Utils.getDB()
                .child(Constants.FIREBASE_LIKES_DB)
                .orderByChild(Like.FIELD_INDEX)
                .equalTo(index);
        // addValueEventListener returns the listener it was given, so it is stored for onPause to
        // remove. A new listener is attached on each onPersonsUpdate.
        likeListener = likeQuery.addValueEventListener(
                new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // With no matching like, the snapshot has no value and the heart is shown
                        // empty. Any match shows it filled and sets isLiked.
                        final Like like = dataSnapshot.getValue(Like.class);
                        Log.d(Constants.TAG, "setupLike: " + dataSnapshot.toString());
                        if(like != null) {
                            isLiked = true;
                            ivLike.setImageResource(R.drawable.heart_fill);
                        } else {
                            isLiked = false;
                            ivLike.setImageResource(R.drawable.heart);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    /**
     *          D I S M I S S   P R O G R E S S  D L G
     */
    private void dismissProgressDialog()
    {
        // Safe to call repeatedly: a dialog that was never shown or is already gone is skipped.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    /**
     *          O N   P E O P L E   U P D A T E
     */
    @Override
    public void onPersonsUpdate()
    {
        // SHOW PROGRESS DIALOG
        dlg.show();

        // SHARE INFO BETWEEN ACTIVITIES WITHIN THE INTENT
        recipientID = this.getIntent().getStringExtra(Constants.PEOPLE_ID);
        // Reread on every call, so the screen follows the intent and the currently signed-in user
        // each time onResume runs.
        senderID = Utils.getFirebaseUserId();

        // FIREBASE
        storage = FirebaseStorage.getInstance();

        // SET USER ID
        Utils.setPeopleIdForCrashlytics(senderID, recipientID);

        // setupLike needs senderID and recipientID, which were set just above.
        setupLike();
        Log.d(TAG, "onPersonsUpdate: " + recipientID);

        // Runs on the first load of the viewed user and on every later change to that record,
        // refreshing the whole screen each time.
        recipientListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                recipientPerson = dataSnapshot.getValue(Person.class);

                // CHECK IF USER stills EXISTS
                if(recipientPerson == null) {
                    Toast.makeText(
                            activity,
                            "Sorry, user doesn't exist!",
                            Toast.LENGTH_SHORT
                    ).show();

                    // finish only schedules the close, so the return is what stops the code below
                    // from dereferencing a null recipient.
                    finish();
                    dismissProgressDialog();
                    return;
                } else {
                    btnInvite.setEnabled(true);
                }

                Log.d(TAG, ">>>onDataChange: " + recipientPerson);
                // INIT SLIDER
                if(recipientPerson.getPhotoAmount() == 0) {
                    vpPager.setVisibility(View.GONE);
                    ivAvatar.setVisibility(View.VISIBLE);
                    tvPhotoAmount.setText("1/1");
                } else {
                    vpPager.setVisibility(View.VISIBLE);
                    ivAvatar.setVisibility(View.GONE);
                    // Cleared before refilling, so repeated updates do not append duplicate URLs.
                    recipientPhotoUrls.clear();

                    for(Photo photo : recipientPerson.getNotEmptyPhotos()) {
                        recipientPhotoUrls.add(Utils.getPhotoUrlFromStorage(
                                recipientID,
                                photo.getFilename()
                        ));
                    }

                    tvPhotoAmount.setText(String.format(
                            "1/%s",
                            recipientPhotoUrls.size()
                    ));

                    try {
                        // The circular handler wraps paging at both ends and forwards page events
                        // to the listener below. Any failure while setting up the slider is only
                        // printed.
                        CircularViewPagerHandler pagerHandler = new CircularViewPagerHandler(vpPager);
                        pagerHandler.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                // Shows position plus one, and a position of -1 would also be
                                // shown as 1. For example, position 2 with four photos reads 3/4.
                                int itemPos = position + 1;
                                if(itemPos == 0) itemPos = 1;

                                tvPhotoAmount.setText(String.format("%d/%d",
                                        itemPos,
                                        recipientPhotoUrls.size()
                                ));
                            }

                            @Override
                            public void onPageSelected(int position) {}
                            @Override
                            public void onPageScrollStateChanged(int state) {}
                        });

                        adapter = new PhotoSliderAdapter(
                                activity,
                                getSupportFragmentManager(),
                                recipientPhotoUrls,
                                true
                        );
                        vpPager.setAdapter(adapter);
                        vpPager.addOnPageChangeListener(pagerHandler);
                        // Starts the slider on item 1 after the adapter is set.
                        vpPager.setCurrentItem(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "PeopleDetailActivity SEN: " + senderPerson);
                Log.d(TAG, "PeopleDetailActivity REC: " + recipientPerson);

                // SEND ANALYTICS
                Utils.analyticsSendScreen((MyApplication) getApplication(),
                        "People detail: " + recipientPerson.getNameAge());

                tvName.setText(recipientPerson.getNameAge());
                ivToolbarName.setText(recipientPerson.getNameAge());

                // One distance value feeds both the coin price and the distance label.
                // senderPerson must already be loaded.
                final float distance = recipientPerson.getDistance(senderPerson.getLatLng());
                // LOAD LAST LOCATION UPDATE
                if(recipientPerson.getLatestActiveTimeInMillis() == 0) {
                    rlShareLocationTime.setVisibility(View.GONE);
                } else {
                    rlShareLocationTime.setVisibility(View.VISIBLE);

                    // Formats the last active time relative to now, for example a few minutes ago.
                    // A stored 0 hides the row instead.
                    final String lastActiveTime = DateUtils.getRelativeTimeSpanString(
                            recipientPerson.getLatestActiveTimeInMillis())
                            .toString();

                    tvShareLocationTime.setText(lastActiveTime);
                }

                // CALCULATE COINS COST
                int ageDiff = Math.abs(recipientPerson.getAge() - senderPerson.getAge());
                // The age gap is absolute, so ages 31 and 27 both give 4, whichever side is older.
                // The result then sets the invite button label.
                coins = Utils.calcCoins(ageDiff, distance);

                enableSendButton();

                // TEXTS STATUS
                if(recipientPerson.getAboutme() != null &&
                   !recipientPerson.getAboutme().isEmpty())
                {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(recipientPerson.getAboutme());
                } else {
                    tvDescription.setVisibility(View.GONE);
                }

                if(recipientPerson.getOccupation() != null &&
                   !recipientPerson.getOccupation().isEmpty()) {

                    tvWork.setVisibility(View.VISIBLE);
                    tvWork.setText(recipientPerson.getOccupation());
                } else {
                    tvWork.setVisibility(View.GONE);
                }

                // SET USER STATUS
                final String readyText =
                        getResources().getString(R.string.ready_to_meet);
                final String notReadyText =
                        getResources().getString(R.string.not_ready_to_meet);

                // The not-ready branch only changes the text. The ready branch also sets the text
                // colour and the outlined background.
                if(!recipientPerson.isReadyToMeet())
                {
                    tvStatus.setText(notReadyText);

                } else {
                    // READY
                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.ready_to_meet_text));
                    tvStatus.setBackground(ContextCompat.getDrawable(activity, R.drawable.status_stroke_online));
                    tvStatus.setText(readyText);
                }

                // Without a stored location, the map and the distance are hidden.
                if(recipientPerson.hasLocation())
                {
                    // LOCATION
                    if(mapFragment != null && mapFragment.getView() != null) {
                        mapFragment.getView().setVisibility(View.VISIBLE);
                    }

                    tvDistance.setVisibility(View.VISIBLE);
                    tvDistance.setText(Utils.formatDistance(distance));

                    // A cached avatar bitmap lets the pin be drawn straight away. Without one, the
                    // avatar is downloaded and the pin is added later by personLoadMarkerPhoto.
                    final Bitmap imageFromCache =
                            Utils.getImageFromCache(activity, recipientPerson.getUserId());

                    if(imageFromCache == null) {
                        personLoadMarkerPhoto(recipientPerson);

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(recipientPerson.getLatLng())      // Sets the center of the map to location user
                                .zoom(Constants.MAP_ZOOM_CITY) // Sets the zoom
                                .build();                   // Creates a CameraPosition from the builder
                        // map is set in onMapReady. If the user data arrives before the map is
                        // ready, map is still null at this point and the map is left as it is.
                        if(map != null) map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    } else if(map != null) {
                        // Draws the pin from the cached bitmap and jumps straight to the detail
                        // zoom.
                        MarkerOptions options = new MarkerOptions()
                                .position(recipientPerson.getLatLng())
                                .icon(Utils.makePinForPersonBitmap(
                                        activity,
                                        imageFromCache,
                                        pinOtherWidth,
                                        pinOtherHeight));
                        map.addMarker(options);

                        // CENTER MAP AND ZOOM TO MARKER PLACE
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                recipientPerson.getLatLng(),
                                Constants.MAP_ZOOM_USER_DETAIL));
                    }

                } else {
                    tvDistance.setVisibility(View.GONE);
                    if(mapFragment != null) {
                        // getView is not null-checked here, unlike in the location branch above.
                        mapFragment.getView().setVisibility(View.GONE);
                    }
                }

                String blockText = getResources().getString(R.string.report_block);
                btnBlock.setText(blockText + " " + recipientPerson.getName());
                // Rebuilds the Instagram section on every recipient update.
                setupInstagram();

                // The sender callback records the visit, once per opening, when the recipient is
                // known, so the sender is read once more after the recipient's first load.
                if (visitQuery == null) senderQuery.addListenerForSingleValueEvent(senderListener);

                // Reached only after a successful load; a missing user closes the screen earlier,
                // and onCancelled covers read errors.
                dismissProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // DISMISS PROGRESS DIALOG
                dismissProgressDialog();
            }
        };

        // Runs on every change to the signed-in user's record, and once more as the single read
        // requested by the recipient callback.
        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                senderPerson = dataSnapshot.getValue(Person.class);

                // The recipient listener is attached only once sender data has arrived, because
                // the recipient callback reads senderPerson for distance and age. Every sender
                // update moves recipientListener to a fresh query, which onPause removes.
                if(recipientQuery != null) {
                    recipientQuery.removeEventListener(recipientListener);
                }
                recipientQuery = Utils.getDB()
                        .child(FIREBASE_USERS_DB)
                        .child(recipientID);
                // Firebase delivers the current value right after the listener is added, so the
                // recipient callback runs again, this time with fresh sender data.
                recipientQuery.addValueEventListener(recipientListener);

                // ADD INFO ABOUT VISIT
                if(recipientPerson != null && visitQuery == null)
                {
                    // CHECK FOR EXIST RECORD
                    Date currentDate = new Date();
                    // The index joins sender, recipient and the current time formatted by
                    // Visit.sdf. There is one record for each distinct formatted value, and
                    // opening the profile again within the same value updates that record.
                    final String visitIndex = String.format(
                            "%s_%s_%s",
                            senderID,
                            recipientID,
                            Visit.sdf.format(currentDate.getTime())
                    );

                    visitSingleListener = new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Visit visit = dataSnapshot.getValue(Visit.class);

                            // Matches come back as children of the query snapshot; the first one
                            // is the record that gets updated.
                            if(dataSnapshot.hasChildren()) {
                                ArrayList<Visit> visits = new ArrayList<Visit>();
                                for(DataSnapshot child : dataSnapshot.getChildren()) {
                                    Visit value  = child.getValue(Visit.class);
                                    visits.add(value);
                                }

                                visit = visits.get(0);
                            }

                            // CREATE NEW VISIT FIELD
                            if(visit == null) {
                                // A new visit copies names, birthdays, avatar URLs and the
                                // sender's coordinates. Its ID comes from a pushed database key.
                                final String visitID = getDB().push().getKey();

                                visit = new Visit(visitID, senderID, recipientID);
                                visit.setSenderName(senderPerson.getName());
                                visit.setSenderBirthday(senderPerson.getBirthday());
                                visit.setSenderOccupation(senderPerson.getOccupation());
                                visit.setSenderPhoto(senderPerson.getAvatarFullUrl());
                                visit.setSenderLat(senderPerson.getLat());
                                visit.setSenderLng(senderPerson.getLng());
                                visit.setRecipientName(recipientPerson.getName());
                                visit.setRecipientBirthday(recipientPerson.getBirthday());
                                visit.setRecipientPhoto(recipientPerson.getAvatarFullUrl());
                            } else
                            {
                                // UPDATE VISIT FIELD
                                long timeNowInSec = (System.currentTimeMillis() / 1000);
                                // Stored in whole seconds; for example, 12,345 ms becomes 12.
                                visit.setLastVisit(timeNowInSec);
                                // Adds one to the visit count of the existing record.
                                visit.setAmount(visit.getAmount() + 1);
                            }

                            // SAVE VISIT
                            Utils.saveVisit(visit);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    };

                    // A single-value read, so the visit is written at most once per query. onPause
                    // removes it if the screen pauses before the read returns.
                    visitQuery = Utils.getDB()
                            .child(FIREBASE_VISITS_DB)
                            .orderByChild("recipientSender")
                            .equalTo(visitIndex);
                    visitQuery.addListenerForSingleValueEvent(visitSingleListener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };

        // The chain starts here: the sender's record loads first, and only its callback attaches
        // the recipient listener.
        senderQuery = Utils.getDB()
                .child(FIREBASE_USERS_DB)
                .child(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    /**
     * Downloads the avatar in the background, then adds it as a pin on the main thread.
     */
    private void personLoadMarkerPhoto(final Person person) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    // Glide's get() blocks until the 150 by 150 bitmap is ready, which is why it
                    // runs inside doInBackground rather than on the main thread.
                    bitmap = Glide.with(activity)
                            .asBitmap()
                            .load(person.getAvatarFullUrl())
                            .into(150,150)
                            .get();
                } catch (final ExecutionException e) {
                    Log.e(TAG, "GLIDE ERROR: " + e.getMessage());
                } catch (final InterruptedException e) {
                    Log.e(TAG, "GLIDE ERROR: " + e.getMessage());
                }

                // Returns null when either exception occurs, and onPostExecute then skips the pin.
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed load returns null, and then no pin is added (nor before the map is
                // ready). The camera keeps the city zoom set earlier.
                if(bitmap != null && map != null) {
                    Log.d(TAG, "Image loaded " + bitmap);
                    MarkerOptions options = new MarkerOptions()
                            .position(person.getLatLng())
                            .icon(Utils.makePinForPersonBitmap(
                                    activity,
                                    bitmap,
                                    pinOtherWidth,
                                    pinOtherHeight));
                    map.addMarker(options);
                    // CENTER MAP AND ZOOM TO MARKER PLACE
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            person.getLatLng(),
                            Constants.MAP_ZOOM_USER_DETAIL));
                }
            }
        };
        // Starts the task. The download may finish after the screen has changed, and onPostExecute
        // checks only that the bitmap and the map are present.
        task.execute();
    }
}
