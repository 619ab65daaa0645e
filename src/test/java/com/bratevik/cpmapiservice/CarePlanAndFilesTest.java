package com.bratevik.cpmapiservice;

import android.content.Intent;

import com.bratevik.carecontrol.providers.ServerDataProvider;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.CpmUtils;
import com.bratevik.cpm_api_service.R;
import com.bratevik.cpmapiservice.services.DownloadFileService;
import com.bratevik.cpmapiservice.services.UpdateCarePlanService;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Jobs 3 and 4: care plan refresh (both token modes) and file downloads, as CpmUtils starts them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CarePlanAndFilesTest extends CpmTestBase {

    /** The device's settings when it runs as the patient's SNA: its own token, no account. */
    public static class SnaServerData extends ServerDataProvider {
        @Override
        protected String getSnaToken() {
            return PATIENT;
        }
    }

    private static void refreshAndCheckThePlanIsRead() throws Exception {
        CpmUtils.notifyCpmLoadCarePlan(Host.app(), PATIENT);
        // Started services only run when Host runs them, so the broadcast can be checked only
        // after this call.
        Host.runStartedServices();
        assertEquals(PATIENT, Host.lastBroadcast(UpdateCarePlanService.ACTION_CARE_PLAN_UPDATED).getStringExtra("extra_patient_token"));
        // The plan is read back from local storage, so "RX-7" proves the service stored what the
        // server sent.
        assertEquals("RX-7", CpmUtils.getCarePlan(Host.app(), PATIENT).get(0).rxNumber);
        // Nothing in this class saves PLAN locally, so this alarm shows the refreshed plan is in
        // use. Pulse 150 is above the pulse alarm high of 140, and exactly one alarm is expected.
        assertEquals(4, check("""
                {"patientToken": "%s", "measurementsProviderApp": "com.example.provider",
                 "measurements": [{"type": 3, "data": [{"pulse": 150, "unit": "bpm"}]}]}""".formatted(PATIENT)).get(0).severity);
    }

    @Test
    public void carePlanFetchedWithTheAccountTokenIsWhatReadersGet() throws Exception {
        refreshAndCheckThePlanIsRead();
    }

    @Test
    public void carePlanFetchedWithTheSnaTokenIsWhatReadersGet() throws Exception {
        // Clearing the saved credentials makes the refresh take its SNA-token path.
        CcPrefUtil.saveCredentials(null);
        // The provider is registered under the app's server_data_authority, so readers of that
        // authority get PATIENT as the SNA token.
        Robolectric.setupContentProvider(SnaServerData.class, Host.app().getString(R.string.server_data_authority));
        refreshAndCheckThePlanIsRead();
    }

    @Test
    public void fileIsSavedWithItsDateAndAMissingOneIsReportedWithoutPath() throws Exception {
        File dir = new File(Host.app().getFilesDir(), "surveys");
        // The destination's parent directory is created before the service writes into it.
        dir.mkdirs();
        String path = new File(dir, "koos.json").getPath();
        // The date passed here is what lastUpdated.txt must hold afterwards.
        CpmUtils.downloadSurveyFile(Host.app(), "survey-1", path, "2024-05-01T10:00:00+00:00");
        Host.runStartedServices();
        Intent loaded = Host.lastBroadcast(DownloadFileService.ACTION_ADDITIONAL_FILE_LOADED);
        assertEquals("survey-1", loaded.getStringExtra(DownloadFileService.EXTRA_FILE_ID));
        assertEquals(path, loaded.getStringExtra(DownloadFileService.EXTRA_DESTINATION_PATH));
        // The body is the seed's "files" entry for "survey-1".
        assertEquals("{\"id\": \"koos\"}", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertEquals("2024-05-01T10:00:00+00:00", new String(Files.readAllBytes(new File(dir, "lastUpdated.txt").toPath()), "UTF-8").trim());

        // "therapy-9" is not among the seed's files, and no date is passed.
        CpmUtils.downloadTherapyFile(Host.app(), "therapy-9", new File(dir, "knee.zip").getPath(), null);
        Host.runStartedServices();
        Intent missing = Host.lastBroadcast(DownloadFileService.ACTION_ADDITIONAL_FILE_LOADED);
        assertEquals("therapy-9", missing.getStringExtra(DownloadFileService.EXTRA_FILE_ID));
        // A failed download uses the same action: it carries the file id but no destination path.
        assertNull(missing.getStringExtra(DownloadFileService.EXTRA_DESTINATION_PATH));
        // length() returns 0 for a missing file, so this passes whether the file is absent or
        // empty.
        assertFalse(new File(dir, "knee.zip").length() > 0);
    }
}
