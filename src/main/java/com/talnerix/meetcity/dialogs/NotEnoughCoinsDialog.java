/*
 * Two-button notice: Buy coins opens CoinsPurchaseActivity from the dialog's fragment and Cancel
 * only closes it; nothing is reported back to the host.
 */
package com.talnerix.meetcity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnerix.meetcity.CoinsPurchaseActivity;
import com.talnerix.meetcity.R;

/**
 * Tells the sender that the invite costs more coins than they have; offers buying coins.
 */
public class NotEnoughCoinsDialog extends DialogFragment {

    public static NotEnoughCoinsDialog newInstance() {
        return new NotEnoughCoinsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_not_enough_coins_message)
                .setPositiveButton(R.string.dlg_buy_coins, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Started through the fragment's startActivity with the host activity as
                        // context; AlertDialog buttons close the dialog after the click.
                        startActivity(new Intent(getActivity(), CoinsPurchaseActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
