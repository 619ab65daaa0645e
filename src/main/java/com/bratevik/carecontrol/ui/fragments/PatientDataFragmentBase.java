/*
 * Base patient page fragment that keeps one patient status in its arguments and shows the
 * patient's name and location in two text views. newInstance builds a PatientDataFragment with the
 * patient stored, and onCreate reads it back. setPatient writes a replacement into the arguments,
 * so a recreated fragment sees the newest status.
 */
package com.bratevik.carecontrol.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.PatientStatus;

public class PatientDataFragmentBase extends Fragment {
	private static final String KEY_PATIENT = "KEY_PATIENT";

	private TextView mTitleView;
	private TextView mLocationView;
	private PatientStatus mPatient;

	public static PatientDataFragment newInstance(final PatientStatus patient) {
		PatientDataFragment patientDataFragment = new PatientDataFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_PATIENT, patient);
		patientDataFragment.setArguments(args);
		return patientDataFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPatient = (PatientStatus) getArguments().getSerializable(KEY_PATIENT);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLocationView = (TextView) view.findViewById(R.id.location);
		mTitleView = (TextView) view.findViewById(R.id.title);
	}

	protected void updatePatientInfo() {
		CharSequence name = mPatient.getFullName();
		// An empty full name falls back to the patient id.
		if (TextUtils.isEmpty(name)) name = mPatient.patientId;
		mTitleView.setText(name);
		// Shows a blank location when there is no sna data.
		mLocationView.setText(mPatient.sna != null ? mPatient.sna.location : "");
	}

	public PatientStatus getPatient() {
		return mPatient;
	}

	/**
	 * Must run after onViewCreated, because updatePatientInfo writes to the views.
	 */
	public void setPatient(final PatientStatus patient) {
		mPatient = patient;
		getArguments().putSerializable(KEY_PATIENT, patient);
		updatePatientInfo();
	}
}
