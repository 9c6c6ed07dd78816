package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Tells the user that check-in is only possible at the place of the date.
 */
public class NotCheckInDialog extends DialogFragment {

    public static NotCheckInDialog newInstance() {
        return new NotCheckInDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Information only: OK has no listener and just closes, so the host is never called back.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_not_checkin_message)
                .setPositiveButton(R.string.dlg_ok, null)
                .create();
    }
}
