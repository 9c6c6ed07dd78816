/*
 * Yes/No confirmation for ending the date; only Yes reaches the host, through
 * OnConfirmFinishClick, and No or Back just close the dialog.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Asks to confirm ending the date.
 */
public class FinishMeetingDialog extends DialogFragment {

    public interface OnConfirmFinishClick {
        void onConfirmFinishClick();
    }

    public static FinishMeetingDialog newInstance() {
        return new FinishMeetingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_finish_meeting_message)
                .setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                    // Casting getActivity() requires the host activity to implement
                    // OnConfirmFinishClick; otherwise the click throws ClassCastException.
                    public void onClick(DialogInterface dialog, int id) {
                        ((OnConfirmFinishClick) getActivity()).onConfirmFinishClick();
                    }
                })
                .setNegativeButton(R.string.dlg_no, null)
                .create();
    }
}
