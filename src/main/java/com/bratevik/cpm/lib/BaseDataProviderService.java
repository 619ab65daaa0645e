/*
 * Background service that answers an ACTION_PICK intent by gathering the measurement kinds named
 * in the intent's categories and forwarding them to the data receiver service. onHandleIntent
 * first stores the request's sensors, then calls onStartProvider, one get hook per requested
 * category, and onStopProvider, collecting every result in a MeasurementsDataHelper bundle.
 * Subclasses override only the hooks they can supply; the others return null. An error message set
 * through setError during that run is added to the bundle and then cleared before the reply is
 * sent.
 */
package com.bratevik.cpm.lib;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderInfo;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.Sensor;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;

import java.util.List;
import java.util.Set;

import static com.bratevik.cpm.lib.Constants.*;

public abstract class BaseDataProviderService extends IntentService{
    /**
     * IntentService runs onHandleIntent on a single worker thread with this name, handling one
     * intent at a time.
     */
    protected final static String WORKER_THREAD_NAME = "DataProviderThread";

    /**
     * Replaced at the start of each ACTION_PICK request, before any hook runs, so getSensors
     * inside a hook returns the current request's sensors.
     */
    protected List<Sensor> mSensors;
    /**
     * Written by setError and read at the end of onHandleIntent; a non-null, non-empty value is
     * sent as an error and then reset to null.
     */
    private String mError;

    /**
     * Default hooks return null; onHandleIntent calls each one only when its category is present
     * in the request.
     */
    public ProviderInfo getProviderInfo() {
        return null;
    }
    public ProviderMeasurements<Temperature> getTemperature() {
        return null;
    }
    public ProviderMeasurements<Pulse> getPulse() {
        return null;
    }
    public ProviderMeasurements<BloodPressure> getBloodPressure() {
        return null;
    }
    public ProviderMeasurements<Weight> getWeight() {
        return null;
    }
    public ProviderMeasurements<Steps> getSteps() {
        return null;
    }

    public ProviderMeasurements<Glucose> getGlucose() {
        return null;
    }
    public ProviderMeasurements<SpO2> getSpO2() {
        return null;
    }
    public ProviderMeasurements<Presence> getPresence() {
        return null;
    }
    public ProviderMeasurements<Safety> getSafety() {
        return null;
    }
    public ProviderMeasurements<KoosQuestionnaire> getKoos() {
        return null;
    }
    public ProviderMeasurements<Tka> getTka() {
        return null;
    }
    public ProviderMeasurements<Tug> getTug() {
        return null;
    }
    public ProviderMeasurements<PainQuestionnaire> getPain() {
        return null;
    }

    /**
     * These bracket the hook calls and run only when the intent has categories; onStopProvider is
     * not reached if a hook throws.
     */
    protected void onStartProvider() {}
    protected void onStopProvider() {}

    /**
     * IntentService needs a worker thread name, so this public no-argument constructor supplies
     * the fixed one.
     */
    public BaseDataProviderService() {
        super(WORKER_THREAD_NAME);
    }

    /**
     * Final, so subclasses cannot replace this dispatch; intents with any other action are ignored
     * and no reply is sent.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {

        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            mSensors = SensorsHelper.extractSensors(intent);

            MeasurementsDataHelper measurementsDataHelper = new MeasurementsDataHelper();
            measurementsDataHelper.putMeasurementsProviderPackage(this.getPackageName());
            // The care plan item id is echoed back in the reply; it is null when the extra is
            // absent, since getStringExtra returns null then.
            measurementsDataHelper.putCarePlanItemId(intent.getStringExtra(EXTRA_CARE_PLAN_ITEM_ID));

            Set<String> categories = intent.getCategories();
            // Without categories no hook runs, but a reply holding only the package and the care
            // plan id is still sent below.
            if(categories != null) {
                onStartProvider();

                // Each check is independent, so an intent with three matching categories triggers
                // three hooks; a hook's null return is passed to the helper as it is.
                if (categories.contains(CATEGORY_PROVIDER_INFO)) measurementsDataHelper.putProviderInfo(getProviderInfo());

                if(categories.contains(CATEGORY_TEMPERATURE)) measurementsDataHelper.putTemperature(getTemperature());
                if(categories.contains(CATEGORY_PULSE)) measurementsDataHelper.putPulse(getPulse());
                if(categories.contains(CATEGORY_BLOOD_PRESSURE)) measurementsDataHelper.putBloodPressure(getBloodPressure());
                if(categories.contains(CATEGORY_WEIGHT)) measurementsDataHelper.putWeight(getWeight());
                if(categories.contains(CATEGORY_STEPS)) measurementsDataHelper.putSteps(getSteps());
                if(categories.contains(CATEGORY_GLUCOSE)) measurementsDataHelper.putGlucose(getGlucose());
                if(categories.contains(CATEGORY_SP_O2)) measurementsDataHelper.putSpO2(getSpO2());
                if(categories.contains(CATEGORY_PRESENCE)) measurementsDataHelper.putPresence(getPresence());
                if(categories.contains(CATEGORY_SAFETY)) measurementsDataHelper.putSafety(getSafety());
                if(categories.contains(CATEGORY_KOOS_QUESTIONNAIRE)) measurementsDataHelper.putKoosQuestionnaire(getKoos());
                if(categories.contains(CATEGORY_TKA)) measurementsDataHelper.putTka(getTka());
                if(categories.contains(CATEGORY_TUG)) measurementsDataHelper.putTug(getTug());
                if(categories.contains(CATEGORY_PAIN_QUESTIONNAIRE)) measurementsDataHelper.putPainQuestionnaire(getPain());
                
                onStopProvider();
            }

            Intent i = new Intent();
            // The explicit component targets DATA_RECEIVER_SERVICE in DATA_RECEIVER_PACKAGE, so
            // the reply goes to that one service rather than through intent resolution.
            i.setComponent(new ComponentName(DATA_RECEIVER_PACKAGE, DATA_RECEIVER_SERVICE));

            // Checked after onStopProvider, so setError may be called from any hook or from the
            // start and stop callbacks; clearing the message keeps it from being sent again with
            // the next intent.
            if (mError != null && mError.length() > 0) {
                measurementsDataHelper.putMeasurementsProviderPackage(this.getPackageName());
                measurementsDataHelper.putError(mError);
                mError = null;
            }
            
            i.putExtras(measurementsDataHelper.getBundle());
            
            // One reply is started for each ACTION_PICK intent, whether or not any measurement was
            // gathered.
            startService(i);
        }
    }

    /**
     * The last message set before the end-of-request check wins; a null or empty message means no
     * error is sent.
     */
    protected final void setError(String errorMessage) {
        mError = errorMessage;
    }

    protected List<Sensor> getSensors() {
        return mSensors;
    }

}
