package com.bratevik.carecontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragments.CareSettingsFragment;
import com.bratevik.carecontrol.utils.CcPrefUtil;

/**
 * Hosts the settings, opened from the login screen with the settings credentials. A new server
 * host is marked as changed and sends the user back to the login screen, which then uses it.
 */
public class SettingsActivity extends ActionBarActivity {

    private final SharedPreferences.OnSharedPreferenceChangeListener mOnServerHostChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (getString(R.string.pref_server_key).equals(key)) {
                CcPrefUtil.setServerHostChanged(true);
                finish();
            }
        }
    };

    public static void startMe(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new CareSettingsFragment()).commit();
        }
        CcPrefUtil.registerOnSharedPreferenceChangeListener(mOnServerHostChanged);
    }

    @Override
    protected void onDestroy() {
        CcPrefUtil.unregisterOnSharedPreferenceChangeListener(mOnServerHostChanged);
        super.onDestroy();
    }
}
