/*
 * Lets the signed-in user compose a meeting invite to another user: it loads both user records
 * from the Firebase database, prices the invite in coins, suggests up to four nearby places and a
 * default time, and on send writes an Invite record and moves on to a waiting screen. onResume
 * attaches the database listeners for the sender, the recipient and the user's open invites, and
 * onPause detaches them, so they live only while the screen is in front. Updates to the sender
 * record drive the weather lookup and the place suggestions, which come from a list cached in
 * preferences unless the sender has moved far enough or the cache is empty. selectedPlace and
 * meetDate are the shared state: the suggestion rows, the date picker and the place selector's
 * result write them, and createInvite reads them. sendInvite runs its checks in a fixed order, and
 * createInvite runs only after all of them pass.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.GeoApiContext;
import com.talnerix.meetcity.dialogs.NotEnoughCoinsDialog;
import com.talnerix.meetcity.dialogs.SenderWithoutPhotoDialog;
import com.talnerix.meetcity.foursquare.FoursquareAPI;
import com.talnerix.meetcity.foursquare.FoursquareResponse;
import com.talnerix.meetcity.foursquare.FoursquareVenue;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.InviteListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.model.Place;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;
import com.talnerix.meetcity.utils.RxUtils;
import com.talnerix.meetcity.weather.WeatherAPI;
import com.talnerix.meetcity.weather.WeatherDay;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the three listener interfaces so that onPersonsUpdate and onInviteUpdate, called here
 * from onResume, and onLocalNotificationUpdate, called by the broadcast receiver, all run on this
 * activity.
 */
