/*
 * Shows nearby people as a two-column photo grid plus a small, gesture-free map of the same
 * people, narrowed by gender, meeting status and age filters. On resume, a listener on the
 * signed-in user's own record drives the loading chain: each update counts users and bans, then
 * loads bans, and each ban event or the no-ban path reattaches a child listener on the whole users
 * table. Persons reach the shared `persons` list and the adapter one at a time. When the loaded
 * count reaches the expected total, map pins are rebuilt through a cluster manager. Filter changes
 * are saved as int preferences and re-applied to the adapter, the map and the empty-list view, and
 * onPause detaches the database listeners kept in fields.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.maps.android.clustering.ClusterManager;
import com.talnerix.meetcity.adapters.PeopleAdapter;
import com.talnerix.meetcity.animations.ResizeAnimation;
import com.talnerix.meetcity.dialogs.MaintainDialog;
import com.talnerix.meetcity.map.PinCluster;
import com.talnerix.meetcity.map.PinRenderer;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.SenderListener;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Besides its own lifecycle, the activity is the callback target for the map, the Play Services
 * location client, local notification broadcasts and the sender and invite update hooks.
 */
public class PeopleActivity extends FragmentActivity implements
                                                    OnMapReadyCallback,
                                                    GoogleApiClient.ConnectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener,
                                                    LocalNotificationListener,
                                                    SenderListener,
                                                    InviteListener {

    /**
     * The signed-in user's own record, filled by the sender listener; null until the first
     * snapshot arrives. Distances, the adapter's sender and the map's fallback centre all read it.
     */
    private Person personSender;
    /**
     * Recipient IDs the signed-in user has banned. It is cleared at each ban count and filled
     * again by the bans listener, and the person listener and the map both skip these IDs.
     */
    private ArrayList<String> bans;
    /**
     * Every loaded person except the sender who passed the ban and photo checks. The adapter shows
     * a filtered view of it, and each filter change re-filters from this full list.
     */
    private ArrayList<Person> persons = new ArrayList<>();
    /**
     * Firebase user ID of the signed-in user, used to find their record and to key the ban and
     * invite queries.
     */
    private String senderID;
    private String TAG = Constants.TAG;

    private PeopleAdapter adapter;
    /**
     * Two-column grid. The touch handler also reads its first visible position to tell when the
     * list is at its top.
     */
    private GridLayoutManager gm;
    private LatLngBounds.Builder bounds;
    /**
     * Width and height in pixels of the "me" pin icon, read from an integer resource.
     */
    private int pinMeSize;
    /**
     * Padding around the fitted map bounds, set in onMapReady to 11% of the screen width.
     */
    private int mapPadding;
    /**
     * Latest app bar offset, where 0 means fully expanded. The logo pull-down only works at 0.
     */
    private int appBarVerticalOffset = 0;
    /**
     * Touch state for the logo pull-down: moveCount counts MOVE events in the current gesture,
     * diffY is the y of the first MOVE, and startY is the largest y reached so far. ACTION_UP
     * resets all three.
     */
    private int moveCount = 0;
    private int startY = 0;
    private int diffY = 0;

    /**
     * Filter values now in effect, mirrored in preferences and passed to the adapter.
     */
    private int lookingFor;
    private int ageMin;
    private int ageMax;
    private int meetStatus;

    /**
     * Filter values captured when the filter panel opens, so that cancelFilter can put them back.
     */
    private int prevAgeMin;
    private int prevAgeMax;
    private int prevLookingFor;
    private int prevMeetStatus;

    private boolean isMapLoaded = false;
    private boolean logoAnimationFinished = true;

    /**
     * amountOfUsers is the user count minus one for the sender, amountOfBans is the ban count, and
     * amountOfLoadedUsers counts non-banned, non-sender records that have arrived. The map loads
     * when the last equals the first minus the second.
     */
    private Long amountOfUsers = 0L;
    private Long amountOfBans = 0L;
    private Long amountOfLoadedUsers = 0L;

    /**
     * Built once from the sender's own record when it first arrives with a location. The map code
     * uses its position for distances, sorting and bounds.
     */
    private MarkerOptions senderMarkerOptions;
    /**
     * Alias for this activity, so that anonymous listeners can pass it as a context.
     */
    private FragmentActivity activity = this;
    private GoogleApiClient googleApiClient;

    private FirebaseRemoteConfig fbRemoteConfig = null;

    private FirebaseStorage storage;
    private LocalNotificationReceiver notificationReceiver;

    @BindView(R.id.appBar)           AppBarLayout appBar;
    @BindView(R.id.tvTitle)          TextView tvTitle;
    @BindView(R.id.tvAge)            TextView tvAge;
    @BindView(R.id.tvInfoLine)       TextView tvInfoLine;
    @BindView(R.id.vv)               View vv;
    @BindView(R.id.rvItems)          RecyclerView rvItems;
    @BindView(R.id.mlAge)            RangeSeekBar mlAge;
    @BindView(R.id.rbAll)            RadioButton rbAll;
    @BindView(R.id.rbReadyToMeet)    RadioButton rbReadyToMeet;
    @BindView(R.id.rbGuys)           RadioButton rbGuys;
    @BindView(R.id.rbGirls)          RadioButton rbGirls;
    @BindView(R.id.rbBoth)           RadioButton rbBoth;
    @BindView(R.id.rlFilterWrapper)  RelativeLayout rlFilterWrapper;
    @BindView(R.id.llLoader)         LinearLayout llLoader;
    @BindView(R.id.llEmptyList)      LinearLayout llEmptyList;
    @BindView(R.id.llLogo)           LinearLayout llLogo;
    @BindView(R.id.llNoInternet)     LinearLayout llNoInternet;
    @BindView(R.id.llFilterWrapper)  LinearLayout llFilterWrapper;
    @BindView(R.id.rbFilterSex)      RadioGroup rbFilterSex;
    @BindView(R.id.rbFilterStatus)   RadioGroup rbFilterStatus;
    @BindView(R.id.collapsingToolbar)    CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.toolbarFilter)    Toolbar toolbarFilter;

    /**
     * Set in onMapReady. Before that, loadPersonsToMap does nothing.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Created on the first map load that has persons, then reused and cleared on each later load.
     */
    private ClusterManager<PinCluster> clusterManager;

    /**
     * Pins passed to the cluster manager; created with it and cleared before each rebuild.
     */
    private List<PinCluster> pins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, and the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people);

        // Binding must follow setContentView so that the annotated views exist.
        ButterKnife.bind(this);
        bans = new ArrayList<>();
        Utils.logOutOnError(activity);

        gm = new GridLayoutManager(activity, 2);
        senderID = Utils.getFirebaseUserId();
        // Keeps a local synced copy of the users node, so that the full-table listener used later
        // can read from cache.
        Utils.getDB().child(Constants.FIREBASE_USERS_DB).keepSynced(true);
        storage = FirebaseStorage.getInstance();
        pinMeSize = getResources().getInteger(R.integer.pinMeSize);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then the map field stays null.
        mapFragment.getMapAsync(this);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();


        // The receiver forwards local notification broadcasts to onLocalNotificationUpdate. It is
        // registered in onResume and unregistered in onPause.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        // Records the offset so that the list's touch handler only opens the logo while the app
        // bar is fully expanded.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                appBarVerticalOffset = verticalOffset;
            }
        });

        rvItems.setLayoutManager(gm);

        // Turning off change animations stops the grid from cross-fading an item each time the
        // person listener calls updateItem for it.
        RecyclerView.ItemAnimator animator = rvItems.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        Utils.startMonitorLocation(activity);

        MyApplication app = (MyApplication) activity.getApplication();
        GlideRequest<Drawable> requestBuilder = GlideApp.with(activity.getApplicationContext())
                .asDrawable()
                .apply(app.getGlideCenterCropSized());

        // Stable IDs let the RecyclerView keep item views in place across the adapter's frequent
        // update, add and delete calls.
        adapter = new PeopleAdapter(activity, requestBuilder);
        adapter.setHasStableIds(true);

        // Glide preloads photos at a fixed size for up to 9 items ahead of the scroll position.
        FixedPreloadSizeProvider sizeProvider = new FixedPreloadSizeProvider(Constants.NEARBY_PHOTO_MAX_WIDTH, Constants.NEARBY_PHOTO_MAX_HEIGHT);
        RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(GlideApp.with(activity.getApplicationContext()), adapter, sizeProvider, 9);
        rvItems.addOnScrollListener(preloader);

        rvItems.setAdapter(adapter);
        // Pulling down at the top of the list reveals the logo, releasing shrinks it back
        rvItems.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(Constants.TAG, "===onDOWN: " + event.getY());
                        break;

                    // The logo shrinks from the last pulled height to 0 over 300 ms. startY is
                    // first clamped to 150, the same cap used while dragging.
                    case MotionEvent.ACTION_UP:
                        final int MIN_HEIGHT = 150;
                        startY = startY <= MIN_HEIGHT ? startY : MIN_HEIGHT;

                        ResizeAnimation anim = new ResizeAnimation(
                                llLogo,
                                startY,
                                0
                        );
                        anim.setDuration(300);
                        llLogo.startAnimation(anim);

                        startY = 0;
                        moveCount = 0;
                        diffY = 0;
                        break;

                    // The first MOVE sets the anchor diffY. The logo then grows only while the
                    // grid shows item 0, the finger goes below its deepest point so far, more than
                    // two moves have passed, and the app bar is fully expanded. For example, with
                    // the anchor at 400 and the finger at 480 the height is 80; at 600 it would be
                    // 200, capped to 150.
                    case MotionEvent.ACTION_MOVE:
                        if (moveCount == 0) {
                            diffY = (int) event.getY();
                        }
                        moveCount++;

                        if (gm.findFirstVisibleItemPosition() == 0 && event.getY() > startY && moveCount > 2 && appBarVerticalOffset == 0) {
                            startY = (int) event.getY();
                            int MAX_HEIGHT = 150;
                            int newHeight = Math.abs(startY - diffY);
                            if (newHeight > MAX_HEIGHT) {
                                newHeight = MAX_HEIGHT;
                            }
                            llLogo.setVisibility(View.VISIBLE);

                            ViewGroup.LayoutParams params = llLogo.getLayoutParams();
                            params.height = newHeight;
                            llLogo.requestLayout();
                        }
                        break;
                }

                // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
                // as usual.
                return false;
            }
        });
        // setupFilter needs the adapter created above, and remote config has to be set up here
        // before onResume fetches it.
        setupFilter();
        initRemoteConfig();

    }

    /**
     * Loads in-app defaults from the XML resource and turns developer mode off, so
     * fetchRemoteConfig uses its one-hour cache.
     */
    private void initRemoteConfig() {
        fbRemoteConfig = FirebaseRemoteConfig.getInstance();
        fbRemoteConfig.setDefaults(R.xml.defaults);

        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();

        fbRemoteConfig.setConfigSettings(configSettings);
    }


    /**
     * Fetches remote config, caching for 3600 seconds unless developer mode is on. On success it
     * activates the values and shows a non-cancelable maintenance dialog when the current time
     * lies strictly inside the window. For example, start 1000 and duration 600 show it for now
     * from 1001 to 1599. A start or duration of 0 or less turns the check off, and a failed fetch
     * is only logged.
     */
    private void fetchRemoteConfig() {
        long cacheExpiration = 3600;
        if (fbRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        fbRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            fbRemoteConfig.activateFetched();
                            String message = fbRemoteConfig.getString(Constants.MAINTAIN_TEXT);
                            String photo = fbRemoteConfig.getString(Constants.MAINTAIN_IMAGE);

                            long start = fbRemoteConfig.getLong(Constants.MAINTAIN_TIME_START);
                            long duration = fbRemoteConfig.getLong(Constants.MAINTAIN_TIME_DURATION);
                            long now = Utils.getTrueTimeInSeconds();

                            if (start > 0 && duration > 0) {
                                if (now > start && now < (start + duration)) {
                                    MaintainDialog dlg = MaintainDialog.newInstance(message, photo, start, duration);
                                    dlg.setCancelable(false);
                                    dlg.show(getSupportFragmentManager(), "dlg_maintain");
                                }
                            }
                        } else {
                            Log.d(Constants.TAG, "fetchRemoteConfig: " + task.getException().getMessage());
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is connected here and disconnected in onStop only if it is still connected.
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
     * Each resume reattaches the listeners that onPause removed. onSenderUpdate starts the chain
     * that loads bans, persons and the map. An invite left over from earlier is resumed instead of
     * attaching fresh invite listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkLoginCounter();
        IntentFilter intentFilter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, intentFilter);

        Log.d(Constants.TAG, "LocationMonitoringService: " + Utils.isMyServiceRunning(activity, LocationMonitoringService.class));

        onSenderUpdate();
        setupInfoLine();
        Utils.savePersonInfo();

        InviteUtils.stopForegroundService(activity);
        if (InviteUtils.hasOldInvite(activity)) {
            Log.d(Constants.TAG, "onResume continueInvite");
            InviteUtils.continueInvite(activity);
        } else {
            Log.d(Constants.TAG, "onResume onInviteUpdate");
            onInviteUpdate();
        }

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);
        Utils.checkVersion(activity, 2);

        fetchRemoteConfig();
    }


    private Query loginCounterQuery;
    private ValueEventListener loginCounterListener;

    /**
     * Watches this user's entry in the system table and hands each value, null if absent, to
     * Utils.checkLoginCounter. The query and listener are replaced on every resume and removed in
     * onPause.
     */
    private void checkLoginCounter() {
        loginCounterQuery = Utils.getDB().child(Constants.FIREBASE_SYSTEM_TABLE).child(senderID);
        loginCounterListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LoginCounter counter = dataSnapshot.getValue(LoginCounter.class);
                Utils.checkLoginCounter(counter, activity);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "checkLoginCounter: " + databaseError.getCode());
            }
        };
        loginCounterQuery.addValueEventListener(loginCounterListener);
    }

    /**
     * Sets the title to the "people nearby" string and returns it, adding a trailing dot when the
     * database name is "testing".
     */
    public String setTitleText() {
        String titleText = getResources().getString(R.string.people_nearby);
        if (Constants.FIREBASE_DB.equals("testing")) {
            titleText = titleText + ".";
        }
        tvTitle.setText(titleText);

        return titleText;
    }

    @Override
    public void onPause() {
        // The receiver is unregistered before super.onPause, mirroring its registration in
        // onResume.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

        // Each listener is removed only if its query was built, since queries stay null until
        // their loader has run.
        if (loginCounterQuery != null) {
            loginCounterQuery.removeEventListener(loginCounterListener);
        }

        if (senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }

        if (inviteIamRecipientQuery != null) {
            inviteIamRecipientQuery.removeEventListener(inviteIamRecipientListener);
        }

        if (inviteIamSenderQuery != null) {
            inviteIamSenderQuery.removeEventListener(inviteIamSenderListener);
        }

        if (personsChildQuery != null) {
            personsChildQuery.removeEventListener(personsChildListener);
        }

        if (personsQuery != null) {
            personsQuery.removeEventListener(personsListener);
        }

        if (bansQuery != null) {
            bansQuery.removeEventListener(bansChildListener);
        }
    }

    /**
     * Reads the saved filters, using defaults when none are stored, and pushes them to the UI and
     * the adapter before any listener is attached, so the initial check() calls trigger nothing.
     * Each listener saves its choice, updates the field, then re-filters the full persons list,
     * rebuilds the map and updates the empty-list view.
     */
    private void setupFilter() {
        ageMin = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_AGE_MIN, Constants.FILTER_MIN_AGE);
        ageMax = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_AGE_MAX, Constants.FILTER_MAX_AGE);
        lookingFor = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_GENDER, Person.LOOKING_BOTH);
        meetStatus = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_STATUS, Person.STATUS_READY_TO_MEET);

        updateFilterUi();

        adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);

        rbFilterSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // An ID outside these cases leaves lookingFor unchanged but still re-runs the
                // filtering below.
                switch (checkedId) {
                    case R.id.rbGuys:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_GENDER, Person.LOOKING_GUY);
                        lookingFor = Person.LOOKING_GUY;
                        break;
                    case R.id.rbGirls:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_GENDER, Person.LOOKING_GIRL);
                        lookingFor = Person.LOOKING_GIRL;
                        break;
                    case R.id.rbBoth:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_GENDER, Person.LOOKING_BOTH);
                        lookingFor = Person.LOOKING_BOTH;
                        break;
                }

                if (adapter != null) {
                    adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
                    adapter.filterPersons(persons);
                    loadPersonsToMap();
                    checkEmptyList();
                }
            }
        });
        rbFilterStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rbReadyToMeet:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_STATUS, Person.STATUS_READY_TO_MEET);
                        meetStatus = Person.STATUS_READY_TO_MEET;
                        break;
                    case R.id.rbAll:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_STATUS, Person.STATUS_ALL);
                        meetStatus = Person.STATUS_ALL;
                        break;
                }
                if (adapter != null) {
                    adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
                    adapter.filterPersons(persons);
                    loadPersonsToMap();
                    checkEmptyList();
                }
            }
        });
        mlAge.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Both ends are saved and applied together, so the stored range always matches the
                // bar.
                tvAge.setText(minValue + " - " + maxValue);
                Utils.setIntPreference(activity, Constants.EXTRA_FILTER_AGE_MIN, minValue);
                Utils.setIntPreference(activity, Constants.EXTRA_FILTER_AGE_MAX, maxValue);

                ageMin = minValue;
                ageMax = maxValue;

                adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
                adapter.filterPersons(persons);
                loadPersonsToMap();
                checkEmptyList();
            }
        });

    }

    /**
     * Copies the current filter fields into the age label, the radio groups and the seek bar. A
     * value that matches no case leaves that group's selection as it was. Called from cancelFilter
     * after the listeners exist, each check() that changes a selection fires its listener with the
     * restored value.
     */
    private void updateFilterUi() {
        tvAge.setText(ageMin + " - " + ageMax);
        switch (lookingFor) {
            case Person.LOOKING_GUY:
                rbFilterSex.check(R.id.rbGuys);
                break;
            case Person.LOOKING_GIRL:
                rbFilterSex.check(R.id.rbGirls);
                break;
            case Person.LOOKING_BOTH:
                rbFilterSex.check(R.id.rbBoth);
                break;
        }

        switch (meetStatus) {
            case Person.STATUS_ALL:
                rbFilterStatus.check(R.id.rbAll);
                break;
            case Person.STATUS_READY_TO_MEET:
                rbFilterStatus.check(R.id.rbReadyToMeet);
                break;
        }

        // The bar's limits are set before the selected values, so the values are placed inside the
        // allowed range.
        mlAge.setRangeValues(Constants.FILTER_MIN_AGE_LIMIT, Constants.FILTER_MAX_AGE_LIMIT);
        mlAge.setSelectedMinValue(ageMin);
        mlAge.setSelectedMaxValue(ageMax);
    }

    /**
     * Opens the filter panel with a slide-down animation and snapshots the current filters for
     * cancelFilter.
     */
    public void showFilter(View view) {
        toolbarFilter.setVisibility(View.VISIBLE);
        rlFilterWrapper.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        llFilterWrapper.startAnimation(anim);

        prevAgeMin = ageMin;
        prevAgeMax = ageMax;
        prevLookingFor = lookingFor;
        prevMeetStatus = meetStatus;
    }

    /**
     * Keeps the changes, which the listeners already saved locally, and also writes the gender
     * choice to the user's "lookFor" field when the user's record is loaded.
     */
    public void hideFilter(View view) {
        if (personSender != null) {
            Utils.updatePerson(personSender, "lookFor", lookingFor);
        }
        collapseFilter();
    }

    /**
     * Closes the panel and restores the snapshot from showFilter everywhere it is used:
     * preferences, fields, adapter, UI controls and map.
     */
    public void cancelFilter(View view) {
        collapseFilter();

        Log.d(Constants.TAG, "cancelFilter prevAgeMin: " + prevAgeMin);
        Log.d(Constants.TAG, "cancelFilter prevAgeMax: " + prevAgeMax);
        Log.d(Constants.TAG, "cancelFilter prevLookingFor: " + prevLookingFor);
        Log.d(Constants.TAG, "cancelFilter prevMeetStatus: " + prevMeetStatus);
        Log.d(Constants.TAG, "---cancelFilter--- ");

        Log.d(Constants.TAG, "cancelFilter ageMin: " + ageMin);
        Log.d(Constants.TAG, "cancelFilter ageMax: " + ageMax);
        Log.d(Constants.TAG, "cancelFilter lookingFor: " + lookingFor);
        Log.d(Constants.TAG, "cancelFilter meetStatus: " + meetStatus);

        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_GENDER, prevLookingFor);
        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_STATUS, prevMeetStatus);
        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_AGE_MIN, prevAgeMin);
        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_AGE_MAX, prevAgeMax);

        ageMin = prevAgeMin;
        ageMax = prevAgeMax;
        lookingFor = prevLookingFor;
        meetStatus = prevMeetStatus;

        adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
        adapter.filterPersons(persons);

        updateFilterUi();
        loadPersonsToMap();
        checkEmptyList();
    }

    /**
     * The toolbar hides at once. The wrapper is hidden only when the slide-up ends, so the
     * animation stays visible. The listener is attached through getAnimation right after
     * startAnimation.
     */
    private void collapseFilter() {
        toolbarFilter.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        llFilterWrapper.startAnimation(anim);
        llFilterWrapper.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlFilterWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private Query senderQuery;
    private ValueEventListener senderListener;

    /**
     * Watches the users node for the record whose userId equals senderID and uses the first match;
     * no match changes nothing. A record that won't map to Person forces a logout. Otherwise it
     * saves the location for restoreCenterAndZoom, shows the coin balance, prompts about hidden
     * visibility, saves the push token and restarts loadBansAndPersons, so every change to the
     * user's own record reloads bans and persons.
     */
    @Override
    public void onSenderUpdate() {
        Utils.setPersonIdForCrashlytics(senderID);

        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChildren()) {
                    final DataSnapshot personSnapshot = dataSnapshot.getChildren().iterator().next();
                    personSender = personSnapshot.getValue(Person.class);
                    Log.d(TAG, "onSenderUpdate: " + personSender);

                    if (personSender == null) {
                        Utils.forceLogout(activity);
                        Toast.makeText(activity, "Please, login in app.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (!personSender.hasLocation()) {
                            Utils.setPersonLastLocation(activity, personSender);
                        }

                        Utils.setFloatPreference(activity, Constants.NEARBY_LAST_LAT, personSender.getLat());
                        Utils.setFloatPreference(activity, Constants.NEARBY_LAST_LNG, personSender.getLng());

                        adapter.setSender(personSender);

                        tvTitle.setText("Balance: " + personSender.getCoinsTotal() + " Coins");

                        if (!personSender.isShowMe()) {
                            View.OnClickListener clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(activity, SettingsActivity.class);
                                    activity.startActivity(i);
                                }
                            };

                            Utils.showSnackBar(activity.findViewById(android.R.id.content), activity, R.string.show_me_on_meetcity_enabled_prompt, R.string.settings, clickListener);
                        }
                        Utils.savePersonToken(personSender);
                        loadBansAndPersons();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).orderByChild("userId").equalTo(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    private ChildEventListener inviteIamRecipientListener;
    private ChildEventListener inviteIamSenderListener;

    private Query inviteIamRecipientQuery;
    private Query inviteIamSenderQuery;

    /**
     * Attaches two listeners on the invites node over the same key range, one on recipientIndex
     * and one on senderIndex. Keys have the form "<senderID>_<state>" and are compared as strings,
     * from STATE_SENT up to STATE_DATING_MODIFIED. Only onChildAdded acts: each matching invite,
     * existing or new, goes to InviteUtils in the matching role.
     */
    @Override
    public void onInviteUpdate() {
        String recipientStartKey = String.format("%s_%d", senderID, Invite.STATE_SENT);
        String recipientEndKey = String.format("%s_%d", senderID, Invite.STATE_DATING_MODIFIED);

        inviteIamRecipientListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                InviteUtils.setupListenerAsRecipient(snapshot, activity);
            }

            @Override public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onChildRemoved(DataSnapshot snapshot) {}
            @Override public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onCancelled(DatabaseError error) {}
        };

        inviteIamRecipientQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientIndex").startAt(recipientStartKey).endAt(recipientEndKey);
        inviteIamRecipientQuery.addChildEventListener(inviteIamRecipientListener);

        String senderStartKey = String.format("%s_%d", senderID, Invite.STATE_SENT);
        String senderEndKey = String.format("%s_%d", senderID, Invite.STATE_DATING_MODIFIED);

        inviteIamSenderListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                InviteUtils.setupListenerAsSender(snapshot, activity);
            }

            @Override public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onChildRemoved(DataSnapshot snapshot) {}
            @Override public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onCancelled(DatabaseError error) {}
        };

        inviteIamSenderQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("senderIndex").startAt(senderStartKey).endAt(senderEndKey);
        inviteIamSenderQuery.addChildEventListener(inviteIamSenderListener);
    }


    /**
     * Shows the empty-state view when the adapter holds no items after filtering, and the grid
     * otherwise. The loader is hidden in both cases.
     */
    private void checkEmptyList() {
        if (adapter.getItemCount() == 0) {
            llEmptyList.setVisibility(View.VISIBLE);
            llLoader.setVisibility(View.GONE);
            rvItems.setVisibility(View.GONE);
        } else {
            llEmptyList.setVisibility(View.GONE);
            llLoader.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);
        }
    }

    public void showProfile(View view) {
        Intent detailIntent = new Intent(this, ProfileActivity.class);
        startActivity(detailIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens the full map screen. A map tap, a marker tap and a cluster item tap all call this.
     */
    public void showBigMap() {
        Intent mapIntent = new Intent(this, PeopleMapActivity.class);
        startActivity(mapIntent);
    }

    /**
     * Does nothing until onMapReady has set the map. The work is deferred to the map's loaded
     * callback, and it stops there when persons is empty. It keeps persons that are not the
     * sender, not banned, accepted by the adapter's filters, located and with photos. With a
     * sender position it sorts them nearest first, then fits the camera to the sender and
     * Utils.filterPersonByDistance's subset. When nobody passes, it centres on the sender at city
     * zoom.
     */
    private void loadPersonsToMap() {

        if (map != null) {
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    map.setOnCameraIdleListener(clusterManager);
                    map.setOnMarkerClickListener(clusterManager);
                    bounds = new LatLngBounds.Builder();

                    Log.d(TAG, "loadPersonsToMap persons: " + persons);
                    if (!persons.isEmpty()) {
                        ArrayList<Person> filteredPersons = new ArrayList<>();

                        // The cluster manager is created lazily on the first load, and then
                        // handles the camera and marker events. Later loads clear the map, the
                        // pins and the cluster items before rebuilding.
                        if (clusterManager == null) {
                            clusterManager = new ClusterManager<PinCluster>(activity, map);
                            map.setOnCameraIdleListener(clusterManager);
                            map.setOnMarkerClickListener(clusterManager);
                            pins = new ArrayList<>();
                        } else {
                            map.clear();
                            pins.clear();
                            clusterManager.clearItems();
                            filteredPersons.clear();
                        }

                        // The same checks the grid uses, plus location and photos, which pins
                        // need.
                        for (Person p : persons) {
                            if (!p.getUserId().equals(senderID) &&
                                    !bans.contains(p.getUserId()) &&
                                    adapter.canAdd(p) &&
                                    p.hasLocation() &&
                                    p.hasPhotos()){
                                filteredPersons.add(p);
                            }
                        }

                        if (!filteredPersons.isEmpty()) {
                            ArrayList<Person> mapPersons = new ArrayList<>();
                            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                            int boundsCount = 0;
                            Log.d(TAG, "onMapLoaded senderMarkerOptions: " + senderMarkerOptions);
                            // The sender's position counts toward the bounds and supplies the
                            // distances. Without it, the persons keep list order and boundsCount
                            // counts only them.
                            if (senderMarkerOptions != null) {
                                boundsCount++;

                                for (Person p : filteredPersons) {
                                    p.setDistance(p.getDistance(senderMarkerOptions.getPosition()));
                                }

                                Collections.sort(filteredPersons, new Comparator<Person>() {
                                    public int compare(Person p1, Person p2) {
                                        return Double.compare(p1.getDistanceDouble(), p2.getDistanceDouble());
                                    }
                                });
                                bounds.include(senderMarkerOptions.getPosition());
                            }

                            ArrayList<Person> mapVisiblePersons = Utils.filterPersonByDistance(filteredPersons);
                            for (Person p : mapVisiblePersons) {
                                mapPersons.add(p);
                                bounds.include(p.getLatLng());
                                boundsCount ++;
                            }

                            Log.d(TAG, "onMapLoaded boundsCount: " + boundsCount);
                            if (boundsCount > 0) {
                                for(Person p : mapPersons) {
                                    pins.add(new PinCluster(
                                            p.getLatLng(),
                                            p.getNameAge(),
                                            p.getUserId(),
                                            p.getMarkerByShareLocationTime(),
                                            p.getShareLocationTime(),
                                            p.getAvatarFullUrl()
                                    ));
                                }

                                // The renderer and the item click listener are set again on every
                                // rebuild. The click listener returns false, so the cluster
                                // manager's default handling still runs after the big map opens.
                                clusterManager.addItems(pins);
                                clusterManager.setRenderer(new PinRenderer(activity, clusterManager, map));

                                clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PinCluster>() {
                                    @Override
                                    public boolean onClusterItemClick(PinCluster pinCluster) {
                                        showBigMap();
                                        return false;
                                    }
                                });

                                // The camera fits every bounded point, with mapPadding pixels kept
                                // clear on each side.
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), mapPadding));
                            }
                            // If the fit gives a zoom Z at or below MAP_ZOOM_STREET, the final
                            // camera sits on the sender at Z - 1; for example, a fitted 12 ends at
                            // 11 when street level is above 12.
                            if (senderMarker != null) {
                                LatLng latLng = senderMarker.getPosition();
                                if (latLng != null) {
                                    float newZoom = map.getCameraPosition().zoom;
                                    // Zoom is clamped to street level, and then the camera
                                    // recentres on the sender one zoom step further out than the
                                    // fitted (clamped) zoom.
                                    if (newZoom > Constants.MAP_ZOOM_STREET) {
                                        map.moveCamera(CameraUpdateFactory.zoomTo(Constants.MAP_ZOOM_STREET));
                                        newZoom = Constants.MAP_ZOOM_STREET;
                                    }

                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(newZoom - 1).build();
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                }
                            }
                        } else {
                            // No one passed the filters, so the camera goes to the user's own
                            // location at city zoom. This reads personSender directly.
                            CameraPosition cameraPosition = CameraPosition.builder()
                                    .target(personSender.getLatLng())
                                    .zoom(Constants.MAP_ZOOM_CITY)
                                    .build();
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                        if (map != null && map.getCameraPosition() != null) {
                            // The zoom is saved so that restoreCenterAndZoom can tell on the next
                            // start that a map position was stored.
                            Utils.setFloatPreference(activity, Constants.NEARBY_LAST_ZOOM, map.getCameraPosition().zoom);
                        }
                    }
                }
            });
        }

    }

    private ChildEventListener personsChildListener;
    private Marker senderMarker;
    private ValueEventListener personsListener;
    private Query personsChildQuery;
    private Query personsQuery;

    /**
     * Listens to the whole users node, so onChildAdded fires once for each existing record and
     * then for each new one. Non-sender, non-banned records are counted. Persons with photos are
     * replaced in place or appended to persons and the adapter, after the sender is known. Banned
     * ones are removed. The sender's own record instead creates the "me" marker once.
     * NullPointerException and DatabaseException from a bad record are printed and the record is
     * skipped.
     */
    private void loadPersonsOnline() {

        // Each ban event and sender update calls this again: the listener attached before is
        // removed first, so onPause's removal leaves none behind. The new listener gets every
        // person again, so it counts them from zero.
        if (personsChildQuery != null) {
            personsChildQuery.removeEventListener(personsChildListener);
        }
        amountOfLoadedUsers = 0L;
        personsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                try {
                    Person p = snapshot.getValue(Person.class);
                    if (p != null) {
                        if (!p.getUserId().equals(senderID)) {

                            if (!bans.contains(p.getUserId())) {
                                amountOfLoadedUsers++;

                                if (personSender != null && p.hasPhotos()) {
                                    p.updateDistance(personSender.getLatLng());

                                    // Whether the person is already present is decided by the
                                    // adapter's lookup. persons is only updated in place if it
                                    // also holds the person; otherwise only the adapter is
                                    // updated.
                                    int adapterPos = adapter.findIndex(p);
                                    int peoplePos = persons.indexOf(p);

                                    if (adapterPos != RecyclerView.NO_POSITION) {
                                        if (peoplePos != RecyclerView.NO_POSITION) {
                                            persons.set(peoplePos, p);
                                        }

                                        adapter.updateItem(p);
                                    } else {
                                        persons.add(p);
                                        adapter.addItem(p);
                                    }

                                    // Restores a saved scroll position as soon as the adapter
                                    // holds at least that many items. This runs again for each
                                    // added person.
                                    if (Utils.hasPreference(activity, Constants.PEOPLE_LIST_POSITION)) {
                                        int pos = Utils.getIntPreference(activity, Constants.PEOPLE_LIST_POSITION, 0);
                                        if (adapter.getItemCount() >= pos) {
                                            rvItems.scrollToPosition(pos);
                                        }
                                    }
                                }
                            } else {
                                persons.remove(p);
                                adapter.delItem(p);
                            }

                            // The map is filled only once every expected person has arrived: all
                            // users except the sender, minus banned ones (not counted). For
                            // example, 11 records gives 10, and with 2 bans the map loads after
                            // the 8th non-banned person.
                            if (amountOfLoadedUsers == amountOfUsers - amountOfBans) {
                                loadPersonsToMap();
                            }
                        } else {
                            // The marker is made only once per activity. If the record has no
                            // location, Utils.setPersonLastLocation is tried first, and the marker
                            // is skipped if that still gives none.
                            if (senderMarkerOptions == null) {
                                if (p.hasLocation()) {
                                    senderMarkerOptions = new MarkerOptions()
                                            .position(p.getLatLng())
                                            .icon(Utils.prepareIcon(activity, R.drawable.pin_me, pinMeSize, pinMeSize));
                                    senderMarker = map.addMarker(senderMarkerOptions);
                                } else {
                                    Utils.setPersonLastLocation(activity, p);
                                    if (p.hasLocation()) {
                                        senderMarkerOptions = new MarkerOptions()
                                                .position(p.getLatLng())
                                                .icon(Utils.prepareIcon(activity, R.drawable.pin_me, pinMeSize, pinMeSize))
                                        ;
                                        senderMarker = map.addMarker(senderMarkerOptions);
                                    }
                                }
                            }

                        }
                    }

                    // Any item in the grid hides the offline, loader and empty views, even when
                    // the record just handled was skipped.
                    if (adapter.getItemCount() > 0) {
                        llNoInternet.setVisibility(View.GONE);
                        llLoader.setVisibility(View.GONE);
                        llEmptyList.setVisibility(View.GONE);
                        rvItems.setVisibility(View.VISIBLE);
                    }

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } catch (DatabaseException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                try {
                    Person p = snapshot.getValue(Person.class);
                    Log.d(Constants.TAG, "Person onChildChanged: " + p);
                    if (!p.getUserId().equals(senderID)) {
                        if (!bans.contains(p.getUserId())) {
                            p.updateDistance(personSender.getLatLng());

                            int pos = persons.indexOf(p);
                            if (pos >= 0) {
                                persons.set(pos, p);
                            }
                            adapter.updateItem(p);
                        } else {
                            persons.remove(p);
                            adapter.delItem(p);
                        }
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                try {
                    Person p = snapshot.getValue(Person.class);
                    Log.d(Constants.TAG, "onChildRemoved: " + p);

                    persons.remove(p);
                    adapter.delItem(p);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(Constants.TAG, "Item not found: this item is not in the list");
            }
        };

        // The whole users node, with no query filter; the filtering happens in the listener.
        personsChildQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB);
        personsChildQuery.addChildEventListener(personsChildListener);
    }

    private ChildEventListener bansChildListener;
    private Query bansQuery;

    /**
     * Counts all users, then drops one for the signed-in user. With nobody else, it only shows the
     * empty state. Otherwise it counts this user's bans and clears the ban list. With bans, the
     * ban listener refills the list and reloads persons once per ban; with none, persons load at
     * once and any earlier ban listener is detached. For example, 11 users and 2 bans give targets
     * of 10 and 2, and the map loads after the 8th non-banned person.
     */
    private void loadBansAndPersons() {
        FireUtils.countUsers().addOnCompleteListener(activity, new OnCompleteListener<Long>() {
            @Override
            public void onComplete(@NonNull Task<Long> task) {
                amountOfUsers = task.getResult() - 1;
                Log.d(TAG, "loadBansAndPersons amountOfUsers: " + amountOfUsers);
                if (amountOfUsers > 0) {
                    FireUtils.countBans(senderID).addOnCompleteListener(activity, new OnCompleteListener<Long>() {
                        @Override
                        public void onComplete(@NonNull Task<Long> task) {
                            amountOfBans = task.getResult();
                            Log.d(TAG, "loadBansAndPersons amountOfBans: " + amountOfBans);

                            bans.clear();

                            if (amountOfBans > 0) {
                                loadBans();
                            } else {
                                loadPersonsOnline();

                                if(bansQuery != null) {
                                    bansQuery.removeEventListener(bansChildListener);
                                }
                            }
                        }
                    });
                } else {
                    checkEmptyList();
                }
            }
        });

    }

    /**
     * Listens to bans whose senderID is the signed-in user. Each ban added, changed or removed
     * updates the bans list and restarts loadPersonsOnline, so a newly banned person is dropped
     * and an unbanned one comes back. Each restart resets the loaded count, so only the listener
     * attached after the last ban reaches the map target.
     */
    private void loadBans() {
        // Each sender update calls this again: the listener attached before is removed first.
        if (bansQuery != null) {
            bansQuery.removeEventListener(bansChildListener);
        }
        bansQuery = Utils.getDB().child(Constants.FIREBASE_BANS_TABLE).orderByChild("senderID").equalTo(senderID);

        bansChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Log.d(Constants.TAG, "Ban onChildAdded: " + snapshot);
                Log.d(Constants.TAG, "Ban onChildAdded: " + previousChildName);

                Ban b = snapshot.getValue(Ban.class);

                bans.add(b.getRecipientID());
                loadPersonsOnline();
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                Ban b = snapshot.getValue(Ban.class);
                int pos = bans.indexOf(b.getRecipientID());

                if (pos >= 0) {
                    bans.set(pos, b.getRecipientID());
                }
                loadPersonsOnline();

                Log.d(Constants.TAG, "Ban onChildChanged: " + snapshot);
                Log.d(Constants.TAG, "Ban onChildChanged: " + previousChildName);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                Log.d(Constants.TAG, "Ban onChildRemoved: " + snapshot);
                Ban b = snapshot.getValue(Ban.class);
                bans.remove(b.getRecipientID());

                loadPersonsOnline();

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(Constants.TAG, "Item not found: this item is not in the list");
            }
        };

        bansQuery.addChildEventListener(bansChildListener);
    }

    /**
     * Shows the assistant prompt once: the preference must exist and be true, and it is set to
     * false right after showing. A tap opens the detail screen for a fixed person ID.
     */
    private void setupInfoLine() {
        if (Utils.hasPreference(activity, Constants.IS_SHOW_ASSISTANT)) {
            if (Utils.getBooleanPreference(activity, Constants.IS_SHOW_ASSISTANT, false)) {
                tvInfoLine.setText(getString(R.string.prompt_assistant, "Megan"));
                tvInfoLine.setVisibility(View.VISIBLE);

                tvInfoLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent detailIntent = new Intent(activity, PeopleDetailActivity.class);
                        detailIntent.putExtra(Constants.PEOPLE_ID, "-LCS_Tg57U2uE1JMGkOz");
                        startActivity(detailIntent);
                    }
                });

                Utils.setBooleanPreference(activity, Constants.IS_SHOW_ASSISTANT, false);
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * Stores the map, sends taps to the full map, applies the raw style, turns off interaction and
     * restores the last centre. The closing loadPersonsToMap covers persons that arrived before
     * the map was ready, since earlier calls did nothing while the map was null. Padding on a
     * 1080-pixel-wide screen is (int)(118.8) = 118.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showBigMap();
            }
        });

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.date_prep_map_style));
        disableMap();
        restoreCenterAndZoom();

        mapPadding = (int) (getResources().getDisplayMetrics().widthPixels * 0.11);

        loadPersonsToMap();
    }

    /**
     * The map is a static preview: gestures and the map toolbar are off, and a marker tap opens
     * the full map and returns true to consume the event. The cluster manager later replaces this
     * marker listener.
     */
    public void disableMap() {
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showBigMap();
                return true;
            }
        });
    }

    /**
     * Moves the camera only when a zoom and a non-zero latitude and longitude were saved, so a
     * point exactly on the equator or prime meridian counts as missing. The saved zoom only gates
     * the move; the camera uses MAP_ZOOM_USER_DETAIL.
     */
    private void restoreCenterAndZoom() {

        float zoom = Utils.getFloatPreference(activity, Constants.NEARBY_LAST_ZOOM);
        float lat = Utils.getFloatPreference(activity, Constants.NEARBY_LAST_LAT);
        float lng = Utils.getFloatPreference(activity, Constants.NEARBY_LAST_LNG);

        if (zoom > 0 && lat != 0 && lng != 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), Constants.MAP_ZOOM_USER_DETAIL));
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithClick(intent, activity);
    }


    /**
     * Handles only request code 777. A grant on the first permission restarts location monitoring.
     * A denial or an empty result, as when the request is cancelled, shows a message and stops the
     * location service.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(Constants.TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 777) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.startMonitorLocation(activity);
            }
            else {
                permissionsDenied();
            }
        }
    }

    private void permissionsDenied() {
        Log.d(Constants.TAG, "permissionsDenied()");
        Toast.makeText(this, "You can't use MeetCity without GPS location!", Toast.LENGTH_SHORT).show();
        Intent locationIntent = new Intent(this, LocationMonitoringService.class);
        stopService(locationIntent);
    }

    /**
     * ButterKnife binds this to taps on the tvBalance view, opening the coin history screen.
     */
    @OnClick(R.id.tvBalance)
    public void showCoins(View view) {
        Intent coinsIntent = new Intent(activity, CoinsHistoryActivity.class);
        startActivity(coinsIntent);
    }

}
