/*
 * Supplies two separately configured Gson instances, both with the joda DateTime adapter. One
 * rebuilds MeasurementContainer payloads by type code; the other picks Question or Exercise.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.libcommon.utils.DateTimeSerializer;

import org.joda.time.DateTime;

public class CpmLibGsonFactory {

    /**
     * Use this one when parsing MeasurementContainer JSON, because the questionnaire Gson has no
     * adapter for it.
     */
    public static Gson createGsonForMeasurements() {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(MeasurementContainer.class, new MeasurementContainerSerializer())
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer());

        return builder.create();
    }

    public static Gson createGsonForQuestionnaire() {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Question.class, new QuestionSerializer())
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer());

        return builder.create();
    }
}
