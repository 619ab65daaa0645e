/*
 * Supplies the temperature-specific parts of a SimpleThresholdChecker: measurement type 1, the
 * name "Temperature" and an alert title.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Temperature;

/**
 * Temperature Thresholds checker
 */
public class TemperatureThresholdChecker extends SimpleThresholdChecker {
    public TemperatureThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{1};
    }

    @Override
    public String getMeasurementName() {
        return "Temperature";
    }

    @Override
    public String getAlertTitle(boolean isRed, BaseMeasurement measurement) {
        // Red selects "alarm" and anything else selects "alert". The reading is appended as value
        // and unit, and stays empty for a non-Temperature measurement, giving "Temperature alert
        // ".
        String measurementStr = "";
        if (measurement instanceof Temperature) {
            Temperature temp = (Temperature) measurement;
            measurementStr = String.valueOf(temp.getTemperature()) + " " + temp.getUnit();
        }

        return getMeasurementName() + (isRed ? " alarm " : " alert ") + measurementStr;
    }
}
