/*
 * Shows an indeterminate progress dialog. The two public factories store the message under the
 * same argument key, one as a String and one as an int resource id, and onCreateDialog tells them
 * apart by the stored type.
 */
package com.bratevik.cpm.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Indeterminate progress dialog with a message given as text or as a string resource.
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * One key for both message forms; the stored type tells which form it is.
     */
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        return newInstance(args);
    }

    public static ProgressDialogFragment newInstance(int messageId) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageId);
        return newInstance(args);
    }

    /**
     * Both public factories end here, so the arguments are set in one place.
     */
    private static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        Object message = getArguments().get(ARG_MESSAGE);
        // An Integer is a resource id to resolve. Anything else is cast to String, so a key with
        // no value shows no message.
        dialog.setMessage(message instanceof Integer ? getString((Integer) message) : (String) message);
        return dialog;
    }
}
