/*
 * Maps measurement category strings to the Gson types, integer ids and display labels that the
 * rest of the library uses, and maps threshold depth codes to labels. Every method is a stateless
 * static switch that returns a fallback for unknown input: null for types and categories, -1 for
 * ids, an empty string for labels. The id table in measurementsIdByCategory,
 * measurementsCategoryById and measurementLabelForType must stay in step, because ids round-trip
 * between them.
 */
package com.bratevik.cpm.lib;

import android.content.pm.ProviderInfo;

import com.google.gson.reflect.TypeToken;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Ecg;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Provides few methods to construct {@link Type} objects by appropriate category.
 */
public class MeasurementsUtils {

    /**
     * Constructs {@link Type} object for appropriate measurement category.
     */
    public static Type measurementsTypeByCategory(String category) {
        // Declared final with no initializer, so every case must assign it exactly once; a new
        // case that forgets to assign it will not compile.
        final Type type;
        // A String switch compares with equals, so the category must match the full key exactly; a
        // null category throws NullPointerException before any case is tried.
        switch (category) {
            // The provider-info key has a list type only here; it has no id in
            // measurementsIdByCategory and no case in providerMeasurementsTypeByCategory.
            case "com.bratevik.category.PROVIDER_INFO":
                // The empty anonymous TypeToken subclass keeps the generic argument, which erasure
                // would otherwise drop, so Gson knows which element class to build for each list
                // entry.
                type = new TypeToken<List<ProviderInfo>>(){}.getType();
                break;
            case "com.bratevik.category.WEIGHT":
                type = new TypeToken<List<Weight>>(){}.getType();
                break;
            case "com.bratevik.category.TEMPERATURE":
                type = new TypeToken<List<Temperature>>(){}.getType();
                break;
            case "com.bratevik.category.ECG":
                type = new TypeToken<List<Ecg>>(){}.getType();
                break;
            case "com.bratevik.category.PULSE":
                type = new TypeToken<List<Pulse>>(){}.getType();
                break;
            case "com.bratevik.category.BLOOD_PRESSURE":
                type = new TypeToken<List<BloodPressure>>(){}.getType();
                break;
            case "com.bratevik.category.STEPS":
                type = new TypeToken<List<Steps>>(){}.getType();
                break;
            case "com.bratevik.category.SP_O2":
                type = new TypeToken<List<SpO2>>(){}.getType();
                break;
            case "com.bratevik.category.GLUCOSE":
                type = new TypeToken<List<Glucose>>(){}.getType();
                break;
            case "com.bratevik.category.PRESENCE":
                type = new TypeToken<List<Presence>>(){}.getType();
                break;
            case "com.bratevik.category.SAFETY":
                type = new TypeToken<List<Safety>>(){}.getType();
                break;
            case "com.bratevik.category.KOOS_QUESTIONNAIRE":
                type = new TypeToken<List<KoosQuestionnaire>>(){}.getType();
                break;
            case "com.bratevik.category.TKA":
                type = new TypeToken<List<Tka>>(){}.getType();
                break;
            case "com.bratevik.category.TUG":
                type = new TypeToken<List<Tug>>(){}.getType();
                break;
            case "com.bratevik.category.PAIN_QUESTIONNAIRE":
                type = new TypeToken<List<PainQuestionnaire>>(){}.getType();
                break;
            case "com.bratevik.category.THERAPY":
                type = new TypeToken<List<Therapy>>(){}.getType();
                break;
            // An unknown category returns null rather than throwing, so callers must check the
            // result before using it for parsing.
            default:
                type = null;
        }
        return type;
    }

