/*
 * Builds a new Gson for care-plan JSON with custom adapters for SetupOption, Time, Timing,
 * ThresholdDepth and joda DateTime, so those types are handled by their adapters instead of Gson's
 * field reflection. Each call returns an independent instance.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bratevik.cpm.lib.model.careplan.SetupOption;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.careplan.Time;
import com.bratevik.cpm.lib.model.careplan.Timing;
import com.bratevik.libcommon.utils.DateTimeSerializer;

import org.joda.time.DateTime;

public class CarePlanGsonFactory {
    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();

        // Each adapter applies only to the exact class it is registered for.
        builder.registerTypeAdapter(SetupOption.class, new SetupOptionDeserializer())
                .registerTypeAdapter(Time.class, new TimeSerializer())
                .registerTypeAdapter(Timing.class, new TimingDeserializer())
                .registerTypeAdapter(ThresholdDepth.class, new ThresholdDepthDeserializer())
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer());

        return builder.create();
    }
}
