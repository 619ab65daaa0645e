/*
 * Loads a text file from the app's assets and turns a JSON string into a config object with Gson.
 * readAsset's string can be passed to parseConfigAsset. Both methods log and return null instead
 * of throwing.
 */
package com.bratevik.carecontrol.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

public class AssetsPrefUtils {

    @Nullable
    public static String readAsset(
            @NonNull final Context context,
            @NonNull final String assetsFileName) {

        Timber.d("[UPDATE_TEST] try to read asset file");
        String result = null;
        final AssetManager assetManager = context.getAssets();

        Timber.d("[UPDATE_TEST] ASSET OPEN...");
        // try-with-resources closes the stream on every path; a missing file throws IOException
        // here and yields null.
        try (final InputStream inputStream = assetManager.open(assetsFileName)) {
            Timber.d("[UPDATE_TEST] ASSET OPENED");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));

            char[] inputBuffer = new char[4168];
            StringBuilder stringBuilder = new StringBuilder();

            int charRead;

            // Reads in chunks and appends only charRead characters, so a short final chunk adds no
            // leftover buffer content.
            while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                stringBuilder.append(inputBuffer, 0, charRead);
            }

            result = stringBuilder.toString();
            Timber.d("[UPDATE_TEST] ASSET VAL: " + result);

        } catch (IOException e) {
            Timber.e(e, "Can't read config from asset");
        }

        return result;
    }

    @Nullable
    public static <T> T parseConfigAsset(
            @Nullable final String assetsVal,
            final Class<T> classOfT) {

        final Gson gson = new Gson();
        T result = null;

        try {
            // Gson returns null for a null string, and any exception, such as malformed JSON, also
            // ends in null.
            result = gson.fromJson(assetsVal, classOfT);
        } catch (Exception e) {
            Timber.e(e, "Can't parse config from asset");
        }

        return result;
    }

}
