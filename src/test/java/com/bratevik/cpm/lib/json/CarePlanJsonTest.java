/*
 * Checks that the Gson from CarePlanGsonFactory reads a patient summary whose timing, threshold
 * and setup option fields carry a "type" tag, writes the projects back out, and reads them again
 * without any change to the JSON. After the round trip, each tagged field is cast to the concrete
 * class its tag should have picked. A second test parses a list timing and a loop timing and asks
 * each whether it is due within a window.
 */
package com.bratevik.cpm.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratevik.cpm.lib.model.careplan.CarePlanItem;
import com.bratevik.cpm.lib.model.careplan.PatientSummary;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpm.lib.model.careplan.SetupOption;
import com.bratevik.cpm.lib.model.careplan.SetupOptionValueDayNight;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepthValueInt;
import com.bratevik.cpm.lib.model.careplan.Timing;
import com.bratevik.cpm.lib.model.careplan.TimingValueList;
import com.bratevik.cpm.lib.model.careplan.TimingValueLoop;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.List;

public class CarePlanJsonTest {
    /**
     * Both tests share this one Gson, and its registered adapters are what turn a "type" tag and
     * its "data" or "value" into a concrete class.
     */
    private final Gson gson = CarePlanGsonFactory.createGson();

    @Test
    public void projectsReadAndWriteBackTheSame() {
        PatientSummary summary = gson.fromJson("""
                {"token":"pt","projects":[{"id":7,"rxNumber":"rx","sensors":[{"mac":"AA","alertType":1}],
                 "genericPlan":{
                  "care":{"items":[{"position":1,"typeCode":4,
                    "timing":{"type":"list","data":{"list":["08:00","20:30"]}},
                    "thresholdCheck":{"type":"absolute-value","alarmValues":[{"low":60,"high":140,"type":"systolic"}]},
                    "thresholdDepth":{"type":"period-days","value":3}}]},
                  "survey":{"items":[{"typeCode":10,"fileId":"f","lastUpdatedDate":"2017-07-14T02:40:00Z",
                    "timing":{"type":"loop","data":{"from":"08:00","to":"20:00","step":"01:30"}},
                    "thresholdDepth":{"type":"measurements","value":5}}]},
                  "therapy":{"items":[{"typeCode":14,"fileUrl":"u"}]}}}]}""", PatientSummary.class);
        // Gson needs a TypeToken for the generic list because of erasure; with only List.class it
        // would build maps instead of Project objects.
        Type type = new TypeToken<List<Project>>() {}.getType();
        String written = gson.toJson(summary.projects);
        List<Project> projects = gson.fromJson(written, type);
        // The second write is compared with the first write, not with the hand-written input,
        // because field order and omitted nulls can differ from the input while no data is lost.
        assertEquals(written, gson.toJson(projects, type));

        CarePlanItem care = projects.get(0).genericPlan.care.items.get(0);
        assertEquals(4, care.getMeasurementType());
        // The second list entry is "20:30", which gives 20 * 60 + 30 = 1230 minutes.
        assertEquals(1230, ((TimingValueList) care.timing.data).list.get(1).getMinutesSum());
        // The alarm value's JSON key "type" lands in parameterName.
        assertEquals("systolic", care.thresholdCheck.alarmValues.get(0).parameterName);
        assertEquals(3, ((ThresholdDepthValueInt) care.thresholdDepth.value).value);
        TimingValueLoop loop = (TimingValueLoop) projects.get(0).genericPlan.survey.items.get(0).timing.data;
        assertEquals("01:30", loop.step.getTime());
        // The ISO timestamp with a "Z" suffix must parse as UTC to give exactly 1500000000000 ms.
        assertEquals(1500000000000L, projects.get(0).genericPlan.survey.items.get(0).lastUpdatedDate.getMillis());
        assertEquals("u", projects.get(0).genericPlan.therapy.items.get(0).fileUrl);
        assertEquals(1, projects.get(0).sensors.get(0).getAlertType());

        // The single quotes and unquoted keys are accepted because Gson's fromJson reads
        // leniently. The parsed value is written and parsed again so that the day-night value
        // class survives a round trip.
        SetupOption option = gson.fromJson(gson.toJson(gson.fromJson(
                "{type:'day-night',values:{day:{from:'07:00',to:'22:00'},night:{from:'22:00',to:'07:00'}}}",
                SetupOption.class)), SetupOption.class);
        // The night range starts at "22:00", which gives 22 * 60 = 1320 minutes.
        assertEquals(1320, ((SetupOptionValueDayNight) option.values).night.from.getMinutesSum());
    }

    @Test
    public void timingTellsWhenListAndLoopAreDue() {
        // One captured instant serves both calls, so the empty window below really is empty.
        long now = System.currentTimeMillis();
        for (String data : new String[]{"{type:'list',data:{list:['00:00']}}",
                "{type:'loop',data:{from:'00:00',to:'23:59',step:'00:01'}}"}) {
            Timing timing = gson.fromJson(data, Timing.class);
            // Any 48-hour window holds at least one midnight, so both the list slot "00:00" and
            // some minute of the loop fall inside it.
            assertTrue(data, timing.isNeedToExecute(now - 2 * 24 * 3600 * 1000L, now));
            // A window whose start equals its end contains no slot, so nothing is due.
            assertFalse(data, timing.isNeedToExecute(now, now));
        }
    }
}
