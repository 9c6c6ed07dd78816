/*
 * Lets the user pick a meeting venue on a full-screen map and returns it to the caller as the
 * activity result. On each resume, onPersonsUpdate reads the sender's record from Firebase, pins
 * the sender and restores the places saved in preferences. Those places are clustered on the map
 * and fed to the search bar. searchArea fetches more places around the camera centre, merges and
 * saves them, and rebuilds the clusters. Tapping a cluster, pin or suggestion sets selectedPlace,
 * and cluster taps open a details dialog. onBack or the dialog's Select button return
 * selectedPlace, while close cancels. The map field stays null until onMapReady runs.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.GeoApiContext;
import com.google.maps.PlaceDetailsRequest;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.model.Photo;
import com.google.maps.model.PlaceDetails;
import com.talnerix.meetcity.adapters.GPlaceReviewAdapter;
import com.talnerix.meetcity.map.DistanceBasedAlgorithm;
import com.talnerix.meetcity.map.GplacesAutocompleteAdapter;
import com.talnerix.meetcity.map.PlaceCluster;
import com.talnerix.meetcity.map.PlaceRender;
import com.talnerix.meetcity.map.PlaceSearchAPI;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.model.Place;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;
import com.talnerix.meetcity.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.parceler.Parcels;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own callback for the map, the location client, marker clicks, camera moves, local
 * notification broadcasts and person updates. The matching listeners are registered in onCreate
 * and onMapReady.
 */
