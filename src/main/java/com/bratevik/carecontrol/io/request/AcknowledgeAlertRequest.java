/*
 * Acknowledges one alert of one patient, named by the two tokens. No account token is passed, so
 * the header always comes from stored credentials. Returns the raw Retrofit response.
 */
package com.bratevik.carecontrol.io.request;

import retrofit.client.Response;

public class AcknowledgeAlertRequest extends AbsAuthRequest<Response> {

    private String mPatientToken;
    private String mAlertToken;

    public AcknowledgeAlertRequest(String patientToken, String alertToken) {
        super(Response.class);
        mPatientToken = patientToken;
        mAlertToken = alertToken;
    }

    @Override
    Response doRequest(String header) {
        return getService().acknowledgeAlert(header, mPatientToken, mAlertToken);
    }
}
