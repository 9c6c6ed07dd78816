/*
 * Tracks the device location through the fused location provider and writes each fix either to the
 * signed-in user's profile record or to the active invite's sender or recipient coordinates.
 * onCreate reads the signed-in user, attaches a live listener to that user's profile and connects
 * a GoogleApiClient. onConnected checks permission, saves the last known location and subscribes
 * to periodic updates, each of which goes through saveLocation. saveLocation needs both meID and
 * the listener-held personMe; until the profile has arrived a fix is not saved and the listener is
 * reattached instead. onDestroy disconnects the client and detaches the profile listener.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Person;

import java.util.concurrent.TimeUnit;

/**
 * Location Monitor Service
 * <p>
 * Tracks the user's location and stores it either on the active invite or on the user's profile.
 */

public class LocationMonitoringService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;

    /**
     * Preferred update period is 8 minutes, but the fused provider may deliver fixes as often as
     * every 2 minutes when other requests produce them.
     */
    private long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(8);
    private long FASTEST_INTERVAL = TimeUnit.MINUTES.toMillis(2);

    private Context ctx;

    private DatabaseReference db;
    private ValueEventListener personListener;
    private Query personQuery;

    /**
     * Stays null when no user is signed in at creation, and saveLocation then writes nothing.
     */
    private String meID = null;
    /**
     * Replaced by every snapshot the profile listener receives, and null until the first one
     * arrives or when the record is missing.
     */
    private Person personMe = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * All setup happens in onCreate, so each start request only uses the base Service behaviour.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        ctx = this;

        db = Utils.getDB().child(Constants.FIREBASE_INVITES_DB);

        FirebaseUser user = Utils.getFirebaseUser();
        // Without a signed-in user no request or client is built, so no location callbacks ever
        // arrive and googleApiClient stays null.
        if (user != null) {

            meID = user.getUid();

            // The profile listener starts before the client connects, so the profile is usually
            // loaded by the first fix; otherwise that fix triggers a reload instead of a save.
            loadPersonFromDb();

            locationRequest = new LocationRequest();
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            // Connecting is asynchronous; the result arrives later in onConnected or
            // onConnectionFailed.
            googleApiClient.connect();
        }
    }

    @Override
    public void onDestroy() {

        // googleApiClient is null when no user was signed in at creation, so both cleanups are
        // guarded.
        if (googleApiClient != null) googleApiClient.disconnect();

        // Removes the profile listener, which stays attached for the service's life.
        if (personQuery != null) personQuery.removeEventListener(personListener);

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(Constants.TAG, "LOCATION onLocationChanged: " + location);
        if (location != null) saveLocation(location);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.d(Constants.TAG, "LOCATION onConnected");

        // Continues when either fine or coarse permission is granted; the service stops itself
        // only when both are denied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(Constants.TAG, "LOCATION No permissions!");
            stopSelf();
            return;
        }

        // May be null when no location is known yet; saveLocation ignores a null location.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        saveLocation(location);

        Log.d(Constants.TAG, "LOCATION LastLocation: " + (location == null ? "NO LastLocation" : location.toString()));

        // Later fixes arrive in onLocationChanged at the intervals configured in onCreate.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(Constants.TAG, "LOCATION onConnectionFailed " + connectionResult.toString());
    }

    /**
     * Writes one fix to the profile or to the invite, depending on the stored invite id and the
     * profile's on-invite flag.
     */
    private void saveLocation(Location location) {

        if (location != null && meID != null && personMe != null) {

            // The invite id and the sender role come from shared preferences rather than from the
            // profile, so both must be kept in step with personMe's on-invite flag.
            String inviteId = Utils.getStringPreference(getApplicationContext(), Constants.EXTRA_INVITE_ID);
            boolean isSender = Utils.getBooleanPreference(getApplicationContext(), Constants.EXTRA_INVITE_IS_SENDER);

            Log.d(Constants.TAG, "LOCATION onDataChange inviteId: " + inviteId);
            Log.d(Constants.TAG, "LOCATION onDataChange personMe.getIsOnInvite(): " + personMe.getIsOnInvite());
            Log.d(Constants.TAG, "LOCATION ---------------------------: ");

            // The profile branch runs when no invite id is stored, the stored id is empty, or the
            // profile says the user is not on an invite.
            if (inviteId == null || inviteId.isEmpty() || !personMe.getIsOnInvite()) {
                // Elapsed time since the user was last active, in milliseconds.
                long inactiveTime = System.currentTimeMillis() - personMe.getLatestActiveTimeInMillis();
                float distDiff = Utils.calcDistance(personMe.getLat(), personMe.getLng(), (float) location.getLatitude(), (float) location.getLongitude());

                // Country and region are looked up again only when the user was last active over 6
                // hours ago or has moved more than 40 by Utils.calcDistance; for example, last
                // active 7 hours ago resolves them even without movement.
                if (inactiveTime > TimeUnit.HOURS.toMillis(6L) || distDiff > 40.0F) {
                    Pair<String, String> countryAndRegion = Utils.getCountryAndRegionFromLocation(ctx, (float) location.getLatitude(), (float) location.getLongitude());
                    // When either part of the lookup is null, the previous country and region stay
                    // as they were.
                    if (countryAndRegion.first != null && countryAndRegion.second != null) {
                        personMe.setLocationCountry(countryAndRegion.first);
                        personMe.setLocationRegion(countryAndRegion.second);
                    }
                }

                personMe.setLat((float) location.getLatitude());
                personMe.setLng((float) location.getLongitude());
                // Stored in seconds, unlike the millisecond last-active time read above.
                personMe.setUpdatedLatLng(System.currentTimeMillis() / 1000L);
                Utils.savePerson(personMe);
            } else {
                // The sender flag picks which coordinate pair on the invite belongs to this user;
                // latitude and longitude are written as two separate updates.
                if (isSender) {
                    InviteUtils.update(inviteId, "senderLat", (float) location.getLatitude());
                    InviteUtils.update(inviteId, "senderLng", (float) location.getLongitude());
                } else {
                    InviteUtils.update(inviteId, "recipientLat", (float) location.getLatitude());
                    InviteUtils.update(inviteId, "recipientLng", (float) location.getLongitude());
                }
            }

        } else if (personMe == null) loadPersonFromDb();
    }

    /**
     * Listens for the signed-in user's profile for the service's life, so each fix works on the
     * current copy; a null snapshot leaves personMe null until the next change. Each call replaces
     * the stored query and listener, removing the one attached before.
     */
    private void loadPersonFromDb() {
        if (personQuery != null) personQuery.removeEventListener(personListener);
        personQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(meID);
        personListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The whole snapshot is mapped to a Person, so a missing profile record yields
                // null.
                personMe = dataSnapshot.getValue(Person.class);
                if (personMe == null) {
                    Log.d(Constants.TAG, "LOCATION onDataChange personMe == NULL");
                }
            }

            // Errors are ignored, and personMe keeps whatever value it last held.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        personQuery.addValueEventListener(personListener);
    }

}
