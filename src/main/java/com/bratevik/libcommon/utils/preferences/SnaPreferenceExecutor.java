/*
 * Validates a map of preference key to string value and writes the valid entries into the named
 * private SharedPreferences file in one batch. For each key, SnaPreferenceManager supplies a type
 * code and, for list types, the permitted values. The matching validator returns null for an
 * acceptable value or an error string otherwise. Rejected and unknown keys are recorded with their
 * error and skipped, while the rest are parsed to the stored type and put in a single editor
 * applied at the end. It returns null when nothing was rejected, otherwise the error map formatted
 * by SnaPreferenceJsonParser.
 */
package com.bratevik.libcommon.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects and changes preferences as demanded.
 */

@SuppressWarnings({"ConstantConditions", "UnnecessaryLocalVariable"})
public class SnaPreferenceExecutor {
    public static String execute(Context context,
                                 String sharedPrefsName,
                                 Map<String, String> preferences) {
        // Maps each key that is not written to its error text.
        Map<String, String> errorsLog = new HashMap<>();

        // One editor serves the whole map, so accepted values become visible together at apply().
        SharedPreferences.Editor editor = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).edit();

        for (Map.Entry<String, String> entry : preferences.entrySet()) {
            // 0 - int, 1 - string, 2 - boolean, 3 - list
            switch (SnaPreferenceManager.getPrefType(entry.getKey())) {
                case 0: {
                    String error = SnaPreferenceManager.PreferenceValueValidator.validateInt(entry.getValue());
                    if (error != null) {
                        errorsLog.put(entry.getKey(), error);
                        // continue moves to the next map entry, not just out of the switch, so
                        // nothing is put for this key.
                        continue;
                    }
                    // For example "42" is stored as int 42.
                    int value = Integer.parseInt(entry.getValue());
                    editor.putInt(entry.getKey(), value);
                    break;
                }

                case 1: {
                    String error = SnaPreferenceManager.PreferenceValueValidator.validateString(entry.getValue());
                    if (error != null) {
                        errorsLog.put(entry.getKey(), error);
                        continue;
                    }
                    editor.putString(entry.getKey(), entry.getValue());
                    break;
                }
                case 2: {
                    String error = SnaPreferenceManager.PreferenceValueValidator.validateBoolean(entry.getValue());
                    if (error != null) {
                        errorsLog.put(entry.getKey(), error);
                        continue;
                    }
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text
                    // that passed validation is stored as false.
                    boolean value = Boolean.parseBoolean(entry.getValue());
                    editor.putBoolean(entry.getKey(), value);
                    break;
                }
                case 3: {

                    // Looks up the registered preference for this key and hands its permitted
                    // values to validateList.
                    List<String> permittedValues = ((SnaPreferenceManager.ListPreference) SnaPreferenceManager.mPreferences
                            .get(entry.getKey()))
                            .mSupportedValues;
                    String error = SnaPreferenceManager.PreferenceValueValidator.validateList(entry.getValue(), permittedValues);
                    if (error != null) {
                        errorsLog.put(entry.getKey(), error);
                        continue;
                    }
                    // List values are stored as plain strings.
                    editor.putString(entry.getKey(), entry.getValue());
                    break;
                }

                default: {
                    // Any other type code is logged, and break leaves only the switch, so the loop
                    // goes on with the next entry.
                    errorsLog.put(entry.getKey(), "no type defined for this preference, maybe it is not registered");
                    break;
                }
            }

        }

        // Applied even when every entry was rejected, in which case the edit is empty; the disk
        // write happens in the background.
        editor.apply();

        // For example, with {a:"5", b:"x"} where a is int-typed and b's validator returns an
        // error, a is stored as 5 and the result holds only b's error.
        String errors = (errorsLog.isEmpty() ? null : SnaPreferenceJsonParser.format(errorsLog));

        return errors;
    }
}
