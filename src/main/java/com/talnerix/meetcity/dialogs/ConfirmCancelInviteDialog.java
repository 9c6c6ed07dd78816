/*
 * Confirmation that reports only the Yes choice to the host through OnConfirmCancelInviteClick; No
 * simply closes the dialog.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Asks the sender to confirm cancelling the invite that waits for an answer.
 */
public class ConfirmCancelInviteDialog extends DialogFragment {

    /**
     * Must be implemented by the activity that shows this dialog, since the Yes button casts
     * getActivity() to it.
     */
    public interface OnConfirmCancelInviteClick {
        void onConfirmCancelInviteClick();
    }

    public static ConfirmCancelInviteDialog newInstance() {
        return new ConfirmCancelInviteDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_cancel_invite_message)
                .setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                    // getActivity() returns the current host, so after the fragment is recreated
                    // the callback still reaches the live activity.
                    public void onClick(DialogInterface dialog, int id) {
                        ((OnConfirmCancelInviteClick) getActivity()).onConfirmCancelInviteClick();
                    }
                })
                .setNegativeButton(R.string.dlg_no, null)
                .create();
    }
}
