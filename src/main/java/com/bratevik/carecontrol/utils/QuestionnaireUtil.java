/*
 * Keeps a directory of questionnaire files under the app's external files directory in step with a
 * map of file name to last-use time, stored through CcPrefUtil. useQuestionnaire stamps a key with
 * the current time. cleanupQuestionnaires deletes each file whose name has no stamp or an expired
 * one, then drops map entries that no longer match a file and saves the map back.
 */
package com.bratevik.carecontrol.utils;

import android.content.Context;

import com.bratevik.libcommon.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class QuestionnaireUtil {
    public static final String DIR_QUESTIONNAIRES = "questionnaires";
    /**
     * 1000*60*60*24*21 = 1,814,400,000 ms, which still fits below the int maximum of about
     * 2,147,000,000.
     */
    public static final int QUESTIONNAIRE_LIFE_TIME = 1000 * 60 * 60 * 24 * 21; //21 days

    public static File getDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), DIR_QUESTIONNAIRES);
        // The mkdirs result is not checked; the directory is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static void cleanupQuestionnaires(Context context) {
        HashMap<String, Long> questionnaires = CcPrefUtil.getQuestionnaires();
        File dir = new File(context.getExternalFilesDir(null), DIR_QUESTIONNAIRES);
        if (dir.exists()) {
            for (File f : dir.listFiles()) {
                Long lastTimeUsed = questionnaires.get(f.getName());
                // Math.abs makes a stamp more than 21 days in the future count as expired too.
                if (lastTimeUsed == null || Math.abs(System.currentTimeMillis() - lastTimeUsed) > QUESTIONNAIRE_LIFE_TIME) {
                    if (!FileUtils.deleteFile(f)) {
                        Timber.e("[cleanupQuestionnaires] Survey has not been deleted: " + f.getPath());
                    }
                }
            }
            // Listed after the deletions, so map entries for files just deleted are pruned in the
            // loop below.
            List<String> existedFiles = Arrays.asList(dir.list());
            Iterator<Map.Entry<String, Long>> iterator = questionnaires.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                if (!existedFiles.contains(entry.getKey()))
                    iterator.remove();
            }
            CcPrefUtil.saveQuestionnaires(questionnaires);
        } else {
            // Without the directory there are no files, so every stamp is discarded.
            CcPrefUtil.saveQuestionnaires(new HashMap<String, Long>());
        }
    }

    public static void useQuestionnaire(String key) {
        HashMap<String, Long> questionnaires = CcPrefUtil.getQuestionnaires();
        questionnaires.put(key, System.currentTimeMillis());
        CcPrefUtil.saveQuestionnaires(questionnaires);
    }
}
