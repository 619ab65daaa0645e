/*
 * Groups alerts into red and yellow lists and converts them to and from JSON whose object keys are
 * the numbers 4 and 5 written as strings. The nested adapter applies only when it is registered
 * with Gson. Its deserialize reads each present key's array as a list of Alert through the
 * context, and its serialize writes both lists back under the same keys.
 */
package com.bratevik.carecontrol.io.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AlertsByType implements Serializable {

    /**
     * Stays null, not empty, when key "4" is missing from the input.
     */
    public ArrayList<Alert> redAlerts;
    public ArrayList<Alert> yellowAlerts;

    public static class AlertsByTypeSerializer implements JsonDeserializer<AlertsByType>, JsonSerializer<AlertsByType> {

        /**
         * Built once per adapter so that the generic List<Alert> type, which erasure would
         * otherwise lose, can be handed to the context.
         */
        private final Type mTypeToken = new TypeToken<List<Alert>>() {
        }.getType();

        @Override
        public AlertsByType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final AlertsByType object = new AlertsByType();

            JsonObject jsonObj = json.getAsJsonObject();

            // For example, input {"4":[...]} fills redAlerts and leaves yellowAlerts null.
            final String redAlertName = String.valueOf(4);
            if (jsonObj.has(redAlertName)) {
                object.redAlerts = context.deserialize(jsonObj.get(redAlertName), mTypeToken);
            }

            final String yellowAlertName = String.valueOf(5);
            if (jsonObj.has(yellowAlertName)) {
                object.yellowAlerts = context.deserialize(jsonObj.get(yellowAlertName), mTypeToken);
            }

            return object;
        }

        @Override
        public JsonElement serialize(AlertsByType src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            final String redAlertName = String.valueOf(4);
            // Both keys are added even when a list is null. Whether the resulting JSON null is
            // written out depends on the context's Gson settings.
            json.add(redAlertName, context.serialize(src.redAlerts));

            final String yellowAlertName = String.valueOf(5);
            json.add(yellowAlertName, context.serialize(src.yellowAlerts));

            return json;
        }
    }



}
