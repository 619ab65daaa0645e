/*
 * Shows a patient's care-plan measurements as a grid of cards, each with an icon, latest value and
 * timestamp. emulateData rebuilds the card list from the stored care plan with placeholder text,
 * and updateReadings and updateStepsReadings later find those cards by category, overwrite their
 * text and date, and refresh them by position, so the list has to exist before readings arrive.
 * Tapping an icon starts an external measurement picker; for survey and therapy cards a file may
 * first be downloaded, and a broadcast receiver waits for the download before launching. Tapping a
 * card opens the history screen. Permissions read from the stored credentials decide whether cards
 * appear, react to taps or open reports, and the host layout's pre-measure callback chooses one or
 * two columns.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.ui.MeasurementsHistoryActivity;
import com.bratevik.carecontrol.ui.widget.MyFrameLayout;
import com.bratevik.carecontrol.ui.widget.PanelLayout;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.CpmUtils;
import com.bratevik.carecontrol.utils.QuestionnaireUtil;
import com.bratevik.carecontrol.utils.TimeUtils;
import com.bratevik.carecontrol.utils.ViewUtils;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.MeasurementsUtils;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.careplan.CarePlan;
import com.bratevik.cpm.lib.model.careplan.CarePlanItem;
import com.bratevik.cpm.lib.model.careplan.GenericPlan;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpm.lib.model.careplan.SurveyPlan;
import com.bratevik.cpm.lib.model.careplan.SurveyPlanItem;
import com.bratevik.cpm.lib.model.careplan.TherapyPlanItem;
import com.bratevik.cpm.lib.model.careplan.ThreapyPlan;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.cpm.lib.model.tka.ExerciseReport;
import com.bratevik.cpm.lib.model.tka.Set;
import com.bratevik.libcommon.ui.widget.AutoResizeTextView;
import com.bratevik.libcommon.utils.DateTimeSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * Registers itself with the containing MyFrameLayout in onCreateView and removes itself in
 * onDestroyView, so onPreOnMeasure can set the grid's column count from the size the container is
 * about to be measured with.
 */
public class ReadingsGridFragment extends Fragment implements MyFrameLayout.OnLayoutListener {

    /**
     * Argument key under which newInstance stores the readings Bundle unchanged.
     */
    public static final String KEY_READINGS = "readings";
    /**
     * Argument key for the Steps value, which is stored as a Gson JSON string rather than as an
     * object and is parsed back in onCreate.
     */
    public static final String KEY_STEPS = "steps";

    /**
     * Fully qualified class name that startProviderChooserActivity looks for among this package's
     * declared activities before falling back to another package.
     */
    public static final String SENSOR_PROVIDER_CHOOSER_ACTIVITY = "com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity";

    private static final String KEY_PATIENT_TOKEN = "key_token";
    private static final String SIRONA_PACKAGE = "com.shimmerresearch.sironalite";
    /**
     * Request code passed to startActivityForResult and compared in onActivityResult to recognise
     * a finished measurement.
     */
    public static final int REQUEST_CODE_MEASURE = 1001;

    /**
     * Formats every card timestamp as month/day/year with a 24-hour clock; the timezone offset is
     * appended as a separate string after a space.
     */
    private final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm");
    private final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy");

    /**
     * Joins a numeric measurement type and its subtype into one key, e.g. 14 and "Knee" give
     * "14=//=Knee"; it holds no regex metacharacters, so String.split in emulateData treats it
     * literally.
     */
    public static final String SEPARATOR = "=//=";
    /**
     * Placeholder value for a card with no reading yet; updateData uses it to recognise cards
     * whose shown values should be carried over.
     */
    public static final String DEFAULT_MEASURE_TEXT = "----";
    /**
     * Placeholder date for a card with no reading yet.
     */
    public static final String DEFAULT_DATE_TEXT = "";

    /**
     * Static, so once alignTextSizes measures a size it is shared by every instance in the
     * process; -1 means not measured yet.
     */
    private static float mValueTextSize = -1;
    private static float mDateTextSize = -1;

    private PanelLayout mPanelView;
    private PanelAdapter mAdapter;
    private TextView mEmptyView;

    private Bundle mReadings;
    private Steps mSteps;

    /**
     * Bound to ApiService; started in onStart and asked to stop in onStop, so it runs only while
     * the fragment is started.
     */
    private SpiceManager mSpiceManager = new SpiceManager(ApiService.class);
    private ViewGroup mContainer;
    private String mPatientToken;
    /**
     * Runs the delayed needUpdate call from onActivityResult on the thread that created the
     * fragment.
     */
    private Handler mMainThreadHandler = new Handler();
    private ReadingsFragmentListener mListener;

