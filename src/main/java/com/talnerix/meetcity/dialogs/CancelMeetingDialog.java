/*
 * Yes/No confirmation whose two buttons call straight back into the host activity, so the dialog
 * holds no state and takes no arguments.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.DatePrepLocationActivity;
import com.talnerix.meetcity.R;

/**
 * Confirms cancelling a date; the host reads the reason from its own radio group.
 */
public class CancelMeetingDialog extends DialogFragment {

    public static CancelMeetingDialog newInstance() {
        return new CancelMeetingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_cancel_meeting_message)
                .setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                    // The cast throws ClassCastException if the dialog is shown from any activity
                    // other than DatePrepLocationActivity.
                    public void onClick(DialogInterface dialog, int id) {
                        ((DatePrepLocationActivity) getActivity()).processCancelDialog();
                    }
                })
                .setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
                    // No calls cancelCancelDialog; closing with Back or a touch outside calls
                    // neither host method, since onCancel is not overridden.
                    public void onClick(DialogInterface dialog, int id) {
                        ((DatePrepLocationActivity) getActivity()).cancelCancelDialog();
                    }
                })
                .create();
    }
}
