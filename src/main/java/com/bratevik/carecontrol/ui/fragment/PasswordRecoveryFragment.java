/*
 * A dialog that collects a username and an email and hands both, with the dialog's tag, to the
 * hosting activity once neither field is empty. onAttach casts the activity to
 * PasswordRecoveryDialogListener and rethrows a ClassCastException naming the activity when it
 * does not implement it. onCreateDialog inflates the layout, keeps the two EditText references
 * that verifyFields reads, and wires the OK button. Pressing OK either reports both values and
 * dismisses, or leaves the dialog open and shows a "fill all fields" toast.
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

public class PasswordRecoveryFragment extends DialogFragment {

	public interface PasswordRecoveryDialogListener {
		/**
		 * On press Ok button
		 *
		 * @param tag       dialog tag
		 * @param username  username
		 * @param email     email
		 */
		public void onPwRecoveryDialogOkClicked(String tag, String username, String email);
	}

	private EditText mUserText;
	private EditText mEmailText;
	private PasswordRecoveryDialogListener mListener;

	/**
	 * Get new instance of fragment
	 *
	 * @return instance of fragment
	 */
	public static PasswordRecoveryFragment newInstance() {
		return new PasswordRecoveryFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The listener is captured once per attach, so the OK handler can call it without a
			// null check as long as the dialog is shown from an implementing activity.
			mListener = (PasswordRecoveryDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PasswordRecoveryDialogListener");
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
		dialog.setContentView(R.layout.dialog_password_recovery);

		mUserText = (EditText) dialog.findViewById(R.id.etext_username);
		mEmailText = (EditText) dialog.findViewById(R.id.etext_email);

		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyFields()) {
					// getTag() is the tag the dialog was shown with, which lets one activity tell
					// several dialogs apart in the same callback.
					mListener.onPwRecoveryDialogOkClicked(getTag(), mUserText.getText().toString(), mEmailText.getText().toString());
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
	 * TextUtils.isEmpty is true only for null or zero length, so whitespace such as " " passes the
	 * check.
	 */
	private boolean verifyFields() {
		return  !TextUtils.isEmpty(mUserText.getText()) &&
				!TextUtils.isEmpty(mEmailText.getText());
	}
}
