/*
 * Collects diagnostic files and uploads them as a zip to the server's log endpoint on a pool of
 * three threads. uploadLogs dumps logcat into the logs folder, zips every file there whose name
 * contains the package name, and uploads the zip. uploadCrash writes the throwable's stack trace
 * to a crash file and uploads that one file zipped. Both paths put a device and version header at
 * the top of the text file, delete older files of the same kind first, and send the zip with the
 * saved account token. A success toast appears only when the upload returns a 2xx status.
 */
package com.bratevik.carecontrol.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratevik.carecontrol.CareApp;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.client.CareControlApi;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.libcommon.utils.ZipUtil;
import com.bratevik.libcommon.utils.auth.SnaErrorHandler;
import com.bratevik.libcommon.utils.auth.UnauthorizedRetryHelper;
import com.bratevik.libcommon.utils.logs.BratevikLogTree;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class LogUtil {
    /**
     * Called after an upload request gets a response, before its status is checked.
     */
    public interface LogUtilListener {

        public void OnLogsUploaded();

    }

    /**
     * A single static slot. Each uploadLogs call replaces it, and UploadFileCallable also reads it
     * for crash uploads, so the last listener passed in is called for both kinds.
     */
    private static LogUtilListener mListener;
    /**
     * Up to three uploads run at the same time; further tasks wait in the pool's queue.
     */
    private static final ExecutorService mExecutorService = Executors.newFixedThreadPool(3);
    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.NONE;
    private static final String SINGLE_LINE_SEP = " ";

    /**
     * In seconds; getOkHttpClient applies these to connect, read and write.
     */
    private static final int TIMEOUT_READ_WRITE = 60;
    private static final int TIMEOUT_CONNECTION = 60;

    /**
     * Returns at once; the logcat dump, zip and upload all run on the pool.
     */
    public static void uploadLogs(LogUtilListener listener) {
        mListener = listener;
        mExecutorService.execute(new UploadLogsRunnable());
    }

    /**
     * Queues the crash upload and then blocks the calling thread for three seconds. Nothing waits
     * on the upload after that, so it may still be running when this returns.
     */
    public static void uploadCrash(Throwable throwable) {
        mExecutorService.execute(new UploadCrashRunnable(throwable));
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips only files whose names contain the package name. getLogCatFileName and getCrashFileName
     * both put it at the front, so earlier crash files are included alongside the new logcat dump.
     */
    private static void zipArchiveLogs(String outZipPath) throws IOException {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                //Saved logs always contain package name
                return filename.contains(CareApp.getAppContext().getPackageName());
            }
        };
        ZipUtil.zipFolder(BratevikLogTree.getLogsFolderPath(), outZipPath, filenameFilter);
    }

    /**
     * Returns null on success or an error text otherwise. Any exception from the retry helper or
     * the callable becomes the localized upload error message with the exception message appended.
     */
    private static String uploadFile(String file) {
        UploadFileCallable callable = new UploadFileCallable(file);
        String error = null;
        try {
            error = UnauthorizedRetryHelper.execute(callable);
        } catch (Exception e) {
            error = CareApp.getAppContext().getString(R.string.msg_file_uploading_error) + e.getMessage();
        }
        return error;
    }

    private static OkHttpClient getOkHttpClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);

        return okHttpClient;
    }

    /**
     * Deletes earlier logcat files first, so the zip carries only this dump. The header is written
     * and the writer closed before logcat starts writing to the same path.
     */
    private static void saveLogCatToFile(File outputFile) {
        clearLogCatFiles();
        try {
            PrintWriter out = new PrintWriter(new FileWriter(outputFile, true));
            // write the device data first
            out.print(getDeviceInfo() + "\n\n");
            out.print(getPackageName() + " " + getVersionName() + "\n\n");
            out.close();

            // write logcat to the end of the file
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", outputFile.getAbsolutePath()});
            // Without -d, logcat keeps running until it is destroyed. The one-second pause gives it
            // time to write before the file is zipped.
            try {
                Thread.sleep(1000);
            } finally {
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is <package>-logcat_<timestamp>.txt, using a US-locale pattern down to seconds plus
     * the AM/PM marker. clearLogCatFiles matches on the logcat part.
     */
    private static String getLogCatFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss_a", Locale.US);
        return getPackageName() + "-" + "logcat" + "_" + sdf.format(new Date(System.currentTimeMillis())) + ".txt";
    }

    /**
     * Runs clearCrashFiles before writing, so afterward the new crash file is the only one in the
     * logs folder whose name contains crash.
     */
    private static void saveStackTraceToFile(Throwable throwable, File outputFile) {
        clearCrashFiles();
        try {
            PrintWriter out = new PrintWriter(new FileWriter(outputFile, true));
            // write the device data first
            out.print(getDeviceInfo() + "\n\n");
            out.print(getPackageName() + " " + getVersionName() + "\n\n");
            throwable.printStackTrace(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getLogCatFileName, with crash in place of logcat; clearCrashFiles matches on
     * that word.
     */
    private static String getCrashFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss_a", Locale.US);
        return getPackageName() + "-" + "crash" + "_" + sdf.format(new Date(System.currentTimeMillis())) + ".txt";
    }

    private static String getVersionName() {
        Application application = CareApp.getAppContext();
        PackageInfo pInfo = null;
        try {
            pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    private static String getPackageName() {
        Application application = CareApp.getAppContext();
        PackageInfo pInfo = null;
        try {
            pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.packageName;
    }

    /**
     * Matches the substring logcat anywhere in the name, so every file in the logs folder
     * containing that word is deleted, not only files named by getLogCatFileName.
     */
    private static void clearLogCatFiles() {
        // clear old logs
        File logsDir = new File(BratevikLogTree.getLogsFolderPath());
        if (logsDir.exists()) {
            File[] logcatFiles = logsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains("logcat");
                }
            });
            for (File file : logcatFiles) {
                file.delete();
            }
        }
    }

    private static void clearCrashFiles() {
        // clear old crashes
        File logsDir = new File(BratevikLogTree.getLogsFolderPath());
        if (logsDir.exists()) {
            File[] logcatFiles = logsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains("crash");
                }
            });
            for (File file : logcatFiles) {
                file.delete();
            }
        }
    }

    /**
     * Builds a header made of a blank line, a dashed title line, and then one line of build fields
     * separated by spaces.
     */
    private static String getDeviceInfo(){
        StringBuilder mDeviceInfo = new StringBuilder();
        mDeviceInfo.append("\n");
        mDeviceInfo.append("--------- Device --------------\n");
        mDeviceInfo.append("Brand: " + Build.BRAND + " ");
        mDeviceInfo.append("Device: " + Build.DEVICE + " ");
        mDeviceInfo.append("Model: " + Build.MODEL + " ");
        mDeviceInfo.append("Id: " + Build.ID + " ");
        mDeviceInfo.append("Product: " + Build.PRODUCT + " ");
        mDeviceInfo.append("SDK: " + Build.VERSION.SDK + " ");
        mDeviceInfo.append("Release: " + Build.VERSION.RELEASE + " ");
        mDeviceInfo.append("Incremental: " + Build.VERSION.INCREMENTAL + " ");
        return mDeviceInfo.toString();
    }

    private static class UploadLogsRunnable implements Runnable {
        @Override
        public void run() {
            File logcatFile = new File(BratevikLogTree.getLogsFolderPath(), getLogCatFileName());
            saveLogCatToFile(logcatFile);

            // Minute resolution. With no credentials the name becomes Logs--<time>.zip because
            // patientName is empty here, while crash zips use the word null in that place.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
            String currentTime = sdf.format(new Date(System.currentTimeMillis()));
            AccountCredential creds = CcPrefUtil.getCredentials();
            String patientName = creds != null ? creds.name : "";
            String zipFileName = "Logs-" + patientName + "-" + currentTime + ".zip";
            File zipFile = new File(CareApp.getAppContext().getFilesDir(), zipFileName);
            String mZipFile = zipFile.getAbsolutePath();

            try {
                zipArchiveLogs(mZipFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String error = uploadFile(mZipFile);
            // Failures are not shown to the user; only a null error produces the success toast.
            if (error == null) {
                Utils.showInUIThread(R.string.msg_report_sent, Toast.LENGTH_SHORT);
            }
        }
    }

    private static class UploadCrashRunnable implements Runnable {
        private Throwable mThrowable;

        public UploadCrashRunnable(Throwable throwable) {
            mThrowable = throwable;
        }

        @Override
        public void run() {
            File crashFile = new File(BratevikLogTree.getLogsFolderPath(), getCrashFileName());
            saveStackTraceToFile(mThrowable, crashFile);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
            String currentTime = sdf.format(new Date(System.currentTimeMillis()));
            AccountCredential creds = CcPrefUtil.getCredentials();
            String patientName = creds == null ? "null" : creds.name;
            String zipFileName = "Crash-" + patientName + "-" + currentTime + ".zip";
            File zipFile = new File(CareApp.getAppContext().getFilesDir(), zipFileName);
            String mZipFile = zipFile.getAbsolutePath();

            try {
                // Only the new crash file is zipped, unlike uploadLogs, which zips the whole
                // filtered folder.
                ZipUtil.zipFile(crashFile, mZipFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String error = uploadFile(mZipFile);
            if (error == null) {
                Utils.showInUIThread(R.string.msg_report_sent, Toast.LENGTH_SHORT);
            }
        }
    }

    private static class UploadFileCallable implements Callable<String> {
        private String mFilePath;

        private UploadFileCallable(String filePath) {
            mFilePath = filePath;
        }

        @Override
        public String call() throws Exception {
            String error;

            // An empty or null path returns an error text without any network call.
            if (TextUtils.isEmpty(mFilePath)) {
                error = "[uploadFile] Not all arguments are specified. File=" + mFilePath;
                return error;
            }

            String host = CcPrefUtil.getServerHost();

            // A new client and adapter are built on each call. They point at https plus the host
            // saved in preferences, with Retrofit logging off and SnaErrorHandler set as the error
            // handler.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setClient(new OkClient(getOkHttpClient()))
                    .setEndpoint("https://" + host)
                    .setLogLevel(LOG_LEVEL)
                    .setErrorHandler(new SnaErrorHandler())
                    .build();

            CareControlApi api = adapter.create(CareControlApi.class);

            TypedFile fileToUpload = new TypedFile("application/octet-stream", new File(mFilePath));
            AccountCredential creds = CcPrefUtil.getCredentials();
            // The token is sent as "Bratevik-account " followed by the token, or null when no
            // credentials are saved.
            String token = creds != null ? "Bratevik-account " + creds.token : null;
            Response response = api.uploadLogs(token, fileToUpload);

            // The listener fires as soon as a response arrives, whether or not the status means
            // success.
            if (mListener != null) {
                mListener.OnLogsUploaded();
            }

            int status = response.getStatus();
            // For example, 204 yields null (success), while 401 or 500 yields File uploading error
            // followed by the reason phrase.
            boolean uploaded = status >= 200 && status < 300;
            error = uploaded ? null : "File uploading error: " + response.getReason();

            return error;
        }
    }
}
