/*
 * Renders places on a Google Map as balloon markers built from the marker_foursquare_venue layout,
 * showing title, rating and photo. A single place or a cluster is first drawn at once without a
 * photo. Its photo is then loaded with Glide, circle-cropped, and the balloon is redrawn and set
 * on the marker. A cluster is shown as its highest-rated member, found by sorting the members
 * ascending by rating and taking the last one. drawIcon builds every balloon bitmap at the size
 * read in the constructor.
 */
package com.talnerix.meetcity.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.MyApplication;
import com.talnerix.meetcity.R;

import java.util.ArrayList;
import java.util.Collections;

public class PlaceRender extends DefaultClusterRenderer<PlaceCluster> {
    private LruCache<String, Bitmap> cache;
    private Context context;
    /**
     * These are defaults only; the constructor replaces both with the balloonWidth and
     * balloonHeight integer resources before any balloon is drawn.
     */
    private int BALLOON_WIDTH = 400;
    private int BALLOON_HEIGHT = 150;

    private String TAG = Constants.TAG;

    public PlaceRender(final Context context, ClusterManager<PlaceCluster> clusterManager,
                       GoogleMap googleMap) {
        super(context, googleMap, clusterManager);

        this.context = context;
        // The context must be an Activity whose Application is MyApplication, or these casts throw
        // ClassCastException.
        cache = ((MyApplication) ((Activity) context).getApplication()).getCache();
        BALLOON_HEIGHT = context.getResources().getInteger(R.integer.balloonHeight);
        BALLOON_WIDTH = context.getResources().getInteger(R.integer.balloonWidth);
    }

    @Override
    protected void onBeforeClusterItemRendered(PlaceCluster venue, MarkerOptions markerOptions) {
        // A null photo gives a text-only balloon right away; onClusterItemRendered adds the photo
        // later.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawIcon(venue, null)));
    }

    @Override
    protected void onClusterItemRendered(final PlaceCluster clusterItem, final Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
        // Without a photo URL, the text-only balloon stays.
        if ( clusterItem.getPhotoUrl()==null || clusterItem.getPhotoUrl().isEmpty())
            return;

        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // Rewrites a maxwidth=1024 parameter to maxwidth=100 to request a smaller picture. For
        // example, "...maxwidth=1024&ref=x" becomes "...maxwidth=100&ref=x"; URLs without that
        // parameter pass through unchanged.
        String photoUrl = clusterItem.getPhotoUrl().replace("maxwidth=1024","maxwidth=100");
        Log.d(TAG, "onClusterItemRendered: "+photoUrl);

        Target target = new BaseTarget<Bitmap>() {
            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                /* ignored */
            }

            @Override
            public void removeCallback(@NonNull SizeReadyCallback cb) {
                /* ignored */
            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                // Rebuilds the whole balloon with the photo and keeps the title and rating.
                // Because of the thumbnail request, this may run twice, with the thumbnail first.
                Bitmap icon = drawIcon(clusterItem, bitmap);

                // The marker may have been removed by re-clustering while the photo loaded.
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        };

        // override fixes the decode size, and the circle crop comes from request options held by
        // MyApplication.
        GlideApp.with(context.getApplicationContext())
                .asBitmap()
                .load(photoUrl)
                .apply(myApplication.getGlideCircleCrop())
                .override(Constants.PLACE_MAX_WIDTH,Constants.PLACE_MAX_HEIGHT)
                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                .into(target);
    }

