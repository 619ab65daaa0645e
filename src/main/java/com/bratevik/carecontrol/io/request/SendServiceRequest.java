/*
 * Sends a patient's need-service flag through putServiceRequest. The call uses the patient token
 * and a header from stored credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.SendServiceRequestBody;

import retrofit.client.Response;

public class SendServiceRequest extends AbsAuthRequest<Response> {

    private String mPatientToken;
    private boolean mNeedService;

    public SendServiceRequest(String patientToken, boolean needService) {
        super(Response.class);
        mPatientToken = patientToken;
        mNeedService = needService;
    }

    @Override
    Response doRequest(String header) {
        // Each execution builds a new body that carries only the flag. The patient token is passed
        // as a separate argument.
        SendServiceRequestBody body = new SendServiceRequestBody();
        body.setNeedService(mNeedService);
        return getService().putServiceRequest(header, mPatientToken, body);
    }
}
