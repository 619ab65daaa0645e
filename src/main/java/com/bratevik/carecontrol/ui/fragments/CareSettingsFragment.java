/*
 * Settings screen that loads the preference XML, shows the server and repository values in their
 * summaries, and turns on the screensaver and default-user options of the shared settings base.
 */
package com.bratevik.carecontrol.ui.fragments;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragment.AbsCareSettingsFragment;

public class CareSettingsFragment extends AbsCareSettingsFragment {
	@Override
	protected void init() {
		super.init();
		addPreferencesFromResource(R.xml.prefs_fcb);

		setPreferenceSummaryMatchValue(R.string.pref_server_key, 1,
				R.string.pref_server_summary, R.string.pref_server_default);

		setPreferenceSummaryMatchValue(R.string.pref_repository_key, 1,
				R.string.pref_repository_summary, R.string.pref_repository_default);
	}

	@Override
	protected boolean isScreensaverEnabled() {
		return true;
	}

	@Override
	protected boolean isDefaultUserEnabled() {
		return true;
	}
}
