/*
 * Downloads a survey or therapy file on request, writes the supplied last-updated value beside it
 * on success and broadcasts the outcome. IntentService runs onHandleIntent on one worker thread,
 * one intent at a time, so the blocking download is allowed here.
 */
package com.bratevik.cpmapiservice.services;

import android.app.IntentService;
import android.content.Intent;

import com.bratevik.cpmapiservice.io.client.AdminServerClient;
import com.bratevik.libcommon.utils.FileUtils;

import java.io.File;

import timber.log.Timber;

public class DownloadFileService extends IntentService {

    public static final String ACTION_DOWNLOAD_SURVEY_FILE = "com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_DOWNLOAD_SURVEY_FILE";
    public static final String ACTION_DOWNLOAD_THERAPY_FILE = "com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_DOWNLOAD_THERAPY_FILE";
    public static final String ACTION_ADDITIONAL_FILE_LOADED = "com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_ADDITIONAL_FILE_LOADED";

    public static final String EXTRA_FILE_ID = "EXTRA_FILE_ID";
    public static final String EXTRA_DESTINATION_PATH = "EXTRA_DESTINATION_PATH";
    public static final String EXTRA_LAST_UPDATED = "EXTRA_LAST_UPDATED";

    public DownloadFileService() {
        super(DownloadFileService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Timber.d("onHandleIntent " + action);
        // Any other action is ignored and gets no broadcast.
        if (ACTION_DOWNLOAD_SURVEY_FILE.equals(action) || ACTION_DOWNLOAD_THERAPY_FILE.equals(action)) {
            String fileId = intent.getStringExtra(EXTRA_FILE_ID);
            String destinationPath = intent.getStringExtra(EXTRA_DESTINATION_PATH);
            String updatedTime = intent.getStringExtra(EXTRA_LAST_UPDATED);

            AdminServerClient client = new AdminServerClient(this);
            // Runs synchronously on the worker thread; its boolean result alone decides what the
            // broadcast carries.
            boolean success = client.downloadAdditionalFile(action, fileId, destinationPath);

            // The broadcast always carries the file id but carries the destination path only on
            // success, so receivers tell success from failure by whether EXTRA_DESTINATION_PATH is
            // present.
            Intent i = new Intent(ACTION_ADDITIONAL_FILE_LOADED);
            i.putExtra(EXTRA_FILE_ID, fileId);
            if (success) {
                saveUpdatedTime(destinationPath, updatedTime);
                i.putExtra(EXTRA_DESTINATION_PATH, destinationPath);
            }
            sendBroadcast(i);
        }
    }

    private void saveUpdatedTime(String destinationPath, String updatedTime) {
        // The timestamp goes to lastUpdated.txt in the destination's parent directory, so files
        // downloaded into the same directory share one timestamp file and overwrite it.
        File updatedDateFile = new File(new File(destinationPath).getParentFile(), "lastUpdated.txt");
        FileUtils.writeToFile(updatedDateFile, updatedTime);
    }
}
