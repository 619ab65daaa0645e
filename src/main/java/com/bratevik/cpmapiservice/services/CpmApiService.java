/*
 * Bound service that answers measurement queries from other processes through a Messenger.
 * Incoming messages run on a private background looper and are dispatched by request code. Each
 * handler builds request parameters from the message bundle, asks RepositoryClient for data and
 * answers msg.replyTo from the listener callback. Every reply copies the request's what and arg1
 * so the client can pair it with its request. Measurement results are grouped into category-keyed
 * ProviderMeasurements lists and sent either as zipped JSON or through MeasurementsDataHelper,
 * while steps history goes back as plain JSON. Client failures become a reply whose bundle holds
 * an "error" string.
 */
package com.bratevik.cpmapiservice.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Ecg;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.Presence;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Safety;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.Tug;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.cpmapiservice.io.client.RepositoryClient;
import com.bratevik.cpmapiservice.io.model.GetMeasurementsParams;
import com.bratevik.cpmapiservice.io.model.GetStepsHistoryParams;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libcommon.utils.ZipUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import timber.log.Timber;

public class CpmApiService extends Service implements Handler.Callback {
    /**
     * Worker thread whose looper runs handleMessage, so requests are never handled on the main
     * thread; it is created in onCreate and stopped in onDestroy.
     */
    private HandlerThread mBindingThread;
    /**
     * Wraps the handler bound to mBindingThread, and its binder is what onBind hands out, so all
     * clients share one message queue and their requests are dispatched one at a time in arrival
     * order.
     */
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper, which waits until the looper exists; the
        // handler takes this service as its callback, so every message lands in handleMessage.
        mBindingThread = new HandlerThread(CpmApiService.class.getSimpleName() + " binding thread");
        mBindingThread.start();
        Handler handler = new Handler(mBindingThread.getLooper(), this);
        mMessenger = new Messenger(handler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely, available from API 18, lets messages that are already due run before the
        // looper stops; older releases fall back to quit, which drops every pending message.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBindingThread.quitSafely();
        } else {
            mBindingThread.quit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // If the extra is missing, isAllowed receives null.
        String clientVersion = intent.getStringExtra("verison_name");
        // Returning null instead of the binder would leave the client without a binder for this
        // bind; because isAllowed returns true for any input, every bind receives the shared
        // messenger.
        if(isAllowed(clientVersion)){
            return mMessenger.getBinder();
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Request codes sent by bound clients
        switch (msg.what) {
            // Code 1 is a filtered measurement query, code 3 asks for the latest measurement per
            // type and code 4 for the steps history; any other code is dropped without a reply.
            case 1:
                executeGetPatientMeasurements(msg);
                break;
            case 3:
                executeGetLastPatientMeasurements(msg);
                break;
            case 4:
                executeGetStepsHistory(msg);
                break;
            default:
                break;
        }
        // Returning true tells the Handler that the message was consumed, and this includes
        // unknown codes.
        return true;
    }

    /**
     * Builds GetMeasurementsParams from the request bundle and replies with every matching
     * measurement, grouped by category, serialized to JSON and compressed. A key missing from the
     * bundle leaves its field null, so the query carries only the filters the client supplied.
     */
    private void executeGetPatientMeasurements(final Message msg) {
        Bundle data = msg.getData();
        String authToken = data.getString("auth_token");
        final GetMeasurementsParams params = new GetMeasurementsParams();

        params.patientToken = data.getString("patient_token");
        params.projectId = data.getString("project_id");
        params.providerId = data.getString("provider_id");
        params.types = data.getIntArray("types");
        params.subType = data.getString("subtype");

        // Times arrive as epoch milliseconds and are passed on as text in the shared
        // DateTimeSerializer format. The containsKey guard matters because getLong returns 0 for a
        // missing key, and that 0 would become a real time bound.
        if(data.containsKey("time_from")){
            params.timeFrom = DateTimeSerializer.getDateTimeFormatter().print(data.getLong("time_from"));
        }

        if(data.containsKey("time_to")){
            params.timeTo = DateTimeSerializer.getDateTimeFormatter().print(data.getLong("time_to"));
        }

        // The request completes in the listener, which captures msg so the reply can reach its
        // replyTo and echo its codes.
        RepositoryClient client = new RepositoryClient(this);
        client.getMeasurements(params, new RepositoryClient.IGetDataListener() {
            @Override
            public void onSuccess(List<MeasurementContainer> result) {
                // Without a replyTo there is nowhere to answer, so the result is dropped.
                if (msg.replyTo != null) {
                    Message message = Message.obtain();
                    message.what = msg.what;
                    message.arg1 = msg.arg1;
                    HashMap<String, ProviderMeasurements> measurements = splitMeasurementsByType(result);
                    Bundle b = new Bundle();
                    // KEY_ZIPPED tells the receiver that KEY_MEASUREMENTS holds compressed bytes
                    // rather than plain JSON; the map is serialized with the library's measurement
                    // Gson before zipping.
                    b.putBoolean("KEY_ZIPPED", true);
                    b.putByteArray("KEY_MEASUREMENTS", ZipUtil.zipString(
                            CpmLibGsonFactory.createGsonForMeasurements().toJson(measurements)));
                    message.setData(b);
                    try {
                        msg.replyTo.send(message);
                    } catch (RemoteException e) {
                        // A failed send, for example to a client process that has died, is only
                        // logged and is not retried.
                        Timber.e(e, e.getMessage());
                    }
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                sendErrorResponse(msg ,e, "");
            }
        });
    }

    /**
     * Fetches the latest measurement of each type for one patient. The reply is the uncompressed
     * bundle of MeasurementsDataHelper, not zipped JSON, so code 3 replies have a different layout
     * from code 1 replies.
     */
    private void executeGetLastPatientMeasurements(final Message msg) {
        Bundle data = msg.getData();
        // Only the patient token filters this query; there is no time range and no type list.
        String patientToken = data.getString("patient_token");
        String authToken = data.getString("auth_token");
        RepositoryClient client = new RepositoryClient(this);
        client.getLastMeasurementsPerType(patientToken, new RepositoryClient.IGetDataListener() {
            @Override
            public void onSuccess(List<MeasurementContainer> result) {
                if (msg.replyTo != null) {
                    Message message = Message.obtain();
                    message.what = msg.what;
                    message.arg1 = msg.arg1;
                    MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();
                    HashMap<String, ProviderMeasurements> measurements = splitMeasurementsByType(result);
                    // Grouping first and then copying into the helper works only because
                    // putMeasurementsIntoDataHelper recognises exactly the category keys that
                    // splitMeasurementsByType writes.
                    putMeasurementsIntoDataHelper(dataHelper, measurements);
                    message.setData(dataHelper.getBundle());
                    try {
                        msg.replyTo.send(message);
                    } catch (RemoteException e) {
                        Timber.e(e, e.getMessage());
                    }
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                sendErrorResponse(msg, e, "");
            }
        });
    }

    /**
     * Copies each category list from the grouped map into the helper's matching typed slot. The
     * raw ProviderMeasurements values are assigned to typed variables unchecked, so this depends
     * on splitMeasurementsByType having filled each key only with its matching class. A key not
     * listed in the switch is skipped silently.
     */
    private void putMeasurementsIntoDataHelper(MeasurementsDataHelper dataHelper, HashMap<String, ProviderMeasurements> measurements) {
        Set<String> strings = measurements.keySet();
        for (String category : strings) {
            switch (category){
                case "com.bratevik.category.PULSE":
                    ProviderMeasurements<Pulse> providerMeasurements = measurements.get("com.bratevik.category.PULSE");
                    dataHelper.putPulse(providerMeasurements);
                    break;
                case "com.bratevik.category.TEMPERATURE":
                    ProviderMeasurements<Temperature> temperature = measurements.get("com.bratevik.category.TEMPERATURE");
                    dataHelper.putTemperature(temperature);
                    break;
                case "com.bratevik.category.WEIGHT":
                    ProviderMeasurements<Weight> weight = measurements.get("com.bratevik.category.WEIGHT");
                    dataHelper.putWeight(weight);
                    break;
                case "com.bratevik.category.ECG":
                    ProviderMeasurements<Ecg> ecg = measurements.get("com.bratevik.category.ECG");
                    dataHelper.putEcg(ecg);
                    break;
                case "com.bratevik.category.SP_O2":
                    ProviderMeasurements<SpO2> spo2 = measurements.get("com.bratevik.category.SP_O2");
                    dataHelper.putSpO2(spo2);
                    break;
                case "com.bratevik.category.STEPS":
                    ProviderMeasurements<Steps> steps = measurements.get("com.bratevik.category.STEPS");
                    dataHelper.putSteps(steps);
                    break;
                case "com.bratevik.category.BLOOD_PRESSURE":
                    ProviderMeasurements<BloodPressure> bloodPressure = measurements.get("com.bratevik.category.BLOOD_PRESSURE");
                    dataHelper.putBloodPressure(bloodPressure);
                    break;
                case "com.bratevik.category.GLUCOSE":
                    ProviderMeasurements<Glucose> glucose = measurements.get("com.bratevik.category.GLUCOSE");
                    dataHelper.putGlucose(glucose);
                    break;
                case "com.bratevik.category.PRESENCE":
                    ProviderMeasurements<Presence> presence = measurements.get("com.bratevik.category.PRESENCE");
                    dataHelper.putPresence(presence);
                    break;
                case "com.bratevik.category.SAFETY":
                    ProviderMeasurements<Safety> safety = measurements.get("com.bratevik.category.SAFETY");
                    dataHelper.putSafety(safety);
                    break;
                case "com.bratevik.category.KOOS_QUESTIONNAIRE":
                    ProviderMeasurements<KoosQuestionnaire> questionnaire = measurements.get("com.bratevik.category.KOOS_QUESTIONNAIRE");
                    dataHelper.putKoosQuestionnaire(questionnaire);
                    break;
                case "com.bratevik.category.TKA":
                    ProviderMeasurements<Tka> tka = measurements.get("com.bratevik.category.TKA");
                    dataHelper.putTka(tka);
                    break;
                case "com.bratevik.category.TUG":
                    ProviderMeasurements<Tug> tug = measurements.get("com.bratevik.category.TUG");
                    dataHelper.putTug(tug);
                    break;
                case "com.bratevik.category.PAIN_QUESTIONNAIRE":
                    ProviderMeasurements<PainQuestionnaire> pain = measurements.get("com.bratevik.category.PAIN_QUESTIONNAIRE");
                    dataHelper.putPainQuestionnaire(pain);
                    break;
                case "com.bratevik.category.THERAPY":
                    ProviderMeasurements<Therapy> therapy = measurements.get("com.bratevik.category.THERAPY");
                    dataHelper.putTherapy(therapy);
                    break;
            }
        }
    }

    /**
     * Groups containers into one ProviderMeasurements per category and keeps each category's items
     * in input order. For example, type codes 3, 0, 3 give a pulse entry with two items and a
     * weight entry with one. Codes outside 0 to 14 are skipped, an empty list gives an empty map,
     * and a null list throws when iterated.
     */
    private HashMap<String, ProviderMeasurements> splitMeasurementsByType(List<MeasurementContainer> result) {
        HashMap<String, ProviderMeasurements> measurements = new HashMap<>();
        for (MeasurementContainer measurementContainer : result) {
            // Groups the measurements by their numeric type code into category lists
            switch (measurementContainer.getType()){
                case 0:
                    // Each case fetches the category's list, creates it around an empty ArrayList
                    // on first use, appends the cast data and stores the list again; the put only
                    // changes the map on first use.
                    ProviderMeasurements<Weight> weight = measurements.get("com.bratevik.category.WEIGHT");
                    if(weight == null){
                        weight = new ProviderMeasurements<>(new ArrayList<Weight>());
                    }
                    // The cast throws ClassCastException if a container's data does not match the
                    // class for its type code.
                    weight.getData().add((Weight) measurementContainer.getData());
                    measurements.put("com.bratevik.category.WEIGHT", weight);
                    break;
                case 1:
                    ProviderMeasurements<Temperature> temperature = measurements.get("com.bratevik.category.TEMPERATURE");
                    if(temperature == null){
                        temperature = new ProviderMeasurements<>(new ArrayList<Temperature>());
                    }
                    temperature.getData().add((Temperature) measurementContainer.getData());
                    measurements.put("com.bratevik.category.TEMPERATURE", temperature);
                    break;
                case 2:
                    ProviderMeasurements<Ecg> ecg = measurements.get("com.bratevik.category.ECG");
                    if(ecg == null){
                        ecg = new ProviderMeasurements<>(new ArrayList<Ecg>());
                    }
                    ecg.getData().add((Ecg) measurementContainer.getData());
                    measurements.put("com.bratevik.category.ECG", ecg);
                    break;
                case 3:
                    ProviderMeasurements<Pulse> providerMeasurements = measurements.get("com.bratevik.category.PULSE");
                    if(providerMeasurements == null){
                        providerMeasurements = new ProviderMeasurements<>(new ArrayList<Pulse>());
                    }
                    providerMeasurements.getData().add((Pulse) measurementContainer.getData());
                    measurements.put("com.bratevik.category.PULSE", providerMeasurements);
                    break;
                case 4:
                    ProviderMeasurements<BloodPressure> bloodPressure = measurements.get("com.bratevik.category.BLOOD_PRESSURE");
                    if(bloodPressure == null){
                        bloodPressure = new ProviderMeasurements<>(new ArrayList<BloodPressure>());
                    }
                    bloodPressure.getData().add((BloodPressure) measurementContainer.getData());
                    measurements.put("com.bratevik.category.BLOOD_PRESSURE", bloodPressure);
                    break;
                case 5:
                    ProviderMeasurements<Steps> steps = measurements.get("com.bratevik.category.STEPS");
                    if(steps == null){
                        steps = new ProviderMeasurements<>(new ArrayList<Steps>());
                    }
                    steps.getData().add((Steps) measurementContainer.getData());
                    measurements.put("com.bratevik.category.STEPS", steps);
                    break;
                case 6:
                    ProviderMeasurements<SpO2> spo2 = measurements.get("com.bratevik.category.SP_O2");
                    if(spo2 == null){
                        spo2 = new ProviderMeasurements<>(new ArrayList<SpO2>());
                    }
                    spo2.getData().add((SpO2) measurementContainer.getData());
                    measurements.put("com.bratevik.category.SP_O2", spo2);
                    break;
                case 7:
                    ProviderMeasurements<Glucose> glucose = measurements.get("com.bratevik.category.GLUCOSE");
                    if(glucose == null){
                        glucose = new ProviderMeasurements<>(new ArrayList<Glucose>());
                    }
                    glucose.getData().add((Glucose) measurementContainer.getData());
                    measurements.put("com.bratevik.category.GLUCOSE", glucose);
                    break;
                case 8:
                    ProviderMeasurements<Presence> presence = measurements.get("com.bratevik.category.PRESENCE");
                    if(presence == null){
                        presence = new ProviderMeasurements<>(new ArrayList<Presence>());
                    }
                    presence.getData().add((Presence) measurementContainer.getData());
                    measurements.put("com.bratevik.category.PRESENCE", presence);
                    break;
                case 9:
                    ProviderMeasurements<Safety> safety = measurements.get("com.bratevik.category.SAFETY");
                    if(safety == null){
                        safety = new ProviderMeasurements<>(new ArrayList<Safety>());
                    }
                    safety.getData().add((Safety) measurementContainer.getData());
                    measurements.put("com.bratevik.category.SAFETY", safety);
                    break;
                case 10:
                    ProviderMeasurements<KoosQuestionnaire> questionnaire =
                            measurements.get("com.bratevik.category.KOOS_QUESTIONNAIRE");
                    if(questionnaire == null){
                        questionnaire = new ProviderMeasurements<>(new ArrayList<KoosQuestionnaire>());
                    }
                    questionnaire.getData().add((KoosQuestionnaire) measurementContainer.getData());
                    measurements.put("com.bratevik.category.KOOS_QUESTIONNAIRE", questionnaire);
                    break;
                case 11:
                    ProviderMeasurements<Tug> tug = measurements.get("com.bratevik.category.TUG");
                    if(tug == null){
                        tug = new ProviderMeasurements<>(new ArrayList<Tug>());
                    }
                    tug.getData().add((Tug) measurementContainer.getData());
                    measurements.put("com.bratevik.category.TUG", tug);
                    break;
                case 12:
                    ProviderMeasurements<Tka> tka = measurements.get("com.bratevik.category.TKA");
                    if(tka == null){
                        tka = new ProviderMeasurements<>(new ArrayList<Tka>());
                    }
                    tka.getData().add((Tka) measurementContainer.getData());
                    measurements.put("com.bratevik.category.TKA", tka);
                    break;
                case 13:
                    ProviderMeasurements<PainQuestionnaire> pain = measurements.get("com.bratevik.category.PAIN_QUESTIONNAIRE");
                    if(pain == null){
                        pain = new ProviderMeasurements<>(new ArrayList<PainQuestionnaire>());
                    }
                    pain.getData().add((PainQuestionnaire) measurementContainer.getData());
                    measurements.put("com.bratevik.category.PAIN_QUESTIONNAIRE", pain);
                    break;
                case 14:
                    ProviderMeasurements<Therapy> therapy = measurements.get("com.bratevik.category.THERAPY");
                    if(therapy == null){
                        therapy = new ProviderMeasurements<>(new ArrayList<Therapy>());
                    }
                    therapy.getData().add((Therapy) measurementContainer.getData());
                    measurements.put("com.bratevik.category.THERAPY", therapy);
                    break;
            }
        }
        return measurements;
    }

    /**
     * Sends an error reply that echoes the request's what and arg1 and puts the exception message
     * followed by eCause under "error". With no exception only eCause is sent. If the exception's
     * message is null, Java string concatenation puts the text null at the start. Example: message
     * "timeout" with eCause "" gives "timeout".
     */
    private void sendErrorResponse(Message msg, Exception e,String eCause) {
        Message message = Message.obtain();
        message.what = msg.what;
        message.arg1 = msg.arg1;
        Bundle b = new Bundle();
        b.putString("error", e!=null?e.getMessage() + eCause:eCause);
        message.setData(b);
        try {
            // replyTo is checked here as well, so a request without a reply channel gets no error
            // reply either.
            if (msg.replyTo != null) {
                msg.replyTo.send(message);
            }
        } catch (RemoteException e1) {
            // A failed error reply is printed to the stack trace output rather than logged through
            // Timber like the success paths.
            e1.printStackTrace();
        }
    }


    private boolean isAllowed(String clientVersion) {
        // Every client version is accepted
        return true;
    }

    /**
     * Builds GetStepsHistoryParams from the bundle and replies with the step sums as uncompressed
     * JSON under steps_history, serialized with the measurement Gson.
     */
    private void executeGetStepsHistory(final Message msg){
        Bundle data = msg.getData();
        String authToken = data.getString("auth_token");
        final GetStepsHistoryParams params = new GetStepsHistoryParams();

        params.patientToken = data.getString("patient_token");
        // Created before the call so the listener can reuse it for the reply.
        final Gson gson = CpmLibGsonFactory.createGsonForMeasurements();


        // Guarded by containsKey for the same reason as in executeGetPatientMeasurements; here the
        // milliseconds are wrapped in a DateTime before they are formatted.
        if(data.containsKey("time_from")){
            params.timeFrom = DateTimeSerializer.getDateTimeFormatter().print(
                    new DateTime(data.getLong("time_from")));
        }

        if(data.containsKey("time_to")){
            params.timeTo = DateTimeSerializer.getDateTimeFormatter().print(
                    new DateTime(data.getLong("time_to")));
        }
        // interval is passed through without checks, and a missing key leaves it null.
        params.interval = data.getString("interval");
        // Logs the whole request at verbose level using a plain Gson rather than the measurement
        // one.
        Timber.v("executeGetStepsHistory request params: " + new Gson().toJson(params));
        RepositoryClient client = new RepositoryClient(this);
        client.getStepsHistory(params, new RepositoryClient.IGetStepsHistoryListener() {

            @Override
            public void onSuccess(List<StepsSum> result) {
                if (msg.replyTo != null) {
                    Message message = Message.obtain();
                    message.what = msg.what;
                    message.arg1 = msg.arg1;
                    Bundle bundle = new Bundle();
                    bundle.putString("steps_history", gson.toJson(result));
                    // The result is serialized a second time just for this log line.
                    Timber.v("executeGetStepsHistory response: " + gson.toJson(result));
                    message.setData(bundle);
                    try {
                        msg.replyTo.send(message);
                    } catch (RemoteException e) {
                        Timber.w(e, e.getMessage());
                    }
                }
            }

            @Override
            public void onError(@Nullable Exception e){
                sendErrorResponse(msg,e,"");
            }
        });
    }
}
