/*
 * One-button notice; OK tells the host activity through OnFinishInvite to end the date.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.R;

/**
 * Shown when the time of the date has come and the user has not checked in: the date ends.
 */
public class FinishInviteDialog extends DialogFragment {

    public interface OnFinishInvite {
        void onFinishInvite();
    }

    public static FinishInviteDialog newInstance() {
        return new FinishInviteDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_finish_invite_message)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    // The host must implement OnFinishInvite. The dialog stays cancelable, so
                    // leaving it with Back closes it without calling onFinishInvite.
                    public void onClick(DialogInterface dialog, int id) {
                        ((OnFinishInvite) getActivity()).onFinishInvite();
                    }
                })
                .create();
    }
}
