/*
 * Builds a Retrofit client for AdminServerApi whose host comes from a content provider call, and
 * exposes two operations: saving a survey or therapy file download to a path, and fetching a
 * patient summary. Each operation is wrapped in a Callable inner class and run through
 * UnauthorizedRetryHelper.execute. Exceptions from that call are caught and turned into false or
 * null. The server-data Bundle is read once for the endpoint at construction, and read again for
 * the SNA header and for error reports.
 */
package com.bratevik.cpmapiservice.io.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.careplan.PatientSummary;
import com.bratevik.cpm_api_service.R;
import com.bratevik.libcommon.utils.BaseRMSUtil;
import com.bratevik.libcommon.utils.FileUtils;
import com.bratevik.libcommon.utils.auth.SnaErrorHandler;
import com.bratevik.libcommon.utils.auth.UnauthorizedRetryHelper;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

public class AdminServerClient {
    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.NONE;

    /**
     * Both timeouts are in seconds and are applied in getOkHttpClient.
     */
    public static final int TIMEOUT_CONNECTION = 60;
    public static final int TIMEOUT_READ_WRITE = 60;

    private final Context mContext;
    private final Gson mGson;
    private final AdminServerApi mApi;

    public AdminServerClient(Context context) {
        // The application context is kept so the client holds no reference to a shorter-lived
        // context passed in.
        mContext = context.getApplicationContext();
        mGson = CarePlanGsonFactory.createGson();
        String endpoint = "";
        Bundle serverDataBundle = getServerData(context);
        if (serverDataBundle != null) {
            endpoint = serverDataBundle.getString("EXTRA_ADMIN_SERVER_HOST");
        }
        if (TextUtils.isEmpty(endpoint)) {
            Timber.e("No host data in SnaRestClient");
            endpoint = "";
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(getOkHttpClient()))
                .setConverter(new GsonConverter(mGson))
                .setEndpoint("https://" + endpoint)
                .setErrorHandler(new SnaErrorHandler())
                .setLogLevel(LOG_LEVEL)
                .build();
        mApi = restAdapter.create(AdminServerApi.class);
    }

    private Bundle getServerData(Context context) {
        String authority = context.getString(R.string.server_data_authority);
        Uri uri = Uri.parse("content://" + authority);
        return context.getContentResolver().call(uri, "METHOD_SERVER_DATA", null, null);
    }

    /**
     * @return OkHttpClient with connection and read/write timeouts set
     */
    private static OkHttpClient getOkHttpClient() {
        final OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);

        return okHttpClient;
    }

    /**
     * Returns true only if the callable ran and FileUtils.saveFile reported success. Any exception
     * that escapes UnauthorizedRetryHelper.execute is logged and gives false.
     */
    public boolean downloadAdditionalFile(String action, String id, String destinationPath) {
        Callable<Boolean> callable = new DownloadAdditionalFileCallable(action, id, destinationPath);
        boolean result = false;
        try {
            result = UnauthorizedRetryHelper.execute(callable);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.w("[downloadAdditionalFile] Error: " + e.getMessage());
        }
        return result;
    }

    @Nullable
    public PatientSummary getPatientSummary(boolean isSnaToken, String authToken, String patientToken) {
        if (TextUtils.isEmpty(patientToken)) {
            SnaExtendedInfo snaInfo = SnaInfoHelper.getSnaInfo(mContext);
            if (snaInfo != null) {
                patientToken = snaInfo.token;
            }
        }
        if (!TextUtils.isEmpty(patientToken)) {
            Callable<PatientSummary> callable = new PatientSummaryCallable(isSnaToken, authToken, patientToken);
            try {
                return UnauthorizedRetryHelper.execute(callable);
            } catch (Exception e) {
                Timber.e(e, "Can't get CarePlan");
                // The host is read from the provider again rather than taken from the endpoint, so
                // a null Bundle passes a null host to sendNetworkError.
                String host = null;
                Bundle b = getServerData(mContext);
                if (b != null) {
                    host = b.getString("EXTRA_ADMIN_SERVER_HOST");
                }
                BaseRMSUtil.sendNetworkError(mContext, host);
            }
        } else {
            Timber.d("Can't get patient summary: patient token is null");
        }
        return null;
    }

    /**
     * Callback pair where onError may receive a null exception.
     */
    public interface ISendDataListener {
        void onSuccess();

        void onError(@Nullable Exception exception);
    }

    public interface IGetDataListener {
        void onSuccess(List<MeasurementContainer> measurements);

        void onError(@Nullable Exception exception);
    }

    /**
     * Performs the request for downloadAdditionalFile, where the action string picks which
     * endpoint is called.
     */
    private class DownloadAdditionalFileCallable implements Callable<Boolean> {

        private String mId;
        private String mDestinationPath;
        private String mAction;

        private DownloadAdditionalFileCallable(String action, String id, String destinationPath) {
            this.mId = id;
            this.mDestinationPath = destinationPath;
            this.mAction = action;
        }

        /**
         * Matches the action against the two full DownloadFileService action strings, and any
         * other action sends no request and returns false. The streamed body goes straight to
         * FileUtils.saveFile, whose result becomes the return value.
         */
        @Override
        public Boolean call() throws Exception {
            boolean result = false;
            Response response = null;
            if ("com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_DOWNLOAD_SURVEY_FILE".equals(this.mAction)) {
                response = mApi.downloadSurveyFile(this.mId);
            } else if ("com.bratevik.cpmapiservice.services.DownloadFileService.ACTION_DOWNLOAD_THERAPY_FILE".equals(this.mAction)) {
                response = mApi.downloadTherapyFile(this.mId);
            }
            if (response != null) {
                InputStream is = response.getBody().in();
                result = FileUtils.saveFile(is, this.mDestinationPath);
            }
            return result;
        }
    }

    /**
     * Builds the Authorization header inside call, so every run of call rereads the SNA token from
     * the provider.
     */
    private class PatientSummaryCallable implements Callable<PatientSummary> {
        private String mPatientToken;
        private boolean mUseSnaToken;
        private String mAuthToken;

        public PatientSummaryCallable(boolean useSnaToken, String authToken, String patientToken) {
            mPatientToken = patientToken;
            mUseSnaToken = useSnaToken;
            mAuthToken = authToken;
        }

        @Override
        public PatientSummary call() throws Exception {
            String authHeader;
            if (mUseSnaToken) {
                Bundle b = getServerData(mContext);
                // With no server data, no request is made and null is returned, which
                // getPatientSummary passes on unchanged.
                if (b == null) {
                    Timber.e("No server data for SNA token");
                    return null;
                }
                String token = b.getString("EXTRA_SNA_TOKEN");
                // The header scheme differs by token type: "Bratevik-sna <token>" or
                // "Bratevik-account <authToken>".
                authHeader = "Bratevik-sna " + token;
            } else {
                authHeader = "Bratevik-account " + mAuthToken;
            }
            return mApi.getPatientSummary(authHeader, mPatientToken);
        }
    }
}
