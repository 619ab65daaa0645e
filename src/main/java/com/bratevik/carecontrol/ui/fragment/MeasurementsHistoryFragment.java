/*
 * Shows one patient's history for a single measurement type, both as a list and as a time chart,
 * switched by a menu item. Each fetch goes through CpmApi for the chosen period. A result callback
 * checks the data, sorts it newest-first for a list adapter and builds an achartengine chart from
 * a copy sorted oldest-first. mData keeps the last good response so it can be redrawn after the
 * fragment is recreated. mDayTime lets a tap on a weekly steps row open that day's data. onStart
 * binds the API before any request is made, and onStop unbinds it.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.BloodPressureAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.GlucoseAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.MHBaseAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.PresenceAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.PulseAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.QuestionnaireAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.SafetyAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.SpO2Adapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.StepsAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.TemperatureAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.TkaAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.TugAdapter;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.WeightAdapter;
import com.bratevik.carecontrol.ui.widget.MyRecyclerView;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.TimeUtils;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.cpm.lib.Constants;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.questionnaire.ItemNotCalculatedException;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Questionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.cpm.lib.model.tka.ExerciseReport;
import com.bratevik.cpm.lib.model.tka.Set;
import com.bratevik.lib.cpm.api.CpmApi;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

/**
 * Implements the layout listener so that list rows can be sized from the measured width before
 * each measure pass.
 */
