/*
 * Loads a JSON configuration file in a background IntentService, copies its fields into
 * preferences, then reports the outcome by broadcast. applyConfig starts the service with the file
 * path as an extra. onHandleIntent reads the whole file and parses it with Gson into Config. It
 * then saves the default credentials, timeouts and RSSI flag, and deletes the file. Success and
 * failure replies share one intent from buildBaseIntent and differ in the status extra; failures
 * also carry an error description.
 */
package com.bratevik.carecontrol.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bratevik.carecontrol.io.model.Config;
import com.bratevik.carecontrol.utils.CcPrefUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import timber.log.Timber;

public class ConfigApplier extends IntentService {

    private static final String EXTRA_FILE_PATH = "file_path";
    private static final String ACTION_RESPONSE_PREFERENCES_UPDATE_STATUS = "com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS";
    /**
     * Foreground priority and inclusion of stopped packages let the status broadcast reach a
     * receiver in an app that has not been started yet.
     */
    private static final int INTENT_FLAGS = Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES;

    private static final String EXTRA_STATUS_KEY = "com.bratevik.extra.STATUS";
    private static final String EXTRA_ERROR_DESCRIPTION_KEY = "com.bratevik.extra.ERROR_DESCRIPTION";
    /**
     * Status values sent under EXTRA_STATUS_KEY: 1 after a config is saved, 0 when reading or
     * parsing fails or yields no config.
     */
    private static final int EXTRA_STATUS_OK = 1;
    private static final int EXTRA_STATUS_ERROR = 0;

    /**
     * Set as the data of every response, so a receiving intent filter must match this URI as well
     * as the action.
     */
    private static final String DATA = "package://com.bratevik.arms";

    public ConfigApplier() {
        super(ConfigApplier.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        File file = new File(filePath);
        // Existence and size are only logged. A missing file surfaces as a FileNotFoundException,
        // an IOException, from the stream below and is reported as a failure.
        boolean fileExists = file.exists();
        long fileSize = file.length();
        Timber.v("#onReceive FileExists="+fileExists+", Size: "+fileSize);
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // Reads in 4096-char chunks using the platform default charset. Each round appends
            // only the len chars actually filled; for example, a 5000-char file is appended as
            // 4096 chars, then 904.
            char[] tmp = new char[4096];
            InputStreamReader in = new InputStreamReader(fis);
            StringBuilder builder = new StringBuilder();
            int len;
            try {
                while ((len = in.read(tmp)) != -1) {
                    builder.append(tmp, 0, len);
                }
            } finally {
                in.close();
            }
            String jsonConfig = builder.toString();
            Gson gson = new Gson();
            // Gson returns null for empty input, which leads to the "Config is null" failure
            // rather than an exception.
            Config config = gson.fromJson(jsonConfig, Config.class);
            if(config != null) {
                CcPrefUtil.saveDefaultUsername(this, config.defaultUser);
                CcPrefUtil.saveDefaultPassword(this, config.defaultPassword);
                CcPrefUtil.saveLockScreenTimeout(config.lockScreenTimeout);
                CcPrefUtil.saveLogoutTimeout(config.logoutTimeout);
                CcPrefUtil.setShowRSSI(config.showRSSI);
                // The source file is deleted only after every value has been saved, so a parse
                // error or a null config leaves it on disk.
                file.delete();
                respondSuccess(this);
            }
            else {
                respondFailed(this, "Config is null");
            }
        } catch(JsonSyntaxException | IOException e) {
            Timber.e(e, e.getMessage());
            respondFailed(this, e.getMessage());
        }
    }

    private void respondSuccess(Context context) {
        Timber.d("#respondSuccess");
        Intent intent = buildBaseIntent(EXTRA_STATUS_OK);
        context.sendBroadcast(intent);
    }

    private void respondFailed(Context context, String msg) {
        Timber.v("#respondFailed "+msg);
        Intent intent = buildBaseIntent(EXTRA_STATUS_ERROR);
        intent.putExtra(EXTRA_ERROR_DESCRIPTION_KEY, msg);
        context.sendBroadcast(intent);
    }

    /**
     * Shared by both responses so that action, flags, status key and data URI stay identical;
     * callers add further extras on top.
     */
    private Intent buildBaseIntent(int status) {
        Intent intent = new Intent(ACTION_RESPONSE_PREFERENCES_UPDATE_STATUS);
        intent.addFlags(INTENT_FLAGS);
        intent.putExtra(EXTRA_STATUS_KEY, status);
        intent.setData(Uri.parse(DATA));
        return intent;
    }

    /**
     * Only queues the work with startService; the file is read later on the service's worker
     * thread, not on the caller's thread.
     */
    public static void applyConfig(Context context, String sourceFilePath) {
        Intent intent = new Intent(context, ConfigApplier.class);
        intent.putExtra(EXTRA_FILE_PATH, sourceFilePath);
        context.startService(intent);
    }
}
