/*
 * Moves a list of Sensor objects through an Intent by storing it as a Gson JSON string under a
 * single extra key. putSensors writes that string and extractSensors parses it back.
 */
package com.bratevik.cpm.lib;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.Sensor;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SensorsHelper {
    private static final String EXTRA_SENSORS = "extra_sensors_list";

    @NonNull
    public static List<Sensor> extractSensors(@NonNull Intent intent) {
        String sensorsString = intent.getStringExtra(EXTRA_SENSORS);
        if (!TextUtils.isEmpty(sensorsString)) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The anonymous TypeToken keeps the List<Sensor> element type, which erasure would
            // otherwise drop, so that Gson builds Sensor objects.
            final java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<List<Sensor>>() {
            }.getType();
            try {
                return gson.fromJson(sensorsString, listType);
            } catch (com.google.gson.JsonParseException e) {
                Timber.w(e, e.getMessage());
            }
        }
        // Reached when the extra is absent or empty, or when parsing failed and was logged.
        return new ArrayList<Sensor>();
    }

    public static Intent putSensors(Intent intent, List<Sensor> sensors) {
        Gson gson = new Gson();
        String sensorsString = gson.toJson(sensors);
        intent.putExtra(EXTRA_SENSORS, sensorsString);
        return intent;
    }
}
