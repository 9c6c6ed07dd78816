/*
 * Check-in prompt that formats the place name into its message and reports only the Check in
 * choice to the host activity through OnConfirmCheckinClick.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Offers the check-in once the user is near the place of the date.
 */
public class ConfirmCheckinDialog extends DialogFragment {

    private static final String ARG_PLACE_NAME = "placeName";

    public interface OnConfirmCheckinClick {
        void onConfirmCheckinClick();
    }

    /**
     * The name travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment, so the message survives rotation.
     */
    public static ConfirmCheckinDialog newInstance(String placeName) {
        ConfirmCheckinDialog dialog = new ConfirmCheckinDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PLACE_NAME, placeName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.dlg_confirm_checkin_message, getArguments().getString(ARG_PLACE_NAME)))
                .setPositiveButton(R.string.dlg_checkin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((OnConfirmCheckinClick) getActivity()).onConfirmCheckinClick();
                    }
                })
                .setNegativeButton(R.string.dlg_later, null)
                .create();
    }
}