public class MeasurementsHistoryFragment extends Fragment implements
		MyRecyclerView.OnLayoutListener {

	/**
	 * These keys are used both for the creation arguments and for the saved instance state, so
	 * onCreate can read the same fields from either bundle.
	 */
	protected static final String PATIENT_TOKEN_KEY = "patient_token";
	private static final String MEASUREMENT_TYPE_KEY = "measurement_type";
	private static final String MEASUREMENT_SUBTYPE_KEY = "measurement_subtype";
	private static final String MODE_KEY = "mode_graph";
	private static final String DATA_KEY = "data";
    private static final String CHECKED_PERIOD_KEY = "checked_period";

	/**
	 * The chart label has three lines: hour and minute, then the stand-alone month abbreviation,
	 * then the day of the month. The multi-line text is why the bottom chart margin is measured
	 * rather than fixed.
	 */
	private static final String TIME_FORMAT = "HH:mm\nLLL\ndd";
    /**
     * The same layout as TIME_FORMAT but with the hour only, because the daily steps axis labels
     * only whole hours.
     */
    private static final String DAILY_TIME_FORMAT = "HH\nLLL\ndd";

	/**
	 * The palette for series colours, picked by index. Indexes past its end get a random colour in
	 * getGraphColor.
	 */
	protected static final int[] GRAPH_COLORS = new int[] { 0xFF3085C3, // blue
			0xFF008000, // green
			0xFFFF00FF, // pink
			0xFFFFA500, // orange
			0xFF6A5ACD, // blue
			0xFFFFD700, // yellow
			0xFF00BFFF, // deepskyblue
			0xFF808080, //gray
			0xFFDC143C, // red
			0xFF9ACD32, // greenyellow
			0xFFA0522D, //sienna
			0xFF000000}; //black

    /**
     * The size is in sp. It is turned into pixels with the display metrics each time a renderer or
     * label spacing is computed.
     */
    protected static final float GRAPH_LABEL_TEXT_SIZE = 10;

	protected String mPatientToken;
	protected boolean mGraphMode;
    private RadioButton mRadioBtnWeek;
    private RadioButton mRadioBtnDay;

	private String mMeasurementSubType;
	private int mMeasurementType;

	private ProgressDialogFragment mProgressFragment;
	protected CpmApi mCpmApi = new CpmApi();
    /**
     * Holds the view id of the checked period button, not a time value. It is saved across
     * recreation so onViewCreated can re-check the same button.
     */
    private int mCheckedPeriod = R.id.last_day;
    /**
     * Holds the start of a single chosen day in milliseconds, or 0 when no day is chosen. A value
     * above 0 makes the next request cover only that day.
     */
    private long mDayTime;

    private MyRecyclerView mList;
    protected RadioGroup mRadioGroup;
    protected TextView mEmptyView;
	protected ViewSwitcher mModeSwitcher;
    private FrameLayout mGraphContainer;

	/**
	 * Holds the raw response bundle of the last successful load. It is saved in the instance state
	 * and replayed through the callbacks instead of fetching again.
	 */
	private Bundle mData;

	/**
	 * Replays the saved response through the matching success callback, so the list and chart are
	 * rebuilt exactly as a fresh response would build them.
	 */
	private Runnable mDisplayDataRunnable = new Runnable() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Type 5 is fetched with the steps request, and its bundle has a different shape, so
			// it must go to the steps callback.
			if (mMeasurementType == 5) {
				mOnStepsRequestResult.onSuccess(mData);
			} else {
				mOnCpmRequestResult.onSuccess(mData);
			}
		}
	};

	/**
	 * Builds the fragment with its patient, type and subtype in the arguments. onCreate reads them
	 * from there on first creation.
	 */
	public static MeasurementsHistoryFragment newInstance(String patientToken,
			int measurementType, String measurementSubType) {
		MeasurementsHistoryFragment f = new MeasurementsHistoryFragment();
		Bundle args = new Bundle();
		args.putString(PATIENT_TOKEN_KEY, patientToken);
		args.putInt(MEASUREMENT_TYPE_KEY, measurementType);
		args.putString(MEASUREMENT_SUBTYPE_KEY, measurementSubType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the saved state wins over the arguments. It also brings back the graph
		// mode, the checked period and any cached response.
		if (savedInstanceState != null) {
			mPatientToken = savedInstanceState.getString(PATIENT_TOKEN_KEY);
			mMeasurementType = savedInstanceState.getInt(MEASUREMENT_TYPE_KEY);
			mMeasurementSubType = savedInstanceState
					.getString(MEASUREMENT_SUBTYPE_KEY);
			mGraphMode = savedInstanceState.getBoolean(MODE_KEY);
            mCheckedPeriod = savedInstanceState.getInt(CHECKED_PERIOD_KEY);
			mData = savedInstanceState.getBundle(DATA_KEY);
		} else {
			// On first creation only identity fields are set. mData stays null, so the first
			// onStart performs a network request.
			Bundle args = getArguments();
			mPatientToken = args.getString(PATIENT_TOKEN_KEY);
			mMeasurementType = args.getInt(MEASUREMENT_TYPE_KEY);
			mMeasurementSubType = args.getString(MEASUREMENT_SUBTYPE_KEY);
		}

		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called to show the
		// list/graph toggle.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_measurements_history,
				container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mList = (MyRecyclerView) view.findViewById(R.id.recycler);
		mList.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
		// Registers this fragment for onPreOnMeasure. onDestroyView removes the listener again.
		mList.setOnLayoutListener(this);

		mRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        mRadioBtnWeek = (RadioButton) view.findViewById(R.id.last_week);
        mRadioBtnDay = (RadioButton) view.findViewById(R.id.last_day);

        // Checks the button for the remembered period. This happens before the change listener is
        // attached, so restoring the selection does not start a request.
        RadioButton rb = (RadioButton) view.findViewById(mCheckedPeriod);
        rb.setChecked(true);

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing the week always leaves day mode. Choosing the day button after a steps
                // row tap keeps mDayTime, so that exact day is loaded instead of the last 24
                // hours.
                if (checkedId == R.id.last_week) {
                    mDayTime = 0;
                }
                if (mDayTime > 0) {
     		        requestDataForDay(mDayTime);
                } else {
                    requestData(checkedId);
                }
                // The id is stored after the request starts, so it reflects the period currently
                // shown and is what onSaveInstanceState persists.
                mCheckedPeriod = checkedId;
			}
		});

		mEmptyView = (TextView) view.findViewById(R.id.empty);
		// The empty view's default text names the measurement type. processHistoryRequestError may
		// later replace it with an error message.
		mEmptyView.setText(getString(R.string.measurements_history_no_data,
				Constants.getMeasurementName(getActivity(), mMeasurementType)));

        mGraphContainer = (FrameLayout) view.findViewById(R.id.chart_container);

		mModeSwitcher = (ViewSwitcher) view.findViewById(R.id.mode_switcher);
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view hierarchy is torn down, so the list no longer calls back
		// into this fragment.
		mList.removeOnLayoutListener(this);
		super.onDestroyView();
	}

	/**
	 * Works out the start time and bucket interval for the checked period, then calls the steps or
	 * the general measurements API. The end is always the current time.
	 */
	@SuppressWarnings("deprecation")
	protected void requestData(int checkedId) {
		Calendar cal = Calendar.getInstance();

		String interval = null;

		long start = 0;
		long end;

		switch (checkedId) {
		// Starts at the same hour yesterday, truncated to the start of that hour. At 14:35 this
		// gives 14:00 the day before, and the steps are bucketed by 10 minutes.
		case R.id.last_day:
			cal.add(Calendar.DATE, -1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
			start = cal.getTimeInMillis();
			interval = "10minutes";
			break;

		// Starts at midnight seven days back, with steps bucketed per day.
		case R.id.last_week:
			cal.add(Calendar.DATE, -7);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
			start = cal.getTimeInMillis();
			interval = "day";
			break;

		// For an unknown id, start stays 0 and interval stays null. The request then still runs,
		// from the epoch to now.
		default:
			Timber.d("Unknown radio button checked");
		}

		end = System.currentTimeMillis();

		AccountCredential credential = CcPrefUtil.getCredentials();
		// Without stored credentials or view-report permission, nothing is requested and no
		// progress dialog is shown.
		if (credential != null && credential.canViewReport()) {
			if (mMeasurementType == 5) {
				mCpmApi.getStepsHistory(credential.token, mPatientToken,
						interval, start, end, mOnStepsRequestResult);
			} else {
				mCpmApi.getPatientMeasurements(credential.token, mPatientToken,
						new int[] { mMeasurementType }, mMeasurementSubType,
						start, end, mOnCpmRequestResult);
			}
            // The dialog is shown after the call is issued. It is dismissed by whichever callback
            // finishes, or by onPause.
            showProgress();
		}
	}

    /**
     * Requests one calendar day of data starting at dayTime, always in 10-minute buckets. It uses
     * the same permission check and callbacks as requestData.
     */
    private void requestDataForDay(long dayTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayTime);

        long start;
        long end;

        String interval = "10minutes";
        start = cal.getTimeInMillis();
        // Adds a calendar day rather than a fixed 24 hours, so the end keeps the same clock time
        // as the start.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        end = cal.getTimeInMillis();

        AccountCredential credential = CcPrefUtil.getCredentials();
        if (credential != null && credential.canViewReport()) {
            if (mMeasurementType == 5) {
                mCpmApi.getStepsHistory(credential.token, mPatientToken,
                        interval, start, end, mOnStepsRequestResult);
            } else {
                mCpmApi.getPatientMeasurements(credential.token, mPatientToken,
                        new int[] { mMeasurementType }, mMeasurementSubType,
                        start, end, mOnCpmRequestResult);
            }
            showProgress();
        }
    }

    @Override
	public void onStart() {
		super.onStart();

		// The API is bound before loadDataIfNeeded, because that call may issue a request at once.
		mCpmApi.bind(getActivity(), getCPMPackage());

		loadDataIfNeeded();

		// Child 1 is the graph and child 0 is the list. This restores the mode that was saved or
		// toggled earlier.
		mModeSwitcher.setDisplayedChild(mGraphMode ? 1 : 0);
	}

	/**
	 * Picks one of three sources in order of priority: the cached response, a chosen single day,
	 * or the checked period.
	 */
	protected void loadDataIfNeeded() {
		if (mData != null) {
			// Replaying is delayed by 200 ms rather than run at once, so it happens after the
			// current start-up pass, when the views can report their sizes for the label and
			// layout math.
			new Handler().postDelayed(mDisplayDataRunnable, 200);
        } else if (mDayTime > 0) {
            requestDataForDay(mDayTime);
		} else {
			requestData(mRadioGroup.getCheckedRadioButtonId());
		}
	}

	@Override
	public void onPause() {
		// Dismisses the dialog before the fragment pauses. A callback that arrives later finds
		// mProgressFragment null and does nothing to it.
		hideProgress();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Matches the bind in onStart. Requests are only expected while the fragment is started.
		mCpmApi.unbind(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PATIENT_TOKEN_KEY, mPatientToken);
		outState.putInt(MEASUREMENT_TYPE_KEY, mMeasurementType);
		outState.putString(MEASUREMENT_SUBTYPE_KEY, mMeasurementSubType);
		outState.putBoolean(MODE_KEY, mGraphMode);
        outState.putInt(CHECKED_PERIOD_KEY, mCheckedPeriod);
		// The whole response bundle is saved, so a recreated fragment can redraw without a new
		// request.
		outState.putBundle(DATA_KEY, mData);
	}

	/**
	 * Handles the general measurements response. It selects the typed list for mMeasurementType,
	 * checks it, sorts it newest-first for the list, and builds both an adapter and a chart.
	 */
	private CpmApi.OnCpmRequestResult mOnCpmRequestResult = new CpmApi.OnCpmRequestResult() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Bundle data) {

			// A response that arrives after the fragment has left its activity is dropped, because
			// the views and resources it would use are no longer available.
			if (getActivity() != null) {

				MeasurementsDataHelper dataHelper = new MeasurementsDataHelper(
						data);
				MHBaseAdapter adapter = null;
				// Each case repeats the same steps for its model type: fetch it from the helper,
				// check it, sort it by time descending, build the adapter and then the graph. A
				// null typed result leaves the adapter null.
				switch (mMeasurementType) {
				case 0:
					ProviderMeasurements<Weight> weightMeasures = dataHelper
							.getWeight();
					if (weightMeasures != null) {
						List<Weight> weight = weightMeasures.getData();
						// A single item with a null time rejects the whole response: a toast is
						// shown and the host activity is closed.
						if (!checkMeasurements(weight)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						// Newest entries are placed first for the list. The graph method takes its
						// own copy and re-sorts it oldest-first, so this order is not disturbed.
						Collections.sort(weight, new Comparator<Weight>() {
							@Override
							public int compare(Weight lhs, Weight rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new WeightAdapter(weight);
						// The graph is built from the same already-sorted list that the adapter
						// holds. Because the graph works on a copy, the adapter's order stays as
						// sorted here.
						createWeightGraph(weight);
					}
					break;
				case 1:
					ProviderMeasurements<Temperature> temperatureMeasures = dataHelper
							.getTemperature();
					if (temperatureMeasures != null) {
						List<Temperature> temperature = temperatureMeasures
								.getData();
						if (!checkMeasurements(temperature)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(temperature,
								new Comparator<Temperature>() {
									@Override
									public int compare(Temperature lhs,
											Temperature rhs) {
										return rhs.getTime().compareTo(
												lhs.getTime());
									}
								});
						adapter = new TemperatureAdapter(temperature);
						createTemperatureGraph(temperature);
					}
					break;
				case 3:
					ProviderMeasurements<Pulse> pulseMeasures = dataHelper
							.getPulse();
					if (pulseMeasures != null) {
						List<Pulse> pulse = pulseMeasures.getData();
						if (!checkMeasurements(pulse)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(pulse, new Comparator<Pulse>() {
							@Override
							public int compare(Pulse lhs, Pulse rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new PulseAdapter(pulse);
						createPulseGraph(pulse);
					}
					break;
				case 4:
					ProviderMeasurements<BloodPressure> bloodPressureMeasures = dataHelper
							.getBloodPressure();
					if (bloodPressureMeasures != null) {
						List<BloodPressure> bloodPressure = bloodPressureMeasures
								.getData();
						if (!checkMeasurements(bloodPressure)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(bloodPressure,
								new Comparator<BloodPressure>() {
									@Override
									public int compare(BloodPressure lhs,
											BloodPressure rhs) {
										return rhs.getTime().compareTo(
												lhs.getTime());
									}
								});
						adapter = new BloodPressureAdapter(bloodPressure);
						createBloodPressureGraph(bloodPressure);
					}
					break;
				case 6:
					ProviderMeasurements<SpO2> SpO2Measures = dataHelper
							.getSpO2();
					if (SpO2Measures != null) {
						List<SpO2> SpO2 = SpO2Measures.getData();
						if (!checkMeasurements(SpO2)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(SpO2, new Comparator<SpO2>() {
							@Override
							public int compare(SpO2 lhs, SpO2 rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new SpO2Adapter(SpO2);
						createSPO2Graph(SpO2);
					}
					break;
				case 7:
					ProviderMeasurements<Glucose> GlucoseMeasures = dataHelper
							.getGlucose();
					if (GlucoseMeasures != null) {
						List<Glucose> glucose = GlucoseMeasures.getData();
						if (!checkMeasurements(glucose)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(glucose, new Comparator<Glucose>() {
							@Override
							public int compare(Glucose lhs, Glucose rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new GlucoseAdapter(glucose);
						createGlucoseGraph(glucose);
					}
					break;
				case 8:
					ProviderMeasurements<Presence> PresenceMeasures = dataHelper
							.getPresence();
					if (PresenceMeasures != null) {
						List<Presence> Presence = PresenceMeasures.getData();
						if (!checkMeasurements(Presence)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(Presence, new Comparator<Presence>() {
							@Override
							public int compare(Presence p1, Presence p2) {
								// Presence items are ordered by their last time if present,
								// otherwise by their start time, newest first. If either side has
								// no time at all, the pair counts as equal.
								DateTime time1 = p1.getLastTime();
								if (time1 == null)
									time1 = p1.getTime();
								DateTime time2 = p2.getLastTime();
								if (time2 == null)
									time2 = p2.getTime();
								if (time1 != null && time2 != null) {
									if (time1.isAfter(time2))
										return -1;
									else if (time1.isBefore(time2))
										return 1;
								}
								return 0;
							}
						});
						adapter = new PresenceAdapter(Presence);
						createPresenceGraph(Presence);
					}
					break;
				case 9:
					ProviderMeasurements<Safety> SafetyMeasures = dataHelper
							.getSafety();
					if (SafetyMeasures != null) {
						List<Safety> Safety = SafetyMeasures.getData();
						if (!checkMeasurements(Safety)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(Safety, new Comparator<Safety>() {
							@Override
							public int compare(Safety lhs, Safety rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new SafetyAdapter(Safety);
						createSafetyGraph(Safety);
					}
					break;
				case 10:
					ProviderMeasurements<KoosQuestionnaire> KoosMeasures = dataHelper
							.getKoosQuestionnaire();
					if (KoosMeasures != null) {
						List<KoosQuestionnaire> Koos = KoosMeasures.getData();
						if (!checkMeasurements(Koos)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(Koos,
								new Comparator<KoosQuestionnaire>() {
									@Override
									public int compare(KoosQuestionnaire lhs,
											KoosQuestionnaire rhs) {
										return rhs.getTime().compareTo(
												lhs.getTime());
									}
								});
						adapter = new QuestionnaireAdapter(Koos);
						createQuestionnaireGraph(Koos);
					}
					break;
				case 13:
					ProviderMeasurements<PainQuestionnaire> PainQuestionMeasures = dataHelper
							.getPainQuestionnaire();
					if (PainQuestionMeasures != null) {
						List<PainQuestionnaire> PainQuestion = PainQuestionMeasures
								.getData();
						if (!checkMeasurements(PainQuestion)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(PainQuestion,
								new Comparator<PainQuestionnaire>() {
									@Override
									public int compare(PainQuestionnaire lhs,
											PainQuestionnaire rhs) {
										return rhs.getTime().compareTo(
												lhs.getTime());
									}
								});
						adapter = new QuestionnaireAdapter(PainQuestion);
						createQuestionnaireGraph(PainQuestion);
					}
					break;
				case 11:
					ProviderMeasurements<Tug> TugMeasures = dataHelper.getTug();
					if (TugMeasures != null) {
						List<Tug> Tug = TugMeasures.getData();
						if (!checkMeasurements(Tug)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(Tug, new Comparator<Tug>() {
							@Override
							public int compare(Tug lhs, Tug rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new TugAdapter(Tug);
						createTugGraph(Tug);
					}
					break;
				case 12:
					ProviderMeasurements<Tka> TkaMeasures = dataHelper.getTka();
					if (TkaMeasures != null) {
						List<Tka> Tka = TkaMeasures.getData();
						if (!checkMeasurements(Tka)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(Tka, new Comparator<Tka>() {
							@Override
							public int compare(Tka lhs, Tka rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						adapter = new TkaAdapter(Tka);
						createTkaGraph(Tka);
					}
					break;
				// Type 5 is never handled here, because its responses go to mOnStepsRequestResult.
				// Reaching this case leaves the adapter null and shows the empty view.
				case 5:
					break;
				case 14:
					ProviderMeasurements<Therapy> TherapyMeasures = dataHelper
							.getTherapy();
					if (TherapyMeasures != null) {
						List<Therapy> Therapy = TherapyMeasures.getData();
						if (!checkMeasurements(Therapy)) {
							hideProgress();
							getActivity().finish();
							return;
						}
						Collections.sort(Therapy, new Comparator<Therapy>() {
							@Override
							public int compare(Therapy lhs, Therapy rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						// Therapy reuses the questionnaire list adapter but has its own
						// single-score graph.
						adapter = new QuestionnaireAdapter(Therapy);
						createTherapyGraph(Therapy);
					}
					break;
				default:
					Timber.d("Unknown item type");
				}

				// An adapter with zero items still replaces the list, with the empty view shown
				// above it. The response is cached only when an adapter was built.
				if (adapter != null) {
					mList.setAdapter(adapter);
					mEmptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
							: View.GONE);
					mData = data;
				} else {
					// Clearing the adapter removes rows from an earlier period, so stale data is
					// not left on screen.
					mList.setAdapter(null);
					mEmptyView.setVisibility(View.VISIBLE);
				}

				hideProgress();
			}
		}

		@Override
		public void onError(Throwable e, String message) {
			// Errors from this request and from the steps request are handled by the same routine.
			processHistoryRequestError(e, message);
		}
	};

	/**
	 * Handles the steps response, which carries a JSON list under "steps_history" instead of typed
	 * measurement data. It is parsed with the library's Gson factory.
	 */
	private CpmApi.OnCpmRequestResult mOnStepsRequestResult = new CpmApi.OnCpmRequestResult() {
		@Override
		public void onSuccess(Bundle data) {

			if (getActivity() != null) {

				// If the key is missing, Gson gets a null string and steps comes back null. That
				// leads to the empty view below.
				String stepsHistory = data.getString("steps_history");
				Gson gson = CpmLibGsonFactory.createGsonForMeasurements();
				List<StepsSum> steps = gson.fromJson(stepsHistory,
						new TypeToken<List<StepsSum>>() {
						}.getType());

				MHBaseAdapter adapter = null;

				if (steps != null) {
					// A bucket with a null start time rejects the whole response in the same way
					// as checkMeasurements.
					if (!checkSteps(steps)) {
						hideProgress();
						getActivity().finish();
						return;
					}
					// Newest bucket first, ordered by each bucket's start time.
					Collections.sort(steps, new Comparator<StepsSum>() {
						@Override
						public int compare(StepsSum lhs, StepsSum rhs) {
							return rhs.from.compareTo(lhs.from);
						}
					});
                    // The checked button decides how rows are merged and how the chart is built. A
                    // request for a single day checks the day button, so it is also treated as
                    // daily.
                    boolean dailySteps = (mRadioGroup.getCheckedRadioButtonId() == R.id.last_day);
					StepsAdapter.MergingTime mergingTime = dailySteps
                            ? StepsAdapter.MergingTime.By10Minutes : StepsAdapter.MergingTime.ByDay;
					// The copy is taken before the adapter gets the list, so the chart works from
					// the sorted buckets regardless of what the adapter does with its own list.
					List<StepsSum> stepsOriginal = new ArrayList<StepsSum>(steps);
					adapter = new StepsAdapter(steps, mergingTime);
                    // No chart is built for an empty result, so the previous chart view stays in
                    // the container.
                    if (stepsOriginal.size() > 0) {
                        createStepsGraph(stepsOriginal, dailySteps);
                    }
				}

				if (adapter != null) {
					// Tapping a row while the week is shown stores that row's time and checks the
					// day button. The radio listener then sees mDayTime above 0 and loads just
					// that day.
					adapter.setOnItemClickListener(new MHBaseAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(BaseMeasurement item) {
                            if (mRadioGroup.getCheckedRadioButtonId() == R.id.last_week) {
                                mDayTime = item.getTimeMillis();
                                mRadioBtnDay.setChecked(true);
                            }
						}
					});
					mList.setAdapter(adapter);
					mEmptyView
							.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
									: View.GONE);
					mData = data;
				} else {
					mList.setAdapter(null);
					mEmptyView.setVisibility(View.VISIBLE);
				}

				hideProgress();
			}
		}

		@Override
		public void onError(Throwable e, String message) {
			processHistoryRequestError(e, message);
		}
	};

	/**
	 * Plots one temperature series against time. It also collects the time and value bounds and
	 * the raw times for the x-axis labels, which feed createRenderer.
	 */
	private void createTemperatureGraph(List<Temperature> temperature) {
		TimeSeries ts = new TimeSeries("Temperature");
		// Sort data
		List<Temperature> tempOrder = new ArrayList<Temperature>(temperature);
		// The ascending copy keeps the caller's newest-first list for the adapter unchanged.
		Collections.sort(tempOrder, new Comparator<Temperature>() {
			@Override
			public int compare(Temperature lhs, Temperature rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		// The bounds start at the extreme values, so the first point sets them. With an empty list
		// they stay at these extremes.
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		float yMin = Float.MAX_VALUE;
		float yMax = Float.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Temperature temp : tempOrder) {
			DateTime dateTime = temp.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			if (yMin > temp.getTemperature())
				yMin = temp.getTemperature();
			if (yMax < temp.getTemperature())
				yMax = temp.getTemperature();
			ts.add(temp.getTime().toDate(), temp.getTemperature());
		}
		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

		// Labels are computed from every point's time, and createRenderer later attaches them as
		// custom x text labels.
		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		// Argument order is: one series colour, bounds, no y text labels, x labels, legend on,
		// default circle points, line drawn, default point size.
		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0] }, xMin, xMax, yMin, yMax, null,
				xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

    /**
     * Plots a single glucose series in the same way as the temperature graph.
     */
    private void createGlucoseGraph(List<Glucose> glucose) {
		TimeSeries ts = new TimeSeries("Glucose");
		// Sort data
		List<Glucose> glucoseOrder = new ArrayList<Glucose>(glucose);
        Collections.sort(glucoseOrder, new Comparator<Glucose>() {
			@Override
			public int compare(Glucose lhs, Glucose rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
        for (Glucose glucoseItem : glucoseOrder) {
			DateTime dateTime = glucoseItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

            if (yMin > glucoseItem.getGlucose())
                yMin = glucoseItem.getGlucose();
            if (yMax < glucoseItem.getGlucose())
                yMax = glucoseItem.getGlucose();

            ts.add(glucoseItem.getTime().toDate(), glucoseItem.getGlucose());
		}
		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin, xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(new int[] { GRAPH_COLORS[0] }, xMin,
                xMax, yMin, yMax, null, xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

    /**
     * Plots a single pulse series in the same way as the temperature graph.
     */
    private void createPulseGraph(List<Pulse> pulse) {
		TimeSeries ts = new TimeSeries("Pulse");
		// Sort data
		List<Pulse> pulseOrder = new ArrayList<Pulse>(pulse);
		Collections.sort(pulseOrder, new Comparator<Pulse>() {
			@Override
			public int compare(Pulse lhs, Pulse rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		float yMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Pulse pulseItem : pulseOrder) {
			DateTime dateTime = pulseItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			if (yMin > pulseItem.getPulse()) {
				yMin = pulseItem.getPulse();
			}
			if (yMax < pulseItem.getPulse())
				yMax = pulseItem.getPulse();
			ts.add(pulseItem.getTime().toDate(), pulseItem.getPulse());
		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0] }, xMin, xMax, yMin, yMax, null,
				xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Builds one series per result id found across all questionnaires, so each score gets its own
	 * line. Ids come from each item, so the set of lines depends on the data.
	 */
	private void createQuestionnaireGraph(List<? extends Questionnaire> questionnaire) {
		// Sort data
		List<Questionnaire> questionOrder = new ArrayList<>(
				questionnaire);
		Collections.sort(questionOrder, new Comparator<Questionnaire>() {
			@Override
			public int compare(Questionnaire lhs, Questionnaire rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		float yMin = Float.MAX_VALUE;
		float yMax = Float.MIN_VALUE;
		HashMap<String, TimeSeries> sortedTs = new HashMap<>();
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Questionnaire questionItem : questionOrder) {
			DateTime dateTime = questionItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			// Empty ids are skipped. Ids seen for the first time get a new series named after the
			// id.
			for (String id : questionItem.getResultIds()) {
				if (TextUtils.isEmpty(id))
					continue;
				TimeSeries ts = sortedTs.get(id);
				if (ts == null) {
					ts = new TimeSeries(id);
					sortedTs.put(id, ts);
				}
				// A score that cannot be calculated is logged and left out. Its time still counts
				// toward the x bounds and labels.
				try {
					double score = questionItem.getScore(id);
					ts.add(dateTime.toDate(), score);
					if (yMin > score)
						yMin = (float) score;
					if (yMax < score)
						yMax = (float) score;
				} catch (ItemNotCalculatedException e) {
					e.printStackTrace();
				}

			}
		}
		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

		// HashMap iteration order decides series order, and so which colour each id gets. It may
		// differ from the order the ids first appear.
		for (Map.Entry<String, TimeSeries> entry : sortedTs.entrySet()) {
			xyMultipleSeriesDataset.addSeries(entry.getValue());
		}

		// Colours are assigned by series position, using the palette first and random colours
		// beyond it.
		int[] colors = new int[xyMultipleSeriesDataset.getSeries().length];
		for (int i = 0; i < colors.length; i++)
			colors[i] = getGraphColor(i);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(colors, xMin, xMax,
                yMin, yMax, null, xLabels, true, null, true, -1);

		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Plots one therapy score per item. An item whose score cannot be calculated adds no point but
	 * still widens the x range and adds a label time.
	 */
	private void createTherapyGraph(List<? extends Therapy> therapy) {
		TimeSeries ts = new TimeSeries("Therapy");
		// Sort data
		List<Therapy> therapyOrder = new ArrayList<>(therapy);
		Collections.sort(therapyOrder, new Comparator<Therapy>() {
			@Override
			public int compare(Therapy lhs, Therapy rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Therapy therapyItem : therapyOrder) {
			DateTime dateTime = therapyItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

            try {
                double score = therapyItem.getScore();
                if (yMin > score)
                    yMin = (float) score;
                if (yMax < score)
                    yMax = (float) score;
                ts.add(therapyItem.getTime().toDate(), therapyItem.getScore());
            } catch (ItemNotCalculatedException e) {
                e.printStackTrace();
            }
		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0] }, xMin, xMax, yMin, yMax, null,
				xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);

	}

	/**
	 * Plots oxygen saturation as one series. Its bounds are kept as ints and widen to float when
	 * passed to createRenderer.
	 */
	private void createSPO2Graph(List<SpO2> spO2) {
		TimeSeries ts = new TimeSeries("SpO2");
		// Sort data
		List<SpO2> spO2Order = new ArrayList<SpO2>(spO2);
		Collections.sort(spO2Order, new Comparator<SpO2>() {
			@Override
			public int compare(SpO2 lhs, SpO2 rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (SpO2 spO2Item : spO2Order) {
			DateTime dateTime = spO2Item.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			if (yMin > spO2Item.getOxygenSaturation())
				yMin = spO2Item.getOxygenSaturation();
			if (yMax < spO2Item.getOxygenSaturation())
				yMax = spO2Item.getOxygenSaturation();

            ts.add(spO2Item.getTime().toDate(), spO2Item.getOxygenSaturation());
		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0] }, xMin, xMax, yMin, yMax, null,
				xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Plots a single weight series in the same way as the temperature graph.
	 */
	private void createWeightGraph(List<Weight> weight) {
		TimeSeries ts = new TimeSeries("Weight");
		// Sort data
		List<Weight> weightOrder = new ArrayList<Weight>(weight);
		Collections.sort(weightOrder, new Comparator<Weight>() {
			@Override
			public int compare(Weight lhs, Weight rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		float yMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Weight weightItem : weightOrder) {
			DateTime dateTime = weightItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			if (yMin > weightItem.getWeight())
				yMin = weightItem.getWeight();
			if (yMax < weightItem.getWeight())
				yMax = weightItem.getWeight();
			ts.add(weightItem.getTime().toDate(), weightItem.getWeight());
		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0] }, xMin, xMax, yMin, yMax, null,
				xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Plots systolic and diastolic values as two series that share one y range, coloured with the
	 * first two palette entries.
	 */
	private void createBloodPressureGraph(List<BloodPressure> bloodPressure) {
		TimeSeries tsSystolic = new TimeSeries("Systolic");
		TimeSeries tsDiastolic = new TimeSeries("Diastolic");
		// Sort data
		List<BloodPressure> bloodPressureOrder = new ArrayList<BloodPressure>(
				bloodPressure);
		Collections.sort(bloodPressureOrder, new Comparator<BloodPressure>() {
			@Override
			public int compare(BloodPressure lhs, BloodPressure rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (BloodPressure bpItem : bloodPressureOrder) {
			DateTime dateTime = bpItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			// Both values feed the same bounds, so the axis covers the lowest diastolic and the
			// highest systolic reading.
			if (yMin > bpItem.getSystolic())
				yMin = bpItem.getSystolic();
			if (yMax < bpItem.getSystolic())
				yMax = bpItem.getSystolic();

			if (yMin > bpItem.getDiastolic())
				yMin = bpItem.getDiastolic();
			if (yMax < bpItem.getDiastolic())
				yMax = bpItem.getDiastolic();

			tsSystolic.add(bpItem.getTime().toDate(), bpItem.getSystolic());
			tsDiastolic.add(bpItem.getTime().toDate(), bpItem.getDiastolic());
		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(tsSystolic);
		xyMultipleSeriesDataset.addSeries(tsDiastolic);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
                xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0], GRAPH_COLORS[1] }, xMin, xMax,
				yMin, yMax, null, xLabels, true, null, true, -1);

		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Maps each distinct location to a row index in order of first appearance and draws every
	 * visit as its own single-point series at that row. Points only, no lines and no legend.
	 */
	protected void createPresenceGraph(List<Presence> presence) {

        // Sort data

		List<Presence> presenceOrder = new ArrayList<Presence>(presence);
		Collections.sort(presenceOrder, new Comparator<Presence>() {
			@Override
			public int compare(Presence lhs, Presence rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});

		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;

		HashMap<String, Double> locations = new HashMap<String, Double>();
		int i = 0;
		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Presence presenceItem : presenceOrder) {

			DateTime dateTime = presenceItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			// The first location seen gets row 0 and the next new one row 1. A location string
			// that repeats reuses its row.
			if (!locations.containsKey(presenceItem.getLocation())) {
				locations.put(presenceItem.getLocation(), (double) i);
				i++;
			}

			// A new series is made per item. This is why the colour array below is sized from the
			// final series count.
			TimeSeries presenceSeries = new TimeSeries("Presence");
			DateTime t = presenceItem.getLastTime();
			presenceSeries.add(t != null ? t.toDate()
					: presenceItem.getTime().toDate(),
					locations.get(presenceItem.getLocation()));
			xyMultipleSeriesDataset.addSeries(presenceSeries);
		}
		// With a single location yMax would equal yMin. The range is widened to -1..1 so the axis
		// does not collapse to zero height.
		int yMin = 0;
		int yMax = locations.size() - 1;
		if (yMax == 0) {
			yMin = -1;
			yMax = 1;
		}

		// Every presence point gets the same palette colour.
		int[] colors = new int[xyMultipleSeriesDataset.getSeries().length];
		for (int k = 0; k < colors.length; k++)
			colors[k] = GRAPH_COLORS[0];

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		// The location map is passed as y text labels, so rows show location names and value
		// labels on the points are turned off.
		XYMultipleSeriesRenderer renderer = createRenderer(colors, xMin, xMax,
				yMin, yMax, locations, xLabels, false, null, false, -1);

		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Places each event on a row for its location, shifted down slightly per object. Events are
	 * grouped into one series per location:object pair and drawn as triangles without lines.
	 */
	private void createSafetyGraph(List<Safety> safety) {

		// Sort data
		List<Safety> safetyOrder = new ArrayList<Safety>(safety);
		Collections.sort(safetyOrder, new Comparator<Safety>() {
			@Override
			public int compare(Safety lhs, Safety rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});

		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;

		HashMap<String, Double> objects = new HashMap<String, Double>();
		HashMap<String, TimeSeries> safeties = new HashMap<String, TimeSeries>();
		HashMap<String, Double> locations = new HashMap<String, Double>();

		int i = 0;
		int j = 0;
		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Safety safetyItem : safetyOrder) {

			DateTime dateTime = safetyItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			String location = safetyItem.getLocation();
			if (!locations.containsKey(location)) {
				locations.put(location, (double) i);
				i++;
			}

			// A null object is counted under the empty name for its offset index. The series key
			// below still uses the raw value, so it reads "null" in that case.
			String objectName = safetyItem.getObject() == null ? ""
					: safetyItem.getObject();
			if (!objects.containsKey(objectName)) {
				objects.put(objectName, (double) j);
				j++;
			}

			TimeSeries safetySeries;

			Date date = safetyItem.getTime().toDate();
			// Each object index lowers the point by 0.05. For example, location row 2 with object
			// index 3 gives y = 2 − 0.15 = 1.85.
			double delta_y = 0.05 * objects.get(objectName);
			double y = locations.get(safetyItem.getLocation()) - delta_y;

            // Points with the same location and object join one series. The first point for a key
            // creates the series.
            String key = safetyItem.getLocation() + ":" + safetyItem.getObject();
            safetySeries = safeties.get(key);
            if (safetySeries != null) {
                safetySeries.add(date, y);
                continue;
            }

            safetySeries = new TimeSeries(key);
            safetySeries.add(date, y);
            safeties.put(key, safetySeries);
		}

        for (Map.Entry<String, TimeSeries> safetySeries : safeties.entrySet()) {
            xyMultipleSeriesDataset.addSeries(safetySeries.getValue());
        }

		// As in the presence graph, a single location widens the range to -1..1.
		float yMin = 0;
		float yMax = locations.size() - 1;
		if (yMax == 0) {
			yMin = -1;
			yMax = 1;
		}
		// Extra room below the lowest row leaves space for object offsets. The empty-named entry
		// added next is skipped by createRenderer when it writes labels.
		yMin -= 0.5;
		locations.put("", (double) yMin);

		int[] colors = new int[xyMultipleSeriesDataset.getSeries().length];
		for (int k = 0; k < colors.length; k++)
			colors[k] = getGraphColor(k);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin, xMax);

		// Uses a legend so the series can be told apart, triangles of size 10, no connecting
		// lines, and location names as y labels.
		XYMultipleSeriesRenderer renderer = createRenderer(colors, xMin, xMax,
                yMin, yMax, locations, xLabels, true, PointStyle.TRIANGLE, false, 10f);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Holds the largest flexion and extension angles of one record together with its time. Both
	 * angles start at 0.
	 */
	private static class MaxTkaValue {
		int maxFlexionAngle;
		int maxExtensionAngle;
		DateTime time;
	}

	/**
	 * Reduces each record to its maximum flexion and maximum extension over all sets, then plots
	 * the two maxima as separate series against time.
	 */
	private void createTkaGraph(List<Tka> tka) {

		TimeSeries tsFlexion;
		tsFlexion = new TimeSeries("Max Flexion Angle");

		TimeSeries tsExtension;
		tsExtension = new TimeSeries("Max Extension Angle");


		List<Tka> tkaOrder = new ArrayList<>(tka);
		Collections.sort(tkaOrder, new Comparator<Tka>() {
			@Override
			public int compare(Tka lhs, Tka rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});

		List<MaxTkaValue> tkaMax = new ArrayList<>(tkaOrder.size());

		for (Tka tkaItem : tkaOrder) {
			MaxTkaValue avg = new MaxTkaValue();
			avg.time = tkaItem.getTime();
			ExerciseReport report = tkaItem.getExerciseReport();
			if (report != null &&
					report.set != null) {
				// Scans every set for the largest value of each angle separately, so the two
				// maxima may come from different sets. A record with no report or no sets plots 0
				// for both.
				for (Set item : report.set) {
					if (item.maxExtensionAngle > avg.maxExtensionAngle)
						avg.maxExtensionAngle = item.maxExtensionAngle;
					if (item.maxFlexionAngle > avg.maxFlexionAngle)
						avg.maxFlexionAngle = item.maxFlexionAngle;
				}

			}
			tkaMax.add(avg);
		}

		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		float yMin = Float.MAX_VALUE;
		float yMax = Float.MIN_VALUE;

		List<DateTime> timesLabels = new ArrayList<>();

		// The bounds span both series so the two lines share one y scale.
		for (MaxTkaValue maxTkaItem : tkaMax) {
			DateTime dateTime = maxTkaItem.time;
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			if (yMin > maxTkaItem.maxFlexionAngle)
				yMin = maxTkaItem.maxFlexionAngle;
			if (yMax < maxTkaItem.maxFlexionAngle) {
				yMax = maxTkaItem.maxFlexionAngle;
			}

			if (yMin > maxTkaItem.maxExtensionAngle)
				yMin = maxTkaItem.maxExtensionAngle;
			if (yMax < maxTkaItem.maxExtensionAngle) {
				yMax = maxTkaItem.maxExtensionAngle;
			}

			tsFlexion.add(maxTkaItem.time.toDate(), maxTkaItem.maxFlexionAngle);
			tsExtension.add(maxTkaItem.time.toDate(), maxTkaItem.maxExtensionAngle);

		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(tsFlexion);
		xyMultipleSeriesDataset.addSeries(tsExtension);

		HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin,
				xMax);

		XYMultipleSeriesRenderer renderer = createRenderer(
				new int[] { GRAPH_COLORS[0], GRAPH_COLORS[1] }, xMin, xMax,
				yMin, yMax, null, xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Plots timed up-and-go durations in seconds, with custom y labels produced by the library's
	 * formatter.
	 */
	private void createTugGraph(List<Tug> tug) {
		TimeSeries ts = new TimeSeries("TUG");
		// Sort data
		List<Tug> tugOrder = new ArrayList<Tug>(tug);
		Collections.sort(tugOrder, new Comparator<Tug>() {
			@Override
			public int compare(Tug lhs, Tug rhs) {
				return lhs.getTime().compareTo(rhs.getTime());
			}
		});
		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		float yMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (Tug tugItem : tugOrder) {
			DateTime dateTime = tugItem.getTime();
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();
			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			long d = tugItem.getDuration();
			// A null unit is treated like "ms" and divided into whole seconds. For example, 12 750
			// becomes 12. Other units are plotted as given.
			if (tugItem.getUnit() == null || tugItem.getUnit().equals("ms"))
				d /= 1000;
			if (yMin > d)
				yMin = d;
			if (yMax < d)
				yMax = d;
			ts.add(tugItem.getTime().toDate(), d);
		}

		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
		xyMultipleSeriesDataset.addSeries(ts);

        HashMap<String, Double> xLabels = getXAxisTextLabels(timesLabels, xMin, xMax);

        HashMap<String, Double> yLabels = new HashMap<String, Double>();

		if (tugOrder.size() > 0) {
            // The aim is about ten labels. For example, yMin 8 and yMax 38 give a step of 3, so
            // labels run 8, 11, …, 38.
            int step = (int) ((yMax - yMin) / 10);
            if (step > 0) {
                for (int i = (int) yMin; i <= yMax; i += step) {
                    yLabels.put(Tug.getStringRepresentation(i, "s"), (double) i);
                }
            } else {
                // When the range is under 10, the step truncates to 0, and only the lowest and
                // highest values are labelled.
                yLabels.put(Tug.getStringRepresentation((long) yMin, "s"), (double) yMin);
                yLabels.put(Tug.getStringRepresentation((long) yMax, "s"), (double) yMax);
            }
		}

		XYMultipleSeriesRenderer renderer = createRenderer(new int[] { GRAPH_COLORS[0] }, xMin, xMax, yMin,
                yMax, yLabels, xLabels, true, null, true, -1);
		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Builds the renderer shared by most charts: one series renderer per colour, the styling, axes
	 * padded around the data bounds, and custom x and optional y text labels. The margins are
	 * sized to fit the longest labels.
	 */
	@NonNull
	private XYMultipleSeriesRenderer createRenderer(int[] colors, long xMin,
													long xMax, float yMin, float yMax,
													HashMap<String, Double> yMagnitude,
													HashMap<String, Double> xLabels, boolean showlegend,
													PointStyle pointStyle, boolean displayChartLine, float pointSize) {
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(
				colors.length);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, GRAPH_LABEL_TEXT_SIZE, dm);
        float legendSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm);
		float axesTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm);

		for (int color : colors) {
			XYSeriesRenderer renderer = new XYSeriesRenderer();

            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
   			renderer.setLineWidth(lineWidth);

			renderer.setColor(color);
			renderer.setDisplayBoundingPoints(true);
			if (pointStyle != null) {
				renderer.setPointStyle(pointStyle);
			} else {
				renderer.setPointStyle(PointStyle.CIRCLE);
			}
            if (pointSize > 0) {
                renderer.setPointSize(pointSize);
            }
            renderer.displayChartLine(displayChartLine);
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
			renderer.setPointStrokeWidth(strokeWidth);
			renderer.setChartValuesTextSize(axesTextSize);
            // Value labels are drawn on the points only when no custom y labels are given, because
            // with text rows the numeric value would not mean anything to the reader.
            renderer.setDisplayChartValues(yMagnitude == null);
			renderer.setChartValuesFormat(new DecimalFormat("##.##"));

			mRenderer.addSeriesRenderer(renderer);
		}

		mRenderer.setAxisTitleTextSize(textSize);
		mRenderer.setLabelsTextSize(textSize);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setMarginsColor(0xffeeeeee);
		mRenderer.setBackgroundColor(0xffeeeeee);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setAxesColor(Color.BLACK);
		mRenderer.setGridColor(0xffaaaaaa);
        // The number of automatic x labels depends on the container width, so this should run
        // after layout, when the width is known.
        mRenderer.setXLabels(calculateNumberXLabels(textSize));
		mRenderer.setShowGrid(true);
		mRenderer.setExternalZoomEnabled(true);
        float yLabelsPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        mRenderer.setYLabelsPadding(yLabelsPadding);
		mRenderer.setShowTickMarks(true);

		mRenderer.setShowLegend(showlegend);
		if (showlegend) {
			mRenderer.setLegendTextSize(legendSize);

			// Calculate legend height
			Paint p1 = new Paint();
			p1.setTextSize(legendSize);
			Rect rect = new Rect();
			// The height of a capital "A" at legend size is used as the legend height.
			p1.getTextBounds("A", 0, 1, rect);
			int height = rect.height();
			mRenderer.setLegendHeight(height);
		}
		mRenderer.setFitLegend(true);
		mRenderer.setClickEnabled(true);

        // The x range is padded by a twentieth on each side. The y range gets a twentieth below
        // and a tenth above. For example, x 1000..3000 becomes 900..3100, and y 60..100 becomes
        // 58..104.
        mRenderer.setXAxisMin(xMin - (xMax - xMin) / 20);
        mRenderer.setXAxisMax(xMax + (xMax - xMin) / 20);
        mRenderer.setYAxisMin(yMin - (yMax - yMin) / 20);
        mRenderer.setYAxisMax(yMax + (yMax - yMin) / 10);

        mRenderer.setPreferXTextLabels(true);

        // Calculate x label height
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        // Adds each non-empty x label and measures its height when laid out over several lines.
        // The bottom margin becomes the tallest label plus 10 dp, replacing the 20 dp default.
        if (xLabels != null) {
            float maxLabelHeight = -1;
            float bottomMarginPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
            Paint textPaint = new Paint();
            textPaint.setTextSize(textSize);
            TextPaint textPaintTP = new TextPaint(textPaint);
            for (Map.Entry<String, Double> entry : xLabels.entrySet()) {
                String textLabel = entry.getKey();
                if (TextUtils.isEmpty(textLabel))
                    continue;

                mRenderer.addXTextLabel(entry.getValue(), textLabel);

                StaticLayout layout = new StaticLayout(textLabel, textPaintTP,
                        Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL,
                        1.0f, 0.0f, true);
                int textHeight = layout.getHeight();
                if (maxLabelHeight < 0 || textHeight > maxLabelHeight) {
                    maxLabelHeight = textHeight;
                }
            }

            if (maxLabelHeight >= 0) {
                bottomMargin = (int) (maxLabelHeight + bottomMarginPadding);
            }
        }

        // Calculate y label width
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        // With text y labels, numeric y labels are turned off. The left margin is sized to the
        // widest label plus the padding, instead of the 40 dp default.
        if (yMagnitude != null) {
            mRenderer.setYLabels(0);
            int maxLabelWidth = -1;
            float leftMarginPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
            Paint textPaint = new Paint();
            textPaint.setTextSize(textSize);
            Rect textBounds = new Rect();
            for (Map.Entry<String, Double> entry : yMagnitude.entrySet()) {
                String textLabel = entry.getKey();
                if (TextUtils.isEmpty(textLabel))
                    continue;

                mRenderer.addYTextLabel(entry.getValue(), textLabel);

                textPaint.getTextBounds(textLabel, 0, textLabel.length(), textBounds);
                int textWidth = textBounds.width();
                if (maxLabelWidth < 0 || textWidth > maxLabelWidth) {
                    maxLabelWidth = textWidth;
                }
            }

            if (maxLabelWidth >= 0) {
                leftMargin = (int) (maxLabelWidth + yLabelsPadding + leftMarginPadding);
            }
        }

        if (showlegend) {
            bottomMargin += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        }

        // The array is in top, left, bottom, right order. The top and right margins are fixed at
        // 28 dp.
        mRenderer.setMargins(new int[] {
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm),
                leftMargin,
                bottomMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm)});
		return mRenderer;
	}

	/**
	 * Builds the renderer for daily steps. Charts built here zoom and pan only horizontally, keep
	 * fixed 10-minute padding on the time axis, and can place a second series' y axis on the right
	 * when more than one colour is given.
	 */
	@NonNull
	@SuppressWarnings("deprecation")
	private XYMultipleSeriesRenderer createDailyStepsRenderer(int[] colors, long xMin,
			long xMax, float yMin, float yMax, HashMap<String, Double> yMagnitude,
			HashMap<Double, String> xLabels, boolean showlegend) {
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(
				colors.length);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, GRAPH_LABEL_TEXT_SIZE, dm);
		float legendSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm);
		float axesTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm);

		for (int color : colors) {
			XYSeriesRenderer renderer = new XYSeriesRenderer();
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
			renderer.setLineWidth(lineWidth);

			renderer.setColor(color);
			renderer.setDisplayBoundingPoints(true);
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
			renderer.setPointStrokeWidth(strokeWidth);
			renderer.setChartValuesTextSize(axesTextSize);
			renderer.setChartValuesFormat(new DecimalFormat("##.##"));
			renderer.setPointStyle(PointStyle.CIRCLE);
            renderer.setDisplayChartValues(true);
			renderer.setPointSize(3);

			mRenderer.addSeriesRenderer(renderer);
		}

		mRenderer.setAxisTitleTextSize(textSize);
		mRenderer.setLabelsTextSize(textSize);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, GRAPH_COLORS[0]);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setMarginsColor(0xffeeeeee);
		mRenderer.setBackgroundColor(0xffeeeeee);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setAxesColor(Color.BLACK);
		mRenderer.setGridColor(0xffaaaaaa);
		// Only vertical grid lines are drawn, at the custom x labels, which for daily steps fall
		// every 10 minutes.
		mRenderer.setShowGridX(true);
        mRenderer.setShowGridY(false);
        mRenderer.setShowCustomTextGridX(true);
        mRenderer.setShowCustomTextGridY(false);
		mRenderer.setClickEnabled(false);

       	// Zooming and panning are horizontal only. The pan limits below keep the view within the
       	// data plus 10 minutes on each side.
       	mRenderer.setZoomEnabled(true, false);
        mRenderer.setPanEnabled(true, false);

        // The 10 minutes match one steps bucket, so the first and last points do not sit on the
        // chart edges.
        long xMinLimit = xMin - 10 * 60 * 1000;
		long xMaxLimit = xMax + 10 * 60 * 1000;
        mRenderer.setPanLimits(new double[] { xMinLimit, xMaxLimit,
                                 yMin, yMax });

        float yLabelsPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        mRenderer.setYLabelsPadding(yLabelsPadding, 0);
		mRenderer.setShowTickMarks(true);

		mRenderer.setShowLegend(showlegend);
		if (showlegend) {
			mRenderer.setLegendTextSize(legendSize);

			// Calculate legend height
			Paint p1 = new Paint();
			p1.setTextSize(legendSize);
			Rect rect = new Rect();
			p1.getTextBounds("A", 0, 1, rect);
			int height = rect.height();
			mRenderer.setLegendHeight(height);
		}
		mRenderer.setFitLegend(true);
        // The same 10-minute padding is applied to the visible axis as to the pan limits.
        xMin = xMin - 10 * 60 * 1000;
        xMax = xMax + 10 * 60 * 1000;
        mRenderer.setXAxisMin(xMin);
        mRenderer.setXAxisMax(xMax);
        mRenderer.setYAxisMin(yMin - (yMax - yMin) / 20);
        mRenderer.setYAxisMax(yMax + (yMax - yMin) / 10);

        mRenderer.setPreferXTextLabels(true);

        // Calculate x label height
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        if (xLabels != null) {
            float maxLabelHeight = -1;
            float bottomMarginPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
            Paint textPaint = new Paint();
            textPaint.setTextSize(textSize);
            TextPaint textPaintTP = new TextPaint(textPaint);
            for (Map.Entry<Double, String> entry : xLabels.entrySet()) {
                String textLabel = entry.getValue();
                // Every tick is added, even one with an empty label, so its grid line is still
                // drawn. Only labelled ticks count toward the margin height.
                mRenderer.addXTextLabel(entry.getKey(), textLabel);
                if (TextUtils.isEmpty(textLabel))
                    continue;

                StaticLayout layout = new StaticLayout(textLabel, textPaintTP,
                        Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL,
                        1.0f, 0.0f, true);
                int textHeight = layout.getHeight();
                if (maxLabelHeight < 0 || textHeight > maxLabelHeight) {
                    maxLabelHeight = textHeight;
                }
            }

            if (maxLabelHeight >= 0) {
                bottomMargin = (int) (maxLabelHeight + bottomMarginPadding);
            }
        }

        // Calculate right y label width
        int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        // The right-hand axis, its label colour and its text labels are set up only when a second
        // series colour exists. Otherwise the right margin stays at 40 dp.
        if (colors.length > 1) {
            mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
            mRenderer.setYLabelsColor(1, GRAPH_COLORS[1]);
            mRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
            mRenderer.setGridColor(0xffaaaaaa, 1);
            mRenderer.setYLabelsPadding(-yLabelsPadding, 1);

            if (yMagnitude != null) {
                mRenderer.setYLabels(yMagnitude.size(), 1);
                int maxLabelWidth = -1;
                float leftMarginPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                Paint textPaint = new Paint();
                textPaint.setTextSize(textSize);
                Rect textBounds = new Rect();
                for (Map.Entry<String, Double> entry : yMagnitude.entrySet()) {
                    String textLabel = entry.getKey();
                    if (TextUtils.isEmpty(textLabel))
                        continue;

                    mRenderer.addYTextLabel(entry.getValue(), textLabel, 1);

                    textPaint.getTextBounds(textLabel, 0, textLabel.length(), textBounds);
                    int textWidth = textBounds.width();
                    if (maxLabelWidth < 0 || textWidth > maxLabelWidth) {
                        maxLabelWidth = textWidth;
                    }
                }

                if (maxLabelWidth >= 0) {
                    rightMargin = (int) (maxLabelWidth + yLabelsPadding + leftMarginPadding);
                }
            }
        }

        if (showlegend) {
            bottomMargin += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        }

        mRenderer.setMargins(new int[] {
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm),
                bottomMargin,
                rightMargin});
		return mRenderer;
	}

    /**
     * Estimates how many x labels fit by dividing the width by 1.5 times the width of a sample
     * text. For example, 1080 px wide with a 50 px sample gives 1080 / 75 = 14 labels.
     */
    protected int calculateNumberXLabels(float textSize) {
        // The list width is used when the chart container has not been laid out yet and reports 0.
        int width = mGraphContainer.getWidth() > 0 ? mGraphContainer.getWidth() : mList.getWidth();
        Paint p = new Paint();
        p.setTextSize(textSize);
        float xLabelWidth = p.measureText("LLL, dd");
        return (int) (width / (1.5 * xLabelWidth));
    }

	/**
	 * Plots step sums over time. Daily data uses 10-minute ticks and the daily renderer. Weekly
	 * data uses the thinned labels and the shared renderer.
	 */
	protected void createStepsGraph(List<StepsSum> steps, final boolean isDaily) {

		List<StepsSum> stepsOriginal = new ArrayList<StepsSum>(steps);
		TimeSeries tsOriginal;
		tsOriginal = new TimeSeries(isDaily ? "Steps by 10 minutes" : "Steps");
		
		Collections.sort(stepsOriginal, new Comparator<StepsSum>() {
			@Override
			public int compare(StepsSum lhs, StepsSum rhs) {
				return lhs.from.compareTo(rhs.from);
			}
		});

		long xMin = Long.MAX_VALUE;
		long xMax = Long.MIN_VALUE;
		int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;
		List<DateTime> timesLabels = new ArrayList<DateTime>();
		for (StepsSum stepsItem : stepsOriginal) {

			// Each daily bucket is drawn at its end time, 10 minutes after its start. Weekly
			// buckets are drawn at their start.
			DateTime dateTime = isDaily ? stepsItem.from.plusMinutes(10) : stepsItem.from;
			timesLabels.add(dateTime);
			long time = dateTime.getMillis();

			if (xMin > time)
				xMin = time;
			if (xMax < time)
				xMax = time;

			if (yMin > stepsItem.sum)
				yMin = stepsItem.sum;
			if (yMax < stepsItem.sum)
				yMax = stepsItem.sum;

            // A bucket with no last measurement still affects the bounds and labels but adds no
            // point.
            if (stepsItem.lastMeasurement != null) {
			    tsOriginal.add(dateTime.toDate(), stepsItem.sum);
            }
		}
		XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();
        xyMultipleSeriesDataset.addSeries(tsOriginal);

		XYMultipleSeriesRenderer renderer;
		if (isDaily) {

			// Ticks are built in the zone of the earliest bucket, so whole hours line up with that
			// zone. The default zone is used when the list is empty.
			HashMap<Double, String> xLabelsSteps = getDailyStepsXAxisTextLabels(
					stepsOriginal.size() > 0 ? stepsOriginal.get(0).from.getZone() :
							DateTimeZone.getDefault(), xMin, xMax);

			renderer = createDailyStepsRenderer(new int[] { GRAPH_COLORS[0] },
					xMin, xMax, yMin, yMax, null, xLabelsSteps, true);
		} else {
			HashMap<String, Double> xLabelsSteps = getXAxisTextLabels(timesLabels, xMin, xMax);

			renderer = createRenderer(new int[] { GRAPH_COLORS[0] },
					xMin, xMax, yMin, yMax, null, xLabelsSteps, true, null, true, -1);
		}

		doCreateGraph(renderer, xyMultipleSeriesDataset);
	}

	/**
	 * Shows at most one loading dialog. A second call while one is showing does nothing.
	 */
	protected void showProgress() {
		if (mProgressFragment == null) {
            String message = getString(R.string.loading);
			mProgressFragment = ProgressDialogFragment.newInstance(message);
			mProgressFragment.show(getFragmentManager(),
					ProgressDialogFragment.class.getSimpleName());
		}
	}

	/**
	 * Clearing the field lets the next showProgress create a fresh dialog.
	 */
	protected void hideProgress() {
		if (mProgressFragment != null) {
			mProgressFragment.dismiss();
			mProgressFragment = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.measurements_history, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The item shows the mode it would switch to: the list title and icon while in graph mode,
		// and the graph ones otherwise.
		MenuItem historyModeItem = menu.findItem(R.id.history_mode);
		historyModeItem.setTitle(mGraphMode ? R.string.list_mode
				: R.string.graph_mode);
		historyModeItem.setIcon(mGraphMode ? R.drawable.list_icon
				: R.drawable.graph_icon);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.history_mode:
			// The switcher has two children, so showNext moves between list and graph.
			// Invalidating the menu refreshes the toggle's title and icon.
			mGraphMode = !mGraphMode;
			mModeSwitcher.showNext();
			getActivity().invalidateOptionsMenu();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Returns false at the first item with no time, after showing a toast. An empty list passes.
	 */
	protected boolean checkMeasurements(List<? extends BaseMeasurement> measurements) {
		for (BaseMeasurement measurement : measurements) {
			if (measurement.getTime() == null) {
                Utils.showInUIThread(R.string.msg_data_not_correct, Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}

	/**
	 * The same check as checkMeasurements, applied to the start time of each steps bucket.
	 */
	protected boolean checkSteps(List<StepsSum> steps) {
		for (StepsSum stepSum : steps) {
			if (stepSum.from == null) {
                Utils.showInUIThread(R.string.msg_data_not_correct, Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives the smallest gap between labelled times so that the estimated label count spans the
	 * range. For example, 24 hours over 12 labels gives 2 hours.
	 */
	private long calculateMinDelta(long xMin, long xMax, float textSize) {
		return (xMax - xMin) / calculateNumberXLabels(textSize);
	}

	/**
	 * The chart view replaces whatever chart the container held before, so only the newest graph
	 * is shown.
	 */
	protected void doCreateGraph(XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset xyMultipleSeriesDataset) {
		GraphicalView timeChart = ChartFactory.getTimeChartView(getActivity(),
				xyMultipleSeriesDataset, renderer, TIME_FORMAT);

		mGraphContainer.removeAllViews();
		mGraphContainer.addView(timeChart);
	}

	/**
	 * Picks a subset of the given times as x-axis text, skipping any time closer than the minimum
	 * gap to the last picked one. The result maps label text to its position in milliseconds.
	 */
	protected HashMap<String, Double> getXAxisTextLabels(List<DateTime> labels, long xMin, long xMax) {

		// Sorts the caller's list in place so the gap check runs in time order.
		Collections.sort(labels, new Comparator<DateTime>() {
			@Override
			public int compare(DateTime lhs, DateTime rhs) {
				return lhs.compareTo(rhs);
			}
		});

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                GRAPH_LABEL_TEXT_SIZE, getResources().getDisplayMetrics());
        long minDelta = calculateMinDelta(xMin, xMax, textSize);
		long lastTime = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
		HashMap<String, Double> result = new HashMap<String, Double>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < labels.size(); i++) {
			sb.setLength(0);
			DateTime time = labels.get(i);
			long millis = time.getMillis();
			// lastTime starts at 0, so the first positive time passes unless it is nearer the
			// epoch than the gap. Later times must be at least minDelta past the last label.
			if (millis > lastTime
					&& Math.abs(millis - lastTime) >= minDelta) {

                String timezoneOffsetStr = TimeUtils.getTimezoneOffsetString(time);
                // Moving the fields into the default zone makes the formatter print the
                // measurement's own wall-clock time. The offset line then shows which zone it came
                // from.
                sb.append(sdf.format(time.withZoneRetainFields(null).toDate()));
                if (!TextUtils.isEmpty(timezoneOffsetStr))
                    sb.append('\n').append(timezoneOffsetStr);

                lastTime = millis;
				// Keys are the label text, so two times with identical text keep only the later
				// position.
				result.put(sb.toString(), (double) millis);
			}
		}
		return result;
	}

    /**
     * Builds a tick every 10 minutes from the hour at or before xMin until past xMax. Only ticks
     * on whole hours get text, and the others map to empty strings.
     */
    protected HashMap<Double, String> getDailyStepsXAxisTextLabels(DateTimeZone zone, long xMin, long xMax) {
        List<DateTime> labels = new ArrayList<DateTime>();
        // Truncating to the hour lines the ticks up with the clock. For example, an xMin of 09:37
        // starts the ticks at 09:00.
        DateTime time = new DateTime(xMin, zone).withMillisOfSecond(0).withSecondOfMinute(0)
                .withMinuteOfHour(0);
        labels.add(time);
        // The loop always adds at least one tick after the start, and its last tick is the first
        // one not before xMax.
        do {
            time = time.plusMinutes(10);
            labels.add(time);
        } while (time.isBefore(xMax));

        SimpleDateFormat sdf = new SimpleDateFormat(DAILY_TIME_FORMAT,
                Locale.getDefault());

        HashMap<Double, String> result = new HashMap<Double, String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            sb.setLength(0);
            DateTime t = labels.get(i);
            long millis = t.getMillis();
            // Ticks off the hour keep an empty label, so the renderer draws only their grid line.
            if (t.getMinuteOfHour() == 0) {
                sb.append(sdf.format(t.withZoneRetainFields(null).toDate()));
            }

            result.put((double) millis, sb.toString());
        }
        return result;
    }

	/**
	 * The package to bind comes from a string resource, so it can vary by build without code
	 * changes.
	 */
	protected String getCPMPackage() {
		return getString(R.string.cpm_package);
	}

	/**
	 * Before the list measures, row height is set to a fifth of its width. For example, 1080 px
	 * wide gives 216 px rows. Nothing changes until an adapter is set.
	 */
	@Override
	public void onPreOnMeasure(int widthSpec, int heightSpec) {
		RecyclerView.Adapter adapter = mList.getAdapter();
		if (adapter != null) {
			int width = View.MeasureSpec.getSize(widthSpec);
			int height = (int) (0.2 * width);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height);
			((MHBaseAdapter) adapter).setChildLayoutParams(lp);
		}
	}
	/**
	 * Logs the failure and shows a message in the empty view. The exception's message is
	 * preferred, then the given text. If both are empty, the current text is kept.
	 */
	protected void processHistoryRequestError(Throwable e, String s) {
		Timber.e(e, s);
		String message = e.getMessage();
		if (TextUtils.isEmpty(message))
			message = s;
		if (!TextUtils.isEmpty(message)) {
			mEmptyView.setText(message);
		}
		mEmptyView.setVisibility(View.VISIBLE);
		hideProgress();
	}
    /**
     * Returns the palette colour for the first twelve indexes. Higher indexes get a new random
     * colour on each call, so they may differ every time a chart is built.
     */
    protected int getGraphColor(int index) {
        int color;
        if (index < GRAPH_COLORS.length)
            color = GRAPH_COLORS[index];
        else {
            Random r = new Random();
            color = Color.rgb(r.nextInt(), r.nextInt(), r.nextInt());
        }
        return color;
    }
}
