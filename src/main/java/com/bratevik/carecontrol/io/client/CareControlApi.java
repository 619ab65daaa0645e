/*
 * Declares the Care Control REST endpoints as a Retrofit interface, from which Retrofit builds a
 * client that turns each call into an HTTP request. The methods are synchronous: each returns the
 * parsed model or a raw Response and, in Retrofit 1, throws RetrofitError on failure. Every method
 * except sessionLogin and recoverPassword takes the Authorization header value from the caller.
 */
package com.bratevik.carecontrol.io.client;

import com.bratevik.carecontrol.io.model.AccountAccessGroups;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.model.AccountInfo;
import com.bratevik.carecontrol.io.model.AccountInfoResult;
import com.bratevik.carecontrol.io.model.AccountRoles;
import com.bratevik.carecontrol.io.model.AlertsByType;
import com.bratevik.carecontrol.io.model.ChatData;
import com.bratevik.carecontrol.io.model.PasswordRecoveryRequestBody;
import com.bratevik.carecontrol.io.model.PatientSummary;
import com.bratevik.carecontrol.io.model.PatientsStatuses;
import com.bratevik.carecontrol.io.model.RequestReportBody;
import com.bratevik.carecontrol.io.model.SendPinRequestBody;
import com.bratevik.carecontrol.io.model.SendServiceRequestBody;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

public interface CareControlApi {

    /**
     * Request account info
     */
    @GET("/care/api/account/info")
    AccountInfoResult getAccountInfo(@Header("Authorization") String authString);

    /**
     * Request for login
     */
    @FormUrlEncoded
    @POST("/care/api/session/login")
    AccountCredential sessionLogin(@Field("login") String login, @Field("password") String password);

    /**
     * Mark event as acknowledged
     */
    @DELETE("/care/api/patients/{token}/events/{alertToken}")
    Response acknowledgeAlert(@Header("Authorization") String authString,
                              @Path("token") String patientToken,
                              @Path("alertToken") String alertToken);

    /**
     * Request alerts
     */
    @GET("/care/api/patients/{token}/events")
    AlertsByType getAlertsByType(@Header("Authorization") String authString,
                                 @Path("token") String patientToken);


    /**
     * The sort order is fixed in the path, so this call always asks for statuses sorted by id in
     * ascending order.
     */
    @GET("/care/api/patients/statuses?sortBy=id&sortDirection=asc")
    PatientsStatuses patientsStatuses(@Header("Authorization") String authString);

    @GET("/care/api/patients/{token}/summary")
    PatientSummary getPatientSummary(@Header("Authorization") String authString, @Path("token") String patientToken);

    /**
     * Retrofit leaves a null roomId out of the query string rather than sending an empty value.
     */
    @GET("/care/api/patients/{token}/chat-room/{type}")
    ChatData patientsChat(@Header("Authorization") String authString, @Path("token") String patientToken, @Path("type") String type, @Query("roomId") String roomId );

    @Multipart
    @POST("/care/api/logs/care-app")
    @Streaming
    Response uploadLogs(@Header("Authorization") String authString, @Part("log") TypedFile logFile);

    /**
     * The body object is serialized by the RestAdapter's converter, and the Content-type header
     * declares it as JSON.
     */
    @Headers("Content-type: application/json")
    @POST("/care/api/account/report")
    Response requestReport(@Header("Authorization") String authString, @Body RequestReportBody body);

    /**
     * Sent without an Authorization header, like sessionLogin.
     */
    @Headers("Content-type: application/json")
    @POST("/care/api/session/password-resetting")
    Response recoverPassword(@Body PasswordRecoveryRequestBody body);

    @GET("/care/api/account/access-groups")
    AccountAccessGroups getAccountAccessGroups(@Header("Authorization") String authString);

    @GET("/care/api/account/roles")
    AccountRoles getAccountRoles(@Header("Authorization") String authString);

    @Headers("Content-type: application/json")
    @PUT("/care/api/account")
    Response sendAccountInfo(@Header("Authorization") String authString, @Body AccountInfo accountInfo);

    /**
     * A GET on the activation PIN path; sendPin posts to the same path with a SendPinRequestBody.
     */
    @GET("/care/api/account/activation/pin")
    Response getPin(@Header("Authorization") String authString);

    @Headers("Content-type: application/json")
    @POST("/care/api/account/activation/pin")
    Response sendPin(@Header("Authorization") String authString, @Body SendPinRequestBody sendPinRequestBody);

    /**
     * Takes the same AccountInfo body as sendAccountInfo, but POSTs it to the activation endpoint
     * instead of PUTting it on the account.
     */
    @Headers("Content-type: application/json")
    @POST("/care/api/account/activation")
    Response sendActivationInfo(@Header("Authorization") String authString, @Body AccountInfo accountInfo);

    /**
     * deleteAvatar and uploadAvatar share one path and are told apart by the HTTP method; the
     * upload sends the file as the multipart part named avatar.
     */
    @DELETE("/care/api/account/avatar")
    Response deleteAvatar(@Header("Authorization") String authString);

    @Multipart
    @POST("/care/api/account/avatar")
    Response uploadAvatar(@Header("Authorization") String authString, @Part("avatar") TypedFile avatarFile);

    /**
     * The token path segment names the patient the service request is for, as in the other
     * patients endpoints.
     */
    @Headers("Content-type: application/json")
    @PUT("/care/api/patients/{token}/service-request")
    Response putServiceRequest(@Header("Authorization") String authString, @Path("token") String token, @Body SendServiceRequestBody sendServiceRequestBody);
}
