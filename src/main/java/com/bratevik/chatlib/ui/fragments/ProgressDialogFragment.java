/*
 * Indeterminate progress dialog whose message is a string resource id kept in the arguments, so
 * the dialog can be rebuilt after recreation. A cancel, from back or a touch outside, is passed to
 * whatever activity currently hosts the fragment. The host is looked up at cancel time, not
 * stored.
 */
package com.bratevik.chatlib.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An indeterminate progress dialog with a message. Cancelling it is passed on to the activity when
 * that activity listens for it (DialogInterface.OnCancelListener).
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Argument key shared by newInstance and onCreateDialog.
     */
    private static final String ARG_MESSAGE_ID = "message_id";

    public static ProgressDialogFragment newInstance(int messageResId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The resource id is turned into text only when the dialog is built.
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE_ID)));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The base class handles the cancel first; the activity is told afterwards.
        super.onCancel(dialog);
        Activity activity = getActivity();
        // The instanceof check means a host that does not implement OnCancelListener just ignores
        // the cancel.
        if (activity instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) activity).onCancel(dialog);
        }
    }
}