    /**
     * Builds the fragment with the patient token and optional data; readings are stored as-is,
     * while steps are turned into JSON with the measurements Gson so onCreate can read them back
     * with the same configuration.
     */
    public static ReadingsGridFragment newInstance(String patientToken, @Nullable Bundle readings, @Nullable Steps steps) {

        ReadingsGridFragment fragment = new ReadingsGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PATIENT_TOKEN, patientToken);
        if (readings != null) {
            args.putBundle(KEY_READINGS, readings);
        }
        if (steps != null) {
            Gson gson = CpmLibGsonFactory.createGsonForMeasurements();
            String stepsJson = gson.toJson(steps);
            args.putString(KEY_STEPS, stepsJson);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment from its
     * saved arguments.
     */
    public ReadingsGridFragment() {
        super();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainThreadHandler = new Handler();

        // Assumes arguments were set by newInstance; nothing here handles a fragment built without
        // them.
        Bundle args = getArguments();
        mPatientToken = args.getString(KEY_PATIENT_TOKEN);

        mReadings = args.getBundle(KEY_READINGS);
        // When no steps were passed the string is null, and Gson returns null for it, so mSteps
        // stays null and onCreateView skips updateStepsReadings.
        String stepsJson = args.getString(KEY_STEPS);
        Gson gson = CpmLibGsonFactory.createGsonForMeasurements();
        mSteps = gson.fromJson(stepsJson, Steps.class);

        // Runs the questionnaire cleanup once per fragment creation, before any card can be tapped
        // to open a questionnaire.
        QuestionnaireUtil.cleanupQuestionnaires(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mContainer = container;
        View view = inflater.inflate(R.layout.fragment_patient_readings_grid, container, false);

        mPanelView = (PanelLayout) view.findViewById(R.id.panel);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        // Starting column count only; onPreOnMeasure replaces it once the container's size and the
        // item count are known.
        int spanCount = 2;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setAutoMeasureEnabled(false);
        mPanelView.setLayoutManager(layoutManager);

        // Picks the empty-view message by permission: without view rights getItemCount returns 0,
        // so the empty view shows the "no permissions" text instead of the empty care plan text.
        AccountCredential credential = CcPrefUtil.getCredentials();
        if (credential != null && credential.canViewMeasurements()) {
            mEmptyView.setText(R.string.care_plan_is_empty);
        } else {
            mEmptyView.setText(R.string.no_permissions_to_view_vitals);
        }

        mAdapter = new PanelAdapter();
        mPanelView.setAdapter(mAdapter);

        // Turning off change animations makes notifyItemChanged rebind a card in place, without a
        // cross-fade, each time a reading arrives.
        RecyclerView.ItemAnimator itemAnimator = mPanelView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        // The container passed to onCreateView must be a MyFrameLayout; any other parent makes
        // this cast throw.
        MyFrameLayout myFrameLayout = (MyFrameLayout) mContainer;
        myFrameLayout.setOnLayoutListener(this);


        // Must run before the update calls below, because they only fill cards that already exist
        // in the adapter and skip categories they cannot find.
        emulateData();

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        IntentFilter intentFilter = new IntentFilter("com.bratevik.cpmapiservice.services.UpdateCarePlanService.ACTION_CARE_PLAN_UPDATED");
        getActivity().registerReceiver(mCarePlanUpdatedReceiver, intentFilter);

        // Re-applies the last readings when the view is re-created, since updateReadings keeps the
        // latest Bundle in mReadings for as long as the fragment instance lives.
        if (mReadings != null) {
            updateReadings(mReadings);
        }

        if (mSteps != null) {
            updateStepsReadings(mSteps);
        }

        return view;
    }

    /**
     * Chooses two columns only in landscape, with more than one card, and when two minimum-width
     * cards fit, e.g. a minimum of 300 px and a width of 700 px gives 2 columns, while 560 px or
     * portrait gives 1; with no cards or a zero size the current count is left alone.
     */
    @Override
    public void onPreOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int itemCount = mPanelView.getAdapter().getItemCount();
        if (itemCount > 0 && widthSize > 0 && heightSize > 0) {
            GridLayoutManager layoutManager = (GridLayoutManager) mPanelView.getLayoutManager();
            int orientation = getResources().getConfiguration().orientation;
            int newSpanCount;

            float minSpanWidth = getResources().getDimension(R.dimen.panel_min_item_width);
            if (itemCount > 1
                    && orientation == Configuration.ORIENTATION_LANDSCAPE
                    && 2 * minSpanWidth < widthSize) {
                newSpanCount = 2;
            } else {
                newSpanCount = 1;
            }

            layoutManager.setSpanCount(newSpanCount);
        }
    }

    @Override
    public void onDestroyView() {

        // Unregisters the receiver registered in onCreateView; doing this in the matching teardown
        // keeps each registration paired with one unregister.
        getActivity().unregisterReceiver(mCarePlanUpdatedReceiver);

        MyFrameLayout myFrameLayout = (MyFrameLayout) mContainer;
        myFrameLayout.removeOnLayoutListener(this);

        // Drops the empty-view reference with the view hierarchy; updateData must not run after
        // this point, as it writes to mEmptyView.
        mEmptyView = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only asks the manager to stop if onStart actually started it.
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
    }

    public ReadingsFragmentListener getListener() {
        return mListener;
    }

    public void setListener(ReadingsFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Care, survey and therapy items collected by getMeasurementTypesNeeded;
     * downloadOrRunQuestionnaire later searches the survey and therapy lists for file ids.
     */
    private List<CarePlanItem> mCarePlans = new ArrayList<>();
    /**
     * Orders items by ascending position, with equal positions comparing as 0; Collections.sort is
     * stable, so ties keep their insertion order.
     */
    private Comparator<CarePlanItem> mCarePlanItemComparator = new Comparator<CarePlanItem>() {
        @Override
        public int compare(CarePlanItem lhs, CarePlanItem rhs) {
            return lhs.position < rhs.position ? -1 : (lhs.position > rhs.position ? 1 : 0);
        }
    };
    private List<SurveyPlanItem> mSurveyPlans = new ArrayList<>();
    private Comparator<SurveyPlanItem> mSurveyPlanItemComparator = new Comparator<SurveyPlanItem>() {
        @Override
        public int compare(SurveyPlanItem lhs, SurveyPlanItem rhs) {
            return lhs.position < rhs.position ? -1 : (lhs.position > rhs.position ? 1 : 0);
        }
    };
    private List<TherapyPlanItem> mTherapyPlans = new ArrayList<>();
    private Comparator<TherapyPlanItem> mTherapyPlanItemComparator = new Comparator<TherapyPlanItem>() {
        @Override
        public int compare(TherapyPlanItem lhs, TherapyPlanItem rhs) {
            return lhs.position < rhs.position ? -1 : (lhs.position > rhs.position ? 1 : 0);
        }
    };

    /**
     * Walks every project of the patient's stored care plan and returns unique "type=//=subtype"
     * keys in the order they are first seen, care items first, then survey, then therapy within
     * each project; projects without a generic plan are skipped.
     */
    private List<String> getMeasurementTypesNeeded() {

        List<String> needed = new ArrayList<>();

        int measurementType;
        String subType, measurementTypeWithSubType;

        // Clearing first stops repeated calls, such as after a care-plan broadcast, from mixing
        // old plan items with new ones.
        mCarePlans.clear();
        mSurveyPlans.clear();
        mTherapyPlans.clear();

        List<Project> projects = CpmUtils.getCarePlan(getActivity(), mPatientToken);
        for (Project project : projects) {
            GenericPlan genericPlan = project.genericPlan;
            if (genericPlan == null) {
                continue;
            }

            CarePlan carePlan = genericPlan.care;
            if (carePlan != null && carePlan.items != null) {
                // Items accumulate across projects, so the list is re-sorted and fully rescanned
                // for each project; the contains check means each key is still added only once.
                for (CarePlanItem item : carePlan.items) {
                    mCarePlans.add(item);
                }
                Collections.sort(mCarePlans, mCarePlanItemComparator);

                for (CarePlanItem item : mCarePlans) {
                    measurementType = item.getMeasurementType();
                    subType = item.subType;
                    // A null subtype concatenates as the text "null" here, while the therapy
                    // branch below uses an empty string; emulateData reads the subtype only for
                    // therapy keys, so only the therapy form affects cards.
                    measurementTypeWithSubType = measurementType + SEPARATOR + subType;
                    if (!needed.contains(measurementTypeWithSubType)) {
                        needed.add(measurementTypeWithSubType);
                    }
                }
            }

            SurveyPlan surveyPlan = genericPlan.survey;
            if (surveyPlan != null && surveyPlan.items != null) {
                for (SurveyPlanItem item : surveyPlan.items) {
                    mSurveyPlans.add(item);
                }
                Collections.sort(mSurveyPlans, mSurveyPlanItemComparator);

                for (SurveyPlanItem item : mSurveyPlans) {
                    measurementType = item.getMeasurementType();
                    subType = item.subType;
                    measurementTypeWithSubType = measurementType + SEPARATOR + subType;
                    if (!needed.contains(measurementTypeWithSubType)) {
                        needed.add(measurementTypeWithSubType);
                    }
                }
            }

            ThreapyPlan threapyPlan = genericPlan.therapy;
            if (threapyPlan != null && threapyPlan.items != null) {
                for (TherapyPlanItem item : threapyPlan.items) {
                    mTherapyPlans.add(item);
                }
                Collections.sort(mTherapyPlans, mTherapyPlanItemComparator);

                for (TherapyPlanItem item : mTherapyPlans) {
                    measurementType = item.getMeasurementType();
                    subType = item.subType;
                    // Null therapy subtypes become "", so "14" with no subtype yields "14=//=",
                    // the same key as an empty subtype.
                    measurementTypeWithSubType = measurementType + SEPARATOR + (subType != null ? subType : "");
                    if (!needed.contains(measurementTypeWithSubType)) {
                        needed.add(measurementTypeWithSubType);
                    }
                }
            }
        }

        return needed;
    }

    /**
     * Rebuilds the card list from the care plan: each key becomes one placeholder card whose
     * category string and icon come from the numeric type, and updateData then copies any values
     * already shown for the same category.
     */
    private void emulateData() {

        // The initial capacity of 7 only sizes the backing array; the list grows if the plan has
        // more cards.
        List<MockModel> data = new ArrayList<>(7);

        List<String> neededMeasurementTypes = getMeasurementTypesNeeded();
        String subType;
        for (String measurementTypeWithSubType : neededMeasurementTypes) {

            // String.split drops trailing empty strings, so "14=//=" gives one element and the
            // therapy case falls back to "", while "14=//=Knee" gives ["14", "Knee"].
            String[] split = measurementTypeWithSubType.split(SEPARATOR);
            int measurementType = Integer.parseInt(split[0]);
            // Type numbers with no case here, such as 2, produce no card; the same key can also
            // yield more than one card of a category when it came with different subtypes.
            switch (measurementType) {
                case 0:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_weight, "com.bratevik.category.WEIGHT", DEFAULT_DATE_TEXT));
                    break;
                case 1:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_temperature, "com.bratevik.category.TEMPERATURE", DEFAULT_DATE_TEXT));
                    break;
                case 3:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_pulse, "com.bratevik.category.PULSE", DEFAULT_DATE_TEXT));
                    break;
                case 4:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_blood_pressure, "com.bratevik.category.BLOOD_PRESSURE", DEFAULT_DATE_TEXT));
                    break;
                case 5:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_activity, "com.bratevik.category.STEPS", DEFAULT_DATE_TEXT));
                    break;
                case 6:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_spo2, "com.bratevik.category.SP_O2", DEFAULT_DATE_TEXT));
                    break;
                case 7:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_glucose, "com.bratevik.category.GLUCOSE", DEFAULT_DATE_TEXT));
                    break;
                case 8:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_presence, "com.bratevik.category.PRESENCE", DEFAULT_DATE_TEXT));
                    break;
                case 9:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_safety, "com.bratevik.category.SAFETY", DEFAULT_DATE_TEXT));
                    break;
                case 10:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_survey, "com.bratevik.category.KOOS_QUESTIONNAIRE", DEFAULT_DATE_TEXT));
                    break;
                case 11:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_tug, "com.bratevik.category.TUG", DEFAULT_DATE_TEXT));
                    break;
                case 12:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_sirona, "com.bratevik.category.TKA", DEFAULT_DATE_TEXT));
                    break;
                case 13:
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_survey, "com.bratevik.category.PAIN_QUESTIONNAIRE", DEFAULT_DATE_TEXT));
                    break;
                case 14:
                    // Only therapy cards keep a subtype, which later tells therapy cards of
                    // different subtypes apart in getItem and getItemPosition.
                    subType = (split.length > 1 ? split[1] : "");
                    data.add(new MockModel(DEFAULT_MEASURE_TEXT, R.drawable.ic_medical_survey_therapy, "com.bratevik.category.THERAPY", subType, DEFAULT_DATE_TEXT));
                    break;
            }
        }

        mAdapter.updateData(data);
    }

    /**
     * Launches the external measurement picker for one category; filePath is null for plain sensor
     * measurements and points to a downloaded file for surveys and therapy.
     */
    protected void startProviderChooserActivity(String measurementType, String subType, String filePath) {

        // Marks an existing questionnaire file as used by its file name before launching; a
        // missing file is passed along without being marked.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                String fileName = file.getName();
                QuestionnaireUtil.useQuestionnaire(fileName);
            }
        }

        // The measurement category string is added as an intent category, and the subtype, file,
        // server host and account token travel as extras.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.addCategory(measurementType);
        intent.putExtra("com.bratevik.libcommon.KEY_SUBTYPE", subType);
        intent.putExtra("com.bratevik.libcommon.KEY_FILE", filePath);
        intent.putExtra("com.bratevik.libcommon.KEY_HOST", CcPrefUtil.getServerHost());
        // Reads the token straight from the stored credentials; this line needs credentials to be
        // present when a card is tapped.
        intent.putExtra("com.bratevik.libcommon.KEY_ACCOUNT_TOKEN", CcPrefUtil.getCredentials().token);

        PackageManager packageManager = getActivity().getPackageManager();
        ComponentName componentName = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            // Looks through this package's own activities for the picker class and builds the
            // component from whichever entry matches.
            for (ActivityInfo infos : packageInfo.activities) {

                if (infos.name.equals(SENSOR_PROVIDER_CHOOSER_ACTIVITY)) {
                    componentName = new ComponentName(infos.packageName, infos.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (componentName == null) {
            // If this package declares no such activity, the intent targets the same class name in
            // the "com.bratevik.cpm" package.
            componentName = new ComponentName("com.bratevik.cpm", SENSOR_PROVIDER_CHOOSER_ACTIVITY);
        }
        intent.setComponent(componentName);

        // Adds the patient token and, when credentials exist, the auth token through the shared
        // helper bundle so the picker receives them in its expected keys.
        MeasurementsDataHelper helper = new MeasurementsDataHelper();
        helper.putPatientToken(mPatientToken);
        AccountCredential credentials = CcPrefUtil.getCredentials();
        if (credentials != null) {
            helper.putAuthToken(credentials.token);
        }
        intent.putExtras(helper.getBundle());

        // If no activity matches the chosen component, the failure is only logged and the tap has
        // no visible effect.
        try {
            getActivity().startActivityForResult(intent, REQUEST_CODE_MEASURE);
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "CPM not installed");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code triggers a refresh; cancelled or other
        // results are ignored.
        if (requestCode == REQUEST_CODE_MEASURE && resultCode == Activity.RESULT_OK) {

            // Asks the listener to reload after 1000 ms rather than at once; with no listener set,
            // nothing is refreshed.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.needUpdate();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Copies the newest value of each category from the readings Bundle into its card, formats the
     * timestamp, and refreshes only that card; categories missing from the bundle, empty, or
     * without a card in the current plan are left untouched.
     */
    public void updateReadings(Bundle bundle) {
        mReadings = bundle;

        Timber.i("[ReadingsGridFragment] success response: " + bundle);

        MockModel mockModel;

        // Wraps the Bundle so each category can be read as a typed ProviderMeasurements container.
        MeasurementsDataHelper dataHelper = new MeasurementsDataHelper(bundle);

        final ProviderMeasurements<Pulse> pulseContainer = dataHelper.getPulse();
        if (pulseContainer != null && pulseContainer.getData() != null && pulseContainer.getData().size() > 0) {
            // Shows element 0 of the list, whichever entry the data put first; the other entries
            // are ignored.
            Pulse pulse = pulseContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.PULSE");
            if (mockModel != null) {
                mockModel.text = pulse.getPulse() + " " + pulse.getUnit();
                try {
                    DateTime time = pulse.getTime();
                    // Any exception while formatting or computing the offset is logged and leaves
                    // an empty date, so one bad timestamp never stops the later categories from
                    // updating.
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                // Position is looked up by category alone, matching the first pulse card, the same
                // one getItem returned above.
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.PULSE"));
            }
        }

        final ProviderMeasurements<BloodPressure> bloodPressureContainer = dataHelper.getBloodPressure();
        if (bloodPressureContainer != null && bloodPressureContainer.getData() != null && bloodPressureContainer.getData().size() > 0) {
            BloodPressure bloodPressure = bloodPressureContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.BLOOD_PRESSURE");
            if (mockModel != null) {
                // Shows systolic and diastolic joined by a slash, e.g. 120/80, followed by the
                // unit.
                mockModel.text = bloodPressure.getSystolic() + "/" + bloodPressure.getDiastolic() + " " + bloodPressure.getUnit();
                try {
                    DateTime time = bloodPressure.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.BLOOD_PRESSURE"));
            }
        }

        final ProviderMeasurements<Weight> weightContainer = dataHelper.getWeight();
        if (weightContainer != null && weightContainer.getData() != null && weightContainer.getData().size() > 0) {
            Weight weight = weightContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.WEIGHT");
            if (mockModel != null) {
                mockModel.text = weight.getWeight() + " " + weight.getUnit();
                try {
                    DateTime time = weight.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.WEIGHT"));
            }
        }

        final ProviderMeasurements<Temperature> temperatureContainer = dataHelper.getTemperature();
        if (temperatureContainer != null && temperatureContainer.getData() != null && temperatureContainer.getData().size() > 0) {
            Temperature temperature = temperatureContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.TEMPERATURE");
            if (mockModel != null) {
                mockModel.text = temperature.getTemperature() + " " + temperature.getUnit();
                try {
                    DateTime time = temperature.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.TEMPERATURE"));
            }
        }

        final ProviderMeasurements<Glucose> glucoseContainer = dataHelper.getGlucose();
        if (glucoseContainer != null && glucoseContainer.getData() != null && glucoseContainer.getData().size() > 0) {
            Glucose glucose = glucoseContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.GLUCOSE");
            if (mockModel != null) {
                mockModel.text = glucose.getGlucose() + " " + glucose.getUnit();
                try {
                    DateTime time = glucose.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.GLUCOSE"));
            }
        }

        final ProviderMeasurements<SpO2> spO2Container = dataHelper.getSpO2();
        if (spO2Container != null && spO2Container.getData() != null && spO2Container.getData().size() > 0) {
            SpO2 spO2 = spO2Container.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.SP_O2");
            if (mockModel != null) {
                mockModel.text = spO2.getOxygenSaturation() + " " + spO2.getUnit();
                try {
                    DateTime time = spO2.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.SP_O2"));
            }
        }

        // Presence cards show a location, with signal details appended only when the showRSSI
        // preference is on.
        final ProviderMeasurements<Presence> presenceContainer = dataHelper.getPresence();
        if (presenceContainer != null && presenceContainer.getData() != null && presenceContainer.getData().size() > 0) {
            Presence presence = presenceContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.PRESENCE");
            if (mockModel != null) {
                mockModel.text = presence.getLocation();
                if (CcPrefUtil.showRSSI()) {
                    mockModel.text += " (" + presence.getRssi() + "," + presence.getAppearance() + ")";
                }
                try {
                    // Prefers the last-seen time and falls back to the reading's own time when it
                    // is missing.
                    DateTime time = presence.getLastTime();
                    if (time == null) {
                        time = presence.getTime();
                    }
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.PRESENCE"));
            }
        }

        final ProviderMeasurements<Safety> safetyContainer = dataHelper.getSafety();
        if (safetyContainer != null && safetyContainer.getData() != null && safetyContainer.getData().size() > 0) {
            Safety safety = safetyContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.SAFETY");
            if (mockModel != null) {
                // Reads as "<object> at <location>", with signal strength and battery percentage
                // appended in parentheses when showRSSI is on.
                mockModel.text = safety.getObject() + " at " + safety.getLocation();
                if (CcPrefUtil.showRSSI()) {
                    mockModel.text += " (" + safety.getRssi() + ", " + safety.getBattery() + "%)";
                }
                try {
                    DateTime time = safety.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.SAFETY"));
            }
        }

        final ProviderMeasurements<KoosQuestionnaire> koosQuestionnaireContainer = dataHelper.getKoosQuestionnaire();
        if (koosQuestionnaireContainer != null && koosQuestionnaireContainer.getData() != null && koosQuestionnaireContainer.getData().size() > 0) {
            KoosQuestionnaire koosQuestionnaire = koosQuestionnaireContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.KOOS_QUESTIONNAIRE");
            if (mockModel != null) {

                // KOOS and pain cards show the questionnaire's own result string as their value.
                mockModel.text = koosQuestionnaire.getResultString();
                try {
                    DateTime time = koosQuestionnaire.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.KOOS_QUESTIONNAIRE"));
            }
        }

        final ProviderMeasurements<Tka> tkaContainer = dataHelper.getTka();
        if (tkaContainer != null && tkaContainer.getData() != null && tkaContainer.getData().size() > 0) {
            Tka tka = tkaContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.TKA");
            if (mockModel != null) {

                // When the report or its set list is missing, the value text keeps whatever it
                // showed before, but the date below is still updated.
                ExerciseReport exerciseReport = tka.getExerciseReport();
                if (exerciseReport != null) {
                    List<Set> sets = exerciseReport.set;
                    if (sets != null) {

                        // find max: flexionAngle and extensionAngle
                        int ea = Integer.MIN_VALUE;
                        // Keeps the highest extension and flexion angles over all sets, e.g. sets
                        // (10, 90) and (5, 110) show "EA:10, FA:110".
                        int fa = Integer.MIN_VALUE;

                        for (Set set : sets) {
                            if (set.maxExtensionAngle > ea) {
                                ea = set.maxExtensionAngle;
                            }
                            if (set.maxFlexionAngle > fa) {
                                fa = set.maxFlexionAngle;
                            }
                        }
                        mockModel.text = "EA:" + ea + ", FA:" + fa;
                    }
                }

                try {
                    DateTime time = tka.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.TKA"));
            }
        }

        final ProviderMeasurements<Tug> tugContainer = dataHelper.getTug();
        if (tugContainer != null && tugContainer.getData() != null && tugContainer.getData().size() > 0) {
            Tug tug = tugContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.TUG");
            if (mockModel != null) {
                // The TUG card shows the model's own string form of the test result.
                mockModel.text = tug.getStringRepresentation();
                try {
                    DateTime time = tug.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.TUG"));
            }
        }

        final ProviderMeasurements<PainQuestionnaire> questionnaireContainer = dataHelper.getPainQuestionnaire();
        if (questionnaireContainer != null && questionnaireContainer.getData() != null && questionnaireContainer.getData().size() > 0) {
            PainQuestionnaire questionnaire = questionnaireContainer.getData().get(0);

            mockModel = mAdapter.getItem("com.bratevik.category.PAIN_QUESTIONNAIRE");
            if (mockModel != null) {

                mockModel.text = questionnaire.getResultString();
                try {
                    DateTime time = questionnaire.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
                mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.PAIN_QUESTIONNAIRE"));
            }
        }

        final ProviderMeasurements<Therapy> therapyContainer = dataHelper.getTherapy();
        if (therapyContainer != null && therapyContainer.getData() != null && therapyContainer.getData().size() > 0) {

            // Unlike the other categories, every therapy entry is applied, each to the card whose
            // subtype matches; a later entry with the same subtype overwrites an earlier one.
            List<Therapy> therapyList = therapyContainer.getData();
            String subType;
            for (Therapy therapy : therapyList) {

                // A null subtype becomes "" to match the therapy cards that emulateData creates
                // from keys without a subtype.
                subType = therapy.getSubType() != null ? therapy.getSubType() : "";
                mockModel = mAdapter.getItem("com.bratevik.category.THERAPY", subType);
                if (mockModel != null) {

                    mockModel.text = therapy.getResultString();
                    try {
                        DateTime time = therapy.getTime();
                        mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                    } catch (Exception e) {
                        Timber.e(e, e.getMessage());
                        mockModel.date = "";
                    }
                    mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.THERAPY", subType));
                }
            }
        }
    }

    /**
     * Updates the single steps card; a step count of -1 marks no data and resets the card to its
     * placeholders instead of showing a value.
     */
    public void updateStepsReadings(@NonNull Steps steps) {
        mSteps = steps;

        MockModel mockModel = mAdapter.getItem("com.bratevik.category.STEPS");
        if (mockModel != null) {
            int value = steps.getSteps();
            if (value != -1) {
                mockModel.text = value + " " + steps.getUnit();
                try {
                    DateTime time = steps.getTime();
                    mockModel.date = DATE_TIME_FORMAT.print(time) + " " + TimeUtils.getTimezoneOffsetString(time);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                    mockModel.date = "";
                }
            } else {
                mockModel.text = DEFAULT_MEASURE_TEXT;
                mockModel.date = DEFAULT_DATE_TEXT;
            }
            mAdapter.notifyItemChanged(mAdapter.getItemPosition("com.bratevik.category.STEPS"));
        }
    }

    /**
     * Gives all value texts, then all date texts, one common size: the smallest current size among
     * auto-resizing views that show more than the placeholder, measured once and kept in the
     * static fields.
     */
    private void alignTextSizes() {
        // set the same size for MEASURE texts
        if (mValueTextSize < 0) {
            for (int i = 0; i < mPanelView.getChildCount(); i++) {
                View card = mPanelView.getChildAt(i);
                TextView text = (TextView) card.findViewById(R.id.text);
                if (!(text instanceof AutoResizeTextView)) {
                    continue;
                }
                if (DEFAULT_MEASURE_TEXT.equals(text.getText())) {
                    continue;
                }
                float value = text.getTextSize();
                // Keeping the minimum means the longest text, which auto-resize shrank the most,
                // still fits once every card uses that size.
                if (mValueTextSize < 0 || value < mValueTextSize) {
                    mValueTextSize = value;
                }
            }
        }
        if (mValueTextSize > 0) {
            for (int i = 0; i < mPanelView.getChildCount(); i++) {
                View card = mPanelView.getChildAt(i);
                View valueTextView = card.findViewById(R.id.text);
                if (valueTextView instanceof AutoResizeTextView) {
                    ((AutoResizeTextView) valueTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, mValueTextSize);
                }
            }
        }

        // set the same size for DATE texts
        if (mDateTextSize < 0) {
            for (int i = 0; i < mPanelView.getChildCount(); i++) {
                View card = mPanelView.getChildAt(i);
                TextView text = (TextView) card.findViewById(R.id.date);
                if (!(text instanceof AutoResizeTextView)) {
                    continue;
                }
                if (DEFAULT_DATE_TEXT.equals(text.getText())) {
                    continue;
                }
                float value = text.getTextSize();
                if (mDateTextSize < 0 || value < mDateTextSize) {
                    mDateTextSize = value;
                }
            }
        }
        if (mDateTextSize > 0) {
            for (int i = 0; i < mPanelView.getChildCount(); i++) {
                View card = mPanelView.getChildAt(i);
                View valueTextView = card.findViewById(R.id.date);
                if (valueTextView instanceof AutoResizeTextView) {
                    ((AutoResizeTextView) valueTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, mDateTextSize);
                }
            }
        }
    }

    /**
     * Card holder that fixes each card's height when it is created, using the grid's width and
     * column count at that moment.
     */
    class ReadingViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView valueText;
        TextView dateText;
        ImageView iconView;
        TextView subtypeView;

        public ReadingViewHolder(View itemView, int viewType) {
            super(itemView);

            this.rootView = itemView;
            this.valueText = (TextView) itemView.findViewById(R.id.text);
            this.dateText = (TextView) itemView.findViewById(R.id.date);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon);
            this.subtypeView = (TextView) itemView.findViewById(R.id.tv_subtype);

            int parentWidth = mPanelView.getWidth();

            GridLayoutManager layoutManager = (GridLayoutManager) mPanelView.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();

            // Height is a fifth of one column's width, e.g. a 1000 px grid with 2 columns gives
            // 500 px wide cells and 100 px tall cards.
            int itemWidth = parentWidth / spanCount;
            int itemHeight = (int) (0.2 * itemWidth);

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, itemHeight);
            itemView.setLayoutParams(params);
        }
    }

    /**
     * Adapter over the card models; its permission flags are read once from the stored credentials
     * when it is built, and all stay false when there are none.
     */
    private class PanelAdapter extends RecyclerView.Adapter<ReadingViewHolder> {

        boolean canViewMeasurements;
        boolean canWriteMeasurements;
        boolean canViewReport;

        List<MockModel> data = new ArrayList<MockModel>();

        private PanelAdapter() {
            super();

            AccountCredential credential = CcPrefUtil.getCredentials();
            if (credential != null) {
                canViewMeasurements = credential.canViewMeasurements();
                canWriteMeasurements = credential.canWriteMeasurements();
                canViewReport = credential.canViewReport();
            }
        }

        @Override
        public ReadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View cardView = inflater.inflate(R.layout.card_reading, parent, false);
            ReadingViewHolder readingViewHolder = new ReadingViewHolder(cardView, viewType);
            return readingViewHolder;
        }

        @Override
        public void onBindViewHolder(ReadingViewHolder holder, int position) {
            // Binds value, date and icon, then wires the icon and card taps according to the
            // permissions captured by the adapter.
            MockModel mockModel = getItem(position);
            TextView valueTextView = holder.valueText;
            TextView dateTextView = holder.dateText;
            valueTextView.setText(mockModel.text);
            dateTextView.setText(mockModel.date);
            ImageView iconView = holder.iconView;
            iconView.setImageResource(mockModel.iconResId);

            if (canWriteMeasurements) {
                iconView.setEnabled(true);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Survey and therapy cards go through the file download path with the same
                        // type numbers that emulateData mapped to these categories; every other
                        // card opens the picker with no file.
                        if ("com.bratevik.category.KOOS_QUESTIONNAIRE".equals(mockModel.measurementType)) {
                            downloadOrRunQuestionnaire(mockModel, 10);
                        } else if ("com.bratevik.category.PAIN_QUESTIONNAIRE".equals(mockModel.measurementType)) {
                            downloadOrRunQuestionnaire(mockModel, 13);
                        } else if ("com.bratevik.category.THERAPY".equals(mockModel.measurementType)) {
                            downloadOrRunQuestionnaire(mockModel, 14);
                        } else {
                            startProviderChooserActivity(mockModel.measurementType, mockModel.subType, null);
                        }
                    }
                });
            } else {
                iconView.setEnabled(false);
            }

            // KOOS and pain cards get fixed labels; other cards show their subtype only when it is
            // non-empty, and otherwise the label is hidden so a recycled view does not keep an old
            // label.
            if ("com.bratevik.category.KOOS_QUESTIONNAIRE".equals(mockModel.measurementType)) {
                holder.subtypeView.setText("KOOS");
                holder.subtypeView.setVisibility(View.VISIBLE);
            } else if ("com.bratevik.category.PAIN_QUESTIONNAIRE".equals(mockModel.measurementType)) {
                holder.subtypeView.setText("PAIN");
                holder.subtypeView.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(mockModel.subType)) {
                holder.subtypeView.setText(mockModel.subType);
                holder.subtypeView.setVisibility(View.VISIBLE);
            } else {
                holder.subtypeView.setVisibility(View.GONE);
            }

            if (canViewReport) {
                holder.rootView.setEnabled(true);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at tap time rather than the bound one, so the tap
                        // opens the card currently at that place after updates.
                        int position = holder.getAdapterPosition();
                        Timber.w("[onItemClick] " + position);

                        MockModel mockModel = mAdapter.getItem(position);
                        // start history

                        String measurementCategory = mockModel.measurementType;
                        // Converts the category string back to its numeric measurement id, which
                        // the history screen takes together with the subtype.
                        int measurementType = MeasurementsUtils.measurementsIdByCategory(measurementCategory);
                        MeasurementsHistoryActivity.startActivity(getActivity(), mPatientToken, measurementType, mockModel.subType, 0);
                    }
                });
            } else {
                holder.rootView.setEnabled(false);
            }
        }

        @Override
        public int getItemCount() {
            // Reports no cards at all without view permission, which also makes updateData show
            // the empty view.
            return canViewMeasurements && data != null ? data.size() : 0;
        }

        public MockModel getItem(int position) {
            return data.get(position);
        }

        /**
         * Returns the first card of the category, or null when the current plan has none.
         */
        public MockModel getItem(String measurementType) {

            for (MockModel item : data) {
                if (item.measurementType.equals(measurementType)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Matches both category and subtype; a null subtype matches only cards whose subtype is
         * also null.
         */
        public MockModel getItem(String measurementType, String subType) {

            for (MockModel item : data) {
                if (item.measurementType.equals(measurementType) && (subType == null ? item.subType == null : subType.equals(item.subType))) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Returns -1 when absent; updateReadings calls it only after getItem found the card, so -1
         * never reaches notifyItemChanged there.
         */
        public int getItemPosition(String measurementType) {

            for (int i = 0; i < data.size(); i++) {
                MockModel mockModel = data.get(i);
                if (mockModel.measurementType.equals(measurementType)) {
                    return i;
                }
            }

            return -1;
        }

        public int getItemPosition(String measurementType, String subType) {

            for (int i = 0; i < data.size(); i++) {
                MockModel mockModel = data.get(i);
                if (mockModel.measurementType.equals(measurementType) && (subType == null ? mockModel.subType == null : subType.equals(mockModel.subType))) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Finds the file id for a survey or therapy card, runs the picker at once when a current
         * copy is already on disk, and otherwise starts a download, waits for its broadcast and
         * shows a progress dialog.
         */
        private void downloadOrRunQuestionnaire(MockModel mockModel, int measurementType) {

            String fileId = null;
            DateTime lastUpdatedDate = null;

            // The last matching survey item wins; the therapy loop runs afterwards, so a matching
            // therapy item replaces a survey match.
            for (SurveyPlanItem item: mSurveyPlans) {
                if (item.getMeasurementType() == measurementType) {
                    fileId = item.fileId;
                    lastUpdatedDate = item.lastUpdatedDate;
                }
            }
            for (TherapyPlanItem item: mTherapyPlans) {
                if (item.getMeasurementType() == measurementType) {
                    // A therapy item with no subtype matches any card of this type; one with a
                    // subtype must equal the card's subtype.
                    if (!TextUtils.isEmpty(item.subType) && !item.subType.equals(mockModel.subType)) {
                        continue;
                    }
                    fileId = item.fileId;
                    lastUpdatedDate = item.lastUpdatedDate;
                }
            }

            if (!TextUtils.isEmpty(fileId)) {

                final FragmentActivity activity = getActivity();
                File questionnaireDir = QuestionnaireUtil.getDir(activity);
                // Each file lives at <questionnaire dir>/<fileId>/<fileId>; mkdirs makes the
                // folder and simply returns false when it already exists.
                String dirPath = questionnaireDir.getPath() + "/" + fileId;
                File file = new File(dirPath);
                file.mkdirs();

                String destinationPath = dirPath + "/" + fileId;
                DateTime lastDownloadTime = CpmUtils.getFileDownloadedTime(dirPath);

                boolean fileExists = new File(destinationPath).exists();
                // Needs a fresh download when the plan gives an update date and either no download
                // time is stored or the update is newer, e.g. updated on the 5th and downloaded on
                // the 3rd means download again; with no update date an existing file is always
                // reused.
                boolean lastUpdatedExist = (lastUpdatedDate != null && (lastDownloadTime == null || lastUpdatedDate.isAfter(lastDownloadTime)));

                if (fileExists && !lastUpdatedExist) {
                    startProviderChooserActivity(mockModel.measurementType, mockModel.subType, destinationPath);
                } else {

                    String lastUpdatedString = null;
                    if (lastUpdatedDate != null) {
                        lastUpdatedString = DateTimeSerializer.getDateTimeFormatter().print(lastUpdatedDate);
                    }

                    // 10 and 13 are the survey types and 14 the therapy type; the update date,
                    // when known, is passed as text in the shared DateTime serializer format.
                    if (measurementType == 10 || measurementType == 13) {
                        CpmUtils.downloadSurveyFile(activity, fileId, destinationPath, lastUpdatedString);
                    } else if (measurementType == 14) {
                        CpmUtils.downloadTherapyFile(activity, fileId, destinationPath, lastUpdatedString);
                    }

                    // The single receiver remembers only the latest request, so a second tap
                    // before the first download ends replaces the awaited file id.
                    mAdditionalFileLoadedReceiver.init(fileId, mockModel.measurementType, mockModel.subType);
                    IntentFilter intentFilter = new IntentFilter("com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_ADDITIONAL_FILE_LOADED");
                    // Registered for each download here and unregistered by the progress dialog's
                    // dismiss listener in showProgressDialog.
                    activity.registerReceiver(mAdditionalFileLoadedReceiver, intentFilter);

                    showProgressDialog(R.string.wait);
                }
            } else {
                Timber.e("Can not download questionnaire with fileId: " + fileId);
            }
        }

        /**
         * Replaces the card list while keeping shown values and keyboard or D-pad focus: it
         * records which card holds focus and its top offset, swaps the data, scrolls back and
         * re-focuses after layout.
         */
        void updateData(List<MockModel> newData) {
            View focused = mPanelView.findFocus();
            final int focusedId = focused != null ? focused.getId() : -1;
            int topOffset = 0;
            int itemPosition = -1;
            View itemView;
            if (focused != null && ViewUtils.isDeepChild(focused, mPanelView)) {
                itemView = focused;
                // Climbs from the focused view up to the grid's direct child, the card whose
                // adapter position and top edge are recorded.
                while (itemView.getParent() != mPanelView) {
                    itemView = (View) itemView.getParent();
                }
                itemPosition = mPanelView.getChildAdapterPosition(itemView);
                topOffset = itemView.getTop();
            }

            // keep already shown values for items that are still present
            for (MockModel mm : newData) {
                if (DEFAULT_MEASURE_TEXT.equals(mm.text)) {
                    String type = mm.measurementType;
                    String subtype = mm.subType;
                    for (MockModel m : data) {
                        // A null subtype on the new card matches the first old card of the
                        // category whatever its subtype, and set then copies that card's subtype
                        // too.
                        if (m.measurementType.equals(type) && (subtype == null || subtype.equals(m.subType))) {
                            mm.set(m);
                            break;
                        }
                    }
                }
            }

            data = newData;
            notifyDataSetChanged();
            final GridLayoutManager layoutManager = (GridLayoutManager) mPanelView.getLayoutManager();
            if (itemPosition != -1) {
                // Restores the previous scroll so the focused card stays at the same top offset
                // after notifyDataSetChanged.
                layoutManager.scrollToPositionWithOffset(itemPosition, topOffset);
                final int finalItemPosition = itemPosition;
                // Posted so focus is requested after the new layout pass has created the card's
                // view holder; if the card is gone, nothing is focused.
                mPanelView.post(new Runnable() {
                    @Override
                    public void run() {
                        ReadingViewHolder viewHolder = (ReadingViewHolder) mPanelView.findViewHolderForAdapterPosition(finalItemPosition);
                        if (viewHolder != null) {
                            // If the icon had focus it gets focus again; otherwise focus goes to
                            // the whole card.
                            if (focusedId == R.id.icon) {
                                viewHolder.iconView.requestFocus();
                            } else {
                                View view = layoutManager.findViewByPosition(finalItemPosition);
                                view.requestFocus();
                            }
                        }
                    }
                });
            }

            // Invisible rather than gone when cards exist, so the empty view keeps its place in
            // the layout.
            mEmptyView.setVisibility(getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Rebuilds the cards when the care-plan update broadcast names this fragment's patient;
     * broadcasts for other patients are ignored.
     */
    private BroadcastReceiver mCarePlanUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String patientToken = intent.getStringExtra("extra_patient_token");
            if (mPatientToken.equals(patientToken)) {
                emulateData();
            }
        }
    };

    private AdditionalFileLoadedReceiver mAdditionalFileLoadedReceiver = new AdditionalFileLoadedReceiver();
    private ProgressDialogFragment mProgressDialog;

    /**
     * Waits for the download-finished broadcast of the one file requested by
     * downloadOrRunQuestionnaire and then launches the picker with the category and subtype stored
     * by init.
     */
    private class AdditionalFileLoadedReceiver extends BroadcastReceiver {

        private String mFileId;
        private String mMeasurementType;
        private String mSubType;

        /**
         * Must be called before the receiver is registered; onReceive ignores everything while no
         * file id is set.
         */
        public void init(String fileId, String measurementType, String subType) {

            mFileId = fileId;
            mMeasurementType = measurementType;
            mSubType = subType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts for other file ids are ignored and leave the progress dialog showing.
            if (!TextUtils.isEmpty(mFileId) && mFileId.equals(intent.getStringExtra("EXTRA_FILE_ID"))) {

                hideProgressDialog();

                String destinationPath = intent.getStringExtra("EXTRA_DESTINATION_PATH");
                // Launches only for a non-empty path inside the questionnaire directory; otherwise
                // the dialog closes and nothing starts.
                if (!TextUtils.isEmpty(destinationPath) && isInQuestionnaireDir(destinationPath)) {
                    startProviderChooserActivity(mMeasurementType, mSubType, destinationPath);
                }
            }
        }

        /**
         * Resolves both paths to canonical form and requires the target to start with the base
         * path plus a separator, e.g. base /data/q accepts /data/q/abc/abc but rejects
         * /data/q2/abc and /data/q/../x; with no activity or an I/O error it returns false.
         */
        private boolean isInQuestionnaireDir(String path) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return false;
            }
            try {
                String basePath = QuestionnaireUtil.getDir(activity).getCanonicalPath();
                String targetPath = new File(path).getCanonicalPath();
                return targetPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                Timber.e(e, e.getMessage());
                return false;
            }
        }
    }

    /**
     * Shows a progress dialog whose dismissal unregisters the file-loaded receiver, so each
     * download registration ends when its dialog closes.
     */
    public void showProgressDialog(int messageResId) {

        mProgressDialog = ProgressDialogFragment.newInstance(getString(messageResId));
        mProgressDialog.setOnDismissListener(new ProgressDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().unregisterReceiver(mAdditionalFileLoadedReceiver);
            }
        });
        mProgressDialog.show(getActivity().getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
    }

    public void hideProgressDialog() {
        // Dismisses only while the dialog is resumed; otherwise it stays up, and so does the
        // receiver registration tied to its dismissal.
        if (mProgressDialog != null && mProgressDialog.isResumed()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Mutable state of one card: shown value and date, icon, category string and optional subtype,
     * changed in place by the update methods.
     */
    private static class MockModel {

        String date;
        String text;
        @DrawableRes
        int iconResId;
        String measurementType;
        String subType;

        MockModel(String text, @DrawableRes int iconResId, String measurementType, String date) {
            this.text = text;
            this.iconResId = iconResId;
            this.measurementType = measurementType;
            this.date = date;
        }

        MockModel(String text, @DrawableRes int iconResId, String measurementType, String subType, String date) {
            this.text = text;
            this.iconResId = iconResId;
            this.measurementType = measurementType;
            this.subType = subType;
            this.date = date;
        }

        /**
         * Copies every field, category and subtype included, so after updateData a new card can
         * take the subtype of the old card it matched.
         */
        void set(MockModel m) {
            text = m.text;
            iconResId = m.iconResId;
            measurementType = m.measurementType;
            subType = m.subType;
            date = m.date;
        }
    }

    /**
     * Implemented by the host, which is asked to reload readings one second after a measurement
     * activity returns a successful result.
     */
    public interface ReadingsFragmentListener {
        void needUpdate();
    }
}
