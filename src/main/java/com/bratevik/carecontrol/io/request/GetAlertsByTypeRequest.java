/*
 * Fetches AlertsByType for the patient token. No account token is given, so stored credentials
 * always supply the header.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AlertsByType;

public class GetAlertsByTypeRequest extends AbsAuthRequest<AlertsByType> {

    private String mToken;

    public GetAlertsByTypeRequest(String patientToken) {
        super(AlertsByType.class);
        mToken = patientToken;
    }

    @Override
    AlertsByType doRequest(String header) {
        return getService().getAlertsByType(header, mToken);
    }
}
