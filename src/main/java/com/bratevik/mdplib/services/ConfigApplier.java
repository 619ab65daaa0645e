/*
 * Reads a JSON config file, stores its settings and broadcasts a status reply to the admin app. A
 * caller goes through applyConfig, which puts the file path into the start intent. onHandleIntent
 * then runs on the IntentService worker thread, one intent at a time, and parses the text with
 * Gson into Config. A parsed config, a null result and a syntax error each end in one respond
 * call, and only the first one changes preferences.
 */
package com.bratevik.mdplib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratevik.libcommon.utils.FileUtils;
import com.bratevik.mdplib.model.Config;
import com.bratevik.mdplib.utils.PrefsUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;

import timber.log.Timber;

/**
 * Applies a config file (JSON of {@link Config}) to the sensor settings: auto-selecting, read
 * timeout, and that a config was received. The admin app is answered with the status, and the
 * error text on failure.
 */
public class ConfigApplier extends IntentService {
    /**
     * Receivers of the reply match on this action; the status and error keys below name its
     * extras.
     */
    private static final String ACTION_RESPONSE_PREFERENCES_UPDATE_STATUS = "com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS";
    private static final String EXTRA_STATUS_KEY = "com.bratevik.extra.STATUS";
    private static final String EXTRA_ERROR_DESCRIPTION_KEY = "com.bratevik.extra.ERROR_DESCRIPTION";
    /**
     * Status sent in the reply: 1 when the settings were stored, 0 for any reported error.
     */
    private static final int EXTRA_STATUS_OK = 1;
    private static final int EXTRA_STATUS_ERROR = 0;
    /**
     * Set as the reply's data URI, so a receiver's intent filter must also match this URI to get
     * the broadcast.
     */
    private static final String DATA = "package://com.bratevik.arms";
    /**
     * Sends the reply at foreground priority and lets it reach packages that are in the stopped
     * state.
     */
    private static final int INTENT_FLAGS = Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES;

    private static final String EXTRA_FILE_PATH = "file_path";

    public ConfigApplier() {
        super(ConfigApplier.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The path is read only here, on the worker thread, so the file must still exist when the
        // queued intent runs.
        String json = FileUtils.readFromFile(new File(intent.getStringExtra(EXTRA_FILE_PATH)));
        Timber.d("Config file received: " + json);
        try {
            // Gson returns null for null or empty input, and the else branch reports that case.
            Config config = new Gson().fromJson(json, Config.class);
            if (config != null) {
                PrefsUtil.setSensorAutoSelecting(config.isSensorAutoSelecting());
                PrefsUtil.setReadTimeout(config.getReadTimeout());
                // Marked as received only after both settings are stored, so a failed parse leaves
                // the flag as it was.
                PrefsUtil.setConfigReceived(true);
                // A null error leaves the error-description extra off the reply.
                respond(EXTRA_STATUS_OK, null);
            } else {
                Timber.w("Config is null");
                respond(EXTRA_STATUS_ERROR, "Config is null");
            }
        } catch (JsonSyntaxException e) {
            Timber.e(e, e.getMessage());
            respond(EXTRA_STATUS_ERROR, e.getMessage());
        }
    }

    private void respond(int status, String error) {
        Intent response = new Intent(ACTION_RESPONSE_PREFERENCES_UPDATE_STATUS);
        response.addFlags(INTENT_FLAGS);
        response.putExtra(EXTRA_STATUS_KEY, status);
        response.setData(Uri.parse(DATA));
        if (error != null) {
            response.putExtra(EXTRA_ERROR_DESCRIPTION_KEY, error);
        }
        sendBroadcast(response);
    }

    /**
     * Starts the service; the work and the reply happen later, on the service's thread.
     */
    public static void applyConfig(Context context, String sourceFilePath) {
        Intent intent = new Intent(context, ConfigApplier.class);
        intent.putExtra(EXTRA_FILE_PATH, sourceFilePath);
        context.startService(intent);
    }
}
