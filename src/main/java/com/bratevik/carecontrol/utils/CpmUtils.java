/*
 * Starts the care plan update and file download services, reads the care plan through a content
 * provider, and reads a stored download timestamp. Each service call first looks in this app's own
 * manifest for the service class. If it is not there, the call targets the same class in the
 * com.bratevik.cpm package and attaches the saved auth token when credentials exist. getCarePlan
 * resolves the provider authority the same way and returns an empty list when neither copy is
 * present or no rows come back. No state is kept between calls.
 */
package com.bratevik.carecontrol.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libcommon.utils.FileUtils;
import com.bratevik.libcommon.utils.SnaAppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Talks to the care plan service and provider. It prefers copies declared in this app and falls
 * back to the separate com.bratevik.cpm package.
 */
public class CpmUtils {

    /**
     * Sends ACTION_UPDATE_CARE_PLAN to UpdateCarePlanService with the patient token under the same
     * key as Constants.EXTRA_PATIENT_TOKEN. The auth token extra is added only when credentials
     * are saved.
     */
    public static void notifyCpmLoadCarePlan(@NonNull Context context,
                                             @NonNull String userToken) {
        AccountCredential credential = CcPrefUtil.getCredentials();

        ComponentName component = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            // If this app declares the service itself, it is targeted here. Otherwise the
            // com.bratevik.cpm package is used below.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // services is null when the manifest declares none, so the loop is skipped and the
            // fallback package is used.
            if(packageInfo.services != null)
            for(ServiceInfo serviceInfo : packageInfo.services) {
                if(serviceInfo.name.equals("com.bratevik.cpmapiservice.services.UpdateCarePlanService")) {
                    component = new ComponentName(context.getPackageName(), "com.bratevik.cpmapiservice.services.UpdateCarePlanService");
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the own package only leaves component null, so the call still
            // goes to com.bratevik.cpm.
            e.printStackTrace();
        }

        if(component == null) {
            component = new ComponentName("com.bratevik.cpm", "com.bratevik.cpmapiservice.services.UpdateCarePlanService");
        }

        Intent intent = new Intent("com.bratevik.cpmapiservice.services.UpdateCarePlanService.ACTION_UPDATE_CARE_PLAN");
        intent.setComponent(component);

        if (credential != null) {
            intent.putExtra("extra_auth_token", credential.token);
        }
        intent.putExtra("extra_patient_token", userToken);
        context.startService(intent);
    }

    /**
     * Returns the care plan stored for userToken as a list of Project. It returns an empty list
     * when no provider is available, when the query yields no cursor or no rows, or when the value
     * column is missing.
     */
    public static List<Project> getCarePlan(Context context, String userToken){
        PackageManager manager = context.getPackageManager();
        //check if the application has declared the content provider
        String localProviderUri = context.getString(R.string.care_plan_authority);
        Uri carePlanProviderUri = null;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providerInfo = packageInfo.providers;
            if(providerInfo != null) {
                for (ProviderInfo provider : providerInfo) {
                    // No break follows a match, but every match builds the same URI, so further
                    // matches change nothing.
                    if (provider.authority.equals(localProviderUri)){
                        carePlanProviderUri = Uri.parse("content://"+localProviderUri);
                    }
                }

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With no local provider, the com.bratevik.cpm provider is used, but only if that app is
        // installed. Otherwise the query would target an authority nobody serves.
        if (carePlanProviderUri == null){
            //check if the application is not installed
            boolean appInstalled = SnaAppManager.isApplicationInstalled(manager, "com.bratevik.cpm");
            if(!appInstalled){
                Timber.d("CPM not installed");
                return new ArrayList<>();
            }
            carePlanProviderUri = CarePlanContract.AUTHORITY_URI;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = carePlanProviderUri.buildUpon().appendPath("care_plan").build();
        Cursor cursor = contentResolver.query(uri, null, "patientToken=?", new String[]{userToken}, null);
        if (cursor == null){
            return new ArrayList<>();
        }

        try{
            // Only the first row is read; any further rows for the same patient are ignored.
            if (cursor.moveToFirst()){
                try {
                    //get first item
                    String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    List<Project> carePlan =
                            CarePlanGsonFactory.createGson().fromJson(value, new TypeToken<List<Project>>() {
                            }.getType());
                    return carePlan;
                }catch (IllegalArgumentException e){
                    Timber.e(e, "Wrong CarePlan data");
                }

            }
        } finally {
            // The finally block closes the cursor on every path, including the early return of a
            // parsed list.
            cursor.close();
        }

        return new ArrayList<>();
    }

    /* Constants begin */
    public static final String ACTION_ADDITIONAL_FILE_LOADED = "com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_ADDITIONAL_FILE_LOADED";
    public static final String ACTION_DOWNLOAD_SURVEY_FILE = "com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_DOWNLOAD_SURVEY_FILE";
    public static final String ACTION_DOWNLOAD_THERAPY_FILE = "com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_DOWNLOAD_THERAPY_FILE";
    /**
     * These three keys carry the download parameters to DownloadFileService. The action constants
     * above are the service class name followed by an action suffix.
     */
    public static final String EXTRA_FILE_ID = "EXTRA_FILE_ID";
    public static final String EXTRA_DESTINATION_PATH = "EXTRA_DESTINATION_PATH";
    public static final String EXTRA_LAST_UPDATED = "EXTRA_LAST_UPDATED";
    public static final String DOWNLOAD_FILE_SERVICE = "com.bratevik.cpmapiservice.services.DownloadFileService";
    /* Constants end */

    public static void downloadSurveyFile(@NonNull Context context,
                                          @NonNull String fileDescId,
                                          @NonNull String destinationPath,
                                          @Nullable String lastUpdated) {
        downloadAdditionalFile(ACTION_DOWNLOAD_SURVEY_FILE, context, fileDescId, destinationPath, lastUpdated);
    }

    public static void downloadTherapyFile(@NonNull Context context,
                                          @NonNull String fileDescId,
                                          @NonNull String destinationPath,
                                          @Nullable String lastUpdated) {
        downloadAdditionalFile(ACTION_DOWNLOAD_THERAPY_FILE, context, fileDescId, destinationPath, lastUpdated);
    }

    /**
     * Resolves DownloadFileService the same way notifyCpmLoadCarePlan resolves its service: the
     * local package first, then com.bratevik.cpm. A null lastUpdated is still put as an extra.
     */
    private static void downloadAdditionalFile(String action, @NonNull Context context,
                                          @NonNull String fileDescId,
                                          @NonNull String destinationPath,
                                          @Nullable String lastUpdated) {
        AccountCredential credential = CcPrefUtil.getCredentials();

        ComponentName component = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if(packageInfo.services != null)
            for(ServiceInfo serviceInfo : packageInfo.services) {
                if(serviceInfo.name.equals(DOWNLOAD_FILE_SERVICE)) {
                    component = new ComponentName(context.getPackageName(), DOWNLOAD_FILE_SERVICE);
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if(component == null) {
            component = new ComponentName("com.bratevik.cpm", DOWNLOAD_FILE_SERVICE);
        }

        Intent intent = new Intent(action);
        intent.setComponent(component);

        if (credential != null) {
            intent.putExtra("extra_auth_token", credential.token);
        }
        intent.putExtra(EXTRA_FILE_ID, fileDescId);
        intent.putExtra(EXTRA_DESTINATION_PATH, destinationPath);
        intent.putExtra(EXTRA_LAST_UPDATED, lastUpdated);
        context.startService(intent);
    }

    /**
     * Reads the text stored in lastUpdated.txt inside destinationPath and parses it with
     * DateTimeSerializer's formatter. Returns null when the text is null or empty, or when parsing
     * throws.
     */
    @Nullable
    public static DateTime getFileDownloadedTime(@NonNull String destinationPath){
        DateTime lastUpdated = null;
        File lastUpdatedFile = new File(destinationPath, "lastUpdated.txt");
        String dateTimeStr = FileUtils.readFromFile(lastUpdatedFile);
        if (!TextUtils.isEmpty(dateTimeStr)) {
            try {
                lastUpdated = DateTimeSerializer.getDateTimeFormatter().parseDateTime(dateTimeStr);
            } catch (UnsupportedOperationException|IllegalArgumentException e){
                Timber.e(e, e.getMessage());
            }
        }
        return lastUpdated;
    }
}
