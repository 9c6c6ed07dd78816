/*
 * Shows nearby people as clustered pins on a Google map, with a slide-down filter for gender, meet
 * status and an age range. onMapReady styles the map and sets up the location button or asks for
 * location permission. It then calls loadBansAndPersons, which reads the user's bans once and
 * hands off to loadPersons, a live listener on the whole users node. Each users snapshot rebuilds
 * personsOriginal, picks out the signed-in person as personSender and calls doFilter, which keeps
 * the matches and redraws the markers once the map has loaded. onResume and onPause attach and
 * detach the notification receiver, the persons listener and the invite listeners as a pair.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.clustering.ClusterManager;
import com.talnerix.meetcity.adapters.PeopleAdapter;
import com.talnerix.meetcity.map.PinCluster;
import com.talnerix.meetcity.map.PinRendererBigMap;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PinUniqueLatLng;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own map, location client, marker-click, local-notification and invite
 * callback, so each of those registrations passes this or the activity field.
 */
public class PeopleMapActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocalNotificationListener, GoogleMap.OnMarkerClickListener, InviteListener {

    @BindView(R.id.toolbarFilter)
    Toolbar toolbarFilter;
    @BindView(R.id.tvAge)
    TextView tvAge;
    @BindView(R.id.rbReadyToMeet)
    RadioButton rbReadyToMeet;
    @BindView(R.id.rbGirls)
    RadioButton rbGirls;
    @BindView(R.id.rbGuys)
    RadioButton rbGuys;
    @BindView(R.id.rbAll)
    RadioButton rbAll;
    @BindView(R.id.rbBoth)
    RadioButton rbBoth;
    @BindView(R.id.rbFilterSex)
    RadioGroup rbFilterSex;
    @BindView(R.id.rbFilterStatus)
    RadioGroup rbFilterStatus;
    @BindView(R.id.mlAge)
    RangeSeekBar mlAge;
    @BindView(R.id.rlFilterWrapper)
    RelativeLayout rlFilterWrapper;
    @BindView(R.id.llFilterWrapper)
    LinearLayout llFilterWrapper;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop only while it is
     * connected.
     */
    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Stays null until the first doFilter call, which creates it together with pins; later calls
     * clear both instead of recreating them.
     */
    private ClusterManager<PinCluster> clusterManager;
    private List<PinCluster> pins;
    private PeopleAdapter adapter;
    /**
     * Every user except the signed-in one who has photos and whose id is not in banIDs; rebuilt
     * from scratch on each users snapshot.
     */
    private List<Person> personsOriginal = new ArrayList<>();
    /**
     * The subset of personsOriginal that adapter.canAdd accepts, each with its distance to the
     * sender stored; these are the people pinned on the map.
     */
    private List<Person> personsFiltered = new ArrayList<>();
    /**
     * Set from personSender inside the map-loaded callback and used as the camera target when the
     * view is fitted.
     */
    private LatLng myLocation;
    /**
     * Alias of this, used wherever a Context or Activity is passed, including from inside
     * anonymous listeners.
     */
    private Activity activity = this;
    /**
     * Firebase user id read in onCreate; it identifies the sender in the users list and keys the
     * ban and invite queries, so it must be set before onMapReady starts loading.
     */
    private String senderID;
    private ChildEventListener personsChildListener;
    /**
     * Null until a users snapshot contains a child whose id equals senderID; doFilter and its map
     * callback read it directly, while hideFilter checks for null first.
     */
    private Person personSender;
    /**
     * Gender filter value; this field, ageMin, ageMax and meetStatus are loaded from preferences
     * in setupFilter and overwritten by the filter controls.
     */
    private int lookingFor;
    private int ageMin;
    private int ageMax;
    private MyApplication app;
    private int meetStatus;
    private Query senderQuery;
    private Query loginCounterQuery;

