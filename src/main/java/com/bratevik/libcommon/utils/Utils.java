/*
 * Collects app-wide helpers: reading the running app's version, measuring the screen, hiding the
 * keyboard, finding folders on external storage, repeating toasts and restarting the process. Both
 * version getters use one private lookup and turn a failed lookup into a fallback value (-1 or
 * "?"). The folder helpers build on each other, so the questionnaire path is returned only when
 * the Bratevik folder exists or could be created.
 */
package com.bratevik.libcommon.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bratevik.libcommon.receivers.RestartReceiver;

import java.io.File;

import timber.log.Timber;

public class Utils {

    public static final String BRATEVIK_FOLDER_NAME = "Bratevik";

    /**
     * -1 means the package info could not be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo pckInfo = getPackageInfo(context, 0);
        if(pckInfo != null)
            return pckInfo.versionCode;
        else
            return -1;
    }

    /**
     * Falls back to "?" when the shared lookup returns null.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo pckInfo = getPackageInfo(context, 0);
        if(pckInfo != null)
            return pckInfo.versionName;
        else
            return "?";

    }

    /**
     * On API 17 and later, getRealSize reports the full display including system bars. Older
     * versions use getSize, which leaves out the areas taken by system decorations, so results
     * depend on the OS version. The annotation lets the guarded API 17 call pass lint.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getScreenDimensions(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Catches NullPointerException along with NameNotFoundException, so a null context also gives
     * null with a logged warning instead of a crash.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        PackageInfo pckInfo = null;
        try {
            PackageManager pckManager = context.getPackageManager();
            String packageName = context.getPackageName();
            pckInfo = pckManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Timber.w(e, e.getMessage());
        }
        return pckInfo;
    }

    /**
     * mkdir returns false when the folder already exists, so isDirectory accepts an existing
     * folder. Null comes back when creation fails or when a file that is not a directory already
     * has the name.
     */
    public static File getBratevikExternalFolder() {
        boolean success = false;
        File bratevikExternalFolder = Environment.getExternalStorageDirectory();
        bratevikExternalFolder = new File(bratevikExternalFolder, BRATEVIK_FOLDER_NAME);
        if (bratevikExternalFolder.mkdir() || bratevikExternalFolder.isDirectory()) {
            success = true;
        }
        if (success) {
            return bratevikExternalFolder;
        } else {
            return null;
        }
    }

    public static File getQuestionnaireDir(){

        File bratevikExternalFolder = getBratevikExternalFolder();
        if (bratevikExternalFolder == null) {
            return null;
        }
        // Only builds the path; the Questionnaires directory itself is not created here.
        File questionnaireDir = new File(bratevikExternalFolder, "Questionnaires");

        return questionnaireDir;
    }

    // Shows the same toast three times in a row to extend its display time
    public static void showVeryLongToast(Context context, String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes a string resource id instead of text.
     */
    public static void showVeryLongToast(Context context, int msgId){
        Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
        Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
        Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
    }

    public static void restartApplication(Context context) {
        Timber.i("Schedule restarting application in 5 seconds");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent restartIntent = RestartReceiver.getPendingIntent(context);

        // Waits 5000 ms on the elapsed-realtime clock, which wall-clock changes do not move. The
        // WAKEUP alarm type fires even while the device sleeps.
        long restartTime = SystemClock.elapsedRealtime() + 5000;
        // From KitKat on, set may defer alarms, so setExact keeps the 5 second delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, restartTime, restartIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, restartTime, restartIntent);
        }

        Timber.i("Kill process");

        // The alarm must already be registered because nothing after this call runs. The system
        // later fires the RestartReceiver pending intent.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