    @Override
    protected void onClusterRendered(Cluster<PlaceCluster> cluster, final Marker marker) {
        super.onClusterRendered(cluster, marker);
        // The cast requires getItems to return an ArrayList, and the sort reorders that returned
        // list in place.
        final ArrayList<PlaceCluster> placeClusterItems = (ArrayList<PlaceCluster>) cluster.getItems();
        Collections.sort(placeClusterItems);

        // After the ascending sort, the last element has the top rating. For ratings 3.9, 4.7 and
        // 4.1 it is the 4.7 place; among equal top ratings, the stable sort leaves the one that
        // came last. The cluster needs at least one item.
        final PlaceCluster item = placeClusterItems.get(placeClusterItems.size() - 1);
        if ( item.getPhotoUrl()==null || item.getPhotoUrl().isEmpty())
            return;

        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        String photoUrl = item.getPhotoUrl().replace("maxwidth=1024","maxwidth=100");
        Log.d(TAG, "onClusterRendered: "+photoUrl);

        // Works like the single-item target, plus logging of load start and failure. On failure
        // the cluster keeps its text-only balloon.
        Target target = new BaseTarget<Bitmap>() {
            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                /* ignored */
            }

            @Override
            public void removeCallback(@NonNull SizeReadyCallback cb) {
                /* ignored */
            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                Bitmap icon = drawIcon(item, bitmap);
                Log.d(TAG, "onResourceReady: "+icon);
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                Log.d(TAG, "onLoadFailed: "+errorDrawable);
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholderDrawable) {
                super.onLoadStarted(placeholderDrawable);
                Log.d(TAG, "onLoadStarted: "+placeholderDrawable);
            }
        };
        Log.d(TAG, "onClusterRendered---");
        GlideApp.with(context.getApplicationContext())
                .asBitmap()
                .load(photoUrl)
                .apply(myApplication.getGlideCircleCrop())
                .override(Constants.PLACE_MAX_WIDTH,Constants.PLACE_MAX_HEIGHT)
                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                .into(target);
    }

    private Bitmap drawIcon(PlaceCluster clusterItem, Bitmap placeBitmap) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout balloon = (LinearLayout) layoutInflater
                .inflate(R.layout.marker_foursquare_venue, null, false);
        // The layout must contain tvTitle, tvRating and ivPhoto.
        TextView textView = balloon.findViewById(R.id.tvTitle);
        TextView tvRating = balloon.findViewById(R.id.tvRating);
        ImageView ivPhoto = balloon.findViewById(R.id.ivPhoto);
        textView.setText(clusterItem.getTitle());
        // Concatenation turns the float into text, so 4.0f shows as "4.0".
        tvRating.setText(clusterItem.getRating() + "");
        // With a null bitmap, ivPhoto keeps whatever the layout gives it.
        if (placeBitmap != null) {
            ivPhoto.setImageBitmap(placeBitmap);
        }
        balloon.setLayoutParams(new LinearLayout.LayoutParams(BALLOON_WIDTH, BALLOON_HEIGHT));
        // The balloon is never attached to a window, so it is measured with EXACTLY specs and laid
        // out by hand. Without this it would have zero size and the drawing cache would hold
        // nothing.
        balloon.measure(View.MeasureSpec.makeMeasureSpec(BALLOON_WIDTH,
                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(BALLOON_HEIGHT, View.MeasureSpec.EXACTLY));
        balloon.layout(0, 0, balloon.getMeasuredWidth(), balloon.getMeasuredHeight());
        balloon.setDrawingCacheEnabled(true);
        balloon.buildDrawingCache();

        // The returned bitmap is the view's drawing cache, sized BALLOON_WIDTH by BALLOON_HEIGHT.
        return balloon.getDrawingCache();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onBeforeClusterRendered(Cluster<PlaceCluster> cluster, MarkerOptions markerOptions) {
        // Uses the same in-place sort as onClusterRendered, so both methods pick the same
        // top-rated item for a given cluster.
        ArrayList<PlaceCluster> placeClusterItems = (ArrayList<PlaceCluster>) cluster.getItems();
        Collections.sort(placeClusterItems);
        // Draw the highest-rated place of the cluster.
        markerOptions.icon(BitmapDescriptorFactory
                .fromBitmap(drawIcon(placeClusterItems.get(placeClusterItems.size() - 1), null)));
    }
}
