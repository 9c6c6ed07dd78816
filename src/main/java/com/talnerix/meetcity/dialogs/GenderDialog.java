/*
 * Single-choice list of gender options with the current value pre-checked; tapping a row sends its
 * index to the host activity and closes the dialog.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Picks the user's gender (0 guy, 1 girl); the host keeps the choice on its local person.
 */
public class GenderDialog extends DialogFragment {

    private static final String ARG_USER_ID = "userId";
    private static final String ARG_GENDER = "gender";

    public interface OnGenderChange {
        void onGenderChange(int gender);
    }

    /**
     * gender is used as the index of the checked row; -1 would leave no row checked.
     */
    public static GenderDialog newInstance(String userId, int gender) {
        GenderDialog dialog = new GenderDialog();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putInt(ARG_GENDER, gender);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_gender_title)
                .setSingleChoiceItems(R.array.dlg_gender_items, getArguments().getInt(ARG_GENDER), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnGenderChange) getActivity()).onGenderChange(which);
                        // Single-choice items do not close an AlertDialog by themselves, so the
                        // dialog is dismissed here after the host is told.
                        dismiss();
                    }
                })
                .create();
    }
}
