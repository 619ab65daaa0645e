/*
 * Activity that only hosts ChatSettingsFragment, which loads the preferences resource into the
 * settings screen through the init hook of BaseSettingsFragment.
 */
package com.bratevik.chatlib.ui;

import android.app.Activity;
import android.os.Bundle;

import com.bratevik.chatlib.R;
import com.bratevik.libcommon.ui.fragments.BaseSettingsFragment;

/** The chat settings: the call and WebRTC preferences that the chat clients read. */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChatSettingsFragment())
                    .commit();
        }
    }

    public static class ChatSettingsFragment extends BaseSettingsFragment {
        @Override
        protected void init() {
            // Called by BaseSettingsFragment to fill the screen.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
