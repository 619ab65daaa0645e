/*
 * Retrofit interface with one synchronous PUT that fills the token path segment with the patient
 * token, sends the caller's Authorization header and a JSON body, and returns the raw Response.
 */
package com.bratevik.ptdplib.io;

import com.bratevik.ptdplib.io.model.PutServiceRequestBody;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ServerApi {

    @PUT("/care/api/patients/{token}/service-request") @Headers({"Content-type: application/json"})
    Response putServiceRequest(@Header("Authorization") String header,
                                               @Path("token") String patientToken,
                                               @Body PutServiceRequestBody body);

}
