/*
 * Base service that drains one named file queue, uploading each entry until the queue is empty or
 * a recoverable error stops it. QueueChecker calls startIfNeeded, which broadcasts a start intent
 * listing the non-empty queues to every service in this package. Each subclass then checks whether
 * its getQueueName is listed. Each head file is decrypted, turned into T by parse and uploaded by
 * sendData. The file is then removed, or kept for a later run when the failure counts as
 * recoverable. A failure counter in shared preferences decides when to raise an alarm.
 */
package com.bratevik.reliablequeue;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bratevik.libcommon.utils.encrypt.EncryptUtils;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.libsna.alarm.model.alarmdetails.MeasurementsAlarmDetails;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

import timber.log.Timber;

public abstract class QueueSender<T> extends IntentService {

    private static final String ACTION_START_QUEUE_SENDER = "com.bratevik.actions.START_QUEUE_SENDER";
    private static final String EXTRA_QUEUE_NAMES = "EXTRA_QUEUE_NAMES";

    public QueueSender() {
        // The worker thread is named after the base class for every subclass.
        super(QueueSender.class.getSimpleName());
    }

    /**
     * Subclasses supply the queue name, parsing from the decrypted text and the upload call;
     * sendData may throw RetrofitError, which onHandleIntent handles.
     */
    protected abstract String getQueueName();
    protected abstract T parse(String stringToParse);
    protected abstract Response sendData(T data);
    protected void onDataSent(T data) {
    }

