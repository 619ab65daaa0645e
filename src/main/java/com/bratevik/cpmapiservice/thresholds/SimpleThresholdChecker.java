/*
 * Checks one measurement's numeric fields against low/high thresholds, choosing each field by the
 * threshold's parameter name through reflection. Alarm thresholds are checked first. Every alarm
 * that fires suppresses alert thresholds with the same parameter name. The remaining alerts are
 * then checked. Subclasses supply the measurement name, the types and the alert title, and this
 * class builds the message and severity. The change-based checks do nothing.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.careplan.Threshold;
import com.bratevik.cpm.lib.model.careplan.ThresholdCheck;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class SimpleThresholdChecker extends BaseThresholdChecker {
    public SimpleThresholdChecker(Context ctx, String projectRxNumber) {
        super(ctx, projectRxNumber);
    }
    
    /**
     * Subclasses build the title from the severity flag and the measurement, for example to
     * include the reading.
     */
    public abstract String getAlertTitle(boolean isAlarm, BaseMeasurement measurement);

    @Override
    public void checkAbsolute(BaseMeasurement measurement, ThresholdCheck thresholdCheck, String serializedDetailsType, Object serializedDetailsData) {
        List<Threshold> dontCheckAlerts = new ArrayList<Threshold>();
        // This alarm pass must come first, because its results decide which alert thresholds are
        // skipped below.
        for (Threshold alarmValue : thresholdCheck.alarmValues) {
            boolean isAlarmSent = checkIsThresholdCrossed(measurement, alarmValue, true, serializedDetailsType, serializedDetailsData);
            if (isAlarmSent) {
                dontCheckAlerts.add(alarmValue);
            }
        }

        for (Threshold alertValue : thresholdCheck.alertValues) {
            boolean checkAlert = true;

            // Alerts whose parameter name matches a fired alarm are skipped, so a single breached
            // field yields one notification.
            if (!dontCheckAlerts.isEmpty()) {
                for (Threshold dontCheckThreshold : dontCheckAlerts) {
                    if (alertValue.parameterName.equals(dontCheckThreshold.parameterName)) {
                        checkAlert = false;
                        break;
                    }
                }
            }

            if (checkAlert) {
                checkIsThresholdCrossed(measurement, alertValue, false, serializedDetailsType, serializedDetailsData);
            }
        }
    }

    /**
     * Bounds are inclusive, unlike strict comparisons. With high 100, a value of 100 already
     * fires; with low 90, a value of 90 fires. Returns true only when an alarm was sent. Missing
     * or inaccessible fields are logged and treated as not crossed.
     */
    private boolean checkIsThresholdCrossed(BaseMeasurement measurement, Threshold alertValue, boolean isTrigger, String serializedDetailsType, Object serializedDetailsData) {
        String parameterName = alertValue.parameterName;
        Class<? extends BaseMeasurement> measurementClass = measurement.getClass();
        try {
            Field field = getField(measurementClass, parameterName);
            // Needed so that private fields declared on the measurement classes can be read.
            field.setAccessible(true);
            Object valueObj = field.get(measurement);

            // Reflection boxes primitive fields, so int, long and double fields all pass. A null
            // value or a non-numeric field is skipped silently.
            if (valueObj != null && (valueObj instanceof Number)) {
                double value = ((Number) valueObj).doubleValue();

                if ((alertValue.high != null && Double.compare(value, alertValue.high) >= 0)
                        || (alertValue.low != null && Double.compare(value, alertValue.low) <= 0)) {
                    sendAlarm(measurement, alertValue, isTrigger, parameterName, field.getType().getSimpleName(), value, serializedDetailsType, serializedDetailsData);
                    return true;
                }
            }
        } catch (NoSuchFieldException e) {
            Timber.e(e, "Cant check threshold. No such value in class");
        } catch (IllegalAccessException e) {
            Timber.e(e, "Cant check threshold. Field is not accessible");
        }
        return false;
    }

    /**
     * Walks up the class hierarchy, so fields inherited from superclasses are found. Reaching
     * `Object` or null throws `NoSuchFieldException`, and each miss along the way is logged at
     * info level.
     */
    private Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
        if (clazz == null || clazz.equals(Object.class)) {
            throw new NoSuchFieldException();
        }

        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Timber.i(e, e.getMessage());
            return getField(clazz.getSuperclass(), fieldName);
        }
    }

    protected void sendAlarm(BaseMeasurement measurement, Threshold alertValue, boolean isTrigger, String parameterName, String classSimpleName, double value, String serializedDetailsType, Object serializedDetailsData) {
        String title = getAlertTitle(isTrigger, measurement);
        String alertMessage = getAlertMessage(isTrigger, parameterName, classSimpleName, value, measurement, alertValue);
        // Alarms are sent with severity 4 and alerts with severity 5, and the serialized details
        // are passed through unchanged.
        int alarmSeverity = isTrigger ? 4 : 5;
        sendAlarm(title, alertMessage, alarmSeverity, getProjectRxNumber(), serializedDetailsType, serializedDetailsData);
    }

    @Override
    public void checkChangeValue(List<MeasurementContainer> measurements) {
        // noop
    }

    @Override
    public void checkChangePercent(List<MeasurementContainer> measurements) {
        // noop
    }

    public String getAlertMessage(boolean isAlarm, String parameterName, String classSimpleName, double value, BaseMeasurement measurement, Threshold alertValue) {
        Double lowAlertValue = alertValue.low;
        Double highAlertValue = alertValue.high;
        // The field's declared type, not the threshold, decides formatting. For an int field,
        // value 72.0 with low 59.9 prints "72" and "59", since `longValue` truncates.
        boolean isInt = "int".equals(classSimpleName) || "long".equals(classSimpleName);

        String stringValue, stringLowAlert, stringHighAlert;

        // pretty print if int/long
        if (isInt) {
            stringValue = String.valueOf((long)value);
            stringLowAlert = lowAlertValue != null ? String.valueOf(lowAlertValue.longValue()) : "null";
            stringHighAlert = highAlertValue != null ? String.valueOf(highAlertValue.longValue()) : "null";
        } else {
            stringValue = String.valueOf(value);
            // A missing bound prints as "null" here, the same text the int branch uses.
            stringLowAlert = String.valueOf(lowAlertValue);
            stringHighAlert = String.valueOf(highAlertValue);
        }

        return (isAlarm ? "Alarm" : "Alert") + " for measurement " + getMeasurementName() + " " + parameterName + "=" + stringValue + " " + measurement.getUnit() + " \n Threshold:{min: " + stringLowAlert + ", max: " + stringHighAlert + "}";
    }
}