    /**
     * Returns measurement id by category, or -1 if there is no appropriate id.
     */
    public static int measurementsIdByCategory(String category) {
        // The ids form a dense range from 0 to 14, and measurementsCategoryById is the exact
        // inverse of this table; for example "com.bratevik.category.GLUCOSE" gives 7, and 7 maps
        // back to the same key.
        final int id;
        switch (category) {
            case "com.bratevik.category.WEIGHT":
                id = 0;
                break;
            case "com.bratevik.category.TEMPERATURE":
                id = 1;
                break;
            case "com.bratevik.category.ECG":
                id = 2;
                break;
            case "com.bratevik.category.PULSE":
                id = 3;
                break;
            case "com.bratevik.category.BLOOD_PRESSURE":
                id = 4;
                break;
            case "com.bratevik.category.STEPS":
                id = 5;
                break;
            case "com.bratevik.category.SP_O2":
                id = 6;
                break;
            case "com.bratevik.category.GLUCOSE":
                id = 7;
                break;
            case "com.bratevik.category.PRESENCE":
                id = 8;
                break;
            case "com.bratevik.category.SAFETY":
                id = 9;
                break;
            case "com.bratevik.category.KOOS_QUESTIONNAIRE":
                id = 10;
                break;
            // TUG takes 11 and TKA takes 12, the reverse of their order in the type switches; the
            // ids come from this table, not from the order of cases, so renumbering either one
            // breaks the round trip.
            case "com.bratevik.category.TUG":
                id = 11;
                break;
            case "com.bratevik.category.TKA":
                id = 12;
                break;
            case "com.bratevik.category.PAIN_QUESTIONNAIRE":
                id = 13;
                break;
            case "com.bratevik.category.THERAPY":
                id = 14;
                break;
            // Unmatched keys, including the provider-info key, get -1, which lies outside the 0 to
            // 14 range that the other id methods accept.
            default:
                id = -1;
        }
        return id;
    }

    /**
     * @param type of measurement
     * @return Appropriate measurements name for given measurement type.
     */
    public static String measurementLabelForType(int type) {
        final String label;
        // The cases are not in numeric order, but each id from 0 to 14 has a label; for example
        // "com.bratevik.category.STEPS" gives id 5 in measurementsIdByCategory, and id 5 gives the
        // label "Activity" here rather than "Steps".
        switch (type) {
            case 4:
                label = "Blood Pressure";
                break;
            case 2:
                label = "ECG";
                break;
            case 3:
                label = "Pulse";
                break;
            case 1:
                label = "Temperature";
                break;
            case 0:
                label = "Weight";
                break;
            case 6:
                label = "SpO2";
                break;
            case 7:
                label = "Glucose";
                break;
            case 5:
                label = "Activity";
                break;
            case 8:
                label = "Presence";
                break;
            case 9:
                label = "Safety";
                break;
            case 10:
                label = "KOOS Survey";
                break;
            case 11:
                label = "TUG";
                break;
            case 12:
                label = "TKA";
                break;
            case 14:
                label = "Therapy";
                break;
            case 13:
                label = "Pain Survey";
                break;
            // Ids outside 0 to 14, such as the -1 from measurementsIdByCategory, give an empty
            // string, so this method never returns null.
            default:
                label = "";
        }
        return label;
    }

