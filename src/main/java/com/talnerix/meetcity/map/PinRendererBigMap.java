/*
 * Draws person pins and pin clusters for a Google Map through the maps-utils clustering renderer,
 * all at one size read from integer resources. A single pin first gets a placeholder icon: its own
 * marker drawable as background behind the map_cluster_view layout. Once the marker exists, the
 * person's photo is loaded with Glide and the icon is swapped for one built by Utils. A cluster
 * uses the same layout labelled with its member count, backed by the drawable of the member with
 * the latest share time.
 */
package com.talnerix.meetcity.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.MyApplication;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.Utils;

public class PinRendererBigMap extends DefaultClusterRenderer<PinCluster> {
    Context context;

    public PinRendererBigMap(Context context, ClusterManager<PinCluster> clusterManager, GoogleMap map) {
        super(context, map, clusterManager);
        this.context = context;

    }
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onBeforeClusterItemRendered(PinCluster pinCluster, MarkerOptions markerOptions) {
        // A new IconGenerator per pin, since setBackground and setContentView change the generator
        // and would otherwise carry over to the next pin.
        IconGenerator mIconGenerator = new IconGenerator(context.getApplicationContext());
        Drawable drawable = ContextCompat.getDrawable(context, pinCluster.getMarkerDrawableId());
        mIconGenerator.setBackground(drawable);

        View rootView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.map_cluster_view, null, false);

        mIconGenerator.setContentView(rootView);

        final int pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherBigHeight);
        final int pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherBigWidth);

        // The label "1" makes a single pin look like a cluster of one. The output is then
        // stretched without filtering to exactly pinOtherWidth by pinOtherHeight, so the
        // generator's natural size does not matter.
        Bitmap icon = mIconGenerator.makeIcon("1");
        icon = Bitmap.createScaledBitmap(icon, pinOtherWidth, pinOtherHeight, false);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

        // A null or empty title leaves the marker untitled.
        if (pinCluster.getTitle()!=null && !pinCluster.getTitle().isEmpty())
            markerOptions.title(pinCluster.getTitle());
    }

    @Override
    protected void onClusterItemRendered(final PinCluster clusterItem, final Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);

        // Runs only when a photo URL is present; otherwise the placeholder icon stays. The URL
        // must not be null, since isEmpty is called on it directly.
        if (!clusterItem.getPhotoUrl().isEmpty()) {
            MyApplication myApplication = (MyApplication)context.getApplicationContext();
            final int pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherBigHeight);
            final int pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherBigWidth);

            // The target hands the loaded bitmap to the marker rather than to a view.
            Target target = new BaseTarget<Bitmap>() {
                @Override
                public void getSize(@NonNull SizeReadyCallback cb) {

                }

                @Override
                public void removeCallback(@NonNull SizeReadyCallback cb) {

                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    try {
                        // Because of thumbnail(0.3f), this can run twice: first with the reduced
                        // copy, then with the full image. The icon is rebuilt each time at the
                        // same pin size and with the same drawable.
                        BitmapDescriptor bitmapDescriptor = Utils.makePinForPersonByShareLocationTime(context, resource, pinOtherWidth, pinOtherHeight, clusterItem.getMarkerDrawableId());
                        marker.setIcon(bitmapDescriptor);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            };
            GlideApp.with(context.getApplicationContext())
                    .asBitmap()
                    .load(clusterItem.getPhotoUrl())
                    .apply(myApplication.getGlideCenterCropSized())
                    .thumbnail(0.3f)
                    .into(target);
        }

        // Without a user ID the marker's tag is left unchanged.
        if (clusterItem.getUserID()!=null )
            marker.setTag(clusterItem.getUserID());

    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onBeforeClusterRendered(Cluster<PinCluster> cluster, MarkerOptions markerOptions) {
        // Fallback when no member has a share time above zero, which includes an empty item set.
        int markerDrawableId = R.drawable.pin_other_white;
        long maxShareLocationTime = 0;
        PinCluster pinClusterMaxTime = null;
        // Keeps the first item with the largest strictly positive time. For times 5, 9, 9 the
        // first 9 wins; for times 0, 0 none is picked.
        for (PinCluster pinCluster:cluster.getItems()){
            if (pinCluster.getShareLocationTime()>maxShareLocationTime) {
                maxShareLocationTime = pinCluster.getShareLocationTime();
                pinClusterMaxTime = pinCluster;
            }
        }

        if (pinClusterMaxTime!=null) {
            markerDrawableId = pinClusterMaxTime.getMarkerDrawableId();
        }

        IconGenerator mIconGenerator = new IconGenerator(context.getApplicationContext());
        Drawable drawable = ContextCompat.getDrawable(context, markerDrawableId);
        mIconGenerator.setBackground(drawable);

        View rootView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.map_cluster_view, null, false);

        mIconGenerator.setContentView(rootView);

        final int pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherBigHeight);
        final int pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherBigWidth);

        // The label is the member count, for example "4" for four pins.
        Bitmap icon = mIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        icon = Bitmap.createScaledBitmap(icon, pinOtherWidth, pinOtherHeight, false);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
    }

}
