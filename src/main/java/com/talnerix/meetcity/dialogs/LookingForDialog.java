/*
 * Single-choice list of whom to look for, opening with the current choice checked; a tap hands the
 * row index to the host activity and closes the list.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Picks whom the user is looking for (0 guys, 1 girls, 2 both); the host keeps the choice on its
 * local person.
 */
public class LookingForDialog extends DialogFragment {

    private static final String ARG_USER_ID = "userId";
    private static final String ARG_LOOK_FOR = "lookFor";

    public interface OnLookingForChange {
        void onLookingForChange(int lookFor);
    }

    /**
     * lookFor doubles as the index of the pre-checked row in dlg_looking_for_items; -1 checks
     * none.
     */
    public static LookingForDialog newInstance(String userId, int lookFor) {
        LookingForDialog dialog = new LookingForDialog();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putInt(ARG_LOOK_FOR, lookFor);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_looking_for_title)
                .setSingleChoiceItems(R.array.dlg_looking_for_items, getArguments().getInt(ARG_LOOK_FOR), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnLookingForChange) getActivity()).onLookingForChange(which);
                        // Without this call the list would stay open after a choice, since
                        // single-choice rows do not dismiss the dialog.
                        dismiss();
                    }
                })
                .create();
    }
}
