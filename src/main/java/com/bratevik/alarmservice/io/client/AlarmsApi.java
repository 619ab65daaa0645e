/*
 * Declares the one REST call Retrofit turns into HTTP. sendAlarm posts a SnaAlarm as a JSON body
 * to /care/api/events and passes the caller's Authorization header value on unchanged.
 */
package com.bratevik.alarmservice.io.client;

import com.bratevik.libcommon.utils.auth.UnauthorizedException;
import com.bratevik.libsna.alarm.SnaAlarm;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * API for the ARMS alarms.
 */
public interface AlarmsApi {

    @Headers({
            "Content-type: application/json"
    })
    @POST("/care/api/events")
    Response sendAlarm(@Body SnaAlarm p_alarm,
                       @Header("Authorization") String authorization) throws UnauthorizedException;
}
