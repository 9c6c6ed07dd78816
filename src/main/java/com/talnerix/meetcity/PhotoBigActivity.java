/*
 * Shows a list of photo URLs full-screen in a swipeable pager with a circular page handler,
 * opening at the position passed in the intent; close finishes the activity.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;
import com.talnerix.meetcity.adapters.PhotoSliderAdapter;

import java.util.ArrayList;

public class PhotoBigActivity extends AppCompatActivity {

    private Activity activity = this;
    @BindView(R.id.vpPager) ViewPager vpPager;
    private PhotoSliderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The no-title and full-screen window settings come before super.onCreate and
        // setContentView, because a window feature request must precede adding content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_big);

        ButterKnife.bind(this);

        int photoNum;
        Intent intent = getIntent();
        // Without the extra, the pager starts at index 0.
        photoNum = intent.getIntExtra(Constants.EXTRA_PERSON_PHOTO_NUM, 0);
        // Returns null if the extra is absent, and that null is passed straight to the adapter.
        ArrayList<String> urls = intent.getStringArrayListExtra(Constants.EXTRA_PERSON_PHOTOS);

        adapter = new PhotoSliderAdapter(this, getSupportFragmentManager(), urls, false);
        Log.d(Constants.TAG, "onCreate: " + photoNum);
        vpPager.setAdapter(adapter);
        vpPager.addOnPageChangeListener(new CircularViewPagerHandler(vpPager));
        // setCurrentItem comes after setAdapter, because a pager without an adapter cannot take a
        // position.
        vpPager.setCurrentItem(photoNum);

    }

    public void close(View view) {
        finish();
    }



}
