/*
 * Starts the plug-in for five categories and checks that only their rows are shown. Submitting
 * with the diastolic field empty must be refused with a toast, while a full submit finishes with
 * RESULT_OK. The chooser then returns the values and posts them to the test server. Cancel must
 * reach the chooser as RESULT_CANCELED.
 */
package com.bratevik.mdplib;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.mdplib.ui.MainActivity;
import com.bratevik.testing.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: typed values go back to the chooser, which posts them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ManualEntryTest extends MdpTestBase {

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void typedValuesAreReturnedAndPosted() throws Exception {
        MainActivity plugin = startPlugin("com.bratevik.category.TEMPERATURE", "com.bratevik.category.PULSE",
                "com.bratevik.category.BLOOD_PRESSURE", "com.bratevik.category.WEIGHT", "com.bratevik.category.GLUCOSE");
        for (int row : new int[]{R.id.row_temperature, R.id.row_pulse, R.id.row_blood_pressure, R.id.row_weight, R.id.row_glucose}) {
            assertEquals(View.VISIBLE, plugin.findViewById(row).getVisibility());
        }
        // SpO2 was not among the requested categories, so its row stays hidden.
        assertEquals(View.GONE, plugin.findViewById(R.id.row_SpO2).getVisibility());

        type(plugin, R.id.etext_temperature, "98.6");
        type(plugin, R.id.etext_pulse, "72");
        type(plugin, R.id.etext_blood_pressure_1, "120");
        type(plugin, R.id.etext_weight, "154.5");
        type(plugin, R.id.etext_glucose, "95");
        plugin.findViewById(R.id.btn_submit).performClick();
        // Submit is refused while the second blood-pressure field is empty, and the plug-in stays
        // open.
        assertEquals(app.getString(R.string.msg_enter_data), ShadowToast.getTextOfLatestToast());
        assertFalse(plugin.isFinishing());

        type(plugin, R.id.etext_blood_pressure_2, "80");
        plugin.findViewById(R.id.btn_submit).performClick();
        assertTrue(plugin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plugin).getResultCode());
        returnToChooser();
        // Waits for the chooser to finish and for more than eight server entries; the first eight
        // are skipped below, so only later entries count as this post.
        Host.await(() -> chooser.isFinishing() && server.measurements().size() > 8);

        MeasurementsDataHelper returned = new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("℉", returned.getTemperature().getData().get(0).getUnit());
        assertEquals(80, returned.getBloodPressure().getData().get(0).getDiastolic());
        List<JsonObject> posted = server.measurements().subList(8, server.measurements().size());
        // Compared as a set: each typed category contributes one unit, whatever the posting order.
        assertEquals(Set.of("℉", "BPM", "mmHg", "lbs", "mg/dL"),
                posted.stream().map(m -> m.getAsJsonObject("data").get("unit").getAsString()).collect(Collectors.toSet()));
        // The entry whose type is 0 is the one read for its weight, which is compared exactly with
        // a delta of 0.
        assertEquals(154.5, posted.stream().filter(m -> m.get("type").getAsInt() == 0).findFirst().get()
                .getAsJsonObject("data").get("weight").getAsDouble(), 0);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        MainActivity plugin = startPlugin("com.bratevik.category.SP_O2");
        plugin.findViewById(R.id.btn_cancel).performClick();
        assertTrue(plugin.isFinishing());
        // The plug-in's canceled result is passed on, and the chooser finishes with the same code.
        returnToChooser();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
