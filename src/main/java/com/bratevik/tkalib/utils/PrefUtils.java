/*
 * Keeps one Config as a JSON string in private SharedPreferences and reads it back with Gson.
 * Saving null stores a null value under the key, and reading an absent or unparseable value yields
 * a new default Config, so getConfig never returns null.
 */
package com.bratevik.tkalib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bratevik.tkalib.io.model.Config;

import timber.log.Timber;

public class PrefUtils {
    
    private static final String PREF_NAME_CONFIG = "pref_config";
    
    private static final String KEY_CONFIG = "config";

    public static void saveConfig(Context context, @Nullable Config config){
        String json = null;
        if(config != null) {
            Gson gson = new Gson();
            json = gson.toJson(config);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_CONFIG, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // for a null json Android treats putString as removing the key.
        prefs.edit().putString(KEY_CONFIG, json).apply();
    }

    @NonNull
    public static Config getConfig(Context context){
        String json = context.getSharedPreferences(PREF_NAME_CONFIG, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
        Config config = null;
        if(json != null){
            Gson gson = new Gson();
            try {
                // Malformed JSON is only logged and falls through to the default Config below.
                config = gson.fromJson(json, Config.class);
            } catch (JsonSyntaxException e){
                Timber.w(e, "Can't parse configuration from preferences: " + json);
            }
        }
        return config != null ? config : new Config();
    }
}
