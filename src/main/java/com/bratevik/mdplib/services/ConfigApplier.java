package com.bratevik.mdplib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bratevik.libcommon.utils.FileUtils;
import com.bratevik.mdplib.model.Config;
import com.bratevik.mdplib.utils.PrefsUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;

import timber.log.Timber;

/**
 * Applies a config file (JSON of {@link Config}) to the sensor settings: auto-selecting, read
 * timeout, and that a config was received.
 */
public class ConfigApplier extends IntentService {

    private static final String EXTRA_FILE_PATH = "file_path";

    public ConfigApplier() {
        super(ConfigApplier.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String json = FileUtils.readFromFile(new File(intent.getStringExtra(EXTRA_FILE_PATH)));
        Timber.d("Config file received: " + json);
        try {
            Config config = new Gson().fromJson(json, Config.class);
            if (config != null) {
                PrefsUtil.setSensorAutoSelecting(config.isSensorAutoSelecting());
                PrefsUtil.setReadTimeout(config.getReadTimeout());
                PrefsUtil.setConfigReceived(true);
            } else {
                Timber.w("Config is null");
            }
        } catch (JsonSyntaxException e) {
            Timber.e(e, e.getMessage());
        }
    }

    public static void applyConfig(Context context, String sourceFilePath) {
        Intent intent = new Intent(context, ConfigApplier.class);
        intent.putExtra(EXTRA_FILE_PATH, sourceFilePath);
        context.startService(intent);
    }
}
