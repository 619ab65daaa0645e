/*
 * Pairs a patient token, read from the JSON key "token", with that patient's projects.
 */
package com.bratevik.cpm.lib.model.careplan;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PatientSummary {

    @SerializedName("token") public String patientToken;
    public List<Project> projects;
}
