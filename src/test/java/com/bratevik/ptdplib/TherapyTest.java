package com.bratevik.ptdplib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.gsdplib.QuestionnaireTestBase;
import com.bratevik.ptdplib.service.ApiService;
import com.bratevik.ptdplib.ui.MainActivity;
import com.bratevik.ptdplib.util.PrefUtil;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: a therapy, started from the chooser with a therapy file; its service request. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the images are decoded as on a device
public class TherapyTest extends QuestionnaireTestBase {
    private static final String THERAPY = "com.bratevik.category.THERAPY";
    /** Its exercises sit in a section; the second has no image of its own. */
    private static final String THERAPY_JSON = """
            {"id": "knee", "name": "Knee therapy", "formula": "{s1}", "alertLevels": {"red": 30, "yellow": 60},
             "sections": [{"id": "s1", "name": "Morning", "image": "morning.png", "formula": "({e1} + {e2}) / 2", "questions": [
               {"id": "e1", "name": "Knee bends", "title": "Slowly", "repetitions": 10, "sessions": 2, "image": "bends.png"},
               {"id": "e2", "name": "Leg raises", "repetitions": 4, "sessions": 1}]}]}""";

    private SensorProviderChooserActivity chooser;

    private void startTherapy() throws Exception {
        // The therapy file is written together with the two image files it names. The id "knee" is
        // both the third argument and the therapy's id, and the first test expects it back as the
        // subtype.
        chooser = startChooser(THERAPY, questionnaireFile("therapy-1", THERAPY_JSON, "bends.png", "morning.png"), "knee");
        startPlugin(chooser, MainActivity.class);
    }

    private File dir() {
        // Images are looked up next to the therapy file. This takes the path the chooser received
        // under the KEY_FILE extra and returns its folder, so it works only after startTherapy has
        // set chooser.
        return new File(chooser.getIntent().getStringExtra("com.bratevik.libcommon.KEY_FILE")).getParentFile();
    }

    private Uri image() {
        // Reads the image view's private mUri by reflection, which is the Uri it was last given,
        // so the assertions can compare it with Uri.fromFile of the expected image.
        return ReflectionHelpers.getField(plugin.findViewById(R.id.image), "mUri");
    }

    /** The host binds robospice's service: made once the plug-in has stored the server host. */
    @Override
    protected void beforeStart() {
        // A real ApiService is created, and its binder is registered with the shadow application,
        // so a bindService for that component is handed this binder.
        ApiService service = Robolectric.buildService(ApiService.class).create().get();
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), ApiService.class),
                service.onBind(new Intent(Host.app(), ApiService.class)));
    }

    @Test
    public void therapyExercisesAreShownAndReturnedWithTheirPercentageForTheSubtype() throws Exception {
        savePlan(PATIENT);
        startTherapy();
        assertEquals("Knee therapy", text(R.id.text_title));
        assertEquals("Morning", text(R.id.text_section));
        assertEquals("Knee bends", text(R.id.tv_exercise_name));
        // e1's title, repetitions and sessions are joined into one line: "Slowly", 10 repetitions,
        // 2 sessions.
        assertEquals("Slowly 10 repetitions × 2 sessions", text(R.id.text_question));
        // Answer 0 is the lowest band and answer 4 is the full 10 repetitions; both exercises
        // below get answer 0.
        assertEquals("6 or less", answer(0).getText().toString());
        assertEquals("10", answer(4).getText().toString());
        // e1 has its own bends.png, resolved in the therapy file's folder.
        assertEquals(Uri.fromFile(new File(dir(), "bends.png")), image());
        choose(0);
        click(R.id.btn_next);
        assertEquals("Leg raises", text(R.id.tv_exercise_name));
        // e2 names no image, so the section's morning.png is shown for it.
        assertEquals(Uri.fromFile(new File(dir(), "morning.png")), image());
        choose(0);
        click(R.id.btn_submit);
        // Submitting asks for confirmation; once confirmed, the plug-in finishes with RESULT_OK.
        confirm(true);
        assertEquals(Activity.RESULT_OK, shadowOf(plugin).getResultCode());

        returnResult(chooser);
        // The wait needs both the chooser finishing and at least one alarm, because the last
        // assertion inspects what was alarmed.
        Host.await(() -> chooser.isFinishing() && !alarms().isEmpty());
        Therapy therapy = new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras()).getTherapy().getData().get(0);
        assertEquals("knee", therapy.getSubType());
        // The section formula ({e1} + {e2}) / 2 gives 42.5, and the therapy formula {s1} takes the
        // section's value as it is.
        assertEquals(43, therapy.getScore(), 0);   // (60 % + 25 %) / 2, rounded
        // The record posted to the server also carries the subtype.
        assertEquals("knee", postedAndAlarmed(14, "Therapy knee 43.0%", 5).get("subType").getAsString());
    }

    @Test
    public void serviceButtonAsksAndRequestsAServiceForThePatient() throws Exception {
        startTherapy();
        click(R.id.btn_service);
        // The service button does not send at once: it first opens a dialog with the
        // msg_service_request text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text_msg);
        assertEquals(plugin.getString(R.string.msg_service_request), message.getText().toString());
        confirm(true);
        Host.await(() -> plugin.getString(R.string.msg_service_requested).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.patient(PATIENT).get("serviceRequest").getAsBoolean());

        // With no account token, the same request ends with the not-requested toast instead.
        PrefUtil.setAccountToken(null);
        click(R.id.btn_service);
        confirm(true);
        Host.await(() -> plugin.getString(R.string.msg_service_not_requested).equals(ShadowToast.getTextOfLatestToast()));
    }
}
