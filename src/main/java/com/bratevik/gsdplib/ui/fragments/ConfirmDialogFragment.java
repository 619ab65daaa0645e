package com.bratevik.gsdplib.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bratevik.gsdplib.R;

/**
 * Shows a message with yes and no buttons. The host activity must implement ConfirmDialogListener,
 * or attaching fails.
 */
public class ConfirmDialogFragment extends DialogFragment {
    private static final String KEY_MSG = "KEY_MSG";

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface ConfirmDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * The message goes in the arguments as a string resource id, so it is restored with the
     * fragment when it is recreated.
     */
    public static ConfirmDialogFragment newInstance(int msgResId) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_MSG, msgResId);

        fragment.setArguments(args);

        return fragment;
    }

    // Use this instance of the interface to deliver action events
    private ConfirmDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; a fragment built any other way has no
        // arguments to read.
        int msgResId = getArguments().getInt(KEY_MSG);

        // Creating new dialog
        Dialog dialog = new Dialog(getActivity());

        // Remove the title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove the default background
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Inflate and set the layout for the dialog
        dialog.setContentView(R.layout.dlg_confirm);

        // Dialog text
        TextView msg = (TextView) dialog.findViewById(R.id.text_msg);
        msg.setText(msgResId);

        // Buttons
        View btnYes = dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first, then the dialog closes. Both buttons dismiss even
                // when no listener is set.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(ConfirmDialogFragment.this);
                }

                dismiss();
            }
        });

        View btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(ConfirmDialogFragment.this);
                }

                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfirmDialogListener so we can send events to the host
            mListener = (ConfirmDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
