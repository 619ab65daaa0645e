/*
 * Declares the Retrofit endpoints that AdminServerClient calls. There are two streamed file
 * downloads keyed by id, which return the raw Response, and a patient summary lookup that takes
 * the Authorization header per call and is converted from the response body.
 */
package com.bratevik.cpmapiservice.io.client;

import com.bratevik.cpm.lib.model.careplan.PatientSummary;
import com.bratevik.libcommon.utils.auth.UnauthorizedException;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Streaming;

public interface AdminServerApi {

    @GET("/api/v1/plan-collections/items/{id}/archive")
    @Streaming
    Response downloadTherapyFile(@Path("id") String id) throws UnauthorizedException;

    @GET("/api/v1/file/additional_file/{id}")
    @Streaming
    Response downloadSurveyFile(@Path("id") String id) throws UnauthorizedException;

    @GET("/care/api/patients/{token}/summary")
    PatientSummary getPatientSummary(@Header("Authorization") String authHeader, @Path("token") String patientToken) throws UnauthorizedException;
}
