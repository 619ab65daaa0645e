/*
 * Concrete pager screen that adds home, audio chat, video chat and refresh buttons to the base
 * pager and fills in its page hooks. Its per-page refresh tells the visible patient page to reload
 * readings and alerts and signals the care-plan loader with that patient's token. The audio button
 * is rebound on every page change to the patient now shown.
 */
package com.bratevik.carecontrol.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.model.PatientStatus;
import com.bratevik.carecontrol.ui.OnVoiceChatClick;
import com.bratevik.carecontrol.ui.OnVoiceChatLongClick;
import com.bratevik.carecontrol.ui.fragment.PatientDataReadingsFragment;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.CpmUtils;

public abstract class MainPagerReadingsFragment extends MainPagerFragmentBase implements
    PatientDataReadingsFragment.OnPatientDataFragmentListener {
  private View mButtonHome;
  private View mButtonChatAudio;
  private View mButtonChatVideo;
  private View mButtonRefresh;

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_main_pager, container, false);
  }

  @Override
  public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mButtonHome = view.findViewById(R.id.btn_home);
    // The home button stays disabled on this screen.
    mButtonHome.setEnabled(false);
    mButtonChatAudio = view.findViewById(R.id.btn_chat_audio);
    mButtonChatVideo = view.findViewById(R.id.btn_chat_video);
    mButtonRefresh = view.findViewById(R.id.btn_refresh);

    // The adapter was just created in the base with no data, so this sets no handler;
    // onPageChanged installs one once a patient is selected.
    mButtonChatAudio.setOnClickListener(getCurrentPatient() != null ?
        new OnVoiceChatClick( getCurrentPatient(), new OnChatClick(false)) : null);
    mButtonChatAudio.setOnLongClickListener(new OnVoiceChatLongClick());
    mButtonChatVideo.setOnClickListener(new OnChatClick(true));
    mButtonRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        updateAll();
      }
    });

    // Missing credentials hide both chat buttons.
    final AccountCredential credentials = CcPrefUtil.getCredentials();
    final boolean isVoiceAvailable = credentials != null && credentials.canMakeVoiceCall();
    final boolean isVideoAvailable = credentials != null && credentials.canMakeVideoCall();
    mButtonChatAudio.setVisibility(isVoiceAvailable ? View.VISIBLE : View.GONE);
    mButtonChatVideo.setVisibility(isVideoAvailable ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void updateCurrentPatientInfo() {
    // Treats every page fragment as a PatientDataReadingsFragment; null before the pager has set a
    // primary page.
    final PatientDataReadingsFragment mPatientDataFragmentBase =
            (PatientDataReadingsFragment) mAdapter.getCurrentFragment();
    if (mPatientDataFragmentBase != null) {
        mPatientDataFragmentBase.updateReadings();
        mPatientDataFragmentBase.updateAlerts();
    }

    final PatientStatus patientStatus = mAdapter.getPatient(mPagerView.getCurrentItem());
    if (patientStatus != null)
            CpmUtils.notifyCpmLoadCarePlan(getActivity(), patientStatus.token);
  }

  @Override
  public void onAlarmAcknowledged() {
    // Reloads the patient list so the acknowledged alarm's status shows.
    loadPatients();
  }


  @Override
  protected void onPageChanged() {
    // OnVoiceChatClick is built with one fixed patient, so it is replaced whenever the page
    // changes.
    mButtonChatAudio.setOnClickListener(new OnVoiceChatClick(getCurrentPatient(), new OnChatClick(false)));
  }
}
