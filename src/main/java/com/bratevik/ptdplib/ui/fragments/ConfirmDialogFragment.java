/*
 * Shows a title-less yes/no dialog whose message is a string resource id stored in the fragment
 * arguments by newInstance. onAttach takes the host activity as the listener. Each button reports
 * its choice to that listener and then dismisses the dialog.
 */
package com.bratevik.ptdplib.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bratevik.ptdplib.R;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Callbacks to the host, each given this fragment so one host can tell several dialogs apart.
     */
    public interface ConfirmDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set in onAttach from the host activity; the click handlers check it for null before calling
     * it.
     */
    private ConfirmDialogListener mListener;
    private static final String KEY_MSG = "KEY_MSG";

    /**
     * Creating the fragment through this factory is what stores the message id; onCreateDialog
     * reads it back from the arguments.
     */
    public static ConfirmDialogFragment newInstance(int msgResId) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_MSG, msgResId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs the arguments set by newInstance, because a fragment built any other way has no
        // arguments bundle and this call fails.
        int msgResId = getArguments().getInt(KEY_MSG);

        Dialog dialog = new Dialog(getActivity());
        // Android requires window features to be requested before content is set, so this line
        // must stay above setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only what the ptdp_dlg_confirm layout draws is
        // visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.ptdp_dlg_confirm);

        ((TextView) dialog.findViewById(R.id.text_msg)).setText(msgResId);

        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it gets the fragment while the dialog is
                // still showing.
                if(mListener != null)
                    mListener.onDialogPositiveClick(ConfirmDialogFragment.this);
                ConfirmDialogFragment.this.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onDialogNegativeClick(ConfirmDialogFragment.this);
                ConfirmDialogFragment.this.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Fails fast with a ClassCastException if the host activity does not implement
     * ConfirmDialogListener, rather than failing later on a click.
     */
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
