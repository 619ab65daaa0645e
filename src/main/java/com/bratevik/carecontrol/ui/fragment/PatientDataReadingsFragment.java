/*
 * Shows one patient's vitals, alerts and reports behind a tab strip, with red and yellow alert
 * counters in the header. The tabs and counters follow the permissions of the stored credential,
 * and picking a tab swaps a new child fragment into content_container. Measurements and step
 * history come through CpmApi, bound in onStart and unbound in onStop, while alerts and
 * acknowledgements run through a SpiceManager on the same start/stop cycle. Results are cached in
 * mReadingsBundle, mSteps and mAlertsByType, passed to each child fragment as it is built, and
 * pushed into the child already shown. Readings and steps are also kept across recreation through
 * the saved instance state.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.CcRequestListener;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.model.Alert;
import com.bratevik.carecontrol.io.model.AlertsByType;
import com.bratevik.carecontrol.io.model.CareAlertsCount;
import com.bratevik.carecontrol.io.model.PatientStatus;
import com.bratevik.carecontrol.io.request.AcknowledgeAlertRequest;
import com.bratevik.carecontrol.io.request.GetAlertsByTypeRequest;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.ui.fragments.PatientDataFragmentBase;
import com.bratevik.carecontrol.ui.fragments.ReportsFragment;
import com.bratevik.carecontrol.ui.widget.TabStripView;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.lib.cpm.api.CpmApi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.client.Response;

import timber.log.Timber;

public abstract class PatientDataReadingsFragment
        extends PatientDataFragmentBase
        implements ReadingsGridFragment.ReadingsFragmentListener,AlertsFragment.OnAlertsFragmentListener {
    public interface OnPatientDataFragmentListener {

        public void onAlarmAcknowledged();

    }

    /**
     * Saved-state keys: readings are stored as a nested Bundle, steps as JSON text from the
     * measurement Gson.
     */
    private static final String KEY_READINGS = "readings";
    private static final String KEY_STEPS = "steps";

    /**
     * The tab strip's indexes when every tab is granted. Without alerts, reports sits at index 1;
     * bindFragment maps it.
     */
    private static final int TAB_READINGS = 0;
    private static final int TAB_ALARMS = 1;
    private static final int TAB_REPORTS = 2;

    /**
     * Both clients live as long as the fragment instance; requests made before onStart or after
     * onStop have no started service or bound API to run on.
     */
    private CpmApi mCpmApi = new CpmApi();
    private SpiceManager mSpiceManager = new SpiceManager(ApiService.class);

    /**
     * Latest last-measurements Bundle, null until the first successful fetch or a restore; handed
     * to each new ReadingsGridFragment.
     */
    private Bundle mReadingsBundle;
    /**
     * Steps value built from the newest step-history entry, or null until one arrives.
     */
    private Steps mSteps;
    /**
     * Alerts split by colour; null until the first alerts fetch succeeds, which decides whether
     * opening the alerts tab starts a fetch.
     */
    private AlertsByType mAlertsByType;

    private TextView  mRedAlerts;
    private TextView  mYellowAlerts;
    private TabStripView mTabsView;

    private OnPatientDataFragmentListener mListener;

    /**
     * Adds the alert counters to the base refresh; it touches mRedAlerts and mYellowAlerts, so it
     * must not run before onViewCreated has found them.
     */
    protected void updatePatientInfo(){
        super.updatePatientInfo();
        updateStatusView();
    }

    /**
     * Example: 2 red and 0 yellow alerts show "2" on a red LED and "0" on a gray one; a non-zero
     * yellow count uses the yellow LED.
     */
    private void updateStatusView(){

        int defaultBgLayout = R.drawable.bg_led_gray;
        int alertBgLayout = R.drawable.bg_led_yellow;

        AccountCredential credential = CcPrefUtil.getCredentials();
        if(credential != null && credential.canViewAlerts()) {
            mRedAlerts.setVisibility(View.VISIBLE);
            mYellowAlerts.setVisibility(View.VISIBLE);

            int redAlerts = 0;
            int yellowAlerts = 0;
            // A patient without counts falls back to 0 and 0, so both counters read "0" on gray.
            CareAlertsCount careAlertCountByType = getPatient().careAlertCountByType;
            if(careAlertCountByType != null) {
                redAlerts = careAlertCountByType.redAlertsCount;
                yellowAlerts = careAlertCountByType.yellowAlertsCount;
            }
            mRedAlerts.setText(String.valueOf(redAlerts));
            mYellowAlerts.setText(String.valueOf(yellowAlerts));

            mRedAlerts.setBackgroundResource(redAlerts == 0 ? defaultBgLayout : R.drawable.bg_led_red);
            mYellowAlerts.setBackgroundResource(yellowAlerts == 0 ? defaultBgLayout : alertBgLayout);
        } else {
            mRedAlerts.setVisibility(View.GONE);
            mYellowAlerts.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // toJson of a null mSteps writes "null", which reads back as null here, so a missing steps
        // value stays missing.
        if(savedInstanceState != null){
            mReadingsBundle = savedInstanceState.getBundle(KEY_READINGS);
            String stepString = savedInstanceState.getString(KEY_STEPS);
            mSteps = CpmLibGsonFactory.createGsonForMeasurements().fromJson(stepString, Steps.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_READINGS, mReadingsBundle);
        outState.putString(KEY_STEPS, CpmLibGsonFactory.createGsonForMeasurements().toJson(mSteps));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_data, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRedAlerts = (TextView) view.findViewById(R.id.red_alerts);
        mYellowAlerts = (TextView) view.findViewById(R.id.yellow_alerts);

        mTabsView = (TabStripView) view.findViewById(R.id.tabs);
        // The strip reports its own position, not a fixed tab id; bindFragment turns position 1
        // into the reports tab when alerts are not allowed.
        mTabsView.setOnTabSelectedListener(new TabStripView.IOnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                bindFragment(index);
            }
        });

        // Tabs are set up before the counters are refreshed; both read the credential at this
        // moment, so later permission changes show only after the view is rebuilt.
        setupTabs();
        updatePatientInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());
        mCpmApi.bind(getActivity(),getString(R.string.cpm_package));
    }

    @Override
    public void onStop() {
        super.onStop();
        // shouldStop is called only on a started manager.
        if(mSpiceManager.isStarted()){
            mSpiceManager.shouldStop();
        }
        mCpmApi.unbind(getActivity());
    }

    public void setListener(OnPatientDataFragmentListener listener){
        this.mListener = listener;
    }

    /**
     * Builds the tab labels as string resource ids in a fixed order: vitals always, then alerts,
     * then reports. Example: a credential that may request reports but not view alerts gives
     * [vitals, reports]; with no credential only vitals is shown.
     */
    private void setupTabs(){
        AccountCredential credential = CcPrefUtil.getCredentials();
        List<Integer> tabList = new ArrayList<>();
        tabList.add(R.string.tab_vitals);
        if(credential != null){
            if(credential.canViewAlerts()) {
                tabList.add(R.string.tab_alerts);
            }
            if(credential.canRequestReport()){
                tabList.add(R.string.tab_reports);
            }
        }
        // The strip takes an int array, so the boxed list is unboxed into one.
        int[] tabArray = new int[tabList.size()];
        for(int i = 0 ; i < tabArray.length; i++){
            tabArray[i] = tabList.get(i);
        }
        mTabsView.setupTabs(tabArray);
    }

    private void bindFragment(int tabId) {
        // Example: without alert rights the strip is [vitals, reports], so a click on position 1
        // becomes TAB_REPORTS and builds a ReportsFragment.
        if (tabId == TAB_ALARMS && !CcPrefUtil.getCredentials().canViewAlerts()) tabId = TAB_REPORTS;
        Fragment fragment = null;
        switch (tabId){
            case TAB_READINGS: {
                fragment = ReadingsGridFragment.newInstance(getPatient().token, mReadingsBundle,mSteps);
                ((ReadingsGridFragment) fragment).setListener(this);
            }
            break;
            case TAB_ALARMS: {
                // Red is the default; yellow is chosen only when cached data has no red alerts but
                // at least one yellow.
                AlertsFragment.AlertTypes type = AlertsFragment.AlertTypes.Red;
                if(mAlertsByType != null) {
                    ArrayList<Alert> redAlerts = mAlertsByType.redAlerts;
                    ArrayList<Alert> yellowAlerts = mAlertsByType.yellowAlerts;
                    if (redAlerts != null && redAlerts.size() > 0) {
                        type = AlertsFragment.AlertTypes.Red;
                    } else if (yellowAlerts != null && yellowAlerts.size() > 0) {
                        type = AlertsFragment.AlertTypes.Yellow;
                    }
                }
                // With nothing cached the fragment is built with null data at once; when the fetch
                // returns, updateAlerts finds it in content_container and fills it.
                if(mAlertsByType == null){
                    updateAlerts();
                }
                fragment = AlertsFragment.newInstance(mAlertsByType, type);
                ((AlertsFragment) fragment).setListener(this);

            }
            break;
            case TAB_REPORTS: {
                fragment = ReportsFragment.newInstance(getPatient().token);
            }
            break;
            default:
                throw new IllegalStateException("Unknown tab index: " + tabId);
        }
        FragmentManager fm = getChildFragmentManager();
        // replace drops whatever child was shown, so each tab switch builds a fresh fragment from
        // the cached data.
        fm.beginTransaction().replace(R.id.content_container, fragment).commit();
    }

    /**
     * Caches the bundle first, so a ReadingsGridFragment built later starts from it, then pushes
     * it into any one already attached. getFragments can contain null slots, hence the per-entry
     * check.
     */
    private CpmApi.OnCpmRequestResult mLastMeasurementsListener = new CpmApi.OnCpmRequestResult() {
        @Override
        public void onSuccess(Bundle response) {
            mReadingsBundle = response;
            FragmentManager fm = getChildFragmentManager();
            List<Fragment> fragmentList = fm.getFragments();
            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    if(fragment != null && fragment instanceof ReadingsGridFragment) {
                        (( ReadingsGridFragment ) fragment).updateReadings(response);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable error, String msg) {
            Timber.e(error, msg);
        }
    };

    private CpmApi.OnCpmRequestResult mGetStepsListener = new CpmApi.OnCpmRequestResult() {
        @Override
        public void onSuccess(Bundle b) {
            // The step history arrives as JSON under "steps_history" and is parsed as a list of
            // StepsSum with the measurement Gson.
            String stepsJson = b.getString("steps_history");
            Gson gson = CpmLibGsonFactory.createGsonForMeasurements();
            Type type = new TypeToken<List<StepsSum>>() {}.getType();
            List<StepsSum> steps = gson.fromJson(stepsJson, type);

            // Keeps the entry with the latest non-null from. Example: sums starting 08:00 and
            // 10:00 leave the 10:00 one; if no entry has a from, the first entry stays.
            if(steps != null && steps.size() > 0) {
                StepsSum lastSum = steps.get(0);
                DateTime latestTimeStamp = null;
                for(StepsSum sum : steps) {
                    if(sum != null && sum.from != null) {
                        if(latestTimeStamp == null || sum.from.isAfter(latestTimeStamp)) {
                            latestTimeStamp = sum.from;
                            lastSum = sum;
                        }
                    }
                }

                // Three outcomes: measurement data present means that Steps object is reused with
                // its count replaced by the summed total; a measurement without data gives 0 steps
                // of type "steps" at the current time; no measurement gives -1 with an empty type.
                Steps builtSum;
                if(lastSum != null && lastSum.lastMeasurement != null) {
                    if( lastSum.lastMeasurement.getData() != null) {
                        builtSum = (Steps) lastSum.lastMeasurement.getData();
                        builtSum.setSteps(lastSum.sum);
                    } else {
                        builtSum = new Steps(System.currentTimeMillis(), "steps", 0);
                    }
                } else {
                    builtSum = new Steps(System.currentTimeMillis(), "", -1);
                }

                FragmentManager fm = getChildFragmentManager();
                List<Fragment> fragmentList = fm.getFragments();
                if (fragmentList != null) {
                    for (Fragment fragment : fragmentList) {
                        if(fragment != null && fragment instanceof ReadingsGridFragment) {
                            (( ReadingsGridFragment ) fragment).updateStepsReadings(builtSum);
                        }
                    }
                }

                // An empty or unparsed history returns before this point, so mSteps keeps its
                // previous value.
                mSteps = builtSum;
            }
        }

        @Override
        public void onError(Throwable t, String msg) {
            Timber.e(t,msg);
        }
    };

    /**
     * Runs only for a credential that may view measurements, and then issues two independent
     * requests whose listeners fill readings and steps separately. Nothing is cleared first, so
     * old values stay on screen until each answer arrives.
     */
    public void updateReadings() {
         AccountCredential credential = CcPrefUtil.getCredentials();
         String credentialToken = "";
         if (credential != null) {
             credentialToken = credential.token;
        }

        if(credential != null &&  credential.canViewMeasurements()) {
            PatientStatus patient = getPatient();
            mCpmApi.getLastPatientMeasurements(credentialToken, patient.token, mLastMeasurementsListener);

            // Zeroing the fields gives local midnight today. Example: called at 14:35, the
            // day-granularity history covers 00:00:00.000 today up to now.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.HOUR_OF_DAY,0);

            long from = cal.getTimeInMillis();
            long to = System.currentTimeMillis();
            mCpmApi.getStepsHistory(credentialToken, patient.token, "day", from, to, mGetStepsListener);
        }

    }

    /**
     * Fetches alerts only with alert rights. On success the result is cached and pushed only into
     * an AlertsFragment currently in content_container; any other shown tab just gets the cached
     * value later.
     */
    public void updateAlerts(){
        AccountCredential credential = CcPrefUtil.getCredentials();;
        if(credential != null && credential.canViewAlerts()){
            mSpiceManager.execute(
                new GetAlertsByTypeRequest(getPatient().token),
                new CcRequestListener<AlertsByType>(getActivity()) {
                    @Override
                    protected void onSuccessResult(AlertsByType result) {
                        super.onSuccessResult(result);
                        mAlertsByType = result;
                        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_container);
                        if(fragment != null && fragment instanceof AlertsFragment){
                            ((AlertsFragment) fragment).updateAlerts(mAlertsByType);
                        }
                    }
                }
            );
        }
    }

    /**
     * Called back by the readings grid to refetch both measurements and steps.
     */
    @Override
    public void needUpdate() {
        updateReadings();
    }


    @Override
    public void onAcknowledgeClick(String token) {
        mSpiceManager.execute(
            new AcknowledgeAlertRequest(getPatient().token, token),
            new CcRequestListener<Response>(getActivity()) {
                @Override
                protected void onSuccessResult(Response result) {
                    super.onSuccessResult(result);
                    updateAlerts();
                    if (mListener != null) {
                        mListener.onAlarmAcknowledged();
                    }
                }
            }
        );
    }

}
