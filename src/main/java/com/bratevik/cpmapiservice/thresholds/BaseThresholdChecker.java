/*
 * Checks one kind of measurement against a care-plan threshold and raises SNA alarms on breaches
 * or missing data. check hands measurements it is given to the subclass's absolute check.
 * Otherwise it queries the repository for the SNA patient's history over the threshold depth. A
 * non-empty result goes to the change check, and an empty or null result raises a no-data alarm.
 * Subclasses supply the measurement types to fetch, the display name and the three check methods,
 * and report breaches through sendAlarm.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.careplan.ThresholdCheck;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepthValueInt;
import com.bratevik.cpmapiservice.io.client.RepositoryClient;
import com.bratevik.cpmapiservice.io.model.GetMeasurementsParams;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.libsna.alarm.model.alarmdetails.MeasurementsAlarmDetails;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public abstract class BaseThresholdChecker {

    private final Context mContext;
    /**
     * Project every alarm from this checker is tagged with, including the no-data alarm.
     */
    private final String mProjectRxNumber;

    public BaseThresholdChecker(Context context, String projectRxNumber) {
        mContext = context;
        mProjectRxNumber = projectRxNumber;
    }

    /**
     * The given measurements are used only for an "absolute-value" check with a non-null list,
     * each one checked without details. A null check, any other type or a null list ignores the
     * measurements and fetches history instead.
     */
    public void check(@Nullable List< ? extends BaseMeasurement> measurements,
                      @Nullable ThresholdCheck check, @Nullable ThresholdDepth depth) {
        if (check == null || !check.type.equals("absolute-value") || measurements == null) {
            downloadAndCheck(depth, check);
        } else {
            for (BaseMeasurement measurement : measurements) {
                checkAbsolute(measurement, check, null, null);
            }
        }
    }

    protected abstract void checkAbsolute(BaseMeasurement measurement, ThresholdCheck check,
                                          String detailsType, Object details);

    protected abstract void checkChangeValue(List<MeasurementContainer> measurementList);

    protected abstract void checkChangePercent(List<MeasurementContainer> measurementList);

    /**
     * Passes no check, so a non-empty history triggers nothing and only missing data raises an
     * alarm.
     */
    protected void downloadAndCheck(@Nullable final ThresholdDepth depth) {
        downloadAndCheck(depth, null);
    }

    /**
     * A non-empty history goes to the change-value or change-percent check when check is of that
     * type.
     */
    private void downloadAndCheck(@Nullable final ThresholdDepth depth, @Nullable final ThresholdCheck check) {
        SnaExtendedInfo info = SnaInfoHelper.getSnaInfo(getContext());
        // With no depth or no SNA info, no request is made and no alarm is raised.
        if (depth != null && info != null) {
            // depth.value must be a ThresholdDepthValueInt; any other type throws
            // ClassCastException here.
            final ThresholdDepthValueInt valueInt = (ThresholdDepthValueInt) depth.value;
            GetMeasurementsParams params = new GetMeasurementsParams();
            params.patientToken = info.token;
            DateTime now = new DateTime();
            params.timeTo = DateTimeSerializer.getDateTimeFormatter().print(now);
            DateTime sartingTime = null;
            // "measurements" caps the count through limit and leaves timeFrom unset. Each period
            // type sets timeFrom that far before now; for example, period-hours with value 6 asks
            // for the last six hours up to now. An unknown type sets neither, leaving only timeTo.
            switch (depth.type) {
                case "measurements":
                    params.limit = valueInt.value;
                    break;
                case "period-days":
                    sartingTime = new DateTime();
                    sartingTime = sartingTime.minusDays(valueInt.value);
                    break;
                case "period-minutes":
                    sartingTime = new DateTime();
                    sartingTime = sartingTime.minusMinutes(valueInt.value);
                    break;
                case "period-hours":
                    sartingTime = new DateTime();
                    sartingTime = sartingTime.minusHours(valueInt.value);
                    break;
            }
            if (sartingTime != null) {
                params.timeFrom = DateTimeSerializer.getDateTimeFormatter().print(sartingTime);
            }

            // The repository returns only the types the subclass asks for.
            params.types = getMeasurementTypes();

            Gson gson = new Gson();
            Timber.v("executeGetMeasurements request params: " + gson.toJson(params));
            RepositoryClient repositoryClient = new RepositoryClient(getContext());
            repositoryClient.getMeasurements(params, new RepositoryClient.IGetDataListener() {
                @Override
                public void onSuccess(List<MeasurementContainer> measurementList) {
                    // An empty list or a null result raises an alarm. A non-empty list goes to
                    // the change-value or change-percent check.
                    if (measurementList != null) {
                        // An empty list raises an alarm without a reason. A non-empty list with a
                        // null check, or with any type other than the two change types, is dropped
                        // without an alarm.
                        if (measurementList.isEmpty()) {
                            sendNoDataAlert(null);
                        } else if (check != null && "change-value".equals(check.type)) {
                            checkChangeValue(measurementList);
                        } else if (check != null && "change-percent".equals(check.type)) {
                            checkChangePercent(measurementList);
                        }
                    } else {
                        sendNoDataAlert("Data from repository is null");
                    }
                }

                @Override
                public void onError(@Nullable Exception e) {
                    // A failed request is only logged; no no-data alarm is raised.
                    Timber.e(e, "Can't get data for threshold check");
                }

                // For Glucose with depth period-hours 6 and a null reason, the message is "Glucose
                // data is missing for last 6 hours" and the title is "No Glucose data". A non-null
                // reason is appended in parentheses.
                private void sendNoDataAlert(String reason) {
                    StringBuilder builder = new StringBuilder(getMeasurementName()).append(" ");
                    builder.append("data is missing for last ");
                    builder.append(valueInt.value);
                    if (depth.type.equals("period-days")) {
                        builder.append(" days");
                    } else if (depth.type.equals("period-hours")) {
                        builder.append(" hours");
                    } else if (depth.type.equals("period-minutes")) {
                        builder.append(" minutes");
                    } else if (depth.type.equals("measurements")) {
                        builder.append(" measurements");
                    }
                    if (reason != null) {
                        builder.append(" (").append(reason).append(")");
                    }
                    String message = builder.toString();
                    Timber.d(message);

                    // Clears the builder so it can be reused for the title.
                    builder.setLength(0);

                    builder.append("No ").append(getMeasurementName()).append(" data");
                    String title = builder.toString();
                    // No-data alarms use severity 4 and carry no details.
                    sendAlarm(title, message, 4, getProjectRxNumber(), null,
                            null);
                }
            });
        }
    }

    protected void sendAlarm(String title, String message, int severity, String projectRxNumber,
                             String detailsType, Object details) {
        // Fills in alarm type 1 for callers that don't pick one.
        sendAlarm(title, message, 1, severity, projectRxNumber, detailsType, details);
    }

    protected void sendAlarm(String title, String message, int type, int severity,
                             String projectRxNumber, String detailsType, Object details) {
        SnaAlarmBuilder alarmBuilder = new SnaAlarmBuilder(mContext);
        alarmBuilder.title(title);
        alarmBuilder.message(message);
        alarmBuilder.severity(severity);
        alarmBuilder.type(type);
        alarmBuilder.initiator(new AppInitiator());
        // Details are attached only when both a details type and a details object are given.
        if (!TextUtils.isEmpty(detailsType) && details != null) {
            alarmBuilder.details(MeasurementsAlarmDetails.instantiate(detailsType, details));
        }
        SnaAlarm alarm = alarmBuilder.build();
        // The project is set on the built alarm, since the builder calls here take no project.
        alarm.snaProject = projectRxNumber;
        SnaAlarmManager.sendAlarm(mContext, alarm);
    }

    /**
     * Measurement type codes requested from the repository for history checks.
     */
    protected abstract int[] getMeasurementTypes();

    public Context getContext() {
        return mContext;
    }

    public String getProjectRxNumber() {
        return mProjectRxNumber;
    }

    /**
     * Used at the start of the no-data alarm title and message.
     */
    public abstract String getMeasurementName();
}
