/*
 * Acts as a go-between for a measurement app that starts it and sensor-provider apps. It rebuilds
 * the incoming intent as an ACTION_PICK intent with the same categories, the account extras and
 * the patient's care-plan sensors, then launches one provider directly or through a chooser. When
 * the provider returns, its data is cut down to the requested categories, converted and sent to
 * the repository on a background thread, and the activity finishes with the filtered extras as its
 * result. A failed send queues the measurements as JSON under "repository_measurements" and shows
 * a dialog whose dismissal still returns RESULT_OK. The categories and patient token survive
 * recreation, so the provider is launched once, and result code 2 serves as the error result
 * throughout.
 */
package com.bratevik.cpmapiservice.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.Constants;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.SensorsHelper;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Ecg;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.Presence;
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
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.cpm_api_service.R;
import com.bratevik.cpmapiservice.io.client.RepositoryClient;
import com.bratevik.cpmapiservice.io.model.Measurements;
import com.bratevik.cpmapiservice.thresholds.ThresholdChecker;
import com.bratevik.cpmapiservice.utils.CarePlanPrefUtils;
import com.bratevik.cpmapiservice.utils.MeasurementsUtils;
import com.bratevik.libcommon.utils.IntentUtils;
import com.bratevik.reliablequeue.QueuesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class SensorProviderChooserActivity extends FragmentActivity {

    /**
     * Bundle keys shared by onSaveInstanceState and the restore step in onCreate; both sides must
     * use the same key for each field.
     */
    private static final String KEY_CATEGORIES = "key_categories";
    private static final String KEY_PATIENT_TOKEN = "key_patient_token";

    /**
     * Chooser open dialog need result, that we may return to initial measurement application.
     */
    private static final int REQ_CODE_OPEN_SENSOR_PROVIDER = 1001;

    /**
     * List of data categories, which we need from provider.
     */
    private ArrayList<String> mCategories;

    /**
     * Token of the current patient.
     */
    private String mPatientToken;

    /**
     * On a first start this builds and launches the provider intent. After recreation with saved
     * non-empty categories it does nothing more, so the result of the provider already started
     * reaches this instance through onActivityResult instead of a second launch. Each failure path
     * calls finishWithResult(2) and returns without starting a provider.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate called");

        // A null bundle means a fresh start, so both fields stay null and the block below runs.
        if (savedInstanceState != null) {
            mCategories = savedInstanceState.getStringArrayList(KEY_CATEGORIES);
            mPatientToken = savedInstanceState.getString(KEY_PATIENT_TOKEN);
        }

        // Create categories and open chooser only first time
        if (mCategories == null || mCategories.isEmpty()) {
            // mCategories also serves as a launched flag. It is non-empty only after the
            // empty-category check below has passed, because an empty set finishes the activity.
            Intent measurementAppIntent = getIntent();
            Bundle extras = measurementAppIntent.getExtras();
            // The patient token is read from the caller's extras and must be set before
            // putSensors, which looks up the care plan by it.
            MeasurementsDataHelper measurementsDataHelper = new MeasurementsDataHelper(extras);
            mPatientToken = measurementsDataHelper.getPatientToken();

            // getCategories can return null when the caller added no categories; that case falls
            // through to the empty-category error below.
            Set<String> categorySet = measurementAppIntent.getCategories();

            mCategories = new ArrayList<>();

            // The provider intent carries the file, host and account-token extras copied unchanged
            // from the caller, plus the patient token read above; a missing extra is forwarded as
            // null.
            Intent providerSensorIntent = new Intent();
            providerSensorIntent.setAction(Intent.ACTION_PICK);

            // Put info about account and patient
            providerSensorIntent.putExtra("com.bratevik.libcommon.KEY_FILE",
                    measurementAppIntent.getStringExtra("com.bratevik.libcommon.KEY_FILE"));
            providerSensorIntent.putExtra("com.bratevik.libcommon.KEY_HOST",
                    measurementAppIntent.getStringExtra("com.bratevik.libcommon.KEY_HOST"));
            providerSensorIntent.putExtra("com.bratevik.libcommon.KEY_ACCOUNT_TOKEN",
                    measurementAppIntent.getStringExtra("com.bratevik.libcommon.KEY_ACCOUNT_TOKEN"));
            providerSensorIntent.putExtra("com.bratevik.libcommon.KEY_PATIENT_TOKEN", mPatientToken);

            // Parse categories
            if (categorySet != null) {
                // Each category is added to the provider intent, so only apps whose intent filters
                // declare all of them can match, and is also kept in mCategories to filter the
                // provider's result later.
                for (String category: categorySet) {
                    providerSensorIntent.addCategory(category);
                    mCategories.add(category);
                }
            }

            // Add subtype
            providerSensorIntent.putExtra("com.bratevik.libcommon.KEY_SUBTYPE",
                    measurementAppIntent.getStringExtra("com.bratevik.libcommon.KEY_SUBTYPE"));
            // Put sensors from the care plan
            putSensors(providerSensorIntent);

            // This check runs after the intent is built but before any app lookup, so a caller
            // that sent no categories gets result code 2 at once.
            if (mCategories.isEmpty()) {
                Timber.e("No categories for data provider! Finish with error result");
                finishWithResult(2);
                return;
            }

            // Find applications that can handle this
            List<ResolveInfo> lAppList = this.getPackageManager().queryIntentActivities(
                    providerSensorIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // With MATCH_DEFAULT_ONLY, only activities whose filters include the default category
            // are listed. More than one match shows a chooser. Zero or one match goes to the
            // direct launch below, which handles the zero case.
            if (lAppList != null && lAppList.size() > 1) {
                // Open Chooser, let user choose what application he wants to use
                String chooserTitle = getString(R.string.choose_measurement_app);
                // The chooser wraps providerSensorIntent, so the chosen provider receives the same
                // extras and categories and its result still arrives under
                // REQ_CODE_OPEN_SENSOR_PROVIDER.
                Intent createChooser = Intent.createChooser(providerSensorIntent, chooserTitle);

                // resolveActivity is checked on the plain provider intent rather than the chooser;
                // if no default handler is found, the chooser is not shown and the error path
                // runs.
                if (providerSensorIntent.resolveActivity(getPackageManager()) != null) {
                    Timber.d("Start activity from sensor provider");
                    startActivityForResult(createChooser, REQ_CODE_OPEN_SENSOR_PROVIDER);
                } else {
                    Timber.e("There is no activities to handle intent: " + providerSensorIntent);
                    Toast.makeText(this, R.string.msg_no_application_found,
                            Toast.LENGTH_LONG).show();
                    finishWithResult(2);
                }

            } else {
                // Start measurement activity
                if (providerSensorIntent.resolveActivity(getPackageManager()) != null) {
                    // Reached with zero or one match. For zero, resolveActivity returns null and
                    // control goes to the error branch; otherwise the single provider is started
                    // without asking the user.
                    Timber.d("Start activity from sensor provider");
                    startActivityForResult(providerSensorIntent, REQ_CODE_OPEN_SENSOR_PROVIDER);
                } else {
                    // No handler: the user is told, and the caller gets result code 2.
                    Toast.makeText(this, R.string.msg_no_application_found, Toast.LENGTH_LONG).show();
                    finishWithResult(2);
                }
            }
        }
    }

    /**
     * Collects the sensors of every project in the patient's stored care plan into one list and
     * hands it to SensorsHelper to attach to the intent. Projects with a null or empty sensor list
     * are skipped, and a null care plan gives an empty list that is still passed on. A sensor
     * listed in several projects is added once per project.
     */
    private void putSensors(Intent intent) {
        List<Project> all = CarePlanPrefUtils.getCarePlan(mPatientToken);

        List<Sensor> sensors = new ArrayList<>();
        if (all != null) {
            for (Project project : all) {
                if (project.sensors == null || project.sensors.isEmpty()) {
                    continue;
                }
                for (Sensor sensor : project.sensors) {
                    sensors.add(sensor);
                }
            }
        }
        SensorsHelper.putSensors(intent, sensors);

    }

    /**
     * Saves both fields so a recreated activity knows the provider was already launched (see
     * onCreate) and still has the categories and token it needs when the result arrives.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_CATEGORIES, mCategories);
        outState.putString(KEY_PATIENT_TOKEN, mPatientToken);
    }

    /**
     * Maps the provider's result to this activity's result. A cancel comes back as a cancel, and
     * code 2 comes back with the provider's data. RESULT_OK without data becomes code 2, while
     * RESULT_OK with data starts the send, and the activity finishes later from the send listener
     * or the dialog. Other result or request codes set no result and leave the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.i("onActivityResult called. RequestCode=" + requestCode
                + ", ResultCode=" + resultCode + ", data: " + IntentUtils.intentToString(data));

        // A provider's cancel or error (code 2) goes back to the caller as it came.
        if (requestCode == REQ_CODE_OPEN_SENSOR_PROVIDER) {
            if (resultCode == RESULT_CANCELED) {
                finishWithResult(RESULT_CANCELED);
            } else if (resultCode == 2) {
                finishWithResult(2, data);
            } else if (resultCode == RESULT_OK && data == null) {
                // A provider that reports success must still return an intent, because without one
                // there is nothing to validate or send.
                Timber.e("Data provider returned no result data! Finish with error result.");
                finishWithResult(2);
            } else if (resultCode == RESULT_OK) {
                // Wraps the provider's returned extras for typed access to each measurement type,
                // the provider package and the sensor MAC.
                MeasurementsDataHelper inputData = new MeasurementsDataHelper(data.getExtras());

                // Validation, conversion and the repository call run on a new thread rather than
                // the UI thread, and this activity stays open until a listener callback or the
                // dialog finishes it.
                new Thread(new SendMeasurementsRunnable(inputData)).start();
            }
        }

    }

    /**
     * Builds a new MeasurementsDataHelper holding only the measurement types that were requested
     * and that the provider actually returned. It loops over Constants.ALL_CATEGORIES rather than
     * over the requested list. A requested category that is absent from that list, or that has no
     * case here, therefore yields nothing. Example: categories [PULSE] with a result holding pulse
     * and weight gives an output with pulse only, and weight is logged as unnecessary.
     */
    public static MeasurementsDataHelper validateDataFromProvider(
            MeasurementsDataHelper inputData, List<String> categories) {
        // Read before the loop so both can be named in log lines and copied to the output
        // unchanged at the end.
        String dataProviderApp = inputData.getMeasurementsProviderPackage();
        String sensor = inputData.getSensorMac();

        MeasurementsDataHelper outputData = new MeasurementsDataHelper();

        // This Gson instance is used here only to render measurements into log messages.
        Gson gson = CpmLibGsonFactory.createGsonForMeasurements();

        // Each iteration reads the provider's value for one type before checking whether it was
        // requested, so the unrequested branch can log what is being dropped.
        for (String category : Constants.ALL_CATEGORIES) {
            switch (category) {

                // Every case follows the same three-way pattern. Requested and present is copied,
                // requested and absent is only logged, and unrequested but present is logged and
                // dropped. A new measurement type needs its own case with matching get and put
                // calls, or its data never reaches the output.
                case "com.bratevik.category.TEMPERATURE": {
                    ProviderMeasurements<Temperature> measurements = inputData.getTemperature();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putTemperature(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.PULSE": {
                    ProviderMeasurements<Pulse> measurements = inputData.getPulse();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putPulse(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;

                }

                case "com.bratevik.category.BLOOD_PRESSURE": {
                    ProviderMeasurements<BloodPressure> measurements =
                            inputData.getBloodPressure();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putBloodPressure(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.WEIGHT": {
                    ProviderMeasurements<Weight> measurements = inputData.getWeight();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putWeight(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.STEPS": {
                    ProviderMeasurements<Steps> measurements = inputData.getSteps();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putSteps(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.ECG": {
                    ProviderMeasurements<Ecg> measurements = inputData.getEcg();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putEcg(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.SP_O2": {
                    ProviderMeasurements<SpO2> measurements = inputData.getSpO2();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putSpO2(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.GLUCOSE": {
                    ProviderMeasurements<Glucose> measurements = inputData.getGlucose();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putGlucose(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.PRESENCE": {
                    ProviderMeasurements<Presence> measurements = inputData.getPresence();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putPresence(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                case "com.bratevik.category.SAFETY": {
                    ProviderMeasurements<Safety> measurements = inputData.getSafety();
                    if (categories.contains(category)) {
                        if (measurements != null) {
                            Timber.i("get data for " + category + ": " + gson.toJson(measurements));
                            outputData.putSafety(measurements);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (measurements != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(measurements));
                    }
                    break;
                }

                // Questionnaire-type results use the same pattern as the measurements above; only
                // the variable name differs.
                case "com.bratevik.category.KOOS_QUESTIONNAIRE": {
                    ProviderMeasurements<KoosQuestionnaire> questionnaire =
                            inputData.getKoosQuestionnaire();
                    if (categories.contains(category)) {
                        if (questionnaire != null) {
                            Timber.i("get data for " + category + ": "
                                    + gson.toJson(questionnaire));
                            outputData.putKoosQuestionnaire(questionnaire);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (questionnaire != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(questionnaire));
                    }
                    break;
                }

                case "com.bratevik.category.TKA": {
                    ProviderMeasurements<Tka> questionnaire = inputData.getTka();
                    if (categories.contains(category)) {
                        if (questionnaire != null) {
                            Timber.i("get data for " + category + ": "
                                    + gson.toJson(questionnaire));
                            outputData.putTka(questionnaire);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (questionnaire != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(questionnaire));
                    }
                    break;
                }

                case "com.bratevik.category.TUG": {
                    ProviderMeasurements<Tug> questionnaire = inputData.getTug();
                    if (categories.contains(category)) {
                        if (questionnaire != null) {
                            Timber.i("get data for " + category + ": "
                                    + gson.toJson(questionnaire));
                            outputData.putTug(questionnaire);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (questionnaire != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(questionnaire));
                    }
                    break;
                }

                case "com.bratevik.category.PAIN_QUESTIONNAIRE": {
                    ProviderMeasurements<PainQuestionnaire> questionnaire =
                            inputData.getPainQuestionnaire();
                    if (categories.contains(category)) {
                        if (questionnaire != null) {
                            Timber.i("get data for " + category + ": "
                                    + gson.toJson(questionnaire));
                            outputData.putPainQuestionnaire(questionnaire);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (questionnaire != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(questionnaire));
                    }
                    break;
                }

                case "com.bratevik.category.THERAPY": {
                    ProviderMeasurements<Therapy> questionnaire = inputData.getTherapy();
                    if (categories.contains(category)) {
                        if (questionnaire != null) {
                            Timber.i("get data for " + category + ": "
                                    + gson.toJson(questionnaire));
                            outputData.putTherapy(questionnaire);
                        } else {
                            Timber.i(category + " data missed in results from data provider "
                                    + dataProviderApp);
                        }
                    } else if (questionnaire != null) {
                        Timber.i("Unnecessary data from " + dataProviderApp + ", type: "
                                + category + "; value: " + gson.toJson(questionnaire));
                    }
                    break;
                }
            }
        }

        // The provider package and sensor MAC are copied whatever the categories are, so the
        // output names its source even when no measurement survived filtering.
        outputData.putMeasurementsProviderPackage(dataProviderApp);
        outputData.putSensorMac(sensor);
        return outputData;
    }

    /**
     * Receives the outcome of one RepositoryClient.sendMeasurements call. It holds the intent to
     * return to the caller and the converted measurements, which are used for threshold checks on
     * success or requeued on error.
     */
    private class SendMeasurementsListener implements RepositoryClient.ISendDataListener {

        private final Intent mResultIntent;
        private final Measurements mMeasurements;

        private SendMeasurementsListener(Intent intent, Measurements measurements) {
            mResultIntent = intent;
            mMeasurements = measurements;
        }

        @Override
        public void onSuccess() {
            // The caller's result is set before thresholds are checked. finish() does not end this
            // method, so the check still runs with this activity as context.
            finishWithResult(RESULT_OK, mResultIntent);

            // Threshold checks are skipped for measurements whose isFromCDP() returns true.
            if (!mMeasurements.isFromCDP()) {
                ThresholdChecker.checkThresholds(
                        SensorProviderChooserActivity.this, mMeasurements);
            }
        }

        @Override
        public void onError(@Nullable Exception e) {
            // On failure the measurements are serialised with the same Gson setup used for logging
            // and queued under "repository_measurements", and the user is then told the
            // measurement is delayed. The activity finishes only when that dialog is confirmed or
            // cancelled, and still with RESULT_OK.
            Gson gson = CpmLibGsonFactory.createGsonForMeasurements();
            String innerMeasurements = gson.toJson(mMeasurements);
            QueuesManager.add(SensorProviderChooserActivity.this,
                    innerMeasurements, "repository_measurements");
            String tag = AlertDialogFragment.class.getSimpleName();
            AlertDialogFragment
                    .newInstance(mResultIntent)
                    .show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Runs the whole provider-result pipeline off the UI thread in a fixed order: package check,
     * category filtering, conversion to the repository model, then the send.
     */
    private class SendMeasurementsRunnable implements Runnable {

        private final MeasurementsDataHelper mInputData;

        public SendMeasurementsRunnable(MeasurementsDataHelper inputData) {
            mInputData = inputData;
        }

        @Override
        public void run() {
            String dataProviderApp = mInputData.getMeasurementsProviderPackage();

            //Check for package to provide information about provider app
            if (TextUtils.isEmpty(dataProviderApp)) {
                // A null or empty provider package ends the flow with code 2 before anything is
                // sent or queued.
                Timber.e("Data provider should provide its name! Finish with error result.");
                finishWithResult(2);
                return;
            }

            Intent finishIntent = new Intent();

            // Filtering uses the categories captured in onCreate or restored from saved state, so
            // a recreated activity filters the same way.
            MeasurementsDataHelper outputData =
                    validateDataFromProvider(mInputData, mCategories);

            // Intent.putExtras copies the bundle's entries at this point. The patient token added
            // on the next line therefore goes into the repository measurements but not into the
            // result returned to the caller, and swapping these two lines would change that.
            finishIntent.putExtras(outputData.getBundle());
            outputData.putPatientToken(mPatientToken);

            // Conversion starts from the filtered data, so unrequested types are never sent to the
            // repository.
            Measurements measurements = MeasurementsUtils.toMeasurements(
                    SensorProviderChooserActivity.this, outputData);

            RepositoryClient repositoryClient = new RepositoryClient(
                    SensorProviderChooserActivity.this);

            // The listener keeps finishIntent, so the success path and the delayed-dialog path
            // return the same filtered extras to the caller.
            SendMeasurementsListener listener = new SendMeasurementsListener(
                    finishIntent, measurements);
            repositoryClient.sendMeasurements(measurements, listener);
        }

    }

    /**
     * Displays a warning that the measurement has been delayed, then finishes the activity.
     */
    public static class AlertDialogFragment extends DialogFragment {

        /**
         * The result intent travels in the fragment arguments, so it is restored when the
         * framework recreates the fragment and onCreate reads it back.
         */
        private static final String ARG_RESULT_INTENT = "arg_result_intent";

        private Intent mResultIntent;

        /**
         * Confirming the dialog finishes the host with RESULT_OK and the stored intent. The cast
         * requires the fragment to be shown by SensorProviderChooserActivity.
         */
        private DialogInterface.OnClickListener mOnOkClick =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SensorProviderChooserActivity context
                        = ((SensorProviderChooserActivity) getActivity());
                context.finishWithResult(RESULT_OK, mResultIntent);
            }
        };

        /**
         * Creating the fragment without newInstance leaves it with no arguments, so mResultIntent
         * stays null and the caller receives RESULT_OK with no data.
         */
        public static AlertDialogFragment newInstance(Intent resultIntent) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_RESULT_INTENT, resultIntent);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle gotArgs = getArguments();
            if (gotArgs != null) {
                mResultIntent = gotArgs.getParcelable(ARG_RESULT_INTENT);
            }
        }

        /**
         * The dialog uses a light AppCompat dialog theme wrapped around the host activity, with
         * one OK button and the delayed-measurement message.
         */
        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            ContextThemeWrapper dialogContext = new ContextThemeWrapper(getActivity(),
                    R.style.Base_Theme_AppCompat_Light_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
            builder.setPositiveButton(android.R.string.ok, mOnOkClick);
            builder.setMessage(R.string.measurement_delayed);

            return builder.create();
        }

        /**
         * Cancelling the dialog, for example with Back, finishes with the same RESULT_OK and
         * intent as the OK button, so the caller's result does not depend on how the dialog is
         * closed.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // Close current activity
            SensorProviderChooserActivity context
                    = ((SensorProviderChooserActivity) getActivity());
            context.finishWithResult(RESULT_OK, mResultIntent);
            super.onCancel(dialog);
        }

    }

    /**
     * Every exit path in this class goes through these two overloads. setResult is called before
     * finish so the result reaches the caller.
     */
    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Overload that also returns an intent to the caller; a null data intent is allowed and
     * carries no extras.
     */
    public void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