public class InviteSendActivity extends AppCompatActivity implements PersonsListener, InviteListener,
        LocalNotificationListener {
    private String TAG = Constants.TAG;

    /**
     * The place selector's result uses this key at two levels: once for the bundle extra and once
     * for the parcel inside that bundle. onActivityResult reads it at both levels.
     */
    public static String REQUEST_VENUE_RESULT = "REQUEST_VENUE_RESULT";

    /**
     * Alias of this activity, used as the Context and as the LocalNotificationListener registered
     * with the receiver.
     */
    private Activity activity = this;
    private GeoApiContext geoApiContext;
    private LocalNotificationReceiver notificationReceiver;
    private WeatherAPI.ApiInterface apiWeather;
    private FoursquareAPI.ApiInterface apiFoursquare;
    /**
     * Meeting time. onCreate sets it to one hour after the trusted time, the picker replaces it,
     * sendInvite requires it to be in the future, and createInvite stores it in seconds.
     */
    private Date meetDate = new Date();
    /**
     * Day stamp in yyyyMMdd form, passed as the last argument of the Foursquare venue request.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    /**
     * Set in onActivityResult when the selector returns a place. Nothing here clears it, so it
     * holds for the rest of this activity's life.
     */
    private boolean isFromBigMap = false;
    /**
     * Kept so that hideDataPicker can close the open picker. onPause clears it.
     */
    private SingleDateAndTimePickerDialog.Builder dataBuilder = null;

    /**
     * Both IDs are set again on each onPersonsUpdate: the sender from the signed-in Firebase user,
     * and the recipient from the PEOPLE_ID extra of the launching intent.
     */
    private String senderID;
    private String recipientID;

    /**
     * Each query is stored next to its listener, so onPause can remove the same listener instance
     * from the same query it was added to.
     */
    private Query senderQuery;
    private Query recipientQuery;
    private ChildEventListener inviteListener;
    private Query inviteQuery;
    /**
     * Price of the invite, computed in the recipient listener. It stays 0 until both users are
     * loaded, and while it is 0 enableInviteButton shows only the plain label.
     */
    private int coins = 0;
    private ChildEventListener inviteExistedListener;
    private ValueEventListener senderListener;
    private ValueEventListener recipientListener;

    /**
     * The views below are bound by ButterKnife in onCreate and must not be used before that call.
     */
    @BindView(R.id.btnInvite)
    Button btnInvite;
    @BindView(R.id.ivWeather)
    ImageView ivWeather;
    @BindView(R.id.ivToolbarName)
    TextView ivToolbarName;
    @BindView(R.id.etPlace)
    EditText etPlace;
    @BindView(R.id.etTime)
    EditText etTime;
    @BindView(R.id.etNotes)
    EditText etNotes;
    @BindView(R.id.tvCity)
    TextView tvCity;
    @BindView(R.id.tvWeatherTemp)
    TextView tvWeatherTemp;
    @BindView(R.id.tvSuggest1)
    TextView tvSuggest1;
    @BindView(R.id.tvSuggest2)
    TextView tvSuggest2;
    @BindView(R.id.tvSuggest3)
    TextView tvSuggest3;
    @BindView(R.id.tvSuggestAddress1)
    TextView tvSuggestAddress1;
    @BindView(R.id.tvSuggestAddress2)
    TextView tvSuggestAddress2;
    @BindView(R.id.tvSuggestAddress3)
    TextView tvSuggestAddress3;
    /**
     * Overlay shown while the date picker is open. Tapping it runs hideDataPicker.
     */
    @BindView(R.id.rlDateBackground)
    RelativeLayout rlDateBackground;
    /**
     * Holds the three suggestion rows. Rows 1 to 3 show the places at indexes 1 to 3, while index
     * 0 fills the main place field.
     */
    @BindView(R.id.llRecommendations)
    LinearLayout llRecommendations;
    @BindView(R.id.llRecommendation1)
    LinearLayout llRecommendation1;
    @BindView(R.id.llRecommendation2)
    LinearLayout llRecommendation2;
    @BindView(R.id.llRecommendation3)
    LinearLayout llRecommendation3;
    /**
     * Shown instead of the suggestions when the loaded list is empty.
     */
    @BindView(R.id.llNoRecommendations)
    LinearLayout llNoRecommendations;
    /**
     * Loading indicator, hidden once a place list has been shown.
     */
    @BindView(R.id.llLoader)
    LinearLayout llLoader;
    @BindView(R.id.tvSuggestRating1)
    TextView tvSuggestRating1;
    @BindView(R.id.tvSuggestRating2)
    TextView tvSuggestRating2;
    @BindView(R.id.tvSuggestRating3)
    TextView tvSuggestRating3;
    @BindView(R.id.tvPlaceRating)
    TextView tvPlaceRating;
    @BindView(R.id.tvPlaceAddress)
    TextView tvPlaceAddress;
    @BindView(R.id.rbSuggestRating1)
    RatingBar rbSuggestRating1;
    @BindView(R.id.rbSuggestRating2)
    RatingBar rbSuggestRating2;
    @BindView(R.id.rbSuggestRating3)
    RatingBar rbSuggestRating3;

    /**
     * Latest values delivered by the two user listeners. Each is null until its listener first
     * returns data.
     */
    private Person personSender;
    private Person personRecipient;
    /**
     * The place sent with the invite. It comes from the first suggestion, a tapped suggestion row,
     * or the place selector's result.
     */
    private Place selectedPlace;
    /**
     * Current suggestions, with index 0 as the default place. pickPlace reads indexes 1 to 3, and
     * sendInvite requires the list to be non-empty.
     */
    private List<Place> places;
    /**
     * Subscription of the running place search, disposed in onDestroy.
     */
    private Disposable disposableGPlacesSearch;
    /**
     * Formats meetDate both for the time field and for the STORE_INVITE_DATE preference.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
    private MyApplication app;
    /**
     * Bitmap cache shared through MyApplication. Place photos are stored in it under their
     * Foursquare ID.
     */
    LruCache<String, Bitmap> cache;
    /**
     * Converts the place list to and from the JSON string kept in preferences.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and the fullscreen flags are set before super.onCreate and
        // setContentView, because a window feature has to be requested before any content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_invite);
        ButterKnife.bind(this);

        // The receiver is created here but is registered only in onResume and unregistered in
        // onPause.
        notificationReceiver = new LocalNotificationReceiver();
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        apiWeather = WeatherAPI.getClient().create(WeatherAPI.ApiInterface.class);

        /*
         *  Time
         */
        meetDate = Utils.getTrueTime();
        // The default meeting time is the trusted time plus one hour, worked out through Calendar
        // so the day rolls over when needed; for example 23:30 becomes 00:30 of the next day.
        Calendar meetCalendar = Calendar.getInstance();
        meetCalendar.setTimeInMillis(meetDate.getTime());
        meetCalendar.add(Calendar.HOUR, 1);
        meetDate = meetCalendar.getTime();

        etTime.setText(simpleDateFormat.format(meetDate));
        // The same formatted string is stored in preferences. Each date later chosen in the picker
        // overwrites it.
        Utils.setStringPreference(activity, Constants.STORE_INVITE_DATE, simpleDateFormat.format(meetDate));

        app = (MyApplication) activity.getApplication();
        cache = app.getCache();

        // Built once with the directions API key.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(Constants.GOOGLE_DIRECTION_API_KEY)
                .build();

        gson = new Gson();
    }

    /**
     * Both the receiver and the database listeners are attached here, so each return to the screen
     * reloads both users and repeats the open-invite check from the start.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, intentFilter);
        Utils.checkInternet(activity);
        Utils.checkGPS(activity);
        // onPersonsUpdate must run first, because onInviteUpdate builds its key range from
        // senderID, which onPersonsUpdate sets. In the reverse order the first resume would build
        // the range from a null ID.
        onPersonsUpdate();
        onInviteUpdate();
    }

    /**
     * Removes the receiver and each database listener added in onResume. Any query that was never
     * created is skipped.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
        if (senderQuery != null) senderQuery.removeEventListener(senderListener);
        if (recipientQuery != null) recipientQuery.removeEventListener(recipientListener);
        if (inviteQuery != null) inviteQuery.removeEventListener(inviteListener);

        // After this, hideDataPicker only hides the overlay, because there is no builder left to
        // close.
        dataBuilder = null;
    }

    /**
     * Reads both IDs and attaches a value listener to each user record. The two listeners can fire
     * in either order, which is why the sender listener reads the recipient again when the sender
     * arrives second.
     */
    @Override
    public void onPersonsUpdate() {
        /*
         *  users
         */
        recipientID = getIntent().getStringExtra(Constants.PEOPLE_ID);
        senderID = Utils.getFirebaseUserId();

        // Both IDs are attached to crash reports for this session.
        Utils.setPeopleIdForCrashlytics(senderID, recipientID);

        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each sender update fetches the weather again. It also reloads the suggestions
                // unless a place was already chosen on the big map, so a pick made by the user is
                // not replaced. A recipient that came before the first sender record is read
                // again, so its cost is worked out now.
                if (personSender == null && personRecipient != null) {
                    recipientQuery.addListenerForSingleValueEvent(recipientListener);
                }
                // The recipient read above is asynchronous, so its callback runs after this
                // assignment and finds personSender already set.
                personSender = snapshot.getValue(Person.class);
                // The weather and the place search both read the sender's stored position, so both
                // run again on each sender update.
                updateWeather();
                if (!isFromBigMap) {
                    loadFromGPlaces();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The sender's record is read from the users node, keyed by the Firebase user ID.
        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(senderID);
        senderQuery.addValueEventListener(senderListener);

        recipientListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                personRecipient = snapshot.getValue(Person.class);
                if (personRecipient != null) {
                    // The cost depends on the distance between the two users and on the absolute
                    // age gap. It is worked out again each time the recipient record changes,
                    // using the sender record that is loaded at that moment (none yet: the
                    // sender's listener reads the recipient again).
                    if (personSender == null) return;
                    // Uses the distance from the recipient to the sender's position and the age
                    // gap; the absolute value makes the gap the same whichever user is older, so
                    // ages 30 and 25 both give 5. calcCoins turns the two values into the price.
                    float dist = personRecipient.getDistance(personSender.getLatLng());
                    int ageDiff = Math.abs(personRecipient.getAge() - personSender.getAge());
                    coins = Utils.calcCoins(ageDiff, dist);

                    // The toolbar shows the recipient's name and age.
                    ivToolbarName.setText(personRecipient.getNameAge());
                    // Called only after coins has been computed and personRecipient is non-null,
                    // which enableInviteButton needs.
                    enableInviteButton();
                } else {
                    // A missing recipient record only produces a toast. The button is not enabled
                    // from this path.
                    Utils.toast(activity, R.string.error_user_load);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The recipient ID comes from the intent, so the same listener follows that record for as
        // long as it is attached.
        recipientQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(recipientID);
        recipientQuery.addValueEventListener(recipientListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping a pending place search stops its callback from reaching the views of a
        // destroyed activity.
        if (disposableGPlacesSearch != null && !disposableGPlacesSearch.isDisposed())
            disposableGPlacesSearch.dispose();
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        // Local broadcasts received while this screen is in front are shown as notifications that
        // do nothing when tapped.
        Utils.showNotificationWithoutClick(intent, activity);
    }

    /**
     * Fills the place area from a list. Index 0 becomes selectedPlace and fills the main field,
     * indexes 1 to 3 fill the three rows, and any row without a place is hidden. For example, a
     * list of two places shows the main field and row 1 only.
     */
    private void showGPlaces(List<Place> places) {
        llLoader.setVisibility(View.GONE);
        // For an empty list, selectedPlace and the main field keep their previous values; only the
        // empty panel and a toast appear.
        if (!places.isEmpty()) {
            llRecommendations.setVisibility(View.VISIBLE);
            selectedPlace = places.get(0);
            etPlace.setText(selectedPlace.getNameDistance());
            tvPlaceAddress.setText(selectedPlace.getAddress());

            tvPlaceRating.setVisibility(View.VISIBLE);
            // The main field shows the numeric rating, while the rows use getRatingString.
            tvPlaceRating.setText(String.valueOf(selectedPlace.getRating()));
            if (places.size() > 1) {
                llRecommendation1.setVisibility(View.VISIBLE);
                Place place = places.get(1);
                tvSuggest1.setText(place.getNameDistance());
                tvSuggestAddress1.setText(place.getAddress());
                tvSuggestRating1.setText(place.getRatingString());
            } else {
                llRecommendation1.setVisibility(View.GONE);
            }
            if (places.size() > 2) {
                llRecommendation2.setVisibility(View.VISIBLE);
                Place place = places.get(2);
                tvSuggest2.setText(place.getNameDistance());
                tvSuggestAddress2.setText(place.getAddress());
                tvSuggestRating2.setText(place.getRatingString());
            } else {
                llRecommendation2.setVisibility(View.GONE);
            }
            if (places.size() > 3) {
                llRecommendation3.setVisibility(View.VISIBLE);
                Place place = places.get(3);
                tvSuggest3.setText(place.getNameDistance());
                tvSuggestAddress3.setText(place.getAddress());
                tvSuggestRating3.setText(place.getRatingString());
            } else {
                llRecommendation3.setVisibility(View.GONE);
            }
        } else {
            llNoRecommendations.setVisibility(View.VISIBLE);
            String text = getResources().getString(R.string.no_foursquare_venues);
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Decides between the cached list and a new search. A new search runs when the sender has
     * moved at least MIN_DISTANCE_CHANGE_INVITE_GPLACES metres from the last stored position, or
     * when the cached list is missing or empty.
     */
    private void loadFromGPlaces() {
        places = new ArrayList<>();

        boolean isGPlacesSearch = false;
        /* check distance */
        String placesString = Utils.getStringPreference(activity, Constants.EXTRA_SEND_INVITE_GPLACES);
        float lastLat = Utils.getFloatPreference(activity, Constants.EXTRA_SEND_INVITE_LAST_LAT);
        float lastLng = Utils.getFloatPreference(activity, Constants.EXTRA_SEND_INVITE_LAST_LNG);
        // Measures the distance from the position stored with the cached list to the sender's
        // current position, so it needs personSender to be set.
        int dist = Utils.calcDistanceInMeters(lastLat, lastLng, personSender.getLat(), personSender.getLng());
        if (dist >= Constants.MIN_DISTANCE_CHANGE_INVITE_GPLACES)
            isGPlacesSearch = true;

        /* check storage */
        Type listType = new TypeToken<List<Place>>() {
        }.getType();
        // For a null string Gson returns null, and the next check treats that the same as an empty
        // cache.
        places = gson.fromJson(placesString, listType);
        if (places == null || places.isEmpty()) {
            if (places == null) places = new ArrayList<>();
            isGPlacesSearch = true;
        }

        if (isGPlacesSearch) {
            // The search runs on the io scheduler and delivers on the main thread, where the views
            // are updated.
            disposableGPlacesSearch = RxUtils.getObservableGPlacesSearch(personSender.getLatLng(), 4)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(placesFull -> {
                        places = placesFull;
                        Log.d(Constants.TAG, "loadFromGPlaces TOTAL: " + places.size());
                        showGPlaces(places);
                        // The list and the position are saved together, so the next distance check
                        // measures from the place where this list was fetched.
                        Utils.setStringPreference(activity, Constants.EXTRA_SEND_INVITE_GPLACES, gson.toJson(places));
                        Utils.setFloatPreference(activity, Constants.EXTRA_SEND_INVITE_LAST_LAT, personSender.getLat());
                        Utils.setFloatPreference(activity, Constants.EXTRA_SEND_INVITE_LAST_LNG, personSender.getLng());

                        /* downloading photos */
                        for (Place place : places) {
                            if (place.getPhotoUrl() != null && !place.getPhotoUrl().isEmpty()) {
                                GlideApp.with(activity.getApplicationContext())
                                        .asBitmap()
                                        .load(place.getPhotoUrl())
                                        .override(Constants.PLACE_MAX_WIDTH, Constants.PLACE_MAX_HEIGHT)
                                        .apply(app.getGlideCircleCrop())
                                        .into(new BaseTarget<Bitmap>() {
                                            // getSize below reports nothing, so the load depends
                                            // on the override size set above.
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                cache.put(place.getFoursquareID(), resource);
                                            }

                                            @Override
                                            public void getSize(SizeReadyCallback cb) {
                                            }

                                            @Override
                                            public void removeCallback(SizeReadyCallback cb) {
                                            }
                                        });
                            }
                        }
                    }, error -> error.printStackTrace());
        } else {
            // The cached list is shown without any network request.
            showGPlaces(places);
        }
    }

    /**
     * Asks Foursquare for venues around the sender and builds a Place from each venue. The results
     * fill the same views, using the same index-to-row rule as showGPlaces.
     */
    private void loadFromFoursquare() {
        apiFoursquare = FoursquareAPI.getClient().create(FoursquareAPI.ApiInterface.class);
        // Position is sent as a "lat, lng" string; for example lat 52.5 and lng 13.4 give "52.5,
        // 13.4".
        String pos = personSender.getLat() + ", " + personSender.getLng();
        Date date = new Date();
        String today = df.format(date);

        Call<FoursquareResponse> call = apiFoursquare.getVenues(FoursquareAPI.CLIENT_ID, FoursquareAPI.CLIENT_SECRET,
                pos, Constants.FOURSQUARE_RADIUS_WIDER_SEARCH, Constants.FOURSQUARE_SEARCH_SECTION,
                1, 0, Constants.FOURSQUARE_FIRST_SEARCH_LIMIT, today);

        call.enqueue(new Callback<FoursquareResponse>() {
            @Override
            public void onResponse(Call<FoursquareResponse> call, retrofit2.Response<FoursquareResponse> response) {
                // The list is replaced on each response, before the body is checked.
                places = new ArrayList<>();
                FoursquareResponse resource = response.body();
                Log.d(Constants.TAG, "Foursquare RESPONSE " + response.toString());
                Log.d(Constants.TAG, "Foursquare RESPONSE isSuccessful" + response.isSuccessful());
                // Each response increases the stored usage counter by one, but only when
                // SHOW_FOURSQUARE_USAGE is on.
                if (Constants.SHOW_FOURSQUARE_USAGE) {
                    Utils.setIntPreference(activity, Constants.FOURSQUARE_USAGE_COUNTER,
                            Utils.getIntPreference(activity, Constants.FOURSQUARE_USAGE_COUNTER, 0) + 1);
                }

                llLoader.setVisibility(View.GONE);
                // The rows are filled only when a body exists and reports a result. Otherwise the
                // empty panel and a toast are shown.
                if (resource != null && resource.isResult()) {
                    for (FoursquareVenue fVenue : resource.getVenues()) {
                        Place place = new Place(fVenue.name, fVenue.getRating(), fVenue.getAddress(), Place.SOURCE_FOURSQUARE);
                        place.setLat(fVenue.location.lat);
                        place.setLng(fVenue.location.lng);
                        place.setNameDistance(fVenue.getNameDistance());
                        place.setFoursquareID(fVenue.id);
                        place.setPhone(fVenue.getPhone());
                        place.setRating(fVenue.rating);
                        place.setDescription(fVenue.getCategory());
                        places.add(place);
                    }

                    llRecommendations.setVisibility(View.VISIBLE);
                    // The first venue becomes the default place, as in showGPlaces.
                    selectedPlace = places.get(0);
                    etPlace.setText(selectedPlace.getNameDistance());
                    tvPlaceAddress.setText(selectedPlace.getAddress());

                    tvPlaceRating.setVisibility(View.VISIBLE);
                    tvPlaceRating.setText(String.valueOf(selectedPlace.getRating()));
                    if (places.size() > 1) {
                        llRecommendation1.setVisibility(View.VISIBLE);
                        Place place = places.get(1);
                        tvSuggest1.setText(place.getNameDistance());
                        tvSuggestAddress1.setText(place.getAddress());
                        tvSuggestRating1.setText(place.getRatingString());
                    } else {
                        llRecommendation1.setVisibility(View.GONE);
                    }
                    if (places.size() > 2) {
                        llRecommendation2.setVisibility(View.VISIBLE);
                        Place place = places.get(2);
                        tvSuggest2.setText(place.getNameDistance());
                        tvSuggestAddress2.setText(place.getAddress());
                        Log.d(Constants.TAG, "onResponse RATING2: " + place.getRatingString());
                        tvSuggestRating2.setText(place.getRatingString());
                    } else {
                        llRecommendation2.setVisibility(View.GONE);
                    }
                    if (places.size() > 3) {
                        llRecommendation3.setVisibility(View.VISIBLE);
                        Place place = places.get(3);
                        tvSuggest3.setText(place.getNameDistance());
                        tvSuggestAddress3.setText(place.getAddress());
                        Log.d(Constants.TAG, "onResponse RATING3: " + place.getRatingString());
                        tvSuggestRating3.setText(place.getRatingString());
                    } else {
                        llRecommendation3.setVisibility(View.GONE);
                    }
                } else {
                    llNoRecommendations.setVisibility(View.VISIBLE);
                    String text = getResources().getString(R.string.no_foursquare_venues);
                    Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Call<FoursquareResponse> call, Throwable t) {
                Log.e(Constants.TAG, "onFailure");
                Log.e(Constants.TAG, t.toString());
            }
        });
    }
    /**
     * Closes this screen and returns to whatever started it.
     */
    public void showPerson(View view) {
        finish();
    }

    /**
     * Watches invites whose recipientIndex lies between senderID_STATE_SENT and
     * senderID_STATE_DATING_MODIFIED. Firebase compares these keys as strings, so the range is
     * taken by string order, not by the numeric order of the states.
     */
    @Override
    public void onInviteUpdate() {
        /* checking old invites */
        String startAt = String.format("%s_%d", senderID, Invite.STATE_SENT);
        String endAt = String.format("%s_%d", senderID, Invite.STATE_DATING_MODIFIED);
        Log.d(Constants.TAG, "onInviteUpdate: " + startAt + ", " + endAt);
        inviteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // An open invite that is still in date replaces this screen, and an expired one is
                // closed and stored again.
                Invite invite = dataSnapshot.getValue(Invite.class);
                Log.d(Constants.TAG, "INVITE: " + invite.getInviteID());
                Log.d(Constants.TAG, "INVITE getRecipientIndex: " + invite.getRecipientIndex());
                Log.d(Constants.TAG, "INVITE state: " + invite.getState());
                // Seconds, the same unit createInvite uses when it stores the scheduled time.
                long currentTime = Utils.getTrueTimeInSeconds();
                // States at or above STATE_DATING_MODIFIED are skipped, so the end of the range
                // itself is never acted on.
                if (invite != null && invite.getState() < Invite.STATE_DATING_MODIFIED) {
                    Log.d(Constants.TAG, "INVITE: not null");
                    // An invite counts as stale once the current time passes its scheduled time
                    // plus INVITE_THRESHOLD_TIME; for example, one scheduled at second 1000 is
                    // stale from any second after 1000 plus that threshold. It is then marked
                    // cleaned, and the user's isOnInvite flag is cleared.
                    if (currentTime > invite.getScheduled() + Constants.INVITE_THRESHOLD_TIME) {
                        Log.d(Constants.TAG, "INVITE: close old invites");
                        invite.setState(Invite.STATE_CLEANED);
                        Utils.saveInvite(activity, invite);
                        Utils.updatePersonById(senderID, "isOnInvite", false);
                    } else {
                        Log.d(Constants.TAG, "INVITE: show new invites");
                        // An invite still in date opens InviteNewActivity with its ID and closes
                        // this screen.
                        Intent intent = new Intent(activity, InviteNewActivity.class);
                        intent.putExtra(Constants.EXTRA_INVITE_ID, invite.getInviteID());
                        startActivity(intent);
                        finish();
                    }
                }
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
        // The range query is ordered on the recipientIndex child, and the listener receives one
        // onChildAdded call for each match.
        inviteQuery = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientIndex").startAt(startAt).endAt(endAt);
        inviteQuery.addChildEventListener(inviteListener);
    }

    private void disableInviteButton() {
        // Puts the button into its loading state while sendInvite runs its checks.
        Utils.setLoadingStateForButton(activity, btnInvite);
    }

    /**
     * Undoes the loading state by clearing the drawables and restoring the label. It reads
     * personRecipient, so it must run only after the recipient has loaded.
     */
    private void enableInviteButton() {
        btnInvite.setEnabled(true);
        btnInvite.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        String label = getResources().getString(R.string.btn_send_button);
        // Free invites, with a cost of 0 or an assistant as recipient, show the plain label.
        // Otherwise the cost is added; for example 5 coins gives "label: 5 Coins".
        if (coins == 0 || personRecipient.isAssistant()) {
            btnInvite.setText(label);
        } else {
            btnInvite.setText(label + ": " + Integer.toString(coins) + " Coins"); //todo use string res
        }
    }

    /**
     * Checks run in this order: network, a non-empty place list, time text, place text, a future
     * time, coins, recipient readiness, the sender's photos, and an invite already open. The first
     * check that fails shows its message, and only when all pass does createInvite run. While
     * personRecipient is still null after the earlier checks pass, a tap does nothing.
     */
    public void sendInvite(View view) {
        if (Utils.isNetworkConnected(activity)) {
            if (places != null && places.size() > 0) {
                if (etTime.getText().length() == 0) {
                    Toast.makeText(activity, "Please, choose time.", Toast.LENGTH_SHORT).show();
                } else if (etPlace.getText().length() == 0) {
                    Toast.makeText(activity, "Please, choose place.", Toast.LENGTH_SHORT).show();
                } else if (!new DateTime(meetDate).isAfterNow()) {
                    Toast.makeText(activity, "Please, choose time in future.", Toast.LENGTH_SHORT).show();
                } else if (personRecipient != null && !personRecipient.isAssistant() && personSender.getCoinsTotal() < coins) {
                    NotEnoughCoinsDialog dlgNotEnoughCoins = NotEnoughCoinsDialog.newInstance();
                    dlgNotEnoughCoins.setCancelable(false);
                    dlgNotEnoughCoins.show(((FragmentActivity) activity).getSupportFragmentManager(), "dlg_not_enough_coins");
                } else if (personRecipient != null) {
                    // The button is disabled before the remaining checks, and each branch that
                    // refuses enables it again. On success createInvite closes the screen instead.
                    disableInviteButton();
                    if (!personRecipient.isReadyToMeet()) {
                        Utils.showDialogUserNotReady(activity, personRecipient.getName());
                        enableInviteButton();
                    } else if (!personSender.hasPhotos()) {
                        SenderWithoutPhotoDialog dlgSenderWithoutPhoto = SenderWithoutPhotoDialog.newInstance();
                        dlgSenderWithoutPhoto.show(getSupportFragmentManager(), "dlg_sender_without_photo");
                        enableInviteButton();
                    } else if (personRecipient.getIsOnInvite()) {
                        Utils.showDialogUserNotReady(activity, personRecipient.getName());
                        enableInviteButton();
                    } else { /* HAPPY PATH */
                        createInvite();
                    }
                }
            } else {
                String text = getResources().getString(R.string.no_foursquare_venues);
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            Utils.checkInternet(activity);
        }
    }

    /**
     * Builds the Invite from meetDate, selectedPlace and both user records, saves it, notifies the
     * recipient, charges the sender, and then hands over to InviteWaitActivity. It needs
     * selectedPlace, personSender and personRecipient to be set.
     */
    private void createInvite() {
        Utils.setStringPreference(activity, Constants.STORE_INVITE_PLACE, etPlace.getText().toString());

        // push().getKey() creates a new unique key on the client without writing any data.
        String inviteID = Utils.getDB().push().getKey();

        // The invite ID is stored in preferences together with a flag marking this user as its
        // sender.
        Utils.setStringPreference(activity, Constants.EXTRA_INVITE_ID, inviteID);
        Utils.setBooleanPreference(activity, Constants.EXTRA_INVITE_IS_SENDER, true);
        Log.d(Constants.TAG, "createInvite: " + inviteID);
        // The scheduled time is stored in whole seconds, so 90500 ms becomes 90.
        Invite invite = new Invite(inviteID, senderID, recipientID, meetDate.getTime() / 1000);
        invite.setNotes(etNotes.getText().toString());
        invite.setPlaceId(selectedPlace.getFoursquareID());
        invite.setPlaceName(selectedPlace.getName()); //todo maybe use name+distance?
        invite.setPlaceAddress(selectedPlace.getAddress());
        invite.setPlaceLat(selectedPlace.getLat());
        invite.setPlaceLng(selectedPlace.getLng());
        invite.setPlaceDescription(selectedPlace.getDescription());
        invite.setPlaceRating(selectedPlace.getRating());

        invite.setSenderPhoto(personSender.getAvatarFullUrl());
        invite.setSenderName(personSender.getName());
        invite.setSenderBirthday(personSender.getBirthday());
        invite.setSenderOccupation(personSender.getOccupation());
        invite.setSenderLat(personSender.getLat());
        invite.setSenderLng(personSender.getLng());

        invite.setRecipientPhoto(personRecipient.getAvatarFullUrl());
        invite.setRecipientName(personRecipient.getName());
        invite.setRecipientBirthday(personRecipient.getBirthday());
        invite.setRecipientOccupation(personRecipient.getOccupation());
        invite.setRecipientLat(personRecipient.getLat());
        invite.setRecipientLng(personRecipient.getLng());

        // Only places from the Google Places source carry an image URL into the invite.
        if (selectedPlace.getSource() == Place.SOURCE_GPLACES) {
            invite.setPlaceImage(selectedPlace.getPhotoUrl());
        }

        // The invite is saved before the phone lookup, and that lookup receives the same invite
        // object.
        Utils.saveInvite(activity, invite);
        Utils.analyticsSendScreen(((MyApplication) getApplication()), "Invite send: " + invite.getInfo());
        if (selectedPlace.getSource() == Place.SOURCE_GPLACES) {
            Utils.getGPlacePhone(activity, invite);
        }

        /* notifications */
        Utils.sendNotification(personRecipient, personSender, "MeetCity.Messaging.invite.send", inviteID);

        /* coins */
        if (!personRecipient.isAssistant()) {
            // The coin message names the recipient. The sender's current total and the cost are
            // passed to setPersonCoins, and assistants cost nothing.
            String message = String.format(getResources().getString(R.string.coins_invite), personRecipient.getNameAge());
            Utils.setPersonCoins(personSender.getUserId(), personSender.getCoinsTotal(), coins, message);
        }

        /* go wait */
        Intent intent = new Intent(activity, InviteWaitActivity.class);
        // The waiting screen is given the new invite's ID, and this screen then closes.
        intent.putExtra(Constants.EXTRA_INVITE_ID, inviteID);
        startActivity(intent);

        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its custom fonts apply to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fetches today's weather in metric units for the sender's stored position and shows the city,
     * the temperature and the icon.
     */
    private void updateWeather() {
        float lat = personSender.getLat();
        float lng = personSender.getLng();
        final String units = "metric";
        String key = WeatherAPI.KEY;
        Call<WeatherDay> call = apiWeather.getToday(lat, lng, units, key);

        call.enqueue(new Callback<WeatherDay>() {
            @Override
            public void onResponse(Call<WeatherDay> call, retrofit2.Response<WeatherDay> response) {
                WeatherDay resource = response.body();
                Log.d(Constants.TAG, response.toString());

                // The body is used only for a successful response. Other responses are just
                // logged.
                if (response.isSuccessful()) {
                    tvCity.setText(resource.getCity());
                    tvWeatherTemp.setText(resource.getTempWithDegree());
                    GlideApp.with(activity.getApplicationContext())
                            .load(resource.getIconUrl())
                            .into(ivWeather);
                }
            }

            @Override
            public void onFailure(Call<WeatherDay> call, Throwable t) {
                Log.e(Constants.TAG, "updateWeather onFailure");
                Log.e(Constants.TAG, t.toString());
            }
        });
    }

    /**
     * Opens the picker over the overlay with a range that starts TIME_PICKER_MINUTE_BIAS minutes
     * from now and ends at this time tomorrow; opened at 10:00, the range ends at 10:00 the next
     * day. In 12-hour mode the start is set with mustBeOnFuture, and in 24-hour mode with
     * minDateRange. Both listeners update the same state.
     */
    @OnClick({R.id.ivDate,
            R.id.etTime})
    public void showDataPicker() {
        rlDateBackground.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, Constants.TIME_PICKER_MINUTE_BIAS);
        Date dateNow = calendar.getTime();

        // A new Calendar is used, so tomorrow is counted from now and not from now plus the bias.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        Date dateTomorrow = calendar.getTime();
        Log.d(Constants.TAG, "showDataPicker: " + dateNow + " --- " + dateTomorrow);

        if (!DateFormat.is24HourFormat(activity)) {
            Log.d(Constants.TAG, "showDataPicker AM/PM: ");
            dataBuilder = new SingleDateAndTimePickerDialog.Builder(this)
                    .title("Select date")
                    .backgroundColor(Utils.getColor(this, android.R.color.white))
                    .mainColor(Utils.getColor(this, R.color.red))
                    .defaultDate(dateNow)
                    .mustBeOnFuture()
                    .maxDateRange(dateTomorrow)
                    .minutesStep(Constants.TIME_PICKER_MINUTE_STEPS)
                    .titleTextColor(Utils.getColor(this, android.R.color.white))
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            // The chosen date replaces meetDate, is shown and stored in the same
                            // format as in onCreate, and the overlay is hidden.
                            meetDate = date;
                            etTime.setText(simpleDateFormat.format(meetDate));
                            Utils.setStringPreference(activity, Constants.STORE_INVITE_DATE, simpleDateFormat.format(date));
                            rlDateBackground.setVisibility(View.GONE);
                        }
                    });
        } else {
            dataBuilder = new SingleDateAndTimePickerDialog.Builder(activity)
                    .title("Select date")
                    .backgroundColor(Utils.getColor(activity, android.R.color.white))
                    .mainColor(Utils.getColor(activity, R.color.red))
                    .defaultDate(dateNow)
                    .minDateRange(dateNow)
                    .maxDateRange(dateTomorrow)
                    .minutesStep(Constants.TIME_PICKER_MINUTE_STEPS)
                    .titleTextColor(Utils.getColor(activity, android.R.color.white))
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            meetDate = date;
                            etTime.setText(simpleDateFormat.format(meetDate));
                            Utils.setStringPreference(activity, Constants.STORE_INVITE_DATE, simpleDateFormat.format(date));
                            rlDateBackground.setVisibility(View.GONE);
                        }
                    });
        }

        // Shows the dialog from whichever builder was chosen above.
        dataBuilder.display();
    }

    @OnClick(R.id.rlDateBackground)
    public void hideDataPicker() {
        rlDateBackground.setVisibility(View.GONE);
        if(dataBuilder != null){
            dataBuilder.close();
        }
    }

    @OnClick({ R.id.etPlace,
            R.id.ivPlace,
            R.id.ivPlaceSelector })
    public void showPlaceSelector() {
        // Opens the place selector for this pair of users, which needs personSender to have
        // loaded. The place it returns is handled in onActivityResult.
        Intent intent = new Intent(activity, InvitePlaceSelectorActivity.class);
        intent.putExtra(Constants.EXTRA_SENDER_ID, personSender.getUserId());
        intent.putExtra(Constants.EXTRA_RECIPIENT_ID, recipientID);

        startActivityForResult(intent, 1);
    }

    @OnClick({ R.id.llRecommendation1,
            R.id.llRecommendation2,
            R.id.llRecommendation3 })
    public void pickPlace(View view) {
        // Row n selects places at index n, the same mapping showGPlaces used to fill the rows. A
        // row is visible only when its index exists.
        switch (view.getId()) {
            case R.id.llRecommendation1:
                selectedPlace = places.get(1);
                break;
            case R.id.llRecommendation2:
                selectedPlace = places.get(2);
                break;
            case R.id.llRecommendation3:
                selectedPlace = places.get(3);
                break;
        }
        // The tapped place replaces the main field's text, address and rating.
        etPlace.setText(selectedPlace.getNameDistance());
        tvPlaceAddress.setText(selectedPlace.getAddress());
        tvPlaceRating.setText(selectedPlace.getRatingString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. The returned place becomes selectedPlace, and isFromBigMap
        // stops later sender updates from reloading the suggestions over it.
        if (resultCode == RESULT_OK) {
            isFromBigMap = true;
            Bundle bundle = data.getBundleExtra(REQUEST_VENUE_RESULT);
            Place place = Parcels.unwrap(bundle.getParcelable(REQUEST_VENUE_RESULT));

            if (place != null) {
                selectedPlace = place;
                etPlace.setText(selectedPlace.getNameDistance());
                tvPlaceAddress.setText(selectedPlace.getAddress());
                tvPlaceRating.setText(selectedPlace.getRatingString());

                // If no suggestions were loaded, the chosen place becomes the only entry, so the
                // non-empty check in sendInvite passes.
                if (places == null) places = new ArrayList<>();
                if (places.isEmpty()) {
                    places.add(selectedPlace);
                }
            }
        }
    }
}
