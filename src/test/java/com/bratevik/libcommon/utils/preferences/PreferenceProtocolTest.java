/*
 * Exercises the preference protocol: registered preferences are reported on a request broadcast
 * and written from an apply broadcast, and each value is checked against its registered type.
 * Before each test, setup resets the static registry and registers an int, a boolean, a string and
 * a list preference. Replies are read after idling the main looper, where the receivers run.
 */
package com.bratevik.libcommon.utils.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bratevik.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceProtocolTest {

    @Before
    public void register() {
        // The registry is static, so it is cleared first; otherwise entries from another test
        // would remain.
        SnaPreferenceManager.mPreferences.clear();
        SnaPreferenceManager.addIntPreference("timeout", 5);
        SnaPreferenceManager.addBooleanPreference("autoanswer", false);
        SnaPreferenceManager.addStringPreference("server", "host");
        SnaPreferenceManager.addListPreference("mode", "a", Arrays.asList("a", "b"));
    }

    /**
     * Idles the main looper so the receiver has handled the broadcast and sent its reply before
     * the reply is looked up.
     */
    private Intent lastBroadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        return Host.lastBroadcast(action);
    }

    @Test
    public void requestIsAnsweredWithRegisteredPreferences() throws Exception {
        Host.app().sendBroadcast(new Intent("com.bratevik.action.REQUEST_PREFERENCES"));

        Intent response = lastBroadcast("com.bratevik.action.RESPONSE_PREFERENCES");
        // Status 1 marks success; the values come back as strings, here the registered defaults,
        // since nothing was written.
        assertEquals(1, response.getIntExtra("com.bratevik.extra.STATUS", 0));
        JSONObject data = new JSONObject(response.getStringExtra("com.bratevik.extra.DATA"));
        assertEquals("5", data.getString("timeout"));
        assertEquals("false", data.getString("autoanswer"));
        assertEquals("host", data.getString("server"));
    }

    @Test
    public void applyWritesValidEntriesAndReportsTheRest() throws Exception {
        Intent apply = new Intent("com.bratevik.action.APPLY_PREFERENCES");
        apply.putExtra("com.bratevik.extra.DATA", "{\"timeout\":7,\"autoanswer\":\"maybe\",\"mode\":\"b\"}");
        Host.app().sendBroadcast(apply);

        Intent status = lastBroadcast("com.bratevik.action.APPLY_PREFERENCES_STATUS");
        // One bad value makes the whole status -1, yet the valid timeout and mode are still
        // written, and only autoanswer is left out and reported.
        assertEquals(-1, status.getIntExtra("com.bratevik.extra.STATUS", 0));
        JSONObject errors = new JSONObject(status.getStringExtra("com.bratevik.extra.DATA"));
        assertEquals(1, errors.length());
        assertTrue(errors.has("autoanswer"));
        SharedPreferences prefs = Host.app().getSharedPreferences("preferences_name", 0);
        assertEquals(7, prefs.getInt("timeout", 0));
        assertEquals("b", prefs.getString("mode", null));
        assertFalse(prefs.contains("autoanswer"));
    }

    @Test
    public void executorChecksEachValueAgainstItsRegisteredType() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("timeout", "seven");
        values.put("mode", "c");
        values.put("unknown", "1");
        JSONObject errors = new JSONObject(SnaPreferenceExecutor.execute(Host.app(), "preferences_name", values));
        // All three are rejected: seven is not an int, c is not in the list, and unknown is not
        // registered.
        assertEquals(3, errors.length());

        values.clear();
        values.put("timeout", "9");
        values.put("autoanswer", "TRUE");
        // TRUE is accepted as a boolean, and a call with no errors returns null rather than an
        // empty object; the written timeout reads back as the string 9.
        assertNull(SnaPreferenceExecutor.execute(Host.app(), "preferences_name", values));
        assertEquals("9", SnaPreferenceManager.getCurrentPreferences(Host.app()).get("timeout"));
    }
}
