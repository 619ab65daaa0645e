/*
 * Builds the Gson that reads queued uploads. A custom reader for each group takes its numeric type
 * first and uses it to choose the element class of data, so each measurement keeps its concrete
 * class instead of being read as BaseMeasurement.
 */
package com.bratevik.cpmapiservice.io.model.json;

import com.bratevik.cpm.lib.MeasurementsUtils;
import com.bratevik.cpm.lib.json.QuestionSerializer;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.cpmapiservice.io.model.MeasurementTypeContainer;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

/**
 * Gson for a queued Measurements upload: each group's data elements are read as the measurement
 * class its numeric type names (0 Weight ... 14 Therapy).
 */
public class MeasurementGsonFactory {

    public static Gson createGson() {
        JsonDeserializer<MeasurementTypeContainer> group = (json, typeOfT, context) -> {
            JsonObject o = json.getAsJsonObject();
            MeasurementTypeContainer container = new MeasurementTypeContainer();
            // A group without "type" fails here with a NullPointerException, since get returns
            // null for a missing member.
            container.setType(o.get("type").getAsInt());
            JsonElement subType = o.get("subType");
            // An absent subType and a JSON null subType both become null.
            container.setSubType(subType == null || subType.isJsonNull() ? null : subType.getAsString());
            // The element class comes from type through MeasurementsUtils, going from id to
            // category to list type. data is read with the same context, so the adapters
            // registered below still apply inside it.
            container.setData(context.deserialize(o.get("data"), MeasurementsUtils.measurementsTypeByCategory(
                    MeasurementsUtils.measurementsCategoryById(container.getType()))));
            return container;
        };
        return new GsonBuilder()
                .registerTypeAdapter(MeasurementTypeContainer.class, group)
                .registerTypeAdapter(Question.class, new QuestionSerializer())
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
                .create();
    }
}
