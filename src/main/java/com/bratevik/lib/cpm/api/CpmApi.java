/*
 * Acts as a client for a service in another package, reached through a Messenger. bind starts the
 * connection, and each public request method fills a Bundle and hands it to callMethod. callMethod
 * tags the message with an id in arg1, registers the listener under that id, and then either sends
 * the message or queues it until onServiceConnected drains the queue. Replies arrive on a
 * main-looper handler, which looks up the listener by arg1 and expands zipped measurement JSON
 * into a MeasurementsDataHelper bundle. mBound, mService, the queue and the listener map are
 * shared state, coordinated through mBoundLock.
 */
package com.bratevik.lib.cpm.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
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
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.libcommon.utils.ZipUtil;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CpmApi {

    /**
     * This is sent to the service as an intent extra under EXTRA_VERSION_NAME when binding.
     */
    public static final String VERSION_NAME = "0.7";
    public static final String EXTRA_VERSION_NAME = "verison_name";

    /**
     * These are reply keys: when KEY_ZIPPED is true, KEY_MEASUREMENTS holds compressed JSON that
     * the response callback expands.
     */
    public static final String KEY_ZIPPED = "KEY_ZIPPED";
    public static final String KEY_MEASUREMENTS = "KEY_MEASUREMENTS";

    /**
     * Receives the outcome of one request. Replies and disconnects reach it on the main thread,
     * while a send failure inside callMethod calls onError on the caller's thread.
     */
    public interface OnCpmRequestResult {

        void onSuccess(Bundle result);

        void onError(Throwable t, String errorMessage);
    }

    // Used to generate a unique ID for each message sent to the service.
    private static int sNextMessageId = Integer.MIN_VALUE;
    /**
     * This flag is true only between onServiceConnected and a disconnect or unbind, and it decides
     * whether callMethod sends a message or queues it.
     */
    private volatile boolean mBound;
    /**
     * bind sets this and unbind clears it, so unbindService runs at most once per bind.
     */
    private volatile boolean mBindRequested;
    /**
     * mService is assigned before mBound is raised under mBoundLock, so any sender that sees
     * mBound true also sees this messenger.
     */
    private Messenger mService = null;
    /**
     * Every outgoing message carries this as its replyTo address.
     */
    private Messenger mResponseMessenger = null;

    // Used to synchronize access to mBound
    private final Object mBoundLock = new Object();

    /**
     * Messages created while unbound wait here in arrival order.
     */
    private ConcurrentLinkedQueue<Message> mMessagesQueue = new ConcurrentLinkedQueue<>();
    // Pending request listeners keyed by message id
    private Map<Integer, OnCpmRequestResult> mListeners = Collections.synchronizedMap(new
            HashMap<Integer, OnCpmRequestResult>());


    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            synchronized (mBoundLock) {
                mBound = true;
                // Draining under mBoundLock keeps callMethod from sending a new message ahead of
                // queued ones. A message that fails to send gets its listener's onError, and the
                // drain goes on with the rest.
                while (!mMessagesQueue.isEmpty()) {
                    Message queued = mMessagesQueue.poll();
                    try {
                        mService.send(queued);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        OnCpmRequestResult failed = mListeners.remove(queued.arg1);
                        if (failed != null) {
                            failed.onError(e, e.getMessage());
                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Snapshot of the listeners that will be failed once the locks are released.
            Map<Integer, OnCpmRequestResult> dropped;
            synchronized (mBoundLock) {
                mService = null;
                mBound = false;
                // Pending listeners are taken out here and each gets an onError call.
                mMessagesQueue.clear();
                synchronized (mListeners) {
                    // The copy is made inside the map's own monitor because iterating a
                    // synchronized map is not atomic. The listeners run only after both locks are
                    // released.
                    dropped = new HashMap<>(mListeners);
                    mListeners.clear();
                }
            }
            for (OnCpmRequestResult listener : dropped.values()) {
                if (listener != null) {
                    listener.onError(new Exception("Service disconnected"), "Service disconnected");
                }
            }
        }
    };

    private Handler.Callback mResponseCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A non-empty error string marks the reply as a failure, whatever else it carries.
            String error = msg.getData().getString(CpmApiConstants.KEY_ERROR);
            // Removing the listener by the id in arg1 makes it fire at most once. A reply whose
            // listener is gone, for example one already failed by a disconnect, is ignored.
            OnCpmRequestResult listener = mListeners.remove(msg.arg1);
            if (listener != null) {
                if (TextUtils.isEmpty(error)) {
                    Bundle data = msg.getData();
                    // Only a zipped reply that actually has the byte array is rebuilt, and any
                    // other success passes the service's bundle unchanged.
                    if (msg.getData().getBoolean(KEY_ZIPPED) && msg.getData().getByteArray
                            (KEY_MEASUREMENTS) != null) {
                        String measurementsJson = ZipUtil.unzipString(msg.getData().getByteArray
                                (KEY_MEASUREMENTS));
                        // The unzipped JSON maps a category string to its ProviderMeasurements,
                        // for example "com.bratevik.category.PULSE" to pulse readings.
                        Type collectionType = new TypeToken<HashMap<String, ProviderMeasurements>>() {
                        }.getType();
                        HashMap<String, ProviderMeasurements> measurements = CpmLibGsonFactory
                                .createGsonForMeasurements().fromJson(measurementsJson,
                                collectionType);
                        MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();
                        putMeasurementsIntoDataHelper(dataHelper, measurements);
                        data = dataHelper.getBundle();
                    }
                    listener.onSuccess(data);
                } else {
                    listener.onError(new Exception(error), error);
                }
            }
            // Returning true tells the Handler the message was consumed.
            return true;
        }
    };

    public CpmApi() {
        // The Handler uses the main looper, so every reply is processed on the main thread,
        // whichever thread builds this object.
        mResponseMessenger = new Messenger(new Handler(Looper.getMainLooper(), mResponseCallback));
    }

    /**
     * Starts an asynchronous bind and returns bindService's result. Requests made before the
     * connection arrives are queued rather than sent.
     */
    public boolean bind(Context context, @Nullable String cpmPackage) {
        Intent intent = new Intent();
        // A null or empty package falls back to the built-in default, and the service class name
        // is fixed.
        String packageName = TextUtils.isEmpty(cpmPackage) ? "com.bratevik.cpm" : cpmPackage;
        ComponentName componentName = new ComponentName(packageName, "com.bratevik" +
                ".cpmapiservice.services.CpmApiService");
        intent.setComponent(componentName);
        intent.putExtra(EXTRA_VERSION_NAME, VERSION_NAME);
        boolean bound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // This is set even when bindService returns false, so a later unbind still calls
        // unbindService.
        mBindRequested = true;
        return bound;
    }

    /**
     * Unbinds whenever bind was called, including the time between bind and
     * onServiceConnected. The queue and listeners are left as they are.
     */
    public void unbind(Context context) {
        synchronized (mBoundLock) {
            if (mBindRequested) {
                context.unbindService(mConnection);
                mBindRequested = false;
                // Clearing mBound makes later callMethod calls queue their messages instead of
                // sending to the old service.
                mBound = false;
            }
        }
    }

    /**
     * Moves each known category from the parsed map into the helper through its matching put
     * method. A key missing from the switch is skipped without error, and since map keys are
     * unique, each category is put at most once.
     */
    private void putMeasurementsIntoDataHelper(MeasurementsDataHelper dataHelper, HashMap<String, ProviderMeasurements> measurements) {
        Set<String> categories = measurements.keySet();
        for (String category : categories) {
            switch (category) {
                case "com.bratevik.category.BLOOD_PRESSURE": {
                    ProviderMeasurements<BloodPressure> bloodPressure = measurements.get(
                            "com.bratevik.category.BLOOD_PRESSURE");
                    dataHelper.putBloodPressure(bloodPressure);
                    break;
                }
                case "com.bratevik.category.ECG": {
                    ProviderMeasurements<Ecg> ecg = measurements.get("com.bratevik.category.ECG");
                    dataHelper.putEcg(ecg);
                    break;
                }
                case "com.bratevik.category.GLUCOSE": {
                    ProviderMeasurements<Glucose> glucose = measurements.get("com.bratevik.category.GLUCOSE");
                    dataHelper.putGlucose(glucose);
                    break;
                }
                case "com.bratevik.category.PRESENCE": {
                    ProviderMeasurements<Presence> presence = measurements.get("com.bratevik.category.PRESENCE");
                    dataHelper.putPresence(presence);
                    break;
                }
                case "com.bratevik.category.PULSE": {
                    ProviderMeasurements<Pulse> pulse = measurements.get("com.bratevik.category.PULSE");
                    dataHelper.putPulse(pulse);
                    break;
                }
                case "com.bratevik.category.SAFETY": {
                    ProviderMeasurements<Safety> safety = measurements.get("com.bratevik.category.SAFETY");
                    dataHelper.putSafety(safety);
                    break;
                }
                case "com.bratevik.category.SP_O2": {
                    ProviderMeasurements<SpO2> spo2 = measurements.get("com.bratevik.category.SP_O2");
                    dataHelper.putSpO2(spo2);
                    break;
                }
                case "com.bratevik.category.STEPS": {
                    ProviderMeasurements<Steps> steps = measurements.get("com.bratevik.category.STEPS");
                    dataHelper.putSteps(steps);
                    break;
                }
                case "com.bratevik.category.TEMPERATURE": {
                    ProviderMeasurements<Temperature> temperature = measurements.get(
                            "com.bratevik.category.TEMPERATURE");
                    dataHelper.putTemperature(temperature);
                    break;
                }
                case "com.bratevik.category.WEIGHT": {
                    ProviderMeasurements<Weight> weight = measurements.get("com.bratevik.category.WEIGHT");
                    dataHelper.putWeight(weight);
                    break;
                }
                case "com.bratevik.category.THERAPY": {
                    ProviderMeasurements<Therapy> therapy = measurements.get("com.bratevik.category.THERAPY");
                    dataHelper.putTherapy(therapy);
                    break;
                }
                case "com.bratevik.category.PAIN_QUESTIONNAIRE": {
                    ProviderMeasurements<PainQuestionnaire> painQuestionnaire = measurements.get
                            ("com.bratevik.category.PAIN_QUESTIONNAIRE");
                    dataHelper.putPainQuestionnaire(painQuestionnaire);
                    break;
                }
                case "com.bratevik.category.KOOS_QUESTIONNAIRE": {
                    ProviderMeasurements<KoosQuestionnaire> koosQuestionnaire = measurements.get
                            ("com.bratevik.category.KOOS_QUESTIONNAIRE");
                    dataHelper.putKoosQuestionnaire(koosQuestionnaire);
                    break;
                }
                case "com.bratevik.category.TKA": {
                    ProviderMeasurements<Tka> tka = measurements.get("com.bratevik.category.TKA");
                    dataHelper.putTka(tka);
                    break;
                }
                case "com.bratevik.category.TUG": {
                    ProviderMeasurements<Tug> tug = measurements.get("com.bratevik.category.TUG");
                    dataHelper.putTug(tug);
                    break;
                }

            }
        }
    }

    /**
     * Builds, registers and dispatches one request, and the listener later receives either the
     * reply or an error.
     */
    private void callMethod(int method, Bundle data, OnCpmRequestResult listener) {
        Message message = Message.obtain();
        message.setData(data);
        message.what = method;
        // The reply is matched back to the listener by this id.
        message.arg1 = generateMessageId();
        message.replyTo = mResponseMessenger;
        // The listener is registered before sending, so a fast reply on the main thread finds it.
        mListeners.put(message.arg1, listener);
        // onServiceConnected drains the queue under this same lock, so a message is either queued
        // before the drain starts or sent after it ends, never in between.
        synchronized (mBoundLock) {
            if (mBound) {
                try {
                    mService.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mListeners.get(message.arg1).onError(e, e.getMessage());
                }
            } else {
                mMessagesQueue.add(message);
            }
        }
    }

    /**
     * Requests measurements of the given types and subtype between timeFrom and timeTo. The reply
     * may come back zipped and is then repacked by mResponseCallback.
     */
    public void getPatientMeasurements(String authToken, String userToken, int[] types, String
            subType, long timeFrom, long timeTo, OnCpmRequestResult listener) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString(CpmApiConstants.KEY_PATIENT_TOKEN, userToken);
        dataBundle.putString(CpmApiConstants.KEY_AUTH_TOKEN, authToken);
        dataBundle.putIntArray(CpmApiConstants.KEY_TYPES, types);
        dataBundle.putString(CpmApiConstants.KEY_SUBTYPE, subType);
        dataBundle.putLong(CpmApiConstants.KEY_TIME_FROM, timeFrom);
        dataBundle.putLong(CpmApiConstants.KEY_TIME_TO, timeTo);
        callMethod(CpmApiConstants.MSG_GET_PATIENT_MEASUREMENTS, dataBundle, listener);
    }

    /**
     * Requests the latest measurements for one patient, and only the two tokens are sent.
     */
    public void getLastPatientMeasurements(String authToken, String patientToken,
            OnCpmRequestResult listener) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString(CpmApiConstants.KEY_PATIENT_TOKEN, patientToken);
        dataBundle.putString(CpmApiConstants.KEY_AUTH_TOKEN, authToken);
        callMethod(CpmApiConstants.MSG_GET_LAST_PATIENT_MEASUREMENTS, dataBundle, listener);
    }

    /**
     * Requests step history between timeFrom and timeTo, grouped according to the interval string.
     */
    public void getStepsHistory(String authToken, String patientToken, String interval, long
            timeFrom, long timeTo, OnCpmRequestResult listener) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString(CpmApiConstants.KEY_PATIENT_TOKEN, patientToken);
        dataBundle.putString(CpmApiConstants.KEY_AUTH_TOKEN, authToken);
        dataBundle.putLong(CpmApiConstants.KEY_TIME_FROM, timeFrom);
        dataBundle.putLong(CpmApiConstants.KEY_TIME_TO, timeTo);
        dataBundle.putString(CpmApiConstants.KEY_INTERVAL, interval);
        callMethod(CpmApiConstants.MSG_GET_STEPS_HISTORY, dataBundle, listener);
    }


    /** generates a unique ID to use in the 'arg1' field of the message */
    private static synchronized int generateMessageId() {
        // Post-increment returns the old value, so ids run Integer.MIN_VALUE, MIN_VALUE + 1 and so
        // on. The static counter is shared by every CpmApi instance.
        return sNextMessageId++;
    }
}
