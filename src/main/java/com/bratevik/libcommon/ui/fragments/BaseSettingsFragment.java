/*
 * Base settings screen that points its preference manager at one named shared-preferences file and
 * then calls the subclass's init(). Subclasses use setPreferenceSummaryMatchValue to show a
 * preference's stored value under its summary text and to keep that summary current on each
 * change. Accepted changes are also passed to an optional PreferenceListener.
 */
package com.bratevik.libcommon.ui.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import timber.log.Timber;

public abstract class BaseSettingsFragment extends PreferenceFragment {

    /**
     * Receives each change accepted by a preference wired through setPreferenceSummaryMatchValue,
     * after its summary has been updated.
     */
    public interface PreferenceListener {
        public void onPreferenceChanged(Preference preference, Object newValue);
    }

    /**
     * Stays null until a subclass sets it; changes are then handled without being forwarded.
     */
    private PreferenceListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("preferences_name");
        // The file name and mode are set before init() runs, so preferences a subclass adds there
        // read and write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesMode(4);
        init();
    }

    protected abstract void init();

    protected void setPreferenceListener(PreferenceListener listener) {
        mListener = listener;
    }

    /**
     * The type selects how the stored value is read: 0 for int, 1 and 3 for string, 2 for boolean.
     * An unknown type or a failed resource lookup is caught and logged. The summary then keeps its
     * resource text, but the change listener is still installed. Example: type 0 with a stored 7
     * gives the summary "<summary text>\n7".
     */
    protected final void setPreferenceSummaryMatchValue(final int keyResId, final int type, final int defaultSummaryResId, final int defaultValueResId) {
        final Preference preference = findPreference(getString(keyResId));

        if (preference == null) {
            Timber.e("No preference for given keyResId");
        } else {
            try {
                String value = getCurrentValue(keyResId, type, defaultValueResId);
                preference.setSummary(buildPreferenceSummary(defaultSummaryResId, value));
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }

            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the value about to be stored and is shown through
                    // String.valueOf, so a boolean shows as "true" or "false". Returning true lets
                    // the new value persist.
                    preference.setSummary(buildPreferenceSummary(defaultSummaryResId, String.valueOf(newValue)));
                    if (mListener != null) {
                        mListener.onPreferenceChanged(preference, newValue);
                    }
                    return true;
                }
            });
        }
    }

    protected String buildPreferenceSummary(int defaultSummaryResId, String value) {
        // Subclasses may override this to change the summary's shape. Example: a summary text of
        // "Volume" and a value of "5" give "Volume" and "5" on two lines.
        return getString(defaultSummaryResId) + "\n" + value;
    }

    /**
     * The default comes from a resource of the matching kind, so an int type needs an integer
     * resource and a boolean type needs a bool resource. A mismatch throws, and the caller logs
     * it.
     */
    private String getCurrentValue(final int keyResId, final int type, final int defaultValueResId) throws Exception {
        String value;
        switch (type) {
            case 0:
                int defaultIntValue = getResources().getInteger(defaultValueResId);
                value = String.valueOf(getPreferenceManager().getSharedPreferences().getInt(getString(keyResId), defaultIntValue));
                break;

            case 1:
                value = getPreferenceManager().getSharedPreferences().getString(getString(keyResId), getString(defaultValueResId));
                break;

            case 2:
                boolean defaultBoolValue = getResources().getBoolean(defaultValueResId);
                value = String.valueOf(getPreferenceManager().getSharedPreferences().getBoolean(getString(keyResId), defaultBoolValue));
                break;

            case 3:
                value = getPreferenceManager().getSharedPreferences().getString(getString(keyResId), getString(defaultValueResId));
                break;

            default:
                throw new Exception("there is no case-clause for type: " + type);
        }
        return value;
    }
}
