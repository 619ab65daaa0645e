/*
 * Snapshot of one patient: identity and contact data, care and tech status codes, alert totals, a
 * token, a service-request flag and the linked Sna device's description and location. Status codes
 * use the STATUS_ constants. getFullName builds a display name from whichever name parts are
 * non-empty.
 */
package com.bratevik.carecontrol.io.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 	Patient status - to receive from server/appio
*/
public class PatientStatus implements Serializable {
	public String firstName;
	public String lastName;
	public String otherId;

	public String birthday;
	public String email;
	public String phone;
	public String ssn;

    public int careStatus;
    public int techStatus;
    public int careAlertCount;
    public int techAlertCount;

    public String patientId;
    public String token;

    public boolean serviceRequest;

    public Sna sna;
    /**
     * Per-color care alert counts, read through CareAlertsCount's adapter when that adapter is
     * registered.
     */
    public CareAlertsCount careAlertCountByType;

    public static class Sna implements Serializable {
        public String description;
        public String location;
        public int id;
    }

    //careStatus
    public static final int STATUS_CARE_OK = 0;
    public static final int STATUS_CARE_ALERT = 1;
    public static final int STATUS_CARE_WARNING = 2;

    @CareStatus
    public int getCareStatus(){
        return this.careStatus;
    }

	public @interface CareStatus{}

    //techStatus
    public static final int STATUS_TECH_ALERT = 0;
    /**
     * Unlike the care scale, the tech scale puts alert at 0 and OK at 2, so care and tech codes
     * cannot be compared by value.
     */
    public static final int STATUS_TECH_NOTICE = 1;
    public static final int STATUS_TECH_OK = 2;
    public static final int STATUS_TECH_INACTIVE = 3;

    @TechStatus
    public int getTechStatus(){
        return this.techStatus;
    }

    public @interface TechStatus{}

    /**
     * For example, firstName "Ann" with an empty lastName gives "Ann", both set gives "Ann Lee"
     * with a single space, and both empty gives an empty sequence.
     */
    public CharSequence getFullName() {
        StringBuilder b = new StringBuilder();

        if (!TextUtils.isEmpty(firstName)) {
            b.append(firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            if (b.length() > 0) {
                b.append(" ");
            }
            b.append(lastName);
        }

        // Returns the StringBuilder itself as a CharSequence, so the result is mutable.
        return b;
    }

}
