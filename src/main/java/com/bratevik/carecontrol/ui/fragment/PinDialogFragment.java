/*
 * A dialog that asks for a PIN and hands it, with the dialog's tag, to the hosting activity once
 * the field is not empty. onAttach casts the activity to PinDialogListener and rethrows a
 * ClassCastException naming the activity when it does not implement it. onCreateDialog inflates
 * the layout, keeps the EditText that verifyFields reads, and wires the OK button, which either
 * reports the PIN and dismisses or keeps the dialog open with a "fill all fields" toast.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.utils.Utils;

public class PinDialogFragment extends DialogFragment {

	public interface PinDialogListener {
		/**
		 * On press Ok button
		 *
		 * @param tag       dialog tag
		 * @param pin       pin value
		 */
		public void onPinDialogOkClicked(String tag, String pin);
	}

	private EditText mPinText;
	private PinDialogListener mListener;

	/**
	 * Get new instance of fragment
	 *
	 * @return instance of fragment
	 */
	public static PinDialogFragment newInstance() {
		return new PinDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The listener is captured on each attach, so the OK handler can use it directly.
			mListener = (PinDialogFragment.PinDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PinDialogListener");
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
		dialog.setContentView(R.layout.dialog_pin);
		mPinText = (EditText) dialog.findViewById(R.id.etext_pin);

		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyFields()) {
					// The PIN is passed as entered; getTag() lets the activity tell which shown
					// dialog answered.
					mListener.onPinDialogOkClicked(getTag(), mPinText.getText().toString());
					dismiss();
				} else {
					Utils.showInUIThread(R.string.msg_fill_all_fields, Toast.LENGTH_SHORT);
				}
			}
		});

        /* Always show the soft keyboard while the dialog is open */
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return dialog;
	}

	/**
	 * TextUtils.isEmpty rejects only null or zero length, so any typed character, even a space,
	 * passes.
	 */
	private boolean verifyFields() {
		return  !TextUtils.isEmpty(mPinText.getText());
	}
}
