/*
 * Sends measurement batches to a repository server and reads measurements and step history back,
 * using a Retrofit REST API over OkHttp. Host and credentials are not stored. Each is read from a
 * Bundle returned by a content provider call, with the authority taken from the
 * server_data_authority resource. The host is read once at construction to fix the endpoint, while
 * the auth header and the host used for error reports are re-read on every request. All calls are
 * synchronous on the caller's thread, and every request also passes through
 * RepositoryRequestInterceptor. Results go to listener callbacks or come back as a Retrofit
 * Response.
 */
package com.bratevik.cpmapiservice.io.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.cpm_api_service.R;
import com.bratevik.cpmapiservice.io.model.GetMeasurementsParams;
import com.bratevik.cpmapiservice.io.model.GetStepsHistoryParams;
import com.bratevik.cpmapiservice.io.model.Measurements;
import com.bratevik.libcommon.utils.BaseRMSUtil;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

public class RepositoryClient {

    /**
     * Only 201 counts as a successful upload; a 200 or any other status goes to onError(null).
     */
    private static final int HTTP_CREATED = 201;
    /**
     * Seconds, used for the OkHttp connect timeout; TIMEOUT_READ_WRITE covers both the read and
     * the write timeouts.
     */
    public static final int TIMEOUT_CONNECTION = 60;
    public static final int TIMEOUT_READ_WRITE = 60;

    // Method and URL only, so the Authorization header is never logged
    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.BASIC;

    /**
     * Retrofit proxy built once with a fixed endpoint, so a host change in the provider takes
     * effect only in a new RepositoryClient.
     */
    private final RepositoryApi mApi;
    private final Context mContext;

