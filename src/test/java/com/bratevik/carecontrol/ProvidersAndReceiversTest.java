/*
 * Tests the app's content-provider and broadcast entry points under Robolectric, using the app,
 * TOKEN and the helpers from CareTestBase. The server-data provider is called through
 * ContentResolver.call and its Bundle is compared with the saved prefs. A care plan written with
 * CarePlanPrefUtils is read back through CpmUtils. A config file is handed over in a
 * REQUEST_PREFERENCES_UPDATE intent, and the broadcast reply carries a status. Two broadcasts
 * store login data and activity time. sendConfig is the shared path for both config tests: deliver
 * the intent, run ConfigApplier, then return the last broadcast.
 */
package com.bratevik.carecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bratevik.carecontrol.service.ConfigApplier;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.CpmUtils;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpmapiservice.utils.CarePlanPrefUtils;
import com.bratevik.testing.Host;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersAndReceiversTest extends CareTestBase {

    @Test
    public void serverDataProviderHandsOutHostsAndToken() {
        // The admin host is saved through CcPrefUtil and the repository host through FCBPrefUtls.
        // The provider is expected to return each one unchanged under its own key.
        CcPrefUtil.saveServerHost(app, "care.example:1");
        FCBPrefUtls.saveRepositoryHost(app, "repo.example:2");
        // loggedIn() from the base class sets up the session whose token must come back as
        // EXTRA_ACCOUNT_TOKEN.
        loggedIn();

        // The URI is built from the authority string resource alone. The call passes
        // METHOD_SERVER_DATA with no arg and no extras, and the provider answers with a Bundle of
        // string extras.
        Bundle data = app.getContentResolver().call(Uri.parse("content://"
                + app.getString(com.bratevik.cpm_api_service.R.string.server_data_authority)), "METHOD_SERVER_DATA", null, null);
        assertEquals("care.example:1", data.getString("EXTRA_ADMIN_SERVER_HOST"));
        assertEquals("repo.example:2", data.getString("EXTRA_REPOSITORY_SERVER_HOST"));
        // No SNA token is saved in this test, so that key is absent and getString returns null.
        assertNull(data.getString("EXTRA_SNA_TOKEN"));
        assertEquals(TOKEN, data.getString("EXTRA_ACCOUNT_TOKEN"));
    }

    @Test
    public void carePlanProviderServesTheStoredPlan() {
        // The JSON is parsed with the library's own care-plan Gson so the field names match
        // Project. The result is one project whose rxNumber is RX-1.
        List<Project> plan = CarePlanGsonFactory.createGson().fromJson(
                "[{\"id\":7,\"rxNumber\":\"RX-1\"}]", new TypeToken<List<Project>>() {}.getType());
        CarePlanPrefUtils.saveCarePlan("patient-1", plan);

        List<Project> read = CpmUtils.getCarePlan(app, "patient-1");
        assertEquals(1, read.size());
        assertEquals("RX-1", read.get(0).rxNumber);
        // A patient key with nothing stored must give an empty list, not null.
        assertTrue(CpmUtils.getCarePlan(app, "other").isEmpty());
    }

    @Test
    public void configFileFromAdminAppIsApplied() throws Exception {
        File file = new File(app.getFilesDir(), "config.json");
        try (FileWriter w = new FileWriter(file)) {
            // lockScreenTimeout is -1, and the assertion below shows that a negative value is
            // stored as given.
            w.write("{\"defaultUser\":\"nurse\",\"defaultPassword\":\"pw\",\"logoutTimeout\":60,\"lockScreenTimeout\":-1,\"showRSSI\":true}");
        }
        Intent reply = sendConfig(file);
        // Status 1 means the file was applied. The refusing test below expects 0.
        assertEquals(1, reply.getIntExtra("com.bratevik.extra.STATUS", -1));
        assertEquals("nurse", CcPrefUtil.getDefaultUsername(app));
        assertEquals("pw", CcPrefUtil.getDefaultPassword(app));
        assertEquals(60, CcPrefUtil.getLogoutTimeout(app));
        assertEquals(-1, CcPrefUtil.getLockScreenTimeout(app));
        assertTrue(CcPrefUtil.showRSSI());
        // Once the file is applied, it is deleted.
        assertFalse(file.exists());
    }

    @Test
    public void configFileThatIsNotJsonIsRefused() throws Exception {
        File file = new File(app.getFilesDir(), "config.json");
        try (FileWriter w = new FileWriter(file)) {
            w.write("not json");
        }
        Intent reply = sendConfig(file);
        assertEquals(0, reply.getIntExtra("com.bratevik.extra.STATUS", -1));
        assertTrue(reply.getStringExtra("com.bratevik.extra.ERROR_DESCRIPTION").length() > 0);
        // 900 is the logout timeout a fresh test starts with. Keeping it shows that an unparseable
        // file changes no prefs.
        assertEquals(900, CcPrefUtil.getLogoutTimeout(app));
    }

    /**
     * Sends the file's URI in the update request, runs the applier and returns the status reply.
     * It fails if any other started service is still queued.
     */
    private Intent sendConfig(File file) throws Exception {
        deliver(new Intent("com.bratevik.action.REQUEST_PREFERENCES_UPDATE", Uri.fromFile(file)));
        // runServicesUntil from the base class is given ConfigApplier, so the applier's work is
        // done before the broadcasts are read.
        runServicesUntil(ConfigApplier.class);
        assertNull(Host.runNextStartedService()); // tkalib's applier got none of it
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken as the reply, so the status broadcast must be the last one
        // sent.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS", reply.getAction());
        return reply;
    }

    @Test
    public void loginDataAndChatActivityAreStored() {
        // One ACTION_NEW_TOKEN broadcast carries the host, the device token and the SNA id, and
        // each is stored as its own pref.
        app.sendBroadcast(new Intent("com.bratevik.arms.ACTION_NEW_TOKEN")
                .putExtra("SERVER_HOST", "care.example").putExtra("NEW_TOKEN", "device-token").putExtra("SNA_ID", "sna-9"));
        app.sendBroadcast(new Intent("com.bratevik.chatlib.ACTION_CHAT_ACTIVE"));
        // before is taken after sending but before idle(). Receivers only run when the looper
        // idles, so the stored active time must be at least before.
        long before = System.currentTimeMillis();
        idle();
        assertEquals("care.example", CcPrefUtil.getServerHost());
        assertEquals("device-token", CcPrefUtil.getDeviceToken());
        assertEquals("sna-9", CcPrefUtil.getSnaId());
        assertTrue(CcPrefUtil.getLastActiveTime() >= before);
    }
}
