/*
 * Counts red and yellow care alerts and maps them to and from JSON keyed by "4" and "5", the same
 * keys AlertsByType uses for its lists. When registered, the nested adapter reads each present key
 * as an int and writes both counts back.
 */
package com.bratevik.carecontrol.io.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

public class CareAlertsCount implements Serializable {

    /**
     * Stays 0 when key "4" is absent, so a missing count and a zero count look the same.
     */
    public int redAlertsCount;
    public int yellowAlertsCount;

    public static class CareAlertsSerializer implements JsonDeserializer<CareAlertsCount>, JsonSerializer<CareAlertsCount> {

        @Override
        public CareAlertsCount deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            CareAlertsCount object = new CareAlertsCount();

            JsonObject jsonObj = json.getAsJsonObject();

            final String redAlertName = String.valueOf(4);
            if (jsonObj.has(redAlertName)) {
                // getAsInt accepts a number or a numeric string such as "3". It throws for a
                // nested object or array.
                object.redAlertsCount = jsonObj.get(redAlertName).getAsInt();
            }

            final String yellowAlertName = String.valueOf(5);
            if (jsonObj.has(yellowAlertName)) {
                object.yellowAlertsCount = jsonObj.get(yellowAlertName).getAsInt();
            }

            return object;

        }

        @Override
        public JsonElement serialize(CareAlertsCount src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            final String redAlertName = String.valueOf(4);
            // Both counts are always written, so a zero count appears as 0 rather than being left
            // out.
            json.addProperty(redAlertName, src.redAlertsCount);

            final String yellowAlertName = String.valueOf(5);
            json.addProperty(yellowAlertName, src.yellowAlertsCount);

            return json;
        }
    }
}