    /**
     * Constructs {@link ProviderMeasurements} {@link Type} object for appropriate measurement category.
     */
    public static Type providerMeasurementsTypeByCategory(String category) {
        // These category-to-type pairs match the ones in MeasurementsDataHelper's private reader;
        // when a category is added or changed, both switches need the same entry, or one side will
        // parse into the wrong generic type.
        final Type type;
        // As with the list variant, a null category throws NullPointerException, because the
        // switch calls equals on it.
        switch (category) {
            case "com.bratevik.category.WEIGHT":
                type = new TypeToken<ProviderMeasurements<Weight>>(){}.getType();
                break;
            case "com.bratevik.category.TEMPERATURE":
                type = new TypeToken<ProviderMeasurements<Temperature>>(){}.getType();
                break;
            case "com.bratevik.category.ECG":
                type = new TypeToken<ProviderMeasurements<Ecg>>(){}.getType();
                break;
            case "com.bratevik.category.PULSE":
                type = new TypeToken<ProviderMeasurements<Pulse>>(){}.getType();
                break;
            case "com.bratevik.category.BLOOD_PRESSURE":
                type = new TypeToken<ProviderMeasurements<BloodPressure>>(){}.getType();
                break;
            case "com.bratevik.category.STEPS":
                type = new TypeToken<ProviderMeasurements<Steps>>(){}.getType();
                break;
            case "com.bratevik.category.SP_O2":
                type = new TypeToken<ProviderMeasurements<SpO2>>(){}.getType();
                break;
            case "com.bratevik.category.GLUCOSE":
                type = new TypeToken<ProviderMeasurements<Glucose>>(){}.getType();
                break;
            case "com.bratevik.category.PRESENCE":
                type = new TypeToken<ProviderMeasurements<Presence>>(){}.getType();
                break;
            case "com.bratevik.category.SAFETY":
                type = new TypeToken<ProviderMeasurements<Safety>>(){}.getType();
                break;
            case "com.bratevik.category.KOOS_QUESTIONNAIRE":
                type = new TypeToken<ProviderMeasurements<KoosQuestionnaire>>(){}.getType();
                break;
            case "com.bratevik.category.TKA":
                type = new TypeToken<ProviderMeasurements<Tka>>(){}.getType();
                break;
            case "com.bratevik.category.TUG":
                type = new TypeToken<ProviderMeasurements<Tug>>(){}.getType();
                break;
            case "com.bratevik.category.PAIN_QUESTIONNAIRE":
                type = new TypeToken<ProviderMeasurements<PainQuestionnaire>>(){}.getType();
                break;
            case "com.bratevik.category.THERAPY":
                type = new TypeToken<ProviderMeasurements<Therapy>>(){}.getType();
                break;
            // The provider-info key falls here too, since provider info is stored as a single
            // object rather than as a ProviderMeasurements wrapper.
            default:
                type = null;
        }
        return type;
    }

    /**
     * Returns measurement category by measurement id, or {@code null} if there is no appropriate category.
     */
    public static String measurementsCategoryById(int typeId) {
        final String category;
        // This inverts measurementsIdByCategory case by case; for example 11 gives
        // "com.bratevik.category.TUG", and that key gives 11 again.
        switch (typeId) {
            case 0:
                category = "com.bratevik.category.WEIGHT";
                break;
            case 1:
                category = "com.bratevik.category.TEMPERATURE";
                break;
            case 2:
                category = "com.bratevik.category.ECG";
                break;
            case 3:
                category = "com.bratevik.category.PULSE";
                break;
            case 4:
                category = "com.bratevik.category.BLOOD_PRESSURE";
                break;
            case 5:
                category = "com.bratevik.category.STEPS";
                break;
            case 6:
                category = "com.bratevik.category.SP_O2";
                break;
            case 7:
                category = "com.bratevik.category.GLUCOSE";
                break;
            case 8:
                category = "com.bratevik.category.PRESENCE";
                break;
            case 9:
                category = "com.bratevik.category.SAFETY";
                break;
            case 10:
                category = "com.bratevik.category.KOOS_QUESTIONNAIRE";
                break;
            case 11:
                category = "com.bratevik.category.TUG";
                break;
            case 12:
                category = "com.bratevik.category.TKA";
                break;
            case 13:
                category = "com.bratevik.category.PAIN_QUESTIONNAIRE";
                break;
            case 14:
                category = "com.bratevik.category.THERAPY";
                break;
            // Any id outside 0 to 14, including -1, gives null, so a lookup chain that starts from
            // an unknown category ends in null rather than in an exception.
            default:
                category = null;
        }
        return category;
    }

    /**
     * @param thresholdDepth threshold depth type
     * @return Appropriate label for the given {@code ThresholdDepthType}.
     */
    public static String thresholdDepthLabelByType(@ThresholdDepth.ThresholdDepthType String thresholdDepth) {
        final String label;
        // The hyphenated codes map to unit words, such as "period-hours" giving "Hours"; a null
        // value throws NullPointerException, because a String switch dereferences its argument.
        switch (thresholdDepth) {
            case "measurements":
                label = "Measurements";
                break;
            case "period-days":
                label = "Days";
                break;
            case "period-hours":
                label = "Hours";
                break;
            case "period-minutes":
                label = "Minutes";
                break;
            // An unrecognised code gives an empty string rather than null, matching the fallback
            // in measurementLabelForType.
            default:
                label = "";
        }
        return label;
    }

}
