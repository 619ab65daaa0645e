/*
 * Round-trips measurement data through the library's codecs. Every category is put into a
 * MeasurementsDataHelper, copied as a Bundle and read back. JSON containers are decoded with the
 * data class chosen by their type field. A sensor list is packed into an Intent and out again.
 * MeasurementsSender is checked to start the catcher service with the helper's extras. Model
 * objects without a handy constructor are built from JSON through the factory's Gson, the same
 * instance that decodes the containers.
 */
package com.bratevik.cpm.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.Sensor;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsCodecTest {
    /**
     * A fixed time in epoch milliseconds; the ISO time strings in the container test denote this
     * same instant.
     */
    private static final long T = 1500000000000L;
    private final Gson gson = CpmLibGsonFactory.createGsonForMeasurements();

    /**
     * Wraps one item in a single-element list, the shape every put method takes.
     */
    private static <T> ProviderMeasurements<T> pm(T item) {
        return new ProviderMeasurements<>(Collections.singletonList(item));
    }

    /**
     * Asserts that exactly one item came back and returns it, so a dropped or duplicated entry
     * fails here.
     */
    private <T> T one(ProviderMeasurements<T> measurements) {
        assertEquals(1, measurements.getData().size());
        return measurements.getData().get(0);
    }

    @Test
    public void bundleCarriesEveryCategory() {
        MeasurementsDataHelper in = new MeasurementsDataHelper();
        in.putWeight(pm(new Weight(T, "kg", 70.5f)));
        in.putTemperature(pm(new Temperature(T, "C", 36.6f)));
        in.putPulse(pm(new Pulse(T, "bpm", 61)));
        in.putBloodPressure(pm(new BloodPressure(T, "mmHg", 120, 80)));
        in.putSteps(pm(new Steps(T, "steps", 1234)));
        in.putGlucose(pm(new Glucose(T, "mmol/l", 5.5f)));
        in.putSpO2(pm(new SpO2(T, "%", 97)));
        in.putPresence(pm(new Presence(T, "hall", 1, 2, 3, T, T, 4)));
        // Safety, the questionnaires, Tka and Therapy are built from JSON through the same Gson
        // instead of constructors.
        in.putSafety(pm(gson.fromJson("{object:'keys',location:'door',rssi:-60,battery:80}", Safety.class)));
        in.putKoosQuestionnaire(pm(gson.fromJson("{id:'koos',questions:[{id:'q1'}]}", KoosQuestionnaire.class)));
        in.putPainQuestionnaire(pm(gson.fromJson("{id:'pain'}", PainQuestionnaire.class)));
        in.putTka(pm(gson.fromJson("{datFiles:{'a.dat':'x'}}", Tka.class)));
        in.putTug(pm(new Tug(T, "ms", 12000)));
        in.putTherapy(pm(gson.fromJson("{id:'t',subType:'knee',items:[{id:'e1',repetitions:10}]}", Therapy.class)));

        // The reader works on a copy of the writer's bundle, so values must survive being carried
        // in a Bundle and not just sit in the helper.
        MeasurementsDataHelper out = new MeasurementsDataHelper(new Bundle(in.getBundle()));
        Weight weight = one(out.getWeight());
        assertEquals(70.5f, weight.getWeight(), 0);
        assertEquals("kg", weight.getUnit());
        assertEquals(T, weight.getTimeMillis());
        assertEquals(36.6f, one(out.getTemperature()).getTemperature(), 0);
        assertEquals(61, one(out.getPulse()).getPulse());
        assertEquals(80, one(out.getBloodPressure()).getDiastolic());
        assertEquals(120, one(out.getBloodPressure()).getSystolic());
        assertEquals(1234, one(out.getSteps()).getSteps());
        assertEquals(5.5f, one(out.getGlucose()).getGlucose(), 0);
        assertEquals(97, one(out.getSpO2()).getOxygenSaturation());
        // Presence was given T as its last time; it comes back as an object whose millis must
        // still equal T.
        assertEquals(T, one(out.getPresence()).getLastTime().getMillis());
        assertEquals(4, one(out.getPresence()).getAppearance());
        Safety safety = one(out.getSafety());
        // Joining the four fields into one string checks object, location, rssi and battery in a
        // single assertion.
        assertEquals("keys door -60 80", safety.getObject() + " " + safety.getLocation() + " "
                + safety.getRssi() + " " + safety.getBattery());
        assertEquals("q1", one(out.getKoosQuestionnaire()).getQuestions().get(0).getId());
        assertEquals("pain", one(out.getPainQuestionnaire()).getId());
        assertEquals("x", one(out.getTka()).getDatFiles().get("a.dat"));
        assertEquals(12000, one(out.getTug()).getDuration());
        Therapy therapy = one(out.getTherapy());
        assertEquals("knee", therapy.getSubType());
        assertEquals("e1", therapy.getExcercises().get(0).getId());
    }

    @Test
    public void containerDataClassFollowsType() {
        // The type field picks the data class: 4 gives BloodPressure, 9 Safety and 5 Steps, as the
        // casts below require.
        List<MeasurementContainer> rows = gson.fromJson("""
                [{"type":4,"id":1,"patientToken":"p","date":"2017-07-14T02:40:00Z",
                  "data":{"systolic":130,"diastolic":85,"time":"2017-07-14T02:40:00Z"}},
                 {"type":9,"id":2,"patientToken":"p","providerId":"cdp","date":"d","data":{"object":"bag"}},
                 {"type":5,"id":3,"patientToken":"p","date":"d","data":{"steps":77}}]""",
                new TypeToken<List<MeasurementContainer>>() {}.getType());
        assertEquals(130, ((BloodPressure) rows.get(0).getData()).getSystolic());
        // The time is parsed from the data's own time string, which is the instant T.
        assertEquals(T, rows.get(0).getData().getTimeMillis());
        assertEquals("bag", ((Safety) rows.get(1).getData()).getObject());
        assertEquals(77, ((Steps) rows.get(2).getData()).getSteps());
    }

    @Test
    public void sensorListTravelsInIntent() {
        Sensor sensor = new Sensor("s1", "AA:BB", "tag", "acme");
        sensor.setAlertType(2);
        // putSensors returns the intent that extractSensors then reads, so the list goes through
        // an Intent and back.
        List<Sensor> sensors = SensorsHelper.extractSensors(
                SensorsHelper.putSensors(new Intent(), Collections.singletonList(sensor)));
        assertEquals(1, sensors.size());
        assertEquals("AA:BB", sensors.get(0).getMac());
        // The alert type was set after construction and must survive the trip as well.
        assertEquals(2, sensors.get(0).getAlertType());
    }

    @Test
    public void sendMeasurementsStartsCpmCatcherService() {
        Application app = RuntimeEnvironment.getApplication();
        MeasurementsDataHelper helper = new MeasurementsDataHelper();
        helper.putPulse(pm(new Pulse(T, "bpm", 70)));
        // Sending starts a service, which Robolectric records as the next started service.
        MeasurementsSender.sendMeasurements(app, helper);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.bratevik.cpm/.services.SensorsDataCatcherService",
                started.getComponent().flattenToShortString());
        MeasurementsDataHelper received = new MeasurementsDataHelper(started.getExtras());
        // The sender stamps the calling app's package name as the measurements provider.
        assertEquals(app.getPackageName(), received.getMeasurementsProviderPackage());
        assertEquals(70, one(received.getPulse()).getPulse());
    }
}
