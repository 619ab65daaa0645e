/*
 * Extends a patient status with that patient's alerts and care plan projects.
 */
package com.bratevik.carecontrol.io.model;

import com.bratevik.cpm.lib.model.careplan.Project;

import java.util.ArrayList;
import java.util.List;

public class PatientSummary extends PatientStatus {
	public ArrayList<Alert> alerts;
    public List<Project> projects;
}
