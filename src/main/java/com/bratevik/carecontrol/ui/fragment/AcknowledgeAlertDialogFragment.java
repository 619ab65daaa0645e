/*
 * Asks the user to confirm acknowledging an alert and, on OK, hands the alert's token back.
 * newInstance packs the title and token into the arguments bundle, and onCreate reads them into
 * fields. onCreateDialog then builds an OK/Cancel dialog that names the alert. The OK listener
 * passes the token to the target fragment and to the hosting activity, each only if it implements
 * the listener interface.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bratevik.carecontrol.R;

public class AcknowledgeAlertDialogFragment extends DialogFragment {

    //---------------------------------------------------------------------------------------------
    public interface OnAcknowledgeConfirmedListener {
        /**
         * Receives the token given to newInstance, or null when the fragment had no arguments.
         */
        void onAlertAcknowledgeConfirmed(String token);
    }

    //---------------------------------------------------------------------------------------------
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_TOKEN = "key_token";

    //---------------------------------------------------------------------------------------------
    public static AcknowledgeAlertDialogFragment newInstance(String alertTitle, String alertToken) {
        AcknowledgeAlertDialogFragment fragment = new AcknowledgeAlertDialogFragment();
        Bundle args = new Bundle();
        // Values live in the arguments bundle rather than only in fields, so they survive when the
        // framework recreates the fragment; onCreate reads them back each time.
        args.putString(KEY_TITLE, alertTitle);
        args.putString(KEY_TOKEN, alertToken);
        fragment.setArguments(args);
        return fragment;
    }

    //---------------------------------------------------------------------------------------------
    private String mTitle;
    private String mToken;

    private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The target fragment and the activity are checked separately. If both implement the
            // interface, the token is delivered twice; if neither does, OK only closes the dialog.
            Fragment fragment = getTargetFragment();
            if (fragment instanceof OnAcknowledgeConfirmedListener) {
                ((OnAcknowledgeConfirmedListener)fragment).onAlertAcknowledgeConfirmed(mToken);
            }

            if (getActivity() instanceof OnAcknowledgeConfirmedListener) {
                ((OnAcknowledgeConfirmedListener)getActivity()).onAlertAcknowledgeConfirmed(mToken);
            }
        }
    };

    private DialogInterface.OnClickListener mCancelListener;

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString(KEY_TITLE);
            mToken = bundle.getString(KEY_TOKEN);
        }
    }

    //---------------------------------------------------------------------------------------------
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The alert title fills the placeholder in the confirmation message; it is null when no
        // arguments were set.
        String message = activity.getString(R.string.confirm_acknowledge_message, mTitle);
        // Cancel has no listener, so it only dismisses the dialog and nothing is reported back.
        builder.setTitle(R.string.confirm_acknowledge)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, mOkListener)
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }


}
