/*
 * Checks step counts over a recent window of days or hours by querying a repository instead of
 * using the measurements passed in. check builds a history request from the threshold depth, sends
 * it through RepositoryClient and finishes later in the listener. A null or empty reply, or one
 * where no bucket has a measurement, raises a missing-data alarm. Otherwise the bucket sums are
 * folded into one Steps value and handed to checkAbsolute, with getAlertTitle and
 * getMeasurementName shaping the alert text.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.cpm.lib.model.careplan.ThresholdCheck;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepthValueInt;
import com.bratevik.cpmapiservice.io.client.RepositoryClient;
import com.bratevik.cpmapiservice.io.model.GetStepsHistoryParams;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public class StepsThresholdChecker extends SimpleThresholdChecker {
    /**
     * Creates new instance of the threshold checker
     *
     * @param context   application context
     * @param projectRxNumber Project RX number.
     */
    public StepsThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    /**
     * The measurements argument is never read. Nothing happens unless the depth type is
     * "period-days" or "period-hours". The method returns before the reply arrives, so any alarm
     * is sent later from the listener.
     */
    @Override
    public void check(@Nullable List<? extends BaseMeasurement> measurements, @Nullable ThresholdCheck thresholdCheck, @Nullable ThresholdDepth thresholdDepth) {
        Timber.d("Start steps checking");

        if (thresholdDepth != null) {
            if (thresholdDepth.type.equals("period-days") || thresholdDepth.type.equals("period-hours")) {
                // Both period types must carry an integer value; the callbacks below also read it
                // as the N in their log and alert text.
                final ThresholdDepthValueInt value = (ThresholdDepthValueInt) thresholdDepth.value;
                GetStepsHistoryParams requestMeasurementsParams = new GetStepsHistoryParams();
                SnaExtendedInfo info = SnaInfoHelper.getSnaInfo(getContext());
                // Without SNA info the patient token stays unset and the request is still sent.
                if (info != null) {
                    requestMeasurementsParams.patientToken = info.token;
                }
                DateTime to = new DateTime();
                requestMeasurementsParams.timeTo = DateTimeSerializer.getDateTimeFormatter().print(to);

                // This initial value is always replaced below, because the enclosing condition
                // admits only the two period types.
                DateTime from =  new DateTime();
                // Hourly buckets are requested for both day windows and hour windows.
                String interval = "hour";

                if (thresholdDepth.type.equals("period-days")) {
                    // Example: with value 3 the window runs from now minus three days up to now.
                    from = to.minusDays(value.value);
                } else if (thresholdDepth.type.equals("period-hours")){
                    from = to.minusHours(value.value);
                }

                requestMeasurementsParams.timeFrom = DateTimeSerializer.getDateTimeFormatter().print(from);
                requestMeasurementsParams.interval = interval;
                Gson gson = new Gson();
            Timber.v("executeGetStepsHistory request params: " + gson.toJson(requestMeasurementsParams));

                RepositoryClient client = new RepositoryClient(getContext());
                client.getStepsHistory(requestMeasurementsParams, new RepositoryClient.IGetStepsHistoryListener() {
                    @Override
                    public void onSuccess(List<StepsSum> result) {
                        int totalSum = 0;

                        // A null reply, an empty list and a list with no measured bucket each
                        // raise the missing-data alarm, each with its own reason string.
                        if (result != null) {
                            if (result.isEmpty()) {
                                sendNoDataAlert("Empty array");
                            } else {
                                // Buckets whose lastMeasurement is null add nothing. The flag
                                // stays true only if every bucket was skipped this way.
                                boolean resultIsEmpty = true;
                                // Starts at the epoch, so the first counted bucket with a non-null
                                // time replaces it. If no counted bucket has a time, the Steps
                                // value keeps this epoch time.
                                DateTime lastStepTime = new DateTime(0L);

                                for (StepsSum stepsSum : result) {
                                    if (stepsSum.lastMeasurement != null) {
                                        // Example: counted buckets with sums 1200 and 800 give a
                                        // totalSum of 2000.
                                        totalSum += stepsSum.sum;
                                        resultIsEmpty = false;
                                        if (stepsSum.time != null && stepsSum.time.isAfter(lastStepTime)) {
                                            lastStepTime = stepsSum.time;
                                        }
                                    }
                                }

                                if (resultIsEmpty) {
                                    sendNoDataAlert("no data at repository");
                                } else {
                                    String message1 = "";
                                    if (thresholdDepth.type.equals("period-days")) {
                                        message1 = "Steps count for last " + value.value + " days is " + totalSum;
                                    } else if (thresholdDepth.type.equals("period-hours")) {
                                        message1 = "Steps count for last " + value.value + " hours is " + totalSum;
                                    }
                                    Timber.d(message1);

                                    // The window's total is checked as a single Steps measurement,
                                    // timed at the latest counted bucket.
                                    Steps steps = new Steps();
                                    steps.setUnit("steps");
                                    steps.setTime(lastStepTime);
                                    steps.setSteps(totalSum);

                                    // Without a threshold check the sum is only logged, and no
                                    // alarm of any kind is sent.
                                    if (thresholdCheck != null) {
                                        checkAbsolute(steps, thresholdCheck, "steps_list", result);
                                    }
                                }
                            }
                        } else {
                            sendNoDataAlert("Data from repository is null");
                        }
                    }

                    // Builds text such as "Data is missing for last 3 days" from the depth
                    // captured by check. It passes that text and the reason to sendAlarm, together
                    // with the argument 1 and two nulls.
                    private void sendNoDataAlert(String message2) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Data is missing for last ");
                        sb.append(value.value);
                        if (thresholdDepth.type.equals("period-days")) {
                            sb.append(" days");
                        } else if (thresholdDepth.type.equals("period-hours")){
                            sb.append(" hours");
                        }
                        String message = sb.toString();
                        Timber.d(message);

                        sendAlarm(message, message2, 1, getProjectRxNumber(), null, null);
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        // Failures are only logged; no missing-data alarm is raised for them.
                        Timber.e(e, "Can't get data for steps threshold check");
                    }
                });
            }
        }
    }

    @Override
    protected int[] getMeasurementTypes() {
        // 5 matches the factory case that builds this checker.
        return new int[]{5};
    }

    @Override
    public String getMeasurementName() {
        return "Activity";
    }

    @Override
    public String getAlertTitle(boolean isRed, BaseMeasurement measurement) {
        String measurementStr = "";
        if (measurement instanceof Steps) {
            Steps steps = (Steps) measurement;
            measurementStr = String.valueOf(steps.getSteps()) + " " + steps.getUnit();
        }

        // Example: red with 2000 steps gives "Activity alarm 2000 steps". A measurement that is
        // not Steps leaves only "Activity alarm ".
        return getMeasurementName() + (isRed ? " alarm " : " alert ") + measurementStr;
    }
}
