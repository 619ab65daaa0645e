/*
 * Asks the server for a patient report. The constructor packs the patient token, password, date
 * range and type codes into one body. doRequest sends that body with a header from stored
 * credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.RequestReportBody;

import org.joda.time.DateTime;

import retrofit.client.Response;

public class RequestReportRequest extends AbsAuthRequest<Response> {

    private RequestReportBody mBody;

    public RequestReportRequest(String patientToken, String password, DateTime dateFrom,
                                DateTime dateTo, int[] types) {
        super(Response.class);

        // The body is built once here and reused on every execution of this request.
        mBody = new RequestReportBody();
        mBody.patientToken = patientToken;
        mBody.password = password;
        mBody.dateFrom = dateFrom;
        mBody.dateTo = dateTo;
        mBody.type = types;
    }

    @Override
    Response doRequest(String header) {
        return getService().requestReport(header, mBody);
    }
}
