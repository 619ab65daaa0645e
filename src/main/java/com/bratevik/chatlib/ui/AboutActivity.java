/*
 * About screen with an options menu whose settings item opens SettingsActivity. LogsSavingTask
 * writes the logcat to a file in the chat folder, zips it and passes the zip to
 * ChatUtils.sendLogs. A blocking progress dialog stays up while the task runs. If any step fails,
 * a toast reports the error instead.
 */
package com.bratevik.chatlib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.bratevik.chatlib.R;
import com.bratevik.chatlib.util.ChatUtils;
import com.bratevik.chatlib.util.FileUtils;
import com.bratevik.chatlib.util.LogCatUtil;
import com.bratevik.libcommon.utils.ZipUtil;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean result;

        // Only the settings item is handled here; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            showSettings();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void saveLogs() {
        new LogsSavingTask().execute();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the dialog is created and dismissed on the UI thread.
     */
    private final class LogsSavingTask extends AsyncTask<Void, Void, File> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AboutActivity.this);
            dialog.setMessage(getString(R.string.waiting_label));
            dialog.setTitle(R.string.log_fetching);
            dialog.setIndeterminate(true);
            // Neither back nor an outside touch closes the dialog; only onPostExecute dismisses
            // it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected File doInBackground(Void... params) {
            File zipFile = null;
            try {
                File folder = FileUtils.getBratevikChatFolder();
                File logcat = new File(folder, "chat_logcat.log");
                // The log file must be written before it is zipped; an IOException from the folder
                // lookup, the fetch or the zip ends in the catch.
                LogCatUtil.fetch(logcat);
                zipFile = new File(folder, "chat_logcat.zip");
                ZipUtil.zipFile(logcat, zipFile);
            } catch (IOException e) {
                Timber.w("[doInBackground] " + e.toString());
                // Returning null marks the failure, which onPostExecute turns into a toast.
                zipFile = null;
            }
            return zipFile;
        }

        @Override
        protected void onPostExecute(File zipLog) {
            dialog.dismiss();
            // A non-null file means both the fetch and the zip completed.
            if (zipLog != null) {
                ChatUtils.sendLogs(AboutActivity.this, zipLog);
            } else {
                Toast.makeText(AboutActivity.this, R.string.error_cannot_fetch_logs, Toast.LENGTH_LONG).show();
            }
        }
    }
}
