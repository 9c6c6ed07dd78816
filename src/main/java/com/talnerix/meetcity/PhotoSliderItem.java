/*
 * Displays one photo in a pager page. newInstance stores the URL, its position, the whole URL list
 * and a click flag in the fragment arguments, and onCreate reads them back. onCreateView loads the
 * image with Glide while showing a loader. When clicking is allowed, tapping the photo opens
 * PhotoBigActivity at this photo's position with the same list.
 */
package com.talnerix.meetcity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class PhotoSliderItem extends Fragment {
    private String imageURL;
    private int imagePos;
    private ArrayList<String> imagesUrls;
    private MyApplication app;
    private boolean allowClick;

    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String EXTRA_IMAGE_NUM = "EXTRA_IMAGE_NUM";
    private static final String EXTRA_IMAGE_LIST = "EXTRA_IMAGE_LIST";
    private static final String EXTRA_IMAGE_CLICK = "EXTRA_IMAGE_CLICK";

    /**
     * Values go into the arguments bundle rather than fields so the system can restore them when
     * it recreates the fragment.
     */
    public static PhotoSliderItem newInstance(String url, int imageNum, ArrayList<String> list, boolean allowClickFull){
        PhotoSliderItem fragment = new PhotoSliderItem();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_IMAGE_URL, url);
        bundle.putInt(EXTRA_IMAGE_NUM, imageNum);
        bundle.putStringArrayList(EXTRA_IMAGE_LIST, list);
        bundle.putBoolean(EXTRA_IMAGE_CLICK, allowClickFull);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's application must be MyApplication, or this cast throws; app supplies
        // the Glide request options used in onCreateView.
        app = (MyApplication) getActivity().getApplication();

        Bundle bundle = getArguments();
        // If no arguments were set, the fields keep their defaults: null URL and list, position 0
        // and clicking off.
        if (bundle != null) {
            imageURL = bundle.getString(EXTRA_IMAGE_URL);
            imagePos = bundle.getInt(EXTRA_IMAGE_NUM);
            imagesUrls = bundle.getStringArrayList(EXTRA_IMAGE_LIST);
            allowClick = bundle.getBoolean(EXTRA_IMAGE_CLICK);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.photo_slider_item, container, false);

        ImageView ivPhoto = rootView.findViewById(R.id.ivPhoto);
        final LinearLayout llLoader = rootView.findViewById(R.id.llLoader);
        final ImageView ivNoInternet = rootView.findViewById(R.id.ivNoInternet);
        ivNoInternet.setVisibility(View.GONE);

        // The loader layout stays visible until one of the two callbacks hides it.
        GlideApp.with(getActivity())
                .load(imageURL)
                .apply(app.getGlideCenterCropSized())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        llLoader.setVisibility(View.GONE);
                        ivNoInternet.setVisibility(View.VISIBLE);
                        // Returning false leaves Glide to finish its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        llLoader.setVisibility(View.GONE);
                        // Returning false lets Glide still put the drawable into ivPhoto; true
                        // would leave the view empty.
                        return false;
                    }
                })
                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                .into(ivPhoto);

        if (allowClick) {
            // Center-crop scaling is set only in the clickable mode; otherwise the view keeps its
            // layout-defined scale type.
            ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PhotoBigActivity.class);
                    // The stored position and list are sent so PhotoBigActivity opens on this same
                    // photo.
                    intent.putExtra(Constants.EXTRA_PERSON_PHOTO_NUM, imagePos);
                    intent.putStringArrayListExtra(Constants.EXTRA_PERSON_PHOTOS, imagesUrls);
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }
}
