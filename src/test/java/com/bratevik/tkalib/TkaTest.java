/*
 * Drives the TKA exercise plug-in against a simulated Sirona app. The test writes Sirona's files
 * into its folder, signals each close through ShadowClosingFileObserver, and runs
 * FileWatcherService itself. It also collects every service intent aimed at the com.bratevik.cpm
 * package. startExercise must come first: it saves the plan, opens the chooser and the exercise,
 * and runs the services once. The helpers share chooser, watcher, stopped and toCpm within one
 * test. awaitSentTka then requires exactly one intent to the CPM app and a watcher that has
 * stopped itself.
 */
package com.bratevik.tkalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpmapiservice.CpmTestBase;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.libcommon.utils.CDPUtils;
import com.bratevik.testing.Host;
import com.bratevik.tkalib.services.ConfigApplier;
import com.bratevik.tkalib.services.FileWatcherService;
import com.bratevik.tkalib.services.SironaFileObserver;
import com.bratevik.tkalib.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the knee exercise through the Sirona app, started by the chooser, and its config. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowClosingFileObserver.class)
public class TkaTest extends CpmTestBase {
    /**
     * Without this package installed as launchable, the exercise ends with the not-installed
     * toast, as the third test shows.
     */
    private static final String SIRONA = "com.shimmerresearch.sironalite";
    /**
     * One plan entry with two sensors whose manufacturer names differ in letter case. The first
     * becomes the upper socket and the second the lower. Renaming the first to Shimmer-Side makes
     * the exercise end with NO SENSORS SPECIFIED.
     */
    private static final String SENSORS = """
            [{"id": 9, "sensors": [{"mac": "00:06:66:AA:00:01", "manufacturer": "Shimmer-Up"},
                                   {"mac": "00:06:66:AA:00:02", "manufacturer": "shimmer-down"}]}]""";
    /**
     * Root element around every Sirona XML file the tests write; %s takes the body.
     */
    private static final String LOG = "<PatientExerciseLogID id=\"P1\" SironaRev=\"2\">%s</PatientExerciseLogID>";
    /**
     * One set: its id, the dat file name without extension, then the maximum extension and flexion
     * angles as Sirona reports them. The sent report holds 180 minus each angle.
     */
    private static final String SET = """
            <Set id="%d" DateAndTIme="2017-07-14 10:00"><LogFileName>%s</LogFileName><Rep>3</Rep>
             <ExtensionTime>2</ExtensionTime><FlexionTime>2</FlexionTime>
             <MaxExtensionAngle>%d</MaxExtensionAngle><MaxFlexionAngle>%d</MaxFlexionAngle></Set>""";
    /**
     * The report requires two sets and points at P1_set1 and P1_set2, so sending waits for both
     * dat files.
     */
    private static final String REPORT = String.format(LOG, """
            <Configuration><SetsRequired>2</SetsRequired><RepsRequires>3</RepsRequires>
             <ExtensionTimeRequired>2</ExtensionTimeRequired><FlexionTimeRequired>2</FlexionTimeRequired>
             <ExtensionAngleRequired>95</ExtensionAngleRequired><FlexionAngleRequired>140</FlexionAngleRequired></Configuration>"""
            + String.format(SET, 1, "P1_set1", 170, 85) + String.format(SET, 2, "P1_set2", 175, 90));

    private SensorProviderChooserActivity chooser;
    /**
     * A single FileWatcherService instance for the whole test; each intent for it goes to this
     * controller's onStartCommand.
     */
    private ServiceController<FileWatcherService> watcher;
    /**
     * Set once the watcher has stopped itself and been destroyed, so it is destroyed only once.
     */
    private boolean stopped;
    /**
     * Service intents the app started for the CPM app's package, kept in order for awaitSentTka.
     */
    private final List<Intent> toCpm = new ArrayList<>();

    /** Sirona's folder exists once it is installed; it starts empty. */
    @Before
    public void emptySironaFolder() throws Exception {
        // listFiles returns null when the folder does not exist yet. Files left by an earlier test
        // are deleted, and the folder is created when absent.
        File[] old = SironaFileObserver.SHIMMER_PHYSIO_DIR.listFiles();
        for (File file : old != null ? old : new File[0]) Files.delete(file.toPath());
        assertTrue(SironaFileObserver.SHIMMER_PHYSIO_DIR.isDirectory() || SironaFileObserver.SHIMMER_PHYSIO_DIR.mkdirs());
    }

