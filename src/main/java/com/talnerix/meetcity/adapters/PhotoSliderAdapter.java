/*
 * Supplies photo fragments to a circular view pager, one per URL. Each fragment gets its URL, the
 * last requested position, the full URL list and the click flag.
 */
package com.talnerix.meetcity.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tobishiba.circularviewpager.library.BaseCircularViewPagerAdapter;
import com.talnerix.meetcity.PhotoSliderItem;

import java.util.ArrayList;

public class PhotoSliderAdapter extends BaseCircularViewPagerAdapter<String> {
    private final Context context;
    private ArrayList<String> recipientPhotoUrls;
    /**
     * Position from the most recent getItem call, which getFragmentForItem passes to the new
     * fragment.
     */
    private int pos;
    private boolean allowClick;

    public PhotoSliderAdapter(final Context context,
                              final FragmentManager fm,
                              final ArrayList<String> items,
                              final boolean allowClick) {
        super(fm, items);
        this.context = context;
        this.recipientPhotoUrls = items;
        this.allowClick = allowClick;
    }

    @Override
    protected Fragment getFragmentForItem(String url) {
        return PhotoSliderItem.newInstance(url, pos, recipientPhotoUrls, allowClick);
    }

    @Override
    public Fragment getItem(int position) {
        // Stored before delegating, so a fragment created during this call receives this position.
        this.pos = position;
        return super.getItem(position);
    }
}
