/*
 * Indeterminate progress dialog whose message is kept in the fragment arguments, so it survives
 * recreation. It calls an optional listener each time the dialog is dismissed. newInstance stores
 * the message and onCreateDialog reads it back. The listener lives only in a plain field, so after
 * the fragment is recreated it is null until setOnDismissListener is called again.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with a message, which tells its listener when it goes away.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Argument key shared by newInstance and onCreateDialog.
     */
    private static final String KEY_MESSAGE = "message";

    private OnDismissListener mOnDismissListener;

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The message is read from the arguments here, so a recreated dialog shows the same text.
        dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class is called first so the fragment's own dismissal handling runs before the
        // listener hears of it.
        super.onDismiss(dialog);
        // With no listener set, only the base class handles the dismissal.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
