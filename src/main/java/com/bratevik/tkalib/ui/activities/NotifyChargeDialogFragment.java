package com.bratevik.tkalib.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bratevik.tkalib.R;

/**
 * Asks the user to put the sensors on charge after the exercise. The host activity must implement
 * OnNotifyChargeDialogListener; it is told when the dialog is confirmed or cancelled.
 */
public class NotifyChargeDialogFragment extends DialogFragment {

    public interface OnNotifyChargeDialogListener {
        void onDialogDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_charge_sensors)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDismissed();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyDismissed();
    }

    private void notifyDismissed() {
        ((OnNotifyChargeDialogListener) getActivity()).onDialogDismissed();
    }
}
