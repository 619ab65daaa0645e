/*
 * Reads a questionnaire JSON file into the questionnaire class the caller names, and returns null
 * when the file is absent or cannot be opened.
 */
package com.bratevik.gsdplib.util;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.questionnaire.Questionnaire;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Класс для работы с файлами
 */
public class FileUtil {
    /**
     * classOfT picks the concrete subclass Gson builds, for example KoosQuestionnaire.class, and
     * try-with-resources closes the reader.
     */
    public static Questionnaire parseQuestionnaire(String filePath, @NotNull Class<? extends
            Questionnaire> classOfT) {
        File file = new File(filePath);
        Questionnaire questionnaire = null;
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                Gson gson = CpmLibGsonFactory.createGsonForQuestionnaire();
                questionnaire = gson.fromJson(reader, classOfT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Timber.e(e, "[parseQuestionnaire] Can not parse file.");
            } catch (IOException e) {
                // This branch catches failures when the reader is closed. Gson's parse exceptions
                // are unchecked, so they are not caught here.
                Timber.e(e, "[parseQuestionnaire] Can not close file.");
            }
        }
        return questionnaire;
    }
}
