/*
 * Checks what starting the app sets up: logging trees, default preference values, a first-start
 * import of config.json, and an armed queue-checker alarm. It also checks that the config import
 * does not run again once the first start is over.
 */
package com.bratevik.carecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;
import com.bratevik.mdplib.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class CareAppTest extends CareTestBase {

    @Test
    public void startSetsUpLogsPreferencesConfigAndQueueChecker() {
        // At least one Timber tree must be planted by startup.
        assertTrue(Timber.treeCount() > 0);
        SharedPreferences prefs = app.getSharedPreferences("preferences_name", Context.MODE_PRIVATE);
        // The -1 default makes the assertion fail if startup never wrote the timeout.
        assertEquals(3, prefs.getInt(app.getString(R.string.pref_load_patient_data_timeout_key), -1));
        SnaPreferenceManager.IntegerPreference callTimeout = (SnaPreferenceManager.IntegerPreference)
                SnaPreferenceManager.getPreference(app.getString(R.string.pref_call_timeout_key));
        assertEquals(2, (int) callTimeout.getValue(app));

        // config.json imported on first start
        assertEquals("127.0.0.1:8443", CcPrefUtil.getServerHost());
        // The repository host comes from the same imported config as the server host.
        assertEquals("127.0.0.1:8443", FCBPrefUtls.getRepositoryHost(app));
        assertEquals(900, CcPrefUtil.getLogoutTimeout(app));
        assertTrue(PrefsUtil.isConfigReceived());
        // The first-start flag is cleared, and the next init relies on that to skip the import.
        assertFalse(CcPrefUtil.isFirstStart());
        // ... and only then
        CcPrefUtil.saveServerHost(app, "changed");
        FCBPrefUtls.init(app);
        // A second init keeps the changed host, so the config was not imported again.
        assertEquals("changed", CcPrefUtil.getServerHost());

        // the queue checker ran and armed its next check
        idle();
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
