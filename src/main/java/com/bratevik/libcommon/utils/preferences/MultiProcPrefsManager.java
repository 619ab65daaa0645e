/*
 * Extends the preference manager so that changes to the named preference files made in one process
 * of the app reach its other processes. init builds the instance, registers a listener on each
 * file in the name map, and registers one broadcast receiver per process. When a file changes, its
 * listener commits and sends a package-limited broadcast carrying the file name and the sender's
 * process id. Receivers in other processes rebuild that file's entry in the map, while the sender
 * ignores its own broadcast. All of this state hangs off the static sInstance set by init.
 */
package com.bratevik.libcommon.utils.preferences;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Same as {@link PrefsManager}, but it can be used in multi process environment.<br>
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class MultiProcPrefsManager extends PrefsManager {
    private static final String PREFIX = "com.bratevik.libcommon.utils.preferences";
    // The action and extras share the package prefix so they do not clash with other actions; the
    // extras carry the changed file's name and the pid of the process that changed it.
    private static final String ACTION_PREFERENCES_CHANGED = PREFIX + ".ACTION_PREFERENCES_CHANGED";
    private static final String EXTRA_PREF_FILE_NAME = PREFIX + ".EXTRA_PREF_FILE_NAME";
    private static final String EXTRA_INITIATOR_PID = PREFIX + ".EXTRA_INITIATOR_PID";

    // One receiver per process, null until the first init; later init calls reuse it rather than
    // registering a second one.
    private static MultiProcessPrefsChangeReceiver sChangeReceiver;

    // Keeps the listeners created in init reachable, since SharedPreferences holds its change
    // listeners only weakly and would otherwise let them be collected.
    private List<PrefChangeListener> mChangeListeners = new ArrayList<>(1);

    public synchronized static void init(Application app, String defaultPrefsName,
                                         String... prefNames) {
        MultiProcPrefsManager pm = new MultiProcPrefsManager(app, defaultPrefsName, prefNames);
        // sInstance is set before the loop because the loop, the listeners and the receiver all
        // read it.
        sInstance = pm;

        // Only the files passed as prefNames are in the map, so the default file gets no listener
        // and its changes are not broadcast.
        for (String prefName : sInstance.mPrefsMap.keySet()) {
            SharedPreferences pref = sInstance.mPrefsMap.get(prefName);
            PrefChangeListener l = new PrefChangeListener(prefName);
            pm.addChangeListener(l);
            pref.registerOnSharedPreferenceChangeListener(l);
        }

        registerMultiProcessChangeReceiver(app);
    }

    // setPackage limits delivery to this app, so only its own processes receive the notice,
    // including the sender itself.
    private synchronized static void notifyPrefChanged(Context context, String prefName) {
        Intent intent = new Intent(ACTION_PREFERENCES_CHANGED);
        intent.putExtra(EXTRA_PREF_FILE_NAME, prefName);
        intent.putExtra(EXTRA_INITIATOR_PID, getCurrentProcessId());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void registerMultiProcessChangeReceiver(Application app) {
        if (sChangeReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_PREFERENCES_CHANGED);
        sChangeReceiver = new MultiProcessPrefsChangeReceiver();
        app.registerReceiver(sChangeReceiver, filter);
    }

    // Drops the cached entry and asks again with MODE_MULTI_PROCESS, which makes the platform
    // re-read the file from disk if another process has written it since it was loaded.
    private synchronized static void reload(Application app, String name) {
        sInstance.mPrefsMap.remove(name);
        SharedPreferences prefs = getPreferences(app, name);
        sInstance.mPrefsMap.put(name, prefs);
    }

    private static int getCurrentProcessId() {
        return android.os.Process.myPid();
    }

    private MultiProcPrefsManager(Application app, String defaultPrefsName, String... prefNames) {
        super(app, defaultPrefsName, prefNames);
    }

    private void addChangeListener(PrefChangeListener l) {
        mChangeListeners.add(l);
    }

    private static class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        final String prefFileName;

        PrefChangeListener(String prefFileName) {
            this.prefFileName = prefFileName;
        }

        @Override
        @SuppressLint("CommitPrefEdits")
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // commit() blocks until its disk write finishes, so the broadcast goes out only after
            // this synchronous commit on the changed file has returned.
            sharedPreferences.edit().commit();
            notifyPrefChanged(sInstance.mContext, prefFileName);
        }
    }

    private static class MultiProcessPrefsChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int currentProcessId = getCurrentProcessId();
            // Falls back to -1 when the extra is missing; no real pid is negative, so such a
            // broadcast still triggers a reload.
            int initiatorProcessId = intent.getIntExtra(EXTRA_INITIATOR_PID, -1);

            // not reload preferences if replies the same process
            if (initiatorProcessId != currentProcessId) {
                String prefName = intent.getStringExtra(EXTRA_PREF_FILE_NAME);
                // A file name this process did not pass to init is simply added to the map by
                // reload.
                reload(sInstance.mContext, prefName);
            }
        }
    }
}
