/*
 * Reads a Timing whose "type" string selects the class of its "data" object: "list" becomes
 * TimingValueList and "loop" becomes TimingValueLoop, both parsed through the Gson context.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.bratevik.cpm.lib.model.careplan.Timing;
import com.bratevik.cpm.lib.model.careplan.TimingValueList;
import com.bratevik.cpm.lib.model.careplan.TimingValueLoop;

import java.lang.reflect.Type;

/**
 * deserialize Timing
 */
public class TimingDeserializer implements JsonDeserializer<Timing> {

    @Override
    public Timing deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext defaultDeserializer)
            throws JsonParseException {

        Timing result = new Timing();
        JsonObject json = jsonElement.getAsJsonObject();
        // A missing "type" key makes get return null and this line throw NullPointerException.
        result.type = json.get("type").getAsString();

        JsonElement jsonValues = json.get("data");
        if (result.type.equals("list")) {
            result.data = defaultDeserializer.deserialize(jsonValues, TimingValueList.class);
        } else if (result.type.equals("loop")) {
            result.data = defaultDeserializer.deserialize(jsonValues, TimingValueLoop.class);
        }
        return result;
    }
}
