/*
 * Keeps a process-wide registry of typed preference definitions and reads their current values
 * from one private SharedPreferences file. Each add method builds a string, int, boolean or list
 * definition. Its constructor checks the default through PreferenceValueValidator and throws
 * IllegalArgumentException on a mismatch. The definition is then stored in the static map under
 * its key, replacing any earlier entry with that key. getPreference casts a stored entry to the
 * caller's type, the protected default getters fall back to fixed values for absent or mismatched
 * keys, and getCurrentPreferences walks every entry to collect stored-or-default values as
 * strings. Keys must be registered before they are read, or they are rejected or reported as
 * undefined.
 */
package com.bratevik.libcommon.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.BoolRes;
import android.support.annotation.IntDef;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SnaPreferenceManager {
    /**
     * Shared by every caller in the process and keyed by the shared-preferences key. A second add
     * with the same key overwrites the first definition. HashMap iteration order is not insertion
     * order, so getCurrentPreferences visits entries in no fixed sequence.
     */
    static final Map<String, SnaPreference> mPreferences = new HashMap<>();
    /**
     * Codes stored in SnaPreference.type. PREF_TYPE_UNDEFINED is only produced by getPrefType for
     * keys that are not in the registry.
     */
    public static final int PREF_TYPE_UNDEFINED = -1;
    public static final int PREF_TYPE_INT = 0;
    public static final int PREF_TYPE_STRING = 1;
    public static final int PREF_TYPE_BOOLEAN = 2;
    public static final int PREF_TYPE_LIST = 3;

    /**
     * The cast to T is unchecked. Asking for a BooleanPreference under a key registered as int
     * fails with ClassCastException at the caller's assignment, not here. Unknown keys throw
     * IllegalArgumentException instead of returning null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SnaPreference> T getPreference(String key) {
        if (!mPreferences.containsKey(key)) {
            throw new IllegalArgumentException("Preference with key " + key + " is not defined!");
        }
        return (T) mPreferences.get(key);
    }

    /**
     * A null key is only logged and nothing is registered. Otherwise any existing definition under
     * the same key is replaced.
     */
    public static void addStringPreference(String sharedPreferenceKey, String defaultValue) {
        if (sharedPreferenceKey == null) {
            Timber.e("sharedPreferenceKey should not be null");
        } else {
            StringPreference pref = new StringPreference(sharedPreferenceKey, defaultValue);
            mPreferences.put(sharedPreferenceKey, pref);
        }
    }

    public static void addIntPreference(String sharedPreferenceKey, int defaultValue) {
        if (sharedPreferenceKey == null) {
            Timber.e("sharedPreferenceKey should not be null");
        } else {
            IntegerPreference pref = new IntegerPreference(sharedPreferenceKey, defaultValue);
            mPreferences.put(sharedPreferenceKey, pref);
        }
    }

    /**
     * Resolves the key and default from Android resources, then delegates to the string-keyed
     * overload, so the null-key and overwrite rules match it. A missing resource id makes the
     * Context or Resources lookup throw before anything is registered.
     */
    public static void addIntPreference(Context context, @StringRes int keyResId, @IntegerRes int defaultValueId) {
        String key = context.getString(keyResId);
        int defaultValue = context.getResources().getInteger(defaultValueId);
        addIntPreference(key, defaultValue);
    }

    public static void addBooleanPreference(String sharedPreferenceKey, boolean defaultValue) {
        if (sharedPreferenceKey == null) {
            Timber.e("sharedPreferenceKey should not be null");
        } else {
            BooleanPreference pref = new BooleanPreference(sharedPreferenceKey, defaultValue);
            mPreferences.put(sharedPreferenceKey, pref);
        }
    }

    /**
     * Uses the same resource lookup as the int overload but registers inline instead of
     * delegating. The outcome matches addBooleanPreference(String, boolean).
     */
    public static void addBooleanPreference(Context context, @StringRes int keyResId, @BoolRes int defaultValueId) {
        String key = context.getString(keyResId);
        boolean defaultValue = context.getResources().getBoolean(defaultValueId);
        if (key == null) {
            Timber.e("sharedPreferenceKey should not be null");
        } else {
            BooleanPreference pref = new BooleanPreference(key, defaultValue);
            mPreferences.put(key, pref);
        }
    }

    /**
     * The ListPreference constructor requires the default to be one of supportedValues. For
     * example, default "b" with supported ["a", "b"] passes, while "c" throws
     * IllegalArgumentException naming "a, b, ".
     */
    public static void addListPreference(String sharedPreferenceKey, String defaultValue, List<String>
            supportedValues) {
        if (sharedPreferenceKey == null) {
            Timber.e("sharedPreferenceKey should not be null");
        } else {
            ListPreference pref = new ListPreference(sharedPreferenceKey, defaultValue, supportedValues);
            mPreferences.put(sharedPreferenceKey, pref);
        }
    }

    /**
     * Returns PREF_TYPE_UNDEFINED (-1) for unregistered keys rather than throwing, unlike
     * getPreference.
     */
    @PrefType
    protected static int getPrefType(String prefKey) {
        int type = PREF_TYPE_UNDEFINED;
        if (mPreferences.containsKey(prefKey)) {
            type = mPreferences.get(prefKey).type;
        }
        return type;
    }

    /**
     * Falls back to "" when the key is missing or registered under another type, logging which
     * case applied. A list preference counts as another type here because its code is
     * PREF_TYPE_LIST.
     */
    protected static String getStringPrefDefaultValue(String prefKey) {
        String defaultValue = "";
        if (mPreferences.containsKey(prefKey)) {
            if (mPreferences.get(prefKey).type == PREF_TYPE_STRING) {
                defaultValue = ((StringPreference) mPreferences.get(prefKey)).defaultValue;
            } else {
                Timber.e("preference with key: " + prefKey + " is not of type String");
            }
        } else {
            Timber.e("preference with key: " + prefKey + " is not registered");
        }
        return defaultValue;
    }

    /**
     * Same lookup pattern as the string getter, returning false for a missing or mismatched key.
     */
    protected static boolean getBooleanPreferenceDefaultValue(String sharedPreferenceKey) {
        boolean defaultValue = false;
        if (mPreferences.containsKey(sharedPreferenceKey)) {
            if (mPreferences.get(sharedPreferenceKey).type == PREF_TYPE_BOOLEAN) {
                defaultValue = ((BooleanPreference) mPreferences.get(sharedPreferenceKey)).defaultValue;
            } else {
                Timber.e("preference with key: " + sharedPreferenceKey + " is not of type Boolean");
            }
        } else {
            Timber.e("preference with key: " + sharedPreferenceKey + " is not registered");
        }
        return defaultValue;
    }

    /**
     * Same lookup pattern, returning 0 for a missing or mismatched key.
     */
    protected static int getIntPreferenceDefaultValue(String sharedPreferenceKey) {
        int defaultValue = 0;
        if (mPreferences.containsKey(sharedPreferenceKey)) {
            if (mPreferences.get(sharedPreferenceKey).type == PREF_TYPE_INT) {
                defaultValue = ((IntegerPreference) mPreferences.get(sharedPreferenceKey)).defaultValue;
            } else {
                Timber.e("preference with key: " + sharedPreferenceKey + " is not of type Integer");
            }
        } else {
            Timber.e("preference with key: " + sharedPreferenceKey + " is not registered");
        }
        return defaultValue;
    }

    /**
     * Builds a fresh map from each registered key to its value as a string: the stored value if
     * the file holds one, otherwise the registered default. For example, an int preference with
     * default 5 and nothing stored yields "5", and a boolean stored as true yields "true". An
     * entry whose type reaches the default branch is logged and left out, because its value stays
     * null.
     */
    public static Map<String, String> getCurrentPreferences(Context context) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, SnaPreference> entry : mPreferences.entrySet()) {
            String key = entry.getKey();
            SnaPreference pref = entry.getValue();
            String value = null;
            int type = pref.type;
            SharedPreferences prefs = getSharedPrefs(context);
            switch (type) {
                case PREF_TYPE_INT:
                    // The type already matched, so the default getter re-reads the same entry and
                    // never reaches its error branches here.
                    value = String.valueOf(prefs.getInt(key, getIntPreferenceDefaultValue(key)));
                    break;
                case PREF_TYPE_STRING:
                    value = prefs.getString(key, getStringPrefDefaultValue(key));
                    break;
                case PREF_TYPE_BOOLEAN:
                    value = String.valueOf(prefs.getBoolean(key, getBooleanPreferenceDefaultValue(key)));
                    break;
                case PREF_TYPE_LIST:
                    // A list entry's value is stored as one string and read with the entry's own
                    // default.
                    value = prefs.getString(key, ((ListPreference) pref).defaultValue);
                    break;
                default:
                    Timber.e("no case clause for type: " + type);
                    break;
            }
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Every definition reads from this one private file, so a key must not be reused across types.
     * SharedPreferences throws ClassCastException when a value stored as one type is read as
     * another.
     */
    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(SnaPreferencesConstants.SHARED_PREFERENCES_NAME, Context
                .MODE_PRIVATE);
    }

    @IntDef({PREF_TYPE_UNDEFINED, PREF_TYPE_INT, PREF_TYPE_STRING, PREF_TYPE_BOOLEAN, PREF_TYPE_LIST})
    public @interface PrefType {
    }

    /**
     * Base of every definition: an immutable key and type code, plus getValue, which subclasses
     * override to read the current value.
     */
    public abstract static class SnaPreference {
        @PrefType
        public final int type;
        public final String key;

        public SnaPreference(String key, @PrefType int type) {
            this.key = key;
            this.type = type;
        }

        public abstract Object getValue(Context context);
    }

    public static class StringPreference extends SnaPreference {
        public final String defaultValue;

        /**
         * Takes Object so the validator decides what is acceptable. Anything other than a String
         * throws IllegalArgumentException before the field is set.
         */
        protected StringPreference(String key, Object defaultValue) {
            super(key, PREF_TYPE_STRING);
            String errorDesc = PreferenceValueValidator.validateString(defaultValue);
            if (errorDesc != null) {
                throw new IllegalArgumentException(errorDesc);
            }
            this.defaultValue = String.valueOf(defaultValue);
        }

        /**
         * Returns the stored string, or the registered default when the key is absent from the
         * file.
         */
        @Override public String getValue(Context context) {
            return SnaPreferenceManager.getSharedPrefs(context).getString(this.key, this.defaultValue);
        }
    }

    public static class IntegerPreference extends SnaPreference {
        public final int defaultValue;

        /**
         * Accepts an Integer or a String that parses as an int, so "42" becomes 42. "4.2" or a
         * Long throws IllegalArgumentException through the validator.
         */
        public IntegerPreference(String key, Object defaultValue) {
            super(key, PREF_TYPE_INT);

            String errorDesc = PreferenceValueValidator.validateInt(defaultValue);
            if (errorDesc != null) {
                throw new IllegalArgumentException(errorDesc);
            }
            // The validator has already shown that a String default parses, so parseInt below
            // cannot throw.
            if (defaultValue instanceof Integer) {
                this.defaultValue = (Integer) defaultValue;
            } else {
                this.defaultValue = Integer.parseInt(String.valueOf(defaultValue));
            }
        }


        @Override public Integer getValue(Context context) {
            return SnaPreferenceManager.getSharedPrefs(context).getInt(this.key, this.defaultValue);
        }
    }

    public static class BooleanPreference extends SnaPreference {
        public final boolean defaultValue;

        /**
         * Accepts a Boolean or a string equal to "true" or "false" in any case, so "TRUE" becomes
         * true and "yes" throws.
         */
        public BooleanPreference(String key, Object defaultValue) {
            super(key, PREF_TYPE_BOOLEAN);

            String errorDesc = PreferenceValueValidator.validateBoolean(defaultValue);
            if (errorDesc != null) {
                throw new IllegalArgumentException(errorDesc);
            }
            if (defaultValue instanceof Boolean) {
                this.defaultValue = (Boolean) defaultValue;
            } else {
                // parseBoolean ignores case, matching the validator's equalsIgnoreCase check, so
                // "False" yields false.
                this.defaultValue = Boolean.parseBoolean(String.valueOf(defaultValue));
            }
        }

        @Override public Boolean getValue(Context context) {
            return SnaPreferenceManager.getSharedPrefs(context).getBoolean(this.key, this.defaultValue);
        }
    }

    /**
     * Package-private, so outside code reaches it only through addListPreference. The supported
     * list reference is kept as given.
     */
    static class ListPreference extends SnaPreference {
        protected List<String> mSupportedValues;
        public final String defaultValue;

        public ListPreference(String key, Object defaultValue, List<String> supportedValues) {
            super(key, PREF_TYPE_LIST);
            mSupportedValues = supportedValues;
            String errorDesc = PreferenceValueValidator.validateList(defaultValue, supportedValues);
            if (errorDesc != null) {
                throw new IllegalArgumentException(errorDesc);
            }
            this.defaultValue = String.valueOf(defaultValue);
        }

        @Override public List<String> getValue(Context context) {
            throw new IllegalStateException("Not yet implemented");
        }
    }

    /**
     * Each check returns null when the value is acceptable, and otherwise a message that the
     * constructors wrap in IllegalArgumentException.
     */
    static class PreferenceValueValidator {
        public static final String STRING_TRUE = "true";
        public static final String STRING_FALSE = "false";

        public static String validateString(Object defaultValue) {
            if (!(defaultValue instanceof String)) {
                return "Value is instance of " + defaultValue.getClass().getSimpleName() + ", but String expected";
            } else {
                return null;
            }
        }

        /**
         * An Integer passes outright. A String passes only if Integer.parseInt accepts it, so
         * "2147483648", which is beyond int range, fails. Any other type fails with its simple
         * class name in the message.
         */
        public static String validateInt(Object defaultValue) {
            String errorDesc = null;
            if (!(defaultValue instanceof Integer)) {
                if (defaultValue instanceof String) {
                    String desc = "Value is instance of String but cannot be parsed to Integer";
                    try {
                        Integer.parseInt(String.valueOf(defaultValue));
                    } catch (NumberFormatException e) {
                        errorDesc = desc + ", Integer or integer-String expected";
                    }
                } else {
                    errorDesc = "Value is instance of: " + defaultValue.getClass().getSimpleName()
                            + ", but Integer or integer-String expected";
                }
            }
            return errorDesc;
        }

        /**
         * Only "true" or "false" ignoring case are accepted, so a padded value such as " true"
         * fails.
         */
        public static String validateBoolean(Object defaultValue) {
            String errorDesc = null;
            if (!(defaultValue instanceof Boolean)) {
                if (defaultValue instanceof String) {
                    String desc = "Value is instance of String but cannot be parsed to Boolean";

                    String str = ((String) defaultValue);
                    if (!STRING_TRUE.equalsIgnoreCase(str) && !STRING_FALSE.equalsIgnoreCase(str)) {
                        errorDesc = desc + ", Boolean or boolean-String expected";
                    }
                } else {
                    errorDesc = "Value is instance of: " + defaultValue.getClass().getSimpleName()
                            + ", but Boolean or boolean-String expected";
                }
            }
            return errorDesc;
        }

        /**
         * contains compares with equals, so matching is case-sensitive. The message appends each
         * supported value followed by ", ".
         */
        public static String validateList(Object defaultValue, List<String> supportedValues) {
            String errorDesc = null;
            if (defaultValue instanceof String) {
                if (!supportedValues.contains(defaultValue)) {
                    errorDesc = "Value is instance of String but is not among supported values: ";
                    for (String supportedValue : supportedValues) {
                        errorDesc += supportedValue + ", ";
                    }
                }
            } else {
                errorDesc = "Value is instance of: " + defaultValue.getClass().getSimpleName()
                        + ", but String expected";
            }
            return errorDesc;
        }
    }
}
