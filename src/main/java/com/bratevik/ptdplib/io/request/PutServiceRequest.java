/*
 * Sends whether a patient needs service. AbsAuthRequest supplies the full authorization header,
 * which is passed on as the first argument, while the patient token fills the URL path.
 */
package com.bratevik.ptdplib.io.request;

import com.bratevik.ptdplib.io.model.PutServiceRequestBody;

import retrofit.client.Response;

public class PutServiceRequest extends AbsAuthRequest<Response> {

    private final String mPatientToken;
    private final boolean mNeedService;

    public PutServiceRequest(String patientToken, boolean needService) {
        super(Response.class);
        mPatientToken = patientToken;
        mNeedService = needService;
    }

    @Override
    Response doRequest(String token) {
        PutServiceRequestBody body = new PutServiceRequestBody(mNeedService);
        return getService().putServiceRequest(token, mPatientToken, body);
    }

}
