/*
 * Fetches PatientsStatuses with no argument besides the header, which comes from the stored login
 * credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.PatientsStatuses;

public class PatientsStatusesRequest extends AbsAuthRequest<PatientsStatuses> {

    public PatientsStatusesRequest() {
        super(PatientsStatuses.class);
    }

    @Override
    protected PatientsStatuses doRequest(String header) {
        return getService().patientsStatuses(header);
    }
}