    /**
     * Subclasses return false to suppress the alarms sent on parse failures and send errors.
     */
    protected boolean sendAlertAboutFail() {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (ACTION_START_QUEUE_SENDER.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Without a connected or connecting network the queue is left untouched until a later
            // check.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                ArrayList<String> notEmptyQueues = intent.getStringArrayListExtra(EXTRA_QUEUE_NAMES);
                // A subclass runs only if its own queue is named in the start intent, since
                // startIfNeeded starts every matching service.
                if (notEmptyQueues != null && notEmptyQueues.contains(getQueueName())) {
                    // Always processes the head of the queue; each branch removes it or breaks
                    // out, so the loop cannot revisit the same file except through the
                    // recoverable-error break.
                    while (true) {
                        File file = QueuesManager.peek(this, getQueueName());
                        if (file == null) {
                            break;
                        } else {
                            String decryptedStr = decryptToString(file);
                            // Null or empty text counts as a decryption failure and the file is
                            // dropped.
                            if (!TextUtils.isEmpty(decryptedStr)) {
                                try {
                                    T data = parse(decryptedStr);
                                    if (data != null) {
                                        Response response = sendData(data);
                                        if (response != null) {
                                            int code = response.getStatus();
                                            // Only 200 and 201 reset the shared failure counter
                                            // and call onDataSent before the entry is removed.
                                            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                                                Timber.i("Data succesfully sent from file "+file.getName());
                                                onDataSent(data);
                                                setAttemptsCount(0);
                                                QueuesManager.remove(this, getQueueName());
                                            } else {
                                                Timber.i("Response code: " + code);
                                                QueuesManager.remove(this, getQueueName());
                                            }
                                        } else {
                                            Timber.i("Something went wrong during sending data");
                                            QueuesManager.remove(this, getQueueName());
                                        }
                                    } else {
                                        // Unparseable content is treated as corrupt: reported,
                                        // then removed.
                                        Timber.i("Can not parse data. Decrypted string: " + decryptedStr);
                                        if (sendAlertAboutFail()) {
                                            sendAlarm("Can not save data", "May be file is corrupted. remove current element", decryptedStr);
                                        }
                                        QueuesManager.remove(this, getQueueName());
                                    }
                                } catch (RetrofitError e) {
                                    RetrofitError.Kind kind = e.getKind();
                                    Response response = e.getResponse();
                                    Timber.e(e, "Data not sent. error kind: " + kind.name());
                                    logResponseBody(response);
                                    // Stays -1 when no response exists, such as on a network
                                    // failure, so only the kind can make it recoverable then.
                                    int code = -1;
                                    if (response != null) {
                                        code = response.getStatus();
                                    }
                                    // Recoverable cases: network errors, 401, 403, or an HTTP
                                    // error of 500 or above. Anything else, such as a 400 or a
                                    // conversion error, is dropped.
                                    if (kind == RetrofitError.Kind.NETWORK || code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN || (kind == RetrofitError.Kind.HTTP && code >= HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                                        // The counter is stored in one preference file shared by
                                        // all subclasses, so failures of different queues add up.
                                        final int attemptCount = getAttemptsCount() + 1;
                                        setAttemptsCount(attemptCount);
                                        // Alarms fire on every tenth consecutive failure, e.g.
                                        // counts 10, 20, 30, not on each retry.
                                        if (attemptCount % 10 == 0 && sendAlertAboutFail()) {
                                            sendAlarm("Can not save data", "Recoverable error for " + attemptCount + " attempts. Error: " + e.getMessage(), decryptedStr);
                                        }
                                        // recoverable error: keep the file and retry on a later run
                                        break;
                                    } else {
                                        if (sendAlertAboutFail()) {
                                            sendAlarm("Can not save data", "Unrecoverable error. Data removed from device. Error: " + e.getMessage(), decryptedStr);
                                        }
                                        Timber.e(e, "Unrecoverable error. Data removed from device.");
                                        QueuesManager.remove(this, getQueueName());
                                    }
                                }
                            } else {
                                Timber.e("Can't decrypt. remove it");
                                QueuesManager.remove(this, getQueueName());
                            }
                        }
                    }
                }
            } else {
                Timber.d("No active network connection");
            }
        }
    }

    /**
     * Logs at most the first 1000 characters of a byte-array error body; other body types are not
     * logged.
     */
    private void logResponseBody(Response response) {
        if (response != null) {
            TypedInput body = response.getBody();
            if (body != null && body instanceof TypedByteArray) {
                String bodyStr = new String(((TypedByteArray) body).getBytes());
                String str = bodyStr;
                if (str.length() > 1000) {
                    str = str.substring(0, 1000);
                }
                Timber.e("Error response body: " + str + "\n...");
            }
        }
    }

    private String decryptToString(File fileToDecrypt) {
        String res = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Decrypts the whole file into memory with the fixed password and salt from Constants.
            boolean success = EncryptUtils.decryptFile(fileToDecrypt, baos, Constants.TEST_PASS, Constants.TEST_SALT);
            if (success) {
                // Returns null on failure, which onHandleIntent treats like an empty result and
                // removes the file.
                res = new String(baos.toByteArray(), "UTF-8");
                Timber.d("File "+fileToDecrypt.getName()+" successfully decrypted");
            } else {
                Timber.e("decrypt failed. data:" + new String(baos.toByteArray()));
            }
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "");
        }
        return res;
    }

    /**
     * Builds an alarm of type 3 and severity 3 from the app; the decrypted payload is attached as
     * details only when non-empty.
     */
    private void sendAlarm(String title, String message, String details) {
        // send alarm
        Timber.d("Sending alarm");
        SnaAlarmBuilder alarmBuilder = new SnaAlarmBuilder(this);
        alarmBuilder.title(title);
        alarmBuilder.type(3);
        alarmBuilder.message(message);
        alarmBuilder.severity(3);
        alarmBuilder.initiator(new AppInitiator());
        alarmBuilder.timestamp(System.currentTimeMillis());
        if (!TextUtils.isEmpty(details)) {
            alarmBuilder.details(MeasurementsAlarmDetails.instantiate("error", details));
        }
        SnaAlarmManager.sendAlarm(this, alarmBuilder.build());
    }

    public static final String ATTEMPTS_COUNT = "attempts_count";

    private void setAttemptsCount(int count) {
        // Private preferences named after the base class, shared by every subclass.
        SharedPreferences prefs = getSharedPreferences(QueueSender.class.getSimpleName(), Context.MODE_PRIVATE);
        prefs.edit().putInt(ATTEMPTS_COUNT, count).apply();
    }

    private int getAttemptsCount() {
        SharedPreferences prefs = getSharedPreferences(QueueSender.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getInt(ATTEMPTS_COUNT, 0);
    }

    /**
     * Queue lookup runs on a new thread, so the caller returns at once and any service start
     * happens from that thread.
     */
    public static void startIfNeeded(final Context context) {
        Timber.d("Start if needed");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> notEmptyQueues = QueuesManager.getNotEmptyQueues(context);
                if (notEmptyQueues.isEmpty()) {
                    Timber.d("No need to start. all queues are empty");
                } else {
                    // The action is set without a component, so every service in this package
                    // declaring it can be found and started.
                    Intent intent = new Intent(ACTION_START_QUEUE_SENDER);
                    intent.putStringArrayListExtra(EXTRA_QUEUE_NAMES, notEmptyQueues);
                    intent.setPackage(context.getPackageName());
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
                    if (services != null) {
                        // Each matching service is started with an explicit component on the same
                        // intent, reusing the queue list for all of them.
                        for (ResolveInfo service: services) {
                            ComponentName componentName = new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
                            intent.setComponent(componentName);
                            context.startService(intent);
                        }
                    }
                }
            }
        }).start();
    }
}
