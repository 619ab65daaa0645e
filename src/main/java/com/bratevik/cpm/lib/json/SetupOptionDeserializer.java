/*
 * Reads a SetupOption whose "type" string decides how its "values" object is typed. Only
 * "day-night" is recognised, and it is parsed as SetupOptionValueDayNight through the Gson
 * context.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.bratevik.cpm.lib.model.careplan.SetupOption;
import com.bratevik.cpm.lib.model.careplan.SetupOptionValueDayNight;

import java.lang.reflect.Type;

/**
 * deserializer for SetupOption
 */
public class SetupOptionDeserializer implements JsonDeserializer<SetupOption> {

    @Override
    public SetupOption deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext defaultDeserializer)
            throws JsonParseException {
        SetupOption result = new SetupOption();
        JsonObject json = jsonElement.getAsJsonObject();

        // A missing "type" key makes get return null and this line throw NullPointerException.
        result.type = json.get("type").getAsString();

        JsonElement valuesJson = json.get("values");
        if (result.type.equals("day-night")) {
            result.values = defaultDeserializer.deserialize(valuesJson, SetupOptionValueDayNight.class);
        }

        // Any other type leaves values as SetupOption's constructor set it.
        return result;
    }

}
