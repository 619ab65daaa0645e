/*
 * Hosts a swipeable pager with one page per patient, loads the patient status list through a
 * RoboSpice request and refreshes it on a timer. A successful load fills the adapter, switches the
 * empty/loading text and recolors the service-request indicator for the patient on screen.
 * Switching pages schedules a delayed readings refresh, which subclasses supply through
 * updateCurrentPatientInfo and onPageChanged. The spice manager and both timer runnables run
 * between onStart and onStop, and the loaded list and current page are kept across recreation as
 * JSON. The service-request button opens an acknowledge dialog, and its confirmation sends a
 * request and then refreshes everything.
 */
package com.bratevik.carecontrol.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.CcRequestListener;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.model.PatientStatus;
import com.bratevik.carecontrol.io.model.PatientsStatuses;
import com.bratevik.carecontrol.io.request.PatientsStatusesRequest;
import com.bratevik.carecontrol.io.request.SendServiceRequest;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.ui.MainActivity;
import com.bratevik.carecontrol.ui.OnChatButtonClickListener;
import com.bratevik.carecontrol.ui.fragment.AcknowledgeServiceRequestDialogFragment;
import com.bratevik.carecontrol.ui.fragment.PatientDataReadingsFragment;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.libcommon.utils.SnaIntentHelper;

import retrofit.client.Response;

import timber.log.Timber;

