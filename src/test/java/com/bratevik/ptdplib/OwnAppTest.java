/*
 * Runs with AbsPtdpApp as the application and checks its start-up work: a BratevikLogTree comes
 * first in Timber's forest, and PrefUtil gives a default server host and stores a new one in
 * "ptdp_prefs". It also checks that StartActivity lists the survey provider first and that a
 * questionnaires directory exists in the external files directory.
 */
package com.bratevik.ptdplib;

import android.content.Context;

import com.bratevik.libcommon.utils.logs.BratevikLogTree;
import com.bratevik.ptdplib.ui.StartActivity;
import com.bratevik.ptdplib.util.PrefUtil;
import com.bratevik.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: ptdplib as its own app, AbsPtdpApp its application and StartActivity its launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AbsPtdpApp.class)
public class OwnAppTest {

    @After
    public void tearDown() {
        // Timber's trees and the default uncaught-exception handler are global to the JVM, so both
        // are reset after each test.
        Timber.uprootAll();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void appKeepsItsLogsAndPreferencesAndItsLauncherShows() {
        assertTrue(Timber.forest().get(0) instanceof BratevikLogTree);
        assertEquals("server.example", PrefUtil.getServerHost());
        PrefUtil.setServerHost("care.example");
        // Reads the raw preferences file to confirm which file and key the setter writes to.
        assertEquals("care.example", Host.app().getSharedPreferences("ptdp_prefs", Context.MODE_PRIVATE).getString("KEY_SERVER_HOST", null));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("General Survey Data Provider", start.getListView().getAdapter().getItem(0));
        // The directory must exist once the activity has been set up.
        assertTrue(new File(start.getExternalFilesDir(null), "questionnaires").isDirectory());
    }
}
