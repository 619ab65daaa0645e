/*
 * Request body naming a patient token, a joda date range, report type codes and a password.
 */
package com.bratevik.carecontrol.io.model;

import org.joda.time.DateTime;

public class RequestReportBody {

    public String patientToken;
    public DateTime dateFrom;
    public DateTime dateTo;
    public int[] type;
    public String password;

}
