/*
 * Checks how many presence records were stored within a recent time window and raises an alarm or
 * alert when that count falls outside configured bounds. `check` ignores the measurements handed
 * to it. Instead it builds a repository query for measurement type 8 covering the last N days,
 * hours or minutes, taken from the threshold depth, and handles the result in an asynchronous
 * callback. That callback counts the returned records. It checks alarm thresholds first, then
 * checks alert thresholds except those sharing a parameter name with an alarm that already fired.
 * An empty or null result raises a no-data alarm instead.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;
import android.support.annotation.Nullable;

import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.careplan.Threshold;
import com.bratevik.cpm.lib.model.careplan.ThresholdCheck;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepthValueInt;
import com.bratevik.cpmapiservice.io.client.RepositoryClient;
import com.bratevik.cpmapiservice.io.model.GetMeasurementsParams;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public class PresenceThresholdChecker extends BaseThresholdChecker {
    public PresenceThresholdChecker(Context ctx, String projectRxNumber) {
        super(ctx, projectRxNumber);
    }

    @Override
    public String getMeasurementName() {
        return "Presence";
    }

    @Override
    protected int[] getMeasurementTypes() {
        // The same type code is written into the repository query in `check`, so the two must be
        // kept in step.
        return new int[] {8};
    }

    @Override
    public void check(@Nullable List<? extends BaseMeasurement> measurements, @Nullable ThresholdCheck thresholdCheck, @Nullable ThresholdDepth thresholdDepth) {
        Timber.d("Start presence checking");

        // Only period-days, period-hours and period-minutes depths are handled. A null depth or
        // any other type ends the check without querying or alarming.
        if (thresholdDepth == null || !(thresholdDepth.type.equals("period-days") || thresholdDepth.type.equals("period-hours") || thresholdDepth.type.equals("period-minutes")))  {
            return;
        }

        // For the accepted period types the depth value is expected to be a
        // `ThresholdDepthValueInt`; any other class makes this cast throw `ClassCastException`.
        final ThresholdDepthValueInt thresholdDepthValueInt = (ThresholdDepthValueInt) thresholdDepth.value;

        GetMeasurementsParams params = new GetMeasurementsParams();
        // When no extended info is available, the patient token is simply left unset on the query.
        final SnaExtendedInfo snaExtendedInfo = SnaInfoHelper.getSnaInfo(getContext());
        if (snaExtendedInfo != null) {
            params.patientToken = snaExtendedInfo.token;
        }
        // Both window ends derive from the same `now`, so the window length is exact. For example,
        // period-hours with value 6 at 12:00 queries from 06:00 to 12:00.
        DateTime now = new DateTime();
        params.timeTo = DateTimeSerializer.getDateTimeFormatter().print(now);
        // This initial value is always replaced, because the guard above admits only the three
        // types handled by the switch.
        DateTime timeFrom = new DateTime();
        switch (thresholdDepth.type) {
            case "period-days":
                timeFrom = now.minusDays(thresholdDepthValueInt.value);
                break;
            case "period-hours":
                timeFrom = now.minusHours(thresholdDepthValueInt.value);
                break;
            case "period-minutes":
                timeFrom = now.minusMinutes(thresholdDepthValueInt.value);
                break;
        }
        params.timeFrom = DateTimeSerializer.getDateTimeFormatter().print(timeFrom);
        RepositoryClient client = new RepositoryClient(getContext());
        params.types = new int[] {8};


        // The anonymous listener captures `thresholdCheck`, `thresholdDepth` and
        // `thresholdDepthValueInt` for use when the response arrives.
        client.getMeasurements(params, new RepositoryClient.IGetDataListener() {
            @Override
            public void onSuccess(List<MeasurementContainer> measurements) {
                if (measurements != null) {
                    if (measurements.isEmpty()) {
                        sendNoDataAlert("No presence data");
                    } else {
                        // The count is just the number of containers returned in the window; their
                        // contents are not inspected for this comparison.
                        int recordsCount = measurements.size();
                        List<Threshold> dontCheckAlerts = new ArrayList<Threshold>();

                        // With no threshold check configured, a non-empty result raises nothing.
                        if (thresholdCheck != null) {
                            // check alarm threshold
                            for (Threshold alertValue : thresholdCheck.alarmValues) {
                               // Bounds are strict. With low 3, a count of 2 fires but a count of
                               // 3 does not; with high 10, only 11 or more fires. Every fired
                               // alarm is remembered so that it can suppress alerts.
                               if ((alertValue.low != null && alertValue.low > recordsCount) ||
                                       (alertValue.high != null && alertValue.high < recordsCount)) {
                                   sendAlert(true, recordsCount, alertValue, measurements);
                                   dontCheckAlerts.add(alertValue);
                               }
                            }

                            for (Threshold alertValue : thresholdCheck.alertValues) {
                                boolean checkAlert = true;

                                // An alert is skipped when any fired alarm has the same parameter
                                // name, so one breach yields an alarm rather than both an alarm
                                // and an alert.
                                if (!dontCheckAlerts.isEmpty()) {
                                    for (Threshold dontCheckThreshold : dontCheckAlerts) {
                                        if (alertValue.parameterName.equals(dontCheckThreshold.parameterName)) {
                                            checkAlert = false;
                                            break;
                                        }
                                    }
                                }

                                // check alert threshold
                                if (checkAlert) {
                                    if ((alertValue.low != null && alertValue.low > recordsCount) || (alertValue.high != null && alertValue.high < recordsCount)) {
                                        sendAlert(false, recordsCount, alertValue, measurements);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A null list and an empty list both send the same no-data message; only the
                    // title tells them apart.
                    sendNoDataAlert("Data from repository is null");
                }
            }

            @Override
            public void onError(@Nullable Exception exception) {
                // Repository failures are only logged; no alarm is raised in that case.
                Timber.e(exception, "Can't get data for presence threshold check");
            }

            // Builds a message such as "No presence data for 3 days" from the depth value and
            // unit, and sends it with severity 4.
            private void sendNoDataAlert(String title) {
                StringBuilder message = new StringBuilder();
                message.append("No presence data for ");
                message.append(thresholdDepthValueInt.value);
                switch (thresholdDepth.type) {
                    case "period-days":
                        message.append(" days");
                        break;
                    case "period-hours":
                        message.append(" hours");
                        break;
                    case "period-minutes":
                        message.append(" minutes");
                        break;
                }

                String messageString = message.toString();
                Timber.d(messageString);
                sendAlarm(title, messageString, 4, getProjectRxNumber(), null, null);
            }

            private void sendAlert(boolean isTrigger, int recordsCount, Threshold alertValue, List<MeasurementContainer> measurements) {
                // Alarms use severity 4 and alerts severity 5, and the title carries the record
                // count.
                String type = isTrigger ? "Alarm" : "Alert";
                String title = "Presence " + type + " " + recordsCount + " records";
                StringBuilder sb = new StringBuilder();
                sb.append("Threshold:{");
                // Bounds are printed truncated to int with no space after the comma. For example,
                // low 2.0 and high 10.5 give "Threshold:{min: 2,max: 10}". The JSON of all fetched
                // containers follows on the next line.
                if (alertValue.low != null) {
                    sb.append("min: ").append(String.valueOf((int)alertValue.low.doubleValue()));
                }
                if (alertValue.low != null && alertValue.high != null) {
                    sb.append(",");
                }
                if (alertValue.high != null) {
                    sb.append("max: ").append(String.valueOf((int)alertValue.high.doubleValue()));
                }
                sb.append("}");
                sb.append("\n");
                String json = CpmLibGsonFactory.createGsonForMeasurements().toJson(measurements);
                sb.append(json);

                String message = type + " for measurement " + getMeasurementName() + ", records=" + recordsCount + " " + sb.toString();
                int alarmSeverity = isTrigger ? 4 : 5;
                sendAlarm(title, message, alarmSeverity, getProjectRxNumber(), null, null);
            }
        });
    }

    @Override
    protected void checkAbsolute(BaseMeasurement measurement, ThresholdCheck thresholdCheck, String serializedDetailsType, Object serializedDetailsData) {

    }

    @Override
    protected void checkChangeValue(List<MeasurementContainer> measurements) {

    }

    @Override
    protected void checkChangePercent(List<MeasurementContainer> measurements) {

    }
}
