/*
 * Holds one process-wide instance that reads and writes Android SharedPreferences: a default file
 * plus a map of other files keyed by the names given to init. Methods without a file name act on
 * the default file; those with one look it up in the map. Overloads taking resource ids first turn
 * them into a key string or a default value through the Application's resources. Writes go through
 * a private helper per type that uses apply(), so they return before the data reach disk. init
 * must run before get, and a subclass may replace sInstance and the map's entries.
 */
package com.bratevik.libcommon.utils.preferences;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.StringRes;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a helper class for providing easy access to saved preferences.
 * It allows to retrieve and update preferences from different files.<br>
 *
 * Do not forget init manager before using.<br>
 *
 * Example:
 * <pre>
 * public class MainActivity extends AppCompatActivity {
 *     private static final String PREF_FILENAME_DEFAULT = "default_prefs";
 *     &#064;Override
 *     protected void onCreate(Bundle savedInstanceState) {
 *         ...
 *         PrefsManager.init(getApplication(), PREF_FILENAME_DEFAULT);
 *         ...
 *     }
 *
 *     private void bar(){
 *         PrefsManager instance = PrefsManager.get();
 *         String value = instance.getString("foo", "bar");
 *     }
 * }
 * </pre>
 *
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class PrefsManager {
    // Set only by init, here or in a subclass; get throws until then, and a later init replaces
    // it.
    protected static PrefsManager sInstance;

    // Application context, used both to open files and to resolve string and bool resources.
    protected final Application mContext;
    // Keys are the names passed as prefNames; the default file is not in it unless its name is
    // also listed there.
    protected Map<String, SharedPreferences> mPrefsMap = new HashMap<>(2);
    protected final SharedPreferences mDefaultPrefs;

    /**
     * Should be called before using {@link PrefsManager}
     *
     * @param app Application instance
     * @param defaultPrefsName,prefNames Preferences file names
     */
    public synchronized static void init(Application app, String defaultPrefsName,
                                         String... prefNames) {
        sInstance = new PrefsManager(app, defaultPrefsName, prefNames);
    }

    /**
     * Getter for instance of this class
     *
     * @return instance of {@link PrefsManager}
     */
    public synchronized static PrefsManager get() {
        if (sInstance == null) {
            throw new IllegalStateException("Manager must be initialized before using!");
        }
        return sInstance;
    }

    protected static SharedPreferences getPreferences(Context context, String name) {
        // MODE_MULTI_PROCESS asks the platform to re-read the file when another process has
        // changed it since it was loaded; the constructor's direct calls use the same mode.
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    protected PrefsManager(Application app, String defaultPrefsName,
                           String... prefNames) {
        mContext = app;
        mDefaultPrefs = getPreferences(app, defaultPrefsName);
        // Null or empty prefNames leave the map empty; a repeated name keeps a single entry.
        if (prefNames != null && prefNames.length > 0) {
            for (String prefName : prefNames) {
                SharedPreferences prefs = app.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
                mPrefsMap.put(prefName, prefs);
            }
        }
    }

    public boolean getBoolean(String key, boolean defVal) {
        return mDefaultPrefs.getBoolean(key, defVal);
    }

    /**
     * Get preference from referred file.
     *
     * @param prefFileName refers preferences file
     * @param keyResId resId of key String
     * @param defValRes resId of default value bool
     * @return preference value or default value
     */
    public boolean getBoolean(String prefFileName, @StringRes int keyResId,
                              int defValRes) {
        // Both ids are resolved through the Application's resources; defValRes must name a bool
        // resource such as an R.bool id.
        String key = mContext.getString(keyResId);
        boolean defVal = mContext.getResources().getBoolean(defValRes);
        return getBoolean(prefFileName, key, defVal);
    }

    /**
     * Get preference from referred file.
     *
     * @param prefFileName refers preferences file
     * @param key preference key
     * @param  defVal default value
     * @return preference value or default value
     */
    public boolean getBoolean(String prefFileName, String key, boolean defVal) {
        // prefFileName must be a name given to init: any other name gets null from the map and the
        // call throws NullPointerException, as in every overload that looks up a file by name.
        SharedPreferences prefs = mPrefsMap.get(prefFileName);
        return prefs.getBoolean(key, defVal);
    }

    public void putBoolean(String key, boolean val) {
        putBoolean(mDefaultPrefs, key, val);
    }

    private void putBoolean(SharedPreferences prefs, String key, boolean val) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after already sees the new value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    public void putBoolean(String prefsName, int keyId, int valId) {
        String key = mContext.getString(keyId);
        boolean val = mContext.getResources().getBoolean(valId);
        putBoolean(prefsName, key, val);
    }

    public void putBoolean(String prefsName, int keyId, boolean val) {
        String key = mContext.getString(keyId);
        putBoolean(prefsName, key, val);
    }

    public void putBoolean(String prefsName, String key, boolean val) {
        SharedPreferences sharedPreferences = mPrefsMap.get(prefsName);
        putBoolean(sharedPreferences, key, val);
    }

    public long getLong(String key, long defVal) {
        return mDefaultPrefs.getLong(key, defVal);
    }

    public void putLong(String key, long val) {
        putLong(mDefaultPrefs, key, val);
    }

    private void putLong(SharedPreferences prefs, String key, long val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public int getInt(String prefName, String key, int defVal) {
        SharedPreferences prefs = mPrefsMap.get(prefName);
        return prefs.getInt(key, defVal);
    }

    public int getInt(String prefName, @StringRes int keyId, int defVal) {
        String key = mContext.getString(keyId);
        return getInt(prefName, key, defVal);
    }

    public void putInt(String key, int val) {
        putInt(mDefaultPrefs, key, val);
    }

    // Resolves the key from the resource id but still writes to the default file, not to a named
    // one.
    public void putInt(int keyId, int val) {
        String key = mContext.getString(keyId);
        putInt(key, val);
    }

    private void putInt(SharedPreferences prefs, String key, int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    // The file is looked up before the key is resolved, so an unknown file name fails only when
    // putInt dereferences the null.
    public void putInt(String prefsName, int id, int value) {
        SharedPreferences sharedPreferences = mPrefsMap.get(prefsName);
        String key = mContext.getString(id);
        putInt(sharedPreferences, key, value);
    }

    public String getString(String key, String defVal) {
        return mDefaultPrefs.getString(key, defVal);
    }

    public String getString(String prefName, String key, String defVal) {
        SharedPreferences prefs = mPrefsMap.get(prefName);
        return prefs.getString(key, defVal);
    }

    public String getString(String prefName, @StringRes int keyId, String defVal) {
        String key = mContext.getString(keyId);
        return getString(prefName, key, defVal);
    }

    public String getString(String prefName, @StringRes int keyId,
                            @StringRes int defValId) {
        String key = mContext.getString(keyId);
        String defVal = mContext.getString(defValId);
        return getString(prefName, key, defVal);
    }

    public void putString(String key, String val) {
        putString(mDefaultPrefs, key, val);
    }

    public void putString(String prefsName, String key, String value) {
        SharedPreferences sharedPreferences = mPrefsMap.get(prefsName);
        putString(sharedPreferences, key, value);
    }

    public void putString(String prefsName, int id, String value) {
        String key = mContext.getString(id);
        putString(prefsName, key, value);
    }

    private void putString(SharedPreferences prefs, String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
    }

    // Registers on the file's own SharedPreferences, so the listener fires for any write to that
    // file in this process, not only writes made through this manager.
    public void registerOnSharedPreferenceChangeListener(String prefFileName,
                                                         SharedPreferences.OnSharedPreferenceChangeListener l) {
        mPrefsMap.get(prefFileName).registerOnSharedPreferenceChangeListener(l);
    }

    public void unregisterOnSharedPreferenceChangeListener(String prefFileName,
                                                           SharedPreferences.OnSharedPreferenceChangeListener l) {
        mPrefsMap.get(prefFileName).unregisterOnSharedPreferenceChangeListener(l);
    }

    // Clears the default file and every file in the map; each clear is applied asynchronously.
    public void clearAll(){
        clearPreference(mDefaultPrefs);

        for (Map.Entry<String, SharedPreferences> entry : mPrefsMap.entrySet()) {
            SharedPreferences value = entry.getValue();
            clearPreference(value);
        }
    }

    private void clearPreference(SharedPreferences pref){
        if (pref != null) {
            pref.edit().clear().apply();
        }
    }
}
