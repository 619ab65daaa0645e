/*
 * Checks the row text that each measurement-history adapter binds. For each adapter, one() parses
 * a measurement from JSON, stamps a fixed time on it and wraps it in a one-item list. row() then
 * builds and binds position 0 through RecyclerView's public createViewHolder and bindViewHolder,
 * and reads the R.id.text view. StepsSum is the only type parsed as a list straight from JSON, and
 * StepsAdapter also takes a merging mode.
 */
package com.bratevik.carecontrol.ui;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.adapters.measurementshistory.*;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.*;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.testing.Host;
import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The history list's row text for every measurement type. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAdaptersTest {
    /**
     * The measurement Gson is shared by every case except the questionnaire, which is parsed with
     * the questionnaire Gson instead.
     */
    private static final Gson GSON = CpmLibGsonFactory.createGsonForMeasurements();

    /**
     * None of the JSON strings carries a time, so a fixed one is set after parsing. List.of is
     * wrapped in an ArrayList so the adapter gets a modifiable list.
     */
    private static <T extends BaseMeasurement> List<T> one(Gson gson, Class<T> type, String json) {
        T measurement = gson.fromJson(json, type);
        measurement.setTime(new DateTime(2026, 12, 1, 8, 10));
        return new ArrayList<>(List.of(measurement));
    }

    private static <T extends BaseMeasurement> List<T> one(Class<T> type, String json) {
        return one(GSON, type, json);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String row(MHBaseAdapter adapter) {
        // Going through the raw type lets createViewHolder and bindViewHolder accept the holder
        // without casts, which is why the warnings are suppressed.
        RecyclerView.Adapter raw = adapter;  // its holder type is the adapter's own
        // A bare FrameLayout serves as the parent, and view type 0 is passed.
        RecyclerView.ViewHolder holder = raw.createViewHolder(new FrameLayout(Host.app()), 0);
        raw.bindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void eachTypeShowsItsValueAndUnit() {
        assertEquals("70.5 kg", row(new WeightAdapter(one(Weight.class, "{\"weight\": 70.5, \"unit\": \"kg\"}"))));
        assertEquals("37.5 C", row(new TemperatureAdapter(one(Temperature.class, "{\"temperature\": 37.5, \"unit\": \"C\"}"))));
        assertEquals("72 bpm", row(new PulseAdapter(one(Pulse.class, "{\"pulse\": 72, \"unit\": \"bpm\"}"))));
        assertEquals("120 / 80 mmHg", row(new BloodPressureAdapter(one(BloodPressure.class, "{\"systolic\": 120, \"diastolic\": 80, \"unit\": \"mmHg\"}"))));
        assertEquals("97 %", row(new SpO2Adapter(one(SpO2.class, "{\"oxygenSaturation\": 97, \"unit\": \"%\"}"))));
        assertEquals("5.4 mmol/l", row(new GlucoseAdapter(one(Glucose.class, "{\"glucose\": 5.4, \"unit\": \"mmol/l\"}"))));
        // The unit is empty, so the row is the location, a space and nothing more: "Hall ".
        assertEquals("Hall ", row(new PresenceAdapter(one(Presence.class, "{\"location\": \"Hall\", \"unit\": \"\"}"))));
        assertEquals("Keys at Hall ", row(new SafetyAdapter(one(Safety.class, "{\"object\": \"Keys\", \"location\": \"Hall\", \"unit\": \"\"}"))));
        // 3723450 ms is 3600000 + 120000 + 3000 + 450, that is 1 h, 2 min, 3 s and 450 ms. The row
        // shows this as 01:02:03.4, with seconds cut to tenths.
        assertEquals("01:02:03.4 ms", row(new TugAdapter(one(Tug.class, "{\"duration\": 3723450, \"unit\": \"ms\"}"))));
        // There are two sets, with extension angles 5 and 10 and flexion angles 110 and 90. The
        // row shows EA:10 and FA:110, the largest of each across the sets, even though they come
        // from different sets.
        assertEquals("EA:10, FA:110 deg", row(new TkaAdapter(one(Tka.class, "{\"unit\": \"deg\", \"exerciseReport\": {\"set\": ["
                + "{\"maxExtensionAngle\": 5, \"maxFlexionAngle\": 110}, {\"maxExtensionAngle\": 10, \"maxFlexionAngle\": 90}]}}"))));
        // The questionnaire row is its displayingFormat followed by its unit.
        assertEquals("Done points", row(new QuestionnaireAdapter(one(CpmLibGsonFactory.createGsonForQuestionnaire(), KoosQuestionnaire.class,
                "{\"id\": \"koos\", \"displayingFormat\": \"Done\", \"unit\": \"points\"}"))));
        List<StepsSum> steps = GSON.fromJson("[{\"from\": \"2026-12-01T00:00:00+01:00\", \"sum\": 300}]",
                new com.google.gson.reflect.TypeToken<List<StepsSum>>() {}.getType());
        // The JSON has no unit, and the expected row is still the sum followed by a space.
        assertEquals("300 ", row(new StepsAdapter(steps, StepsAdapter.MergingTime.ByDay)));
    }
}
