/*
 * Lets Gson carry a Time as a bare JSON string. deserialize passes the element's text to the Time
 * constructor, and serialize writes getTime() back, so the accepted format is whatever Time itself
 * takes and gives.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bratevik.cpm.lib.model.careplan.Time;

import java.lang.reflect.Type;

/**
 * Time as its "HH:mm" string, both ways.
 */
public class TimeSerializer implements JsonSerializer<Time>, JsonDeserializer<Time> {

    @Override
    public Time deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        return new Time(json.getAsString());
    }

    @Override
    public JsonElement serialize(Time src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getTime());
    }
}