public abstract class MainPagerFragmentBase extends Fragment implements
		AcknowledgeServiceRequestDialogFragment.OnAcknowledgeServiceRequestListener {
	private static final String KEY_STATUSES = "statuses";
	private static final String KEY_CURRENT_ITEM = "current_item";

	protected PatientPagerAdapter mAdapter;
	protected ViewPager mPagerView;
	private TextView mEmptyView;
	private ImageButton mButtonServiceRequest;

	/**
	 * Started in onStart and stopped in onStop; list loads, acknowledgements and the chat listener
	 * all run through it.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(ApiService.class);
	/**
	 * True until the first non-empty result reaches the adapter; after that, the initial page is
	 * announced once as selected.
	 */
	private boolean mFirstStart = true;
	/**
	 * Page index restored from saved state, or -1 when there is none; onStart applies it once.
	 */
	private int mSavedCurrentItem = -1;

	private CcRequestListener<PatientsStatuses> mRequestListener = new CcRequestListener<PatientsStatuses>(
			getActivity()) {
		@Override
		protected void onFailedResult(SpiceException spiceException) {
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyView.setText(getErrorMessage(spiceException));
		}

		@Override
		protected void onSuccessResult(PatientsStatuses result) {
			// A null or zero-size result counts as empty: the empty view stays visible and the
			// adapter keeps its previous list.
			final boolean isEmpty = (result == null || result.size() == 0);
			mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

			((MainActivity) MainPagerFragmentBase.this.getActivity()).prepareLayout(isEmpty);

			if (!isEmpty) {
				mAdapter.updateData(result);
				mPatientsStatuses = result;
			}

			// Runs even for an empty result, so the indicator follows whatever patient the pager
			// still shows; getPatient returns null before any data arrives.
			PatientStatus patientStatus = mAdapter.getPatient(mPagerView.getCurrentItem());
			if (patientStatus != null)
				updatePatientStatuses(patientStatus);
		}

		@Override
		protected void onAnyResult() {

		}
	};

	/**
	 * Last non-empty list from the server or from saved state; onSaveInstanceState serializes it
	 * and onStart replays it.
	 */
	private PatientsStatuses mPatientsStatuses;
	private Handler mMainThreadHandler;

	protected ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			final PatientStatus patient = mAdapter.getPatient(position);
			updatePatientStatuses(patient);

			int loadPatientDataTimeout = CcPrefUtil.getLoadPatientDataTimeout(getActivity());
			// Removing the pending runnable before posting debounces swipes: with a timeout of 3,
			// only the page still selected 3000 ms after the last swipe gets its readings
			// refreshed.
			mMainThreadHandler.removeCallbacks(mUpdateReadingsRunnable);
			mMainThreadHandler.postDelayed(mUpdateReadingsRunnable,
					loadPatientDataTimeout * 1000L);

			onPageChanged();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	protected abstract void updateCurrentPatientInfo();

	protected abstract void onPageChanged();

	/**
	 * Delayed per-page refresh, scheduled from onPageSelected and cancelled in onStop.
	 */
	private final Runnable mUpdateReadingsRunnable = new Runnable() {
		@Override
		public void run() {
			updateCurrentPatientInfo();
		}
	};

	// Refreshes everything and reschedules itself with the configured period
	private final Runnable mPeriodicUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Catching here keeps one failed refresh from stopping the reschedule below.
			try {
				updateAll();
			} catch (Exception e) {
				Timber.e(e, "Error while periodic update");
			}

			int patientsStatusPeriod = CcPrefUtil.getPatientsStatusPeriod(getActivity());
			// The period preference is in seconds and is read again each round, so a changed
			// setting takes effect at the next post; a period of 30 gives 30000 ms.
			mMainThreadHandler.postDelayed(this, patientsStatusPeriod * 1000);
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			final String string = savedInstanceState.getString(KEY_STATUSES);
			// Blank or missing JSON leaves mPatientsStatuses null, which makes onStart load from
			// the server.
			if (!TextUtils.isEmpty(string))
				mPatientsStatuses = new Gson().fromJson(string, PatientsStatuses.class);

			mSavedCurrentItem = savedInstanceState.getInt(KEY_CURRENT_ITEM);
		}

		mMainThreadHandler = new Handler();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_STATUSES, new Gson().toJson(mPatientsStatuses));
		outState.putInt(KEY_CURRENT_ITEM, mPagerView.getCurrentItem());
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mEmptyView = (TextView) view.findViewById(R.id.empty);

		mPagerView = (ViewPager) view.findViewById(R.id.view_pager);
		mAdapter = new PatientPagerAdapter(getFragmentManager());
		mPagerView.setOnPageChangeListener(mPagerChangeListener);
		mPagerView.setAdapter(mAdapter);

		mButtonServiceRequest = (ImageButton) view.findViewById(R.id.service_request);
		// Null credentials both hide the button and disable it.
		final AccountCredential credentials = CcPrefUtil.getCredentials();
		final boolean canViewServiceRequest = credentials != null && credentials.canViewServiceRequest();
		mButtonServiceRequest.setVisibility(canViewServiceRequest ? View.VISIBLE : View.GONE);

		final boolean canAcknowledgeServiceRequest = credentials != null && credentials.canAcknowledgeServiceRequest();
		// Viewing and acknowledging are separate permissions: a user who may only view sees the
		// indicator, but clicks do nothing.
		if (canAcknowledgeServiceRequest) {
			mButtonServiceRequest.setEnabled(true);
			mButtonServiceRequest.setOnClickListener(mOnServiceRequestClick);
		} else {
			mButtonServiceRequest.setEnabled(false);
		}
	}

	/**
	 * Refreshes the current page's detail and reloads the list; used by the timer, the refresh
	 * button and after an acknowledgement succeeds.
	 */
	protected void updateAll() {
		updateCurrentPatientInfo();
		loadPatients();
	}

	protected boolean useInternalChat() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		mSpiceManager.start(getActivity());

		// Reuse statuses restored from saved state instead of reloading them
		if (mPatientsStatuses != null)
			mRequestListener.onRequestSuccess(mPatientsStatuses);
		else
			loadPatients();

		// Periodic updates start one full period after onStart, because the list was just applied
		// or requested above.
		int patientsStatusPeriod = CcPrefUtil.getPatientsStatusPeriod(getActivity());
		mMainThreadHandler.postDelayed(mPeriodicUpdateRunnable, patientsStatusPeriod * 1000);

		// Applied after the saved list was pushed into the adapter, so the index has pages to land
		// on; reset so later starts keep the user's own page.
		if (mSavedCurrentItem >= 0) {
			mPagerView.setCurrentItem(mSavedCurrentItem);
			mSavedCurrentItem = -1;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mSpiceManager.isStarted())
			mSpiceManager.shouldStop();

		// Both runnables are removed so nothing touches the views or starts requests while
		// stopped; onStart posts the periodic one again.
		mMainThreadHandler.removeCallbacks(mUpdateReadingsRunnable);
		mMainThreadHandler.removeCallbacks(mPeriodicUpdateRunnable);
	}

	protected void loadPatients() {
		// Shows the loading text; the listener hides it on a non-empty result or replaces it with
		// the error message.
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyView.setText(R.string.loading);

		mSpiceManager.execute(new PatientsStatusesRequest(), mRequestListener);
	}

	private void updatePatientStatuses(final PatientStatus patientStatus) {
		// Blue when the patient has an open service request, gray otherwise.
		mButtonServiceRequest.setImageResource(patientStatus.serviceRequest ?
				R.drawable.bg_led_blue : R.drawable.bg_led_gray);
	}

	private View.OnClickListener mOnServiceRequestClick = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			final PatientStatus patient = getCurrentPatient();
			// Clicks with no patient or no pending request are ignored.
			if (patient != null && patient.serviceRequest) {
				// The dialog carries the patient's display name and token.
				final AcknowledgeServiceRequestDialogFragment f =
						AcknowledgeServiceRequestDialogFragment.newInstance(patient.firstName + " " +
								patient.lastName, patient.token);

				f.setTargetFragment(MainPagerFragmentBase.this, 1021);
				f.show(getFragmentManager(), AcknowledgeServiceRequestDialogFragment.class.getSimpleName());
			}
		}
	};

	@Override
	public void onServiceRequestAcknowledgeConfirmed(final String token) {
		// Sends the request for this token with the false flag; on success it refreshes both the
		// page detail and the patient list.
		mSpiceManager.execute(new SendServiceRequest(token, false),
				new CcRequestListener<Response>(getActivity()) {
					@Override
					protected void onSuccessResult(final Response result) {
						super.onSuccessResult(result);
						MainPagerFragmentBase.this.updateAll();
					}
				});
	}

	protected PatientStatus getCurrentPatient() {
		return mAdapter.getPatient(mPagerView.getCurrentItem());
	}

	/**
	 * Builds one PatientDataFragment per entry of the current list and matches fragments to
	 * patients by token across reloads.
	 */
	protected class PatientPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Fragment the pager last made primary, which is the page on screen; subclasses read it to
		 * refresh its readings.
		 */
		private Fragment mCurrentFragment;
		PatientsStatuses data;

		public PatientPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public Fragment getItem(int pos) {
			final PatientStatus item = data.get(pos);

			PatientDataFragment patientDataFragment;
			patientDataFragment = PatientDataFragment.newInstance(item);

			// The readings listener is wired only when both sides have the expected types; this
			// class does not implement the interface itself, so a subclass must.
			if (patientDataFragment instanceof PatientDataReadingsFragment &&
					MainPagerFragmentBase.this instanceof PatientDataReadingsFragment.OnPatientDataFragmentListener) {
				((PatientDataReadingsFragment) patientDataFragment).setListener(
						(PatientDataReadingsFragment.OnPatientDataFragmentListener) MainPagerFragmentBase.this);
			}

			return patientDataFragment;
		}

		@Override
		public int getCount() {
			// Zero pages before the first successful load.
			return data == null ? 0 : data.size();
		}

		PatientStatus getPatient(int position) {
			return data != null ? data.get(position) : null;
		}

		void updateData(PatientsStatuses data) {
			this.data = data;
			notifyDataSetChanged();

			// The first list shown triggers onPageSelected for the current page, since no swipe
			// has happened to do it; later updates leave this to real page changes.
			if (mFirstStart) {
				mPagerChangeListener.onPageSelected(mPagerView.getCurrentItem());
				mFirstStart = false;
			}
		}

		@Override
		public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
			super.setPrimaryItem(container, position, object);
			mCurrentFragment = (Fragment) object;
		}

		public Fragment getCurrentFragment() {
			return mCurrentFragment;
		}

		@Override
		public int getItemPosition(final Object object) {
			// Called on notifyDataSetChanged for each live fragment: a fragment whose patient
			// token is still in the new list gets the fresh status and its new index, e.g. a token
			// that moved from 0 to 2 returns 2; otherwise POSITION_NONE makes the adapter drop the
			// page.
			final PatientDataFragment pdf = (PatientDataFragment) object;
			final PatientStatus patient = pdf.getPatient();
			if (patient != null) {
				for (int x = 0; x < data.size(); x++) {
					if (patient.token.equals(data.get(x).token)) {
						pdf.setPatient(data.get(x));
						return x;
					}
				}
			}

			return POSITION_NONE;
		}
	}

	/**
	 * Chat click handler bound to whichever patient is on screen when the click happens.
	 */
	public class OnChatClick extends OnChatButtonClickListener {
		public OnChatClick(final boolean isVideoEnabled) {
			super(isVideoEnabled);
		}

		@Override
		protected String getToken() {
			final PatientStatus patientStatus = getCurrentPatient();
			// Null token when the pager has no data.
			return patientStatus != null ? patientStatus.token : null;
		}

		@Override
		protected Context getContext() {
			return MainPagerFragmentBase.this.getActivity();
		}

		@Override
		protected SpiceManager getSpiceManager() {
			return mSpiceManager;
		}

		@Override
		protected void openChat(final String chatRoom, final boolean isVideoEnabled,
								final String listener) {

			// Subclasses pick the chat path through useInternalChat; the base returns false.
			if (useInternalChat()) {
				SnaIntentHelper.openChatActivity(getContext(), chatRoom, isVideoEnabled, listener);
			} else {
				super.openChat(chatRoom, isVideoEnabled, listener);
			}
		}
	}
}
