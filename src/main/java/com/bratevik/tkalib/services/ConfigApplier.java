/*
 * Loads a JSON config file whose path arrives as an intent extra, parses it with Gson into a
 * Config, stores it through PrefUtils and reports the outcome as a status broadcast. applyConfig
 * starts this IntentService, and onHandleIntent then handles queued intents one at a time on a
 * worker thread. A saved config is reported as success, while read errors, malformed JSON and a
 * null result are reported as failures.
 */
package com.bratevik.tkalib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bratevik.tkalib.io.model.Config;
import com.bratevik.tkalib.utils.PrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import timber.log.Timber;

public class ConfigApplier extends IntentService {
    private static final String ACTION_RESPONSE_PREFERENCES_UPDATE_STATUS = "com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS";
    private static final String EXTRA_STATUS_KEY = "com.bratevik.extra.STATUS";
    private static final String EXTRA_ERROR_DESCRIPTION_KEY = "com.bratevik.extra.ERROR_DESCRIPTION";

    /**
     * Values put under EXTRA_STATUS_KEY: 1 after the config was saved, 0 on a reported failure.
     */
    private static final int EXTRA_STATUS_OK = 1;
    private static final int EXTRA_STATUS_ERROR = 0;

    private static final String EXTRA_FILE_PATH = "file_path";

    /**
     * Set as the data of every response, so a receiver's intent filter must declare a matching
     * data scheme to get these broadcasts.
     */
    private static final String DATA = "package://com.bratevik.arms";

    /**
     * Delivers responses with foreground priority and also to packages in the stopped state.
     */
    private static final int INTENT_FLAGS = Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES;

    public ConfigApplier() {
        super(ConfigApplier.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILE_PATH);
        File f = new File(file);
        boolean exists = f.exists();
        // Existence and size are only logged; a missing file surfaces as an IOException from
        // FileInputStream and is reported as a failure.
        long size = f.length();

        Timber.v("#onReceive FileExists=" + exists + ", Size: " + size);

        try (FileInputStream fin = new FileInputStream(file)) {
            int c;
            char[] data = new char[4096];
            InputStreamReader reader = new InputStreamReader(fin);
            StringBuilder result = new StringBuilder();
            // Appends only the c characters just read, so a 5000-character file is gathered as
            // 4096 then 904 with no leftover buffer contents.
            while ((c = reader.read(data)) != -1) {
                result.append(data, 0, c);
            }

            String jsonString = result.toString();
            Timber.d("Config file received: " + jsonString);

            final Gson gson = new Gson();
            // Gson returns null rather than throwing for empty input, and the else branch reports
            // that as a failure.
            Config config = gson.fromJson(jsonString, Config.class);
            if (config != null) {
                PrefUtils.saveConfig(this, config);
                respondSuccess(this);
            } else {
                respondFailed(this, "Config is null");
            }

        } catch (JsonSyntaxException | IOException e) {
            Timber.e(e, e.getMessage());
            respondFailed(this, e.getMessage());
        }
    }

    private void respondSuccess(final Context context) {
        Timber.d("#respondSuccess");

        Intent response = buildBaseIntent(EXTRA_STATUS_OK);

        context.sendBroadcast(response);
    }


    private void respondFailed(final Context context, final String desc) {
        Timber.v("#respondFailed " + desc);

        Intent response = buildBaseIntent(EXTRA_STATUS_ERROR);
        response.putExtra(EXTRA_ERROR_DESCRIPTION_KEY, desc);
        context.sendBroadcast(response);
    }

    private Intent buildBaseIntent(int status) {
        Intent response = new Intent(ACTION_RESPONSE_PREFERENCES_UPDATE_STATUS);
        response.addFlags(INTENT_FLAGS);
        response.putExtra(EXTRA_STATUS_KEY, status);
        response.setData(Uri.parse(DATA));

        return response;
    }

    public static void applyConfig(final Context context, final String file) {
        Intent intent = new Intent(context, ConfigApplier.class);
        intent.putExtra(EXTRA_FILE_PATH, file);
        context.startService(intent);
    }
}
