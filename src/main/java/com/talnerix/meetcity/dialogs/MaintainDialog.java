/*
 * Builds a maintenance notice from its arguments: it formats the end time, loads the image into an
 * ImageView created in code, and schedules its own dismissal for the end of the window. The
 * pending dismissal lives on a handler that onDestroy clears.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Blocks the app during a maintenance window (Remote Config text, image and window in seconds);
 * it closes itself when the window ends.
 */
public class MaintainDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_IMAGE_URL = "imageUrl";
    private static final String ARG_START = "start";
    private static final String ARG_DURATION = "duration";

    /**
     * Holds the scheduled self-dismissal so onDestroy can remove it.
     */
    private Handler handler = new Handler();

    public static MaintainDialog newInstance(String message, String imageUrl, long start, long duration) {
        MaintainDialog dialog = new MaintainDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putLong(ARG_START, start);
        args.putLong(ARG_DURATION, duration);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // start and duration are in seconds, so end is too: start 1000 and duration 600 give end
        // 1600.
        long end = getArguments().getLong(ARG_START) + getArguments().getLong(ARG_DURATION);
        // Multiplying by 1000 turns seconds into the milliseconds Date expects; the time is shown
        // in the device's short time format.
        String until = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(end * 1000L));

        ImageView ivImage = new ImageView(getActivity());
        // Keeps the image's aspect ratio when the view is sized to the dialog's width.
        ivImage.setAdjustViewBounds(true);
        GlideApp.with(getActivity()).load(getArguments().getString(ARG_IMAGE_URL)).into(ivImage);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws when the
                // timer fires after the activity has saved its state.
                dismissAllowingStateLoss();
            }
        }, (end - Utils.getTrueTimeInSeconds()) * 1000L);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_maintain_title)
                .setMessage(getArguments().getString(ARG_MESSAGE) + "\n\n" + getString(R.string.dlg_maintain_until, until))
                .setView(ivImage)
                .create();
    }

    @Override
    public void onDestroy() {
        // Drops a dismissal that is still pending so it does not run against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
