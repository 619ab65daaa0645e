/*
 * Declares the package-private Retrofit endpoints of the measurements repository: reading the last
 * measurement per type, a filtered and limited measurement list, step history, and posting
 * measurements. Every method takes the Authorization header value per call.
 */
package com.bratevik.cpmapiservice.io.client;

import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.cpmapiservice.io.model.Measurements;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

interface RepositoryApi {
    @GET("/measurements/last-per-type")
    @Headers({"Content-type: application/json"})
    List<MeasurementContainer> getLastMeasurementsPerType(@Header("Authorization") String authToken,
                                                          @Query("patientToken") String patientToken);

    /**
     * The QueryMap entries and limit are all appended as query parameters, and the map's keys are
     * whatever filters the caller supplies.
     */
    @GET("/measurements")
    @Headers({"Content-type: application/json"})
    List<MeasurementContainer> getMeasurements(
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params,
            @Query("limit") int limit
    );

    @GET("/steps")
    @Headers({"Content-type: application/json"})
    List<StepsSum> getStepsHistory(
            @Header("Authorization") String authToken,
            @QueryMap Map<String, String> params
    );

    /**
     * Two overloads post to the same path, and this one converts a Measurements object with the
     * adapter's converter.
     */
    @Headers({"Content-type: application/json"})
    @POST("/measurements")
    Response sendData(@Header("Authorization") String authToken,
                      @Body Measurements measurements);

    /**
     * A TypedOutput body skips the converter, and Retrofit takes its content type from mimeType,
     * so no Content-type header is declared here.
     */
    @POST("/measurements")
    Response sendData(@Header("Authorization") String authToken,
                      @Body DecryptedMeasurementsTypedOutput measurements);
}
