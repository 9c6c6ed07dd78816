/*
 * Two-button notice: Add photo launches ProfileManagementActivity and Cancel closes the dialog; no
 * result is returned to the caller.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.ProfileManagementActivity;
import com.talnerix.meetcity.R;

/**
 * Tells the sender to add a photo before inviting; offers the profile editor.
 */
public class SenderWithoutPhotoDialog extends DialogFragment {

    public static SenderWithoutPhotoDialog newInstance() {
        return new SenderWithoutPhotoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_sender_without_photo_message)
                .setPositiveButton(R.string.dlg_add_photo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A plain explicit intent with no extras, so the profile editor opens
                        // without being told why it was opened.
                        startActivity(new Intent(getActivity(), ProfileManagementActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
