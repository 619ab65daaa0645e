/*
 * Keeps the care plan for a patient token in sync with the admin server and tells the device about
 * it. An ACTION_UPDATE_CARE_PLAN intent fetches the patient summary, stores its projects through
 * CarePlanPrefUtils and broadcasts ACTION_CARE_PLAN_UPDATED. When the plan belongs to the SNA's
 * own token, it also broadcasts the sensor list and starts or stops the continuous data providers.
 * Runs made without an auth token record their time in shared preferences.
 * scheduleNextCarePlanDownload reads that time to set the next alarm ten minutes later, so those
 * runs keep repeating.
 */
package com.bratevik.cpmapiservice.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.Sensor;
import com.bratevik.cpm.lib.model.SensorWithProjects;
import com.bratevik.cpm.lib.model.careplan.CarePlanItem;
import com.bratevik.cpm.lib.model.careplan.PatientSummary;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpmapiservice.io.client.AdminServerClient;
import com.bratevik.cpmapiservice.utils.CarePlanPrefUtils;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class UpdateCarePlanService extends IntentService {

    public static final String ACTION_CARE_PLAN_UPDATED = UpdateCarePlanService.class.getName() + ".ACTION_CARE_PLAN_UPDATED";
    private static final String PREF_KEY_SNA_CAREPLAN_LAST_UPDATED_TIME =
            "sna_careplan_last_updated_time";

    /**
     * Gap between the last SNA run and the next alarm: 10 minutes, which is 600000 ms.
     */
    private static final long UPDATE_CAREPLAN_PERIOD = TimeUnit.MINUTES.toMillis(10);

    public UpdateCarePlanService() {
        super(UpdateCarePlanService.class.getSimpleName());
    }

    /**
     * Fixed request code for getPendingIntent. Together with FLAG_UPDATE_CURRENT, every call
     * yields the same PendingIntent, so a new alarm replaces the pending one instead of adding a
     * second.
     */
    public static final int ALARM_MANAGER_CARE_PLAN_UPLOAD_ID = 1044;
    public static final String EXTRA_PATIENT_TOKEN = "extra_patient_token";
    /**
     * Private, so only intents built in this class could carry it. getPendingIntent sets none,
     * which sends every alarm-driven run down the SNA-token path.
     */
    private static final String EXTRA_AUTH_TOKEN = "extra_auth_token";
    public static final String ACTION_UPDATE_CARE_PLAN = UpdateCarePlanService.class.getName() + ".ACTION_UPDATE_CARE_PLAN";

    public static final String ACTION_START_DATA_PROVIDER = "com.bratevik.action.START_DATA_PROVIDER";
    public static final String ACTION_STOP_DATA_PROVIDER = "com.bratevik.action.STOP_DATA_PROVIDER";

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking server call
     * below is allowed here. Any action other than ACTION_UPDATE_CARE_PLAN is ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        String action = intent.getAction();
        Timber.d("onHandleIntent " + action);
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_UPDATE_CARE_PLAN)) {
            String snaToken = intent.getStringExtra(EXTRA_AUTH_TOKEN);
            String patientToken = intent.getStringExtra(EXTRA_PATIENT_TOKEN);
            boolean snaAndPatientTokenTheSame = false;
            SnaExtendedInfo snaInfo = SnaInfoHelper.getSnaInfo(this);
            if (snaInfo != null) {
                // A missing patient token falls back to the SNA's own token, so an intent without
                // extras updates the SNA patient.
                if (TextUtils.isEmpty(patientToken)) {
                    patientToken = snaInfo.token;
                }
                boolean hasToken = !TextUtils.isEmpty(snaInfo.token);
                // Only when this holds are the sensor list and data-provider broadcasts sent after
                // a successful fetch.
                if (hasToken && snaInfo.token.equals(patientToken)) {
                    snaAndPatientTokenTheSame = true;
                }
            }
            // No auth token means the request is made with the SNA's own token
            boolean sna = TextUtils.isEmpty(snaToken);
            if (!TextUtils.isEmpty(patientToken)) {
                AdminServerClient adminServerClient = new AdminServerClient(this);
                PatientSummary patientSummary = adminServerClient.getPatientSummary(sna, snaToken, patientToken);
                // A null summary, or one without a token, stores and broadcasts nothing. An SNA
                // run still records its time and reschedules below.
                if (patientSummary != null && !TextUtils.isEmpty(patientSummary.patientToken)) {
                    Timber.d("patientSummary not null and patientToken not empty. snaToken: " + sna);
                    List<Project> careplan = patientSummary.projects;

                    // Plans fetched with the SNA token or with another token are both stored
                    // under "care_plan" + token, the key every reader uses.
                    if (sna) {
                        CarePlanPrefUtils.saveSnaCarePlan(patientSummary.patientToken, careplan);
                    } else {
                        CarePlanPrefUtils.saveCarePlan(patientSummary.patientToken, careplan);
                    }

                    Intent broadcastIntent = new Intent(UpdateCarePlanService.ACTION_CARE_PLAN_UPDATED);
                    // Carries the token returned by the server, not the one that was requested.
                    broadcastIntent.putExtra(UpdateCarePlanService.EXTRA_PATIENT_TOKEN, patientSummary.patientToken);
                    sendBroadcast(broadcastIntent);

                    if (snaAndPatientTokenTheSame) {
                        brodcastSensors(careplan);
                        pingContinuousDataProviders(careplan);
                    }
                } else {
                    Timber.d("patientSummary is null or patient token is empty");
                }
            } else {
                // With no token from the intent or the SNA, the providers are told to stop, and an
                // empty sensor list with every flag false is broadcast.
                Timber.d("No patient token. stop CDP");
                pingContinuousDataProviders(null);
                brodcastSensors(null);
            }

            // The timestamp must be written before scheduling, because
            // scheduleNextCarePlanDownload reads it back to set the next alarm. Runs made with an
            // auth token neither record a time nor reschedule.
            if (sna) {
                SharedPreferences sharedPref = getSharedPreferences(UpdateCarePlanService.class.getSimpleName(), MODE_PRIVATE);
                sharedPref.edit().putLong(PREF_KEY_SNA_CAREPLAN_LAST_UPDATED_TIME, System.currentTimeMillis()).apply();
                scheduleNextCarePlanDownload(this);
            }
        }
    }

    /**
     * Merges sensors from every project by MAC address. A sensor listed in projects A and B
     * becomes one SensorWithProjects holding both rx numbers. Any care item of measurement type 8,
     * 9 or 5 in any project turns on the presence, safety or activity flag. The list is sent as a
     * Gson JSON string, so a null plan sends "[]" with all flags false.
     */
    private void brodcastSensors(@Nullable List<Project> careplan) {
        HashMap<String, SensorWithProjects> sensorsMap = new HashMap<>();
        boolean presenceEnabled = false;
        boolean safetyEnabled = false;
        boolean activityEnabled = false;
        if (careplan != null) {
            for (Project project : careplan) {
                if (project.sensors != null) {
                    for (Sensor sensor : project.sensors) {
                        SensorWithProjects sensorWithProjects = sensorsMap.get(sensor.getMac());
                        if (sensorWithProjects != null) {
                            sensorWithProjects.addProject(project.rxNumber);
                        } else {
                            sensorWithProjects = new SensorWithProjects(sensor);
                            sensorWithProjects.addProject(project.rxNumber);
                            sensorsMap.put(sensor.getMac(), sensorWithProjects);
                        }
                    }
                }

                if (project.genericPlan != null && project.genericPlan.care != null) {
                    List<CarePlanItem> items = project.genericPlan.care.items;
                    if (items != null) {
                        for (CarePlanItem item : items) {
                            if (item.getMeasurementType() == 8) {
                                presenceEnabled = true;
                            }
                            if (item.getMeasurementType() == 9) {
                                safetyEnabled = true;
                            }
                            if (item.getMeasurementType() == 5) {
                                activityEnabled = true;
                            }
                        }
                    }
                }
            }
        }
        Collection<SensorWithProjects> sensors = sensorsMap.values();
        Intent intent = new Intent("com.bratevik.action.SENSORS_LIST");
        Gson gson = new Gson();
        String sensorsString = gson.toJson(sensors);
        intent.putExtra("com.bratevik.extra.SENSORS", sensorsString);
        intent.putExtra("com.bratevik.extra.PRESENCE_ENABLED", presenceEnabled);
        intent.putExtra("com.bratevik.extra.SAFETY_ENABLED", safetyEnabled);
        intent.putExtra("com.bratevik.extra.ACTIVITY_ENABLED", activityEnabled);
        // Lets receivers in apps that are in the stopped state get this broadcast too.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    /**
     * Sends START_DATA_PROVIDER if any care item in any project has measurement type 5, 8 or 9,
     * and STOP_DATA_PROVIDER otherwise. A null plan always means stop. The two breaks end both
     * loops at the first match.
     */
    private void pingContinuousDataProviders(List<Project> careplan) {
        boolean enableProviders = false;
        if (careplan != null) {
            for (Project project : careplan) {
                if (project.genericPlan != null && project.genericPlan.care != null) {
                    List<CarePlanItem> items = project.genericPlan.care.items;
                    if (items != null) {
                        for (CarePlanItem item : items) {
                            int type = item.getMeasurementType();
                            if (type == 5
                                    || type == 8
                                    || type == 9) {
                                enableProviders = true;
                                break;
                            }
                        }
                        if (enableProviders) {
                            break;
                        }
                    }
                }
            }
        }
        String action = enableProviders ? ACTION_START_DATA_PROVIDER : ACTION_STOP_DATA_PROVIDER;
        Intent intent = new Intent(action);
        // Only receivers whose intent filter lists this category match the broadcast.
        intent.addCategory("com.bratevik.category.STEPS");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    /**
     * Returns 0 when no SNA run has been recorded yet.
     */
    public static long getLastSnaCarePlanUpdate(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(UpdateCarePlanService.class.getSimpleName(), MODE_PRIVATE);
        return sharedPref.getLong(PREF_KEY_SNA_CAREPLAN_LAST_UPDATED_TIME, 0l);
    }

    public static void scheduleNextCarePlanDownload(Context context) {
        Timber.d("Schedule next careplan download");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context);
        if (pendingIntent == null) {
            Timber.d("Pending intent for download care plan is null");
        } else {
            // The next run is due ten minutes after the last recorded SNA run, not after now. With
            // no record the time is 0 plus ten minutes, which lies in the past, so the alarm fires
            // at once.
            long alarmTime = getLastSnaCarePlanUpdate(context);
            // setExact keeps the time exact on KitKat and later, where set may be deferred by the
            // system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime + UPDATE_CAREPLAN_PERIOD, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime + UPDATE_CAREPLAN_PERIOD, pendingIntent);
            }
        }
    }

    @Nullable
    public static PendingIntent getPendingIntent(Context context) {
        final Intent intent = new Intent(context, UpdateCarePlanService.class);
        intent.setAction(ACTION_UPDATE_CARE_PLAN);
        return PendingIntent.getService(context, UpdateCarePlanService.ALARM_MANAGER_CARE_PLAN_UPLOAD_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
