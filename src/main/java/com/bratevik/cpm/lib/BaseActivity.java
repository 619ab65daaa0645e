/*
 * Base for activities that hand a measurement result back to the activity that launched them.
 * onCreate turns the launching intent's categories into per-measurement flags and pulls the sensor
 * list from the same intent; subclasses read these through the final need accessors and
 * getSensors. A subclass ends the activity through onResultOk, onResultError or onResultCanceled,
 * each of which sets the result and then calls finish. The two progress-dialog helpers share the
 * single mProgressDialog field.
 */
package com.bratevik.cpm.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bratevik.cpm.lib.model.Sensor;

import java.util.List;
import java.util.Set;

import static com.bratevik.cpm.lib.Constants.*;

public abstract class BaseActivity extends Activity {
    /**
     * Holds only the most recently shown dialog; each showProgressDialog call overwrites it, so
     * hideProgressDialog can reach only the last one.
     */
    protected ProgressDialogFragment mProgressDialog;

    /**
     * Each flag mirrors one intent category and stays false when the intent has no categories,
     * since Java booleans default to false.
     */
    private boolean mNeedProviderInfo;
    private boolean mNeedTemperature;
    private boolean mNeedWeight;
    private boolean mNeedSteps;
    private boolean mNeedPulse;
    private boolean mNeedBloodPressure;

    private boolean mNeedGlucose;
    private boolean mNeedSpO2;
    private boolean mNeedPresence;
    private boolean mNeedSafety;
    private boolean mNeedKoosQuestionnaire;
    private boolean mNeedTka;
    private boolean mNeedTug;
    private boolean mNeedPainQuestionnaire;
    private boolean mNeedTherapy;

    /**
     * Assigned in onCreate, so getSensors returns null if called before onCreate has run.
     */
    private List<Sensor> mSensors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Set<String> categories = intent.getCategories();
        // Intent.getCategories returns null when no category was added; every flag then keeps its
        // default false.
        if(categories != null) {
            mNeedProviderInfo = categories.contains(CATEGORY_PROVIDER_INFO);
            mNeedTemperature = categories.contains(CATEGORY_TEMPERATURE);
            mNeedWeight = categories.contains(CATEGORY_WEIGHT);
            mNeedSteps = categories.contains(CATEGORY_STEPS);
            mNeedPulse = categories.contains(CATEGORY_PULSE);
            mNeedBloodPressure = categories.contains(CATEGORY_BLOOD_PRESSURE);

            mNeedGlucose = categories.contains(CATEGORY_GLUCOSE);
            mNeedSpO2 = categories.contains(CATEGORY_SP_O2);
            mNeedPresence = categories.contains(CATEGORY_PRESENCE);
            mNeedSafety = categories.contains(CATEGORY_SAFETY);
            mNeedKoosQuestionnaire = categories.contains(CATEGORY_KOOS_QUESTIONNAIRE);
            mNeedTka = categories.contains(CATEGORY_TKA);
            mNeedTug = categories.contains(CATEGORY_TUG);
            mNeedPainQuestionnaire = categories.contains(CATEGORY_PAIN_QUESTIONNAIRE);
            mNeedTherapy = categories.contains(CATEGORY_THERAPY);
        }

        // Runs whether or not categories were present, so the sensor list is read for every
        // launch.
        mSensors = SensorsHelper.extractSensors(intent);
    }

    /**
     * Both overloads register the dialog under the same "progress_dialog" tag; this one takes
     * literal text, the other a string resource id.
     */
    protected void showProgressDialog(String msg) {
        mProgressDialog = ProgressDialogFragment.newInstance(msg);
        mProgressDialog.show(getFragmentManager(), "progress_dialog");
    }

    protected void showProgressDialog(int msg) {
        mProgressDialog = ProgressDialogFragment.newInstance(msg);
        mProgressDialog.show(getFragmentManager(), "progress_dialog");
    }

    protected void hideProgressDialog() {
        // When the fragment is not resumed, for example before it is attached, dismiss is skipped;
        // the field is not cleared in either case.
        if (mProgressDialog !=null && mProgressDialog.isResumed()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * These accessors are final, so subclasses can read the flags but cannot override them.
     */
    protected final boolean needProviderInfo() {
        return mNeedProviderInfo;
    }

    protected final boolean needTemperature() {
        return mNeedTemperature;
    }

    protected final boolean needWeight() {
        return mNeedWeight;
    }

    protected final boolean needSteps() {
        return mNeedSteps;
    }

    protected final boolean needPulse() {
        return mNeedPulse;
    }

    protected final boolean needBloodPressure() {
        return mNeedBloodPressure;
    }

    protected final boolean needGlucose() {
        return mNeedGlucose;
    }

    protected final boolean needSpO2() {
        return mNeedSpO2;
    }

    protected final boolean needPresence() {
        return mNeedPresence;
    }

    protected final boolean needKoosQuestionnaire() {
        return mNeedKoosQuestionnaire;
    }

    protected final boolean needTka() {
        return mNeedTka;
    }

    protected final boolean needTug() {
        return mNeedTug;
    }

    protected final boolean needPainQuestionnaire() {
        return mNeedPainQuestionnaire;
    }

    protected final boolean needTherapy() {
        return mNeedTherapy;
    }


    /**
     * The provider package is added to the caller's helper before its bundle is copied, so the
     * result always names the supplying app; setResult must come before finish so the result is
     * delivered when the activity closes.
     */
    protected final void onResultOk(MeasurementsDataHelper measurementsDataHelper) {
        measurementsDataHelper.putMeasurementsProviderPackage(this.getPackageName());
        Intent i = new Intent();
        i.putExtras(measurementsDataHelper.getBundle());

        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Builds a fresh helper holding only the package name and the message, and returns it with
     * RESULT_ERROR (2), a code distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    protected final void onResultError(String errorMessage) {
        Intent i = new Intent();

        MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();
        dataHelper.putMeasurementsProviderPackage(this.getPackageName());
        dataHelper.putError(errorMessage);
        i.putExtras(dataHelper.getBundle());

        setResult(Constants.RESULT_ERROR, i);
        finish();
    }

    /**
     * No data intent is attached, so the caller receives null data along with RESULT_CANCELED.
     */
    protected final void onResultCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected List<Sensor> getSensors() {
        return mSensors;
    }
}
