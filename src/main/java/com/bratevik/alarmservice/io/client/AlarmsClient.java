/*
 * Sends one SnaAlarm to a server over HTTPS. The constructor builds Gson, an OkHttp client with
 * 60-second timeouts and a Retrofit RestAdapter, then creates the AlarmsApi proxy once. sendAlarm
 * wraps each call in a SendAlarmCallable that uses that proxy and runs it through
 * UnauthorizedRetryHelper. Retrofit errors reach the caller; any other failure is logged and gives
 * a null result.
 */
package com.bratevik.alarmservice.io.client;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libcommon.utils.auth.SnaErrorHandler;
import com.bratevik.libcommon.utils.auth.UnauthorizedRetryHelper;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

/**
 * client to send ARMS alerts
 */
public class AlarmsClient {

    public static final int TIMEOUT_CONNECTION = 60; // in seconds
    public static final int TIMEOUT_READ_WRITE = 60; // in seconds

    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.NONE; // NONE, BASIC, HEADERS, FULL;

    private final Gson mGson;
    private final AlarmsApi mApi;

    private final String mHost;

    public AlarmsClient(String p_host) {
        this(p_host, null, null);
    }

    /**
     * @param p_host  SNA server host to send alerts
     * @param p_snaId sna id
     * @param p_token token from local account
     */
    public AlarmsClient(String p_host, @Nullable @SuppressWarnings("UnusedParameters") String p_snaId,
                        @Nullable @SuppressWarnings("UnusedParameters") String p_token) {
        this.mHost = p_host;

        // Registers DateTimeSerializer so that Joda DateTime values in an alarm are written by it
        // rather than by Gson's default field handling.
        this.mGson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
                .create();

        RestAdapter snaRestAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(getOkHttpClient()))
                .setConverter(new GsonConverter(mGson))
                .setEndpoint("https://" + mHost)
                .setLogLevel(LOG_LEVEL)
                .setErrorHandler(new SnaErrorHandler())
                .build();

        mApi = snaRestAdapter.create(AlarmsApi.class);
    }

    /**
     * Each AlarmsClient gets its own OkHttpClient, with connect, read and write each timing out
     * after 60 seconds.
     */
    private static OkHttpClient getOkHttpClient() {
        // Uses the platform's default certificate and hostname verification
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(TIMEOUT_READ_WRITE, TimeUnit.SECONDS);

        return okHttpClient;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * to send given alarm
     *
     * @param p_alarm The alarm that will be sent to remote server
     * @return the server response, or null if sending failed with a non-Retrofit error
     */
    public Response sendAlarm(SnaAlarm p_alarm,
                              String p_authorization) {
        // The call is wrapped in a Callable because UnauthorizedRetryHelper.execute takes one and
        // runs it.
        Callable<Response> callable = new SendAlarmCallable(p_alarm, p_authorization);
        Response result = null;
        try {
            result = UnauthorizedRetryHelper.execute(callable);
        } catch (RetrofitError e) {
            // RetrofitError is rethrown unchanged so callers see network and HTTP failures; only
            // other exceptions fall through to the null return.
            throw e;
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
        return result;
    }

    /**
     * Non-static so call() can reach the enclosing client's mApi; each instance holds one alarm
     * and its header value.
     */
    private class SendAlarmCallable implements Callable<Response> {
        private SnaAlarm mAlarm;
        private String mAuthorization;

        private SendAlarmCallable(SnaAlarm p_alarm, String p_authorization) {
            this.mAlarm = p_alarm;
            this.mAuthorization = p_authorization;
        }

        @Override
        public Response call() throws Exception {
            Timber.v("[sendAlarm] alarm=%s", mAlarm.toString());
            return mApi.sendAlarm(mAlarm, mAuthorization);
        }
    }

}
