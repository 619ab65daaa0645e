/*
 * Builds a Gson that reads and writes Joda DateTime values through DateTimeSerializer; each call
 * returns a new instance.
 */
package com.bratevik.libsna.alarm.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;

public class AlarmGsonFactory {
    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
        return gsonBuilder.create();
    }
}
