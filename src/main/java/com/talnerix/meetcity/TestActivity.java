/*
 * Full-screen activity that checks whether Google Play services is usable when created, and logs
 * the device's last known location each time it starts. onStart requests ACCESS_FINE_LOCATION if
 * it is not yet granted. onRequestPermissionsResult then calls getLastLocation on a grant, or
 * shows a toast on a denial. getLastLocation asks the fused location client for the last location
 * and for location availability. On availability success, it also logs the last known fixes from
 * the platform GPS, network and passive providers.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.ClusterManager;
import com.talnerix.meetcity.map.PinCluster;

import java.util.List;

public class TestActivity extends AppCompatActivity {

    @BindView(R.id.btn)
    Button btn;

    private GoogleMap map;
    private GoogleApiClient googleApiClient;
    private ClusterManager<PinCluster> clusterManager;
    private List<PinCluster> pins;
    private Activity activity = this;
    private static final String ERROR_MSG = "Google Play services are unavailable.";
    /**
     * onRequestPermissionsResult matches this code to recognize the answer to this activity's
     * location request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    List<LatLng> markers;

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the permission is checked each time the activity becomes
        // visible, and getLastLocation runs again whenever it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            getLastLocation();
        } else {
            // Permission is missing and must be requested.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ButterKnife.bind(this);

        // Only reports problems: an error the user cannot resolve shows a toast, while a
        // resolvable one produces no message.
        checkGoogleApiAvailability();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Request for location permission.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as a denial.
                Toast.makeText(this, "Location Permission Denied", Toast.LENGTH_LONG).show();
            } else {
                getLastLocation();

            }
        }
    }

    private void checkGoogleApiAvailability() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Returns ConnectionResult.SUCCESS when Play services is usable, otherwise an error code
        // that isUserResolvableError classifies.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (!googleAPI.isUserResolvableError(result)) {
                Toast.makeText(this, ERROR_MSG, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The results arrive asynchronously through success listeners scoped to this activity, which
     * Play services removes when the activity stops.
     */
    private void getLastLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Either fine or coarse permission is enough here, although onStart only ever requests
        // fine.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                                // The location can be null when no fix is cached; logLocation
                                // only logs it.
                                logLocation(location);
                        }
                    });

            // Reports whether the fused provider can currently supply a location, then logs the
            // platform providers' cached fixes alongside it for comparison.
            fusedLocationClient.getLocationAvailability().addOnSuccessListener(this, new OnSuccessListener<LocationAvailability>() {

                @Override
                public void onSuccess(LocationAvailability locationAvailability) {
                    Log.d(Constants.TAG, "onSuccess: " + locationAvailability.isLocationAvailable());
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        // Checked again inside the callback because it runs later, after the
                        // permission may have been revoked.
                        if (ActivityCompat.checkSelfPermission(TestActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(TestActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // getLastKnownLocation returns null for a provider with no cached fix,
                            // and null is logged as the text "null".
                            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            Log.d(Constants.TAG, "onSuccess providerGps: " + gpsLocation);
                            Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            Log.d(Constants.TAG, "onSuccess providerNetwork: " + netLocation);
                            Location passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            Log.d(Constants.TAG, "onSuccess providerPassive: " + passiveLocation);
                        }

                }
            });
        }

    }

    private void logLocation(Location location) {
        // Writes the location, which may be null, to the debug log only.
        Log.d(Constants.TAG, "updateTextView: " + location);
    }
}
