/*
 * Rebuilds a MeasurementContainer from JSON. Header fields are copied directly, and the integer
 * "type" decides which model class the "data" object becomes. The payload is handed to Gson's
 * deserialization context, so adapters registered on the calling Gson, such as the DateTime one in
 * CpmLibGsonFactory, also apply inside it. Only deserialization is implemented, and the class is
 * plugged in through GsonBuilder.registerTypeAdapter.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Ecg;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;

import java.lang.reflect.Type;

public class MeasurementContainerSerializer implements JsonDeserializer<MeasurementContainer> {

    @Override
    public MeasurementContainer deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext defaultDeserializer) throws JsonParseException {
        MeasurementContainer container = new MeasurementContainer();

        // getAsJsonObject throws IllegalStateException if the element is not a JSON object, for
        // example an array or JSON null.
        JsonObject json = jsonElement.getAsJsonObject();

        // type, id, patientToken and date are required. A missing key makes get return null, and
        // the getAs call that follows throws NullPointerException. The type set here is read back
        // through getType to drive the switch below.
        container.setType(json.get("type").getAsInt());
        container.setId(json.get("id").getAsLong());
        container.setPatientToken(json.get("patientToken").getAsString());
        // These three fields are optional and become null when their key is absent.
        container.setProviderId(json.has("providerId") ? json.get("providerId").getAsString() : null);
        container.setProjectId(json.has("projectId") ? json.get("projectId").getAsString() : null);
        container.setAddedDate(json.has("addedDate") ? json.get("addedDate").getAsString() : null);

        container.setDate(json.get("date").getAsString());

        // the measurement type code selects the class of the "data" payload
        switch (container.getType()) {
            // For example, {"type": 4, "data": {...}} makes data a BloodPressure. Each code from 0
            // to 14 maps to exactly one class.
            case 0:
                // A missing "data" key passes null to the context, which gives null data.
                container.setData(defaultDeserializer.<Weight>deserialize(json.get("data"), Weight.class));
                break;
            case 1:
                container.setData(defaultDeserializer.<Temperature>deserialize(json.get("data"), Temperature.class));
                break;
            case 2:
                container.setData(defaultDeserializer.<Ecg>deserialize(json.get("data"), Ecg.class));
                break;
            case 3:
                container.setData(defaultDeserializer.<Pulse>deserialize(json.get("data"), Pulse.class));
                break;
            case 4:
                container.setData(defaultDeserializer.<BloodPressure>deserialize(json.get("data"), BloodPressure.class));
                break;
            case 5:
                container.setData(defaultDeserializer.<Steps>deserialize(json.get("data"), Steps.class));
                break;
            case 6:
                container.setData(defaultDeserializer.<SpO2>deserialize(json.get("data"), SpO2.class));
                break;
            case 7:
                container.setData(defaultDeserializer.<Glucose>deserialize(json.get("data"), Glucose.class));
                break;
            case 8:
                container.setData(defaultDeserializer.<Presence>deserialize(json.get("data"), Presence.class));
                break;
            case 9:
                container.setData(defaultDeserializer.<Safety>deserialize(json.get("data"), Safety.class));
                break;
            case 10:
                // Codes 10, 13 and 14 map to classes from the questionnaire package.
                container.setData(defaultDeserializer.<KoosQuestionnaire>deserialize(json.get("data"), KoosQuestionnaire.class));
                break;
            case 11:
                container.setData(defaultDeserializer.<Tug>deserialize(json.get("data"), Tug.class));
                break;
            case 12:
                container.setData(defaultDeserializer.<Tka>deserialize(json.get("data"), Tka.class));
                break;
            case 13:
                container.setData(defaultDeserializer.<PainQuestionnaire>deserialize(json.get("data"), PainQuestionnaire.class));
                break;
            case 14:
                container.setData(defaultDeserializer.<Therapy>deserialize(json.get("data"), Therapy.class));
                break;
        }

        // A code outside 0..14 matches no case, so the container is returned with its data left
        // unset and no error raised.
        return container;
    }
}
