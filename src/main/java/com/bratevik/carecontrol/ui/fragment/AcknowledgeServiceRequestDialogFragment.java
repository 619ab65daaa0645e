/*
 * Asks the user to confirm acknowledging a patient's service request and, on OK, hands the patient
 * token back. newInstance packs the name and token into the arguments bundle, and onCreate reads
 * them into fields. onCreateDialog builds an OK/Cancel dialog that shows the name. The OK listener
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

public class AcknowledgeServiceRequestDialogFragment extends DialogFragment {

    //---------------------------------------------------------------------------------------------
    public interface OnAcknowledgeServiceRequestListener {
        /**
         * Receives the patient token given to newInstance, or null when the fragment had no
         * arguments.
         */
        void onServiceRequestAcknowledgeConfirmed(String token);
    }

    //---------------------------------------------------------------------------------------------
    private static final String KEY_NAME = "key_name";
    private static final String KEY_TOKEN = "key_token";

    //---------------------------------------------------------------------------------------------
    public static AcknowledgeServiceRequestDialogFragment newInstance(String patientName, String patientToken) {
        AcknowledgeServiceRequestDialogFragment fragment = new AcknowledgeServiceRequestDialogFragment();
        Bundle args = new Bundle();
        // The patient name is stored under KEY_NAME, and onCreate reads it back into mTitle. The
        // arguments bundle lets both values survive when the framework recreates the fragment.
        args.putString(KEY_NAME, patientName);
        args.putString(KEY_TOKEN, patientToken);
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
            if (fragment instanceof OnAcknowledgeServiceRequestListener) {
                ((OnAcknowledgeServiceRequestListener)fragment).onServiceRequestAcknowledgeConfirmed(mToken);
            }

            if (getActivity() instanceof OnAcknowledgeServiceRequestListener) {
                ((OnAcknowledgeServiceRequestListener)getActivity()).onServiceRequestAcknowledgeConfirmed(mToken);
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
            mTitle = bundle.getString(KEY_NAME);
            mToken = bundle.getString(KEY_TOKEN);
        }
    }

    //---------------------------------------------------------------------------------------------
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The patient name fills the placeholder in the service-request confirmation string.
        String message = activity.getString(R.string.confirm_acknowledge_service_request, mTitle);
        // The title resource is the same one the alert acknowledgement dialog uses. Cancel has no
        // listener, so it only dismisses the dialog.
        builder.setTitle(R.string.confirm_acknowledge)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, mOkListener)
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }


}
