// Stand-in for Google Maps' StreetViewPanorama (Play services maps; a renderer, plain): a panorama stands wherever it
// is put; setPosition reports the new location to the change listener on the main looper and shows it as text.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    private final TextView view;
    private final StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0);
    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama(Context context) {
        view = new TextView(context);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Street view");
    }

    View getView() {
        return view;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public void setPosition(LatLng position) {
        // Lands on the exact position given, with no links, and never reports null, unlike the
        // real panorama, which searches nearby and gives a null location when none is found.
        location = new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], position);
        view.setText("Street view\n" + position.latitude + ", " + position.longitude);
        final StreetViewPanoramaLocation reported = location;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (changeListener != null) changeListener.onStreetViewPanoramaChange(reported);
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }
}
