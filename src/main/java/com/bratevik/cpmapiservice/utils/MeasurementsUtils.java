/*
 * Converts the measurement data a provider hands over in a MeasurementsDataHelper into one
 * Measurements object holding a patient token, a provider package, a sensor MAC and a list of
 * MeasurementTypeContainer entries. Each measurement kind is read through its own getter. Every
 * kind whose ProviderMeasurements is non-null becomes one container with a fixed integer type
 * code, and its samples are copied into a List<BaseMeasurement>. Kinds returned as null are left
 * out entirely. Containers follow the order of the blocks in toMeasurements, not the order of
 * their codes.
 */
package com.bratevik.cpmapiservice.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.BaseMeasurement;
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
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Questionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.cpmapiservice.io.model.MeasurementTypeContainer;
import com.bratevik.cpmapiservice.io.model.Measurements;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class MeasurementsUtils {

    /**
     * Each getter of apiMeasurements is called once. apiMeasurements must not be null, since its
     * methods are called without a check.
     */
    public static Measurements toMeasurements(Context context, MeasurementsDataHelper apiMeasurements) {
        String provider = apiMeasurements.getMeasurementsProviderPackage();
        Measurements measurements = new Measurements();
        String patientToken = apiMeasurements.getPatientToken();
        // An empty or null token from the helper is replaced by the SNA token. With no SNA info,
        // the original empty or null value is stored as it was.
        if (TextUtils.isEmpty(patientToken)) {
            SnaExtendedInfo snaInfo = SnaInfoHelper.getSnaInfo(context);
            if (snaInfo != null) {
                patientToken = snaInfo.token;
            }
        }
        measurements.setPatientToken(patientToken);
        measurements.setMeasurementsProviderApp(provider);
        String mac = apiMeasurements.getSensorMac();
        measurements.setSensor(mac);
        // Shared by every block below, and each non-null kind appends one container. For example,
        // with only pulse and weight present the list holds the pulse container (3) followed by
        // the weight container (0).
        List<MeasurementTypeContainer> container = new ArrayList<>();

        // Pulse uses code 3. A non-null ProviderMeasurements whose data is null or empty still
        // adds a container, just with an empty list.
        ProviderMeasurements<Pulse> pulse = apiMeasurements.getPulse();
        if (pulse != null) {
            List<Pulse> data = pulse.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(3);
            // The samples are moved into a List<BaseMeasurement> so that the container's data can
            // hold every kind under one element type; each sample is added by reference.
            List<com.bratevik.cpm.lib.model.BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Pulse p : data) {
                    list.add(p);
                }
            }
            // setData always gets a freshly built list, even when there were no samples, so the
            // container's data is neither null nor the helper's own list.
            type.setData(list);
            container.add(type);
        }

        // Temperature uses code 1 and is built the same way as pulse.
        ProviderMeasurements<Temperature> temperature = apiMeasurements.getTemperature();
        if (temperature != null) {

            List<Temperature> data = temperature.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(1);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Temperature p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Blood pressure uses code 4.
        ProviderMeasurements<BloodPressure> pressure = apiMeasurements.getBloodPressure();
        if (pressure != null) {
            List<BloodPressure> data = pressure.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(4);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (BloodPressure p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // ECG uses code 2.
        ProviderMeasurements<Ecg> ecg = apiMeasurements.getEcg();
        if (ecg != null) {
            List<Ecg> data = ecg.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(2);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Ecg p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Glucose uses code 7.
        ProviderMeasurements<Glucose> glucose = apiMeasurements.getGlucose();
        if (glucose != null) {
            List<Glucose> data = glucose.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(7);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Glucose p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // SpO2 uses code 6.
        ProviderMeasurements<SpO2> spO2 = apiMeasurements.getSpO2();
        if (spO2 != null) {
            List<SpO2> data = spO2.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(6);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (SpO2 p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Steps use code 5.
        ProviderMeasurements<Steps> steps = apiMeasurements.getSteps();
        if (steps != null) {
            List<Steps> data = steps.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(5);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Steps p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Weight uses code 0, though it is the eighth block to be appended.
        ProviderMeasurements<Weight> weight = apiMeasurements.getWeight();
        if (weight != null) {
            List<Weight> data = weight.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(0);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Weight p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Presence uses code 8.
        ProviderMeasurements<Presence> presence = apiMeasurements.getPresence();
        if (presence != null) {
            List<Presence> data = presence.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(8);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Presence p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Safety uses code 9.
        ProviderMeasurements<Safety> safety = apiMeasurements.getSafety();
        if (safety != null) {
            List<Safety> data = safety.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(9);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Safety p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }


        // Koos questionnaires use code 10.
        ProviderMeasurements<KoosQuestionnaire> koos = apiMeasurements.getKoosQuestionnaire();
        if (koos != null) {
            List<KoosQuestionnaire> data = koos.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(10);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                // Iterating as Questionnaire compiles because KoosQuestionnaire elements are
                // Questionnaire values, which in turn fit into the BaseMeasurement list.
                for (Questionnaire p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Tug uses code 11.
        ProviderMeasurements<Tug> tug = apiMeasurements.getTug();
        if (tug != null) {
            List<Tug> data = tug.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(11);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Tug p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Tka uses code 12.
        ProviderMeasurements<Tka> tka = apiMeasurements.getTka();
        if (tka != null) {
            List<Tka> data = tka.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(12);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Tka p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }

        // Pain questionnaires use code 13, and the loop again reads them as Questionnaire.
        ProviderMeasurements<PainQuestionnaire> painQuestionnaire = apiMeasurements.getPainQuestionnaire();
        if (painQuestionnaire != null) {
            List<PainQuestionnaire> data = painQuestionnaire.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(13);
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Questionnaire p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }
        // Stores the container list before therapy is handled; the call at the end stores it again
        // once the therapy container has been added.
        measurements.setMeasurements(container);


        // Therapy uses code 14 and is the only kind that also sets a subtype on its container.
        ProviderMeasurements<Therapy> therapy = apiMeasurements.getTherapy();
        if (therapy != null) {
            List<Therapy> data = therapy.getData();
            MeasurementTypeContainer type = new MeasurementTypeContainer();
            type.setType(14);
            // The subtype comes from the first sample only, and the other samples' subtypes are
            // not read. With null or empty data the subtype is never set.
            if (data != null && data.size() > 0) {
                type.setSubType(data.get(0).getSubType());
            }
            List<BaseMeasurement> list = new ArrayList<>();
            if (data != null && data.size() > 0) {
                for (Therapy p : data) {
                    list.add(p);
                }
            }
            type.setData(list);
            container.add(type);
        }
        // Setting the same list again makes the stored measurements include the therapy container,
        // whatever setMeasurements did with the list it was given earlier.
        measurements.setMeasurements(container);

        // The container list passed in is empty when every getter returned null, while the token,
        // provider and sensor fields are still filled.
        return measurements;
    }
}
