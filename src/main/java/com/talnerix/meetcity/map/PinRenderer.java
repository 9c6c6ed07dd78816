/*
 * Draws PinCluster items and their clusters as custom markers for the map clustering library.
 * Before a single item is drawn, its marker gets an icon built from the item's drawable and the
 * inflated map_cluster_view with the text "1". Once the marker exists, any photo URL is loaded
 * with Glide and swapped in as a person pin, and the user ID becomes the marker tag. Clusters take
 * the drawable of the item with the latest share time and show the item count. Every icon is
 * scaled to the size given by the pinOtherWidth and pinOtherHeight integer resources.
 */
package com.talnerix.meetcity.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.request.RequestOptions;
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
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.MyApplication;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.Utils;

public class PinRenderer extends DefaultClusterRenderer<PinCluster> {
    Context context;

    public PinRenderer(Context context, ClusterManager<PinCluster> clusterManager, GoogleMap map) {
        // The parent takes context, map and cluster manager in that order, unlike this
        // constructor.
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(PinCluster item, MarkerOptions markerOptions) {
        IconGenerator iconFactory = new IconGenerator(context.getApplicationContext());
        // IconGenerator draws this drawable behind the inflated view and the text passed to
        // makeIcon.
        iconFactory.setBackground(ContextCompat.getDrawable(context, item.getMarkerDrawableId()));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View clView = inflater.inflate(R.layout.map_cluster_view, null, false);
        iconFactory.setContentView(clView);
        Bitmap iconBitmap;

        int pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherHeight);
        int pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherWidth);

        iconBitmap = iconFactory.makeIcon("1");
        // Scaled to the fixed pin size without keeping the aspect ratio; filter false skips
        // bilinear smoothing.
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, pinOtherWidth, pinOtherHeight, false);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
        // Untitled pins get no marker title, so tapping them opens no info window.
        if(item.getTitle()!=null && !item.getTitle().isEmpty()) {
            markerOptions.title(item.getTitle());
        }
    }

    @Override
    protected void onClusterItemRendered(final PinCluster clusterItem, final Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);

        // Without a photo, the icon from onBeforeClusterItemRendered stays.
        if(!clusterItem.getPhotoUrl().isEmpty()) {
            // Bitmap handling code
            final RequestOptions options = ((MyApplication) context.getApplicationContext()).getGlideCenterCropSized();
            int pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherHeight);
            int pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherWidth);
            // Glide hands the loaded bitmap to onResourceReady, which builds the person pin and
            // sets it on the marker already on the map; if that throws IllegalArgumentException,
            // the marker keeps its old icon.
            Target<Bitmap> target = new BaseTarget<Bitmap>() {


                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                    try {
                        BitmapDescriptor icon = Utils.makePinForPersonByShareLocationTime(context, bitmap, pinOtherWidth, pinOtherHeight, clusterItem.getMarkerDrawableId());
                        marker.setIcon(icon);
                    }catch(IllegalArgumentException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void getSize(SizeReadyCallback cb) {

                }

                @Override
                public void removeCallback(SizeReadyCallback cb) {

                }
            };
            // The application context ties the load to the app rather than to an activity; with a
            // thumbnail multiplier, Glide may deliver a smaller bitmap first, so onResourceReady
            // can run twice.
            GlideApp.with(context.getApplicationContext())
                    .asBitmap()
                    .load(clusterItem.getPhotoUrl())
                    .apply(options)
                    .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                    .into(target);
        }
        // The user ID as tag links the marker back to its person; pins without a user ID get no
        // tag here.
        if(clusterItem.getUserID()!=null)marker.setTag(clusterItem.getUserID());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<PinCluster> cluster, MarkerOptions markerOptions) {
        // Keeps the item with the largest share time; because the search starts at 0, times of 0
        // or less never win, and ties keep the first item seen.
        long shareLocationTime = 0;
        PinCluster latestPinCluster = null;
        for (PinCluster clusterItem : cluster.getItems()) {
            if(clusterItem.getShareLocationTime()>shareLocationTime){
                shareLocationTime = clusterItem.getShareLocationTime();
                latestPinCluster = clusterItem;
            }
        }
        // Used when no item has a share time above 0.
        int markerDrawableId = R.drawable.pin_other_white;
        if(latestPinCluster!=null)markerDrawableId = latestPinCluster.getMarkerDrawableId();

        IconGenerator iconFactory = new IconGenerator(context.getApplicationContext());
        iconFactory.setBackground(ContextCompat.getDrawable(context, markerDrawableId));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View clView = inflater.inflate(R.layout.map_cluster_view, null, false);
        iconFactory.setContentView(clView);
        Bitmap iconBitmap;

        int pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherHeight);
        int pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherWidth);

        // Shows the member count, for example "7" for a cluster of seven pins.
        iconBitmap = iconFactory.makeIcon(String.valueOf(cluster.getSize()));

        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, pinOtherWidth, pinOtherHeight, false);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
    }
}
