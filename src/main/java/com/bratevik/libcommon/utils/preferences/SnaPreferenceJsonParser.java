/*
 * Turns the JSON object text of the preference protocol into a map of strings and back again.
 */
package com.bratevik.libcommon.utils.preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

/**
 * Converts the flat JSON object of the cross-app preference protocol to and from a key to value map.
 */
public class SnaPreferenceJsonParser {

    public static Map<String, String> parse(String json) {
        Map<String, String> preferences = new HashMap<>();
        // null input gives an empty map rather than an error.
        if (json == null) {
            return preferences;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Non-string values keep their JSON text: {"a":1,"b":[2]} gives "1" and "[2]".
                preferences.put(key, object.get(key).toString());
            }
        } catch (JSONException e) {
            // On invalid JSON this logs and returns an empty map, because the constructor fails
            // before any key is read.
            Timber.e(e, "#parse: " + e.getMessage());
        }
        return preferences;
    }

    public static String format(Map<String, String> preferences) {
        return new JSONObject(preferences).toString();
    }
}
