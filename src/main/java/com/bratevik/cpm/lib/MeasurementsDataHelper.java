package com.bratevik.cpm.lib;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Ecg;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderInfo;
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
import com.bratevik.cpm.lib.model.questionnaire.Therapy;

import java.lang.reflect.Type;

/**
 * Auxiliary class to operate with measurements bundle.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MeasurementsDataHelper {

    //Bundle key with auth token
    private static final String EXTRA_AUTH_TOKEN = "auth_token";

    //Bundle key for measurements provider package name
    private static final String EXTRA_KEY_PROVIDER_APP = "extra_key_provider_app";

    //Bundle key to store sensors MAC
    private static final String EXTRA_KEY_SENSOR_MAC = "extra_key_sensor_mac";

    //Bundle key with patient token
    private static final String EXTRA_PATIENT_TOKEN = "extra_patient_token";

    //Bundle key with error
    private static final String EXTRA_ERROR = "extra_error";

    // The bundle is held by reference and never copied. Every put writes straight into the bundle
    // given to the constructor, and getBundle hands back that same instance.
    private Bundle mBundle;
    // Each category is stored in the bundle as a single JSON string written by this Gson. A getter
    // can only read back values that the same Gson configuration can parse.
    private Gson mGson = CpmLibGsonFactory.createGsonForMeasurements();

    /**
     * Constructs new {@link MeasurementsDataHelper} with new empty {@link Bundle}
     */
    public MeasurementsDataHelper() {
        // Every getter returns null on a fresh helper until the matching put is called.
        mBundle = new Bundle();
    }

    /**
     * Constructs new {@link MeasurementsDataHelper} with given {@link Bundle}
     * If {@code bundle} is {@code null} creates new empty {@link Bundle}
     */
    public MeasurementsDataHelper(Bundle bundle) {
        // A null bundle is replaced by an empty one so that no later get or put has to check for
        // null. In that case every getter starts out returning null.
        if (bundle == null) {
            mBundle = new Bundle();
        } else {
            // Puts made through this helper also change the caller's bundle.
            mBundle = bundle;
        }
    }

    /**
     * @return Bundle associated with {@link MeasurementsDataHelper}
     */
    public Bundle getBundle() {
        // This is the live bundle, not a snapshot, so changes made through it and through this
        // helper are seen by both.
        return mBundle;
    }

    /**
     * Adds provider application package name.
     *
     * @param packageName to add
     */
    public void putMeasurementsProviderPackage(String packageName) {
        mBundle.putString(EXTRA_KEY_PROVIDER_APP, packageName);
    }

    /**
     * @return provider application package name.
     */
    public String getMeasurementsProviderPackage() {
        return mBundle.getString(EXTRA_KEY_PROVIDER_APP);
    }

    /**
     * Adds sensor MAC
     *
     * @param sensor to add
     */
    public void putSensorMac(String sensor) {
        mBundle.putString(EXTRA_KEY_SENSOR_MAC, sensor);
    }

    /**
     * @return sensor MAC.
     */
    public String getSensorMac() {
        return mBundle.getString(EXTRA_KEY_SENSOR_MAC);
    }

    /**
     * Adds patient's token
     *
     * @param patientToken to add
     */
    public void putPatientToken(String patientToken) {
        mBundle.putString(EXTRA_PATIENT_TOKEN, patientToken);
    }

    /**
     * @return patient's token.
     */
    public String getPatientToken() {
        return mBundle.getString(EXTRA_PATIENT_TOKEN);
    }

    // This is package-private, so only code in this package can set the error. Outside code can
    // only read it through getError.
    void putError(String error) {
        mBundle.putString(EXTRA_ERROR, error);
    }

    /**
     * @return error
     */
    public String getError() {
        return mBundle.getString(EXTRA_ERROR);
    }

    /**
     * Adds {@link ProviderInfo} to bundle.
     */
    public void putProviderInfo(ProviderInfo providerInfo) {
        // Null removes the key rather than leaving an older value in place. A later
        // getProviderInfo then returns null instead of stale data.
        if (providerInfo == null) {
            mBundle.remove("com.bratevik.category.PROVIDER_INFO");
        } else {
            mBundle.putString("com.bratevik.category.PROVIDER_INFO",
                    mGson.toJson(providerInfo));
        }
    }

    /**
     * @return {@link ProviderInfo} from bundle
     */
    public ProviderInfo getProviderInfo() {
        final String json = mBundle.getString("com.bratevik.category.PROVIDER_INFO");
        // A missing key and an empty string both mean there is no provider info.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        // Only JsonParseException and its subclasses are caught. Malformed JSON yields null, the
        // same as a missing value, so callers cannot tell the two apart.
        try {
            return mGson.fromJson(json, ProviderInfo.class);
        } catch (JsonParseException ignore) {
            return null;
        }
    }

    /**
     * Adds list of temperature records to bundle.
     *
     * @param tempMeasurements to add
     */
    public void putTemperature(
            ProviderMeasurements<Temperature> tempMeasurements) {
        // The key written here must be the exact string that the switch in getProviderMeasurements
        // matches. Data stored under a key without a matching case always reads back as null. Null
        // removes the key, as in putProviderInfo.
        if (tempMeasurements == null) {
            mBundle.remove("com.bratevik.category.TEMPERATURE");
        } else {
            mBundle.putString("com.bratevik.category.TEMPERATURE", mGson.toJson(tempMeasurements));
        }
    }

    /**
     * @return list of temperatures from bundle
     */
    public ProviderMeasurements<Temperature> getTemperature() {
        // The raw result is narrowed to ProviderMeasurements<Temperature> without a check. This is
        // correct only because the TEMPERATURE case parses into exactly that type.
        return getProviderMeasurements("com.bratevik.category.TEMPERATURE");
    }

    /**
     * Adds list of pulse records to bundle.
     *
     * @param pulseMeasurements to add
     */
    public void putPulse(ProviderMeasurements<Pulse> pulseMeasurements) {
        if (pulseMeasurements == null) {
            mBundle.remove("com.bratevik.category.PULSE");
        } else {
            mBundle.putString("com.bratevik.category.PULSE", mGson.toJson(pulseMeasurements));
        }
    }

    /**
     * @return list of pulse records from bundle
     */
    public ProviderMeasurements<Pulse> getPulse() {
        return getProviderMeasurements("com.bratevik.category.PULSE");
    }

    /**
     * Adds list of blood pressure records to bundle.
     *
     * @param bpMeasurements to add
     */
    public void putBloodPressure(
            ProviderMeasurements<BloodPressure> bpMeasurements) {
        if (bpMeasurements == null) {
            mBundle.remove("com.bratevik.category.BLOOD_PRESSURE");
        } else {
            mBundle.putString("com.bratevik.category.BLOOD_PRESSURE", mGson.toJson(bpMeasurements));
        }
    }

    /**
     * @return list of blood pressure records from bundle
     */
    public ProviderMeasurements<BloodPressure> getBloodPressure() {
        return getProviderMeasurements("com.bratevik.category.BLOOD_PRESSURE");
    }

    /**
     * Adds list of weight records to bundle.
     *
     * @param weightMeasurements to add
     */
    public void putWeight(ProviderMeasurements<Weight> weightMeasurements) {
        if (weightMeasurements == null) {
            mBundle.remove("com.bratevik.category.WEIGHT");
        } else {
            mBundle.putString("com.bratevik.category.WEIGHT", mGson.toJson(weightMeasurements));
        }
    }

    /**
     * @return list of weight records from bundle
     */
    public ProviderMeasurements<Weight> getWeight() {
        return getProviderMeasurements("com.bratevik.category.WEIGHT");
    }

    /**
     * Adds list of steps records to bundle.
     *
     * @param stepsMeasurements to add
     */
    public void putSteps(ProviderMeasurements<Steps> stepsMeasurements) {
        if (stepsMeasurements == null) {
            mBundle.remove("com.bratevik.category.STEPS");
        } else {
            mBundle.putString("com.bratevik.category.STEPS", mGson.toJson(stepsMeasurements));
        }
    }

    /**
     * @return list of steps records from bundle
     */
    public ProviderMeasurements<Steps> getSteps() {
        return getProviderMeasurements("com.bratevik.category.STEPS");
    }

    /**
     * Adds list of ECG records to bundle.
     *
     * @param measurements to add
     */
    public void putEcg(
            ProviderMeasurements<Ecg> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.ECG");
        } else {
            mBundle.putString("com.bratevik.category.ECG", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of ECG records from bundle
     */
    public ProviderMeasurements<Ecg> getEcg() {
        return getProviderMeasurements("com.bratevik.category.ECG");
    }

    /**
     * Adds list of SpO2 records to bundle.
     *
     * @param measurements to add
     */
    public void putSpO2(
            ProviderMeasurements<SpO2> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.SP_O2");
        } else {
            mBundle.putString("com.bratevik.category.SP_O2", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of SpO2 records from bundle
     */
    public ProviderMeasurements<SpO2> getSpO2() {
        return getProviderMeasurements("com.bratevik.category.SP_O2");
    }

    /**
     * Adds list of glucose records to bundle.
     *
     * @param measurements to add
     */
    public void putGlucose(
            ProviderMeasurements<Glucose> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.GLUCOSE");
        } else {
            mBundle.putString("com.bratevik.category.GLUCOSE", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of glucose records from bundle
     */
    public ProviderMeasurements<Glucose> getGlucose() {
        return getProviderMeasurements("com.bratevik.category.GLUCOSE");
    }

    /**
     * Adds list of presence records to bundle.
     *
     * @param measurements to add
     */
    public void putPresence(
            ProviderMeasurements<Presence> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.PRESENCE");
        } else {
            mBundle.putString("com.bratevik.category.PRESENCE", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of presence records from bundle
     */
    public ProviderMeasurements<Presence> getPresence() {
        return getProviderMeasurements("com.bratevik.category.PRESENCE");
    }

    /**
     * Adds list of safety records to bundle.
     *
     * @param measurements to add
     */
    public void putSafety(
            ProviderMeasurements<Safety> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.SAFETY");
        } else {
            mBundle.putString("com.bratevik.category.SAFETY", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of safety records from bundle
     */
    public ProviderMeasurements<Safety> getSafety() {
        return getProviderMeasurements("com.bratevik.category.SAFETY");
    }

    /**
     * Adds list of KOOS Questionnaire records to bundle.
     *
     * @param measurements to add
     */
    public void putKoosQuestionnaire(
            ProviderMeasurements<KoosQuestionnaire> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.KOOS_QUESTIONNAIRE");
        } else {
            mBundle.putString("com.bratevik.category.KOOS_QUESTIONNAIRE", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of KOOS Questionnaire records from bundle
     */
    public ProviderMeasurements<KoosQuestionnaire> getKoosQuestionnaire() {
        return getProviderMeasurements("com.bratevik.category.KOOS_QUESTIONNAIRE");
    }

    /**
     * Adds list of TKA records to bundle.
     *
     * @param measurements to add
     */
    public void putTka(
            ProviderMeasurements<Tka> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.TKA");
        } else {
            mBundle.putString("com.bratevik.category.TKA", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of TKA records from bundle
     */
    public ProviderMeasurements<Tka> getTka() {
        return getProviderMeasurements("com.bratevik.category.TKA");
    }

    /**
     * Adds list of TUG records to bundle.
     *
     * @param measurements to add
     */
    public void putTug(
            ProviderMeasurements<Tug> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.TUG");
        } else {
            mBundle.putString("com.bratevik.category.TUG", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of TUG records from bundle
     */
    public ProviderMeasurements<Tug> getTug() {
        return getProviderMeasurements("com.bratevik.category.TUG");
    }

    /**
     * Adds list of Pain Questionnaire records to bundle.
     *
     * @param measurements to add
     */
    public void putPainQuestionnaire(
            ProviderMeasurements<PainQuestionnaire> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.PAIN_QUESTIONNAIRE");
        } else {
            mBundle.putString("com.bratevik.category.PAIN_QUESTIONNAIRE", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of Pain Questionnaire records from bundle
     */
    public ProviderMeasurements<PainQuestionnaire> getPainQuestionnaire() {
        return getProviderMeasurements("com.bratevik.category.PAIN_QUESTIONNAIRE");
    }

    /**
     * Adds list of Therapy records to bundle.
     *
     * @param measurements to add
     */
    public void putTherapy(
            ProviderMeasurements<Therapy> measurements) {
        if (measurements == null) {
            mBundle.remove("com.bratevik.category.THERAPY");
        } else {
            mBundle.putString("com.bratevik.category.THERAPY", mGson.toJson(measurements));
        }
    }

    /**
     * @return list of Therapy records from bundle
     */
    public ProviderMeasurements<Therapy> getTherapy() {
        return getProviderMeasurements("com.bratevik.category.THERAPY");
    }

    // This returns a raw type so that one method can serve every typed getter. The element type of
    // the result comes only from the switch below, never from the caller. A case mapping a key to
    // the wrong model class would therefore fail later in the caller, not here.
    @SuppressWarnings("unchecked")
    private ProviderMeasurements getProviderMeasurements(String category) {
        final String json = mBundle.getString(category);
        // A missing key or an empty string returns null before any parse is tried.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            final Type type;
            // Each case must match a key used by a put method. The set of cases is the same as in
            // MeasurementsUtils.providerMeasurementsTypeByCategory.
            switch (category) {
                case "com.bratevik.category.TEMPERATURE":
                    // The anonymous TypeToken subclass keeps the generic element type at run time.
                    // Parsing with the raw ProviderMeasurements class would give Gson no element
                    // type, so the records would not come back as Temperature objects.
                    type = new TypeToken<ProviderMeasurements<Temperature>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.PULSE":
                    type = new TypeToken<ProviderMeasurements<Pulse>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.BLOOD_PRESSURE":
                    type = new TypeToken<ProviderMeasurements<BloodPressure>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.WEIGHT":
                    type = new TypeToken<ProviderMeasurements<Weight>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.STEPS":
                    type = new TypeToken<ProviderMeasurements<Steps>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.ECG":
                    type = new TypeToken<ProviderMeasurements<Ecg>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.SP_O2":
                    type = new TypeToken<ProviderMeasurements<SpO2>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.GLUCOSE":
                    type = new TypeToken<ProviderMeasurements<Glucose>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.PRESENCE":
                    type = new TypeToken<ProviderMeasurements<Presence>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.SAFETY":
                    type = new TypeToken<ProviderMeasurements<Safety>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.KOOS_QUESTIONNAIRE":
                    type = new TypeToken<ProviderMeasurements<KoosQuestionnaire>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.TKA":
                    type = new TypeToken<ProviderMeasurements<Tka>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.TUG":
                    type = new TypeToken<ProviderMeasurements<Tug>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.PAIN_QUESTIONNAIRE":
                    type = new TypeToken<ProviderMeasurements<PainQuestionnaire>>() {
                    }.getType();
                    break;
                case "com.bratevik.category.THERAPY":
                    type = new TypeToken<ProviderMeasurements<Therapy>>() {
                    }.getType();
                    break;
                // Any category without a case falls through to null at the return below rather
                // than throwing.
                default:
                    type = null;
            }

            return type == null ? null : (ProviderMeasurements) mGson.fromJson(json, type);
        } catch (JsonParseException ignore) {
            return null;
        }
    }

    /**
     * Puts auth token into bundle.
     *
     * @param authToken to put into bundle
     */
    public void putAuthToken(String authToken) {
        mBundle.putString(EXTRA_AUTH_TOKEN, authToken);
    }

    /**
     * @return auth token
     */
    public String getAuthToken() {
        return mBundle.getString(EXTRA_AUTH_TOKEN);
    }


    /**
     * Puts CarePlan Item ID into bundle.
     *
     * @param carePlanItemId to put into bundle
     */
    public void putCarePlanItemId(String carePlanItemId) {
        // This key is a literal rather than one of the EXTRA constants. Anything reading the
        // bundle directly must use the same full string.
        mBundle.putString("com.bratevik.cpm.lib.carePlanItemId", carePlanItemId);
    }

    /**
     * @return CarePlan Item ID
     */
    public String getCarePlanItemId() {
        return mBundle.getString("com.bratevik.cpm.lib.carePlanItemId");
    }

}
