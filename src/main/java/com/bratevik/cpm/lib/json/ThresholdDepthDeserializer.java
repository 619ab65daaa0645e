/*
 * Converts ThresholdDepth to and from JSON of the form {"type": ..., "value": ...}. The four types
 * period-days, period-hours, period-minutes and measurements carry an integer in a
 * ThresholdDepthValueInt. deserialize and serialize test the same list of types, so a type added
 * to one must also be added to the other.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepthValueInt;

import java.lang.reflect.Type;

import timber.log.Timber;

/**
 * serializer/deserializer for ThresholdDepth
 */
public class ThresholdDepthDeserializer implements JsonDeserializer<ThresholdDepth>, JsonSerializer<ThresholdDepth> {

    @Override
    public ThresholdDepth deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext defaultDeserializer)
            throws JsonParseException {
        JsonObject json = jsonElement.getAsJsonObject();
        ThresholdDepth result = new ThresholdDepth();
        result.type = json.get("type").getAsString();

        if (result.type.equals("period-days") || result.type.equals("period-hours") || result.type.equals("period-minutes") || result.type.equals("measurements")) {
            // The int holder is created for these types even when "value" is absent, in which case
            // it keeps its default.
            result.value = new ThresholdDepthValueInt();
            JsonElement value = json.get("value");
            if (value != null) {
                // A value that is an object or JSON null makes getAsInt throw
                // UnsupportedOperationException, which is logged rather than failing the parse.
                try {
                    ((ThresholdDepthValueInt) result.value).value = value.getAsInt();
                } catch (UnsupportedOperationException ex) {
                    Timber.w(ex, ex.getMessage());
                }
            }
        }

        return result;
    }

    @Override
    public JsonElement serialize(ThresholdDepth src, Type type, JsonSerializationContext context) {
        // A null source produces a null element.
        JsonObject result = src == null ? null : new JsonObject();

        if (result != null) {
            result.addProperty("type", src.type);
            // For example, type "period-hours" with value 6 writes
            // {"type":"period-hours","value":6}. Other types write only the type.
            if ((src.type.equals("period-days") || src.type.equals("period-hours") || src.type.equals("period-minutes") || src.type.equals("measurements")) && src.value != null && src.value instanceof ThresholdDepthValueInt)
                result.addProperty("value", ((ThresholdDepthValueInt) src.value).value);
        }

        return result;
    }
}
