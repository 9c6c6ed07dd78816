/*
 * Shows a full-screen Street View panorama for a place whose title, latitude and longitude arrive
 * as intent extras, and relays local in-app notifications while the screen is in the foreground.
 * onCreate binds the views, creates the notification receiver and asks the fragment for its
 * panorama asynchronously. It then stores the extras in fields that onStreetViewPanoramaReady
 * later reads to place the camera. onResume registers the receiver with LocalBroadcastManager and
 * onPause unregisters it, so onLocalNotificationUpdate is only called between those two calls. If
 * the panorama changes to a location without links, the activity shows a toast and closes.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StreetViewActivity extends AppCompatActivity implements LocalNotificationListener, OnStreetViewPanoramaReadyCallback {

    private StreetViewPanorama streetView;
    private StreetViewPanoramaFragment streetViewFragment;
    private double placeLat, placeLng;
    private String placeTitle;
    /**
     * Holds this same instance, which serves as the Context for the broadcast manager, toasts and
     * Utils calls, and is cast to the listener interface when registering with the receiver.
     */
    private Activity activity = this;


    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.llLoader)
    LinearLayout llLoader;

    private LocalNotificationReceiver notificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature and full-screen flags are set before super.onCreate and
        // setContentView, because window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        // Fills tvTitle and llLoader from the inflated layout, so it must come after
        // setContentView.
        ButterKnife.bind(this);

        notificationReceiver = new LocalNotificationReceiver();
        // The receiver gets this activity as its update listener; it only starts receiving
        // broadcasts once onResume registers it.
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);

        streetViewFragment = (StreetViewPanoramaFragment)
                getFragmentManager().findFragmentById(R.id.mapStreetView);
        // The panorama is delivered later through onStreetViewPanoramaReady, which hides the
        // loader and positions the camera.
        streetViewFragment.getStreetViewPanoramaAsync(this);

        Intent intent = getIntent();
        placeTitle = intent.getStringExtra(Constants.EXTRA_PLACE_TITLE);
        // Missing coordinates default to 0, and onStreetViewPanoramaReady treats 0 as invalid.
        placeLat = intent.getDoubleExtra(Constants.EXTRA_PLACE_LAT, 0);
        placeLng = intent.getDoubleExtra(Constants.EXTRA_PLACE_LNG, 0);

        // An empty title leaves whatever text the layout gives tvTitle.
        if (!placeTitle.isEmpty()) {
            tvTitle.setText(placeTitle);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // Only NOTIFICATION_LOCAL_BROADCAST intents reach the receiver; this registration is
        // paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, intentFilter);

        // The Utils internet and GPS checks run again on every resume, not just the first.
        Utils.checkInternet(activity);
        Utils.checkGPS(activity);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops notifications from being handled while the
        // activity is not in the foreground.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy library
        // apply its custom fonts to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        streetView = streetViewPanorama;

        Log.d(Constants.TAG, "onStreetViewPanoramaReady: " + streetView);
        Log.d(Constants.TAG, "onStreetViewPanoramaReady zoom: " + streetView.getPanoramaCamera().zoom);
        Log.d(Constants.TAG, "onStreetViewPanoramaReady links: " + streetView.getLocation());
        Log.d(Constants.TAG, "onStreetViewPanoramaReady: " + (streetView == null));
        Log.d(Constants.TAG, "onStreetViewPanoramaReady placeLat: " + placeLat);
        Log.d(Constants.TAG, "onStreetViewPanoramaReady placeLng: " + placeLng);
        // Swaps the loading layout for the fragment's view once a panorama object exists.
        llLoader.setVisibility(View.GONE);
        streetViewFragment.getView().setVisibility(View.VISIBLE);

        // A null location, or one with null links, means no Street View imagery was found for the
        // position, so the user sees a toast naming the place and the activity finishes.
        streetView.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
                if (streetViewPanoramaLocation == null || streetViewPanoramaLocation.links == null) {
                    Toast.makeText(activity.getApplicationContext(), String.format("Google can't load street view for %s", placeTitle), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        // Either coordinate equal to exactly 0 skips setPosition and only shows a toast, which
        // leaves the panorama unpositioned; for example, lat 51.5 with lng 0 is rejected as well.
        if (placeLat != 0 && placeLng != 0) {
            streetView.setPosition(new LatLng(placeLat, placeLng));
        } else {
            Toast.makeText(activity, "Wrong latitude and longitude coordinates!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a View so that a layout can wire it directly as an onClick handler.
     */
    public void close(View view) {
        finish();
    }

    @Override
    public void onLocalNotificationUpdate(Intent intent) {
        String msgType = intent.getStringExtra(Constants.EXTRA_NOTIFICATION_MSG_TYPE);
        // Every message type except "MeetCity.Messaging.invite.send" is shown through
        // Utils.showNotificationWithoutClick; invite-send messages are dropped on this screen.
        if (!msgType.equals("MeetCity.Messaging.invite.send")) {
            Utils.showNotificationWithoutClick(intent, activity);
        }
    }

}
