package com.bratevik.gsdplib;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bratevik.carecontrol.utils.QuestionnaireUtil;
import com.bratevik.cpmapiservice.CpmTestBase;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.testing.Host;
import com.google.gson.JsonObject;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A questionnaire plug-in started from the chooser as the care app starts it, with a
 * questionnaire file made for the run; and the plug-in's screen as a user works it.
 */
public abstract class QuestionnaireTestBase extends CpmTestBase {
    /** A 4×4 PNG: the answer and section images. */
    private static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mMwTjvzHxkzkC4AAP6wJkF0YaNSAAAAAElFTkSuQmCC");

    protected Activity plugin;

    /**
     * Writes the plan's file where the care app downloads it (questionnaires/id/id): a zip of
     * id.json and the named images.
     */
    protected static String questionnaireFile(String id, String json, String... images) throws IOException {
        File zip = new File(new File(QuestionnaireUtil.getDir(Host.app()), id), id);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(id + ".json"));
            out.write(json.getBytes(UTF_8));
            for (String image : images) {
                out.putNextEntry(new ZipEntry(image));
                out.write(IMAGE);
            }
        }
        return zip.getPath();
    }

    /** Starts the activity that the system resolves for the chooser's request, as the system does. */
    protected <A extends Activity> ActivityController<A> startPlugin(SensorProviderChooserActivity chooser, Class<A> type) {
        ActivityController<A> controller = startProvider(chooser, type);
        plugin = controller.create().get();
        beforeStart();
        return controller.start().postCreate(null).resume().visible();
    }

    /** The host's part between the plug-in's creation and its start (none by default). */
    protected void beforeStart() {
    }

    /** Hands the finished plug-in's result to the chooser, as the system does. */
    protected void returnResult(SensorProviderChooserActivity chooser) {
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent,
                shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
    }

    /** The row the chooser posted last, of this type, after its check raised this alarm first. */
    protected JsonObject postedAndAlarmed(int type, String alarmTitle, int severity) {
        JsonObject posted = server.measurements().get(server.measurements().size() - 1);
        assertEquals(type, posted.get("type").getAsInt());
        SnaAlarm alarm = alarms().get(0);
        assertEquals(alarmTitle, alarm.title);
        assertEquals(severity, alarm.severity);
        return posted;
    }

    protected void click(int id) {
        plugin.findViewById(id).performClick();
        idle();
    }

    /** Clicks the answers at these positions of the shown question. */
    protected void choose(int... positions) {
        for (int position : positions) answer(position).performClick();
        idle();
    }

    protected CompoundButton answer(int position) {
        return (CompoundButton) ((ViewGroup) plugin.findViewById(R.id.answers_container)).getChildAt(position);
    }

    /** The positions of the shown question's checked answers. */
    protected List<Integer> checked() {
        List<Integer> checked = new ArrayList<>();
        ViewGroup answers = plugin.findViewById(R.id.answers_container);
        for (int i = 0; i < answers.getChildCount(); i++) {
            if (answer(i).isChecked()) checked.add(i);
        }
        return checked;
    }

    protected String text(int id) {
        return ((TextView) plugin.findViewById(id)).getText().toString();
    }

    /** Presses Yes or No in the confirm dialog shown last. */
    protected static void confirm(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(yes ? R.id.btn_yes : R.id.btn_no).performClick();
        idle();
    }
}
