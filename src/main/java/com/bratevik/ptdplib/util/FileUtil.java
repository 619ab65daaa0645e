/*
 * Reads a questionnaire JSON file into a Therapy object with the library's questionnaire Gson
 * setup. It returns null when the file is absent, cannot be read or fails to parse, and logs the
 * error.
 */
package com.bratevik.ptdplib.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

public class FileUtil {

    public static Therapy parseQuestionnaire(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // try-with-resources closes the reader on both the success and the error path.
            try (FileReader reader = new FileReader(file)) {
                Gson gson = CpmLibGsonFactory.createGsonForQuestionnaire();
                Therapy therapy = gson.fromJson(reader, Therapy.class);
                return therapy;
            } catch (IOException | JsonParseException e) {
                Timber.e(e, "[parseQuestionnaire] Can not parse file. " + e.getMessage());
            }
        }
        return null;
    }
}
