/*
 * Builds one page with a slogan text above a drawable. Both values travel in the fragment
 * arguments, so they survive when the system re-creates the fragment. Create it through
 * newInstance: onCreateView reads both arguments back without checking that they exist.
 */
package com.talnerix.meetcity;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One onboarding page of the registration screen: a slogan over an image.
 */
public class SloganFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreateView; both sides must use the same pair.
     */
    private static final String ARG_SLOGAN = "slogan";
    private static final String ARG_IMAGE = "image";

    public static SloganFragment newInstance(String slogan, @DrawableRes int image) {
        SloganFragment fragment = new SloganFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SLOGAN, slogan);
        args.putInt(ARG_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slogan, container, false);

        TextView tvSlogan = view.findViewById(R.id.tvSlogan);
        ImageView ivSlogan = view.findViewById(R.id.ivSlogan);
        tvSlogan.setText(getArguments().getString(ARG_SLOGAN));
        // The int is a drawable resource id, so it goes through setImageResource.
        ivSlogan.setImageResource(getArguments().getInt(ARG_IMAGE));

        return view;
    }
}