    private ActivityController<MainActivity> startExercise(String sensors) {
        savePlan(PATIENT, sensors);
        chooser = startChooser("com.bratevik.category.TKA", null, null);
        // setup takes the exercise through create, start and resume. The services it started are
        // then run, so a watcher it asked for is running before any file is written.
        ActivityController<MainActivity> exercise = startProvider(chooser, MainActivity.class).setup();
        runServices();
        return exercise;
    }

    /** Sirona's part: writes one file into its folder and closes it, a second after the last; the watcher handles it. */
    private void sironaWrites(String name, String content) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        File file = new File(SironaFileObserver.SHIMMER_PHYSIO_DIR, name);
        Files.writeString(file.toPath(), content);
        // Robolectric's observer never reports a close, so it is signalled here. Whatever the app
        // then started is run, and the watcher's thread catches up.
        ShadowClosingFileObserver.closeWrite(file);
        runServices();
        watcherIdle();
    }

    /**
     * The host's part: runs FileWatcherService on each intent the app started for it, destroys it
     * once it stopped itself, and keeps what was started in the CPM app.
     */
    private void runServices() {
        Intent intent;
        // Drains every recorded start. FileWatcherService intents are delivered, CPM intents are
        // kept, and starts for any other component are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (FileWatcherService.class.getName().equals(intent.getComponent().getClassName())) {
                if (watcher == null) watcher = Robolectric.buildService(FileWatcherService.class, intent).create();
                watcher.withIntent(intent).startCommand(0, 1);
            } else if ("com.bratevik.cpm".equals(intent.getComponent().getPackageName())) {
                toCpm.add(intent);
            }
        }
        // After stopSelf the watcher is destroyed, as the system would do. stopped prevents a
        // second destroy and tells awaitSentTka the run has ended.
        if (watcher != null && shadowOf(watcher.get()).isStoppedBySelf() && !stopped) {
            watcher.destroy();
            stopped = true;
        }
    }

    /** Waits until the watcher's thread has handled all that is due. */
    private static void watcherIdle() {
        // Only the watcher's own looper, found by its thread name while that thread is alive, is
        // run until idle. The main looper is not touched here.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(FileWatcherService.class.getSimpleName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private Tka awaitSentTka() {
        // Services are run on every poll, so the wait ends once something reached the CPM app and
        // the watcher has stopped. It fails after Host.await's 20 seconds.
        Host.await(() -> {
            runServices();
            return !toCpm.isEmpty() && stopped;
        });
        // Exactly one send is allowed: to SensorsDataCatcherService, with the patient token. The
        // first Tka in it is returned.
        assertEquals(1, toCpm.size());
        assertEquals("com.bratevik.cpm.services.SensorsDataCatcherService", toCpm.get(0).getComponent().getClassName());
        MeasurementsDataHelper sent = new MeasurementsDataHelper(toCpm.get(0).getExtras());
        assertEquals(PATIENT, sent.getPatientToken());
        return sent.getTka().getData().get(0);
    }

    private static String sironaConf() throws Exception {
        // The exercise writes Sirona's config as sironaconf.xml at the top of external storage.
        return Files.readString(new File(Environment.getExternalStorageDirectory(), "sironaconf.xml").toPath());
    }

    @Test
    public void exerciseGoesToTheCpmAppOnceTheReportAndItsDatFilesAreIn() throws Exception {
        Host.installLaunchable(SIRONA);
        ActivityController<MainActivity> exercise = startExercise(SENSORS);
        // Starting the exercise launches Sirona's launcher activity. It also writes the config
        // with the upper and lower sensor MACs taken from the plan.
        assertEquals(SIRONA, shadowOf(exercise.get()).getNextStartedActivity().getComponent().getPackageName());
        String conf = sironaConf();
        assertTrue(conf, conf.contains("<uppersocketid>00:06:66:AA:00:01</uppersocketid>"));
        assertTrue(conf, conf.contains("<lowersocketid>00:06:66:AA:00:02</lowersocketid>"));
        // A pause goes out to the data providers while Sirona runs; the matching resume is checked
        // after the send.
        assertNotNull(Host.lastBroadcast(CDPUtils.ACTION_PAUSE_DATA_PROVIDER));
        // The exercise moves to the background while Sirona is in front.
        exercise.pause().stop();

        // The patient and device alarm files arrive before any set data, and their values reappear
        // in the sent Tka.
        sironaWrites("P1_Patient_Alarm.xml", String.format(LOG, """
                <PatientAlarm id="A1"><AlarmSets>1</AlarmSets><AlarmAnglePerformanceExtension>0</AlarmAnglePerformanceExtension>
                 <AlarmAnglePerformanceFlexion>1</AlarmAnglePerformanceFlexion><AlarmSyncPerformanceFlexion>0</AlarmSyncPerformanceFlexion>
                 <AlarmSyncPerformanceExtension>1</AlarmSyncPerformanceExtension></PatientAlarm>"""));
        sironaWrites("P1_Device_Alarm.xml", String.format(LOG, """
                <DeviceAlarm id="D1"><UpperAlarmBattery>1</UpperAlarmBattery><LowerAlarmBattery>0</LowerAlarmBattery>
                 <UpperSocketShimmerVersion>3</UpperSocketShimmerVersion><LowerSocketShimmerVersion>3</LowerSocketShimmerVersion>
                 <UpperSocketFirmwareVersion>1.2</UpperSocketFirmwareVersion><LowerSocketFirmwareVersion>1.2</LowerSocketFirmwareVersion>
                 <UpperSocketBatteryCapacity>30</UpperSocketBatteryCapacity><LowerSocketBatteryCapacity>75</LowerSocketBatteryCapacity>
                 <UpperSocketBatteryVoltage>3.7</UpperSocketBatteryVoltage><LowerSocketBatteryVoltage>3.6</LowerSocketBatteryVoltage>
                 <UpperSocketMacAddress>00:06:66:AA:00:01</UpperSocketMacAddress><LowerSocketMacAddress>00:06:66:AA:00:02</LowerSocketMacAddress></DeviceAlarm>"""));
        sironaWrites("P1_set1.dat", "0;170;95\n1;85;140\n");
        sironaWrites("P1_ExerciseReport.xml", REPORT);
        // The report and the first dat file are in, but P1_set2.dat has not arrived, so nothing
        // has been sent.
        assertTrue(toCpm.isEmpty());
        // The last dat file named by the report completes the exercise.
        sironaWrites("P1_set2.dat", "0;175;95\n1;90;140\n");

        Tka tka = awaitSentTka();
        // Dat files are sent keyed by file name, with their content unchanged.
        assertEquals(Map.of("P1_set1.dat", "0;170;95\n1;85;140\n", "P1_set2.dat", "0;175;95\n1;90;140\n"), tka.getDatFiles());
        // 180 - 170 = 10 and 180 - 85 = 95, so the sent angles are the reported ones taken from
        // 180.
        assertEquals(10, tka.getExerciseReport().set.get(0).maxExtensionAngle);
        assertEquals(95, tka.getExerciseReport().set.get(0).maxFlexionAngle);
        assertEquals("1", tka.getPatientAlarmReport().patientAlarm.alarmAnglePerformanceFlexion);
        // The battery capacity is compared with a zero delta, as a floating-point value.
        assertEquals(30, tka.getDeviceAlarmReport().deviceAlarm.upperSocketBatteryCapacity, 0);
        assertNotNull(Host.lastBroadcast(CDPUtils.ACTION_RESUME_DATA_PROVIDER));

        exercise.restart().resume();
        // Back in front, the exercise shows a dialog, and its positive button finishes the
        // exercise.
        AlertDialog charge = (AlertDialog) ShadowDialog.getLatestDialog();
        charge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(exercise.get().isFinishing());
        returnResult(chooser, exercise.get());
        assertTrue(chooser.isFinishing());
        // The chooser finishes with RESULT_CANCELED, while the measurements went through the
        // service intent checked above.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    @Test
    public void whatIsInIsSentAfterTheInactivityTimeout() throws Exception {
        Host.installLaunchable(SIRONA);
        startExercise(SENSORS);
        sironaWrites("P1_ExerciseReport.xml", REPORT);
        sironaWrites("P1_set2.dat", "0;175;95\n");
        // With the report but only the second dat file, P1_set1.dat is still absent, so nothing is
        // sent.
        assertTrue(toCpm.isEmpty());

        // Five minutes on the shadow clock pass the watcher's inactivity timeout, and its looper
        // is idled so the delayed work runs.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        watcherIdle();
        Tka tka = awaitSentTka();
        // Only the dat file that arrived is sent; set 2's extension angle 175 becomes 180 - 175 =
        // 5.
        assertEquals(Map.of("P1_set2.dat", "0;175;95\n"), tka.getDatFiles());
        assertEquals(5, tka.getExerciseReport().set.get(1).maxExtensionAngle);
    }

    @Test
    public void missingSironaOrSensorEndsWithAToastAndNoResult() {
        MainActivity exercise = startExercise(SENSORS).get();
        // With Sirona not installed, the exercise shows the toast and finishes without setting a
        // result.
        assertEquals("SIRONA APPLICATION NOT INSTALLED", ShadowToast.getTextOfLatestToast());
        assertTrue(exercise.isFinishing());
        assertNull(shadowOf(exercise).getResultIntent());

        Host.installLaunchable(SIRONA);
        // With Sirona installed but no sensor named for the upper socket, it ends the same way
        // with another toast.
        exercise = startExercise(SENSORS.replace("Shimmer-Up", "Shimmer-Side")).get();
        assertEquals("NO SENSORS SPECIFIED", ShadowToast.getTextOfLatestToast());
        assertTrue(exercise.isFinishing());
        assertNull(shadowOf(exercise).getResultIntent());
        // FileWatcherService was started in neither case.
        assertNull(watcher);
    }

    @Test
    public void configFromArmsIsAppliedAndRepliedAndTheNextExerciseUsesIt() throws Exception {
        File config = new File(app.getFilesDir(), "tka.json");
        // The config is a file in the app's files folder, passed as the request intent's data Uri.
        Intent sent = new Intent("com.bratevik.tkalib.action.REQUEST_PREFERENCES_UPDATE", Uri.fromFile(config));
        Files.writeString(config.toPath(), "{\"exerciseName\": \"knee flexion\", \"reps\": 12}");
        deliver(sent);
        // Started services are run until ConfigApplier has handled the request.
        runServicesUntil(ConfigApplier.class);
        Intent reply = Host.lastBroadcast("com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS");
        // Status 1 reports success, and the reply is addressed to the ARMS package through its
        // data string.
        assertEquals(1, reply.getIntExtra("com.bratevik.extra.STATUS", -1));
        assertEquals("package://com.bratevik.arms", reply.getDataString());
        assertNull(Host.runNextStartedService()); // the care app's applier got none of it
        // The config names no logout timeout, yet the care app's setting reads 900 afterwards.
        assertEquals(900, CcPrefUtil.getLogoutTimeout(app));

        // Rewriting the same file with broken JSON gives status 0 and an error description.
        Files.writeString(config.toPath(), "[not a config");
        deliver(sent);
        runServicesUntil(ConfigApplier.class);
        reply = Host.lastBroadcast("com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS");
        assertEquals(0, reply.getIntExtra("com.bratevik.extra.STATUS", -1));
        assertNotNull(reply.getStringExtra("com.bratevik.extra.ERROR_DESCRIPTION"));

        Host.installLaunchable(SIRONA);
        startExercise(SENSORS);
        // The next exercise writes the applied name and reps into sironaconf.xml under lower-case
        // tags, along with stop angle 140, which the config does not name.
        String conf = sironaConf();
        assertTrue(conf, conf.contains("<exercisename>knee flexion</exercisename>"));
        assertTrue(conf, conf.contains("<reps>12</reps>"));
        assertTrue(conf, conf.contains("<stopangle>140</stopangle>"));
    }
}
