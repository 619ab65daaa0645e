/*
 * Fetches the PatientSummary for one patient token. The constructor passes no account token, so
 * the header is always built from the stored login credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.PatientSummary;

public class GetPatientSummaryRequest extends AbsAuthRequest<PatientSummary> {

    private String mToken;

    public GetPatientSummaryRequest(String patientToken) {
        super(PatientSummary.class);
        mToken = patientToken;
    }

    @Override
    PatientSummary doRequest(String header) {
        return getService().getPatientSummary(header, mToken);
    }
}