@SuppressWarnings("ResourceType")
public class InvitePlaceSelectorActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        LocalNotificationListener,
        PersonsListener {

    /**
     * Alias of this, for the anonymous listeners below, where this refers to the inner class.
     */
    private Activity activity = this;
    /**
     * Set only in onMapReady. buildCluster checks it for null, but the search bar listeners and
     * the sender callback use it directly.
     */
    private GoogleMap map;
    private Person personSender, personRecipient;
    private GoogleApiClient googleApiClient;
    /**
     * Collects the sender's position and every place position passed to buildCluster. It is
     * created once in onCreate and never reset, so a camera fit covers everything seen so far.
     */
    private LatLngBounds.Builder bounds;
    private AutoCompleteTextView acVenues;
    private SupportMapFragment mapFragment;
    private LocalNotificationReceiver notificationReceiver;
    private Place selectedPlace;
    private Gson gson;
    private ProgressDialog dlgLoader;
    /**
     * One-element array so the camera-idle listener can replace the stored value. It holds the
     * camera position at which clustering was last recomputed.
     */
    private CameraPosition[] previousCameraPosition = {null};
    /**
     * Seconds to wait after a user pan before the search-area button reappears, indexed by
     * posDelaySearchAreaButton. The index grows by one per search and then alternates between the
     * last two slots, so later waits stay at 64 s.
     */
    private int[] delaySearchAreaButton = {1, 2, 4, 8, 8, 16, 16, 32, 32, 64, 64};
    private int posDelaySearchAreaButton = 0;
    /**
     * Set only by gesture-started camera moves and cleared in onCameraIdle. Camera moves made by
     * code therefore never bring the search button back.
     */
    private boolean isUserGestured = false;
    private boolean isFirstRun = false;
    /**
     * The working list of places shared by clustering, the search bar and onMarkerClick. It is
     * replaced when loading from preferences or on the keyboard Done action, and appended to by
     * loadPlaces.
     */
    private List<Place> places = new ArrayList<>();
    /**
     * Holds only the most recent nearby-search subscription; each loadPlaces call overwrites it.
     */
    private Disposable disposableGPlacesSearch;
    /**
     * pins and clusterManager are created together on the first buildCluster call that has a map
     * and a non-empty list. Later calls reuse them.
     */
    private List<PlaceCluster> pins = null;
    private ClusterManager<PlaceCluster> clusterManager = null;

    /**
     * Client context for the PlaceDetailsRequest made in loadGPlaceDetail.
     */
    private GeoApiContext geoApiContext;
    private int pinMeSize, pinOtherHeight, pinOtherWidth;
    private MyApplication app;
    /**
     * Application-wide bitmap cache, keyed by each place's getFoursquareID and filled by the Glide
     * loads below.
     */
    LruCache<String, Bitmap> cache;
    private SimpleDateFormat df = new SimpleDateFormat("yyyymmdd");
    /**
     * Hidden by searchArea. It is shown again when buildCluster has nothing to draw, or after the
     * gesture delay.
     */
    @BindView(R.id.btnSearchArea)
    Button btnSearchArea;
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;

    @Override
    @SuppressWarnings("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this comes ahead of
        // inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_send_big_map);
        // Binding happens after setContentView so the annotated views exist when ButterKnife looks
        // them up.
        ButterKnife.bind(this);

        /** Init sizes for pins */
        pinMeSize = getResources().getInteger(R.integer.pinMeSize);
        pinOtherHeight = getResources().getInteger(R.integer.pinOtherHeight);
        pinOtherWidth = getResources().getInteger(R.integer.pinOtherWidth);

        // getMapAsync calls onMapReady later. Until then map is null, so nothing in onCreate
        // touches it.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        acVenues = findViewById(R.id.acVenues);

        // Connected in onStart and disconnected in onStop.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        bounds = new LatLngBounds.Builder();
        gson = new Gson();

        // Non-cancelable loader shown while place details load. It is dismissed on success and on
        // error in loadGPlaceDetail.
        dlgLoader = new ProgressDialog(activity);
        dlgLoader.setMessage(getResources().getString(R.string.loading));
        dlgLoader.setCancelable(false);

        // Registered with LocalBroadcastManager in onResume and unregistered in onPause. Its
        // broadcasts reach onLocalNotificationUpdate through this listener.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        app = (MyApplication) activity.getApplication();
        cache = app.getCache();

        isFirstRun = true;

        geoApiContext = new GeoApiContext.Builder()
                .apiKey(Constants.GOOGLE_DIRECTION_API_KEY)
                .build();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){ }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Wires the venue text field to the places list and the map. It runs at the end of every
     * loadPlacesFromCache, so each run creates a fresh GplacesAutocompleteAdapter from the current
     * places and map.
     */
    private void initSearchBar() {
        acVenues.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done, the adapter's current list replaces places and its first entry becomes
                // the selection. The camera then zooms to it at building level, the keyboard is
                // hidden and the dropdown closed. With an empty list nothing moves, but the action
                // is still reported as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String queryText = acVenues.getText().toString();
                    places = ((GplacesAutocompleteAdapter) acVenues.getAdapter()).getPlaces();
                    if (!places.isEmpty()) {
                        selectedPlace = places.get(0);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPlace.getLatLng(), Constants.MAP_ZOOM_BUILDING));
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        acVenues.dismissDropDown();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // AutoCompleteTextView treats a threshold of zero or below as 1. The touch listener below
        // is what opens the list before anything is typed.
        acVenues.setThreshold(0);
        acVenues.setAdapter(new GplacesAutocompleteAdapter(activity, R.layout.foursqure_item, places, map));

        // Picking a suggestion only sets selectedPlace and zooms the camera; the details dialog is
        // not opened.
        acVenues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPlace = (Place) parent.getItemAtPosition(position);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPlace.getLatLng(), Constants.MAP_ZOOM_BUILDING));
            }
        });
        // Opens the dropdown on every touch. Returning false lets normal touch handling, such as
        // focus and cursor placement, continue.
        acVenues.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                acVenues.showDropDown();
                return false;
            }
        });
    }

    /**
     * Called from onResume each time the screen comes back. It reads the sender uid passed in the
     * launching intent and looks the sender up once in the users node.
     */
    @Override
    public void onPersonsUpdate() {
        Intent intent = getIntent();
        String senderUid = intent.getStringExtra(Constants.EXTRA_SENDER_ID);

        final int pinSenderSize = getResources().getInteger(R.integer.pinSenderSize);

        Log.d(Constants.TAG, "onPersonsUpdate: "+isFirstRun);
            DatabaseReference refSenderInfo = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(senderUid);
            refSenderInfo.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Turns the snapshot into a Person, then adds a centred marker at the sender's
                    // position with name and age as its title.
                    personSender = dataSnapshot.getValue(Person.class);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(personSender.getLatLng())
                            .title(personSender.getNameAge())
                            .anchor(0.5f, 0.5f)
                            .icon(Utils.makePinForPlace(activity, pinSenderSize, pinSenderSize, R.drawable.pin_sender));
                    map.addMarker(markerOptions);

                    // Adding the sender to bounds keeps the sender in view when buildCluster later
                    // fits the camera to all places.
                    bounds.include(personSender.getLatLng());
                    // The camera first zooms to street level on the sender. The cached places are
                    // then loaded with isMoveCamera true, so once the map has loaded the camera
                    // refits to the sender plus all places.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(personSender.getLatLng(), Constants.MAP_ZOOM_STREET));
                    loadPlacesFromCache(personSender.getLat(), personSender.getLng(), true);
                    // Removing the listener inside its first onDataChange makes the lookup
                    // one-shot, so later database changes do not add more markers.
                    refSenderInfo.removeEventListener(this);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
    }

    @Override
    @SuppressWarnings("ResourceType")
    public void onMapReady(GoogleMap googleMap) {
        // The marker click listener set here is replaced by the cluster manager in buildCluster.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.setOnCameraMoveStartedListener(this);

            Log.d(Constants.TAG, "onMapReady: ");

            // Applies the JSON map style stored as a raw resource.
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(activity, R.raw.date_prep_map_style);
            map.setMapStyle(mapStyleOptions);

                // With fine location granted, the my-location layer is turned on and its button
                // moved. Otherwise permission is requested with the same request code that
                // onRequestPermissionsResult checks.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Move the built-in "my location" button to the bottom-left corner
                    View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent())
                            .findViewById(Integer.parseInt("2"));
                    // Rules set to 0 clear the top and end alignment. With bottom and left added,
                    // the button sits in the bottom-left corner with 30 px margins.
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                    rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rl.setMargins(30, 30, 30, 30);
                    // setMyLocationEnabled needs the location permission, which is why it sits
                    // inside the granted branch.
                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    Log.d(Constants.TAG, "onMapReady: has permission");
                } else {
                    Log.d(Constants.TAG, "onMapReady: no permission");
                    Utils.askPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, 777);
                }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures count. moveCamera calls from search, suggestions or fitting report
        // other reasons.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            isUserGestured=true;
        }
    }

    /**
     * Searches around the current camera centre and hides the button until the next gesture delay
     * ends. With an empty result the button stays hidden until the user pans again.
     */
    public void searchArea(View view) {
        CameraPosition cameraPosition = map.getCameraPosition();
        btnSearchArea.setVisibility(View.GONE);

        loadPlaces((float) cameraPosition.target.latitude, (float)cameraPosition.target.longitude, false);
        //Increment the delay
        posDelaySearchAreaButton = (posDelaySearchAreaButton > delaySearchAreaButton.length-2) ? delaySearchAreaButton.length-2 : ++posDelaySearchAreaButton;
    }
    /**
     * Restores places saved as JSON by loadPlaces and starts photo loads for them. It then builds
     * the clusters and search bar, so it must run after onMapReady for the clusters to appear.
     */
    private void loadPlacesFromCache(float lat, float lng, boolean isMoveCamera) {
        places = new ArrayList<>();

        String placesJSON = Utils.getStringPreference(activity, Constants.EXTRA_SEND_INVITE_GPLACES);
        // A TypeToken carries the generic List<Place> type that Gson needs, since erasure drops it
        // from List.class.
        Type placesListType = new TypeToken<List<Place>>() {}.getType();

        places = gson.fromJson(placesJSON, placesListType);
        // When nothing has been saved the parse can yield null, so an empty list keeps
        // buildCluster and the loop working.
        if (places == null) places = new ArrayList<>();
        for (Place place : places) {
            Log.d(Constants.TAG, "loadPlacesFromCache: "+place.getFoursquareID());
            Log.d(Constants.TAG, "loadPlacesFromCache: "+place.getName());
            Log.d(Constants.TAG, "loadPlacesFromCache: "+place.getPhotoUrl());
            Log.d(Constants.TAG, "loadPlacesFromCache: "+place.getPhotoUrl());
            Log.d(Constants.TAG, "loadPlacesFromCache: "+cache.get(place.getFoursquareID()));
            Log.d(Constants.TAG, "loadPlacesFromCache----");
            if (place.getPhotoUrl() != null && !place.getPhotoUrl().isEmpty()) {
                // Glide takes the size from override(...), so this target's size callbacks are
                // left empty and it only stores the decoded bitmap.
                BaseTarget<Bitmap> baseTarget = new BaseTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Caches the bitmap under the same id that PlaceCluster receives, so
                        // rendering can look the photo up by place id.
                        cache.put(place.getFoursquareID(), resource);
                    }

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {

                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {

                    }
                };
                // Uses the application context so the load is not tied to this activity. Here the
                // circle-crop options are applied, while loadPlaces uses center crop.
                GlideApp.with(activity.getApplicationContext()).asBitmap().load(place.getPhotoUrl())
                        .override(Constants.PLACE_MAX_WIDTH, Constants.PLACE_MAX_HEIGHT)
                        .apply(app.getGlideCircleCrop()).thumbnail(Constants.THUMBNAIL_MULTIPLIER).into(baseTarget);
            }
        }

        // Clusters are built before the search bar so the new adapter gets the same list that the
        // clusters were made from.
        buildCluster(places, isMoveCamera);
        initSearchBar();
    }

    /**
     * Runs the nearby search from RxUtils on the io scheduler and handles results on the main
     * thread. It merges only places not already in the list, based on Place equality.
     */
    private void loadPlaces(float lat, float lng, boolean isMoveCamera) {
        pbLoading.setVisibility(View.VISIBLE);

        disposableGPlacesSearch = RxUtils.getObservableGPlacesSearch(new LatLng(lat, lng), -1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> {
                            Log.d(Constants.TAG, "loadPlaces LOADED: "+results.size());
                            pbLoading.setVisibility(View.GONE);
                            // An empty result only hides the spinner. The list, the saved JSON and
                            // the clusters stay as they were.
                            if (!results.isEmpty()) {
                                boolean isAddedPlaces = false;
                                for (Place place : results) {
                                    if (!places.contains(place)) {
                                        isAddedPlaces = true;
                                        Log.d(Constants.TAG, "loadPlaces NEW PLACE: "+place);
                                        places.add(place);
                                        if (place.getPhotoUrl() != null && !place.getPhotoUrl().isEmpty()) {
                                            BaseTarget<Bitmap> baseTarget = new BaseTarget<Bitmap>() {

                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    cache.put(place.getFoursquareID(), resource);
                                                }

                                                @Override
                                                public void getSize(@NonNull SizeReadyCallback cb) {

                                                }

                                                @Override
                                                public void removeCallback(@NonNull SizeReadyCallback cb) {

                                                }
                                            };
                                            GlideApp.with(activity.getApplicationContext()).asBitmap().load(place.getPhotoUrl())
                                                    .override(Constants.PLACE_MAX_WIDTH, Constants.PLACE_MAX_HEIGHT)
                                                    .apply(app.getGlideCenterCrop()).thumbnail(Constants.THUMBNAIL_MULTIPLIER).into(baseTarget);
                                        }
                                    }
                                }

                                // Only when something new was added is the merged list saved for
                                // loadPlacesFromCache, the clusters rebuilt and the adapter's
                                // source list replaced. isMoveCamera comes from searchArea as
                                // false, so the camera stays where the user searched.
                                if (isAddedPlaces) {
                                    Utils.setStringPreference(activity, Constants.EXTRA_SEND_INVITE_GPLACES, gson.toJson(places));
                                    buildCluster(places, isMoveCamera);
                                    ((GplacesAutocompleteAdapter) acVenues.getAdapter()).setOriginal(places);
                                }
                            }
                        },
                        e -> {
                            // On failure the spinner is hidden and places is left unchanged.
                            e.printStackTrace();
                            pbLoading.setVisibility(View.GONE);
                        }
                );
    }

    /**
     * Rebuilds the clustered pins from places. With no map or an empty list it only shows the
     * search button so the user can fetch places. Otherwise it clears or creates the manager, and
     * the rest waits for the map-loaded callback.
     */
    public void buildCluster(final List<Place> places, boolean isMoveCamera) {

        if (map == null || places.isEmpty()) {
            btnSearchArea.setVisibility(View.VISIBLE);
            return;
        }
        if (clusterManager != null ) {
            clusterManager.clearItems();
            pins.clear();
        } else {
            pins = new ArrayList<>();
            clusterManager = new ClusterManager<>(activity, map);
        }
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d(Constants.TAG, "buildCluster: ");
                for (Place place : places) {
                    // Each place is added to bounds and turned into a PlaceCluster carrying its
                    // name, id, rating and photo URL.
                    bounds.include(place.getLatLng());
                    pins.add(new PlaceCluster(place.getLatLng(), place.getName(), place.getFoursquareID(), place.getRating(), place.getPhotoUrl()));
                }

                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                int width =  displaymetrics.widthPixels;
                // Padding is 5% of the screen width. For example, a width of 1080 px gives (int)
                // 54.0 = 54 px around the fitted bounds.
                int padding = (int) (width * 0.05);
                if (isMoveCamera) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
                    map.moveCamera(cameraUpdate);
                }

                clusterManager.addItems(pins);
                PlaceRender renderer = new PlaceRender(activity, clusterManager, map);
                // A minimum cluster size of 1 lets a group holding a single place render as a
                // cluster.
                renderer.setMinClusterSize(1);
                clusterManager.setRenderer(renderer);
                clusterManager.setAlgorithm(new DistanceBasedAlgorithm<PlaceCluster>());
                clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PlaceCluster>() {
                    @Override
                    public boolean onClusterItemClick(PlaceCluster clusterItem) {
                        Log.d(Constants.TAG, "onClusterItemClick: "+clusterItem);
                        // Finds the place whose id matches the tapped item. It becomes
                        // selectedPlace and its details are loaded. If no id matches, nothing
                        // happens, and returning true still consumes the click.
                        int index = -1;
                        int i = 0;
                        for (Place place : places) {
                            if (place.getFoursquareID().equals(clusterItem.getPlaceId())) {
                                index = i;
                                break;
                            }
                            i++;
                        }
                        if (index != -1) {
                            try {
                                selectedPlace = places.get(index);
                                String placeId = selectedPlace.getFoursquareID();
                                loadGPlaceDetail(placeId);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });
                clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PlaceCluster>() {
                    @Override
                    public boolean onClusterClick(Cluster<PlaceCluster> cluster) {
                        // Tapping a cluster selects one member: the item that sorts last by
                        // PlaceCluster's own ordering. It is then matched to places by id, the
                        // same way as a single item.
                        ArrayList<PlaceCluster> cItems = (ArrayList<PlaceCluster>) cluster.getItems();
                        Collections.sort(cItems);
                        PlaceCluster clusterItem = cItems.get(cItems.size()-1);
                        int index = -1;
                        int i = 0;
                        for (Place place : places) {
                            if (place.getFoursquareID().equals(clusterItem.getPlaceId())) {
                                index = i;
                                break;
                            }
                            i++;
                        }
                        if (index != -1) {
                            try {
                                selectedPlace = places.get(index);
                                String placeId = selectedPlace.getFoursquareID();
                                loadGPlaceDetail(placeId);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });
                // Clustering is recomputed only on the first idle or when the zoom changed, so
                // plain panning keeps the current clusters. A gesture pan then schedules the
                // search button. For example, after three searches the index is 3 and the wait is
                // 8 s.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        CameraPosition cameraPosition = map.getCameraPosition();
                        if (previousCameraPosition[0] == null || previousCameraPosition[0].zoom != cameraPosition.zoom) {
                            previousCameraPosition[0] = map.getCameraPosition();
                            clusterManager.cluster();
                        }
                        if (isUserGestured) {
                            isUserGestured = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnSearchArea.setVisibility(View.VISIBLE);
                                }
                            }, TimeUnit.SECONDS.toMillis(delaySearchAreaButton[posDelaySearchAreaButton]));
                        }
                    }
                });

                // From here on, marker taps go to the cluster manager instead of this activity's
                // onMarkerClick.
                map.setOnMarkerClickListener(clusterManager);

                clusterManager.addItems(pins);
            }
        });


    }

    /**
     * Requests Google Place Details for the given id, which callers take from getFoursquareID. The
     * result fills a venue dialog whose Select button returns selectedPlace to the caller.
     */
    private void loadGPlaceDetail(String placeId) {
        dlgLoader.show();

        // The Places request runs on the io scheduler while the loader dialog shows; the venue
        // dialog is built on the main thread.
        Observable.fromCallable(() -> new PlaceDetailsRequest(geoApiContext)
                .placeId(placeId)
                .await())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placeDetails -> {
                    if (placeDetails != null) {
                        List<PlaceDetails.Review> reviews;
                        int reviewsCount = 0;
                        if (placeDetails.reviews != null) {
                            reviews =  Arrays.asList(placeDetails.reviews);
                            // At most three reviewer names are shown. For example, 5 reviews give
                            // three names and the line "and 2 people leave reviews". With 2
                            // reviews, both names show and the extra line is hidden.
                            reviewsCount = reviews.size() > 3
                                    ? 3
                                    : reviews.size();
                        } else {
                            reviews = Collections.emptyList();
                        }
                        final View dialogView = getLayoutInflater().inflate(R.layout.foursquare_venue_dialog, null);
                        TextView tvName = dialogView.findViewById(R.id.tvName);
                        TextView tvAddress = dialogView.findViewById(R.id.tvAddress);
                        TextView tvDesc = dialogView.findViewById(R.id.tvDescription);
                        TextView tvReviewer = dialogView.findViewById(R.id.tvReviewerNames);
                        TextView tvReviewerOther = dialogView.findViewById(R.id.tvReviewerOther);

                        final ImageView ivPhoto = dialogView.findViewById(R.id.ivPhoto);
                        ImageView ivClose = dialogView.findViewById(R.id.ivClose);
                        ImageView ivStreet = dialogView.findViewById(R.id.ivSteetView);
                        Button btnSelect = dialogView.findViewById(R.id.btnSelect);
                        final RecyclerView rvReviews = dialogView.findViewById(R.id.rvItems);
                        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);

                        rvReviews.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                        rvReviews.setAdapter(new GPlaceReviewAdapter(activity, reviews));
                        rvReviews.setHasFixedSize(true);

                        // Capitalises the first letter of the first place type's string form. When
                        // there are no types, the description is left empty.
                        String placeType = placeDetails.types.length > 0 ?
                                placeDetails.types[0].toString().substring(0, 1).toUpperCase() + placeDetails.types[0].toString().substring(1) : "";

                        tvName.setText(placeDetails.name);
                        tvAddress.setText(placeDetails.vicinity);
                        tvDesc.setText(placeType);
                        ratingBar.setRating(placeDetails.rating);

                        if (placeDetails.photos != null && placeDetails.photos.length > 0) {
                            Photo photo = placeDetails.photos[0];
                            // Builds a Places photo request for the first photo reference, limited
                            // to PHOTO_MAX_WIDTH, and loads it center-cropped into the header
                            // image.
                            String photoUrl = String.format("https://maps.googleapis.com/maps/api/place/photo?maxwidth=%d&photoreference=%s&key=%s",
                                    Constants.PHOTO_MAX_WIDTH, photo.photoReference, PlaceSearchAPI.API_KEY
                            );
                            GlideApp.with(activity.getApplicationContext()).load(photoUrl)
                                    .apply(app.getGlideCenterCropSized()).thumbnail(Constants.THUMBNAIL_MULTIPLIER).into(ivPhoto);
                        }
                        List<String> reviewers = new ArrayList<>();
                        for (int i=0; i < reviewsCount; i++) {
                            reviewers.add(reviews.get(i).authorName);
                        }
                        tvReviewer.setText(TextUtils.join(", ", reviewers));
                        int countReviewOther = reviews.size() - reviewsCount > 0 ? reviews.size()-reviewsCount : 0;
                        if (countReviewOther > 0) {
                            tvReviewerOther.setVisibility(View.VISIBLE);
                            tvReviewerOther.setText(
                                    String.format("and %d people leave reviews", countReviewOther));
                        } else {
                            tvReviewerOther.setVisibility(View.GONE);
                        }
                        // The loader is dismissed before the dialog appears. The error handler below
                        // covers a failed request, where this line is never reached.
                        dlgLoader.dismiss();
                        // The dialog is created after the loader is dismissed. Its buttons are
                        // wired after show(), using the alert reference for dismissal.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(dialogView);
                        final AlertDialog alert = builder.create();
                        alert.show();
                        // Select returns the same result as onBack, with selectedPlace wrapped by
                        // Parcels under REQUEST_VENUE_RESULT, and then finishes.
                        btnSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent data = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(InviteSendActivity.REQUEST_VENUE_RESULT, Parcels.wrap(selectedPlace));
                                data.putExtra(InviteSendActivity.REQUEST_VENUE_RESULT, bundle);
                                setResult(RESULT_OK, data);
                                finish();
                                alert.dismiss();
                            }
                        });
                        ivClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                        // The address text and the street-view icon both open StreetViewActivity
                        // with the place name and the coordinates from the details result.
                        tvAddress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, StreetViewActivity.class);
                                intent.putExtra(Constants.EXTRA_PLACE_TITLE, placeDetails.name);
                                intent.putExtra(Constants.EXTRA_PLACE_LAT, placeDetails.geometry.location.lat);
                                intent.putExtra(Constants.EXTRA_PLACE_LNG, placeDetails.geometry.location.lng);
                                startActivity(intent);
                            }
                        });
                        ivStreet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, StreetViewActivity.class);
                                intent.putExtra(Constants.EXTRA_PLACE_TITLE, placeDetails.name);
                                intent.putExtra(Constants.EXTRA_PLACE_LAT, placeDetails.geometry.location.lat);
                                intent.putExtra(Constants.EXTRA_PLACE_LNG, placeDetails.geometry.location.lng);
                                startActivity(intent);
                            }
                        });
                    }
                }, error -> {
                    error.printStackTrace();
                    // On a failed request the non-cancelable loader must not stay on screen.
                    if (dlgLoader.isShowing()) {
                        dlgLoader.dismiss();
                    }
                });
    }
    /**
     * Handles marker taps only until buildCluster replaces this listener. A marker's Integer tag
     * is read as an index into places. Untagged markers, such as the sender's, are ignored, yet
     * the tap is still consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() != null ) {
            final int position = (int) marker.getTag();
            try {
                selectedPlace = places.get(position);
                acVenues.setText(selectedPlace.getName());
                loadGPlaceDetail(selectedPlace.getFoursquareID());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
    /**
     * Each resume re-registers the notification receiver, runs the internet and GPS checks, and
     * repeats the sender lookup.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, filter);

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        Log.d(Constants.TAG, "onResume!!!");
        onPersonsUpdate();
    }

    @Override
    public void onPause() {
        Log.d(Constants.TAG, "onPause!!!");
        // Unregisters the receiver registered in onResume so no broadcasts arrive while paused.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the disconnect in onStop, which runs only if the client reached the
        // connected state.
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
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the last nearby search keeps its callback from touching views after the
        // activity is destroyed.
        if (disposableGPlacesSearch != null && !disposableGPlacesSearch.isDisposed()) {
            disposableGPlacesSearch.dispose();
        }
    }

    public void done(View v) {
        onBack(v);
    }

    /**
     * Returns RESULT_OK with whatever selectedPlace holds at this point, as set by the search bar,
     * a suggestion, or a pin or cluster tap.
     */
    public void onBack(View v) {
        Log.d(Constants.TAG, "onBack: "+selectedPlace);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(InviteSendActivity.REQUEST_VENUE_RESULT, Parcels.wrap(selectedPlace));
        data.putExtra(InviteSendActivity.REQUEST_VENUE_RESULT, bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Cancels with an empty intent, so the caller receives no venue.
     */
    public void close(View v) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Shows each local notification broadcast received while this screen is resumed.
        Utils.showNotificationWithoutClick(intent, activity);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(Constants.TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Matches the request code used in onMapReady. An empty grant array, as when the request
        // is interrupted, counts as denied.
        if( requestCode == 777 ) {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                Utils.startMonitorLocation(activity);
            else
                permissionsDenied();
        }

    }

    /**
     * Tells the user location is required and stops LocationMonitoringService.
     */
    private void permissionsDenied() {
        Log.d(Constants.TAG, "permissionsDenied()");
        Toast.makeText(this, "You can't use MeetCity without GPS location!", Toast.LENGTH_SHORT).show();
        stopService(new Intent(this, LocationMonitoringService.class));
    }

}