    public RepositoryClient(Context context) {
        // Keeps the application context, so a long-lived client does not hold on to an Activity or
        // Service context.
        mContext = context.getApplicationContext();

        Gson gson = CpmLibGsonFactory.createGsonForMeasurements();

        String host = null;
        Bundle extras = getServerData(context);

        if (extras != null) {
            host = extras.getString("EXTRA_REPOSITORY_SERVER_HOST");
        }

        if (TextUtils.isEmpty(host)) {
            Timber.e("No repository host in RepositoryClient");
            host = "";
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(getOkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .setEndpoint("https://" + host)
                .setLogLevel(LOG_LEVEL)
                .setRequestInterceptor(new RepositoryRequestInterceptor(mContext))
                .build();

        mApi = restAdapter.create(RepositoryApi.class);
    }

    /**
     * Queries the provider with METHOD_SERVER_DATA; the Bundle may be null, and every caller
     * checks for that before reading extras.
     */
    private Bundle getServerData(Context context) {
        String authority = context.getString(R.string.server_data_authority);

        String url = "content://" + authority;
        Uri uri = Uri.parse(url);


        return context.getContentResolver().call(uri, "METHOD_SERVER_DATA", null, null);
    }

    /**
     * Removes empty type containers, then posts whatever remains. Success is reported only for a
     * non-null 201 response. An empty batch, a non-201 status and a RetrofitError all end in
     * onError, but only a RetrofitError passes a non-null exception, and it is first reported as a
     * network error for the current host.
     */
    public void sendMeasurements(Measurements measurements, @NonNull ISendDataListener listener) {
        String auth = getAuthHeader();

        Measurements measurementsToSend = measurements.copyWithoutEmptyMeasurements();
        String json = CpmLibGsonFactory.createGsonForMeasurements().toJson(measurementsToSend);

        Timber.i("[sendMeasurements] measurementsToSend: " + json);
        Timber.d("Data to encrypt: " + json);

        // Checked on the filtered copy, so this is true exactly when something is left: containers
        // with 0, 2 and 0 items leave one, so the request is made.
        if (measurementsToSend.containsMeasurements()) {
                try {
                    Response response = mApi.sendData(auth, measurementsToSend);

                    if (response != null && response.getStatus() == HTTP_CREATED) {

                        listener.onSuccess();

                    } else {

                        listener.onError(null);
                    }
                } catch (RetrofitError error) {
                    String host = getRepositoryHost();
                    BaseRMSUtil.sendNetworkError(mContext, host);

                    listener.onError(error);
                }
        } else {
            listener.onError(null);
        }
    }

    /**
     * Filters the batch like the listener variant but returns the raw Response, or null when
     * nothing is left to send; a RetrofitError is reported and then rethrown.
     */
    public Response sendMeasurements(Measurements measurements) {
        String auth = getAuthHeader();

        Measurements measurementsToSend = measurements.copyWithoutEmptyMeasurements();
        String json = CpmLibGsonFactory.createGsonForMeasurements().toJson(measurementsToSend);
        Response response = null;

        Timber.i("[sendMeasurements] measurementsToSend: " + json);

        if (measurementsToSend.containsMeasurements()) {
            try {
                response = mApi.sendData(auth, measurementsToSend);
            } catch (RetrofitError error) {
                Timber.e(error, "Can't send measurements");
                String host = getRepositoryHost();
                BaseRMSUtil.sendNetworkError(mContext, host);

                throw error;
            }
        }

        return response;
    }

    @Nullable
    private String getRepositoryHost() {
        // Re-reads the provider instead of using the endpoint fixed at construction, so the
        // reported host follows the current provider value and is null when the provider returns
        // nothing.
        Bundle extras = getServerData(mContext);
        String repoHost = null;

        if (extras != null) {
            repoHost = extras.getString("EXTRA_REPOSITORY_SERVER_HOST");
        }
        return repoHost;
    }

    /**
     * Uploads an already-encrypted file, wrapped in DecryptedMeasurementsTypedOutput as the
     * request body. A missing file gives onError(null) without making any request.
     */
    public void sendMeasurements(File measurementsFile, @NonNull ISendDataListener listener) {
        Timber.d("Sending measurements from encrypted file: " + measurementsFile.getAbsolutePath());
        String auth = getAuthHeader();

        if (measurementsFile.exists()) {
            try {
                Response response = mApi.sendData(auth, new DecryptedMeasurementsTypedOutput(measurementsFile, "password", "salt"));

                if (response != null && response.getStatus() == HTTP_CREATED) {
                    listener.onSuccess();
                } else {
                    listener.onError(null);
                }
            } catch (RetrofitError error) {
                listener.onError(error);
            }
        } else {
            Timber.d("Encrypted file with measurements not exists: " + measurementsFile.getAbsolutePath());
            listener.onError(null);
        }
    }

    /**
     * Returns null when the file does not exist; any RetrofitError from the request reaches the
     * caller without being caught here.
     */
    public Response sendMeasurements(File measurementsFile) throws RetrofitError {
        Timber.d("Sending measurements from encrypted file: " + measurementsFile.getAbsolutePath());
        String auth = getAuthHeader();

        Response response = null;
        if (measurementsFile.exists()) {
            response = mApi.sendData(auth, new DecryptedMeasurementsTypedOutput(measurementsFile, "password", "salt"));
        } else {
            Timber.d("Encrypted file with measurements is not exists: " + measurementsFile.getAbsolutePath());
        }

        return response;
    }

    /**
     * Builds the Authorization value fresh for each request. A non-empty SNA token takes
     * precedence, so snaToken "abc" gives "Bratevik-sna abc"; otherwise the account token is used
     * with the "Bratevik-account " prefix.
     */
    private String getAuthHeader() {
        Bundle extras = getServerData(mContext);
        String snaToken = extras != null ? extras.getString("EXTRA_SNA_TOKEN") : null;
        String accountToken = extras != null ? extras.getString("EXTRA_ACCOUNT_TOKEN") : null;

        String type;

        if (!TextUtils.isEmpty(snaToken)) {
            type = "Bratevik-sna " + snaToken;
        } else {
            type = "Bratevik-account " + accountToken;
        }
        return type;
    }

    public void getMeasurements(GetMeasurementsParams params, IGetDataListener listener) {
        String auth = getAuthHeader();

        // The map may hold several "type[]" keys that are distinct only by identity, so it is
        // passed straight to Retrofit without being copied into another map.
        Map<String, String> queryMap = params.getQueryMap();
        try {
            List<MeasurementContainer> containers = mApi.getMeasurements(auth, queryMap, 1440);

            listener.onSuccess(containers);
        } catch (RetrofitError error) {
            BaseRMSUtil.sendNetworkError(mContext, getRepositoryHost());

            listener.onError(error);
        }
    }

    public void getStepsHistory(GetStepsHistoryParams params, IGetStepsHistoryListener listener) {
        String auth = getAuthHeader();

        Map<String, String> queryMap = params.getQueryMap();

        try {
            List<StepsSum> steps = mApi.getStepsHistory(auth, queryMap);

            listener.onSuccess(steps);
        } catch (RetrofitError error) {
            BaseRMSUtil.sendNetworkError(mContext, getRepositoryHost());

            listener.onError(error);
        }
    }

    public void getLastMeasurementsPerType(String patientToken, IGetDataListener listener) {
        String auth = getAuthHeader();

        try {
            List<MeasurementContainer> containers = mApi.getLastMeasurementsPerType(auth, patientToken);

            listener.onSuccess(containers);
        } catch (RetrofitError error) {
            BaseRMSUtil.sendNetworkError(mContext, getRepositoryHost());

            listener.onError(error);
        }
    }

    // Uses the platform's default certificate and hostname verification
    private static OkHttpClient getOkHttpClient() {
        // Each RepositoryClient gets its own OkHttpClient, since this factory is called once per
        // constructor.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);

        return okHttpClient;
    }

    /**
     * Upload callback: onError gets null when there was nothing to send, the file was missing or
     * the status was not 201, and gets the RetrofitError otherwise.
     */
    public interface ISendDataListener {

        void onSuccess();

        void onError(@Nullable Exception error);
    }

    /**
     * Used by getMeasurements and getLastMeasurementsPerType; both callbacks run on the thread
     * that made the call.
     */
    public interface IGetDataListener {

        void onSuccess(List<MeasurementContainer> containers);

        void onError(@Nullable Exception error);
    }

    public interface IGetStepsHistoryListener {
        void onSuccess(List<StepsSum> responseData);

        void onError(@Nullable Exception error);
    }
}