    private Query bansQueryForward;
    private Query bansQueryReverse;
    private Query bansQuery;
    private Query personsChildQuery;
    /**
     * Created by loadPersons; onPause removes it from personsQuery and onResume adds it back, and
     * both skip the call while personsQuery is still null.
     */
    private ValueEventListener personsListener;
    private Query personsQuery;
    /**
     * The invite queries and listeners are replaced on each onInviteUpdate call and removed in
     * onPause.
     */
    private ChildEventListener inviteIamSenderListener;
    private Query inviteIamSenderQuery;
    private ChildEventListener inviteIamRecipientListener;
    private Query inviteIamRecipientQuery;
    /**
     * Recipient ids of bans the sender created, filled once by loadBansAndPersons before
     * loadPersons runs, so banned people never enter personsOriginal.
     */
    private HashSet<String> banIDs = new HashSet<>();
    private int pinOtherWidth;
    private int pinOtherHeight;
    /**
     * Only used to pick the sign of the offset given to pins that share coordinates.
     */
    private Random random = new Random();
    /**
     * Makes the camera fit run once per activity instance, so later refilters from the controls or
     * new snapshots redraw pins without moving the user's view.
     */
    private boolean wasZooming = false;
    private ChildEventListener bansChildListener;
    private LocalNotificationReceiver notificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_map);

        // Binds the @BindView fields; it has to follow setContentView, and setupFilter below
        // depends on the bound views.
        ButterKnife.bind(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Asynchronous: onMapReady runs later and starts the ban and person loading, so nothing in
        // onCreate may rely on map being set.
        mapFragment.getMapAsync(this);

        pinOtherHeight = getResources().getInteger(R.integer.pinOtherHeight);
        pinOtherWidth = getResources().getInteger(R.integer.pinOtherWidth);

        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        app = (MyApplication) activity.getApplication();
        // Shared Glide request with the application's sized centre-crop options, handed to the
        // adapter for its images.
        GlideRequest<Drawable> glideRequest = GlideApp.with(activity.getApplicationContext()).asDrawable().apply(app.getGlideCenterCropSized());

        adapter = new PeopleAdapter(activity, glideRequest);

        // Must come after the adapter is built, because setupFilter pushes the saved filter values
        // into it.
        setupFilter();


        notificationReceiver = new LocalNotificationReceiver();
        // The receiver forwards local broadcasts to onLocalNotificationUpdate; it is registered
        // and unregistered with the broadcast manager in onResume and onPause.
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);


        senderID = Utils.getFirebaseUserId();
        Utils.setPersonIdForCrashlytics(senderID);
    }

    private void setupFilter() {
        // Saved ages fall back to the default filter limits when no preference exists yet.
        ageMin = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_AGE_MIN, Constants.FILTER_MIN_AGE);
        ageMax = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_AGE_MAX, Constants.FILTER_MAX_AGE);
        // The defaults match the values the radio listeners store.
        this.lookingFor = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_GENDER, Person.LOOKING_BOTH);
        this.meetStatus = Utils.getIntPreference(activity, Constants.EXTRA_FILTER_STATUS, Person.STATUS_READY_TO_MEET);
        // The adapter holds the filter that doFilter applies through canAdd, so it is primed here
        // before any data arrives.
        adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);

        tvAge.setText(ageMin + " - " + ageMax);

        // Each choice is written to preferences first and then to the field, so the choice
        // survives restarts.
        rbFilterSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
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

                // The list is refiltered only once people have loaded. This skips the pass when
                // check() below fires this listener before any data has loaded.
                if (personsOriginal.size() > 0) {
                    adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
                    doFilter(lookingFor, ageMin, ageMax, meetStatus);
                }
            }
        });

        // Restores the saved choice on screen; this check() fires the listener above, which stores
        // the same value again. For example, a saved LOOKING_GIRL checks rbGirls and is saved once
        // more, and no refilter runs because no people have loaded. A value matching no case
        // leaves every button unchecked while lookingFor keeps it.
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


        // Same pattern as the gender group: preference first, then field, then a refilter only
        // when people exist.
        rbFilterStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbAll:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_STATUS, Person.STATUS_ALL);
                        meetStatus = Person.STATUS_ALL;
                        break;
                    case R.id.rbReadyToMeet:
                        Utils.setIntPreference(activity, Constants.EXTRA_FILTER_STATUS, Person.STATUS_READY_TO_MEET);
                        meetStatus = Person.STATUS_READY_TO_MEET;
                        break;
                }


                if (personsOriginal.size() > 0) {
                    adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
                    doFilter(lookingFor, ageMin, ageMax, meetStatus);
                }
            }
        });

        // Restores the saved status the same way, again triggering the listener before data has
        // loaded.
        switch (meetStatus) {
            case Person.STATUS_ALL:
                rbFilterStatus.check(R.id.rbAll);
                break;
            case Person.STATUS_READY_TO_MEET:
                rbFilterStatus.check(R.id.rbReadyToMeet);
                break;
        }


        // The bar's outer limits are set before the selected values, so the saved ages are placed
        // within that range.
        mlAge.setRangeValues(Constants.FILTER_MIN_AGE_LIMIT, Constants.FILTER_MAX_AGE_LIMIT);
        mlAge.setSelectedMinValue(ageMin);
        mlAge.setSelectedMaxValue(ageMax);


        // As with the radio listeners, age changes refilter only once people have loaded (and so
        // the map and the sender).
        mlAge.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {


                // The label shows the live range, for example "18 - 30", in the same format
                // setupFilter used on start.
                tvAge.setText(minValue + " - " + maxValue);

                Utils.setIntPreference(activity, Constants.EXTRA_FILTER_AGE_MIN, minValue);
                Utils.setIntPreference(activity, Constants.EXTRA_FILTER_AGE_MAX, maxValue);

                ageMin = minValue;
                ageMax = maxValue;

                // Unlike the radio listeners, the adapter gets the new ages even before people
                // have loaded; only the redraw waits.
                adapter.setFilters(lookingFor, ageMin, ageMax, meetStatus);
                if (personsOriginal.size() > 0) {
                    doFilter(lookingFor, ageMin, ageMax, meetStatus);
                }
            }
        });
    }


    /**
     * Matching goes through adapter.canAdd, so the adapter's filters must be current before this
     * runs; the control listeners set them just before calling, and loadPersons relies on
     * setupFilter's earlier call. Requires personSender to be set and map to be ready.
     */
    public void doFilter(final int lookingFor,
                         final long ageMin,
                         final long ageMax,
                         final long meetStatus) {


        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Size in pixels of the signed-in user's own pin, read once per call and captured by the
        // map-loaded callback.
        final int pinMeSize = getResources().getInteger(R.integer.pinMeSize);


        Float distance = null;

        //filtering
        personsFiltered.clear();
        // Distances are worked out only for people who pass the filter, and are stored on each
        // Person so the radius check in the callback can read them.
        for (Person personOther : personsOriginal) {
            if (adapter.canAdd(personOther)) {
                distance = personOther.getDistance(personSender.getLatLng());
                personOther.setDistance(distance);
                personsFiltered.add(personOther);
            }
        }

        Log.d(Constants.TAG, "doFilter: " + personsFiltered);
        Log.d(Constants.TAG, "doFilter: " + personsFiltered.size());


        //filtered, now show it!
        if (clusterManager == null) {
            clusterManager = new ClusterManager<>(activity, map);
            pins = new ArrayList<>();
        } else {
            map.clear();
            pins.clear();
            clusterManager.clearItems();
        }


        // All marker and camera work waits for this callback, and each doFilter call sets a new
        // one in place of the last.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d(Constants.TAG, "onMapLoaded doFilter");
                // Positions already given out in this redraw, so the pins of people standing at
                // the same point can be spread apart.
                List<PinUniqueLatLng> uniqueCoordinates = new ArrayList<>();


                PinCluster pinCluster = null;
                // A result of -1 sends the camera to the city-level branch below; any other value
                // is a distance used to choose which people the initial view must contain.
                final int nearestRadius = Utils.getNearestRadiusWithFriends(personsFiltered);


                myLocation = personSender.getLatLng();


                // Added straight to the map rather than to the cluster manager, so the own pin
                // never clusters; it is centre-anchored and carries no tag.
                MarkerOptions markerOptionsMe = new MarkerOptions()
                        .position(myLocation)
                        .title(personSender.getNameAge())
                        .anchor(0.5f, 0.5f)
                        .icon(Utils.prepareIcon(activity, R.drawable.pin_me, pinMeSize, pinMeSize));


                map.addMarker(markerOptionsMe);

                //zooming to radius
                if (nearestRadius != -1) {
                    Log.d(Constants.TAG, "nearestRadius: " + nearestRadius);

                    // The sender is always included, so bounds.build() below has at least one
                    // point even when nobody else is inside the radius.
                    bounds.include(personSender.getLatLng());


                    for (Person personOther : personsFiltered) {

                        // Only people within nearestRadius affect the camera, yet every filtered
                        // person with a location still gets a pin.
                        if (personOther.hasLocation() && personOther.getDistanceDouble() <= nearestRadius) {
                            bounds.include(personOther.getLatLng());
                        }


                        if (personOther.hasLocation()) {
                            double pinLatitude = personOther.getLatLng().latitude;
                            double pinLongitude = personOther.getLatLng().longitude;


                            LatLng latLngForMarker;

                            // shift pins that share coordinates so they don't overlap
                            if (uniqueCoordinates.contains(new PinUniqueLatLng(pinLatitude, pinLongitude))) {

                                double latitudeShift;
                                double longitudeShift;

                                latitudeShift = random.nextInt(10) > 5 ? +0.0001f : -0.0001f;
                                longitudeShift = random.nextInt(10) > 5 ? +0.0001f : -0.0001f;

                                pinLatitude += latitudeShift;
                                pinLongitude += longitudeShift;

                                latLngForMarker = new LatLng(pinLatitude, pinLongitude);

                                uniqueCoordinates.add(new PinUniqueLatLng(pinLatitude, pinLongitude));
                            } else {
                                latLngForMarker = new LatLng(personOther.getLatLng().latitude, personOther.getLatLng().longitude);
                                uniqueCoordinates.add(new PinUniqueLatLng(pinLatitude, pinLongitude));
                            }



                            // Each pin carries the person's id and marker data for the renderer;
                            // latLngForMarker may be the shifted point, not the stored location.
                            pinCluster = new PinCluster(latLngForMarker, personOther.getNameAge(), personOther.getUserId(), personOther.getMarkerByShareLocationTime(), personOther.getShareLocationTime(), personOther.getAvatarFullUrl());

                            pins.add(pinCluster);

                        }
                    }


                    // The cluster manager reclusters whenever the camera stops moving.
                    map.setOnCameraIdleListener(clusterManager);


                    clusterManager.addItems(pins);
                    PinRendererBigMap pinRendererBigMap = new PinRendererBigMap(activity, clusterManager, map);
                    // A minimum cluster size of 1 lets the renderer group pins as soon as two or
                    // more overlap.
                    pinRendererBigMap.setMinClusterSize(1);
                    clusterManager.setRenderer(pinRendererBigMap);


                    if (!wasZooming) {
                        wasZooming = true;
                        // A 10% margin of the screen width, for example 108 px on a 1080 px wide
                        // screen, keeps edge pins off the border.
                        int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.10); // offset from edges of the map 10% of screen


                        // Fits the camera to the sender plus everyone inside the radius.
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));

                        float currentZoom = map.getCameraPosition().zoom;


                        // Zooming out one level leaves room for the re-centring below, which could
                        // otherwise push fitted people off screen.
                        currentZoom -= 1f;


                        //this way I achieve centering between myLocation and all other people (because padding)
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(myLocation).zoom(currentZoom).build()));


                        //hack
                        if (currentZoom > Constants.MAP_ZOOM_STREET) {

                            map.animateCamera(CameraUpdateFactory.zoomTo(Constants.MAP_ZOOM_STREET));

                        }
                    }
                } else {
                    //if no near people at all, show city level zoom
                    if (!wasZooming) {
                        // No one is inside the radius, so the view centres on the user at city
                        // zoom, again only once.
                        wasZooming = true;

                        CameraPosition cameraPosition = CameraPosition.builder()
                                .target(personSender.getLatLng())
                                .zoom(Constants.MAP_ZOOM_CITY)
                                .build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        // Markers store a person id as their tag. The user's own pin has no tag, so a null tag
        // opens nothing.
        String personID = (String) marker.getTag();

        if (personID != null) {
            Intent intent = new Intent(activity, PeopleDetailActivity.class);
            intent.putExtra(Constants.PEOPLE_ID, personID);
            startActivity(intent);
        }


        // Returning false lets the map also do its default marker handling, centring on the marker
        // and showing its info window.
        return false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * This and the other methods taking a View act as click handlers for views in the layout.
     */
    public void showProfile(View view) {
        Intent intentProfile = new Intent(activity, ProfileActivity.class);
        startActivity(intentProfile);
    }

    public void showFilter(View view) {
        // The wrapper is made visible before the slide-down starts so the panel can be seen while
        // it moves.
        toolbarFilter.setVisibility(View.VISIBLE);
        rlFilterWrapper.setVisibility(View.VISIBLE);
        llFilterWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
    }

    public void hideFilter(View view) {
        if (personSender != null) {
            // The gender choice is written to the sender's "lookFor" field only when closing the
            // panel, and only after the sender has loaded.
            Utils.updatePerson(personSender, "lookFor", lookingFor);
        }
        toolbarFilter.setVisibility(View.GONE);
        llFilterWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
        // The wrapper is hidden only when the slide-up ends; hiding it at once would cut off the
        // animation.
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Marker clicks are routed to onMarkerClick, which opens the person's detail screen.
        map.setOnMarkerClickListener(this);

        //set map style
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.date_prep_map_style));


        // The button is moved and enabled only when fine location is granted; setMyLocationEnabled
        // needs that permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final View mapView = mapFragment.getView();

            // The view is found by fixed ids inside the map fragment's view, first one view, then
            // a view by a second id under that view's parent, and is treated as the location
            // button.
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

            // position on bottom left
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.setMargins(30, 30, 30, 30);

            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            //ask for permission
            Utils.askPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 777);

            //onRequestPermissionsResult() callback will be handled.
        }


        // Data loading begins whether or not permission was granted, and only once map exists,
        // because doFilter draws on it.
        loadBansAndPersons();

    }

    @Override
    protected void onStart() {
        super.onStart();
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


        //this receiver gets local notification updates
        IntentFilter intentFilterLocalNotification = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // Paired with the unregister in onPause, so local notifications reach this screen only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, intentFilterLocalNotification);


        Utils.startMonitorLocation(activity);


        // A stored pending invite is resumed; otherwise fresh invite listeners are attached, since
        // onPause removed the old ones.
        if (InviteUtils.hasOldInvite(activity)) {
            Log.d(Constants.TAG, "onResume continueInvite");
            InviteUtils.continueInvite(activity);
        } else {
            Log.d(Constants.TAG, "onResume onInviteUpdate");
            this.onInviteUpdate();
        }

        Utils.checkInternet(activity);
        Utils.checkGPSRough(activity);

        // The persons listener removed in onPause is attached again once loadPersons has made it.
        if (personsQuery != null)
            personsQuery.addValueEventListener(personsListener);


    }


    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);

        super.onPause();


        // The persons listener is removed on pause and added again by onResume.
        if (personsQuery != null)
            personsQuery.removeEventListener(personsListener);

        if (inviteIamRecipientQuery != null)
            inviteIamRecipientQuery.removeEventListener(inviteIamRecipientListener);

        if (inviteIamSenderQuery != null)
            inviteIamSenderQuery.removeEventListener(inviteIamSenderListener);


    }


    private void loadBansAndPersons() {
        // Reads only the bans the signed-in user created.
        Query ref = Utils.getDB().child(Constants.FIREBASE_BANS_TABLE).orderByChild("senderID").equalTo(senderID);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        Ban ban = postSnapshot.getValue(Ban.class);

                        banIDs.add(ban.getRecipientID());
                    }
                }

                // Removed after the first result, so banIDs reflects the bans present at that
                // moment; loadPersons runs only from here, after bans are known, and onCancelled
                // does nothing.
                ref.removeEventListener(this);

                loadPersons();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onInviteUpdate() {
        // Recipient invites are matched by range on "<senderID>_<state>" from STATE_SENT to
        // STATE_DATING_MODIFIED, so a single query covers this user across those states.
        String recipientKeyStart = String.format("%s_%d", senderID, Invite.STATE_SENT);
        String recipientKeyEnd = String.format("%s_%d", senderID, Invite.STATE_DATING_MODIFIED);

        inviteIamRecipientListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // onChildAdded runs for each invite already in the range and then for each new
                // one, and each is handed to InviteUtils; the other callbacks take no action.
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

        inviteIamRecipientQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB)
                .orderByChild("recipientIndex")
                .startAt(recipientKeyStart)
                .endAt(recipientKeyEnd);
        inviteIamRecipientQuery.addChildEventListener(inviteIamRecipientListener);


        // The same key range, applied to senderIndex, finds invites this user sent.
        String senderKeyStart = String.format("%s_%d", senderID, Invite.STATE_SENT);
        String senderKeyEnd = String.format("%s_%d", senderID, Invite.STATE_DATING_MODIFIED);

        inviteIamSenderListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                InviteUtils.setupListenerAsSender(dataSnapshot, activity);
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

        inviteIamSenderQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB)
                .orderByChild("senderIndex")
                .startAt(senderKeyStart)
                .endAt(senderKeyEnd);
        inviteIamSenderQuery.addChildEventListener(inviteIamSenderListener);
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Shows the broadcast forwarded by notificationReceiver as a notification the user can
        // tap.
        Utils.showNotificationWithClick(intent, activity);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font handling to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showPeople(View view) {
        Intent intent = new Intent(this, PeopleActivity.class);
        startActivity(intent);
    }


    private void loadPersons() {
        Log.d(Constants.TAG, "loadUsers: ");
        // Listens to the whole users node, so any change to any user delivers every user again and
        // reruns the full rebuild below.
        personsQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB);

        personsListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so each snapshot replaces the list instead of adding duplicates.
                personsOriginal.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    try {
                        Person person = postSnapshot.getValue(Person.class);

                        // A null person or missing id throws NullPointerException, which is caught
                        // per child so one bad record does not stop the loop.
                        if (person.getUserId().equals(senderID)) {
                            if (!person.hasLocation()) {
                                // If the signed-in user has no stored location, Utils fills it in
                                // from the last known location.
                                Utils.setPersonLastLocation(activity, person);
                            }

                            personSender = person;
                        } else {

                            //user should have at least one pic and should not to be banned
                            if (!banIDs.contains(person.getUserId()) && person.hasPhotos()) {
                                personsOriginal.add(person);
                            }
                        }
                    } catch (NullPointerException exception) {
                        exception.printStackTrace();
                    }

                }

                // The adapter needs the sender for its distance and filter checks before doFilter
                // asks canAdd.
                adapter.setSender(personSender);

                // Redraws with the current field values; if no child matched senderID,
                // personSender keeps its earlier value.
                doFilter(lookingFor, ageMin, ageMax, meetStatus);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("The read failed: " + databaseError.getCode());
            }
        };
        personsQuery.addValueEventListener(personsListener);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(Constants.TAG, "onRequestPermissionsResult()");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 777, the fine location request from onMapReady, is handled.
        switch (requestCode) {
            case 777: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // With permission granted, location monitoring starts now instead of waiting
                    // for the next onResume.
                    Utils.startMonitorLocation(activity);

                } else {
                    permissionsDenied();
                }
            }
        }
    }

    private void permissionsDenied() {
        Log.d(Constants.TAG, "permissionsDenied()");
        Toast.makeText(this, "You can't use MeetCity without GPS location!", Toast.LENGTH_SHORT).show();
        // Stops LocationMonitoringService, which onResume may have started through
        // Utils.startMonitorLocation.
        stopService(new Intent(this, LocationMonitoringService.class));
    }

}
